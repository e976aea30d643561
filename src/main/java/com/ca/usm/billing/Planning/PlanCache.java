/*
 * Loads plan data for one fiscal period and a set of subscriptions into in-memory maps, then
 * answers cost lookups from those maps without a query per subscription. buildCache must run
 * before any getter, and it fills the maps in a fixed order. The plan-data pass reads the
 * inclusion ids gathered by cacheORI and the pool rows from cacheCostPool, and the element pass
 * reads the pool ids collected while caching plan data. Every map key joins two ids with the
 * delimiter. getData resolves an offering and item to an inclusion id, then sums that
 * subscription's cached rows, scaling percentage pools by the cached pool total.
 */
package com.ca.usm.billing.Planning;

import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Plan Cache.
 * Caches the plan data so that the cost for many subscriptions
 * can be calculated without querying them one by one.
 */
public class PlanCache {

    private static final Log log = LogFactory.getLog( PlanCache.class );

    /**
     * Separator between the two ids of every composite map key; for example, subscription 12 and
     * pool 5 give the key "12!5".
     */
    private static final String ID_DELIM = "!";

    /**
     * Maps "parent_id!child_id" of an inclusion row to that row's id; a later row with the same
     * pair replaces an earlier one.
     */
    private HashMap<String,Integer>          m_ori = new HashMap<String,Integer>();
    /**
     * Lists of type 1 plan data rows keyed by "ps_id!item_id", where item_id is an inclusion id
     * taken from m_ori; each row also carries its pool's name.
     */
    private HashMap<String,ArrayList<DBObject>>  m_planData = new HashMap<String,ArrayList<DBObject>>();
    /**
     * Pool rows keyed by "ps_id!cp_id", including a "Direct Costs" row with cp_id -1 for each
     * subscription.
     */
    private HashMap<String,DBObject>         m_pools = new HashMap<String,DBObject>();
    /**
     * Holds the cp_id of each pool that at least one cached plan data row refers to; it limits the
     * element query.
     */
    private HashSet<Object>                  m_usePools = new HashSet<Object>();
    /**
     * Element rows grouped by "ps_id!cp_id".
     */
    private HashMap<String,ArrayList<DBObject>>  m_elements = new HashMap<String,ArrayList<DBObject>>();
    /**
     * Summed type 0 plan data rows keyed by "ps_id!cp_id", read by getPoolTotal.
     */
    private HashMap<String,DBObject>         m_poolTotals = new HashMap<String,DBObject>();

    private IDataSource      m_db = null;
    private FiscalPeriod  m_fp = null;
    /**
     * Subscription ids; cacheCostPool casts each one to String, and the same collection is passed
     * to getQueryExpr for every subscription in clause.
     */
    private Collection<?> m_ps = null;

    public PlanCache() {
    }

