/*
 * Serves billing group requests: listing groups with their account counts, saving and deleting
 * groups, changing group membership, searching for accounts not yet in any group, and managing
 * saved account criteria stored as report data. Most methods that change data end by calling
 * getAllGroupsInfo, getGroupProfile or getGroupAccounts, so the caller gets back a refreshed view.
 * Responses are Vectors that carry an AdditionalInfo table, built either by getAdditionalInfo or
 * inline as a DBObject. When a group's activation changes, schedulerUpdate passes it on to the
 * account manager scheduler, and only after the group has been saved and committed.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.BillingGroup;
import com.ca.usm.billing.BillingGroupObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.reporting.ReportData;
import com.ca.usm.util.BucketSearch;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handles Billing Group profile.
 *
 */

public class CBillingGroup extends CContentPlugin
{
    private static final Log log = LogFactory.getLog( CBillingGroup.class );

    /**
     * Lists every report data row in one folder, left-joined to billing groups so that criteria
     * attached to no group still appear with a null bg.report_data_id. The folder is the single
     * bound parameter.
     */
    private static final String GET_ALL_GROUP_CRITERIA_SQL = "select rd.*, bg.report_data_id " 
                                                             + "from usm_report_data rd left outer join usm_billing_group bg"  
                                                             + " on rd.report_data_id=bg.report_data_id where folder=?";     

    /**
     * Each group returned for the domain gets a "count" entry from getAcntListInfo before it is
     * added. A query failure is logged and not rethrown, so the Vector may hold only the groups
     * read so far. The AdditionalInfo table is appended last in every case.
     */
    public static Object getAllGroupsInfo (String domain) throws IncorrectDataException
    {
        log.trace ("In getAllGroupsInfo...");

        Tenant tObj = TenantHelper.getTenant(domain);
        // An unknown tenant is rejected before any group query runs.
        if (tObj == null) 
            throw new IncorrectDataException("Invalid input data:"+domain);

        Vector<Object>  content = new Vector<Object>();

        try {         
            Iterator<?> iter = BillingGroupObject.queryGroupsByDomain(domain);
            while (iter.hasNext()) {
                BillingGroupObject bgo = (BillingGroupObject)iter.next();
                bgo.add("count", bgo.getAcntListInfo());
                content.addElement(bgo);
            }
        } catch (Exception e) {
            log.error("CBGRP4007", e);
        }
        // A null groupID makes getAdditionalInfo skip the group lookup, so only the domain keys
        // are filled.
        content.addElement(getAdditionalInfo(domain, null));

        return content;
    }
    
    public static Object getAllGroups(String domain) throws Exception {
        
        return getAllGroupsInfo(domain);
    }

    /**
     * vArgs is positional: index 1 is the tenant, index 9 the group ID and index 10 a code that is
     * echoed back unchanged. The whole Vector is also passed to bgo.getAccounts. The result order
     * is search object, account iterator, code, then AdditionalInfo. createGroupCriteria builds an
     * 11-slot Vector with only these three slots set.
     */
    public Object getGroupAccounts(Vector<?> vArgs) throws IncorrectDataException
    {
        if(log.isTraceEnabled()){
            log.trace ("In search... vArgs size = " + vArgs.size());
            log.trace("vArgs: " + vArgs.toString());
        }

        String tenantID = (String) vArgs.get(1);
        String groupID = (String) vArgs.get(9);
        String code = (String) vArgs.get(10);
        log.debug ("In getGroupAccounts for:"+ groupID);
        Tenant tObj = TenantHelper.getTenant(tenantID);
        if (tObj == null) 
            throw new IncorrectDataException("Invalid input data:"+tenantID);

        Vector<Object> result = new Vector<Object>();
        Iterator<?> iter = null;

        try {
            BillingGroupObject bgo = BillingGroupObject.getBillingGroupObject(groupID);
            if(bgo != null) {
               iter = bgo.getAccounts(vArgs);
            }
                   
            result.addElement(bgo.getSearchObject());
            result.add(iter);
            result.add(code);
            result.add(getAdditionalInfo(tenantID, groupID));

            return result;
        }
        catch (Exception fe) {
            log.error("Exception occured in fetching errorcode in getGroupAccounts" + fe.getMessage(), fe);           
            throw new IncorrectDataException("Failed to process the request");
        }
    }

