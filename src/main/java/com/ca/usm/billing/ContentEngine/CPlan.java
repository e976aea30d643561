package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Planning.CostElement;
import com.ca.usm.billing.Planning.CostPool;
import com.ca.usm.billing.Planning.FiscalPeriod;
import com.ca.usm.billing.Planning.PlanData;
import com.ca.usm.billing.Planning.PlanLayout;
import com.ca.usm.billing.Planning.PlanSet;
import com.ca.usm.billing.ServiceManager.BudgetRateItem;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingSelectionHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Planning content plugin for plan sets, cost pools, cost elements and layouts. Each public method
 * returns a Vector whose last element is an "AdditionalInfo" DBObject with result, resultmsg,
 * domain id and domain name. Failures are logged and rolled back, and result stays 0.
 */
public class CPlan extends BillingContentPlugin
{
    private static final Log log = LogFactory.getLog(CPlan.class);
    
    /**
     * Cache from calling domain to plan-definition domain, filled only by getPlanDefDomain.
     * Entries are never removed, so use_sp_costdef is read at most once per domain for the life of
     * this instance.
     */
    private HashMap<String,String> m_planDefMap = new HashMap<String,String>();

    
    /**
     * Fills info with the domain id and name, result 0 and an empty resultmsg. A null domainID
     * falls back to the current tenant. A null tenant name becomes "", so resultmsg and domainname
     * can be appended to safely.
     */
    private DBObject createAdditionalInfo (DBObject info, String domainID) throws Exception
    {
        if (domainID == null) {
            Tenant tentObj = this.getTenantObj();
            domainID = tentObj.getTenantID();
        }
        Tenant tobj = TenantHelper.getTenant (domainID);
        String domainName = tobj.getTenantName();
        if (domainName == null) domainName = "";

        info.put("domainid", domainID);
        info.put("domainname", domainName);
        info.put("result", 0);
        info.put("resultmsg", "");
        
        return info;
    }
    
    /**
     * Resolves the domain that owns plan definitions for a calling domain. A "TE" domain starts
     * from its parent tenant. Any domain that is not "SP" then switches to
     * BillingManager.getDomain() when planning/use_sp_costdef is true for the domain reached so
     * far; the default is false. An "SP" domain is returned unchanged and reads no config. The
     * answer is cached per calling domain.
     */
    private String getPlanDefDomain (IDataSource db, String domain) throws Exception
    {
        String planDefDomain = m_planDefMap.get (domain);
        if (planDefDomain == null) {
            planDefDomain = domain;
    
            Tenant tObj = TenantHelper.getTenant (domain);
            String domainType = tObj.getDomainType();
    
            if (domainType.equalsIgnoreCase ("TE")) {
                planDefDomain = tObj.getParentTenantID();
            }
    
            if (!domainType.equalsIgnoreCase ("SP")) {        
                BillingConfig bc = new BillingConfig();
                BillingConfigObject bcObj = bc.getBillingConfigObject (planDefDomain, "planning", "use_sp_costdef");
                if (bcObj.getValueAsBoolean (false)) {
                    planDefDomain = BillingManager.getDomain();
                }
    
                // This commit is only reached on the non-SP path, after the config lookup and
                // before the caller issues its own statements on db.
                db.commit();
            }
            
            m_planDefMap.put (domain, planDefDomain);
        }
        
        log.debug ("using planDefDomain: " + planDefDomain);

        return planDefDomain;
    }


    /**
     * Get plan sets for the rate items
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param domain the domain calling in
     * @return the content
     */
    public Object getPlanSetsForRateItem (String NspPath, String ObjectID, String domain)
    {
        log.trace ("Inside getPlanSetsForRateItem...");
        
        Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");
        
        try {
            db = BillingManager.getBillingDB (domain);
            
            // domain is replaced before createAdditionalInfo, so info reports the plan-definition
            // domain.
            domain = getPlanDefDomain (db, domain);
            createAdditionalInfo (info, domain);
            
            StringBuffer sql = new StringBuffer();
            sql.append("select * from ").append("usm_planning_set");
            sql.append(" where domain=").append(db.getQueryExpr (domain));
            // Only plan sets with source 0 are returned.
            sql.append(" and source=").append(0);
            
            Iterator<IDataObject> i = db.executeQuery(sql.toString());
            content.addElement(i);
            db.commit();

            info.put("result", 1);
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
        }
        
        content.addElement(info);
        
        return content;
    }
    
