/*
 * Caches catalog rows (offerings, rate items, rate plans, rate plan header text and metric
 * inclusion rows) read through an IDataSource, keyed mostly by integer id. It works in two modes:
 * after cacheAll() the maps are loaded up front and every getter answers from memory only,
 * returning null for anything absent, while before that each getter loads a missing entry from the
 * database on first request and keeps it. cacheAll() loads rate items before rate plans because
 * building the plan headers resolves inherited columns through the base rate item map. The metric
 * inclusion maps are filled only by their own cacheRI methods or lazily by their getters.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Catalog cache
 */
public class CatCache {

    /** Reference to the database */
  IDataSource m_db = null;

  /** read and cache all data? */
  private boolean m_bCacheAll = false;

  //! offerings stored as
  //<int, Offerings>
  private Hashtable m_offerings = new Hashtable();
  //! parent offering ids of each offering, nearest parent first
  //<int, Vector <int>>
  private Hashtable m_mapParentOfferings = new Hashtable();

  //<int, RatePlan>
  private Hashtable m_ratePlans = new Hashtable();
  //<int, Vector>
  private Hashtable m_rpHeaders = new Hashtable();

  //<int, RateItem>
  private Hashtable m_rateItems = new Hashtable();
  //<int, Integer>
  private Hashtable m_mapBaseRI = new Hashtable();

  //! metric dimension -- for inclusion
  //<String, Vector <DBObject>>
  private Hashtable m_mapRIMetric = new Hashtable();
  //<String, Vector <DBObject>>
  private Hashtable m_mapRIOfferingMetric = new Hashtable();

  /**
   * Constructs a catalog cache
   * @param db IDataSource - Database to use for reads
   */
  public CatCache(IDataSource db) {
    m_db = db;
  }

  /**
   * Read and cache all rating data
   */
  public void cacheAll() throws Exception {
    // Set before loading so the getOffering calls made while mapping parents read the map instead
    // of querying the database per missing parent.
    m_bCacheAll = true;
    cacheOfferings();
    cacheRateItems();
    cacheRatePlans();
  }

  /**
   * Returns the domain being looked up
   */
   public String getDomain() {
    return m_db.getDomain();
  }

  /** Doubles single quotes so the value can sit inside a SQL string literal. */
  private static String escapeSql(String value) {
    return String.valueOf(value).replace("'", "''");
  }

  /**
   * Loads every offering row, then builds the ancestor chains once all offerings are in the map.
   */
  private void cacheOfferings() throws Exception {
    Iterator iter = m_db.queryObjects("usm_offering", null);
    while (iter.hasNext()) {
      Offerings offering = (Offerings) iter.next();
      int offID = offering.getOfferingID();
      m_offerings.put(offID, offering);
    }

    mapParentOfferings();
  }

  /**
   * For each offering, walks parent ids upward and records them nearest first: offering 5 with
   * parent 3, whose parent is 1 with parent -1, maps to [3, 1].
   */
  private void mapParentOfferings() throws Exception {
    Enumeration e = m_offerings.elements();
    while (e.hasMoreElements()) {
      Offerings offering = (Offerings) e.nextElement();
      Integer offID = offering.getOfferingID();
      int poID = offering.getParentID();
      Vector parentOfferings = new Vector();
      m_mapParentOfferings.put(offID, parentOfferings);

      // a negative parent id marks the root offering
      while (poID >= 0) {
        Offerings parentOffering = getOffering(poID);
        // A parent that cannot be found ends the chain there, so the list keeps only the ancestors
        // found below the gap.
        if (parentOffering == null) {
          // parent offering missing from the database
          break;
        }
        parentOfferings.addElement(parentOffering.getOfferingID());
        poID = parentOffering.getParentID();
      }
    }
  }
  /**
   * In cache-all mode an id not loaded returns null with no database read; otherwise a miss is
   * read from usm_offering and stored for later calls.
   */
  public Offerings getOffering(int offeringID) throws Exception {
    Offerings offering = (Offerings) m_offerings.get(offeringID);
    if (m_bCacheAll) {
      return offering;
    }
    if (offering == null) {
      offering = (Offerings) m_db.getObject("usm_offering", offeringID);
      m_offerings.put(offeringID, offering);
    }
    return offering;
  }