    /**
     * groupIDs is split by Util.getArgs. Each group that exists and is active has its scheduler
     * alarm removed before the rows are deleted. One placeholder is added per numeric ID, so "3"
     * and "7" give "group_id in (?,?)" with parameters [3, 7]. Errors are logged, and the
     * refreshed group list is returned either way.
     */
    public static Object deleteGroups (String tenantID, String groupIDs) throws Exception
    {
        log.trace ("In deleteGroups...");
        IDataSource db = null;
        
        try {
            db = BillingManager.getBillingDB("");
            StringBuffer sql = new StringBuffer();
            sql.append("group_id in (");
            List<Integer> groupIdParams = new ArrayList<Integer>();
            Vector<String> groups = Util.getArgs(groupIDs);
            int numGroups = groups.size();
            for (int i = 0; i < numGroups; i++) {
                String groupID = groups.elementAt(i).toString();
                BillingGroupObject bgo = BillingGroupObject.getBillingGroupObject(groupID);
                if (bgo != null && bgo.isActive()) {
                    log.debug ("Deactivating group:"+ bgo.getName());                    
                    // A null bill date makes schedulerUpdate fall back to the group's stored bill
                    // date.
                    schedulerUpdate(bgo, null, true, null);
                }                
                try{
                    groupIdParams.add(Integer.valueOf(groupID));
                    if (i > 0) sql.append(",");
                    sql.append("?");
                }
                catch (NumberFormatException e) {
                    log.warn("Invalid group id specified:"+groupID);
                }
            }
            sql.append(")");
            BillingGroupObject.deleteGroups(sql.toString(), groupIdParams);
            db.commit();
        } 
        catch (Exception ex) {
            log.error("Error occured during deleting group. ",ex);
        }     
        return getAllGroupsInfo (tenantID);
    }

    /**
     * args must hold the name and then the domain, in the order of the two placeholders;
     * validParams(args, 2) checks this. Any matching row counts as a duplicate. The answer is the
     * string "true" or "false" under "groupNameExists".
     */
    public Object isGroupNameDuplicate(Vector<?> args) throws Exception {
        
        IDataSource db = null;
        Iterator<?> itr = null;
        StringBuffer sql = new StringBuffer();

        try {
            validParams(args, 2);

            sql.append("select name from ");
            sql.append("usm_billing_group");
            sql.append(" where name= ?" + " and domain = ?");            

            try { 
                db = BillingManager.getBillingDB();
                itr = db.executeQuery(sql.toString(), args);
                db.commit();
            } catch (Exception e) {
                // The rollback runs before rethrowing, so a failed query leaves no open
                // transaction on this source.
                if (db != null) db.rollback();
                log.debug("CBILLGRP094", e);
                throw e;
            }

            Hashtable<String, String> ret = new Hashtable<String, String>();
            if (itr != null && itr.hasNext()) {
               ret.put("groupNameExists", "true");
            } else {
               ret.put("groupNameExists", "false");
            }
            return ret;

        } catch (Exception e) {
            log.debug("CBILLGRP094", e);
            throw e;
        } 
    }   