    /**
     * Rebuilds every map from the database, replacing the old maps first so a second call does not
     * mix in rows from an earlier period or subscription set. planIDs must hold Integers. Each
     * phase ends with a commit on the data source.
     */
    public void buildCache(
        IDataSource db,
        FiscalPeriod fp,
        Collection<?> ps,
        Collection<?> planIDs ) throws Exception {

        m_db = db;
        m_fp = fp;
        m_ps = ps;

        m_ori = new HashMap<String,Integer>();
        m_planData = new HashMap<String,ArrayList<DBObject>>();
        m_pools = new HashMap<String,DBObject>();
        m_usePools = new HashSet<Object>();
        m_elements = new HashMap<String,ArrayList<DBObject>>();
        m_poolTotals = new HashMap<String,DBObject>();

        /*
            Build the cache list of the offering/rate_def inclusion ids

            The planIDs are broken into chunks to keep the in clause short.
        */
        StringBuffer idsql = new StringBuffer();
        // Ids are appended to a comma list, which is flushed once it reaches 3000 characters or
        // the last id has been added. The id that crosses the limit stays in its chunk, so a chunk
        // may run slightly over 3000. An empty collection runs no query.
        Iterator<?> i = planIDs.iterator();
		while( i.hasNext() ) {
			Integer id = (Integer)i.next();
			if( idsql.length() != 0 ) {
				idsql.append(",");
			}
			idsql.append( id );
			if( idsql.length() < 3000 && i.hasNext() ) continue;

            cacheORI( idsql );
			idsql.setLength(0);
		}
        m_db.commit();

        // Pool totals do not depend on the inclusion ids, but pools must be cached before plan
        // data, because cachePlanData drops rows whose pool is not in m_pools.
        cacheCostPoolTotals();

        m_db.commit();

        /*
            Cache the pools
        */
        cacheCostPool();

        m_db.commit();

        /*
            Cache the plan data items
        */
		idsql.setLength(0);
        // Plan data is fetched by inclusion id, so this pass needs m_ori complete; if m_ori is
        // empty, cachePlanData never runs and m_usePools stays empty.
        i = m_ori.values().iterator();
		while( i.hasNext() ) {
			Integer id = (Integer)i.next();
			if( idsql.length() != 0 ) {
				idsql.append(",");
			}
			idsql.append( id );
			if( idsql.length() < 3000 && i.hasNext() ) continue;

            cachePlanData( idsql );
            idsql.setLength(0);
        }
        m_db.commit();

        /*
            Cache elements, limited to only the pools that are needed
        */
		idsql.setLength(0);
        // m_usePools is filled only during the plan data pass, so this loop must follow it; the
        // cast requires the stored cp_id values to be Integers.
        i = m_usePools.iterator();
		while( i.hasNext() ) {
			Integer id = (Integer)i.next();
			if( idsql.length() != 0 ) {
				idsql.append(",");
			}
			idsql.append( id );
			if( idsql.length() < 3000 && i.hasNext() ) continue;

            cacheElements( idsql );
            idsql.setLength(0);
        }
        m_db.commit();

    }

    /*
        Cache off the offering/rate_def inclusion rows
            -> the key is the parent_id>!<child_id
            -> the value is the ori_id
    */
    private void cacheORI( StringBuffer idsql ) throws Exception {

        StringBuffer sql = new StringBuffer();

        sql.append( "select * from " ).append( "usm_offering_ratedef_inclusion" );
        sql.append( " where child_id in (" ).append( idsql.toString() ).append( ")" );

        Iterator<?> i = m_db.executeQuery( sql.toString() );
        while( i.hasNext() ) {
            DBObject obj = (DBObject)i.next();

            int off = obj.getInteger( "parent_id" );
            int ri = obj.getInteger( "child_id" );
            int id = obj.getInteger( "id" );

            String key = off + ID_DELIM + ri;
            m_ori.put( key, id );
        }
    }

    /*
        Cache off the total amount per pool allocated to each subscription
            -> the key is the ps_id>!<cp_id
            -> the value is the subcription pool row processed
    */
    private void cacheCostPoolTotals() throws Exception {

        log.trace( "Inside cacheCostPoolTotals..." );

        StringBuffer sql = new StringBuffer();

        // Sums numeric_1 over type 0 rows per subscription and pool for the cached fiscal period.
        sql.append( " select pd.ps_id, cp.cp_id, sum( pd.numeric_1 ) as total from " );
        sql.append( "usm_cost_pool" ).append( " cp, " );
        sql.append( "usm_plan_data" ).append( " pd" );

        sql.append( " where pd.type=" ).append( 0 );
        sql.append( " and pd.fp_id=" ).append( m_fp.getID() );
        sql.append( " and pd.ps_id in (" ).append( m_db.getQueryExpr( m_ps ) ).append( ")" );
        sql.append( " and pd.cp_id=cp.cp_id" );

        sql.append( " group by pd.ps_id, cp.cp_id, cp.name" );

        Iterator<?> i = m_db.executeQuery( sql.toString() );
        while( i.hasNext() ) {
            DBObject obj = (DBObject)i.next();

            int ps_id = obj.getInteger( "ps_id" );
            int cp_id = obj.getInteger( "cp_id" );

            String key = ps_id + ID_DELIM + cp_id;
            // Keeps the whole result row; getPoolTotal later reads its total column.
            m_poolTotals.put( key, obj );
        }

        log.debug( "Number of pool totals cached: " + m_poolTotals.size() );
    }