  //! rate plans
  private void cacheRatePlans() throws Exception {
    Iterator iter = m_db.queryObjects("usm_rate_plan", null);
    while (iter.hasNext()) {
      RatePlan ratePlan = (RatePlan) iter.next();
      int rpID = ratePlan.getRatePlanID();
      m_ratePlans.put(rpID, ratePlan);
    }
    mapRatePlanHeaderText();
  }

  /**
   * Builds each rate plan's header from its row 0 rate definitions with status 1, ordered by plan
   * and column so each plan's columns are filled together.
   */
  private void mapRatePlanHeaderText() throws Exception {
    StringBuffer sql = new StringBuffer();
    sql.append("select rd.*, rp.total_cols from ");
    sql.append("usm_rate_definition").append(" rd, ");
    sql.append("usm_rate_plan").append(" rp");
    sql.append(" where rd.rate_row=0");
    sql.append(" AND rd.status=").append(1);
    sql.append(" AND rd.rate_plan_id=rp.rate_plan_id");
    sql.append(" order by rd.rate_plan_id, rd.rate_col");

    Iterator i = m_db.executeQuery(sql.toString());
    while (i.hasNext()) {
      RateItem ri = (RateItem) i.next();
      RateItem textRI = ri;
      // An inherited header cell takes its text and hidden flag from its base rate item, which
      // needs the base item map already built.
      if (ri.isInherited()) {
        textRI = getBaseRateItem(ri);
      }
      Vector header = (Vector) m_rpHeaders.get(ri.getRatePlanID());
      if (header == null) {
        // total_cols sets only the initial capacity; the size stays 0 until a column is written.
        header = new Vector(ri.getInteger("total_cols"));
        m_rpHeaders.put(ri.getRatePlanID(), header);
      }
      int col = ri.getCol();
      // Grows the vector so the column index exists: writing col 2 into an empty header sets size
      // 3 and leaves indices 0 and 1 null until their rows arrive.
      if (col >= header.size()) {
        header.setSize(col + 1);
      }
      // Hidden columns are stored as null so the header keeps its column positions.
      header.setElementAt(textRI.isHidden() ? null : textRI.getItemText(), col);
    }
  }
  public RatePlan getRatePlan(int ratePlanID) throws Exception {
    RatePlan ratePlan = (RatePlan) m_ratePlans.get(ratePlanID);
    if (m_bCacheAll) {
      return ratePlan;
    }
    if (ratePlan == null) {
      ratePlan = (RatePlan) m_db.getObject("usm_rate_plan", ratePlanID);
      m_ratePlans.put(ratePlanID, ratePlan);
    }
    return ratePlan;
  }
  /**
   * Plans without a header return null before any lookup; otherwise the header is read from the
   * cache or, outside cache-all mode, queried from the plan and stored.
   */
  public Vector getRatePlanHeaderText(RatePlan rp) throws Exception {
    if (!rp.hasHeader()) {
      return null;
    }

    Integer rpID = rp.getRatePlanID();
    Vector header = (Vector) m_rpHeaders.get(rpID);
    if (m_bCacheAll) {
      return header;
    }
    if (header == null) {
      header = rp.queryRatePlanHeaderText();
      m_rpHeaders.put(rpID, header);
    }
    return header;
  }

  //! rate items
  private void cacheRateItems() throws Exception {
    Iterator iter = m_db.queryObjects("usm_rate_definition", null);
    while (iter.hasNext()) {
      RateItem rateItem = (RateItem) iter.next();
      int riID = rateItem.getItemID();
      m_rateItems.put(riID, rateItem);
    }
    mapBaseRI();
  }