    /**
     * Get plan sets
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param domain the domain calling in
     * @return the content
     */
    public Object getPlanSets (String NspPath, String ObjectID, String domain)
    {
        log.trace ("Inside getPlanSets...");
        
        Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");
        
        // info reports the caller's domain, but the plan sets always come from the service
        // provider.
        try {
            db = BillingManager.getBillingDB (domain);
            createAdditionalInfo (info, domain);
            
            // Always get the SP level plan sets
            domain = TenantHelper.getServiceProviderID();
            
            content.addElement (PlanSet.queryPlanSets (db, domain, null));
            db.commit();

            info.put("result", 1);
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
        }
        
        content.addElement(info);
        
        return content;
    }

    
    /**
     * Create and/or save plan sets
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param domain the domain calling in
     * @param defStr string defining all plan sets to be updated or created
     * @return the content
     */
    public Object savePlanSets (String NspPath, String ObjectID, String domain, String defStr)
    {
        log.trace ("Inside savePlanSets...");
        
        Vector<DBObject> content = new Vector<DBObject>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");
        
        try {
            db = BillingManager.getBillingDB (domain);
            domain = getPlanDefDomain (db, domain);
            createAdditionalInfo (info, domain);
            info.put("result", 1);

            ArrayList<PlanSet> list = new ArrayList<PlanSet>();
            
            Iterator<String> argIter = Util.getArgs (defStr).iterator();
            while (argIter.hasNext()) {
                Vector<String> sets = Util.getSubArgs (argIter.next());
                
                PlanSet obj = null;
                Iterator<String> subIter = sets.iterator();
                while (subIter.hasNext()) {
                    String set = subIter.next();
                    log.debug ("\tParsing set: " + set);
                
                    String name = Util.getArgName (set);
                    String value = Util.getArgValue (set);
                                        
                    // ps_id must be the first key of each entry, because every later key writes
                    // into obj. An id of -1 builds a new plan set in the plan-definition domain;
                    // any other id loads that set.
                    if (name.equalsIgnoreCase ("ps_id")) {
                        int id = Integer.parseInt (value);
                        
                        if (id != -1) {
                            obj = PlanSet.queryPlanSet (db, id);      
                        }
                        else {
                            obj = new PlanSet();
                            obj.setDomain (domain);
                        }
                    }
                    else if (name.equalsIgnoreCase ("name")) {                        
                        // Names compare without case, so changing only the case of a name (for
                        // example "Budget" to "budget") counts as unchanged and is not written.
                        if (value.equalsIgnoreCase (obj.getName())) {
                            continue;
                        }
                        else {
                            PlanSet psChk = PlanSet.queryPlanSet (db, domain, value);
                            if (psChk == null) {
                                obj.setName (value);
                            }
                            else {
                                // A name already used by another plan set in the domain rejects
                                // this whole entry. The name joins a comma-separated resultmsg
                                // (two clashes "A" and "B" give "A,B"), result becomes -1, and the
                                // entry's remaining keys are skipped. Other entries are still
                                // saved.
                                String resultMsg = info.getString ("resultmsg");
                                if (resultMsg.length() != 0) {
                                    resultMsg += ",";
                                }
                                
                                resultMsg += value;
                                info.put ("resultmsg", resultMsg);
                                info.put ("result", -1);
                                
                                obj = null;
                                
                                break;
                            }
                        }
                    }
                    else if (name.equalsIgnoreCase ("description")) {
                        obj.setDescription (value);
                    }
                    else if (name.equalsIgnoreCase ("status")) {
                        obj.setStatus(Integer.parseInt (value));
                    }
                    else if (name.equalsIgnoreCase ("source")) {
                        obj.setSource(Integer.parseInt (value));
                    }
                }
                
                if (obj != null) {
                    list.add (obj);
                }
            }

            // Every entry is parsed before anything is saved, so a bad integer or lookup failure
            // writes nothing. The first commit ends the read transaction before the saves.
            if (list.size() > 0) {
                db.commit();    // release locks obtained from the above selects

                // now save the plan set objects
                Iterator<PlanSet> i = list.iterator();
                while (i.hasNext()) {
                    PlanSet obj = i.next();
                    db.save(obj);
                    content.add(obj);
                }
                
                // All saves share one commit, and a failure rolls back the whole batch with result
                // 0.
                db.commit();
            }
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
            
            info.put("result", 0);
        }
        
        content.addElement(info);
        
        return content;
    }

    
    /**
     * Delete plan sets
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param domain the domain calling in
     * @param defStr string defining all plan sets to be deleted
     * @return the content
     */
    public Object deletePlanSets (String NspPath, String ObjectID, String domain, String defStr)
    {
        log.trace ("Inside deletePlanSets...");
        
        Vector<DBObject> content = new Vector<DBObject>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");
        
        try {
            db = BillingManager.getBillingDB (domain);
            domain = getPlanDefDomain (db, domain);
            createAdditionalInfo (info, domain);
            
            ArrayList<String> idList = new ArrayList<String>();
            // Each top-level argument is passed to deletePlanSet unchanged as an id string.
            Iterator<String> i = Util.getArgs (defStr).iterator();
            while (i.hasNext()) {
                idList.add (i.next());
            }
            
            PlanSet.deletePlanSet (db, idList);
            db.commit();
            info.put("result", 1);
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
        }
        
        content.addElement(info);
        
        return content;
    }
    
    
    /**
     * Get the cost elements (rate plan items and their indentifers) for this domain
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param domain the domain calling in
     * @return the content
     */
    