    /**
     * An empty groupID creates a new group; otherwise the stored group is loaded and overwritten
     * field by field. type, status, interval and daysDueDef go through Integer.parseInt, so a
     * non-numeric value ends as an IncorrectDataException. The start, end and bill dates are read
     * through getDate in the zone from getTimeZone.
     */
    public Object saveGroup (String grpName, String domain, String type,
                             String status, String cycle, String interval,
                             String start, String end, String billd, String daysDueDef,
                             String reportId, String tzCode, String action, String comment, String groupID) throws IncorrectDataException
    {
        IDataSource db = null;
        BillingGroupObject bg = null;
         
        log.trace("In saveGroup...");

        try {
            db = BillingManager.getBillingDB("");         
            // Stays -1 when no group was loaded. It is captured before setAutomaticInvoicing
            // overwrites the old value.
            int previousStatus = -1;

            if (Util.isEmpty(groupID)) {
                bg = new BillingGroupObject();
            } else {
               bg = BillingGroupObject.queryBillingGroupObject (db, null, groupID); 
            }           
            db.commit();            

            // An unknown groupID leaves bg null, and nothing is saved or scheduled.
            if(bg != null) {
                previousStatus = bg.getAutomaticInvoicing();
                TimeZone stz = getTimeZone();
                bg.setName(grpName);
                bg.setDomain(domain);
                bg.setType(Integer.parseInt(type));
                bg.setAutomaticInvoicing(Integer.parseInt(status));
                bg.setBillingCycle (cycle);
                bg.setBillingCycleInterval(Integer.parseInt(interval));
                bg.setPeriodStartDate(getDate(start, stz));
                bg.setPeriodEndDate(getDate(end, stz));
                bg.setBillDate(getDate(billd, stz));
                bg.setDaysDueDefault(Integer.parseInt(daysDueDef));                                       
                bg.setReportDataID(reportId);
                bg.setTimeZoneCode(tzCode);
                bg.setComment(comment);

                // The save is committed before any scheduler call, so the scheduler sees the
                // stored group.
                db.save (bg);
                db.commit();

                // An active group is rescheduled with billd exactly as entered, not the
                // GMT-converted date, and its alarm is kept.
                if (bg.isActive()) {
                   schedulerUpdate(bg, billd, false, null);                 
                }

                // A group whose automatic invoicing was 1 before this save, and which is not
                // active now, has its scheduler alarm deleted.
                if (previousStatus == 1 && bg.isActive() != true) {
                   schedulerUpdate(bg, billd, true, null);                 
                }
            }                
        } catch (Exception ex) {
            log.error("Exception occured in addGroup" + ex.getMessage(),ex);
            throw new IncorrectDataException("Failed to process the request : " + ex.getMessage());
        }

        // Editing an existing group with no action returns the full group list. A new group, or
        // any call with an action, returns the saved group's profile using the ID read from bg
        // after the save.
        if (!Util.isEmpty(groupID) && Util.isEmpty(action)) { 
            return getAllGroupsInfo (domain);
        }
                
        return getGroupProfile(bg.getDomain(), String.valueOf(bg.getGroupID()));
    }

    /**
     * The result starts with an AdditionalInfo object, then the group if groupID is set and found,
     * then the billing configuration. On failure the source is rolled back and a second
     * AdditionalInfo with result 0 is appended. A groupID of "-1" or empty skips the group lookup.
     */
    public Object getGroupProfile (String tenantID, String groupID)
    {
        log.debug ("In getGroupProfile with " + tenantID + " " + groupID);
        Vector<Object> result= new Vector<Object>();
        IDataSource db = null;
        
        try {			
            db = BillingManager.getBillingDB(tenantID);
            Tenant tObj = TenantHelper.getTenant(tenantID);
            String tName = tObj.getTenantName();            

            DBObject info = new DBObject("AdditionalInfo");
            info.put ("domainid", tenantID);
            info.put ("domainname", tName);
            info.put ("result", 1);
            result.add(info);
            // brTime is set to "-1" here, so the configuration branch runs on each call and
            // "billrun_time" reports -1.
            String brTime = "-1";
            log.debug("Configuration billrun_time: " + brTime );
            if (brTime.equalsIgnoreCase("-1") ) { 

                if (!groupID.equalsIgnoreCase("-1") && !Util.isEmpty(groupID)) {
                    log.debug("Getting groupID: " + groupID );
                    BillingGroupObject gobj = BillingGroupObject.queryBillingGroupObject(db, "", groupID);                            
                    if (gobj != null) {
                        result.add(gobj);               
                        String tzStr = gobj.getTimeZoneCode();
                        // The time zone code only decides whether "system_time" is added; the time
                        // is formatted from a fresh CADate without using that zone.
                        if (tzStr != null) {                  
                            CADate now = new CADate();
                            info.put("system_time", now.toString("MM/dd/yyyy HH:mm:ss"));        
                        }        
                    }
                }

                log.debug("Getting billing configuration");
                String confDomain = null;
                // Service providers take the billing configuration from
                // BillingManager.getDomain(); other tenants take it from their parent tenant.
                if (tObj.isServiceProvider()) {
                   confDomain = BillingManager.getDomain();
                } else {
                   confDomain = tObj.getParentTenantID();                                 
                }
                           
                result.add(ContentHelper.getBillingConfiguration(confDomain));       
            }

            info.put("billrun_time", brTime);  
            db.commit();
        } catch (Exception ex) {
            log.error("Exception occured in getGroupProfile" + ex.getMessage(),ex);
            db.rollback();
            DBObject info = new DBObject("AdditionalInfo");		
            info.put ("result", 0);
            result.add(info);
        }


        return result;
    }

