package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.Subscriptions;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOfferingSelectionUtil;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Each public entry point here opens its own billing database handle, commits after each step and
 * rolls back on any exception; callers get whatever content was built before the failure.
 */
public class CService extends BillingContentPlugin {
    private static final Log log = LogFactory.getLog(CService.class);
    
    /**
     * Delete an offering and all its descendants.
     * @throws Exception 
     */
    public boolean deleteOffering(BillingDB db, LoggedInUser user, String offeringId) throws Exception
    {
        // Stays false only when the offering ID does not resolve; once deletion starts, failures
        // surface as exceptions rather than a false result.
        boolean success = false;
        Offerings offering = getOffering(db, offeringId);
        if( offering == null )
            return success;
        
        // Get all descendants
        List<Offerings> children = getOfferingChildrenAndInheritance(offering );
        // Descendants go first, so no child is left pointing at an offering that has already been
        // deleted.
        for( Offerings child : children ) {
            // Delete each descendant
            child.deleteOffering(user);
        }

        // Now we have to handle the list of offerings that this offering inherits from.
        List<Offerings> offerList = getInheritedOfferings( offering );
        // The offering itself joins the inherited list so that it gets the same detach-from-parent
        // step before being deleted.
        offerList.add(offering);
        Iterator<Offerings> i = offerList.iterator();
        while( i != null && i.hasNext() ) {
            Offerings o = i.next();
            Offerings parent = o.getParentOffering();
            // A parent must drop the child and be saved before the child is deleted, or the parent
            // would keep a reference to a deleted offering.
            if( parent != null ) {
                parent.removeChildOffering(o);
                db.save(parent);
            }
            o.deleteOffering(user);
        }
        success = true;
        return success;
    }
    
    /**
     * Result is a one-element vector whose "info" object carries a code: 1 deleted, -1
     * subscriptions exist (with "count"), -2 inherited offerings exist, 0 on exception.
     */
    public Object deleteOffering(String NspPath,String ObjectID,String forceDelete) {
        
        log.debug("deleting offering: " + ObjectID );
        BillingDB db = null;
        DBObject info = new DBObject( "info");
        Vector<DBObject> content = new Vector<DBObject>(1);
        content.addElement(info);
        
        try {
            db=BillingManager.getBillingDB("");
            Offerings offering = getOffering(db,ObjectID );
            // "FORCE" in any letter case skips both safety checks and deletes outright.
            if(!forceDelete.equalsIgnoreCase("FORCE")){
                // The subscription check covers the offering, its inherited subtree and its
                // children, so a subscription anywhere below it blocks deletion.
                Vector<Offerings> allList = new Vector<Offerings>();
                allList.add(offering);
                List<Offerings> inheritedOfferings = offering.queryInheritedOfferingChildrenSubTree();
                allList.addAll(inheritedOfferings);
                allList.addAll(getOfferingChildrenAndInheritance(offering));
                Subscriptions sdh = new Subscriptions(db);
                int sdCount = sdh.getOfferingCount(allList);
                db.commit();
                if ( sdCount > 0 ) {
                    info.put("code",-1);
                    info.put("count",sdCount);
                    return content;
                        }
                // Checked only after subscriptions, so code -1 takes precedence over -2 when both
                // apply.
                if( !inheritedOfferings.isEmpty() ) {
                    info.put("code",-2);
                    return content;
                }
            }
            deleteOffering(db,getUserObj(),ObjectID );
            db.commit();
            info.put("code",1);
        } catch ( Exception ex ) {
            info.put("code",0);
            log.error("CSRV0035", ex);
        if ( db != null ) {
            db.rollback();
        }
        }
        return content;
    }
    
    /**
     * Content is the offering followed by its included rate plans; the true flag is passed the
     * same way wherever included plans are listed for display.
     */
    public Object defineOffering(String NspPath,String ObjectID) {
        
        log.debug("defining offering: " + ObjectID );
        
        Vector content = new Vector();
        IDataSource db = null;
        
        try {
            db=BillingManager.getBillingDB("");
            Offerings offering = getOffering(db,ObjectID );
            db.commit();
            content.addElement(offering );
            
            content.addElement(offering.queryIncludedRatePlans(true) );
            db.commit();
        } catch ( Exception ex ) {
            log.error("CSRV0090", ex);
        if ( db != null ) {
            db.rollback();
        }
        }
        return content;
    }
    