    public Object getCostElements (String NspPath, String ObjectID, String domain)  
    {
    	// The empty Vector gives the rate plan id index 0 in the search args.
    	Vector<String> args = new Vector<String>();
		return getCostElements(NspPath,ObjectID, domain,args); 
    }
   

    /**
     * Get the cost elements (rate plan items and their indentifers) for this domain matching the criteria
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param searchNodeID the search node id
     * @param domainId the domain calling in
     * @param bucketSize the page size
     * @param bucketNumber the page number
     * @param searchType the searchtype as needed by tools
     * @param criteria criteria need for searching
     * @param returnParams params which determine which optional fields to send back
     * @param overRideFlag flag to determine which list of fields to be used
     * @param countFlag whether or not a count on the ajax filter defs
     * @return the content
     */
 
    public Object getCostElements (String NspPath, String ObjectID, String searchNodeID, String domainId, 
    		String bucketSize, String bucketNumber, String searchType, String criteria, String returnParams, 
    		String overRideFlag, String countFlag) throws Exception {
    	if( log.isTraceEnabled() ) {
	    	log.trace("In search... ");
	    	log.trace("searchNodeID=" + searchNodeID);
	    	log.trace("domain=" + domainId);
	    	log.trace("bucketSize=" + bucketSize);
	    	log.trace("bucketNumber=" + bucketNumber);
	    	log.trace("searchType=" + searchType);
	    	log.trace("criteria=" + criteria);
	    	log.trace("returnParams=" + returnParams);
	    	log.trace("overRideFlag=" + overRideFlag);
	    	log.trace("countFlag=" + countFlag);
    	}
    	
    	// queryRateItems reads these positions by index, so their order must not change. Index 9
    	// is filled later with the rate plan id.
    	Vector<String> searchArgs = new Vector<String>();   	
    	searchArgs.add(0, "cost_elements");
    	searchArgs.add(1, domainId);
    	searchArgs.add(2, bucketSize);
    	searchArgs.add(3, bucketNumber);
    	searchArgs.add(4, searchType);
    	searchArgs.add(5, criteria);
    	searchArgs.add(6,returnParams);
    	searchArgs.add(7,overRideFlag);
    	searchArgs.add(8,countFlag);
    	
    	return getCostElements(NspPath,ObjectID, domainId, searchArgs);    
 

    }	    
    
