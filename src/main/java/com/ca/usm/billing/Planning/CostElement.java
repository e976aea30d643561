/*
 * Static helpers that manage a domain's cost elements: rate items of a rate plan that are included
 * in a reserved offering named OFF_NAME. That offering sits under a system folder offering, which
 * itself sits under the domain's root offering. Lookups find the cost-element rate plan, the
 * offering and single elements, and count how cost pools and items include each other.
 * createOffering builds the folder and offering on demand, and addToOffering uses it before
 * including a plan's items that are not yet included. Most queries filter on domain, so each
 * domain keeps its own set.
 */
package com.ca.usm.billing.Planning;

import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.common.Search;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOfferingSelectionHelper;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CostElement extends RatePlan {
    private final static Log log = LogFactory.getLog(CostElement.class);

    /**
     * Rate plan and offering share this reserved name, and the queries below find them by it.
     */
    public static final String RP_NAME = "___SYSTEM_COST_ELEMENTS___";
    public static final String OFF_NAME = "___SYSTEM_COST_ELEMENTS___";
    public static final String SYS_FLDR_NAME = "___SYSTEM___";

    /**
     * Positional parameters, in order: offering name, rate plan type, domain, item text; the
     * single result column is ce_id.
     */
    private final static String QUERY_EL_SQL = 
        "select rd.item_id as ce_id from usm_rate_definition rd, usm_offering_ratedef_inclusion ori, usm_rate_plan rp, usm_offering o " +
        "where o.offering_name=? and rp.rate_plan_type=? and o.offering_id=ori.parent_id " +
        " and o.domain=? and ori.child_id=rd.item_id and rd.item_text=? and rd.rate_plan_id=rp.rate_plan_id " +
        "and rp.rate_plan_id=ori.rate_plan_id";

    /**
     * Returns the first rate plan of type 2 with status 1 or 6 in the domain, or null if there is
     * none; no ordering is applied, so with several matches which one comes back is not fixed.
     */
    public static RatePlan queryRatePlan(IDataSource db, String domain) throws Exception {
        RatePlan rp = null;

        StringBuffer sql = new StringBuffer();
        sql.append("rate_plan_type").append("=").append(2);
        sql.append(" and domain=").append(db.getQueryExpr(domain));
        sql.append(" and ").append("status").append(" "); 
        sql.append(" in (").append(1).append(",");
        sql.append(6).append(") ");

        Iterator<?> i = db.queryObjects("usm_rate_plan", sql.toString());

        if (i.hasNext()) {
            rp = (RatePlan) i.next();
        }

        return rp;
    }

    /**
     * Returns the first offering named OFF_NAME in the domain, or null if none exists.
     */
    public static Offerings queryOffering(IDataSource db, String domain) throws Exception {
        Offerings off = null;

        StringBuffer sql = new StringBuffer();
        sql.append("offering_name").append("=");
        sql.append("'").append(OFF_NAME).append("'");
        sql.append(" and domain=").append(db.getQueryExpr(domain));

        Iterator<?> i = db.queryObjects("usm_offering", sql.toString());

        if (i.hasNext()) {
            off = (Offerings) i.next();
        }

        return off;
    }

    /**
     * Inserts a single-value row holding the plan id.
     */
    public static void addRatePlan(IDataSource db, RatePlan rp) throws Exception {
        String sql = "insert into usm_cost_element values( " + rp.getRatePlanID() + " )";
        db.executeUpdate(sql);
    }

    /**
     * Maps each cost pool id to how many inclusion rows link it to items of the domain's
     * cost-element offering; pools with none are absent. For example, pool 7 including items 11
     * and 12 gives {7=2}.
     */
    public static HashMap<Integer,Integer> queryElementCount(IDataSource db, String domain) throws Exception {
        HashMap<Integer,Integer> cntMap = new HashMap<Integer,Integer>();

        StringBuffer sql = new StringBuffer();
        sql.append("select cpi.cp_id, count( cpi.item_id ) as cnt from ");
        sql.append("usm_cp_inclusion").append(" cpi, ");
        sql.append("usm_cost_pool").append(" cp, ");
        sql.append("usm_offering").append(" o, ");
        sql.append("usm_offering_ratedef_inclusion").append(" ori");
        sql.append(" where cpi.cp_id=cp.cp_id");
        sql.append(" and o.domain=").append(db.getQueryExpr(domain));
        sql.append(" and ").append("offering_name");
        sql.append("=").append(db.getQueryExpr(OFF_NAME));
        sql.append(" and ori.parent_id=o.offering_id");
        sql.append(" and ori.child_id=cpi.item_id");
        sql.append(" group by cpi.cp_id");

        Iterator<?> iter = db.executeQuery(sql.toString());

        while (iter.hasNext()) {
            DBObject obj = (DBObject) iter.next();

            int cp_id = obj.getInteger("cp_id");
            int cnt = obj.getInteger("cnt");
            cntMap.put(cp_id, cnt);
        }

        return cntMap;
    }

    /**
     * The reverse of queryElementCount: maps each item id to how many cost pools include it. For
     * example, item 11 in pools 7 and 9 gives {11=2}.
     */
    public static HashMap<Integer,Integer> queryPoolCount(IDataSource db, String domain) throws Exception {
        HashMap<Integer,Integer> cntMap = new HashMap<Integer,Integer>();

        StringBuffer sql = new StringBuffer();
        sql.append("select cpi.item_id, count( cpi.cp_id ) as cnt from ");
        sql.append("usm_cp_inclusion").append(" cpi, ");
        sql.append("usm_cost_pool").append(" cp, ");
        sql.append("usm_offering").append(" o, ");
        sql.append("usm_offering_ratedef_inclusion").append(" ori");
        sql.append(" where cpi.cp_id = cp.cp_id");
        sql.append(" and o.domain=").append(db.getQueryExpr(domain));
        sql.append(" and o.offering_name=").append(db.getQueryExpr(OFF_NAME));
        sql.append(" and ori.parent_id=o.offering_id");
        sql.append(" and ori.child_id=cpi.item_id");
        sql.append(" group by cpi.item_id");

        Iterator<?> iter = db.executeQuery(sql.toString());

        while (iter.hasNext()) {
            DBObject obj = (DBObject) iter.next();

            int item_id = obj.getInteger("item_id");
            int cnt = obj.getInteger("cnt");
            cntMap.put(item_id, cnt);
        }

        return cntMap;
    }

    /**
     * Counts inclusion rows of rate plans named RP_NAME in the domain, with the domain bound as a
     * parameter; the count is read as a string and parsed, and null is returned if no row comes
     * back.
     */
    public static Integer getCount(IDataSource db, String domain) throws Exception {
        Integer count = null;

        StringBuffer sql = new StringBuffer();
        sql.append("select distinct count(*) as count from ");
        sql.append("usm_offering_ratedef_inclusion").append(" ori, ");
        sql.append("usm_rate_plan").append(" rp");
        sql.append(" where rp.rate_plan_id = ori.rate_plan_id and");
        sql.append(" rp.rate_plan_name = '").append(RP_NAME).append("'");
        sql.append(" and rp.domain=?");
     
        Iterator<?> iter = db.executeQuery(sql.toString(), domain);
        
        if (iter.hasNext()) {
            DBObject obj = (DBObject) iter.next();
            count = Integer.valueOf(obj.getString("count"));
        }
       
        return count;
    }

    /**
     * Creates the cost-element offering without checking for an existing one, so callers query
     * first. The system folder is created if missing, and the root offering before it if that is
     * missing too.
     */
    public static Offerings createOffering(IDataSource db, String domain) throws Exception {
        log.debug("Cost Element offering does not exist for " + domain);

        Offerings sf = querySystemFolder(db, domain);
        if (sf == null) {
            Offerings root = ServiceOfferingHelper.getRootOffering(domain);
            if (root == null) {
                // Work pending on db is committed before and after the root offering is created
                // through ServiceOfferingHelper rather than through db.
                db.commit();
                root = ServiceOfferingHelper.createRootOffering(domain);
                db.commit();
            }
            sf = createSystemFolder(db, domain);
        }

        Offerings ce = new Offerings();
        ce.setDomain(domain);
        // The new offering is placed under the system folder.
        ce.setParentID(sf.getOfferingID());
        ce.setOfferingName(OFF_NAME);
        ce.setSelectionType(0);
        ce.setStatus(2);
        ce.setCreated(Util.getTodayAsGMT());
        ce.setLastModified(Util.getTodayAsGMT());

        db.save(ce);

        return ce;
    }

    private static Offerings querySystemFolder(IDataSource db, String domain) throws Exception {
        Offerings off = null;

        StringBuffer sql = new StringBuffer();
        sql.append("offering_name").append("=");
        sql.append("'").append(SYS_FLDR_NAME).append("'");
        sql.append(" and domain=").append(db.getQueryExpr(domain));

        Iterator i = db.queryObjects("usm_offering", sql.toString());

        if (i.hasNext()) {
            off = (Offerings) i.next();
        }

        return off;
    }

    /**
     * Expects the root offering to exist, since its id is read directly; createOffering makes sure
     * of that first.
     */
    private static Offerings createSystemFolder(IDataSource db, String domain) throws Exception {
        log.debug("System Folder does not exist for " + domain);

        Offerings sf = new Offerings();
        sf.setDomain(domain);
        sf.setParentID(ServiceOfferingHelper.getRootOffering(domain).getOfferingID());
        sf.setOfferingName(SYS_FLDR_NAME);
        sf.setSelectionType(0);
        sf.setStatus(2);
        sf.setCreated(Util.getTodayAsGMT());
        sf.setLastModified(Util.getTodayAsGMT());
        sf.setLeaf(false);
        db.save(sf);

        return sf;
    }

    public static ArrayList<RateItem> queryRateItems(IDataSource db, RatePlan rp, boolean count) throws Exception {
        return queryRateItems(db, rp, count, null);
    }
    
    /**
     * searchArgs may be null, as passed by the three-argument overload. With count set, each
     * returned item gets a count entry taken from queryPoolCount.
     */
    public static ArrayList<RateItem> queryRateItems(IDataSource db, RatePlan rp, boolean count, Vector<String> searchArgs) throws Exception {
        ArrayList<RateItem> list = new ArrayList<RateItem>();
        RatePlanDefinition rpd = rp.queryRatePlanDefinition("", searchArgs, false);
        HashMap<Integer,Integer> poolCnt = null;
        if (count) {
            poolCnt = queryPoolCount(db, rp.getDomain());
        }
        int totalRows = rpd.getTotalRows();
        int totalCols = rpd.getTotalCols();
        // Row 0 is skipped and empty cells are ignored, so only items from row 1 on are returned.
        for(int i=1; i<totalRows; ++i) {
            for(int j=0; j<totalCols; ++j) {
                RateItem ri = rpd.getRateItem(i,j);
                
                if(ri != null) {
                    // Items absent from the pool map are in no pool; for example, with {11=2},
                    // item 11 gets count 2 and item 12 gets count 0.
                    if (poolCnt != null) {
                        Integer pool_cnt = poolCnt.get(ri.getItemID());
                        if(pool_cnt == null) {
                            ri.put("count", 0);
                        }else {
                            ri.put("count", pool_cnt.intValue());
                        }
                    }
                    
                    list.add(ri);
                }
            }
        }
        
        return list;
    }
    
    public static Search getSearchObjectforRPD(RatePlan rp) {
        return rp.getSearchObjectforRPD();
    }

    /**
     * Returns the rate items of plan rpid that the system cost-element offering does not already
     * include, so addToOffering adds only new items.
     */
    public static Vector<RateItem> queryElements(IDataSource db, int rpid) throws Exception {
        Vector<RateItem> vRateItems = new Vector<RateItem>();
        StringBuffer sql = new StringBuffer("select rd.* from ");
        sql.append("usm_rate_definition").append(" rd");
        sql.append(" where rd.rate_plan_id=").append(rpid);
        sql.append(" and rd.item_id not in ( select ori.child_id from ");
        sql.append("usm_offering_ratedef_inclusion").append(" ori, ");
        sql.append("usm_rate_plan").append(" rp, ");
        sql.append("usm_offering").append(" o");
        sql.append(" where o.offering_name='").append(OFF_NAME).append("'");
        sql.append(" and rp.rate_plan_name='").append(RP_NAME).append("'");
        sql.append(" and rp.rate_plan_type=").append(2);
        sql.append(" and o.offering_id=ori.parent_id ");
        sql.append(" and rp.rate_plan_id=ori.rate_plan_id )");

        Iterator<?> i = db.executeQuery(sql.toString());
        while(i.hasNext()) {
            RateItem ri = (RateItem) i.next();
            if(ri != null) {
                vRateItems.add(ri);
            }
        }
        return vRateItems;
    }
    
    /**
     * Returns the row holding ce_id for the element whose item text equals name, or null if there
     * is none.
     */
    public static DBObject queryElement(IDataSource db, String domain, String name) throws Exception {

        DBObject ce = null;

        Iterator<?> i = db.executeQuery(QUERY_EL_SQL, OFF_NAME, Integer.valueOf(2), domain, name);

        if (i.hasNext()) {
            ce = (DBObject) i.next();
        }

        return ce;
    }

    /**
     * The items are queried before the offering is ensured; the offering found or created is not
     * passed on, and includeByRatePlan receives only the plan and its not-yet-included items.
     */
    public static void addToOffering(IDataSource db, RatePlan rp) throws Exception {
        log.debug("Including associate definition to offering...");

        Vector<RateItem> ri = queryElements(db, rp.getRatePlanID());
        Offerings offer = queryOffering(db, rp.getDomain());
        if (offer == null) {
            offer = createOffering(db, rp.getDomain());
        }

        ServiceOfferingSelectionHelper.includeByRatePlan(rp, ri);
    }
}