    /**
     * Returns the number of subscriptions on this offering and rate plan: 0 means the plan was
     * removed, a positive count means nothing changed, and -1 means an error, including
     * non-numeric IDs.
     */
    public Object removeIncludedRatePlan( String NspPath,String ObjectID,String ratePlanObjectID )
    {
        if( log.isDebugEnabled() ) {
            log.debug("Removing rate plan: " + ratePlanObjectID );
            log.debug("Removing rate plan from offering: " + ObjectID );
        }
        IDataSource db = null;
        int sdCount = 0;
        try {
            db=BillingManager.getBillingDB("");
            //Checking if there are any subscriptions against the ratePlan before attempting to remove.
            Subscriptions sdh = new Subscriptions(db);
            sdCount = sdh.getCount(Integer.parseInt(ObjectID),Integer.parseInt(ratePlanObjectID));
            db.commit();
            if ( sdCount == 0 ) {
            Offerings offering = getOffering(db,ObjectID);
            db.commit();
            RatePlan ratePlan = getRatePlan( db,ratePlanObjectID );
            db.commit();
            offering.removeIncludedRatePlan(ratePlan);
            offering.deleteRatePlanSelection(ratePlan);
            db.commit();
            }
        }
        catch( Exception ex )
        {
            log.error("CSRV0095", ex);
            sdCount = -1;
            if ( db != null ) {
                db.rollback();
            }
        }
        return sdCount;
    }
    
    public Object addIncludedRatePlans(String NspPath,String ObjectID,String ratePlans, String aclInfo)
    {
        // Without an explicit mode this behaves as "FORCE", so subscriptions on removed rate plans
        // are cancelled.
        return addIncludedRatePlans( NspPath,ObjectID,ratePlans, aclInfo, "FORCE");
    }
    
    public Object addIncludedRatePlans(String NspPath,String ObjectID,String ratePlans, String aclInfo,String forceDelete)
    {
        Vector content = new Vector();
        HashMap info = new HashMap();
        info.put("","info" );
        IDataSource db = null;
        
        try {
            LoggedInUser loggedInUserObj = getUserObj();
            db = BillingManager.getBillingDB();
            Offerings offering = getOffering( db, ObjectID );
                Vector currentRatePlans = new Vector();
                for( Iterator i=offering.queryIncludedRatePlanIDs(db,true); i.hasNext(); ) {
                    currentRatePlans.addElement(i.next());
                }
                
                Vector includedRatePlans = new Vector();
                Vector removedRatePlans = new Vector();
                int count = 0;
                int sdCount = 0;
                
                // The first argument group lists rate plans to remove, the following ones rate plans to include.
                for( Iterator i=Util.getArgs(ratePlans).iterator(); i.hasNext(); )
                {
                    // Within one group, empty IDs are skipped; count tells whether the current
                    // group is the removal group (0) or an inclusion group.
                    for( Iterator iId=Util.getSubArgs((String)i.next()).iterator(); iId.hasNext(); )
                    {
                    String id = (String)iId.next();
                    
                    if (id.length() == 0 )
                        continue;
                    if( count == 0 ) {
                        Subscriptions sdh = new Subscriptions( db );
                        int sds = sdh.getCount( offering.getOfferingID() , Integer.parseInt(id) );
                        // If we don't want to delete subs, then don't include the deleted rateplans.
                        if(!forceDelete.equalsIgnoreCase("FORCE")) {
                            // Without FORCE, a rate plan that still has subscriptions is kept, and
                            // its subscriptions add to sdCount, which is reported back to the
                            // caller.
                            if( sds == 0 )
                                removedRatePlans.addElement(Integer.valueOf(id));
                            else
                                sdCount += sds;
                        }else{
                            // With FORCE, subscriptions are cancelled before the plan is queued
                            // for removal, so the removal never leaves subscriptions behind.
                            sdh.unsubscribeByRatePlan( db, offering.getOfferingID(), Integer.parseInt(id),loggedInUserObj );
                            removedRatePlans.addElement(new Integer(id));
                        }
                    } else {
                        Integer oid = Integer.valueOf(id);
                        // Adding each new ID to currentRatePlans also drops repeats within the
                        // same request, so a plan is included at most once.
                        if( !currentRatePlans.contains(oid) ) {
                            includedRatePlans.addElement(oid);
                            currentRatePlans.addElement(oid);
                        }
                    }
                }
                
                // Advances once per group, not per ID, so only the first group is treated as
                // removals.
                ++count;
            }
                
                db.commit();
                
                // Removal runs before inclusion, and each removed plan's selections are deleted
                // together with its inclusion.
                offering.removeIncludedRatePlans(removedRatePlans.iterator() );
                offering.deleteRatePlanSelections(removedRatePlans.iterator() );
                offering.includeRatePlans(includedRatePlans.iterator() );
                db.commit();

                //since, add-rate-plan is now boiling down to following actions
                //- updating restriction and quota, we now need to add granting permissions for ratePlan as well
                ServiceOfferingSelectionUtil offeringSelectionUtil = new ServiceOfferingSelectionUtil();
                  // Permissions are applied after the inclusion changes have been committed.
                  offeringSelectionUtil.setRatePlanPermissions(db, ObjectID, aclInfo);
                
                // On success, content is [sdCount, info]; after an exception only info is
                // returned.
                content.addElement(sdCount);
                info.put("result", 1 );
        } catch ( Exception ex ) {
            log.error("CSRV0103", ex);
            info.put( "result", 1 );
        if ( db != null ) {
            db.rollback();
        }
        }
        content.add( info );
        return content;
    }
    