    /**
     * Content order is the planning def_lvl config, the rate plan, its rate items, the search
     * object, then info. On first use this creates the cost element offering and rate plan.
     * includePlan links the rate plan to the offering only when one of them was just created.
     */
    public Object getCostElements (String NspPath, String ObjectID, String domain, Vector<String> searchArgs)
    {
        log.trace ("Inside getCostElements for:" + domain);
               
        Vector<Object> content = new Vector<Object>();
        boolean includePlan = false;
        
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");
        
        LoggedInUser loggedInUsrObj = this.getUserObj();
        TimeZone loggedInUsrTzObj = loggedInUsrObj.getTimeZone();
        
        try {
            db = BillingManager.getBillingDB (domain);
            createAdditionalInfo (info, domain);

            // Get the planning default level
            BillingConfig bc = new BillingConfig();
            BillingConfigObject lvl = bc.getBillingConfigObject (domain, "planning", "def_lvl");
            content.addElement(lvl);           
            db.commit();
                         
                     
            // Load the offering list
            Offerings off = CostElement.queryOffering (db, domain);
            if (off == null) {
                off = CostElement.createOffering (db, domain);
                includePlan = true;
            }
            
            // Load the cost element rate plan
            RatePlan rp = CostElement.queryRatePlan(db, domain);
            db.commit();
            
            // Create the rate plan if it does not exist
            if (rp == null) {
            	log.debug("Creating Cost Element Rate Plan");
                // The available date is taken in the logged-in user's time zone and formatted
                // MM/dd/yyyy.
                CADate now = new CADate(loggedInUsrTzObj);
                String availableDate = now.toString("MM/dd/yyyy");
                
                Object[] xtraParams = new Object[] {
                };
                
                // Rate plan id -1 makes saveRatePlan create a new plan.
                rp = ServiceOptionGroupHelper.saveRatePlan(this.getUserObj(), -1, domain, "___SYSTEM_COST_ELEMENTS___", availableDate, "", "", 2, 0, "", "", -1, CADate.GMT, xtraParams);
                includePlan = true;
            }
              
          
            if (includePlan) {
                off.includeRatePlan (rp);
            }
            content.add (rp);
            
            if(searchArgs != null) {
                // The rate plan id is appended after the positional search args. That puts it at
                // index 9 for a search and at index 0 for the plain overload. A null searchArgs is
                // passed through as is.
                searchArgs.add(String.valueOf(rp.getRatePlanID()));
            }
            content.add (CostElement.queryRateItems (db, rp, true, searchArgs));
            content.add(CostElement.getSearchObjectforRPD(rp));
            
            db.commit();
            info.put("result", 1);
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
        }
        
        content.addElement(info);
        
        return content;
    }
    
