package com.ca.usm.ix.common;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixTypeUtil;
import com.ca.usm.ix.ixWriter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * IXUtil plugin used to import and export the usm_plan_data table together with its planning set,
 * fiscal period and cost pool. Offerings and rate definitions are not saved; the offering's
 * tracking UUID and the rate definition fields are exported so that the matching
 * usm_offering_ratedef_inclusion id can be looked up again on import.
 */
public class ixPlanData extends ixPlugin {

  //Set up class logger
  private static final Log log = LogFactory.getLog(ixPlanData.class);

  // For detect duplicate records.
  private Map f_Map = new Hashtable();

  /**
   * This maps the cp_id written in the file to the cp_id given on insert, both as strings. It
   * lasts for the whole run, so a cost pool shared by many plan_data records is inserted once.
   * f_Map and p_Map do the same for fiscal periods and planning sets.
   */
  private Map c_Map = new Hashtable();

  private Map p_Map = new Hashtable();

  /**
   * The key is name + "||" + domain, and the value is ps_id. It is filled in importFile and
   * extended on each insert.
   */
  private Hashtable m_PlansetsNames = new Hashtable();

  /**
   * The key is name + "||" + domain, and the value is cp_id. It is filled in importFile and
   * extended on each insert.
   */
  private Hashtable m_CostpoolsNames = new Hashtable();

  private String IMPORTING_DOMAIN = null;

  // Object types
  private String PLAN_DATA = "plan_data";

  private String PLANNING_SET = "planning_set";

  private String COST_POOL = "cost_pool";

  private String FISCAL_PERIOD = "fiscal_period";

  public String getParamHelp(int cmd) {
    switch (cmd) {
      case 0:
        return "[-format xml]";

      case 1:
        return "[-domain id]";

      default:
        return super.getParamHelp(cmd);
    }
  }

  /**
   * Import objects from a file to database.
   */
  public IXUtilReport importFile(Map props) throws IXException {
    checkParams(props);
    IDataSource db = null;
    ixReader reader = null;

    try {
      // put format parameter into the param map.
      props.put("format", "XML");

      // Create a reader instance based on the format.
      reader = new ixReader();

      // initialize the import
      reader.initialize("IXPLANDATA0000", props);

      // check IX pack installed
      reader.checkInstalled("Billing");

      BillingManager.connect(null);
      db = BillingManager.getBillingDB("");

      // Query the usm_planning_set
      String plansetSql = "select ps_id,name, domain from  usm_planning_set";
      // These names are loaded before the file is read, so saveCostPool and savePlanningSet can
      // reuse existing rows by name and domain instead of inserting copies.
      Iterator i = db.executeQuery(plansetSql);
      db.commit();
      while (i.hasNext()) {
        DBObject obj = (DBObject) i.next();
        m_PlansetsNames.put(obj.get("name") + "||" + obj.get("domain"), obj.get("ps_id"));
      }

      // Query the usm_cost_pool
      String costpoolSql = "select cp_id,name, domain  from  usm_cost_pool";
      Iterator cpiterator = db.executeQuery(costpoolSql);
      db.commit();
      while (cpiterator.hasNext()) {
        DBObject obj = (DBObject) cpiterator.next();
        m_CostpoolsNames.put(obj.get("name") + "||" + obj.get("domain"), obj.get("cp_id"));
      }

      // import the file
      reader.importFile(props, this);

      db.commit();

      // show the result.
      reader.info("Imported " + PLAN_DATA + ": " + reader.getCount(PLAN_DATA));
      reader.info("Import " + PLANNING_SET + ": " + reader.getCount(PLANNING_SET));
      reader.info("Import " + COST_POOL + ": " + reader.getCount(COST_POOL));
      reader.info("Import " + FISCAL_PERIOD + ": " + reader.getCount(FISCAL_PERIOD));

    } catch (Exception ex) {
      reader.critical("Error importing " + PLAN_DATA, ex);
      if (db != null) {
        db.rollback();
      }

      // A null report tells the caller the import failed. Changes made before the failure are
      // rolled back.
      report = null; // the report is not satisfactory.
    }

    // finalize the import and return the report.
    finally {
      if (reader != null) {
        reader.release();
      }
    }
    return report;
  }

  private boolean iSImportingDomainExist(String domain, ixReader reader) throws Exception {
    try {
      Tenant tenant = TenantHelper.getTenant(domain);
      if (tenant == null)
        return false;
      if (tenant.isServiceProvider()) {
        return true;
      } else if (tenant.isSuperTenant()) {
        return true;
      } else {
        return true;
      }

    } catch (Exception e) {
      reader.critical("Error in ixPlanData::iSImportingDomainExist()", e);
      return false;
    }
  }

  /**
   * This returns true when no tenant exists for the domain. importData uses it to move such
   * offerings into the importing domain.
   */
  private boolean isSPDomain(String domain) throws Exception {
    Tenant tenant = TenantHelper.getTenant(domain);
    if (tenant == null) {
      return true;
    } else {
      return false;
    }

  }