    public Object getBillingGroupDefaults (String tenantID, String groupID){
        return getGroupProfile(tenantID, groupID);
    }

    /**
     * The "" key carries the type name "AdditionalInfo". "domainname" is present only when the
     * tenant resolves, and "errorCode" is 0. A non-empty groupID must resolve to a group, or
     * IncorrectDataException is thrown, which in turn fails callers such as getGroupAccounts.
     */
    public static Hashtable<String, Object> getAdditionalInfo (String tenantID, String groupID)throws IncorrectDataException {
        Tenant tObj = TenantHelper.getTenant(tenantID);
        Hashtable<String, Object> nc = new Hashtable<String, Object>();
        nc.put ("", "AdditionalInfo");
        nc.put ("domainid", tenantID);
        if (tObj != null) {
            nc.put ("domainname", tObj.getTenantName());
        }
        nc.put ("errorCode", 0);

        if (groupID != null && groupID.length() > 0) {
            BillingGroupObject bgo = BillingGroupObject.getBillingGroupObject(groupID);
            if (bgo == null) {
                throw new IncorrectDataException("Invalid input data:"+groupID);
            }
            nc.put ("groupid", groupID);
            nc.put ("groupname", bgo.getName());
            nc.put ("type", bgo.getType());
        }

        return nc;
    }

    public Object addAccountsToGroup (String domain, String gid, String accounts) throws Exception
    {
        log.trace ("In addAccountsToGroup...");

        Vector <String> vAccounts= Util.getArgs(accounts);
        
        // Accounts from the split string are linked under the "BILLING" label; the refreshed group
        // list is returned afterwards.
        BillingGroup.addAccounts(gid, "BILLING", vAccounts);  

        return getAllGroupsInfo(domain);
    }

    public Object removeAccountsFromGroup (String domain, String gid, String accounts) throws Exception
    {
        log.trace ("In removeAccountsFromGroup...");
        BillingGroup.removeAccounts (gid, Util.getArgs(accounts));
        return getAllGroupsInfo(domain);
    }