    /**
     * Query the list of cost pools
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param domain the domain calling in
     * @return the content
     */
    public Object getCostPools (String NspPath, String ObjectID, String domain)
    {
        log.trace ("Inside getCostPools...");
        
        Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");
        
        try {
            db = BillingManager.getBillingDB (domain);
            // info is built before getPlanDefDomain runs, so it reports the caller's domain while
            // the queries use the plan-definition domain.
            createAdditionalInfo (info, domain);
            domain = getPlanDefDomain (db, domain);
            
            // Get element counts per pool
            HashMap<Integer,Integer> elmtCount = CostElement.queryElementCount (db,domain);
            db.commit();
            
            // Get pool objects and their counts
            ArrayList<CostPool> cpList = new ArrayList<CostPool>();
            
            Iterator<?> i = CostPool.queryCostPools (db, domain, null);
            while (i.hasNext()) {
                CostPool cp = (CostPool) i.next();
                
                int cp_id = cp.getID();
                Integer cnt = elmtCount.get(cp_id);                
               
                // Pools with no entry in the per-pool element counts get a count of 0.
                if (cnt == null) {
                    cp.put("count",0);
                }
                else if (cnt != null) {
                    cp.put("count",cnt.intValue());
                }
                
                cpList.add (cp);
            }
            
            content.add (cpList);            
            db.commit();

            info.put("result", 1);
            // The total element count for the domain is added to info after the pool list is
            // committed.
            info.put("element_count",CostElement.getCount (db, domain));
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
        }
        
        content.addElement(info);
        
        return content;
    }

    
    /**
     * Create and/or save cost pools
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param domain the domain calling in
     * @param defStr string defining all cost pools to be updated or created
     * @return the content
     */
    public Object saveCostPools (String NspPath, String ObjectID, String domain, String defStr)
    {
        log.trace ("Inside saveCostPools...");
        
        Vector<DBObject> content = new Vector<DBObject>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");
        // createAdditionalInfo resets result to 0, so it is set to 1 again once the domain is
        // resolved.
        info.put("result", 1);
        
        try {
            db = BillingManager.getBillingDB (domain);
            domain = getPlanDefDomain (db, domain);
            createAdditionalInfo (info, domain);
            info.put("result", 1);
            
            // Get element counts per pool
            HashMap<Integer,Integer> elmtCount = CostElement.queryElementCount (db,domain);
            db.commit();
                            
            ArrayList<CostPool> list = new ArrayList<CostPool>();
            
            Iterator<String> argIter = Util.getArgs (defStr).iterator();
            while (argIter.hasNext()) {
                Vector<String> pools = Util.getSubArgs (argIter.next());
                
                CostPool obj = null;
                Iterator<String> subIter = pools.iterator();
                while (subIter.hasNext()) {
                    String pool = subIter.next();
                    log.debug ("\tParsing pool: " + pool);
                
                    String name = Util.getArgName (pool);
                    String value = Util.getArgValue (pool);
                                        
                    // Entries use the same key format as savePlanSets, with cp_id first, then name
                    // and type. Name clashes are reported the same way.
                    if (name.equalsIgnoreCase ("cp_id")) {
                        int id = Integer.parseInt (value);
                        
                        if (id != -1) {
                            obj = CostPool.queryCostPool (db, id);      
                        }
                        else {
                            obj = new CostPool();
                            obj.setDomain (domain);
                        }
                    }
                    else if (name.equalsIgnoreCase ("name")) {                        
                        if (value.equalsIgnoreCase (obj.getName())) {
                            continue;
                        }
                        else {
                            CostPool cpChk = CostPool.queryCostPool (db, domain, value);
                            if (cpChk == null) {
                                obj.setName (value);
                            }
                            else {
                                String resultMsg = info.getString ("resultmsg");
                                if (resultMsg.length() != 0) {
                                    resultMsg += ",";
                                }
                                
                                resultMsg += value;
                                info.put ("resultmsg", resultMsg);
                                info.put ("result", -1);
                                
                                obj = null;
                                
                                break;
                            }
                        }
                    }
                    else if (name.equalsIgnoreCase ("type")) {
                        obj.setType(Integer.parseInt (value));
                    }                
                }
                
                if (obj != null) {
                    list.add (obj);
                }
            }

            if (list.size() > 0) {
                db.commit();    // release locks obtained from the above selects

                // now save the cost pool objects
                Iterator<CostPool> i = list.iterator();
                while (i.hasNext()) {
                    CostPool obj = i.next();
                    db.save(obj);
                    
                    // Counts come from the snapshot taken before parsing, so a newly created pool
                    // always reports 0.
                    int cp_id = obj.getID();
                    Integer cnt = elmtCount.get(cp_id);
                    
                    if (cnt == null) {
                        obj.put("count",0);
                    }
                    else if (cnt != null) {
                        obj.put("count",cnt.intValue());
                    }                    
                    
                    content.add(obj);
                }
                
                db.commit();
            }
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
            
            info.put("result", 0);
        }
        
        content.addElement(info);
        
        return content;
    }

    
    /**
     * Delete cost pools
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param domain the domain calling in
     * @param defStr string defining all cost pools to be deleted
     * @return the content
     */
    public Object deleteCostPools (String NspPath, String ObjectID, String domain, String defStr)
    {
        log.trace ("Inside deleteCostPools...");
        
        Vector<DBObject> content = new Vector<DBObject>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");
        
        try {
            db = BillingManager.getBillingDB (domain);
            domain = getPlanDefDomain (db, domain);
            createAdditionalInfo (info, domain);
            
            ArrayList<String> idList = new ArrayList<String>();
            Iterator<String> i = Util.getArgs (defStr).iterator();
            while (i.hasNext()) {
                idList.add (i.next());
            }
            
            CostPool.deleteCostPool (db, idList);
            db.commit();
            
            info.put("result", 1);
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
        }
        
        content.addElement(info);
        
        return content;
    }

    
    /**
     * Get all the included and excluded cost elements for this domain and cost pool
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param domain the domain calling in
     * @param costPoolsIDs string defining all cost pools to be processed
     * @return the content 
     */
    public Object getPoolAssignments (String NspPath, String ObjectID, String domain, String costPoolsIDs)
    {
    	return getPoolAssignments(NspPath, ObjectID, domain, costPoolsIDs, null);
    }
    