    public Object getRatePlansForInclusion(String NspPath,String ObjectID) {
        
        Vector content = new Vector();
      IDataSource db = null;
      Hashtable info = new Hashtable();
      info.put("","info");
      // Time of day is zeroed, so the value sent is today's date at midnight in the user's time
      // zone.
      CADate currentSystemTime = new CADate( getTimeZone() );
      currentSystemTime.setTimeOfDay(0,0,0);
      info.put("logged_in_user_todays_date",currentSystemTime );
      Tenant loggedInUserBUObj = getTenantObj();
      info.put( "logged_in_user_bu_id",loggedInUserBUObj.getTenantID() );
      info.put("logged_in_user_bu_name",loggedInUserBUObj.getTenantName());
      
      try
      {
         db = BillingManager.getBillingDB("");
         // Note that currentContext.ObjectID is assumed to be the ID of an Offering
         Offerings offering = getOffering(db , ObjectID);
         
         // offering bu_id and bu_name
         String offrBU = offering.getDomain();
         info.put("offering_bu_id",offrBU );
         Tenant offrBUObj = TenantHelper.getTenant(offrBU);
         info.put("offering_bu_name",offrBUObj.getTenantName() );
         content.addElement(info);
         content.addElement(offering );
         db.commit();
         
         //TODO Exclude the offering assigned to this BU for inclusion in its child offerings. Otherwise it leads to a cycle.
         
         // Already included rate plans. TBD Exclude them from the above list perhaps.
         Iterator inclRatePlansItr = offering.queryIncludedRatePlans(true); //skip the system rp
         db.commit();
         
         // Extract the list of BU_ID and create a SQL clause or each one to put in the rate plan query.
         // SQL: select * from usm_rate_plan WHERE status in (1,6) AND domain in ('bu1','bu2')
         
         // Set an initial BU i.e. the offering bu_id
         StringBuilder domainList = new StringBuilder("'").append(offrBU).append("'");
         DBObject dbObj = null;
         Vector inclRatePlanVec = new Vector();
         String rpBU = "";
         Set buSet = new HashSet();
         buSet.add(offrBU);
         HashMap rpMap = null;
         while( inclRatePlansItr.hasNext() )
         {
            dbObj = (DBObject) inclRatePlansItr.next();
            rpMap = new HashMap();
            rpMap.put("","rate_plan");
            rpMap.put("rate_plan_id",dbObj.getInteger("rate_plan_id") );
            rpMap.put("iid",dbObj.getInteger("iid") );
            rpBU = dbObj.getString("domain");
            rpMap.put("bu_id",rpBU );
            inclRatePlanVec.add(rpMap);
            // HashSet.add returns false for a BU already seen, which keeps the IN list free of
            // duplicates.
            if (buSet.add(rpBU)) //if() is needed as we don't need duplicates
            {
               domainList.append(" , '").append(rpBU).append("'");
            }
         }
         HashMap inclRatePlanMap = new HashMap();
         // Only pass on the rate plan ID as that is all we need.
         inclRatePlanMap.put("rate_plan_selections",inclRatePlanVec );
         // Content order is fixed: info, offering, included plans, then the grouped rate plan
         // list.
         content.addElement(inclRatePlanMap);
         
         StringBuffer sql = new StringBuffer();
         sql.append(" select * from ");
         sql.append("usm_rate_plan");
         sql.append(" WHERE status in (").append(1).append(",").append(6).append(") ");
         sql.append(" AND rate_plan_name!='").append("___SYSTEM_COST_ELEMENTS___").append("'"); // Exclude system RP.
         sql.append(" AND domain in (").append(domainList.toString()).append(")");
         // Order the results so that we can group them.
         sql.append(" ORDER BY domain");
         Iterator listRatePlansItr = db.executeQuery( sql.toString() );
         db.commit();
         
         // Organize rate plans under BUs.
         
         Vector listRatePlansGroupedByBUVec = new Vector();
         RatePlan rpObj = null;
         HashMap rpBUMap = null;
         Vector rpBUList = null;
         HashMap rpBUInfoMap = null;
         Tenant rpBUObj = null;
         String currentBUID = "";
         String rpBUID = "";
         
         while( listRatePlansItr.hasNext() )
         {
            rpObj = (RatePlan) listRatePlansItr.next();
            rpBUID = rpObj.getDomain();
            // A change of domain closes the previous group; on the first row currentBUID is still
            // "", so no group is open yet and only a new one is started.
            if( !currentBUID.equalsIgnoreCase(rpBUID) )
            {
               // Only if this is not the first BU ID.
               if( rpBUMap != null )
               {
                  // Set the BU info.
                  rpBUInfoMap = new HashMap();
                  rpBUInfoMap.put("","bu_info");
                  rpBUInfoMap.put("bu_id",currentBUID);
                  rpBUObj = TenantHelper.getTenant(currentBUID);
                  rpBUInfoMap.put("bu_name",rpBUObj.getTenantName());
                  
                  // Append the info map
                  rpBUList.add(rpBUInfoMap);
                  rpBUMap.put("bu_rate_plan_list",rpBUList);
                  listRatePlansGroupedByBUVec.add(rpBUMap);
               }
               // Start a new BU
               rpBUMap = new HashMap();
               rpBUList = new Vector();
               // Change start ID
               currentBUID = rpBUID;
            }
            // Add the rate plan to the current list
            rpBUList.add(rpObj);
         }
         
         // Write the last one
         if( rpBUMap != null )
         {
            rpBUInfoMap = new HashMap();
            rpBUInfoMap.put("","bu_info");
            rpBUInfoMap.put("bu_id",currentBUID);
            rpBUObj = TenantHelper.getTenant(currentBUID);
            rpBUInfoMap.put("bu_name",rpBUObj.getTenantName());
            rpBUList.add(rpBUInfoMap);
            rpBUMap.put("bu_rate_plan_list",rpBUList);
            listRatePlansGroupedByBUVec.add(rpBUMap);
         }
         
         HashMap listRatePlanMap = new HashMap();
         listRatePlanMap.put("rate_plan_list",listRatePlansGroupedByBUVec );
         content.addElement(listRatePlanMap);
      }
      catch( Exception ex )
      {
         log.error("CSRV0099", ex);
         if ( db != null )
            db.rollback();
      }
      return content;
    }

/**
 * Returns the rate plans of a single BU.
 */
    