    /**
     * vArgs[0] is the domain and vArgs[1] the group. The base query selects active accounts
     * (status 1) whose tenant path starts with this tenant's path and that are not linked to any
     * billing group. For a tenant with path "/a/b", tenants at "/a/b" and "/a/b/c" both match. A
     * tenant that is not a service provider also excludes its own accounts. The result is the
     * account iterator followed by a table holding the ID query, the domain, the group ID and the
     * group type.
     */
    public Object searchBillGroupAccounts(Vector<?> vArgs) throws Exception
    {          	
        Vector<Object> content = new Vector<Object>();
        Hashtable<String, Object> hGroupInfo = new Hashtable<String, Object>();        
        int iArgSize = vArgs.size();
        Iterator<?> itrRet = null;
        Iterator<?> itr = null;
        int type = -1;

        String domain= (String)vArgs.get(0);       
        String groupID= (String) vArgs.get(1);
        StringBuffer sql = new StringBuffer();
	
        Tenant tenant = TenantHelper.getTenant(domain);		
        if(tenant == null) {
            throw new IncorrectDataException("Invalid input data:"+domain);
		}

        BucketSearch bgbs = new BucketSearch("account", dbHandle());

        sql.setLength(0);
        sql.append("select account_id from ").append("usm_account").append(" ua,");
        sql.append("usm_tenant").append(" ut");
        sql.append(" where ua.tenant_id=ut.tenant_id and ua.status=").append(1);        
        sql.append(" and ut.path like '").append(tenant.getPath()).append("%'");
        if(!tenant.isServiceProvider())
           sql.append(" and ut.tenant_id!='").append(tenant.getTenantID()).append("'");  
        sql.append(" and account_id not in ( select account_no from ");
        sql.append("usm_link_billing_account_group").append(" )");  
        
        BillingGroupObject bgo = BillingGroupObject.getBillingGroupObject(groupID);
        if (bgo == null) {
            throw new IncorrectDataException("Invalid input data:"+groupID);
        }

        if (bgo != null) 
           type = bgo.getType();

	// With nine arguments, index 5 selects the search type and index 6 holds either a raw query or
	// a condition list.
	if (iArgSize == 9) {
			// search arguments without domain and group id
		Vector<?> bsArgs = new Vector<Object>(vArgs.subList(2, vArgs.size()));

		String sType= (String) vArgs.get(5);
		// A "customized" search appends the unescaped query and returns the bare iterator, without
		// the group info table.
		if(sType.equals("customized")) {
			String sQuery= (String) vArgs.get(6);
			sql.append(unEscapeArg(sQuery));
			return bgbs.select(sql.toString(), bsArgs);
		} 
		itr = Util.getArgs((String) vArgs.get(6)).iterator();


		// Each non-empty condition is converted by BucketSearch.dbCondition and joined to the
		// query with " and ".
		while(itr.hasNext()) {
		String sCond = (String) itr.next();
			if(sCond.length() > 0) {
				sql.append(" and ").append(bgbs.dbCondition(Util.getSubArgs(sCond)));
			}  
		}
		// getAccountInfo wraps the ID query as a subselect to fetch account details and tenant
		// names.
		itrRet = bgbs.select(getAccountInfo(sql.toString()), bsArgs);			
	} else {
                // With four arguments, vArgs[3] replaces the base query entirely. The exclusion of
                // accounts already in a group is re-appended to it.
                if (iArgSize == 4) {
                    sql.setLength(0);
                    sql.append(vArgs.get(3)).append(" and account_id not in (");
                    sql.append(" select account_no from ");
                    sql.append("usm_link_billing_account_group").append(" )");
                }
		itrRet = bgbs.select(getAccountInfo(sql.toString()));
        }

	content.add(itrRet);
        // Stores the ID-only query, not the wrapped detail query.
        hGroupInfo.put("sql", sql.toString());
        hGroupInfo.put("domain", domain);
        hGroupInfo.put("groupID", groupID);
        hGroupInfo.put("type", type);

	content.add(hGroupInfo);

        return content;
    }

    /**
     * vArgs[0] is "domain!groupID!folder" split on '!'. Fewer than three tokens makes nextToken
     * throw NoSuchElementException. The result is the criteria iterator followed by a table of the
     * domain and group ID.
     */
    public Vector<Object> getAllGroupCriteria (Vector<?> vArgs) throws Exception
    {
        log.trace ("Getting all criteria");

        StringTokenizer tokens = new StringTokenizer((String)vArgs.elementAt(0), Character.toString('!'));

        String domain = tokens.nextToken();
        String groupID = tokens.nextToken();
        String folder = tokens.nextToken();
        Vector<Object> content = new Vector<Object>();
        Hashtable<String, String> hGroupInfo = new Hashtable<String, String>();

        IDataSource db = BillingManager.getBillingDB("");
        content.add(db.executeQuery(GET_ALL_GROUP_CRITERIA_SQL, folder));
        hGroupInfo.put("domain", domain);
        hGroupInfo.put("groupID", groupID);
        content.add(hGroupInfo);

        return content;
    }