    public Object getPoolAssignments (String NspPath, String ObjectID, String domain, String costPoolsIDs, String itemIDs)
    {
        log.trace ("Inside getPoolAssignments...");
        
        Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");
        
        try {
            db = BillingManager.getBillingDB (domain);
            createAdditionalInfo (info, domain);
            
            // Get the pools
            ArrayList<String> cpIdList = null;
            // An empty costPoolsIDs leaves cpIdList null. All service provider pools are then
            // listed, and null is passed to the assignment queries.
            if (costPoolsIDs.length() > 0) {
                cpIdList = new ArrayList<String>();
            }
            
            Iterator<?> i = Util.getArgs (costPoolsIDs).iterator();
            while (i.hasNext()) {
                cpIdList.add ((String) i.next());
            }
            
            if (cpIdList == null) {
                i = CostPool.queryCostPools (db, TenantHelper.getServiceProviderID(), null);
            }
            else {
                i = CostPool.queryCostPools (db, cpIdList);
            }
            
            content.add (i);
            db.commit();
            
            // then get the rate plan items
            // Load the cost element rate plan
            RatePlan rp = CostElement.queryRatePlan(db, domain);
            if (itemIDs == null) {
            	content.add (CostElement.queryRateItems (db, rp, false));
            } else {
            	
            	Vector<String> searchArgs = new Vector<String>();   	
            	searchArgs.add(0, "cost_elements");
            	searchArgs.add(1, domain);
            	searchArgs.add(2, "100");
            	searchArgs.add(3, "1");
            	searchArgs.add(4, "advanced");
            	// itemIDs uses "!" as its separator. "3!7!9" becomes the criteria
            	// "item_id|9|3,7,9", fetched as page 1 with page size 100.
            	searchArgs.add(5, "item_id|9|"+itemIDs.replaceAll("!", ","));
            	content.add (CostElement.queryRateItems (db, rp, false, searchArgs));
            }
            db.commit(); 
            
            // then get all the related pool assignments based on whether we are in SP or TE
            if (domain.equals(TenantHelper.getServiceProviderID())) {
                content.add (CostPool.queryIncludedCostElements (db, domain, cpIdList));
            }
            else {
                content.add (CostPool.queryIncludedSubUnitElements (db, domain, cpIdList));
            }
            
            db.commit();
            info.put("result", 1);
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
        }
        
        content.addElement(info);
        
        return content;
    }
    
    /**
     * Add of remove cost elements for this domain to a specific pool
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param domain the domain calling in
     * @param addStr the element and pool defintion for which elements to add
     * @param removeStr the element and pool defintion for which elements to remove
     * @return the content (empty with a status indicator)
     */
    public Object assignToPool (String NspPath, String ObjectID, String domain, String addStr, String removeStr)
    {
        log.trace ("Inside assignToPool...");
        
        Vector<DBObject> content = new Vector<DBObject>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");
        
        try {
            // The database is obtained with an empty domain, not the caller's. Includes run before
            // removes, and both share one commit.
            db = BillingManager.getBillingDB ("");
            createAdditionalInfo (info, domain);
            
            CostPool.includeCostElements (db, addStr);
            CostPool.removeCostElements (db, removeStr);            
            db.commit();
            
            info.put("result", 1);
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
        }
        
        content.addElement(info);
        
        return content;
    }
       
    /**
     * Get layout display and pivot definitions values for this domain
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param domain the domain calling in
     * @return the content
     */
    public Object getLayoutOptions (String NspPath, String ObjectID, String domain)
    {
        log.trace ("Inside getLayoutOptions...");
        
        Vector<Object> content = new Vector<Object>();
        Vector<FiscalPeriod> periods = new Vector<FiscalPeriod>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");
        
        try {
            db = BillingManager.getBillingDB (domain);
            createAdditionalInfo (info, domain);
            
            // Fiscal periods, plan sets and cost pools all come from the service provider,
            // whatever the calling domain. Each list is committed before the next.
            Iterator<?> i = FiscalPeriod.queryFiscalPeriods (db, TenantHelper.getServiceProviderID());
            while (i.hasNext()) {
                FiscalPeriod fp = (FiscalPeriod) i.next();
                fp.setTimeZoneConversion(0);
                periods.addElement (fp);
            }
            
            content.add (periods);
            db.commit();
            
            content.add (PlanSet.queryPlanSets (db, TenantHelper.getServiceProviderID(), null));
            db.commit();
            
            content.add (CostPool.queryCostPools (db, TenantHelper.getServiceProviderID(), null));
            db.commit();
            
            info.put("result", 1);
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
        }
        
        content.addElement(info);
        
        return content;
    }