  /**
   * Resolves each rate item to the end of its base_id chain: item 7 with base 4, whose base_id is
   * -1, maps to 4, and an item whose own base_id is -1 maps to itself.
   */
  private void mapBaseRI() throws Exception {
    Enumeration e = m_rateItems.elements();
    while (e.hasMoreElements()) {
      RateItem ri = (RateItem) e.nextElement();
      int baseID = ri.getItemID();
      int chkBaseID = ri.getInteger("base_id");
      while (chkBaseID != -1) {
        baseID = chkBaseID;
        RateItem bri = (RateItem) m_rateItems.get(baseID);
        chkBaseID = bri.getInteger("base_id");
      }
      m_mapBaseRI.put(ri.getItemID(), baseID);
    }
  }
  public RateItem getRateItem(int rateItemID) throws Exception {
    RateItem rateItem = (RateItem) m_rateItems.get(rateItemID);
    if (m_bCacheAll) {
      return rateItem;
    }
    if (rateItem == null) {
      rateItem = (RateItem) m_db.getObject("usm_rate_definition", rateItemID);
      m_rateItems.put(rateItemID, rateItem);
    }
    return rateItem;
  }
  /**
   * Returns the argument itself when it is its own base, null when the id resolves to -1, and
   * otherwise the base item via getRateItem.
   */
  public RateItem getBaseRateItem(RateItem rateItem) throws Exception {
    int riID = rateItem.getItemID();
    int baseriID = getBaseRateItemID(riID);
    if (baseriID == riID) {
      return rateItem;
    }
    return (baseriID != -1) ? getRateItem(baseriID) : null;
  }
  public int getBaseRateItemID(int rateItemID) throws Exception {
    Integer riID = rateItemID;
    Integer baseriID = (Integer) m_mapBaseRI.get(riID);
    // In cache-all mode an id missing from the base map yields -1.
    if (m_bCacheAll) {
      int bid = -1;
      if(baseriID != null) {
        bid = baseriID;
      }
      return bid;
    }
    if (baseriID == null) {
      RateItem rateItem = getRateItem(rateItemID);
      RateItem baseRateItem = rateItem.getBaseRateItem();
      if (baseRateItem == null) {
        // With no base, the item is recorded as its own base so the next call finds it in the map.
        baseriID = riID; // no base rate item
      } else {
        baseriID = baseRateItem.getItemID();
      }
      m_mapBaseRI.put(riID, baseriID);
    }
    return (baseriID.compareTo(riID) == 0) ? rateItemID : baseriID.intValue();
  }

  //! metric dimension -- inclusion criteria
  public void cacheRIByMetric(int rateItemType) throws Exception {
    StringBuffer sql = new StringBuffer();

    sql.append("select rd.item_id, rd.item_type, rd.text_3 as metric_id, ord.parent_id as offering_id from ");
    sql.append("usm_rate_definition").append(" rd, ");
    sql.append("usm_offering_ratedef_inclusion").append(" ord");
    sql.append(" where rd.item_type=").append(rateItemType);
    sql.append(" and rd.status=").append(1);
    sql.append(" and rd.text_3 is not null");
    sql.append(" and rd.item_id=ord.child_id");

    Iterator iter = m_db.executeQuery(sql.toString());
    while (iter.hasNext()) {
      DBObject ri = (DBObject) iter.next();
      String metricID = ri.getString("metric_id");
      Vector rateItemIDs = (Vector) m_mapRIMetric.get(metricID);
      if (rateItemIDs == null) {
        rateItemIDs = new Vector();
        m_mapRIMetric.put(metricID, rateItemIDs);
      }
      rateItemIDs.addElement(ri);
    }
  }
  /**
   * Outside cache-all mode a missing metric is queried and stored even when the result is empty,
   * so later misses for it do not query again. The key holds only the metric id, so rateItemType
   * takes effect only on the load that first fills that metric.
   */
  public Vector getRIByMetric(String metricID, int rateItemType)
    throws Exception {

    Vector rateItemIDs = (Vector) m_mapRIMetric.get(metricID);
    if (m_bCacheAll) {
      return rateItemIDs;
    }
    if (rateItemIDs == null) {
      rateItemIDs = new Vector();
      StringBuffer sql = new StringBuffer();

      sql.append("select rd.item_id, rd.item_type, rd.text_3 as metric_id, ord.parent_id as offering_id from ");
      sql.append("usm_rate_definition").append(" rd, ");
      sql.append("usm_offering_ratedef_inclusion").append(" ord");
      sql.append(" where rd.item_type=").append(rateItemType);
      sql.append(" and rd.status=").append(1);
      // The metric id is quoted through escapeSql, so a value such as O'Neil becomes O''Neil
      // inside the literal.
      sql.append(" and rd.text_3='").append(escapeSql(metricID)).append("'");
      sql.append(" and rd.item_id=ord.child_id");

      Iterator iter = m_db.executeQuery(sql.toString());
      while (iter.hasNext()) {
        DBObject ri = (DBObject) iter.next();
        rateItemIDs.addElement(ri);
      }
      m_mapRIMetric.put(metricID, rateItemIDs);
    }
    return rateItemIDs;
  }