    /**
     * vArgs[0] lists report data IDs separated by '!'. Quotes are doubled and each ID is quoted,
     * so "4!9" gives "report_data_id in ('4', '9')". Nothing is deleted if any listed ID is still
     * referenced by a billing group. The full "Accounting - Invoice Groups" folder listing is
     * returned afterwards.
     */
    public Vector<Iterator<IDataObject>> deleteGroupCriteria (Vector<?> vArgs) throws Exception {

        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB("");
            Vector<Iterator<IDataObject>> result=new Vector<Iterator<IDataObject>>();

            StringBuffer sql = new StringBuffer("report_data_id in ('");

            StringTokenizer accounts = new StringTokenizer((String)vArgs.elementAt(0), Character.toString('!'));
            int count = accounts.countTokens();
            for (int i=0; i<count; ++i) {
                sql.append(accounts.nextToken().replace("'", "''"));
                if (i < count - 1) {
                   sql.append("', '");
                }
            }
            sql.append ("')");

            // The same where clause is reused against usm_billing_group, which also has a
            // report_data_id column.
            if (!isCriteriaUsed(sql.toString(), db)) {
               db.executeUpdate("delete from " + "usm_report_data" + " where " + sql);
            }

            db.commit();
            sql.setLength(0);
            sql.append("select rd.*, bg.report_data_id from ");
            sql.append("usm_report_data").append(" rd left outer join ");
            sql.append("usm_billing_group");
            sql.append(" bg on rd.report_data_id=bg.report_data_id");
            sql.append(" where folder='").append("Accounting - Invoice Groups").append("'");
            result.add(db.executeQuery(sql.toString()));

            return result;
        } 
        catch (Exception ex) {
            log.error("Error occured during deleting criteria. " + ex.getMessage());
            throw new Exception("Failed to process the request : " + ex.getMessage());
        }
    }

    /**
     * code starts at 1 and becomes 0 only when the query runs, the report data saves and, if the
     * group exists, the group's link saves. Running select(query) first means an invalid query
     * aborts before anything is stored. The code reaches the caller as the third element of the
     * getGroupAccounts result.
     */
    public Object createGroupCriteria (String name, String comment, String query, String gid, String domain)throws Exception {

        int code = 1;
        ReportData rd = new ReportData();
        rd.setName (name);
        rd.setComment(comment);
        rd.setFields("account_id");
        rd.setQueryString(query);
        rd.setFolder("Accounting - Invoice Groups");
        rd.setType("query");
        rd.setStatus(1);
        
        try {
            select(query);
            rd.save();

            BillingGroupObject bgo = BillingGroupObject.getBillingGroupObject(gid);
            if (bgo != null) {
               bgo.setReportDataID(rd.getReportDataID());
               bgo.save();
            }
            code = 0;
        } catch (Exception e) {
            log.error("Invalid account query...");
        }

        // setSize(11) fills the Vector with nulls. Without it, set at index 9 or 10 would throw,
        // because capacity does not count as size.
        Vector<Object> args = new Vector<Object>(11);
        args.setSize(11);
        args.set(1, domain);
        args.set(9, gid);
        args.set(10, String.valueOf(code));

        return getGroupAccounts(args);
    }

    private boolean isCriteriaUsed (String sql, IDataSource db) throws Exception {
        Iterator<?> itr = db.queryObjects("usm_billing_group", sql);
        if (itr.hasNext()) return true;
        return false;
    }

    /**
     * Reads the group ID, time zone, cycle and interval from bgo. A null billDate is replaced by
     * the string form of the group's stored bill date. dstID is always passed as null and the
     * fifth argument as false.
     */
    private static void schedulerUpdate(BillingGroupObject bgo, String billDate, boolean deleteAlarm, String userID)throws Exception {

        log.debug ("In schedulerUpdate...  for " + bgo);
        String grpID = null;
        String billingCycle=null;
        int billingCycleInterval=1;

        String tz =null;
        String dstID=null;

        if (bgo != null) {
            grpID = Integer.toString(bgo.getGroupID());       
            tz = bgo.getTimeZoneCode();
            billingCycle=bgo.getBillingCycle ();   
            billingCycleInterval = bgo.getBillingCycleInterval();        
            if (billDate == null) {               
                billDate = bgo.getBillDate().toString();
            }
        }

        AccountManager am = BillingManager.getAccountManager();
        am.updateScheduler(grpID, billingCycle, billingCycleInterval, billDate, false, dstID, tz, deleteAlarm, userID);
    
    }

    /**
     * Reads "MM/dd/yyyy HH:mm:ss" as local time in stz and converts it to a GMT "yyyy/MM/dd
     * HH:mm:ss" string. For example, 10:00:00 in a UTC+2 zone becomes 08:00:00.
     */
    private CADate getDate(String date, TimeZone stz)  throws Exception {
        return new CADate(DateTime.localToGmt (date,  "MM/dd/yyyy HH:mm:ss", stz, "yyyy/MM/dd HH:mm:ss"));
    }

    /**
     * Wraps an account ID query as a subselect, returning each account's label, tenant, opened
     * date, data2 and data3, plus its tenant name.
     */
    private String getAccountInfo(String sql) {
             return "select a.account_id, a.label, a.tenant_id, a.opened_date, a.data2, a.data3, b.tenant_name from usm_account a, usm_tenant b where a.tenant_id = b.tenant_id and a.account_id in (" + sql + ")";
    }
}