    /**
     * Process a layout data set save event
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param domain the domain calling in
     * @param dataType the layout data type
     * @param addData string defining all new data values to be inserted
     * @param updateData string defining all data values to be updated
     * @param removeData string defining all data values to be removed
     * @return the content
     */
    public Object saveLayoutData (String NspPath, String ObjectID, String domain, String dataType, String addData, String updateData, String removeData)
    {
        log.trace ("Inside saveLayoutData...");
        
        Vector<DBObject> content = new Vector<DBObject>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");
        
        try {
            db = BillingManager.getBillingDB (domain);
            createAdditionalInfo (info, domain);
            
            // dataType must parse as an int. Otherwise nothing is written and result stays 0.
            int type = Integer.parseInt (dataType);
            
            // Add, update and remove each commit separately. A failure in a later step leaves the
            // earlier steps committed.
            PlanData.addData (db, type, addData, domain);
            db.commit();
            
            PlanData.updateData (db, type, updateData, domain);
            db.commit();
            
            PlanData.removeData (db, type, removeData, domain);
            db.commit();
            
            info.put("result", 1);
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
        }
        
        content.addElement(info);
        
        return content;
    }
    
    /**
     * Get cost pool layout values data set based on the layout selected
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param domain the domain calling in
     * @param colPivot the current pivot definition for columns
     * @param rowPivot the current pivot definition for rows
     * @param fiscalPeriods string defining subset of fiscal periods
     * @param planSets string defining subset of plan sets
     * @param costPools string defining subset of cost pools
     * @return the content
     */
    public Object getPoolLayout (String NspPath, String ObjectID, String domain, String colPivot, String rowPivot, String fiscalPeriods, String planSets, String costPools)
    {
        log.trace ("Inside getPoolLayout...");
        
        Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");
        
        try {
            db = BillingManager.getBillingDB ("");
            // catDomain supplies the definitions and domain supplies the data. info reports the
            // caller's domain.
            String catDomain = getPlanDefDomain (db, domain);
            createAdditionalInfo (info, domain);
            
            // Build the layout from the defitions provided
            PlanLayout pl = new PlanLayout (db, catDomain, domain, 0, getTimeZone());
            pl.createPivots (colPivot, rowPivot);
            // Pivot 0 takes fiscal periods, 1 takes plan sets, and 2 and 3 both take the cost pool
            // list. A commit follows each definition.
            pl.definePivots (0, fiscalPeriods);
            db.commit();            
            pl.definePivots (1, planSets);
            db.commit();            
            pl.definePivots (2, costPools);
            db.commit();            
            pl.definePivots (3, costPools);
            db.commit();
            
            content.add (pl.getPivotDef (0));
            content.add (pl.getPivotDef (1));
            
            content.add (pl.getData());            
            db.commit();
            
            // Get the pool elmements as originally received, no actions required
            ArrayList<String> idList = null;
            // An empty costPools string leaves idList null, and null is passed to the element
            // query.
            if (costPools.length() > 0) {
                idList = new ArrayList<String>();
            }
            
            Iterator<String> i = Util.getArgs (costPools).iterator();
            while (i.hasNext()) {
                idList.add (i.next());
            }

            // The included elements here are queried with the caller's domain. getCostObjectLayout
            // uses catDomain for the same query.
            content.add(CostPool.queryIncludedElementsAsORI (db, domain, idList));            
            db.commit();
            
            info.put("result", 1);
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
        }
        
        content.addElement(info);
        
        return content;
    }
    