    public Object getRatePlansForBU(String NspPath,String ObjectID,String buID) {

        Vector content = new Vector();
        IDataSource db = null;

        try
        {
            db = BillingManager.getBillingDB("");
            
            StringBuffer sql = new StringBuffer();
            sql.append(" select * from ");
            sql.append("usm_rate_plan");
            // Unlike the inclusion list, status 7 is accepted here as well.
            sql.append(" WHERE status in (").append(1).append(",").append(6).append(",").append(7).append(") ");
            sql.append(" AND rate_plan_name!='").append("___SYSTEM_COST_ELEMENTS___").append("'"); // Exclude system RP.
            // Quotes are doubled so the BU ID cannot break out of the SQL literal.
            sql.append(" AND domain = '").append(buID == null ? null : buID.replace("'", "''")).append("'");

            Iterator listRatePlansItr = db.executeQuery( sql.toString() );
            db.commit();
            
            // Organize rate plans under the BU.
            
            Vector listRatePlansGroupedByBUVec = new Vector();
            RatePlan rpObj = null;
            Vector rpBUList = new Vector();
            HashMap rpBUInfoMap = new HashMap();
            rpBUInfoMap.put("","bu_info");
            rpBUInfoMap.put("bu_id",buID);
            // A single group is always returned, with bu_info first, even when the BU has no rate
            // plans.
            Tenant rpBUObj = TenantHelper.getTenant(buID);
            rpBUInfoMap.put("bu_name",rpBUObj.getTenantName());
            rpBUList.add(rpBUInfoMap);
            
            while( listRatePlansItr.hasNext() )
            {
               rpObj = (RatePlan) listRatePlansItr.next();
               // Add the rate plan to the current list
               rpBUList.add(rpObj);
            }
           HashMap rpBUMap = new HashMap();
           rpBUMap.put("bu_rate_plan_list",rpBUList);
           listRatePlansGroupedByBUVec.add(rpBUMap);
            
            HashMap listRatePlanMap = new HashMap();
            listRatePlanMap.put("rate_plan_list",listRatePlansGroupedByBUVec );
            content.addElement(listRatePlanMap);
        }
        catch ( Exception ex )
        {
            log.error("CSRV0099", ex);
            if ( db != null ) db.rollback();
        }
        return content;
    }