  // for importer
  public void importData(ixReader reader) throws Exception {
    BillingDB db = null;
    int fp_id = -1;
    int ps_id = -1;
    int cp_id = -1;
    DBObject planDataObj = null;

    // get the next object to import
    try {
      // get the data of plan_data
      reader.skipVerification();
      db = BillingManager.getBillingDB("");
      Properties data = reader.getData(null);

      // The domain is chosen only once, for the first record. Every later record uses the same
      // IMPORTING_DOMAIN.
      if (IMPORTING_DOMAIN == null) {
        String domain = reader.getDomain();

        if (domain != null && domain.length() > 0) {

          // Any existing tenant is accepted. The check fails only when no tenant is found or the
          // lookup throws.
          if (!iSImportingDomainExist(domain, reader)) {
            reader.error("The entered domain id not found, please enter a valid domain again.");
            throw new Exception("Invalid domain, please enter a valid domain.");
          }
          IMPORTING_DOMAIN = domain;
        } else {
          // No domain entered, use the service provider domain
          IMPORTING_DOMAIN = getSPDomain();
        }
      }

      // get the offering object
      Properties oProp = (Properties) data.get("Offering");
      // get the rate_definition

      Properties rProp = (Properties) data.get("rate_definition");
      if (oProp != null) {
        // if the offering domain has no tenant, set it to the importing domain
        String spDomain = oProp.getProperty("domain");
        // An offering whose domain has no tenant is looked up under the importing domain
        // instead. That replacement has to happen before getId looks the offering up.
        if ((spDomain != null) && isSPDomain(spDomain)) {
          oProp.put("domain", IMPORTING_DOMAIN);
        }
      }
      // This returns -1 when the offering or rate definition is missing or cannot be matched. In
      // that case nothing below is saved for this record.
      int id = getId(db, oProp, rProp);

      // get the data of planning_set
      Properties pProp = (Properties) data.get("planning_set");

      if (id > 0) {
        // If it has planning_set data then save planning_set
        if (pProp != null) {
          DBObject planningSetObj = new DBObject("usm_planning_set");
          populateObject(pProp, planningSetObj);
          ps_id = savePlanningSet(planningSetObj, db);

          // Remove planning_set from data
          data.remove("planning_set");
        }

        // get the data of fiscal_period
        Properties fProp = (Properties) data.get("fiscal_period");
        if (fProp != null) {
          DBObject fiscalObj = new DBObject("usm_fiscal_period");
          populateObject(fProp, fiscalObj);
          fp_id = saveFisccalPeriod(fiscalObj, db);

          // Remove fiscal_period from data
          data.remove("fiscal_period");
        }

        // get the data of cost_pool
        Properties cProp = (Properties) data.get("cost_pool");
        if (cProp != null) {
          DBObject costObj = new DBObject("usm_cost_pool");
          populateObject(cProp, costObj);
          cp_id = saveCostPool(costObj, db);

          // Remove cost_pool from data
          data.remove("cost_pool");
        }

        // plan data does not save the offering, so remove it from data
        if (oProp != null) {
          data.remove("Offering");
        }

        // Remove rate_definition from data
        if (rProp != null)
          data.remove("rate_definition");

        // after all the tables have been removed, we create a new DBObject called planDataObj
        planDataObj = new DBObject("usm_plan_data");
        // Only plan_data's own columns are left at this point, because the nested parts were
        // removed above and would not map to usm_plan_data columns.
        populateObject(data, planDataObj);
      }

      // The row is written only when the inclusion id and all three parent ids came out positive.
      // A record with no planning_set, fiscal_period or cost_pool part keeps that id at -1 and is
      // dropped here without any message.
      if (id > 0 && fp_id > 0 && ps_id > 0 && cp_id > 0) {

        planDataObj.put("item_id", id);
        planDataObj.put("fp_id", fp_id);
        planDataObj.put("ps_id", ps_id);
        planDataObj.put("cp_id", cp_id);

        // after we get all of the FKs, check whether a record with these values and numeric_1
        // exists
        String numeric_1 = numericLiteral(data.get("numeric_1"));
        String sameNumeric = (numeric_1 == null) ? " and numeric_1 is null"
            : " and numeric_1 = " + numeric_1;
        String otherNumeric = (numeric_1 == null) ? " and numeric_1 is not null"
            : " and numeric_1 != " + numeric_1;
        String plan_data = "select * from usm_plan_data where fp_id = " + fp_id + " and cp_id = "
            + cp_id + " and item_id = " + id + " and ps_id = " + ps_id + sameNumeric;
        Iterator plandata = (((IDataSource) db).executeQuery(plan_data));
        db.commit();

        // a record with the same FKs but a different numeric_1 than in the file
        String plan_data1 = "select * from usm_plan_data where fp_id = " + fp_id + " and cp_id = "
            + cp_id + " and item_id = " + id + " and ps_id = " + ps_id + otherNumeric;
        Iterator plandata1 = (((IDataSource) db).executeQuery(plan_data1));
        db.commit();

        // the DB has a record with the same FKs but a different numeric_1, so skip it
        if (plandata1.hasNext()) {
          reader.info("Record exists with fs_id,cp_id, fp_id,item_id ");
          reader.info(" skipping the plan_data and moving further");
        } else // save only if no identical record exists
        {
          if (!plandata.hasNext()) {
            db.save(planDataObj);
            db.commit();

            // add the count for objects.
            reader.addCount(COST_POOL);
            reader.addCount(PLANNING_SET);
            reader.addCount(FISCAL_PERIOD);
            reader.addCount(PLAN_DATA);
            reader.info(".....Done importing plan_data.....");
          }
        }
      } // end of plan_data
    }// end of try
    catch (Exception e) {
      reader.critical("Error in importing " + PLAN_DATA + " in ixPlanData::importData()", e);
    }
  }