    /**
     * Get cost object layout values data set based on the layout selected
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param domain the domain calling in
     * @param colPivot the current pivot definition for columns
     * @param rowPivot the current pivot definition for rows
     * @param fiscalPeriods string defining subset of fiscal periods
     * @param planSets string defining subset of plan sets
     * @param costPools string defining subset of cost pools
     * @return the content
     */
    public Object getCostObjectLayout (String NspPath, String ObjectID, String domain, String colPivot, String rowPivot, String fiscalPeriods, String planSets, String costPools)
    {
        log.debug ("Inside getPoolLayout for:" + domain);
        
        Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");
        
        try {
            db = BillingManager.getBillingDB ("");
            createAdditionalInfo (info, domain);
            String catDomain = getPlanDefDomain (db, domain);
            
            // Build the layout from the defitions provided
            PlanLayout pl = new PlanLayout (db, catDomain, domain, 1, getTimeZone());
            pl.createPivots (colPivot, rowPivot);
            pl.definePivots (0, fiscalPeriods);
            pl.definePivots (1, planSets);
            pl.definePivots (2, costPools);
            pl.definePivots (4, null);
            
            content.add (pl.getPivotDef (0));
            content.add (pl.getPivotDef (1));
            
            content.add (pl.getData());
            
            // Parse the fiscal period id and its start and end dates
            int period = -1;
            CADate sdate = null;
            CADate edate = null;
            
            // fiscalPeriods is read in triples of period id, start date and end date, and the
            // period ids of each triple are listed. A count that is not a multiple of three makes
            // next() throw, and the catch handles it.
            // One totals entry is added per period id, in the order getPeriodIDs returns them.
            ArrayList<String> fpList = new ArrayList<String>();
            Iterator<String> itr = Util.getArgs(fiscalPeriods).iterator();
            while (itr.hasNext()) {
                period = Integer.parseInt (itr.next());
                sdate = this.parseDate (itr.next(), true);
                edate = this.parseDate (itr.next(), false);
                fpList.addAll (FiscalPeriod.getPeriodIDs (db, period, sdate, edate));
            }
            
            // Build the objects lists for processing
            ArrayList<String> cpList = CostPool.getObjectList (costPools);            
           
            ArrayList<String> psList = PlanSet.getObjectList (planSets);           
            
            content.add (CostPool.queryIncludedElementsAsORI (db, catDomain, cpList));
            
            for(int i=0;i<fpList.size();i++){
            	content.add (CostPool.queryCostPoolTotals (db, catDomain, (fpList.get(i)).toString(), psList));
            }
            db.commit();
            
            info.put("result", 1);
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
        }
        
        content.addElement(info);
        
        return content;
    }

    
    /**
     * Get a list of all budgetable items, rate items and their rate plan ids
     * @param NspPath path passed back to nsp
     * @param ObjectID
     * @param rpid
     * @param oid
     * @return the content
     */
    public Object getBudgetableItems(String NspPath, String ObjectID, String rpid, String oid) throws Exception  
    {
    	// No AdditionalInfo is added here. On failure the content is simply empty.
    	log.debug ("Inside getBudgetableItems for:" + rpid);
        
        Vector<Object> content = new Vector<Object>();       
        IDataSource db = null;
        
        try {
            db = BillingManager.getBillingDB ("");
             content.add (  BudgetRateItem.queryBudgetableItems(db, rpid, oid));      
             db.commit();
            
        }
        catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) {
                db.rollback();
            }
        }
        
        return content;
    }
    
    /**
     * Edit rate plan definition.
     *
     * @param NspPath -- server module path
     * @param ObjectID -- editing rate plan id
     * @return the content upon success, or null if error occurs
     */
    public Object editRateDef(String NspPath, String ObjectID, 
                              String definition) {
        log.debug("editing/adding definition for rate plan: " + ObjectID);
            
        // Stays null unless the whole edit succeeds, and is then the edited rate plan.
        Object content = null;
        IDataSource db = null;
        try {
            /**
             * get the database object.
             */
            db = BillingManager.getBillingDB("");
            
            /**
             * get the rate plan.
             */
            RatePlan ratePlan = ServiceOptionGroupHelper.getRatePlan(ObjectID);
            /**
             * query the definition.
             */
            RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition();
            db.commit();
            
            /**
             * parse and save the new definition
             */
            ContentInfo info = this.getContext();
            // The definition is read and committed before parsing. Parse, save and commit finish
            // before the rows are updated, so that update sees the saved definition.
            rpd.parse(definition, info);
            rpd.save();
            db.commit();
            rpd.updateAllRowsWithRowHeaderFields(ratePlan.getRatePlanID());
            
            // A cost element rate plan is also added to the system offering.
            if(ratePlan.isCostElement()) {
            	/**
            	 * saved cost element rate plan.
            	 * add it to system offering
            	 */
            	CostElement.addToOffering(db, ratePlan);
            	db.commit();
            }
            
            // A ":acct" marker in the definition means an account was added. String.split drops
            // trailing empty strings, so a definition that ends in ":acct" yields one token and
            // includes nothing.
            String tokens[] = definition.split(":acct");
            if(tokens.length > 1) {	// new account added to the rate plan definition
            	/**
            	 * include the new account
            	 */
                Vector<RateItem> vRateItems = rpd.getRateItems();
                ServiceOfferingSelectionHelper.includeByRatePlan(ratePlan, vRateItems);
            }
            content = ratePlan;
        }
        catch (Exception ex) {
            log.error("CSRV0123", ex);
            if (db != null) {
                db.rollback();
            }
        }
        
        return content;
    } // end of the method editRateDef
} // end of the class