    /*
        Cache off the pools for all the subscriptions in the list
            key is the ps_id>!<cp_id
            value is the pool row processed
    */
    private void cacheCostPool() throws Exception {

        log.trace( "Inside cachCostPool..." );

        // Add in '-1' that represents the direct costs
        for( Iterator<?> i = m_ps.iterator(); i.hasNext(); ) {
            String ps_id = (String)i.next();

            DBObject direct = new DBObject( "usm_cost_pool" );
            direct.put( "ps_id", Integer.parseInt( ps_id ) );
            direct.put( "cp_id", -1 );
            direct.put( "name", "Direct Costs" );
            direct.put( "total", 0d );

            String key = ps_id + ID_DELIM + "-1";
            m_pools.put( key, direct );
            log.debug( "Added direct pool: " + direct );
        }

        StringBuffer sql = new StringBuffer();

        // Sums type 1 rows per subscription and pool; a query row with cp_id -1 would replace the
        // direct-costs entry under the same key.
        sql.append( " select pd.ps_id, cp.cp_id, cp.name, sum( pd.numeric_1 ) as total from " );
        sql.append( "usm_cost_pool" ).append( " cp, " );
        sql.append( "usm_plan_data" ).append( " pd" );

        sql.append( " where pd.type=" ).append( 1 );
        sql.append( " and pd.fp_id=" ).append( m_fp.getID() );
        sql.append( " and pd.ps_id in (" ).append( m_db.getQueryExpr( m_ps ) ).append( ")" );
        sql.append( " and pd.cp_id=cp.cp_id" );

        sql.append( " group by pd.ps_id, cp.cp_id, cp.name" );

        Iterator<?> i = m_db.executeQuery( sql.toString() );
        while( i.hasNext() ) {
            DBObject obj = (DBObject)i.next();

            int ps_id = obj.getInteger( "ps_id" );
            int cp_id = obj.getInteger( "cp_id" );

            String key = ps_id + ID_DELIM + cp_id;
            m_pools.put( key, obj );
        }

        log.debug( "Number of pools cached: " + m_pools.size() );
    }

    /*
        Cache off all the plan data per subscription and item
            key is the ps_id>!<item_id
            value is the list of plan data rows processed
    */
    private void cachePlanData( StringBuffer idsql ) throws Exception {
        log.trace( "Inside cachePlanData..." );

        StringBuffer sql = new StringBuffer();

        sql.append( " select * from " ).append( "usm_plan_data" );
        // Reads only type 1 rows for the cached period and subscriptions, limited to this chunk of
        // inclusion ids.
        sql.append( " where type=" ).append( 1 );
        sql.append( " and fp_id=" ).append( m_fp.getID() );
        sql.append( " and ps_id in (" ).append( m_db.getQueryExpr( m_ps ) ).append( ")" );

        sql.append( " and item_id in (" ).append( idsql.toString() ).append( ")" );

        Iterator<?> i = m_db.executeQuery( sql.toString() );
        while( i.hasNext() ) {
            DBObject obj = (DBObject)i.next();

            int ps_id = obj.getInteger( "ps_id" );
            int cp_id = obj.getInteger( "cp_id" );

            // We should only use the reference item if its cp_id
            // equals one of the pools used.
            String key = ps_id + ID_DELIM + cp_id;
            DBObject pool = m_pools.get( key );
            // A row whose pool is missing is neither cached nor added to m_usePools.
            if( pool == null ) continue;

            m_usePools.add( pool.get( "cp_id" ) );

            // We have the pool data for this storage offering or rate definition
            int id = obj.getInteger( "item_id" );
            key = ps_id + ID_DELIM + id;

            ArrayList<DBObject> pdList = m_planData.get( key );
            if( pdList == null ) {
                pdList = new ArrayList<DBObject>();
                m_planData.put( key, pdList );
            }
            // Copies the pool name onto the row itself, so callers of getPlanData receive it with
            // the row.
            obj.put( "name", pool.getString( "name" ) );
            pdList.add( obj );
        }

        log.debug( "Number of plan_data cached: " + m_planData.size() );
    }

