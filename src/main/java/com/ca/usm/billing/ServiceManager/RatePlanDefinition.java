/*
 * Holds the grid of rate items (rows by columns) that belongs to one rate plan. It loads the grid
 * from the billing database, lets callers edit it in memory, and writes the edits back. Edits are
 * tracked in side collections: removed items by item ID, changed items as consecutive old/new
 * pairs, a map from old item ID to its replacement (null for removals), and date-keyed ID lists
 * for deferred unavailability updates. save consumes and clears these collections, commits, and
 * then updates subscriptions, offering selections and permissions. parse feeds the same edit
 * methods from argument strings: a header group first, then one group per rate item.
 * getTieredRateItems walks column 0 of each row below the header to find the rows matching a usage
 * value, and returns their items with an adjusted tier value.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.util.IExchangeRates;
import com.ca.usm.common.ContentEngine.CCommon;
import com.ca.usm.common.Keyword;
import com.ca.usm.common.Search;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.model.ServiceOption;
import com.ca.usm.domain.catalog.service.LocalizationSQLQueries;
import com.ca.usm.domain.catalog.service.ServiceOfferingSelectionHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.ixTypeUtil;
import com.ca.usm.oblicore.openapi.framework.MetricInBrief;
import com.ca.usm.oblicore.openapi.framework.Oblicore;
import com.ca.usm.oblicore.openapi.framework.OblicoreException;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Cloneable is declared, yet copies are made through clone(String) and inheritNew, which build a
 * new definition around a cloned rate plan and cloned, currency-converted rate items.
 */
public class RatePlanDefinition implements Cloneable
{
	// variable added to find the col0ID
	private int col0Id = -1;
	
    private static final Log log = LogFactory.getLog( RatePlanDefinition.class );

    /**
     * Maps a base item ID to the rate plan that item came from. clone with inheritance and
     * inheritFrom fill it, and save reads it to write a usm_rateplan_inheritance row for each new
     * inherited item.
     */
    private Hashtable<Integer, RatePlan> m_baseRatePlans = new Hashtable<Integer, RatePlan>();
    /**
     * Keys are item IDs and values are the selection column read from
     * usm_offering_ratedef_inclusion. getDefaultSelection casts the value to Integer and falls
     * back to 0 for items with no entry.
     */
    private Hashtable<Object, Object> m_selList = new Hashtable<Object, Object>();                        // Hold the default selection for each item in the offering rate plan
    private RatePlan m_ratePlan = null;
    /**
     * The outer index is the row and the inner index the column. Both levels may hold nulls, and
     * an inner vector may be shorter than m_totalCols, so readers must check bounds and null. Row
     * 0 is the header row when m_bHeaders is set.
     */
    private Vector<Vector<RateItem>> m_rateItems = new Vector<Vector<RateItem>>();       // Contain rate items: row, col
    /**
     * Keys are database date expressions from getQueryExpr; values are vectors of item IDs whose
     * available date changed in place. save turns each key into one or more date_unavailable
     * updates and then clears the map.
     */
    private HashMap<String, Object> m_oldRIMap = new HashMap<String, Object>();
    /**
     * A null value marks a removed item; a non-null value is the replacement built by
     * changeRateItem. Because the map is sorted by key, save can take firstKey as the smallest
     * affected item ID.
     */
    private TreeMap<Integer, RateItem> m_modRIMap = new TreeMap<Integer, RateItem>(); // modified rate item list (item_id -> RateItem)
    /**
     * Only save fills this, adding each item it saved as new. getRateItems returns it, and
     * updateAllRowsWithRowHeaderFields uses it to spot rows that hold new items.
     */
    private Vector<RateItem> m_newItems = new Vector<RateItem>();                    // New rate items that need to be "included"
    /**
     * Row cap applied to the unfiltered load query, either as a top clause or as a rownum
     * condition depending on the data source type.
     */
    private static int MaxNoLoadRateItems = 10000;
    /**
     * Replaced with the stored cost_elements search on every filtered load, so getSearchObject
     * returns the search behind the latest such load.
     */
    private Search m_search = new Search();

    /**
     * Keyed by the item_id field value. removeRateItem fills it for saved items only; save prunes
     * items it finds at a new cell; dontIncludeRateItems consumes it; it is cleared at the end of
     * save.
     */
    private Hashtable<Object, Object> m_removedRateItems = new Hashtable<Object, Object>();                // Rate items (by ID) that get removed from the rate plan definition
    /**
     * A flat list of pairs in which each old item is immediately followed by its replacement.
     * processChangedRateItems reads two elements per step, so entries must always be added in
     * pairs.
     */
    private Vector<RateItem> m_changedRateItems = new Vector<RateItem>();                    // Rate items that are changed: (old, new)

    /**
     * Both are set lazily by initDB. Methods that use them without calling initDB depend on an
     * earlier call having done so.
     */
    private IExchangeRates m_exchange = null;
    private IDataSource m_db = null;
    private boolean m_bHeaders = false;
    /**
     * Set by the offering-based load; clone and save throw InvalidObjectException while it is
     * true.
     */
    private boolean m_bOffering = false;
    /**
     * Set whenever a new item is placed or a clone is made. While it stays false, save calls
     * Keyword.removeOldLinks for each saved item, so links to keywords no longer listed are
     * dropped.
     */
    private boolean m_bNewRI = false;                                // flag if we have new rate items
    /**
     * The grid size as this definition knows it. setRateItem only grows it, setRatePlanSize and
     * removeRateRow shrink it, and each change is copied into the rate plan.
     */
    private int m_totalRows = 0;
    private int m_totalCols = 0;

    /**
     * Midnight of the tenant's current day converted to GMT, taken at the start of save. It is the
     * default available date of new items and the unavailable date of removed ones.
     */
    private Date m_saveTime = null;
    /**
     * The available date for replacement items and the effective date passed to the subscription
     * update. When it is unset at save time it takes m_saveTime and keeps that value for later
     * saves.
     */
    private Date m_effective = null;

    /**
     * Null until the first queryBaseRateItem call. After that it maps item_id values to fetched
     * base items and is never rebuilt, so items added to the grid later are not covered.
     */
    private HashMap<Object, RateItem> m_cachedBaseRI = null;

    private static final String FORM_ITEM = "form_item";
    /**
     * Sentinel row value: loadRateItems adds a rate_row filter only when the requested row is
     * greater than this, so -2 means every row.
     */
    private int ALL_SERVICE_OPTIONS = -2;
    /**
     * Set from the offeringid argument of a parsed header, which leaves it null when the header
     * has none.
     */
    private String offering_ID="";

    
	public void setOfferingID(String ID) {
    	 this.offering_ID=ID;
     }
     