  /**
   * Get the id of the usm_offering_ratedef_inclusion record matching the offering and rate
   * definition. Returns -1 if none is found.
   */
  private int getId(IDataSource db, Properties oProp, Properties rProp) throws Exception {
    StringBuffer rdefQ = new StringBuffer();
    int id = -1;
    String AND = " and ";
    ixReader reader = new ixReader();
    if ((oProp != null) && (rProp != null)) {

      try {
        // convert the trackId in the file to the offering_id in the DB
        String offeringId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering",
            oProp.getProperty("trackId"), oProp.getProperty("domain"));

        // rdefQ gets item_id from the usm_rate_definition table
        rdefQ.append("select item_id, rate_plan_id from usm_rate_definition where ");

        // Build the where clause from the rate definition fields.
        Enumeration fieldEnum = rProp.propertyNames();
        while (fieldEnum.hasMoreElements()) {
          final int EMPTY = -4;
          final int INT = 1;
          String field = (String) fieldEnum.nextElement();
          String value = rProp.getProperty(field);

          // The value is -4 when empty, -5 for the text columns listed in getFieldType, and
          // otherwise the value itself read as an int. A value that is not an integer throws
          // NumberFormatException, which the outer catch logs, leaving the id at -1.
          int fieldValue = getFieldType(field, value);
          if (fieldValue == EMPTY)
            continue;
          // Only names made of letters, digits and '_' are joined into the where clause. Any other
          // key in the rate_definition part ends the lookup, and the id stays -1.
          if (!isColumnName(field))
            throw new Exception("Invalid rate definition field: " + field);
          // Positive integer values are written as they are. Text columns, and values such as 0,
          // are written as quoted literals.
          if (fieldValue >= INT)
            rdefQ.append(field).append(" = ").append(value).append(AND);
          else
            rdefQ.append(field).append(" = ").append(quoteLiteral(value)).append(AND);
        }

        // remove the last " and " from query.
        int startIndex = rdefQ.lastIndexOf(AND);
        // If every field was empty, no " and " is found and the index is -1. The delete then
        // throws, and the outer catch leaves the id at -1.
        rdefQ.delete(startIndex, rdefQ.length());

        // check whether usm_offering_ratedef_inclusion has parent_id (offering_id) and
        // child_id (item_id)
        try {
          int offer_id = -1;
          int item_id = -1;
          int rate_planId = -1;

          // Without a mapped offering the rate definition query never runs.
          if (offeringId != null)
            offer_id = Integer.parseInt(offeringId);
          else {
            reader.info("skipping the plan_data due to offering  does not exists offering_id");
            return id;
          }

          Iterator itr2 = db.executeQuery(rdefQ.toString());
          // Only the first matching rate definition is used. Its item_id and rate_plan_id become
          // the child_id and rate_plan_id filters below.
          if (itr2.hasNext()) {
            DBObject rObj = (DBObject) itr2.next();
            item_id = rObj.getInteger("item_id");
            rate_planId = rObj.getInteger("rate_plan_id");

          } else {
            reader
                .info("skipping the plan_data due to rate_defintion does not exists rate_plan_id");
            return id;
          }

          StringBuffer query = new StringBuffer();
          query.append("select id from usm_offering_ratedef_inclusion where ");
          // Only positive ids are added as conditions.
          if (offer_id > 0)
            query.append("parent_id = ").append(offer_id);
          if (item_id > 0)
            query.append(" and child_id = ").append(item_id);
          if (rate_planId > 0)
            query.append(" and rate_plan_id = ").append(rate_planId);

          Iterator itr3 = db.executeQuery(query.toString());
          if (itr3.hasNext()) {
            DBObject Obj = (DBObject) itr3.next();
            id = Obj.getInteger("id");
          }// end of if
          else {
            reader
                .info("skipping the plan_data due to usm_offering_ratedef_inclusion does not exists item_id");
          }// end of else
          db.commit();
        }

        catch (Exception e) {
          reader.critical("Error in getting id in ixPlanData::getId()", e);
        }// end of catch 2

      }// end of try1
      catch (Exception e) {
        reader.critical("Error in getting offering_id or item_id in ixPlanData::getId()", e);
      }// end of catch 1
    }// end of if
    else {
      reader.info(" Properties contains no info about" + " offering or rate_definition");
      return -1;
    }