    /*
        Processes the element table
            - key is ps_id>!<cp_id
            - val = ArrayList of element DBObject
    */
    private void cacheElements( StringBuffer idsql ) throws Exception {

        StringBuffer sql = new StringBuffer();

        // distinct removes duplicate rows that the three-way join can produce; the rate
        // definition's item_text becomes the name column.
        sql.append( "select distinct pd.*, rd.item_text as name from " );
        sql.append( "usm_plan_data" ).append( " pd, " );
        sql.append( "usm_rate_definition" ).append( " rd, " );
        sql.append( "usm_offering_ratedef_inclusion" ).append( " ori" );

        sql.append( " where pd.type=" ).append( 0 );
        sql.append( " and pd.fp_id=" ).append( m_fp.getID() );
        sql.append( " and pd.ps_id in (" ).append( m_db.getQueryExpr( m_ps ) ).append( ")" );
        // Reads only the pools in this chunk, which holds pools referenced by cached plan data.
        sql.append( " and pd.cp_id in (" ).append( idsql.toString() ).append( ")" );

        // get the one rate definition item for a given rate definition
        sql.append( " and pd.item_id=ori.id and ori.child_id=rd.item_id" );

        Iterator<?> i = m_db.executeQuery( sql.toString() );
        while( i.hasNext() ) {
            DBObject obj = (DBObject)i.next();

            int ps_id = obj.getInteger( "ps_id" );
            int cp_id = obj.getInteger( "cp_id" );
            String key = ps_id + ID_DELIM + cp_id;

            ArrayList<DBObject> elmList = m_elements.get( key );
            if( elmList == null ) {
                elmList = new ArrayList<DBObject>();
                m_elements.put( key, elmList );
            }

            elmList.add( obj );
        }
    }

    // key is offering_id>!<item_id
    public ArrayList<DBObject> getPlanData( int ps_id, int offID, int itemID  ) {
        // Resolves the offering and item to an inclusion id first. An unknown pair returns a new
        // empty list, but a known pair with no cached rows for the subscription returns null.
        String key = offID + ID_DELIM + itemID;
        Integer ori = m_ori.get( key );
        if( ori == null ) return new ArrayList<DBObject>();

        key = ps_id + ID_DELIM + ori;
        return m_planData.get( key );
    }

    // key is ps_id>!<cp_id
    public double getPoolTotal( int ps_id, int cp_id ) {
        String key = ps_id + ID_DELIM + cp_id;
        DBObject pool = m_poolTotals.get( key );
        // A missing entry gives 0, so a percentage pool without type 0 rows adds nothing.
        if( pool == null ) return 0;
        return pool.getDouble( "total" );
    }

    // key is ps_id>!<cp_id
    public ArrayList<DBObject> getElements( int ps_id, int cp_id ) {
        String key = ps_id + ID_DELIM + cp_id;
        // Returns null when no element rows were cached for the pair.
        return m_elements.get( key );
    }

    public double getData( int ps_id, SubscriptionDetails sd ) throws Exception {
        return getData( ps_id, sd.getOfferingID(), sd.getItemID() );
    }

    public double getData( int ps_id, int offID, int itemID ) throws Exception {
        // Sums numeric_1 over the cached rows, converting percentage rows first; returns 0 when
        // nothing is cached.
        double value = 0;
        ArrayList<DBObject> pdList = getPlanData( ps_id, offID, itemID );
        if( pdList != null ) {
            Iterator<DBObject> i = pdList.iterator();
            while( i.hasNext() ) {
                DBObject pd = i.next();

                // Each row's cost pool is queried from the data source instead of taken from
                // m_pools, so this call needs the data source set by buildCache.
                CostPool cp = CostPool.queryCostPool( m_db, pd.getInteger( "cp_id" ) );

                // type 1 is a percentage of the pool total
                if( cp.getType() == 1 ) {
                    double poolTotal = getPoolTotal( ps_id, cp.getID() );
                    double percent = pd.getDouble( "numeric_1" );
                    // Example: numeric_1 of 25 with a pool total of 400 gives 0.01 * 25 * 400 =
                    // 100.
                    double total = 0.01 * percent * poolTotal;

                    log.debug( "Calculated Percentage: total=" + total + " pecent=" + pd.getDouble( "numeric_1" ) + "% pool amount=" + poolTotal );

                    // Writes the result back onto the cached row, so later readers of getPlanData
                    // see the percent_total and is_percentage set by the most recent getData call.
                    pd.put( "percent_total", total );
                    pd.put( "is_percentage", true );
                    value += total;
                } else {
                    log.debug( "Cost is fixed amount." );
                    pd.put( "percent_total", null );
                    pd.put( "is_percentage", false );

                    value += pd.getDouble( "numeric_1" );
                }
            }
        }

        return value;
    }

}