     public String getOfferingID() {
    	 return this.offering_ID;
     }
    
    
    /**
     * Reads the header flag and the stored size from the rate plan. The grid itself stays empty
     * until a load, parse or inheritFrom fills it.
     */
    public RatePlanDefinition(RatePlan ratePlan)
    {
        m_ratePlan = ratePlan;
        m_bHeaders = m_ratePlan.hasHeader();

        // With an empty grid this only records the plan's row and column counts and writes them
        // back to the plan. Any failure is swallowed, leaving the size at 0 by 0.
        try
        {
            setRatePlanSize( m_ratePlan.getTotalRows(), m_ratePlan.getTotalCols() );
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Gets the billing data source for the plan's domain and the exchange-rate service, once each.
     * Repeating the call costs nothing, so each database-facing method calls it first.
     */
    private void initDB() throws Exception
    {
        if (m_db == null)
        {
            m_db = BillingManager.getBillingDB( m_ratePlan.getDomain() );
        }

        if (m_exchange == null)
        {
            m_exchange = BillingManager.getExchangeRates();
        }
    }

    /**
     * Climbs base_id links through m_cachedBaseRI until it reaches an item that is not inherited,
     * and returns that top base item. Example: item A with base 7, item 7 with base 3, and item 3
     * not inherited gives item 3. Every link in the chain must already be in the cache;
     * buildBaseRICache ensures this for the items it was given.
     */
    private RateItem getCachedBaseRI(RateItem ri) throws Exception
    {
        if (ri.isInherited())
        {
            int baseId;
            while (ri.isInherited())
            {
                baseId = ri.getBaseID( false );
                ri = m_cachedBaseRI.get( baseId );
            }

            return ri;
        }

        return null;
    }

    /**
     * Fetches the base items of all inherited items in col and adds them to itemMap keyed by
     * item_id. It then repeats for fetched items that are themselves inherited, so after the last
     * round the map holds every ancestor. The recursion ends when a round fetches no inherited
     * item. IDs are sent in IN lists that are flushed once they pass 3000 characters.
     */
    static public void buildBaseRICache(IDataSource db, HashMap<Object, RateItem> itemMap, Collection<RateItem> col)
        throws Exception
    {
        HashSet<RateItem> newSet = new HashSet<RateItem>();

        RateItem ri;
        Iterator ii;
        Iterator<RateItem> i;
        int riBaseID;
        String sRiBaseID;

        StringBuffer sql = new StringBuffer("select * from ");
        sql.append( "usm_rate_definition" ).append(" where item_id in (");

        // len is the length of the fixed query prefix, so any length other than len means at least
        // one ID is pending.
        int len = sql.length();
        for(i = col.iterator(); i.hasNext();)
        {
            ri = i.next();

            if ((ri != null) && (ri.isInherited()))
            {
                riBaseID = ri.getBaseID( false );
                sRiBaseID = Integer.toString(riBaseID);

                // Base IDs already in itemMap, looked up by their string form, are not queried
                // again.
                if (!itemMap.containsKey(sRiBaseID))
                {
                    if (sql.length() != len)
                    {
                        sql.append(", ");
                    }
                    sql.append(riBaseID);
                }
            }

            // Flushes when the list passes 3000 characters or the collection is exhausted. With
            // six-digit IDs the prefix is 52 characters, the first ID adds 6 and each later one
            // adds 8. So the 369th ID brings the length to 3002 and triggers a query, and the
            // remaining IDs go into the next batch.
            if ((sql.length() != len) && ((sql.length() >= 3000) || (!i.hasNext())))
            {
                sql.append(")");

                for(ii = db.executeQuery(sql.toString()); ii.hasNext();)
                {
                    ri = (RateItem) ii.next();
                    itemMap.put(ri.get("item_id"), ri);

                    if (ri.isInherited())
                    {
                        newSet.add(ri);
                    }
                }

                // Cuts the buffer back to the prefix so the next batch starts empty.
                sql.setLength(len);
            }
        }

        // Items fetched in this round that inherit further are resolved by the next recursive
        // round.
        if (newSet.size() > 0)
        {
            buildBaseRICache(db, itemMap, newSet);
        }
    }

    /**
    * Returns the top base rate item of an inherited rate item, building the base rate item cache on first use.
    * @returns The base rate item, or null if the rate item is not inherited.
    */
    public RateItem queryBaseRateItem(RateItem ri) throws Exception
    {
        if ((ri != null) && (ri.isInherited()))
        {
            // Once the cache exists it is only read; it is not extended for items outside it.
            if (m_cachedBaseRI != null)
            {
                return getCachedBaseRI(ri);
            }

            log.debug( "Building base rate item cache..." );

            // The set collects every item of every non-null row, with null cells adding a single
            // null entry that buildBaseRICache skips.
            HashSet<RateItem> riSet = new HashSet<RateItem>();
            Vector<RateItem> colList;
            int rows = m_rateItems.size();
            int cols;

            for(int i = 0; i < rows; i++)
            {
                colList = m_rateItems.elementAt(i);

                if (colList != null)
                {
                    cols = colList.size();

                    for(int j = 0; j < cols; j++)
                    {
                        riSet.add( colList.elementAt(j) );
                    }
                }
            }

            initDB();
            m_cachedBaseRI = new HashMap<Object, RateItem>();

            buildBaseRICache(m_db, m_cachedBaseRI, riSet);

            log.debug( "base rate item cache=" + m_cachedBaseRI.toString() );

            return getCachedBaseRI(ri);
        }

        return null;
    }

    /**
    * Load rate plan definition for its associated rate plan.
    */
    public void loadRateItems() throws Exception
    {
        // Loads every row of a saved plan, with keywords fetched and no item-type filter.
        loadRateItems( "" , ALL_SERVICE_OPTIONS , null, true);
    }

    public void loadRateItems(String option) throws Exception
    {
        loadRateItems( option , ALL_SERVICE_OPTIONS , null, true);
    }

    /**
     * The search-based variant does not copy keywords into the items unless the four-argument
     * overload asks for it.
     */
    public void loadRateItems(String option, Vector<String> searchArgs) throws Exception
    {
    		loadRateItems( option , ALL_SERVICE_OPTIONS , searchArgs, false);
    }

    public void loadRateItems(String option, Vector<String> searchArgs, boolean fetchKeyword) throws Exception
    {
    		loadRateItems( option , ALL_SERVICE_OPTIONS , searchArgs, fetchKeyword);
    }

    /**
     * Loads the rate items of the associated rate plan. If serviceOptionRow is greater than ALL_SERVICE_OPTIONS,
     * only the rate items of that row (and of the header row, if any) are loaded.
     */
    public void loadRateItems(String option, int serviceOptionRow) throws Exception
    {
    	loadRateItems( option , serviceOptionRow , null, true);
    }

    /**
     * Does nothing for a plan that is not yet saved. With searchArgs, the stored cost_elements
     * search selects the rows. Otherwise a localized query reads the plan's active items,
     * optionally restricted to one row plus the header row. Each result is placed with addRateItem
     * at its stored row and column, so a cell loaded twice keeps the later item and records the
     * earlier one as removed.
     */
    public void loadRateItems(String option, int serviceOptionRow, Vector<String> searchArgs, boolean fetchKeyword) throws Exception
    { 
        if (!m_ratePlan.isNew())
        {

            initDB();
            int ratePlanID = m_ratePlan.getRatePlanID();

            log.debug( "Query rate plan definition: " + ratePlanID );
            Iterator i = null;
            if( searchArgs !=null )
            {
            	i = selectObjects( searchArgs, String.valueOf(ratePlanID), "rate_plan_id", option);
            }
            else
            {
                LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(m_db, m_ratePlan.getDispalyL10n());

                StringBuilder sql = new StringBuilder("SELECT ");
                // Data source type 2 takes the row cap as a top clause right after SELECT; type 1
                // gets it later as a rownum condition in the WHERE clause.
                if( m_db.getType() == 2 )
                {
                	sql.append("top " + MaxNoLoadRateItems + " ");
                }
                sql.append(l10nQueries.getL10nSoeFields());
                sql.append(" FROM ");
                sql.append(l10nQueries.getL10nSoeJoin());
            	sql.append(" WHERE rate_plan_id=? and status=1");

            	// Parameters must follow the placeholder order: first the localization parameters
            	// of the field list and join, then the rate plan ID, then the optional row.
            	List<Object> params = new ArrayList<Object>();
            	LoggedInUser requestUser = Util.getRequestUser();
            	params.addAll(l10nQueries.getL10nParams(requestUser));
            	params.add(ratePlanID);
                if(option.equalsIgnoreCase(RatePlanDefinition.FORM_ITEM))
                	sql.append(" and item_type != 13");
            	if( m_db.getType() == 1 )
            		sql.append(" and rownum <= " + MaxNoLoadRateItems);
                // Example: row 4 on a plan with a header reads both rate_row 4 and rate_row 0, so
                // the header cells come back with the selected row.
                if (serviceOptionRow > ALL_SERVICE_OPTIONS)
                {
                    if (hasHeader())
                    {
                    	sql.append(" and (rate_row=? or rate_row=0)");
                    }
                    else
                    {
                    	sql.append(" and rate_row=?");
                    }
                	params.add(new Integer(serviceOptionRow));
                }
                
            	i = m_db.queryObjects("usm_rate_definition", sql.toString(), params);
            }

            while( i.hasNext() )
            {
                // enum_1 is read only in form_item mode. Outside that mode it stays empty and
                // every row passes the check below; in form_item mode, type 0 items whose enum_1
                // is "0" are left out.
                String enum_1 = "";
                RateItem ri = (RateItem) i.next();
                if( option.equalsIgnoreCase(RatePlanDefinition.FORM_ITEM) )	
                {
                	  DBObject dbObj = (DBObject) ri;
                	  enum_1 = dbObj.getString("enum_1");
                }
                  // Keywords are stored under a plain keywords field, which save reads to link
                  // them again.
                  if( fetchKeyword )
                	  ri.put( "keywords" , ri.getKeywords() );
                	  	
                  if( (ri.getItemType() == 0 && !enum_1.equalsIgnoreCase("0") ) 
                		  || ri.getItemType() != 0)
                	  addRateItem( ri.getRow(), ri.getCol(), ri );
            }
        }  
    } 
    
    /**
     * Runs the stored cost_elements search restricted to this rate plan. searchArgs positions 2
     * and 3 give the bucket size and number, position 5 the query text (also parsed into a
     * filter), and position 4 the search type; positions 0 and 1 are not read here. Example: a
     * four-element vector sets paging but no filter. Errors are logged and rethrown.
     */
    private Iterator selectObjects(Vector<String> searchArgs, String ratePlanID, String sCriteria, String option) throws Exception
    {
        try {
          m_search = Search.getSearch( "cost_elements" );

          m_search.setSql( "select * from usm_rate_definition" );

          String cr = m_search.getCriteria();

          // The plan restriction is ANDed onto any criteria the stored search already has, with
          // each side in parentheses.
          if ( cr.length() > 0 )
          {
            m_search.setCriteria( " (" + cr + ") and  (" + sCriteria + "=" + ratePlanID + ")" );
          }
          else
          {
            m_search.setCriteria( " (" + sCriteria + "=" + ratePlanID + ")" );
          }
          if( option.equalsIgnoreCase(RatePlanDefinition.FORM_ITEM))
          {
        	  m_search.setCriteria(m_search.getCriteria() + " and item_type != 13");
          }

          if ( searchArgs.size() > 2 )
          {
            m_search.setBucketSize( Integer.parseInt( searchArgs.elementAt(2) ) );
          }

          if ( searchArgs.size() > 3 )
          {
            m_search.setBucketNum( Integer.parseInt( searchArgs.elementAt(3) ) );
          }

          if ( searchArgs.size() > 5 )
          {
            Vector searchFilter = Util.getArgs(searchArgs.elementAt(5));
            m_search.setFilter(searchFilter);
            m_search.put("query",searchArgs.elementAt(5));
            m_search.put("searchtype", searchArgs.elementAt(4));
          }

        	return m_search.select( m_db,"" );
        }
        catch ( Exception ex )
        {
          log.error( ex.getMessage(), ex );
          throw ex;
        }
    }

    /**
     * Returns the search used by the latest filtered load, or the default Search created with the
     * object if none ran.
     */
    public Search getSearchObject() throws Exception
    {
    	return m_search;
    }

    /**
    * Load rate plan definition of the specified offering.
    * The rate plan of this offering must be the associated rate plan of this rate plan definition.
    */
    public void loadRateItems(Offerings offering) throws Exception
    {
        loadRateItems( offering, "");
    }

    /**
    * Load rate plan definition of the specified offering.
    * The rate plan of this offering must be the associated rate plan of this rate plan definition.
    * If Item_type is "form", rate items of type 13 are left out.
    */
    public void loadRateItems(Offerings offering,String Item_type) throws Exception
    {
        // Nothing is queried when either the plan or the offering is unsaved, but m_bOffering is
        // still set at the end, so this definition can no longer be saved or cloned.
        if (!m_ratePlan.isNew() && !offering.isNew())
        {
            initDB();
            // Inclusion rows are read for the top base offering, not the offering passed in.
            offering = offering.getTopBaseOffering();

            String ratePlanID = String.valueOf(m_ratePlan.getRatePlanID());
            String offeringID = String.valueOf(offering.getOfferingID());

            log.debug( "Query rate plan definition for offering: " + offeringID + " " + ratePlanID );

            LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(m_db);

            StringBuilder sql = new StringBuilder("SELECT ");
            // Besides the item fields, the query returns the offering's selection and the
            // inclusion row's id and parent_id under aliases. Parameters follow placeholder order,
            // with the offering ID before the rate plan ID.
            sql.append(l10nQueries.getL10nSoeFields()).append(", ori.selection, ori.id iid, ori.parent_id offid ");
            sql.append(" FROM ");
            sql.append(l10nQueries.getL10nSoeJoin()).append(",").append("usm_offering_ratedef_inclusion").append(" ori ");
            sql.append(" WHERE ori.parent_id=? AND ori.rate_plan_id=? AND rd.item_id=ori.child_id");
            if("form".equals(Item_type))
            	  sql.append(" AND rd.item_type != 13 ");
            sql.append(" AND rd.status <> 0");

            List<Object> params = new ArrayList<Object>();
            LoggedInUser requestUser = Util.getRequestUser();
            params.addAll(l10nQueries.getL10nParams(requestUser));
            params.add(offeringID);
            params.add(ratePlanID);

            Iterator i = m_db.queryObjects("usm_rate_definition", sql.toString(), params);
            // Captured before the loop drains the iterator. Header cells are loaded only if the
            // offering includes at least one item of this plan.
            boolean isRPIncluded = i.hasNext();

            while (i.hasNext())
            {
                RateItem ri = (RateItem) i.next();
                // selection is moved out of the item into m_selList so it does not stay behind as
                // an item field.
                Object sel = ri.get( "selection" );
                ri.remove( "selection" );

                if (sel != null)
                {
                    m_selList.put(ri.get( "item_id" ), sel);
                }

                addRateItem(ri.getRow(), ri.getCol(), ri);
            }

            // Header cells come from the plan-wide usm_rateplan_inclusion rows at rate_row 0 and
            // are always placed in row 0.
            if (isRPIncluded && hasHeader())
            {
                sql = new StringBuilder("SELECT ");
                sql.append(l10nQueries.getL10nSoeFields());
                sql.append(" FROM ");
                sql.append(l10nQueries.getL10nSoeJoin()).append(",").append("usm_rateplan_inclusion").append(" rpi ");
                sql.append(" WHERE rpi.parent_id=? AND rd.item_id=rpi.child_id AND rd.rate_row=0");

                params = new ArrayList<Object>();
                params.addAll(l10nQueries.getL10nParams(requestUser));
                params.add(ratePlanID);

                i = m_db.queryObjects("usm_rate_definition", sql.toString(), params);

                while (i.hasNext())
                {
                    RateItem ri = (RateItem) i.next();
                    addRateItem( 0, ri.getCol(), ri );
                }
            }
        }

        m_bOffering = true;
    }

     public IExchangeRates getExchangeRates() throws Exception
     {
         initDB();
         return m_exchange;
     }
     /**
      * Returns the associated rate plan.
	  */
	 public RatePlan getAssociatedRatePlan()
	 {
        return m_ratePlan;
    }

    public int getTotalRows()
    {
        return m_totalRows;
    }

    public int getTotalCols()
    {
        return m_totalCols;
    }

    public int getDefaultSelection(RateItem ri)
    {
        Integer i = (Integer) m_selList.get( ri.getItemID() );

        return (i == null ? 0 : i.intValue());
    }

    /**
     * No-op when the size is unchanged. Otherwise it clears every item beyond the new column count
     * in each row and every item in rows beyond the new row count, truncates or pads the row
     * vector, and writes the new size into the rate plan. Clearing goes through removeRateItem, so
     * saved items are recorded for deletion at the next save. Example: resizing a 5x4 grid to 3x2
     * clears columns 2 and 3 of rows 0 to 4, then all of rows 3 and 4.
     */
    public void setRatePlanSize(int totalRows, int totalCols) throws Exception
    {
        if (totalRows == m_totalRows && totalCols == m_totalCols)
        {
            return;
        }

        Vector<?> headerList;

        // With a header, the column count never drops below the size of the header row vector,
        // null slots included.
        if (hasHeader() && m_rateItems.size() > 0)
        {
        	headerList = (Vector<?>) m_rateItems.elementAt(0);
        	if (headerList.size() > totalCols)
        	{
        		totalCols = headerList.size();
        	}
        }

        Vector<?> colList;
        int row;
        int col;
        int cols;
        int rows = m_rateItems.size();

        for(row = 0; row < rows; row++)
        {
            colList = (Vector<?>) m_rateItems.elementAt(row);

            if (colList != null)
            {
            	// cols becomes one past the last non-null cell. For [A, null, B, null] it is 3, so
            	// trailing nulls are not visited.
            	cols = 0;

                for(int i = 0; i < colList.size(); i++)
                {
                    if (colList.get(i) != null)
                    {
                    	cols = i + 1;
                    }
                }

            	for(col = totalCols; col < cols; col++) // need to set rate item to null if the column is removed
                {
                    removeRateItem(row, col);
                }
            }
        }

        // Rows at or beyond the new row count are cleared cell by cell before the vector is
        // truncated, so their saved items are recorded as removed.
        for(row = totalRows; row < rows; row++) // need to set rate item to null if the row is removed
        {
            colList = (Vector<?>) m_rateItems.elementAt(row);

            if (colList != null)
            {
                cols = colList.size();

                for(col = 0; col < cols; col++)
                {
                    removeRateItem(row, col);
                }
            }
        }

        // setSize also pads with null rows when the new count is larger.
        m_rateItems.setSize( totalRows );
        m_ratePlan.setTotalRows( totalRows );
        m_ratePlan.setTotalCols( totalCols );

        m_totalRows = totalRows;
        m_totalCols = totalCols;
    }

     /**
      * @return boolean
	   * Returns the hasHeader.
	   */
	  public boolean hasHeader()
	  {
	     return m_bHeaders;
	  }
	
	  /**
	   * Sets the hasHeader.
	   * @param hasHeader The hasHeader to set
	   */
	  public void setHasHeader(boolean hasHeader)
	  {
	     // The flag is kept both here and on the rate plan, so the saved plan carries it.
	     m_bHeaders = hasHeader;
	     m_ratePlan.setHasHeader(hasHeader);
	  }

    /**
     * Places the rate item at the given location.
     * @param rateItem
     * @return the rate item previously at that location
	  */
   public RateItem addRateItem(int row, int col, RateItem rateItem)
   {
       // rateItem must not be null, because its text is read below.
       RateItem oldRI = getRateItem(row, col);

   	   if (oldRI != rateItem)
       {
            // The current occupant is removed first and recorded for deletion if saved. rateItem
            // is then taken out of its recorded and previous cells, so a moved item never appears
            // twice. A saved item that only moves is therefore recorded as removed too; save drops
            // it from that record when it finds the item at a new cell.
            removeRateItem(oldRI);
            removeRateItem(rateItem);
            // Hide the placeholder image
            if ( rateItem.getItemText().toLowerCase().contains("<HTML><img src='FileStore/images/offerings/People/noimage.png'".toLowerCase()) 
            		|| rateItem.getItemText().equalsIgnoreCase("<HTML><img src='' width='64' height='64' /></HTML>"))
            {
            	// Text that contains the noimage placeholder tag, or equals the empty 64x64 image
            	// tag (both compared case-insensitively), is replaced by a hidden image tag.
            	rateItem.setItemText("<HTML><img src='' style='display: none;'/></HTML>");
            }    
            setRateItem(row, col, rateItem);
            // Placing a new item sets m_bNewRI, which stops save from pruning keyword links.
            if( rateItem.isNew() )
                m_bNewRI = true;
        }

        return oldRI;
   }

   /**
     * Remove the specified rate item at the given location.
     * @param col 
     * @param row 
     * @return RateItem
	  */
   public RateItem removeRateItem(int row, int col)
   {
        // Only saved items are recorded: by item_id in m_removedRateItems and as a null
        // replacement in m_modRIMap. New items are simply dropped from the cell. The grid size is
        // left unchanged.
        RateItem rateItem = getRateItem(row, col);

        if (rateItem != null)
        {
        	if( !rateItem.isNew() )
        	{
        	   m_removedRateItems.put( rateItem.get( "item_id" ), rateItem );
        	   m_modRIMap.put(rateItem.getItemID(), null);
        	}

            setRateItem(row, col, null);
        }

        return rateItem;
   }

    /**
     * Ignores null and new items. A cell is cleared only when it still holds this very object,
     * checked both at the item's current row and column and at the values getOld returns for
     * rate_row and rate_col.
     */
    public void removeRateItem(RateItem rateItem)
    {
        if (rateItem != null && !rateItem.isNew())
        {
            int row = rateItem.getRow();
            int col = rateItem.getCol();

            if (getRateItem(row, col) == rateItem)
            {
                removeRateItem(row, col);
            }

            Number oldrow = (Number) rateItem.getOld( "rate_row" );
            Number oldcol = (Number) rateItem.getOld( "rate_col" );

            if (oldrow != null && oldcol != null && getRateItem(oldrow.intValue(), oldcol.intValue()) == rateItem)
            {
                removeRateItem(oldrow.intValue(), oldcol.intValue());
            }
        }
    }

    public void removeRateRow(int row)
    {
        // Valid rows are 0 to m_totalRows - 1; anything else throws IllegalArgumentException.
        if (row >= 0 && row < m_totalRows)
        {
            Vector<?> columnList = (Vector<?>) m_rateItems.get(row);

            if (columnList != null)
            {
                for (int col = 0; col < columnList.size(); col++)
                {
                    removeRateItem(row, col);
                }
            }

            Vector<?> colList;
            RateItem rateItem;
            int currentRow;
            // Items below the removed row have their row number lowered by one, so it keeps
            // matching their grid index. Example: removing row 2 of 5 moves the items of rows 3
            // and 4 to rows 2 and 3 and leaves 4 rows.
            for (currentRow = row + 1; currentRow < m_totalRows; currentRow++)
            {
                colList = (Vector<?>) m_rateItems.elementAt(currentRow);

                if (colList != null)
                {
                    for (int col = 0; col < colList.size(); col++)
                    {
                        rateItem = (RateItem) colList.get(col);
                        if (rateItem != null)
                        {
                            rateItem.setRow(currentRow - 1);
                        }
                    }
                }
            }

            // The column count is left unchanged.
            m_rateItems.remove(row);
            m_totalRows--;

            m_ratePlan.setTotalRows(m_totalRows);
        }
        else
        {
            throw new IllegalArgumentException( "row " + row + " is out of range" );
        }
    }

    /**
     * @param oldRI
     * @param newRI
	  */
   public void changeRateItem(int row, int col, RateItem oldRI, RateItem newRI) throws Exception
   {
        // Records that oldRI is replaced by newRI at row and col. m_db is used without calling
        // initDB, so an earlier call must have set it. Items whose effective value is 3 are
        // updated in place instead of being replaced.
        if (oldRI == null || newRI == null)
        {
            return;
        }

        ServiceOption soObj;
        int serviceOptionId;

        // A new item without a service option inherits the old item's option, unless the target
        // row differs from the old row or the old item has none. In that case the option of
        // another item in the target row is used. Failing that, a new usm_service_option row is
        // created and committed at once, outside the save transaction.
        if (newRI.getServiceOptionId() < 0)
        {
        	boolean isChangedRow = (oldRI.getRow() != row);
            serviceOptionId = oldRI.getServiceOptionId();

            if (isChangedRow || serviceOptionId < 0)
            {
            	serviceOptionId = ServiceOptionHelper.findRateItemServiceOptionIdByRow(m_db, oldRI.getRatePlanID(), row);
            	if (serviceOptionId < 0)
            	{
                    serviceOptionId = ixTypeUtil.getNextObjectID( "service_option_id" );
                    CommonDB common_db = CommonDB.getDB();
                    soObj = (ServiceOption) common_db.newObject( "usm_service_option" );
                    soObj.setId( serviceOptionId );
                    common_db.save( soObj );
                    common_db.commit();
            	}
            }

            newRI.put( "service_option_id", serviceOptionId );
        }

        // In-place path: every field of newRI except item_id is copied into oldRI and no pair is
        // queued, so save writes oldRI as an existing item.
        if (oldRI.getEffective() == 3)
        {
            Date oldAvailable = oldRI.getDateAvailable();
            Iterator ki = newRI.fields();
            Iterator vi = newRI.values();
            String field;
            Object newVal;

            while (ki.hasNext())
            {
                field = (String) ki.next();
                newVal = vi.next();

                if (!field.equals( "item_id" ))
                {
                    oldRI.put(field, newVal);
                }
            }

            Date wvDate = newRI.getDateAvailable();

            // When the new available date is set and differs from the old one, the old item's ID
            // is queued under that date. save later sets date_unavailable on the items whose
            // changeto_item_id points to it.
            if (wvDate != null && (oldAvailable == null || !wvDate.equals( oldAvailable )))
            {
                String dbDate = m_db.getQueryExpr(wvDate);
                Vector<Object> riList = (Vector<Object>) m_oldRIMap.get(dbDate);

                if (riList == null)
                {
                    m_oldRIMap.put(dbDate, riList = new Vector<Object>());
                }

                riList.addElement(oldRI.get( "item_id" ));
            }

            return;
        }

        // A second change of the same old item is ignored, so the first replacement stays.
        if (m_changedRateItems.contains( oldRI ))
        {
            return;
        }

        newRI.setRow(row);
        newRI.setCol(col);

        // Row and column are forced to the target cell, and the replacement remembers which item
        // it was cloned from.
        newRI.setClonedFrom(oldRI.getItemID());

        m_changedRateItems.addElement(oldRI);
        m_changedRateItems.addElement(newRI);

        if (newRI.isNew())
        {
            m_bNewRI = true;
        }

        // The old ID maps to the replacement, so the subscription update and the permission copy
        // in save can find it.
        m_modRIMap.put(oldRI.getItemID(), newRI);

        // col0Id keeps the last changed old item that sat in column 0.
        if (oldRI.getCol()==0)
        {
        	col0Id = oldRI.getItemID();        	
        	log.info("Setting Col0 ID to variable col0Id="+col0Id);
        }
        
   }

   /**
     * Returns the rate item at the given location, or null if there is none.
     * @param col 
     * @param row 
     * @return RateItem
	  */
   public RateItem getRateItem(int row, int col)
   {
       // Rows or columns beyond the stored vectors, and rows never filled, give null instead of an
       // exception; negative indexes are not checked.
       if (row < m_rateItems.size())
       {
          Vector<?> colList = (Vector<?>) m_rateItems.elementAt(row);

          if (colList != null && col < colList.size())
          {
             return (RateItem) colList.elementAt(col);
          }
       }

       return null;
   }
   
   /**
    * Returns the rate items of the given row, indexed by column.
    * @param row 
    * @returns The rate items of the row, or null if the row does not exist.
    */
   public Vector<RateItem> getRateItemsByRow(int row)
   {
	   // Returns the grid's own row vector, so edits through it change the grid. A row inside the
	   // range that was never filled also gives null.
	   if (row < m_rateItems.size())
	   {
		   Vector<?> colList = (Vector<?>) m_rateItems.elementAt(row);
		   return (Vector<RateItem>)colList;
	   }
	   
	   return null;
   }


   /**
    * Grows the grid as needed. It pads the row vector with null rows, creates a row's column
    * vector only when placing a non-null item, pads that vector with nulls up to col, and raises
    * the totals and the plan's size when the cell lies beyond them. It never shrinks anything.
    * Example: placing at (3, 5) in an empty grid gives 4 rows, a row-3 vector of size 6, and
    * totals of 4 by 6.
    */
   private void setRateItem(int row, int col, RateItem rateItem)
   {
        if (row >= m_rateItems.size())
            {
            m_rateItems.setSize(row + 1);
        }

        Vector<RateItem> colList = m_rateItems.elementAt(row);

            if (colList == null)
            {
                if (rateItem != null)
                {
                    m_rateItems.setElementAt(colList = new Vector<RateItem>(), row);
                    colList.setSize(col + 1);
                    colList.setElementAt(rateItem, col);
                }
            }
            else
            {
                if( col >= colList.size() )
                {
                    colList.setSize(col + 1);
                }

                colList.setElementAt(rateItem, col);
            }

            if (row >= m_totalRows)
                {
                m_ratePlan.setTotalRows( m_totalRows = row + 1 );
            }
            if (col >= m_totalCols)
            {
                m_ratePlan.setTotalCols( m_totalCols = col + 1 );
            }
    }

     /**
      * Returns the rate item in the rate plan definition with the specified item ID,
      * looking also at the removed rate items.
	   */
	  public RateItem findRateItem(int itemID)
	  {
           // Scans the grid row by row and returns the first item with this ID. Items removed
           // during the current edit are found through m_removedRateItems, which lets parsed
           // remove and change arguments refer to them.
           Vector<?> colList;
           RateItem ri;
           int row,col,cols;
           int rows = m_rateItems.size();

               for(row = 0; row < rows; row++)
               {
                   colList = (Vector<?>) m_rateItems.elementAt(row);

                   cols = (colList == null) ? 0 : colList.size();

                   for(col = 0; col < cols; col++)
                   {
                       ri = (RateItem) colList.elementAt(col);

                       if (ri != null && ri.getItemID() == itemID)
                           return ri;
                   }
               }

               return (RateItem) m_removedRateItems.get( itemID );
	  }
	  
	// @return Vector -- consists of form_Ids of forms related to rate items

	   public Vector<String> getAllRelatedFormItemsFormIds()
	   {
	           // Gathers the text_1 value of every type 14 item in grid order, skipping empty
	           // values; duplicates are kept.
	           Vector<String> formIds = new Vector<String>();
	           Vector<?> colList;
	           RateItem ri;
	           int row,col,cols;
	           int rows = m_rateItems.size();

	               for(row = 0; row < rows; row++)
	               {
	                   colList = (Vector<?>) m_rateItems.elementAt(row);

	                   cols = (colList == null) ? 0 : colList.size();

	                   for(col = 0; col < cols; col++)
	                   {
	                       ri = (RateItem) colList.elementAt(col);

	                       if ((ri != null) && (ri.getItemType() == 14))
	                       { 
	                    	   String formId = ri.getString("text_1","");
	                    	   if ( !"".equals(formId) )
	                    			   formIds.add( formId );
	                       }
	                   }
	               }

	               return formIds;

	   }

   public Vector<?> getHeader() throws InvalidObjectException
   {
      // Returns row 0 only when the header flag is set and at least one row exists. That row
      // vector may still be null if nothing was placed in it.
      if ( hasHeader() && m_rateItems.size() != 0 )
      {
         return (Vector<?>)m_rateItems.elementAt(0);
      }

      return null;
   }

   /**
    * Clone the associated rate plan and all its rate plan definition in the specified domain.
    */
   public Object clone(String newDomain) throws Exception
   {
      // Copies without inheritance links and returns the result as Object.
      return clone( newDomain, false );
   }

   /**
    * Builds a new definition in newDomain around a clone of the rate plan, and system-status plans
    * become plain available ones. Each item is cloned, converted into the target tenant's
    * currency, and given the source's extension list and a cleared service option, so save assigns
    * an option by row. With bCopyInherited, each copy points base_id at its source item and the
    * source plan is recorded as its base plan.
    */
   private RatePlanDefinition clone(String newDomain, boolean bCopyInherited) throws Exception
   {
       if (m_bOffering)
       {
           throw new InvalidObjectException( "Cannot clone rate plan definition loaded from an offering" );
       }

       Tenant tenantObj = TenantHelper.getTenant(newDomain);
       String toCurrency = tenantObj.getCurrencyTypeCode();

       // Clone rate plan for new RatePlanDefinition
       RatePlan rp = (RatePlan) m_ratePlan.clone();

       if (m_ratePlan.getStatus() == RatePlan.ST_SYSTEM_AVAILABLE ||
           m_ratePlan.getStatus() == RatePlan.ST_SYSTEM_UNAVAILABLE)
       {
           rp.setStatus( RatePlan.ST_AVAILABLE );
       }

       rp.setDomain( newDomain );

       RatePlanDefinition rpd = new RatePlanDefinition(rp);

       // Sets m_bNewRI on this source definition; the copy's flag is set by its own addRateItem
       // calls for new items.
       m_bNewRI = true;

       RateItem ri;
       RateItem newRI;
       int baseID;

       Vector<?> colList;
       int i,j,cols;
       int rows = m_rateItems.size();

       for(i = 0; i < rows; i++)
       {
           colList = ((Vector<?>) m_rateItems.elementAt(i));
           cols = (colList == null) ? 0 : colList.size();

           for(j = 0; j < cols; j++)
           {
               ri = (RateItem) colList.elementAt(j);

               if( ri != null )
               {
                   // m_exchange is whatever an earlier initDB set; clone does not call initDB
                   // itself.
                   newRI = (RateItem) ri.clone();
                   newRI = newRI.convertToCurrency(m_exchange, toCurrency);

                   // Extensions are loaded on the source item, and the same list object is
                   // assigned to the copy.
                   ri.loadExtensions();
                   newRI.ext = ri.ext;
                   newRI.setServiceOptionId( -1 );

                   if (bCopyInherited)
                   {
                      baseID = ri.getItemID();
                      newRI.setBaseID( baseID );
                      rpd.m_baseRatePlans.put( baseID, m_ratePlan );
                   }
                   rpd.addRateItem(i, j, newRI);
               }
           }
       }

       return rpd;
    }

   /**
    * Create a new RatePlanDefinition that inherits from this one.
    */
   public RatePlanDefinition inheritNew(String newDomain) throws Exception
   {
       return clone( newDomain, true );
   }

   /**
    * Appends the rows of baseRPD below this definition's rows as inherited copies. An empty
    * definition also takes the base header row and header flag; otherwise the base header row is
    * skipped. Example: this definition has 3 rows and the base has 5 with a header, so the size
    * becomes 3 + 5 - 1 = 7 rows and base rows 1 to 4 land in rows 3 to 6. The column count becomes
    * the larger of the two.
    */
   public void inheritFrom(RatePlanDefinition baseRPD) throws Exception
   {
       initDB();
       Tenant tenantObj = TenantHelper.getTenant(m_ratePlan.getDomain());
       String toCurrency = tenantObj.getCurrencyTypeCode();

       RatePlan baseRP = baseRPD.getAssociatedRatePlan();
       int totalRows = baseRPD.getTotalRows();
       int totalCols = baseRPD.getTotalCols();
       int row = getTotalRows();
       // doHeader is true only when this definition has no rows at all.
       boolean doHeader = (row == 0);
       int myTotalCols = getTotalCols();
       int newTotalRows = row+totalRows-(doHeader?0:1);
       int newTotalCols = totalCols>myTotalCols ? totalCols : myTotalCols;

       setRatePlanSize(newTotalRows, newTotalCols);

       if (doHeader)
       {
          setHasHeader(baseRP.hasHeader());
       }
       int newRow;
       int count = 0;

       for (int i=(doHeader?0:1); i<totalRows; i++)
       {
          for (int j=0; j<totalCols; j++)
          {
             // newRow shifts base row i down by this definition's row count, minus one when the
             // base header is skipped.
             newRow = i+row-(doHeader?0:1);
             RateItem ri = baseRPD.getRateItem(i, j);
             RateItem newRI;
             int baseID;

             // A null base cell writes null, which only clears a cell whose row vector already
             // exists.
             if (ri == null)
             {
                setRateItem(newRow, j, null);
             }
             else
             {
                 baseID = ri.getItemID();

                 // Copies go in through setRateItem, not addRateItem, so cell occupants are not
                 // recorded as removed and placeholder text is not replaced.
                 newRI = (RateItem)ri.clone();
                 newRI = newRI.convertToCurrency(m_exchange, toCurrency);

                 newRI.setBaseID(baseID);
                 newRI.setServiceOptionId( -1 );

                 setRateItem(newRow, j, newRI);
                 m_bNewRI = true;

                 // Each base item ID maps to the base plan, so save can write inheritance rows for
                 // these copies.
                 m_baseRatePlans.put( baseID, baseRP );
                 count++;
             }
          }
       }
   }

    public void setEffectiveDate(Date date) throws Exception
    {
        m_effective = date;
    }

    /**
     * Save the modification made to the rate plan definition.<br>
     */
    public Object save() throws Exception
    {
    	// Saves with the whole-plan row layout, no update of existing services, and an empty info
    	// table.
    	return save(false, false, 0);
    }
    
    /**
     * 
     * @param byEachRowOnly true will save service option by each row, otherwise by whole rate plan
     * @return
     * @throws Exception
     */ 
    public Object save(boolean byEachRowOnly, boolean updateExistingService, int updateOption) throws Exception
    {
    	log.debug("Saving rate plan definition...");
    	
    	Vector<Object> content = new Vector<Object>();
    	Hashtable<String, Object> info = new Hashtable<String, Object>();
    	// Ends as the stored row of the last item saved in the final row, or as the row of the
    	// last changed pair when there is one; it is returned only when byEachRowOnly is set.
    	int savedNewItemRow = -1; // used to save the new rate item row for first-save rate plan
    	
        if (m_ratePlan == null)
        {
            throw new InvalidObjectException( "There is no associated Rate Plan." );
        }
        else if (m_bOffering)
        {
            throw new InvalidObjectException( "Cannot save rate plan definition loaded from an offering" );
        }

        String domain = m_ratePlan.getDomain();
        Tenant tenantObj = TenantHelper.getTenant(domain);
        String currency1 = tenantObj.getCurrencyTypeCode();
        String currency2 = tenantObj.getCurrencyName();    
        
        try
        {
            CADate sysDate = new CADate(tenantObj.getTimeZone());
            sysDate.setTimeOfDay( 0, 0, 0 );

            // The time of day is zeroed in the tenant's zone before converting to GMT.
            m_saveTime = sysDate.toWvDateAndGMT();

            if (m_effective == null)
            {
                m_effective = m_saveTime;
            }

            // Query text beyond 3000 characters is split across several statements.
            final int SHRINK_LEN = 3000;
            StringBuffer sql = new StringBuffer();
            // Maps each removed item_id to the items that inherit from it. It is filled before the
            // grid is saved and consumed by dontIncludeRateItems.
            Hashtable<Object, Vector<?>> oldRIList = new Hashtable<Object, Vector<?>>();
            RateItem removedRI;
            Object itemID;

            initDB();
            // Collect the rate items inheriting from the removed rate items
            Iterator<Object> vi = m_removedRateItems.values().iterator();

            if (vi.hasNext())
            {
                m_db.getObject("usm_rate_plan", m_ratePlan.getRatePlanID());

                while (vi.hasNext())
                {
                    // The IN list starts on the first removed item and starts again after each
                    // flush.
                    if (sql.length() == 0)
                    {
                        sql.append("select * from ").append("usm_rate_definition");
                        sql.append( " where base_id in (" );
                    }
                    else
                    {
                        sql.append(", ");
                    }

                    removedRI = (RateItem) vi.next();
                    itemID = removedRI.get("item_id");
                    sql.append( itemID );

                    // Every removed ID gets a list, even an empty one, so the lookup in
                    // dontIncludeRateItems always finds an entry.
                    oldRIList.put(itemID, new Vector<RateItem>());

                    if (sql.length() >= SHRINK_LEN || !vi.hasNext()) // To take care of Oracle 3000 list length limitation
                    {
                        sql.append( ")" );

                        // Inheritors are grouped under their base_id value.
                        for(Iterator i = m_db.queryObjects("usm_rate_definition", sql.toString()); i.hasNext();)
                        {
                            RateItem ri = ( (RateItem) i.next() );
                            ( (Vector) oldRIList.get( ri.get("base_id") ) ).addElement(ri);
                        }

                        sql.setLength( 0 );
                    }

                    // Extension rows of a removed type 5 item are deleted only when no grid cell
                    // holds an item with its ID. An item that merely moved keeps them until the
                    // grid loop rewrites them.
                    boolean flag = true;
                    if(removedRI.getItemType() == 5)
                    {
                        if(null != m_rateItems)
                        {
                        	for(int i = 0; i < m_rateItems.size(); i++)
                            {
                                Vector<?> colList = m_rateItems.elementAt(i);
                                int cols = (colList == null) ? 0 : colList.size();

                                for(int j = 0; j < cols; j++)
                                {
                                	RateItem ri = (RateItem) colList.elementAt(j);
                                    if(null != ri)
                                    {
                                    	if(ri.getItemID() == removedRI.getItemID())
                                    	{
                                    		flag = false;
                                        	break;
                                    	}
                                    }
                                }
                            }
                        }
                    	if(flag)
                    		m_db.executeUpdate("delete from usm_rate_def_ext where item_id = ?", Arrays.asList(removedRI.getItemID()));
                    }
                }
            }

            // Touch the rate plan row before saving
            m_db.executeUpdate("update usm_rate_plan set rate_plan_id=rate_plan_id where rate_plan_id=" + m_ratePlan.getRatePlanID());

            // The plan is saved before the grid loop, which reads the plan ID into every new item.
            m_db.save( m_ratePlan );

            // Deferred lists by mode: indexes 0 and 1 hold new items to include by plan and by
            // row, and indexes 2 and 3 hold new items to subscribe by plan and by row. They are
            // processed after the transaction commits.
            Vector<RateItem>[] autoList = new Vector[4];

            autoList[0] = new Vector<RateItem>();	// Defer auto-inclusions after all items processed
            autoList[1] = new Vector<RateItem>();	// in case some of them reference others
            autoList[2] = new Vector<RateItem>();
            autoList[3] = new Vector<RateItem>();
            int ratePlanID = m_ratePlan.getRatePlanID();
            Vector<RateItem> colList;
            int i,j,k,cols,rows;
            RateItem ri;
            String keywords;
            DBObject obj;
            Vector<?> keywordIDs;

            rows = m_rateItems.size();
            
            Oblicore oblicore = new Oblicore();
            CommonDB cdb = CommonDB.getDB();
            ServiceOption.Dao optionDao = cdb.buildDao(ServiceOption.Dao.class);
            int serviceOptionId = -1;
            ServiceOption soObj = null;

            for(i = 0; i < rows; i++)
            {
                colList = m_rateItems.elementAt(i);

                cols = (colList == null) ? 0 : colList.size();

                // The service option and stored row are tracked per grid row, so they restart at
                // each row.
                serviceOptionId = -1;
                soObj = null;
                savedNewItemRow = -1;

                for(j = 0; j < cols; j++)
                {
                    ri = colList.elementAt(j);
                    
                    if (ri != null)
                    {
                        log.debug("\tSaving: row=" + i + ", col=" + j + " " + ri.getItemText());

                        // Whether the item is new is read before m_db.save; it decides the
                        // inclusion and auto-list handling below.
                        boolean bNew = ri.isNew();

                        if (bNew)
                        {
                            // A new item gets this plan's ID, the tenant's currency code and name
                            // when its own are empty, the save time as available date when none is
                            // set, and no change target.
                            ri.setRatePlanID(ratePlanID);

                            if (Util.isEmpty(ri.getCurrency1()))
                            {
                                ri.setCurrency1(currency1);
                            }

                            if (Util.isEmpty(ri.getCurrency2()))
                            {
                                ri.setCurrency2(currency2);
                            }

                            if (ri.getDateAvailable() == null)
                            {
                                ri.setDateAvailable(m_saveTime);
                            }

                            ri.setChangeToItemID(-1);

						    // Only the values 1 and 2 of the auto settings put an item in a
						    // deferred list; any other value leaves it out.
						    switch(ri.getAutoInclude())
						    {
							    case 1:
                                    autoList[0].addElement(ri);
                                break;

							    case 2:
                                    autoList[1].addElement(ri);
                                break;
                            }

						    switch(ri.getAutoSubscribe())
						    {
							    case 1:
    							    autoList[2].addElement(ri);
                                break;

							    case 2:
								    autoList[3].addElement(ri);
                                break;
                            }
                        }
                        else
                        {
                            // A saved item found at a cell other than its recorded row and column
                            // has moved, so it is taken out of m_removedRateItems, where
                            // addRateItem had put it.
                            if (ri.getRow() != i || ri.getCol() != j)
                            {
                                m_removedRateItems.remove( ri.get( "item_id" ) );
                            }
                            // A saved type 5 item with extensions loaded has its old extension
                            // rows deleted before processOblicoreRateItem saves the current list.
                            if(ri.getItemType() == 5)
                            {
                            	if(ri.ext != null)
                                	m_db.executeUpdate("delete from usm_rate_def_ext where item_id = ?", Arrays.asList(new Integer[]{ri.getItemID()}));
                            }
                        }

                        // With byEachRowOnly, the first item of a grid row asks
                        // findOptionRateRowNumber for its stored row number, and every later item
                        // of the same grid row reuses the row the previous item was saved with.
                        // Example: if grid row 1 maps to stored row 4, all items of grid row 1 are
                        // saved with rate_row 4. Otherwise the grid position is stored as it is.
                        if (byEachRowOnly)
                        {
                        	if (savedNewItemRow > -1)
                        		ri.setRow(savedNewItemRow);
                        	else
                        	{
                        		ri.setRow(ServiceOptionHelper.findOptionRateRowNumber(m_db, m_ratePlan.getRatePlanID(), i));
                        	}
                        	ri.setCol(j);
                        }
                        else
                        {
                            ri.setRow(i);
                            ri.setCol(j);
                        }

                        keywords = ri.getString( "keywords" );
                        serviceOptionId = ri.getServiceOptionId();

                        // An item without a service option takes the option already used in its
                        // grid row. If the row has none, a new option row is created and committed
                        // through CommonDB at once. For an inherited item, the new option also
                        // records the base item's option and, when that exists, the top base
                        // option.
                        if (serviceOptionId < 0)
                        {
                        	serviceOptionId = ServiceOptionHelper.findRateItemServiceOptionIdByRow(m_db, ratePlanID, i);
                        	if (serviceOptionId < 0)
                        	{

	                            serviceOptionId = ixTypeUtil.getNextObjectID( "service_option_id" );
	                            soObj = (ServiceOption) cdb.newObject("usm_service_option");
	                            soObj.setId( serviceOptionId );
	                            
	                            if (ri.isInherited())
	                            {
	                            	int baseID = ri.getInheritedID(); 
	                            	int baseOptionId = ServiceOptionHelper.findServiceOptionIdByRPItemID(m_db, baseID);
	                            	soObj.setBaseOptionId(baseOptionId);
	                            	if (baseOptionId > -1)
	                            	{
		                            	int topBaseOptionId = ServiceOptionHelper.findTopBaseOptionIdByRPItemID(m_db, baseID);
		                            	soObj.setTopBaseOptionId(topBaseOptionId);
	                            	}
	                            }
	                            
	                            cdb.save( soObj );
	                            cdb.commit();
                        	}
                            ri.put( "service_option_id", serviceOptionId );
                        }

                        m_db.save(ri);
                        ri.saveL10nValues(m_db);

                        // Remembered so the next item of the same grid row reuses this stored row.
                        savedNewItemRow = ri.getRow();

                        // processOblicoreRateItem copies the item ID into each extension entry, so
                        // it runs after m_db.save.
                        if(ri.getItemType() == 5)
                        {
                        	processOblicoreRateItem(m_db, ri, oblicore);
                        }

                        int itemID1 = ri.getItemID();

						// Keywords are added to the keyword store if missing and then linked to
						// the item by keyword ID.
						if (keywords != null && keywords.length() > 0)
                        {
							Keyword.addKeywords( keywords );
							keywordIDs = Keyword.getKeywordIDs( keywords );

                            for(k = 0; k < keywordIDs.size(); k++)
							{
								Keyword.linkToObjectByID( "usm_rate_definition", itemID1, Integer.parseInt(keywordIDs.elementAt(k).toString()));
							}
						}

                        if( !m_bNewRI )
                        {
                       		Keyword.removeOldLinks( "usm_rate_definition", itemID1, keywords );
                        }
                        
                        // Each new item gets a usm_rateplan_inclusion row linking it to the plan
                        // and is added to m_newItems. An inherited item whose base plan is in
                        // m_baseRatePlans also gets a usm_rateplan_inheritance row. Inherited
                        // items loaded from the database have no such entry and get no inheritance
                        // row here.
                        if (bNew)
                        {
                            log.debug("\tIncluding rate item: " + ri.getItemText());

							obj = new DBObject("usm_rateplan_inclusion");
							obj.put( "parent_id", m_ratePlan.getRatePlanID() );
                            obj.put( "child_id", ri.getItemID() );

                            m_db.save(obj);
   		                    m_newItems.addElement(ri);

                            int baseID = ri.getInteger( "base_id" );
                            RatePlan baseRP = m_baseRatePlans.get( baseID );

                            if (baseRP != null && ri.isInherited())
                            {
    							obj = new DBObject("usm_rateplan_inheritance");
                                obj.put( "derived_id", m_ratePlan.getRatePlanID() );
                                obj.put( "base_id", baseRP.getRatePlanID() );
                                obj.put( "item_id", ri.getItemID() );

                                m_db.save(obj);
                            }
                        }
                        
                    }
                }
            }
            // Picks the item whose offering permissions are copied: the smallest modified item ID,
            // or col0Id when that is set and differs. Example: modified IDs 101 and 205 with
            // col0Id 205 give 205. Stays null when nothing was changed or removed.
            Integer oldRID = null;
			List<String> offeringIdsList = null;

			if(!m_modRIMap.isEmpty()){
				oldRID=m_modRIMap.firstKey();
				log.info("FirstKey="+oldRID.intValue()+"Col0Id="+col0Id);
				if(col0Id!=-1 && oldRID!=col0Id)
	        	{
	        		log.info("FirstKey Item ID is not matching Already Identified Col0 Item ID. Changing to col0 item ID");
	        		oldRID = col0Id;
	        	}else{
	        		log.info("Either Col0ID is -1 or, Col0Id and firstkey matches. Hence going ahead with firstkey for itemID");
	        	}
			}

            /**
			 * Collect the offerings that include the replaced rate item, so that its permissions
			 * can be copied to the new rate item.
			 */
			offeringIdsList = fetchOfferingIdsForPassedInRateItemID(oldRID);
			// Offering IDs are read before dontIncludeRateItems deletes, and
			// processChangedRateItems repoints, the old item's usm_offering_ratedef_inclusion
			// rows.
			dontIncludeRateItems(oldRIList);
			
			// Pairs are applied after the grid loop: replacements are saved here and placed into
			// the grid at their target cells, while the old items were saved in their cells above.
			int changedNewRIrow = processChangedRateItems(currency1, currency2);
			
			// Cleared only after both steps above have read it.
			m_removedRateItems.clear();
			
			if (changedNewRIrow > -1)
				savedNewItemRow = changedNewRIrow;
			
			// Let's process any deferred date unavailable updates
			String dbdate;
			Iterator<?> iter;
			Iterator<String> ki = m_oldRIMap.keySet().iterator();

			vi = m_oldRIMap.values().iterator();
			sql.setLength( 0 );

			// Each date's item IDs become one or more updates that set date_unavailable on retired
			// items whose changeto_item_id is in the list. A list is flushed at its last ID, so
			// one statement never mixes two dates.
			while (ki.hasNext())
			{
                dbdate = ki.next();
                iter = ( (Vector<?>) vi.next() ).iterator();

                while (iter.hasNext())
                {
                    itemID = iter.next();

                    if (sql.length() == 0)
                    {
                        sql.append( "update " ).append( "usm_rate_definition" );
                        sql.append( " set date_unavailable=" ).append( dbdate );
                        sql.append( " where status=0" );
                        sql.append( " and changeto_item_id in (" );
						sql.append( itemID );
                    }
					else
					{
						sql.append(", ").append(itemID);         // To take care of Oracle 3000 list length limitation
					}

                    if( sql.length() >= SHRINK_LEN || !iter.hasNext() )
                    {
                        sql.append( ")" );
                        m_db.executeUpdate(sql.toString());
                        sql.setLength( 0 );
                    }
                }
			}

            m_oldRIMap.clear();
            // The plan is saved a second time, after its last-modified date is updated, just
            // before the single commit of all the database work above.
            m_ratePlan.updateDateLastModified();

            // Update both rate plan and rate plan definition in one transaction
            // to avoid inconsistency due to failure in the middle

            m_db.save(m_ratePlan);

            // From here on the edits are committed, so the rollback in the handlers below cannot
            // undo them.
            m_db.commit();
            
            //first update service (subscription, service option, etc.) that is using the rate item
			//second update service (subscription, service option, etc.) that automatically uses the embedded rate item
            ArrayList smList = SubscriptionMgmt.queryByRateItem(m_db, m_modRIMap.keySet());
            // Subscriptions are found by every modified item ID, removed ones included, and
            // updated from the old-to-new map at the effective date; each step is committed on its
            // own.
            m_db.commit();

            SubscriptionMgmt.updateByRateItem(smList, m_modRIMap, m_effective);
            m_db.commit();

            // With updateExistingService, option 1 includes all newly saved items by plan and
            // option 2 by row; other values include nothing. Without it, only items whose
            // auto-include setting asks for it are included.
            if (updateExistingService)
            {
            	//update the service options with whole rate plan and resource selection
            	if (updateOption == 1)
            		ServiceOfferingSelectionHelper.includeByRatePlan(m_ratePlan, getRateItems());
            	else if (updateOption == 2)
            		ServiceOfferingSelectionHelper.includeByRow(m_ratePlan, getRateItems());
            }
            else
            {
	            // update the service options for by parent and by row value in resource selection still saving
	            ServiceOfferingSelectionHelper.includeByRatePlan(m_ratePlan, autoList[0]);
	            ServiceOfferingSelectionHelper.includeByRow(m_ratePlan, autoList[1]);
            }

			/**
			 * Copies the permissions of the first replaced rate item (or of the column 0 item) to its new rate item.
			 * Nothing is copied when no rate item was replaced.
			 */
			if(oldRID != null){
				 propagateExistingRateItemPermissionsToNewRateItem(oldRID, offeringIdsList);
			 }

			//Reset the hashmap
			m_modRIMap.clear();
			// Both trackers are reset only on success; after a failure they keep their contents.
			col0Id = -1;
            
            // The plan's inherited count is recomputed from the database and saved before option
            // inheritance is updated.
            int updatedInheritedCount = ServiceOptionGroupHelper.queryAllInheritedElementCountForRatePlan(m_ratePlan.getRatePlanID());
            m_ratePlan.setInherited(updatedInheritedCount);
            m_ratePlan.save();
            ServiceOptionGroupHelper.updateOptionInheritance(m_ratePlan.getRatePlanID());

            // Auto-subscriptions run last, using this definition and deferred lists 2 and 3.
            Subscriptions sdh = new Subscriptions( m_db );

            sdh.subscribeByRatePlan(this, autoList[2]);
            sdh.subscribeByRow(this, autoList[3]);
            sdh.save(false);
            
        }
        
        catch(OblicoreException e)
        {
        	// Any failure is logged and rolled back. The caller gets a new Exception whose message
        	// is "2" for an OblicoreException and "3" for anything else, and the original is not
        	// attached as its cause.
        	log.error("Oblicore exception thrown ", e);
	        m_db.rollback();
	        throw new Exception("2");
        }
        catch(Exception e)
        {
        	log.error("General exception thrown ", e);
	        m_db.rollback();
	        throw new Exception("3");
	    }
        
        // info holds savedNewItemRow only in byEachRowOnly mode; otherwise the returned table is
        // empty.
        if (byEachRowOnly)
        	info.put("savedNewItemRow", new Integer(savedNewItemRow));

        content.add(info);
        return content;

    }

	/**
	 * Fetches the permissions of the old rate item from EEM and sets the same permissions on the new rate item.
	 * @param oldRID
	 * @param offeringIdsList
	 * @throws Exception
	 */
	private void propagateExistingRateItemPermissionsToNewRateItem(Integer oldRID, List<String> offeringIdsList) throws Exception {

		// oldRID maps to null when that item was removed, in which case nothing is copied.
		RateItem newRI = m_modRIMap.get(oldRID);
		if (newRI == null) {
			return;
		}

		Integer newRID = newRI.getItemID();
		// Permissions are read per offering for the old item, then copied only where they hold ACL
		// entries.
		Map<String, String> permissionStringsFromEEM = retrieveExstingPermissionsFromEEM(oldRID, offeringIdsList);
		copyPermissionsToNewRateItem(oldRID, newRID, permissionStringsFromEEM);
	}

	/**
	 * this method fetches the ids of the offerings that include the passed in rate item id and puts them in a list
	 * @param rateItemID
	 * @return
	 * @throws Exception
	 */
	private List<String> fetchOfferingIdsForPassedInRateItemID(Integer rateItemID) throws Exception {
		
		List<String> offeringIdsList = new ArrayList<String>();
		
		// A null ID means nothing was modified, and yields an empty list.
		if(null == rateItemID){
			log.debug("It's a first time service option creation...");
			return offeringIdsList; //empty list is returned
		}else{
			log.info("Fetch all the offering id's from usm_offering_ratedef_inclusion for rate item ID: " + rateItemID);
			IDataSource db = null;
			try{
				// Uses its own billing data source rather than m_db, and commits right after the
				// query.
				db = BillingManager.getBillingDB();
				Iterator<IDataObject> offeringRatedefInclusionsIterator = null;
				String queryStr = "child_id = ?";
				List subs = Arrays.asList(new Integer[]{rateItemID});
				offeringRatedefInclusionsIterator = db.queryObjects("usm_offering_ratedef_inclusion", queryStr , subs);
				db.commit();

				DBObject obj;
	            while(offeringRatedefInclusionsIterator.hasNext()){
	            	obj = (DBObject)offeringRatedefInclusionsIterator.next();
	            	String offeringId = obj.getString ( "parent_id" );
	            	int rateItemIdFromDB = obj.getInteger ("child_id" );
	            	// A mismatch is only logged; the offering ID is still added.
	            	if(rateItemID != rateItemIdFromDB){
	            		log.warn("OOPS!!! passed in rate item Id (" + rateItemID + ") and rate item Id from DB (" + rateItemIdFromDB + ") does not match.....Needs to be investigated"); 
	            	}
	            	offeringIdsList.add(offeringId);
	            }
			}catch(Exception ex){
				// Errors are logged and rolled back, and the IDs gathered so far are returned.
				log.error("Failed to fetch the offering id's for rate item id: " + rateItemID, ex);
				if( db != null ) db.rollback();
			}
		}
		return offeringIdsList;
	}

	/**
	 * Gets from EEM the permissions of the passed in rate item for each of the passed in offering ids.
	 * @param rateItemID
	 * @param offeringIdsList
	 * @return the permissions by offering id
	 */
	private Map<String, String> retrieveExstingPermissionsFromEEM(
			Integer rateItemID, List<String> offeringIdsList) {
		
		// For each offering, the key passed to getUserGroups is the offering ID and item ID joined
		// with '*', for example "12*305". The returned list's toString form is stored under the
		// offering ID.
		Map<String, String> permissionStringsFromEEM = new HashMap<String, String>();
		CCommon commonObj = new CCommon();
		
		for( String offeringId : offeringIdsList ){		
			log.info("Gettting permission ACLs for option: " + offeringId + "*" + rateItemID);
			List saveOfferingPermissions = new ArrayList();
			saveOfferingPermissions = commonObj.getUserGroups( "usm_offering_ratedef_inclusion", offeringId + "*" + rateItemID);
			String offeringPermissions = saveOfferingPermissions.toString();
			log.info("Permissions for option (" + offeringId + "*" + rateItemID + ") is: \n " + offeringPermissions );
			permissionStringsFromEEM.put(offeringId,  offeringPermissions );
		}
		return permissionStringsFromEEM;
	}
	
	private void copyPermissionsToNewRateItem(Integer oldRID, Integer newRID,
			Map<String, String> permissionStringsFromEEM) throws Exception {
		
		/**
		 * for each involved service offering adding permission entry if the offering has specific permission 
		 */
		
		
		for( Map.Entry<String, String> offeringPermissions : permissionStringsFromEEM.entrySet() ){
			
			// Only offerings whose permission text contains acl_id are copied; the others are
			// skipped.
			if ( offeringPermissions.getValue().indexOf("acl_id") != -1 )
			{
				log.info("Existing Service option has got specific permissions. Hence retaining the same by copying " +
						"permissions from Source Rate Item: " +oldRID+ " to new Rate Item: "+newRID);
				
				String offeringId = offeringPermissions.getKey();
				
			    // Both records use id as primary key, holding the composite key, for example
			    // "12*305" as source and "12*412" as target.
			    String[] keys = new String[1];
			    keys[0] = "id";
			    
				DBObject dbObjFrom =  new DBObject( "usm_offering_ratedef_inclusion" );
				dbObjFrom.setPrimaryKeys(keys);
				dbObjFrom.put( "id" , offeringId + "*" + oldRID ) ;
				DBObject dbObjTo =  new DBObject( "usm_offering_ratedef_inclusion" );
				dbObjTo.setPrimaryKeys(keys);
		        dbObjTo.put( "id" , offeringId + "*" + newRID ) ;

	
				log.info("Copying permissions from (" + offeringId + "*" + oldRID + ") to (" + offeringId + "*" + newRID + ")");
				Permission.copyPermissions( dbObjFrom, dbObjTo );
				log.info("Copied permissions successfully.");
			
			}
		}
	}
	
	/**
	 * Syncs a type 5 item's contract and SLA metrics. text_2 and text_3 must hold numeric text,
	 * parsed as the contract ID and the service component ID. Each extension entry gets the item
	 * ID and is saved. Metric entries with a value other than -1 or 0 are then synced as Incentive
	 * or KPI instances, using the contract's metric list fetched once up front. The m_db parameter
	 * shadows the field.
	 */
	private void processOblicoreRateItem(IDataSource m_db, RateItem ri, Oblicore oblicore) throws Exception
	{
		long contractId = Long.parseLong(ri.get( "text_2" ).toString());
	    ri.syncContract(contractId, m_db);
	    
	    Map<String, MetricInBrief> metricsList = oblicore.getContractMetricsInBrief(contractId);
	    long serviceComponentId = Long.parseLong(ri.get( "text_3" ).toString());
	    
	    List<OblicoreRateItem> extlist = ri.ext;
	    if(extlist != null)
	    {
	    	for (OblicoreRateItem oblicoreRateItem : extlist)
	    	{
	    		oblicoreRateItem.itemId = ri.getItemID();
	    		oblicoreRateItem.save(m_db);
	    		
	    		if("incentive_metric".equalsIgnoreCase(oblicoreRateItem.getExtKey()) || "contractual_metric".equalsIgnoreCase(oblicoreRateItem.getExtKey()))
	    		{
	    			int metric = -1;
	    			Object obj = oblicoreRateItem.getExtValue();
	    			// Values that are neither String nor Integer leave metric at -1 and are
	    			// skipped below.
	    			if(obj instanceof String)
	    				metric = Integer.parseInt((String)obj);
	    			else if(obj instanceof Integer)
	    				metric = (Integer)oblicoreRateItem.getExtValue();
	    			
	    			if(metric == -1 || metric == 0)
	    				continue;
	    			
	    			if("incentive_metric".equalsIgnoreCase(oblicoreRateItem.getExtKey()))
	    				ri.syncSlaMetricInstance(contractId, serviceComponentId, metric, m_db, "Incentive", metricsList);
	    			else
	    				ri.syncSlaMetricInstance(contractId, serviceComponentId, metric, m_db, "KPI", metricsList);
	    		} 
	    	}
	    }
	}
	
	/**
	 * Retires removed items that are not part of a change pair: each gets status 0, an unavailable
	 * date equal to the save time and no change target, and is saved. It then deletes their rows
	 * from five link tables. Finally, each item that inherited from them becomes a standalone item
	 * carrying the removed item's values.
	 */
	private void dontIncludeRateItems(Hashtable<Object, Vector<?>> oldRIList) throws Exception
	{
		if (m_removedRateItems.size() == 0)
		{
            return;
        }

        StringBuffer buf = new StringBuffer();
        RateItem ri = null;
        Iterator i = m_removedRateItems.values().iterator();
        Iterator fi,vi;

        while(i.hasNext())
        {
            ri = (RateItem) i.next();

            if (m_changedRateItems.contains(ri))
            {
                continue;
            }

            ri.setStatus(0);
		    ri.setDateUnavailable( m_saveTime );
            ri.setChangeToItemID( -1 ); // No copies. Get rid of it.
   		    m_db.save(ri);

            // IDs are quoted and comma-separated, for example '7', '9'.
            if (buf.length() > 0)
			{
				buf.append(", '");
            }
            else
            {
                buf.append( "'" );
            }

            buf.append( String.valueOf(ri.getItemID()) ).append( "'" );
        }

        // Empty when every removed item belongs to a change pair, which processChangedRateItems
        // handles.
        if (buf.length() == 0) // all changedRateItems and no removedRateItems
        {
            return;
        }

        String removeIDs = buf.toString();

        buf = new StringBuffer("delete from ");
        buf.append( "usm_cp_inclusion" ).append( " where item_id in (" );
        buf.append( removeIDs ).append( ")" );
        m_db.executeUpdate(buf.toString());

        buf = new StringBuffer("delete from ");
        buf.append( "usm_rateplan_inclusion" ).append( " where child_id in (" );
        buf.append( removeIDs ).append( ")" );
        m_db.executeUpdate(buf.toString());

        buf = new StringBuffer("delete from ");
        buf.append( "usm_rateplan_inheritance" ).append( " where item_id in (" );
        buf.append( removeIDs ).append( ")" );
        m_db.executeUpdate(buf.toString());
                
        buf = new StringBuffer("delete from ");
        buf.append( "usm_offering_ratedef_inclusion" ).append( " where child_id in (" );
        buf.append( removeIDs ).append( ")" );
        m_db.executeUpdate(buf.toString());
        
        buf = new StringBuffer("delete from ");
        buf.append( "usm_import_export_mapping" ).append( " where table_name = '" ).append("usm_rate_definition")
        .append( "' and id in (" );
        buf.append( removeIDs ).append( ")" );
        m_db.executeUpdate(buf.toString());

        log.debug( "Updating inherited rate items and change them to base rate items" );

        for(i = m_removedRateItems.values().iterator(); i.hasNext();)
        {
            ri = (RateItem) i.next();

            // we may or may not have changed rate items, the one just been removed will need
            // to be revived as a base rate item if it has inherited rate items
            if (m_changedRateItems.contains(ri))
            {
                continue;
            }

            // The list was filled in save from the base_id query; the inheritors are updated here.
            Iterator oldRI = ((Vector) oldRIList.get(ri.getItemID())).iterator();

            while (oldRI != null && oldRI.hasNext())
            {
	            RateItem iri = (RateItem) oldRI.next();

                for(fi = ri.fields(),vi = ri.values(); fi.hasNext();)
                {
                    String name = (String) fi.next();
                    Object value = vi.next();

                    // Identity, placement, status and date fields stay the inheritor's own;
                    // everything else is copied from the removed base item.
                    if (name.equals( "item_id" ) || name.equals( "rate_plan_id" ) || name.equals( "status" ) || name.equals( "rate_row" ) ||
                            	name.equals( "rate_col" ) || name.equals( "effective" ) || name.equals( "date_available" ) ||
                            	name.equals( "date_unavailable" ) || name.equals( "changeto_item_id" ))
                    {
                       continue;
                    }
                    iri.put(name, value);
                }

                // base_id -1 cuts the inheritance link before the inheritor is saved.
                iri.setBaseID( -1 );
   		        m_db.save(iri);
           }
        }
	}

	/**
	 * Applies each queued pair. The replacement is activated, given defaults and saved with its
	 * keywords. The old item is retired pointing at the replacement, and every database reference
	 * to the old ID (in base_id, both inclusion tables and the inheritance table) is repointed to
	 * the new ID. The replacement is then placed in the grid at its target cell. Returns the row
	 * of the last pair, or -1 when none were queued.
	 */
	private int processChangedRateItems(String currency1, String currency2 )throws Exception
	{
        int ratePlanID = m_ratePlan.getRatePlanID();
        int newRIRow = -1;
        String keywords;

        for( Iterator<RateItem> i = m_changedRateItems.iterator(); i.hasNext(); )
        {
            RateItem oldRI = i.next();
            // Reads two elements per step, relying on the pairing kept by changeRateItem.
            RateItem newRI = i.next();
            try
            {
			    newRI.setRatePlanID(ratePlanID);

                if (Util.isEmpty(newRI.getCurrency1()) )
                {
                    newRI.setCurrency1(currency1);
                }

                if (Util.isEmpty(newRI.getCurrency2()) )
                {
                    newRI.setCurrency2(currency2);
                }

			    keywords = newRI.getString( "keywords", "" );
			    
                newRI.setChangeToItemID( -1 );
                newRI.setStatus( 1 );
                // A replacement without its own available date starts at m_effective.
                if (newRI.getDateAvailable() == null )
                {
                    newRI.setDateAvailable( m_effective );
                }
                newRI.setDateUnavailable( null );
                // Only exact matches of the two placeholder tags, ignoring case, are hidden here.
                if (newRI.getItemText().equalsIgnoreCase("<HTML><img src='FileStore/images/offerings/People/noimage.png' alt='noimage.png' width='64' height='64' role='presentation'/></HTML>") 
                		|| newRI.getItemText().equalsIgnoreCase("<HTML><img src='' width='64' height='64' /></HTML>"))
                {
                	newRI.setItemText("<HTML><img src='' style='display: none;'/></HTML>");
                }
                m_db.save(newRI);

			    if( keywords.length() > 0 )
			    {
				    Keyword.addKeywords( keywords );
                    Vector<Integer> keywordIDs = Keyword.getKeywordIDs(keywords );

                    for(int k = 0; k < keywordIDs.size(); k++)
					{

						Keyword.linkToObjectByID( "usm_rate_definition", newRI.getItemID(), Integer.parseInt(keywordIDs.elementAt(k).toString()));
					}
				}

                 oldRI.setStatus( 0 );
                 // The old item becomes unavailable on the date the replacement becomes available,
                 // so there is neither a gap nor an overlap. Its change target lets the deferred
                 // updates in save find it.
                 oldRI.setDateUnavailable( newRI.getDateAvailable() );
                 oldRI.setChangeToItemID(newRI.getItemID());

                 m_db.save(oldRI);

                int newID = newRI.getItemID();
                int oldID = oldRI.getItemID();
                StringBuffer sql = new StringBuffer("update ");

                sql.setLength( 0 );
                sql.append( "update " ).append( "usm_rate_definition" ).append( " set " );
                sql.append( "base_id=" ).append( newID );
                sql.append( " where base_id=" ).append( oldID );
                m_db.executeUpdate(sql.toString());

                sql.setLength( 0 );
                sql.append( "update " ).append( "usm_rateplan_inclusion" ).append( " set " );
                sql.append( "child_id=" ).append( newID );
                sql.append( " where child_id=" ).append( oldID );
                m_db.executeUpdate(sql.toString());

                sql.setLength( 0 );
                sql.append( "update " ).append( "usm_rateplan_inheritance" ).append( " set " );
                sql.append( "item_id=" ).append( newID );
                sql.append( " where item_id=" ).append( oldID );
                m_db.executeUpdate(sql.toString());

                sql.setLength( 0 );
                sql.append( "update " ).append( "usm_offering_ratedef_inclusion" ).append( " set " );
                sql.append( "child_id=" ).append( newID );
                sql.append( " where child_id=" ).append( oldID );
                m_db.executeUpdate(sql.toString());

                // The replacement is written into its target cell directly, without addRateItem's
                // removal bookkeeping.
                setRateItem( newRI.getRow(), newRI.getCol(), newRI );
                newRIRow = newRI.getRow();
            }
            catch( CloneNotSupportedException ex )
            {
                log.error( "RDEF0000", ex );
            }
        }

        // Pairs are dropped once applied. A CloneNotSupportedException on one pair is logged and
        // the loop moves on, while other exceptions reach the rollback in save.
        m_changedRateItems.clear();
        return newRIRow;
    }

    /**
     * Prints each row's item texts to standard output separated by tabs, and writes an empty debug
     * line after every row.
     */
    public void printRatePlanDefinition()
    {
        log.debug( "" );

        Vector<?> colList;
        RateItem ri;
        int row,col,rows;
        int cols = 0;

            rows = m_rateItems.size();

            for(row = 0; row < rows; row++)
            {
                colList = (Vector<?>) m_rateItems.elementAt(row);

                cols = (colList == null) ? 0 : colList.size();

                for(col = 0; col < cols; col++)
                {
                    ri = (RateItem) colList.elementAt(col);

                    if (ri != null)
                    {
                        System.out.print( ri.getItemText() + "\t\t" );
                    }
                }

                  log.debug( "" );
            }

            log.debug( "" );
    }

    /**
	 * Returns the rate items matching the tier value for the given tier type.
	 * Console logging of matching rate rows is turned on only for Debug logging.
	  */
    public Vector<RateItem> getTieredRateItems(ISubscriptionInfo si, int tierType, Object tierValue) throws Exception
    {
        // A null tier value returns null, not an empty vector.
        if (tierValue == null)
        {
            log.trace( "Tier value is null" );

            return null;
        }

        if (log.isDebugEnabled() )
        {
            log.debug( "Lookup associated rate plan: " + m_ratePlan.getRatePlanName() );
            log.debug( "Tier Type: " + tierType );
            log.debug( "Item Value: " + tierValue.toString() );
        }

        Double lastCharge = null;
        Vector<RateItem> rateItems = new Vector<RateItem>();
        RateItem ri = null;
        Object modTierValue;
        double v1;
        double v2;

        // Modes: -1 and unknown types return an empty vector. 0 uses the first matching row and 1
        // every matching row. 2 and 3 use the first matching row and record it as last charged: 2
        // only if nothing was charged yet, 3 only if the value exceeds the last charged bound. 6
        // splits the value across range rows, and 7 and 8 do the same while tracking the last
        // charge, 7 only when nothing was charged yet.
        switch( tierType )
        {
           case -1:
            break;

           case 0:
                ri = lookupSingleRateItem(si, tierValue);
                if( ri != null )
                {
	                modTierValue = ri.getTierValue(si, tierValue);
    	            addTierRateItems(rateItems, ri.getRow(), modTierValue);
                }
            break;

           case 1:
                return lookupMultipleRateItem(si, tierValue);

           case 2:
              if( si.isLastCharged() )
              {
                 return null;
              }
                ri = lookupSingleRateItem(si, tierValue);
                if( ri != null )
                {
	                modTierValue = ri.getTierValue(si, tierValue);
    	            addTierRateItems(rateItems, ri.getRow(), modTierValue);
        			si.setLastChargedItem(ri);
                }
            break;

           case 3:
				try
				{
			        // Example: a last charged upper bound of 500 with a value of 400 returns null,
			        // while 600 goes on to the lookup. A non-Double value or bound skips this
			        // check.
			        if ((lastCharge = getLastCharged(si)) != null && ((v1=((Double)tierValue).doubleValue()) <= (v2=lastCharge.doubleValue())))
        			{
            			return null;
        			}
    			}
    			catch( ClassCastException ex )
    			{
        			log.debug( "Fixed tier value is not numeric" );
    			}
                ri = lookupSingleRateItem(si, tierValue);
                if( ri != null )
                {
	                modTierValue = ri.getTierValue(si, tierValue);
    	            addTierRateItems(rateItems, ri.getRow(), modTierValue);
        			si.setLastChargedItem(ri);
                }
            break;

           case 6:
        	   return lookupVariableRateItems(si, tierValue, /*bFixed:*/false );

           case 7:
              if( si.isLastCharged() )
              {
                 return null;
              }
    	      return lookupVariableRateItems(si, tierValue, /*bFixed:*/true );

           case 8:
        	   return lookupVariableRateItems(si, tierValue, /*bFixed:*/true );

        	default:
            	log.debug( "Unsupported tier type" );
            break;
        }

        return rateItems;
    }

    /**
     * Appends every non-null item of the row, resolved to its base item when inherited, after
     * setting the tier value on that item object itself; the value stays on the item after the
     * call. A cell that throws is skipped and the rest of the row still goes in.
     */
    private void addTierRateItems(Vector<RateItem> rateItems, int row, Object tierValue)
    {
        log.trace( "Match found... get associated rate items from associated rate plan." );
        Vector<?> colList = (row < m_rateItems.size()) ? (Vector<?>) m_rateItems.elementAt(row) : null;
        int cols = (colList == null) ? 0 : colList.size();
        RateItem colRI;

        for(int j = 0; j < cols; j++)
        {
            try
            {
                colRI = (RateItem) colList.elementAt(j);

                if (colRI != null && colRI.isInherited())
                {
                   colRI = colRI.getBaseRateItem();
                }

                if (colRI != null)
                {
                    log.debug( "Associated rate item: " + colRI.getItemID() );
                    colRI.setTierValue(tierValue);
                    rateItems.addElement(colRI);

                }
            }
            catch( Exception ex )
            {
               // bulletproof version that ignores problems within tiers
            }
        }
    }

	/**
	 * Returns the last charged item's bound as a Double: positive infinity for an open-ended range
	 * item, the upper bound for other range items, and the tier value for items that are not range
	 * items. Non-numeric results, or no last charged item, give null.
	 */
	private Double getLastCharged(ISubscriptionInfo si)
	{
        RateItem ri = si.getLastChargedItem();
		Object lastCharge;

		if (ri != null)
		{
		    try
		    {
			    RangeRateItem rri = (RangeRateItem) ri;
			    if( rri.isInfiniteUpperBound() )
				{
					return new Double(Double.POSITIVE_INFINITY);
				}

				lastCharge = rri.getTierUpperBound(si);
			}
			catch( ClassCastException ex )
			{
			    lastCharge = ri.getTierValue(si);
			}

			try
			{
			    return (Double) lastCharge;
			}
			catch( ClassCastException ex )
			{
			    log.debug( "Last charged value is not numeric" );
			}
		}

		return null;
	}

    /**
     * Tests only column 0 of each row and returns the first item, resolved to its base when
     * inherited, whose isTierMatch accepts the value; null when no row matches.
     */
    private RateItem lookupSingleRateItem(ISubscriptionInfo si, Object tierValue) throws Exception
    {
        RateItem ri;
        int i,rows;
        rows = m_rateItems.size();

        // Start search at row=1, since row 0 is the header (which is not searched because usage for header does not match tier value).

        for(i = 1; i < rows; i++)
        {
            ri = getRateItem(i, 0);

            if (ri != null && ri.isInherited())
            {
        	        ri = ri.getBaseRateItem();
            }

            if (ri != null && ri.isTierMatch(si, tierValue))
            {
                return ri;
            }
        }
        return null;
    }

    /**
     * Works like lookupSingleRateItem but keeps going, appending the items of every matching row
     * in row order, each with its own adjusted tier value.
     */
    private Vector<RateItem> lookupMultipleRateItem(ISubscriptionInfo si, Object tierValue) throws Exception
    {
        Vector<RateItem> rateItems = new Vector<RateItem>();
        RateItem ri;
        Object modTierValue;
        int i,rows;
        rows = m_rateItems.size();

        // Start search at row=1, since row 0 is the header (which is not searched because usage for header does not match tier value).

        for(i = 1; i < rows; i++)
        {
            ri = getRateItem(i, 0);

            if (ri != null && ri.isInherited())
            {
        	        ri = ri.getBaseRateItem();
            }

            if (ri != null && ri.isTierMatch(si, tierValue))
            {
	            modTierValue = ri.getTierValue(si, tierValue);
    	        addTierRateItems(rateItems, i, modTierValue);
            }
        }
        return rateItems;
    }

    /**
     * Splits a numeric value across the rows whose column 0 item defines a tier, adding each row's
     * items with the portion that falls into it; remainder tracks what is left. Example with tiers
     * 0-500, 500-1000 and 1000 upward and a value of 700: row 1 takes 500, leaving 200; row 2
     * takes the remaining 200; row 3 is skipped because 700 is below 1000.
     */
    private Vector<RateItem> lookupVariableRateItems(ISubscriptionInfo si, Object tierValue, boolean bFixed) throws Exception
	{
        double v2,numLast = 0.0,numValue = 0.0;
		Double lastCharge = null;

        try
        {
            numValue = ((Double)tierValue).doubleValue();
        }
        catch( ClassCastException ex )
        {
            log.debug( "Tier value is not numeric" );
            return null;
        }

		// lastCharge is fetched only for fixed lookups; otherwise it stays null and none of the
		// last-charge skips below apply.
		if (bFixed && ((lastCharge = getLastCharged(si)) != null) && (numValue <= (numLast=lastCharge.doubleValue())))
        {
            return null;
        }

		Vector<RateItem> rateItems = new Vector<RateItem>();
		RateItem ri;
		int totalRows = getTotalRows();
		// Rows run up to getTotalRows rather than the grid vector size; getRateItem returns null
		// for rows missing from the vector.
		double lowerBound,upperBound,modValue,remainder = numValue;

		// Start search at row=1, since row 0 is the header (which is not searched because usage for header does not match tier value).

		for(int i = 1; i < totalRows; i++)
		{
			ri = getRateItem(i, 0);

			if (ri != null && ri.isInherited())
			{
    	        ri = ri.getBaseRateItem();
            }

			if (ri != null)
			{
                boolean bNumCheck = false;

				try
				{
				    // The cast decides the branch. A range item sets bNumCheck, so a
				    // ClassCastException raised later inside it just skips the row. A cast failure
				    // here sends other item types to the threshold branch below.
				    RangeRateItem rri = (RangeRateItem) ri;
				    bNumCheck = true;

				    // Median tiers are sized by lookupVariableRateItemsByMedian and do not reduce
				    // remainder.
				    if( rri.isMedian() )  //-- median calculation
				    {
				        log.debug("doing lookupVariableRateItemsByMedian() ");

				        lookupVariableRateItemsByMedian( si, rateItems, rri, numValue );
					}
					else
					{
				        Double lowerObj = (Double) rri.getTierLowerBound(si);

    				    // if tier has $500 or less, row 2, then do not let a $600 charge<br>
                        // (that spills over the last tier) match because tier 2 has been used

				        if (lowerObj != null && (!(numValue < (lowerBound=lowerObj.doubleValue())) || (numValue == 0.0 && lowerBound == 0.0)))
					    {
						    // The row applies when the value reaches the lower bound, or when
						    // value and lower bound are both zero; its portion starts as whatever
						    // is left.
						    modValue = remainder;

						    // An open-ended tier is skipped when the last charge already lies
						    // above its lower bound.
						    if (rri.isInfiniteUpperBound())
						    {
						        if (lastCharge != null && numLast > lowerBound)
			    				{
                                    continue;
			    				}
						    }
						    else
						    {
						        Double upperObj = (Double) rri.getTierUpperBound(si);

						        if (upperObj == null)
			    				{
                                    continue;
			    				}

						        upperBound = upperObj.doubleValue();

						        // Example: with a last charge of 500, every bounded tier whose
						        // upper bound is 500 or more is skipped.
						        if (lastCharge != null && numLast <= upperBound)
			    				{
                                    continue;
			    				}

						        // The portion is capped at the tier width, so 700 left over in a
						        // 500-1000 tier is cut to 500.
						        if (modValue > upperBound - lowerBound)
						        {
							        modValue = upperBound - lowerBound;
						        }
						    }

							// The row is recorded as last charged only in fixed mode.
							addTierRateItems(rateItems, i, new Double(modValue));      // freeform will be skipped
							remainder -= modValue;
    					    if( bFixed )
	    					{
						        si.setLastChargedItem(ri);
				    		}
					    }
					}
				}
				catch( ClassCastException ex )
				{
					if( !bNumCheck )
					{
						try
						{
					        // Items that are not range items act as a threshold given by their
					        // tier value.
					        Double chkValue = (Double) ri.getTierValue(si);

							if( chkValue != null )
							{
							    v2 = chkValue.doubleValue();

							    // Applies when the value reaches the threshold and, when a last
							    // charge exists, that charge is above it. The portion is the
							    // threshold minus what earlier rows took, capped at the threshold.
							    // Example: threshold 300, value 700 and nothing taken yet gives
							    // 300 and leaves 400.
							    if( ( lastCharge == null || !(numLast <= v2) ) && !(numValue < v2) )
						        {
						            modValue = v2 - (numValue - remainder);
						            if( modValue > v2 )
						            {
						            	modValue = v2;
						            }
							        addTierRateItems(rateItems, i, new Double(modValue));      // freeform will be skipped
							        remainder -= modValue;
					                if( bFixed )
					                {
						                si.setLastChargedItem(ri);
	    					        }
						        }
							}
					    }
					    catch( ClassCastException ex1 )
					    {
					    	// ignore
					    }
					}
				}
			}
		}
		return rateItems;
	}


	/**
	 * Sizes one median tier from its bounds and the median. Below the median, only tiers ending at
	 * or below it count: a value under the lower bound takes the full width, and one under the
	 * upper bound takes upper minus value. At or above the median, only tiers starting at or above
	 * it count: a value over the upper bound takes the full width, and one at or over the lower
	 * bound takes value minus lower. Example with median 50: tier 20-40 and value 30 gives 10;
	 * tier 60-80 gives 10 for 70 and 20 for 90.
	 */
	private void lookupVariableRateItemsByMedian(ISubscriptionInfo si, Vector<RateItem> rateItems, RangeRateItem rri, double newValue) throws Exception
	{
        double lowerBound,upperBound,median;
	    double modTierValue = 0.0;
        Double lowerObj = (Double) rri.getTierLowerBound(si);

        if (lowerObj == null)
        {
            return;
        }

        Double upperObj = (Double) rri.getTierUpperBound(si);

        if (upperObj == null)
		{
            return;
		}

        lowerBound = lowerObj.doubleValue();
		upperBound = upperObj.doubleValue();
		median = rri.getMedianValue();

		log.debug("lowerBound: "+lowerBound+", upperBound: "+upperBound+", median: "+median+", newValue: "+newValue);

		if ( newValue < median )
        {
			if ( upperBound <= median && newValue < lowerBound )
            {
                modTierValue = upperBound - lowerBound;
            }
            else if ( upperBound <= median && newValue < upperBound )
            {
                modTierValue = upperBound - newValue;
            }
            else
            {
                return;
            }
        }
        else
        {
			if ( lowerBound >= median && newValue > upperBound )
            {
                modTierValue = upperBound - lowerBound;
            }
            else if ( lowerBound >= median && newValue >= lowerBound )
            {
                modTierValue = newValue - lowerBound;
            }
            else
            {
                return;
            }
        }

        log.debug("modTierValue: "+modTierValue);

		// Missing bounds, or a value outside the cases above, add nothing; otherwise the tier's
		// own row is added.
		addTierRateItems(rateItems, rri.getRow(), new Double(modTierValue));
	}
	
    /**
     * Update All the Row items with RowHeader Fields.
     * Copies category, category class, category subclass, asset tracking and external id of the
     * column 0 item of each row to the other active items of the row where they differ.
     */
    public void updateAllRowsWithRowHeaderFields(int ratePlanID){

    	// Reads the plan's active items below row 0, ordered by row and column, and takes each
    	// row's column 0 item as the reference. It compares the reference with the next item of
    	// the row. When category, category class, category subclass, asset tracking or external ID
    	// differ, one update copies the reference values onto every active item of that row with a
    	// column above 0.
    	log.debug(" updateAllRowsWithRowHeaderFields...ratePlanID: " + ratePlanID);
    	IDataSource db = null; DBObject dbObject = null;
    	boolean rowUpdateFlag = false;
    	int prevRowNum = 0;
     	try
    	{   
    		// Gets its own data source from BillingManager rather than using m_db, and commits
    		// after each update, so rows updated before a failure stay updated.
    		db = BillingManager.getBillingDB("");
     		StringBuilder sql = new StringBuilder().append("select * from usm_rate_definition")
    		   		    						 	.append(" where rate_plan_id=")
    		   		  			 					.append(ratePlanID)
    		   		  			 					.append(" and rate_row>0 and status =")
    		   		  			 					.append(1)
    		   		  			 					.append(" order by rate_row,rate_col");

    		Iterator iter =  db.executeQuery(sql.toString());
     		db.commit();

    		while( iter.hasNext() )
		    {
    			DBObject obj = (DBObject) iter.next();

    			// A row that holds an item from m_newItems also arms the comparison, found through
    			// m_newItems.contains.
    			if( m_newItems.contains(obj) && prevRowNum != obj.getInteger("rate_row"))
    			{
    			   rowUpdateFlag = true;
    			   prevRowNum = obj.getInteger("rate_row");
    			   log.trace(" previousRowNum : " + prevRowNum );
    			}

			    // A column 0 item becomes the reference and arms the comparison for the next item.
			    if (obj.getInteger("rate_col") == 0)
			    {
			    	dbObject = obj;
                    rowUpdateFlag = true;
			    	continue;
			    }

			    if (rowUpdateFlag)
			    {
			    	// Example: a column 0 item with category 5 and a column 1 item with category 3
			    	// set category 5, plus the four other fields from column 0, on every active
			    	// column above 0 of that row.
			    	if (dbObject.getInteger("category") != obj.getInteger("category") ||
			    	 dbObject.getInteger("category_class")!= obj.getInteger("category_class") ||
			    	 dbObject.getInteger("category_subclass")!= obj.getInteger("category_subclass") ||
			    	 dbObject.getInteger("track_as_asset")!= obj.getInteger("track_as_asset") ||
			    	 !dbObject.getString("external_id").equals( obj.getString("external_id") ))
        			{
			    	// when the value is different then only update the row values in DB
					StringBuffer updateSql  = new StringBuffer("update ");

		    		updateSql  .append("usm_rate_definition")
					.append(" set ")
					.append("category=")
					.append( dbObject.getInteger("category")  )
					.append( " , category_class=")
					.append( dbObject.getInteger("category_class") );

					updateSql  .append( " ,category_subclass=" )
					.append( dbObject.getInteger("category_subclass") )
					.append( " ,track_as_asset=" )
					.append( dbObject.getInteger("track_as_asset") );
					// external_id goes in as a bound parameter; the numeric fields and row keys
					// are written into the statement text.
					updateSql  .append( " ,external_id=?" );

					updateSql  .append( " where rate_plan_id=" )
					.append( dbObject.getInteger("rate_plan_id") )
					.append( " and rate_row=" )
					.append( dbObject.getInteger("rate_row")  )
					.append( " and rate_col>0" )
					.append( " and status =")
					.append(1);

					log.debug(" updateAllRowsWithRowHeaderFields...updateSql: " + updateSql  + "Col:" + dbObject.getInteger("rate_col"));
					db.executeUpdate(updateSql .toString(), Arrays.asList(new Object[]{dbObject.getString("external_id")}));
					db.commit();
					prevRowNum = obj.getInteger("rate_row");
				}
			    	// Disarmed after the first comparison, so items later in the same row are not
			    	// compared.
			    	rowUpdateFlag=false;
        		}
    		}

    	}
     	catch(Exception ex)
    	{
     		log.error("RDEF0000", ex);
    		if( db != null ) db.rollback();
    	}
    }
    /**
     * Builds the rate plan definition from the input xml string.
     *
     * @param definition - The xml string of the definition.
     * @param info - The information about the content to help parsing.
     * @throws Exception
     */
    public void parse(String definition, ContentInfo info) throws Exception
    {
    	log.trace("Parsing definition for rate plan...");

        // The first argument group is the header and every later group is one rate item. Groups
        // are handled in order, so a change or removal in one group sees the effect of earlier
        // groups.
        Iterator i = Util.getArgs(definition).iterator();
        Vector cellItems;
        int cellNum = 0;
        while (i.hasNext())
        {
            cellItems = Util.getSubArgs((String)i.next());

            if (cellNum == 0)
            {
                parseHeader(this, cellItems, info);
            }
            else
            {
                parseRateItem(this, cellItems, info);
            }

            cellNum++;
        }

        // The count excludes the header group; an empty definition logs -1.
        log.trace("Finished parsing rate plan definition, number of rate items parsed: " + (cellNum-1));
    }

    /**
     * Only has_header, total_rows, total_cols and offeringid are read; empty values are skipped
     * and other names are ignored. Without a header the row count is raised by one, so total_rows
     * 3 gives a 4-row grid.
     */
    private void parseHeader(RatePlanDefinition rpd, Vector cellItems, ContentInfo info) throws Exception
    {
        log.trace("Parsing header...");

        boolean hasHeader = false;
        int totalRows = 0;
        int totalCols = 0;
        String cellItem;
        String cellName;
        String cellValue;
        String offering_id = null;
        
        for (Iterator i = cellItems.iterator(); i.hasNext();)
        {
            cellItem = (String)i.next();
            cellName = Util.getArgName(cellItem);
            cellValue = Util.getArgValue(cellItem);

            if (Util.isEmpty(cellValue))
            {
                continue;
            }
            else if (cellName.equalsIgnoreCase("has_header"))
            {
                log.debug( "\tParsing has_header:" + cellValue );
                // Only the value 1 turns the header on.
                int nHasHeader = Integer.parseInt(cellValue);
                hasHeader = (nHasHeader == 1);
            }
            else if (cellName.equalsIgnoreCase("total_rows"))
            {
                log.debug( "\tParsing total_rows:" + cellValue );
                totalRows = Integer.parseInt(cellValue);
            }
            else if (cellName.equalsIgnoreCase("total_cols"))
            {
                log.debug( "\tParsing total_cols:" + cellValue );
                totalCols = Integer.parseInt(cellValue);
            }
            else if (cellName.equalsIgnoreCase("offeringid"))
            {
                log.debug( "\tOffering ID:" + cellValue );
                offering_id = cellValue;
            }           	
        }

        if (!hasHeader)
        {
            totalRows++;
        }

        rpd.setHasHeader(hasHeader);

        rpd.setRatePlanSize(totalRows, totalCols);
        rpd.setOfferingID(offering_id);
    }

    /**
     * Arguments are read in order, so remove and change must come before item_id to steer it.
     * item_id -1 starts a new item. A found item that is not removed is edited in place, or kept
     * as the old side of a change when change is above 0. A removed or unknown ID stops reading,
     * and so does a non-default base_id on an existing item. Afterwards the item is removed,
     * queued as a change, or placed with addRateItem.
     */
    private void parseRateItem(RatePlanDefinition rpd, Vector cellItems, ContentInfo info) throws Exception
    {
        log.trace("Parsing rate items...");

        RateItem ri = null;
        RateItem oldRI = null;
        boolean removed = false;
        int changed = 0;
        String cellItem;
        String cellName;
        String cellValue;
        String baseID = null;
        int itemID = -1;
        int row = 0;
        int col = 0;
        String	riCloneId=null;
        
        for (Iterator i = cellItems.iterator(); i.hasNext();)
        {
            cellItem = (String)i.next();
            cellName = Util.getArgName(cellItem);
            cellValue = Util.getArgValue(cellItem);

            log.debug( "\tParsing " + cellName + ":" + cellValue );

			// Limit the display string to 50 characters
            if ( cellName.equalsIgnoreCase("text_2") && null != cellValue)
	            {
					// Example: a 60-character value keeps its first 47 characters plus three dots,
					// 50 in all.
					cellValue = cellValue.length() > 50 ?  cellValue.substring(0,47)+"..." : cellValue ;
	            }
            
            if (cellName.equalsIgnoreCase("remove"))
            {
                removed = Integer.parseInt(cellValue) == 1;
            }
            else if (cellName.equalsIgnoreCase("change"))
            {
                changed = Integer.parseInt(cellValue);
            }
            else if (cellName.equalsIgnoreCase("rate_row"))
            {
                row = Integer.parseInt(cellValue);
            }
            else if (cellName.equalsIgnoreCase("rate_col"))
            {
                col = Integer.parseInt(cellValue);
            }
            else if (cellName.equalsIgnoreCase("item_id"))
            {
                itemID = Integer.parseInt(cellValue);

                if (itemID == -1)
                {
                    continue;
                }

                ri = rpd.findRateItem(itemID);

                // With change above 0, the found item is kept as oldRI and ri is cleared, so the
                // following item_type argument builds the replacement from scratch.
                if (ri != null && !removed)
                {
                    if (changed > 0)
                    {
                        oldRI = ri;
                        ri = null;
                    }

                    continue;
                }

                // An ID that is removed or not found ends the loop; a missing item leaves ri null,
                // and the check after the loop throws.
                break;
            }
            else if (cellName.equalsIgnoreCase("base_id"))
            {
                baseID = cellValue;

                // A base_id on a new item, or equal to -1, is just remembered; otherwise the
                // remaining arguments are ignored.
                if (baseID.equals("-1") || itemID == -1)
                {
                    continue;
                }

                break;
            }
            else if(cellName.equalsIgnoreCase("clone_id"))
            {
            	riCloneId = cellValue;
            	continue;
            }
            else if (cellName.equalsIgnoreCase("item_type"))
            {
                int itemType = Integer.parseInt(cellValue);

                // item_type creates an item when none exists yet, and converts a found item whose
                // type differs via RateItem.createNew.
                if (ri == null)
                {
                    ri = ServiceManager.newRateItem(itemType);
                }
                else if (ri.getItemType() != itemType)
                {
                    ri = (RateItem) RateItem.createNew(itemType, ri);
                }
            }
            else if (ri != null)
            {
                // Field arguments that come before item_type or a found item_id are dropped,
                // because ri is still null.
                if (cellName.startsWith("date_"))
                {
                    ri.put(cellName, parseDate(cellValue, info), info);
                }
                else if (cellName.equals("l10n"))
                {
                    ri.setL10nStrings(cellValue);
                }
                else if (cellName.equals("code") || cellName.equals("keywords") || cellName.equals("external_id") ||
                        cellName.indexOf("text") >= 0)
                {
                    ri.put(cellName, cellValue, info);
                }
                else if (cellName.startsWith("currency_") || cellName.indexOf("info_link") >= 0)
                {
                    ri.put(cellName, cellValue, info);
                }
                else if (cellName.equals("contractual_metric") || cellName.equals("incentive_metric") || cellName.equals("sla_duration"))
                {
                	// Metric and duration arguments become extension entries on the item, whose
                	// list is created on first use.
                	if(ri.ext == null)
                		ri.ext = new ArrayList<OblicoreRateItem>();
                	
                	if(cellName.equals("sla_duration"))
                	{
                		OblicoreRateItem ori = new OblicoreRateItem();
                		ori.extKey = "sla_duration";
                		ori.extValue = cellValue;
                		ri.ext.add(ori);
                	}
                	else
                	{
                    	// Example: contractual_metric "3, 7" adds two entries with values 3 and 7.
                    	// Blank entries are skipped, and an entry equal to null, ignoring case,
                    	// gets no value.
                    	String[] incen = cellValue.split(",");
                    	for (int j = 0; j < incen.length; j++) 
                    	{
                    		if(incen[j] != null && incen[j].trim().length()>0)
                    		{
                    			OblicoreRateItem ori = new OblicoreRateItem();
                    			
                    			if(cellName.equals("contractual_metric"))
                    				ori.extKey = "contractual_metric";
                    			else
                    				if(cellName.equals("incentive_metric"))
                    					ori.extKey = "incentive_metric";
                    			
                    			if(cellName.equals("dashview_names"))
                    				ori.extValue = incen[j].trim();
                    			else
                    				if(null!= incen[j] && incen[j].trim().length() > 0  && !"null".equalsIgnoreCase(incen[j].trim()))
                    					ori.extValue = new Integer(incen[j].trim()).intValue();
                    			ri.ext.add(ori);
                    		}			
                    	}
                	}
                }
                else if (cellValue.length() == 0)
                {
                    // Remaining fields: an empty value stores null, numeric_ names store a Double,
                    // and any other name stores an Integer, so their values must be numeric.
                    ri.put(cellName, null, info);
                }
                else if (cellName.startsWith("numeric_"))
                {
                    ri.put(cellName, new Double(cellValue), info);
                }
                else
                {
                    ri.put(cellName, new Integer(cellValue), info);
                }
            }
        }

        if (ri == null)
        {
            throw new InvalidObjectException( "Cannot construct a valid rate item from arguments passed in." );
        }

        // Removal wins over change and placement. A change returns early, so base_id, clone_id and
        // auto settings are not applied to replacements.
        if (removed)
        {
            rpd.removeRateItem(ri);
            return;
        }
        else if (oldRI != null && changed > 0)
        {
            rpd.changeRateItem(row, col, oldRI, ri);
            return;
        }

        if (baseID != null)
        {
            ri.put("base_id", new Integer(baseID));
        }
		
		// clone_id is used only for items not yet saved, which have item ID -1.
		if(null!=riCloneId && ri.getItemID() == -1)
		{
			ri.setClonedFrom(Integer.parseInt(riCloneId));
		}

        if (changed > 0)
        {
            // Example: change 6 is binary 110, so its low two bits give auto-include 2 and the
            // next two bits give auto-subscribe 1; a field value of 0 or 3 sets nothing.
            switch(changed & 3) // auto include (parent/row)
            {
                case 1:
                    ri.setAutoInclude(1);
                break;

                case 2:
                    ri.setAutoInclude(2);
                break;
            }

            switch((changed >> 2) & 3) // auto subscribe (parent/row)
            {
                case 1:
                    ri.setAutoSubscribe(1);
                break;

                case 2:
                    ri.setAutoSubscribe(2);
                break;
            }
        }

        // New and edited items are placed at the parsed row and column, or at 0 and 0 when these
        // are not given.
        rpd.addRateItem(row, col, ri);
    }

    /**
     * Returns the items that save stored as new, not the grid.
     */
    public Vector<RateItem> getRateItems()
	{
        return m_newItems;
	}

    /**
     * Returns the grid vector itself.
     */
    public Vector getExistingRateItems()
    {
        return m_rateItems;
    }

    /**
     * Replaces the grid without updating the totals or any change tracking.
     */
    public void setExistingRateItems(Vector items)
    {
    	m_rateItems = items;
    }

    /**
     * Returns every item stored for the plan, whatever its status, with the plan ID bound as a
     * string.
     */
    public static Vector<RateItem> queryRateItems(IDataSource db, String rpid) throws Exception
    {
        Vector<RateItem> vRateItems = new Vector<RateItem>();
        StringBuffer sql = new StringBuffer("select rd.* from ");
        sql.append( "usm_rate_definition" ).append( " rd" );
		sql.append( " where rd.rate_plan_id=?" );
		List<Object> params = new ArrayList<Object>();
		params.add(rpid);
		Iterator<?> i = db.queryObjects("usm_rate_definition", sql.toString(), params);

        while( i.hasNext() )
		{
			RateItem ri = (RateItem) i.next();

		            if( ri != null )
	                vRateItems.add(ri);
		}

        return vRateItems;
   }

	/**
	 * @param strDate The string of the date as passed up in the xml.
     * @param info The information about the content to help parsing (get the time zone etc.).
	 * @return the date converted from the passed in date string.
	 */
	private Date parseDate(String strDate, ContentInfo info) throws Exception
	{
        // The time zone comes from parameter 0 of info and is read before the empty check.
        TimeZone tz = (TimeZone)info.getParameter(0);

		//If the date is not specified.
        if( strDate == null || strDate.length() == 0 )
        {
            return null;
        }

 		// Strings of 11 characters or fewer are taken as a date only and get midnight appended
 		// before parsing.
 		if( strDate.length() <= 11 )
	   {
			strDate += " 00:00:00";
	   }

		CADate dt = new CADate(strDate, "MM/dd/yyyy HH:mm:ss", tz);

        // The value is read in the given time zone and returned converted to GMT.
        return dt.toGMT().toWvDate();
    }
}