    public Object getExpandedOfferingTree(String NspPath,String ObjectID,String domain)
    {
        log.trace("getting expanded offering tree labels... ");
        
        Vector content = new Vector();
        IDataSource db = null;
        
        try
        {
            db = BillingManager.getBillingDB(domain);
            //Always get the root first
            Offerings root = ServiceOfferingHelper.getRootOffering(domain);
            if (root == null )
            {
               db.commit();
               root = ServiceOfferingHelper.createRootOffering(domain);
               db.commit();
            }
           
            int rootID = root.getOfferingID();
            
            StringBuffer sql = new StringBuffer("select offering_id, offering_name, parent_id, is_leaf from ");
            sql.append("usm_offering");
            sql.append(" where status!=").append(0);
            // Quotes are doubled so the domain cannot break out of the SQL literal.
            sql.append(" and domain='").append(domain == null ? null : domain.replace("'", "''")).append("'");
            sql.append(" and offering_name!='").append("___SYSTEM___").append("'");
            sql.append(" and offering_name!='").append("___SYSTEM_COST_ELEMENTS___").append("'");

            Iterator i = db.executeQuery(sql.toString());
            Hashtable list = new Hashtable();
            while( i.hasNext() )
            {
                IDataObject row = (IDataObject)i.next();
                Integer ID = (Integer)row.get("offering_id");
                //Exclude ROOT which is the parent of all offerings.
                if(ID.intValue() != rootID)
                    list.put(ID,row);
            }
            // Only leaf rows produce entries; the output order follows the Hashtable and is not
            // sorted.
            for( i=list.values().iterator(); i.hasNext(); )
            {
                IDataObject row = (IDataObject)i.next();
                if( ((Integer)row.get("is_leaf")).intValue() == 0 )
                    continue;
                
                Integer ID = (Integer)row.get("offering_id");
                String label = (String)row.get("offering_name");
                
                // Prefix the label with the names of all ancestors
                for( Integer p=(Integer)row.get("parent_id"); (row=(IDataObject)list.get(p)) != null; p=(Integer)row.get("parent_id") )
                    label = (String)row.get("offering_name") + " - " + label;
                
                log.debug("Got offering label: " + label);
                DBObject obj = new DBObject( "usm_offering" );
                obj.put("offering_id",ID );
                obj.put("offering_label",label );
                content.addElement(obj);
            }
            db.commit();
        }
        catch( Exception ex )
        {
            log.error("CSRV0000", ex);
            if ( db != null )
                db.rollback();
        }
        return content;
    }
    
    public Object getRatePlansIncludedInOffering(String NspPath,String ObjectID,String offeringID)
    {
        log.trace("getting rateplans included in offering... ");
        
        Object content = new Vector();
        IDataSource db = null;
        
        try
        {
            db = BillingManager.getBillingDB("");
            Offerings offering = getOffering(db,offeringID);
            db.commit();
            content = offering.queryIncludedRatePlans(true);
            db.commit();
        }
        catch( Exception ex )
        {
            log.error("CSRV0000", ex);
            if ( db != null )
                db.rollback();
        }
        return content;
    }
    
    public Object getRateItemsIncludedInOffering(String NspPath,String ObjectID,String offeringID,String ratePlanID)
    {
        log.trace("getting rate items included in offering... ");
        
        // Stays null if the lookup fails, unlike the sibling methods, which return an empty
        // vector.
        Object content = null;
        IDataSource db = null;
        
        try
        {
            db = BillingManager.getBillingDB("");
            
            Offerings offering = getOffering( db,offeringID );
            db.commit();
            content = offering.queryRatePlanSelections(Integer.parseInt(ratePlanID));
            db.commit();
        }
        catch( Exception ex )
        {
            log.error("CSRV0000",ex );
            if ( db != null )
                db.rollback();
        }
        return content;
    }
    