  //! metric + offer dim -- inclusion criteria
  public void cacheRIByOfferingMetric(int rateItemType) throws Exception {
    StringBuffer sql = new StringBuffer();

    sql.append("select rd.item_id, rd.item_type, rd.text_3 as metric_id, ord.parent_id as offering_id from ");
    sql.append("usm_rate_definition").append(" rd, ");
    sql.append("usm_offering_ratedef_inclusion").append(" ord");
    sql.append(" where rd.item_type=").append(rateItemType);
    sql.append(" and rd.status=").append(1);
    sql.append(" and rd.text_3 is not null");
    sql.append(" and rd.item_id=ord.child_id");

    Iterator iter = m_db.executeQuery(sql.toString());
    while (iter.hasNext()) {
      DBObject ri = (DBObject) iter.next();
      String metricID = ri.getString("metric_id");
      int offeringID = ri.getInteger("offering_id");
      String key = String.valueOf(offeringID) + "_" + metricID;
      Vector rateItemIDs = (Vector) m_mapRIOfferingMetric.get(key);
      if (rateItemIDs == null) {
        rateItemIDs = new Vector();
        m_mapRIOfferingMetric.put(key, rateItemIDs);
      }
      rateItemIDs.addElement(ri);
    }
  }
  /**
   * Uses the same key format as cacheRIByOfferingMetric so entries from either path are found; the
   * lazy query adds a filter on the offering id.
   */
  public Vector getRIByOfferingMetric(int offeringID, String metricID, int rateItemType)
    throws Exception {

    String key = String.valueOf(offeringID) + "_" + metricID;
    Vector rateItemIDs = (Vector) m_mapRIOfferingMetric.get(key);
    if (m_bCacheAll) {
      return rateItemIDs;
    }
    if (rateItemIDs == null) {
      rateItemIDs = new Vector();
      StringBuffer sql = new StringBuffer();

      sql.append("select rd.item_id, rd.item_type, rd.text_3 as metric_id, ord.parent_id as offering_id from ");
      sql.append("usm_rate_definition").append(" rd, ");
      sql.append("usm_offering_ratedef_inclusion").append(" ord");
      sql.append(" where rd.item_type=").append(rateItemType);
      sql.append(" and rd.status=").append(1);
      sql.append(" and rd.text_3='").append(escapeSql(metricID)).append("'");
      sql.append(" and ord.parent_id=").append(offeringID);
      sql.append(" and rd.item_id=ord.child_id");

      Iterator iter = m_db.executeQuery(sql.toString());
      while (iter.hasNext()) {
        DBObject ri = (DBObject) iter.next();
        rateItemIDs.addElement(ri);
      }
      m_mapRIOfferingMetric.put(key, rateItemIDs);
    }
    return rateItemIDs;
  }
}