    return id;
  }// end of getId

  private static boolean isColumnName(String name) {
    if ((name == null) || (name.length() == 0))
      return false;
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (!Character.isLetterOrDigit(c) && (c != '_'))
        return false;
    }
    return true;
  }

  private static String quoteLiteral(String value) {
    return "'" + value.replace("'", "''") + "'";
  }

  private static String numericLiteral(Object value) {
    if (value == null)
      return null;
    String text = value.toString();
    new java.math.BigDecimal(text);
    return text;
  }

  /**
   * Save cost_pool to database. Check to see if cost pool exists based on 1.name, 2.domain.
   * Return cost pool id.
   */
  private int saveCostPool(DBObject Obj, BillingDB db) throws Exception {
    int id = -1;
    int key = -1;
    ixWriter wrt = new ixWriter();
    String s_key = null;

    try {
      key = Obj.getInteger("cp_id");
      s_key = Integer.toString(key);

      // check if the map does not have the cp_id for the cost pool
      // which is going to insert
      if (!c_Map.containsKey(s_key)) {
        // then check for name
        if (m_CostpoolsNames.containsKey(Obj.get("name") + "||" + Obj.get("domain"))) {
          Integer intObj = (Integer) m_CostpoolsNames
              .get(Obj.get("name") + "||" + Obj.get("domain"));
          id = (int) intObj;
          wrt.info("A duplicated name found: name = " + Obj.get("name") + " in the domain "
              + Obj.get("domain") + " using the existing costpool to plan data ");
          return id;
        }

        // The new id is recorded in both maps once saved, so the rest of the file resolves to
        // this row.
        id = db.getNextObjectID("usm_cost_pool");
        if (id > 0) {
          Obj.put("cp_id", id);
        }

        db.save(Obj);
        db.commit();
        if (id > 0) {
          c_Map.put(s_key, Integer.toString(id));
          m_CostpoolsNames.put(Obj.get("name") + "||" + Obj.get("domain"), Integer.valueOf(id));
        }
        return id;

      } else
        wrt.info("A duplicate key found: cp_id = " + s_key);
    }

    catch (Exception e) {
      wrt.critical("Error in saving " + COST_POOL + " in ixPlanData::saveCostPool()", e);
    }

    // if duplicate or error, we return the previous id.
    key = Integer.parseInt((String) c_Map.get(s_key));
    return key;
  }// end of savecostpool

  /**
   * Save usm_fiscal_period to database.
   */
  private int saveFisccalPeriod(DBObject Obj, BillingDB db) throws Exception {

    int id = -1;
    int key = -1;
    String s_key = null;
    String startdate = null;
    String enddate = null;
    ixWriter wrt = new ixWriter();

    try {
      key = Obj.getInteger("fp_id");
      s_key = Integer.toString(key);

      // Convert the start and end dates for use in the query
      CADate stdate = new CADate(Obj.get("start_date").toString(), "yyyy/MM/dd HH:mm:ss",
          CADate.GMT);
      startdate = stdate.toWvDate().toString();

      CADate eddate = new CADate(Obj.get("end_date").toString(), "yyyy/MM/dd HH:mm:ss", CADate.GMT);
      enddate = eddate.toWvDate().toString();

      StringBuffer sql = new StringBuffer();
      sql.append("select * from ").append("usm_fiscal_period");
      sql.append(" where domain=").append(db.getQueryExpr(Obj.getString("domain")));
      sql.append(" and year=").append(Obj.get("year"));
      // The first bracket matches a stored period inside the file's range. The second matches any
      // overlap. For a file period covering days 1-90, a stored period covering days 30-60
      // matches, and its fp_id is reused.
      sql.append(" and ( (start_date>=").append(db.getQueryExpr(startdate));
      sql.append(" and end_date<=").append(db.getQueryExpr(enddate)).append(")");
      sql.append(" or (start_date<=").append(db.getQueryExpr(enddate));
      sql.append(" and end_date>=").append(db.getQueryExpr(startdate)).append(") )");
      // An existing period matches only if domain, year and period are all equal as well.
      sql.append(" and period=").append(Obj.get("period"));

      Iterator iter = db.executeQuery(sql.toString());

      // check if the map does not have the fp_id for the fiscal period
      // which is going to insert
      if (!f_Map.containsKey(s_key)) {
        // check whether an overlapping fiscal period already exists or not
        if (iter.hasNext()) {
          DBObject obj = (DBObject) iter.next();
          id = obj.getInteger("fp_id");
          // update the fiscalperiod of plandata using the existing id
          wrt
              .info("A Over Lapping fiscal period Exists . using the existing fiscal period to plan data ");
          return id;
        }// if

        id = db.getNextObjectID("usm_fiscal_period");
        if (id > 0) {
          Obj.put("fp_id", id);
          // Unlike the cost pool and planning set, a new fiscal period is tracked only by its file
          // id. Matching by date range is always done against the database.
          f_Map.put(s_key, Integer.toString(id));
        }

        db.save(Obj);
        db.commit();

        return id;
      } else
        wrt.info("A duplicate key found: fp_id = " + s_key);
    }// try
    catch (Exception e) {
      wrt.critical("Error in saving " + FISCAL_PERIOD + " in ixPlanData::saveFisccalPeriod()", e);
    }

    // if duplicate or error, we return the previous id.
    key = Integer.parseInt((String) f_Map.get(s_key));
    return key;
  }

  /**
   * Save usm_planning_set to database. Check to see if planning set exists based on name and
   * domain. Return planning set id.
   */
  private int savePlanningSet(DBObject Obj, BillingDB db) throws Exception {
    int id = -1;
    int key = -1;
    String s_key = null;
    ixWriter wrt = new ixWriter();

    try {

      wrt.info("saving " + PLANNING_SET + " now .....");
      key = Obj.getInteger("ps_id");
      s_key = Integer.toString(key);

      // check if the map does not have the ps_id for the planning set
      // which is going to insert
      if (!p_Map.containsKey(s_key)) {
        // check whether a planning set with the same name already exists or not
        if (m_PlansetsNames.containsKey(Obj.getString("name") + "||" + Obj.getString("domain"))) {
          Integer intObj = (Integer) m_PlansetsNames.get(Obj.get("name") + "||"
              + Obj.get("domain"));
          id = (int) intObj;
          // update the planningset of plandata using the existing id

          wrt.info("A duplicate name found: name = " + Obj.get("name") + " in the domain "
              + Obj.get("domain") + " . using  the existing planning set to plan data ");
          return id;
        }

        id = db.getNextObjectID("usm_planning_set");
        if (id > 0) {
          Obj.put("ps_id", id);
        }

        db.save(Obj);
        db.commit();
        if (id > 0) {
          p_Map.put(s_key, Integer.toString(id));
          m_PlansetsNames.put(Obj.get("name") + "||" + Obj.get("domain"), Integer.valueOf(id));
        }
        return id;

      } else
        wrt.info("A duplicate key found: ps_id = " + s_key);
    }

    catch (Exception e) {
      wrt.critical("Error in saving " + PLANNING_SET + " in ixPlanData::savePlanningSet()", e);
    }

    // if duplicate or error, we return the previous id.
    key = Integer.parseInt((String) p_Map.get(s_key));
    return key;
  }// end of planning set.

  /**
   * To add supported format.
   */
  public Vector getFormats() {
    Vector formats = super.getFormats();
    formats.addElement("XML");
    return formats;
  }

  private int getFieldType(String field, String value) {
    // Fields listed here are compared as text. Every other non-empty rate definition field must
    // parse as an int.
    String[] Type = new String[] { "domain", "name", "source", "description", "item_text",
        "text_1" };
    final int VARCHAR = -5;
    final int EMPTY = -4;

    // check if the field has data
    if ((value == null) || (value.length() <= 0))
      return EMPTY;
    else {
      log.debug(" field = " + field + " *** value = " + value);

      for (int i = 0; i < Type.length; i++) {
        if (field.equalsIgnoreCase(Type[i]))
          return VARCHAR;
      }
      return Integer.parseInt(value);
    }
  }

  /**
   * Check whether the entered domain is valid from DB
   * 
   * @return true if the entered domain has fiscalperiod, planset, costpool
   */
  private boolean iSEnterDomainValid(String domain, IDataSource db, ixWriter writer)
      throws Exception {
    StringBuffer query = new StringBuffer();
    query.append("select p.* from usm_planning_set p, ");
    query.append("usm_cost_pool").append(" c, ").append("usm_fiscal_period").append(" f ");
    query.append(" where p.domain = c.domain and p.domain = f.domain and p.domain = ").append(
        quoteLiteral(domain));

    Iterator planItr = null;
    try {
      // A failed query counts as an invalid domain.
      planItr = db.executeQuery(query.toString());
      db.commit();
    } catch (Exception e) {
      writer.critical("Error in ixPlanData::iSEnterDomainValid()", e);
    }

    if ((planItr != null) && planItr.hasNext())
      return true;

    return false;
  }

  /**
   * Export objects from database to a file.
   */
  public IXUtilReport exportFile(Map props) {
    IDataSource db = null;
    ixWriter writer = null;

    // export each object into the file.
    try {

      // put format parameter into the param map.
      props.put("format", "XML");
      writer = new ixWriter();
      // Prepare the writer for exporting
      writer.initialize("IXPLAN_DATA0000", props);

      // check IX pack installed
      writer.checkInstalled("Billing");

      // check domain
      String domain = (String) props.get("domain");
      BillingManager.connect(domain);
      db = BillingManager.getBillingDB(domain);

      // check query if the domain is valid
      if ((domain != null) && (domain.length() > 0)) {
        // The domain is accepted only if it has at least one planning set, cost pool and fiscal
        // period. Returning null ends the export without a report.
        if (!iSEnterDomainValid(domain, db, writer)) {
          writer
              .error("The entered domain is invalid, please enter a valid domain again.");
          return null;
        }// end of if
      }

      Iterator planItr = db.queryObjects("usm_plan_data", null);
      writer.info("after gets " + "usm_plan_data");
      // proccess each record of plan data
      while (planItr.hasNext()) {
        DBObject planDataObj = (DBObject) planItr.next();
        int ps_id = -1;
        int fp_id = -1;
        int cp_id = -1;

        boolean OK_EXPORT = false;

        ps_id = planDataObj.getInteger("ps_id");
        fp_id = planDataObj.getInteger("fp_id");
        cp_id = planDataObj.getInteger("cp_id");
        int item_id = planDataObj.getInteger("item_id");

        // filter out if any of the FKs is missed.
        if ((ps_id > 0) && (fp_id > 0) && (cp_id > -2) && (item_id > 0)) {
          // Remove four FKs from plan_data
          planDataObj.remove("ps_id");
          planDataObj.remove("fp_id");
          planDataObj.remove("cp_id");

          planDataObj.remove("item_id");

          Vector[] offerVec = null;
          Vector[] rdefVec = null;

          // get the offering and rate definition info from the ratedef_inclusion and build
          // offerVec and rdefVec
          if (item_id > 0) {
            offerVec = new Vector[2];
            rdefVec = new Vector[2];
            // A false result means the inclusion row could not be read, and this plan_data row is
            // left out of the file. If the offering or rate definition row is missing, the result
            // is still true and that part is written without content.
            if (!getRateDef_inclusionInfo(item_id, offerVec, rdefVec)) {
              writer.info("Skipping the " + "item_id" + " " + item_id
                  + " as no ratedefinition_inclusion info was found.");
              continue;
            }// end of if
          }

          Vector pFields = getExportFields(planDataObj);
          Vector pValues = getExportValues(planDataObj);
          if (offerVec != null) {
            pFields.addElement("Offering");
            pValues.addElement(offerVec);
          }
          if (rdefVec != null) {
            pFields.addElement("rate_definition");
            pValues.addElement(rdefVec);
          }
          Vector[] dataVec = null;

          if (ps_id > 0) {
            // When a domain is given, a planning set in another domain yields null, and this part
            // is left out of the record.
            dataVec = getPlanningSet(db, ps_id, domain, OK_EXPORT);
            if (dataVec != null) {
              pFields.addElement("planning_set");
              pValues.addElement(dataVec);
              writer.addCount(PLANNING_SET);
            }

          }
          if (fp_id > 0) {
            // firstly we get the vector for fiscal period
            dataVec = getFiscalPeriod(db, fp_id, domain, OK_EXPORT);
            if (dataVec != null) {
              pFields.addElement("fiscal_period");
              pValues.addElement(dataVec);
              writer.addCount(FISCAL_PERIOD);
            }
          }

          if (cp_id >= -1) {
            // firstly we get the vector for cost pool
            dataVec = getCostPool(db, cp_id, domain);
            if (dataVec != null) {
              pFields.addElement("cost_pool");
              pValues.addElement(dataVec);
              writer.addCount(COST_POOL);
            }
          }
          // put the data for plan_data table at last
          writer.put(pFields, pValues);
          writer.export("plan_data");
          writer.addCount(PLAN_DATA);
          db.commit();
        }
      }// end of while

      // num_records holds the total number of objects counted by the writer.
      DBObject exportObj = ix.getExportRecord(props);
      if (exportObj != null) {
        // Save the export record when one is requested.
        writer.debug("Create export record.");
        exportObj.put("num_records", writer.getCount());
        db.save(exportObj);
      } // if
      db.commit();

    } catch (Exception ex) {
      writer.critical("Error exporting " + PLAN_DATA + ":", ex);
      if (db != null) {
        db.rollback();
      }
      report = null; // the report is not satisfactory.
    }// end of catch

    // finalize the export and return the report.
    finally {
      if (writer != null) {
        writer.release();
      }
    }
    writer.info("Exported " + PLAN_DATA + ": " + writer.getCount(PLAN_DATA));
    writer.info("Exported " + PLANNING_SET + ": " + writer.getCount(PLANNING_SET));
    writer.info("Exported " + COST_POOL + ": " + writer.getCount(COST_POOL));
    writer.info("Exported " + FISCAL_PERIOD + ": " + writer.getCount(FISCAL_PERIOD));
    return report;
  }// end of export

  private boolean getRateDef_inclusionInfo(int itemId, Vector[] offer, Vector[] rateDef)
      throws Exception {
    StringBuffer offerQ = new StringBuffer();
    StringBuffer rateDefQ = new StringBuffer();
    CommonDB db = null;
    ixWriter wrt = new ixWriter();

    wrt.info("getting key for offering and rate_definition");

    offerQ.append("select offering_name, domain from usm_offering where offering_id = ");
    // These rate definition columns become the where clause that getId builds on import.
    rateDefQ.append("select rate_row, rate_col, item_text, item_type, text_1 from ");
    rateDefQ.append("usm_rate_definition where item_id = ");

    try {
      db = CommonDB.getDB();
      // A plan_data item_id is the id of a usm_offering_ratedef_inclusion row. Its parent_id is
      // the offering and its child_id is the rate definition item.
      DBObject Obj = (DBObject) (db.getObject("usm_offering_ratedef_inclusion", itemId));
      int offerId = Obj.getInteger("parent_id");
      int item_id = Obj.getInteger("child_id");
      offerQ.append(offerId);
      rateDefQ.append(item_id);
      Iterator itr1 = null;
      Iterator itr2 = null;

      itr1 = db.executeQuery(offerQ.toString());
      itr2 = db.executeQuery(rateDefQ.toString());
      db.commit();

      if ((itr1 != null) && (itr1.hasNext())) {
        DBObject offerObj = (DBObject) itr1.next();

        // process Offering fields and its values
        Vector ofields = this.getExportFields(offerObj);
        Vector ovalues = this.getExportValues(offerObj);

        if ((ofields.size() > 0) && (ovalues.size() > 0)) {
          // The trackId lets the import find this offering again through IxExportImportMapping.
          ofields.add("trackId");

          // get external identifier for usm_offering
          ovalues.add(IxExportImportMapping.getTrackingUUID("usm_offering", String
              .valueOf(offerId), offerObj.getString("domain"), true, false, true,
              getFlags()));
          offer[0] = ofields;
          offer[1] = ovalues;
        }

      }

      if ((itr2 != null) && (itr2.hasNext())) {
        DBObject rdefObj = (DBObject) itr2.next();
        Vector rfields = this.getExportFields(rdefObj);
        Vector rvalues = this.getExportValues(rdefObj);

        if ((rfields.size() > 0) && (rvalues.size() > 0)) {
          rateDef[0] = rfields;
          rateDef[1] = rvalues;
        }
      }

      return true;

    } catch (Exception e) {
      wrt.critical("Error in geeting offering and rate_definition"
          + " info in " + "ixPlanData::getRateDef_inclusionInfo", e);
    }
    return false;
  }// end of getRate_inclusion

  private Vector[] getCostPool(IDataSource db, int cp_id, String domain) throws Exception {
    Vector fields = null;
    Vector values = null;
    Vector[] cpVec = new Vector[2];
    DBObject fpObj = null;
    StringBuffer whereSQL = null;

    try {
      whereSQL = new StringBuffer();
      whereSQL.append("cp_id").append(" = ").append(cp_id);

      if ((domain != null) && (domain.length() > 0))
        whereSQL.append(" and domain = ").append(quoteLiteral(domain));

      Iterator costItr = db.queryObjects("usm_cost_pool", whereSQL.toString());
      db.commit();

      // We only get one record for cost pool object.
      if (costItr.hasNext()) {
        fpObj = (DBObject) costItr.next();
      }// end of if

      // if a cost pool was found, get its fields and values
      if (fpObj != null) {
        fields = getExportFields(fpObj);
        values = getExportValues(fpObj);
      } // end of if

    }// end of try
    catch (Exception e) {
      ixWriter wrt = new ixWriter();
      wrt.critical("Error in getting Cost_pool in ixPlanData::getCostPool()", e);
    }

    // This returns null when no row matched or the query failed, and the caller then leaves the
    // part out.
    if ((fields != null) && (values != null)) {
      cpVec[0] = fields;
      cpVec[1] = values;
      return cpVec;
    }
    return null;
  }// end of getting the cost_pool

  private Vector[] getFiscalPeriod(IDataSource db, int fp_id, String domain, boolean export)
      throws Exception {
    Vector fields = null;
    Vector values = null;
    Vector[] fpVec = new Vector[2];
    try {

      StringBuffer whereSQL = new StringBuffer();
      whereSQL.append("fp_id").append(" = ").append(fp_id);

      if ((domain != null) && (domain.length() > 0)) {
        whereSQL.append(" and domain = ").append(quoteLiteral(domain));
      }

      Iterator itr = db.queryObjects("usm_fiscal_period", whereSQL.toString());
      db.commit();
      DBObject fpObj = null;

      if (itr.hasNext()) {
        fpObj = (DBObject) itr.next();
      }

      if (fpObj != null) {
        fields = getExportFields(fpObj);
        values = getExportValues(fpObj);
      }

    }// end of try
    catch (Exception e) {
      ixWriter wrt = new ixWriter();
      wrt.critical("Error in getting fiscal_period in " + "ixPlanData"
          + "::getFiscalPeriod()", e);
    }// end of catch

    if ((fields != null) && (values != null)) {
      fpVec[0] = fields;
      fpVec[1] = values;
      return fpVec;
    }
    return null;

  }// end of getFiscalPeriod

  private Vector[] getPlanningSet(IDataSource db, int ps_id, String domain, boolean export)
      throws Exception {
    Vector fields = null;
    Vector values = null;
    Vector[] psVec = new Vector[2];
    StringBuffer query = new StringBuffer();

    try {
      DBObject pObj = null;
      query.append("ps_id").append(" = ").append(ps_id);

      if ((domain != null) && (domain.length() > 0)) {
        query.append(" and domain = ").append(quoteLiteral(domain));

      }
      Iterator itr = db.queryObjects("usm_planning_set", query.toString());
      db.commit();

      if (itr.hasNext()) {
        pObj = (DBObject) itr.next();
      }
      if (pObj != null) {
        fields = getExportFields(pObj);
        values = getExportValues(pObj);
      }

    } catch (Exception e) {
      ixWriter wrt = new ixWriter();
      wrt.critical("Error in getting plan_set in " + "ixPlanData"
          + "::getPlanningSet()", e);
    }

    if ((fields != null) && (values != null)) {
      psVec[0] = fields;
      psVec[1] = values;
      return psVec;
    }
    return null;

  }// end of getting the planning_Set

  /**
   * getExportFields and getExportValues are paired by position, so both must be built from the
   * same DBObject.
   */
  private Vector getExportFields(DBObject Obj) {
    Iterator fldItr = null;
    Vector fieldsVec = new Vector();

    fldItr = Obj.fields();
    while (fldItr.hasNext()) {
      fieldsVec.addElement(fldItr.next());
    }// end of while
    return fieldsVec;
  }

  private Vector getExportValues(DBObject Obj) {
    Iterator valuesItr = null;
    Vector valuesVec = new Vector();

    valuesItr = Obj.values();
    while (valuesItr.hasNext()) {
      valuesVec.addElement(valuesItr.next());
    }// end of while
    return valuesVec;
  }

  // Fill the DBObject with the properties, converted by the column's data type
  private void populateObject(Properties prop, DBObject Obj) {
    final int VARCHAR = 1;
    final int INT = 2;
    final int FLOAT = 3;
    final int BYTE = 4;
    final int DATE = 5;
    final int UNKNOWN = 0;

    Enumeration keyEnum = null;
    String fieldName = null;
    String fieldValue = null;
    String table = null;

    try {
      keyEnum = prop.keys();
      table = Obj.getDataClass();

      while (keyEnum.hasMoreElements()) {
        fieldName = (String) keyEnum.nextElement();
        fieldValue = prop.getProperty(fieldName);

        // Empty values are skipped, so the column keeps its default.
        if ((fieldValue != null) && (fieldValue.length() != 0)) {
          // get the data type of the record
          int dataType = ixTypeUtil.getMetaDataType(fieldName, table);

          ixTypeUtil.message("fieldName = " + fieldName + "  " + "fieldValue = " + fieldValue
              + "dataType = " + dataType);

          if (dataType == VARCHAR) {
            Obj.put(fieldName, fieldValue);
          } else if (dataType == INT) {
            Obj.put(fieldName, Integer.parseInt(fieldValue));
          } else if (dataType == FLOAT) {
            Obj.put(fieldName, Double.parseDouble(fieldValue));
          } else if (dataType == DATE) {
            ixTypeUtil.message(" DATE ****");
            // Date columns in the file must use "MM/dd/yyyy HH:mm:ss" and are read as GMT.
            CADate date = new CADate(fieldValue, "MM/dd/yyyy HH:mm:ss", CADate.GMT);
            Obj.put(fieldName, date);
          } else if (dataType == BYTE) {
            ixTypeUtil.message("byte data type is encountered in populating object");
          } else if (dataType == UNKNOWN) {
            ixTypeUtil.message("Unknown data type is found in populating object;"
                + " fieldName = " + fieldName);
          }
        } // end of if
      } // end of while
    }// end of try outter
    catch (Exception e) {
      // Any parse error stops the loop and is passed on to the caller, so the record is not saved.
      ixTypeUtil.trace("Exception occured in ixPlanData::populateObject()", e);
      throw new RuntimeException(e);
    }

  }// end of populateObject
}// end of ixPlanData