    /**
     * Builds a placeholder cell at the given row and column; -1 in every ID field and an empty
     * text mean the cell holds no item.
     */
    private Object getEmptyRateItem( RatePlan rp, int row, int col)
    {
        log.trace( "Add empty rate item");
        DBObject obj = new DBObject( "usm_rate_definition" );
        obj.put("rate_plan_id",rp.getRatePlanID() );
        obj.put("rate_row",row );
        obj.put("rate_col",col );
        obj.put("item_id",-1 );
        obj.put("base_id",-1 );
        obj.put("association_id",-1 );
        
        obj.put("item_text","" );
        obj.put("item_type",-1 );
        return obj;
    }
    
    public Object getRatePlanDependencies( String NspPath,String ObjectID,String ratePlanID,
    String dependency, String rateRow )
    {
        log.trace("getting rate plan related dependencies... ");
        
        Vector content = new Vector();
        IDataSource db = null;
        
        int type = 0;
        int rpid = 0;
        // -1 means no rate row was given and the dependency queries are not narrowed to a row.
        int row = -1;
        try
        {
            // An empty dependency defaults to type 0 (offerings only); an empty rate plan ID
            // defaults to 0.
            if( dependency.length() != 0 )
                type = Integer.parseInt(dependency);
            if( ratePlanID.length() != 0 )
                rpid = Integer.parseInt(ratePlanID);
            if( rateRow!=null && rateRow.length() != 0 )
                row = Integer.parseInt(rateRow);
            
            if( log.isDebugEnabled() )
                log.debug("Dependency type: " + type + " for RPID" + rpid + " row =" + row );
            
            db = BillingManager.getBillingDB("");
            
            DBObject dependencyList = new DBObject("dependencylist");
            
            // Type 2 fills both lists; any other type adds no dependency lists, only the rate plan
            // name.
            switch( type )
            {
                case 0:
                    dependencyList.put("offeringdependencies",getDependencyToOfferings(rpid, row, db) );
                break;
                
                case 1:
                    dependencyList.put("accountdependencies",getDependencyToAccounts(rpid, row, db) );
                break;
                
                case 2:
                    dependencyList.put("offeringdependencies",getDependencyToOfferings(rpid, row, db) );
                    dependencyList.put("accountdependencies",getDependencyToAccounts(rpid, row, db) );
                break;
            }
            DBObject rp = new DBObject("ratePlan");
            RatePlan ratePlan = getRatePlan(db,ratePlanID);
            rp.put("ratePlanName",ratePlan.getRatePlanName() );
            content.addElement(rp);
            content.addElement(dependencyList);
        }
        catch( Exception ex )
        {
            log.error("CSRV0017", ex);
            if ( db != null )
                db.rollback();
        }
        return content;
    }
    
    //TODO: Incorporate row & offering status criteria!!!
    private Vector getDependencyToOfferings(int rpid, int row, IDataSource db)
    {
        Vector items = new Vector();
        
        Iterator i = null;
        
        StringBuffer sql = new StringBuffer();
        
        // DISTINCT is needed because one offering can include several items of the same plan and
        // would otherwise appear more than once.
        sql.append("select distinct o.offering_name, o.offering_id, o.status from ");
        sql.append("usm_offering").append(" o, ");
        sql.append("usm_offering_ratedef_inclusion").append(" ordi");
        
        // The rate definition join is added only for a specific row, linking the inclusion's child
        // item to the item in that row.
        if( row != -1 )
            sql.append(", ").append("usm_rate_definition").append(" rd");
        
        sql.append(" where ordi.parent_id=o.offering_id and ordi.rate_plan_id='").append(rpid).append("'");
        
        if( row != -1 )
            sql.append(" and rd.rate_plan_id='").append(rpid).append("' and rd.rate_row='").append(row).append("' and ordi.child_id=rd.item_id");
        
        sql.append(" ORDER BY o.offering_id");
        
        try
        {
            i = db.executeQuery(sql.toString());
            while( i.hasNext() )
                items.addElement(i.next());
            
            db.commit();
        }
        catch( Exception ex )
        {
            // Errors are only logged: the caller gets the rows read so far, and no rollback is
            // done here.
            log.error("CSRV0018",ex );
        }
        
        return items;
    }
}
