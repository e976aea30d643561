/*
 * Represents a row of usm_billing_group: a billing group's name, domain, static or dynamic type,
 * billing cycle with its period and bill dates, days due, time zone and comment, held in the
 * inherited key/value store under the FLD_ column names. Static members find, list and delete
 * groups through BillingManager's data source. Instance members derive facts from the row: account
 * counts and membership from usm_link_billing_account_group, the time zone name from ca_time_zone,
 * and invoice history from usm_invoice_history. getAccounts builds a paged Search whose criteria
 * depend on the group type, and setRollbackDates moves the three dates back by one billing cycle.
 */
package com.ca.usm.billing;

import com.ca.usm.billing.StatementEngine.SEutil;
import com.ca.usm.common.Search;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.reporting.ReportData;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BillingGroupObject extends BillingObject
{
	/**
	 * Lookup table that getTimeZoneName reads to turn a time zone code into its display name.
	 */
	protected static final String TBL_TIME_ZONE = "ca_time_zone";
	
	protected static final String FLD_GROUP_ID = "group_id";
	protected static final String FLD_NAME = "name";
	protected static final String FLD_DOMAIN = "domain";
	protected static final String FLD_TYPE = "type";
	protected static final String FLD_AUTOMATIC_INVOICING = "automatic_invoicing";
	protected static final String FLD_BILLING_CYCLE = "billing_cycle";
	protected static final String FLD_BILLING_CYCLE_INTERVAL = "billing_cycle_interval";
	/**
	 * The period start and end are kept in the last_invoice_date and billing_cycle_date columns.
	 */
	protected static final String FLD_PERIOD_START_DATE = "last_invoice_date";
	protected static final String FLD_PERIOD_END_DATE = "billing_cycle_date";
	protected static final String FLD_BILL_DATE = "bill_date";
	protected static final String FLD_DAYS_DUE_DEFAULT = "days_due_default";
	protected static final String FLD_REPORT_DATA_ID = "report_data_id";
	protected static final String FLD_TIME_ZONE_CODE = "time_zone_code";
	protected static final String FLD_DST_ID = "dst_id";
	protected static final String FLD_COMMENT = "comments";
	protected static final String FLD_TIME_ZONE_NAME = "name";
	
	//Non-persistent fields
	protected static final String FLD_ACCOUNT_ID = "account_id";
	protected static final String FLD_QUERY_STRING = "query_string";
	protected static final String FLD_FOLDER = "folder";
	
	/**
	 * Type codes compared by isStatic and isDynamic; ST_ACTIVE is what isActive compares
	 * automatic_invoicing against.
	 */
	public static final int TY_STATIC = 0;
	public static final int TY_DYNAMIC = 1;
	public static final int ST_DEFAULT = -1;
	public static final int ST_INACTIVE = 0;
	public static final int ST_ACTIVE = 1;
	
	public static final String CRITERIA_FIELDS = "account_id";
	public static final String CRITERIA_FOLDER = "Accounting - Invoice Groups";
	public static final String IGNORE_GROUPS = "-1";
	
	/**
	 * Replaced by getAccounts with the named search on each call; getSearchObject returns
	 * whichever Search is current.
	 */
	private Search m_search = new Search();
	
    private static final Log log = LogFactory.getLog(BillingGroupObject.class);
	/**
	 * Base select over accounts and tenant extensions; the criteria built in getAccounts supply
	 * the join condition between them.
	 */
	private static final String SELECT_BILL_GROUP_ACCT_QRY = "select"+" ua.account_id, ua.status, ua.label, "
	+ "ua.tenant_id, ua.opened_date, ua.closed_date, ute.tenant_name " + "as tenantname " + "from " + "usm_account"
	+ " ua, " + "usm_tenant_ext" + " ute ";

	/**
	 * Used by accountExists to test whether a given account is linked to this group.
	 */
	private static final String ACCOUNT_EXISTS_SQL = "select * from " + 
	"usm_link_billing_account_group"
	+ " where " + "group_id" +"=? and " +  "account_no" +"=?";

	
	
    public BillingGroupObject() {
        super("usm_billing_group");
    }
    
  
    
    public String[] getPrimaryKeys()
    {
    	String[] keys={FLD_GROUP_ID};
    	return keys;
    }
	
	public void setGroupID(int groupID)
	{
		put(FLD_GROUP_ID, Integer.valueOf(groupID));
	}
	public void setName(String name)
	{
		put(FLD_NAME, name);
	}
	public void setDomain(String domain)
	{
		put(FLD_DOMAIN, domain);
	}
	public void setType(int type)
	{
		put(FLD_TYPE, type);
	}
	public void setAutomaticInvoicing(int status)
	{
		put(FLD_AUTOMATIC_INVOICING, status);
	}
	public void setBillingCycle(String cycle)
	{
		put(FLD_BILLING_CYCLE, cycle);
	}
	public void setBillingCycleInterval(int interval)
	{
		put(FLD_BILLING_CYCLE_INTERVAL, interval);
	}
	public void setPeriodStartDate(CADate sDate)
	{
		put(FLD_PERIOD_START_DATE, sDate);
	}
	public void setPeriodEndDate(CADate eDate)
	{
		put(FLD_PERIOD_END_DATE, eDate);
	}
	public void setBillDate(CADate bDate)
	{
		put(FLD_BILL_DATE, bDate);
	}
	public void setDaysDueDefault(int ddd)
	{
		put(FLD_DAYS_DUE_DEFAULT, ddd);
	}
    public void setReportDataID(String rdid)
    {
        // An empty id is stored as null rather than as empty text.
        if(rdid.length() == 0)
            rdid = null;
    	put(FLD_REPORT_DATA_ID, rdid);
    }
    public void setTimeZoneCode(String tzCode)
    {
    	put(FLD_TIME_ZONE_CODE, tzCode);
    }
    public void setComment(String comment)
    {
    	put(FLD_COMMENT, comment);
    }
	
    public int getGroupID()
    {
    	return getInteger(FLD_GROUP_ID);
    }
    public String getName()
    {
    	return getString(FLD_NAME);
    }
    public String getDomain()
    {
    	return getString(FLD_DOMAIN);
    }
    public int getType()
    {
    	return getInteger(FLD_TYPE);
    }
    public int getAutomaticInvoicing()
    {
    	return getInteger(FLD_AUTOMATIC_INVOICING);
    }
    public String getBillingCycle()
    {
    	return getString(FLD_BILLING_CYCLE);
    }
    public int getBillingCycleInterval()
    {
    	return getInteger(FLD_BILLING_CYCLE_INTERVAL);
    }
    public CADate getPeriodStartDate()
    {
    	return getDate(FLD_PERIOD_START_DATE);
    }
    public CADate getPeriodEndDate()
    {
    	return getDate(FLD_PERIOD_END_DATE);
    }
    public CADate getBillDate()
    {
    	return getDate(FLD_BILL_DATE);
    }
    public int getDaysDueDefault()
    {
    	return getInteger(FLD_DAYS_DUE_DEFAULT);
    }
    public String getReportDataID()
    {
        return getString(FLD_REPORT_DATA_ID);
    }
    public String getListCriteriaName()
    {
        // Resolves the stored report id to its report and returns that report's name, or null when
        // no report is found.
        ReportData rd = ReportData.getReportData(getReportDataID());
        return (rd == null? null : rd.getName());
    }
    public String getTimeZoneCode()
    {
    	return getString(FLD_TIME_ZONE_CODE);
    }
    
    public String getTimeZoneName() 
    {
    	String timeZone = null;
    	try
    	{
    		CommonDB db = CommonDB.getDB();
    		StringBuffer sql = new StringBuffer("select ");
    		sql.append(FLD_TIME_ZONE_NAME).append(" from ");
    		sql.append(TBL_TIME_ZONE).append(" where ");
    		sql.append(FLD_TIME_ZONE_CODE);
    		String tzCode = getTimeZoneCode();
    		// Single quotes in the code are doubled before the value is inlined; a null code
    		// yields the literal text 'null' in the condition.
    		sql.append(" = '"+(tzCode == null ? null : tzCode.replace("'", "''"))+"'");
    		
    		Iterator<?> iter = db.executeQuery(sql.toString());
    		// If several rows match, the name from the last row is kept; any error is logged and
    		// null is returned.
    		while(iter.hasNext())
    		{
    			DBObject obj = (DBObject)iter.next();
    			timeZone = obj.getString(FLD_TIME_ZONE_NAME);
    		}
    	}catch(Exception e)
    	{
    		log.error("BGOBJCT050", e);
    	}
    	return timeZone;
    }
    
    public TimeZone getTimeZone()
    {
    	TimeZone tz = null;
        String timeZoneStr = getTimeZoneCode();
        // Without a code on the group this returns null and logs nothing.
        if(timeZoneStr != null)
        {
        	log.debug("Using timezone from Billing Group: "+timeZoneStr );
        	tz = CADate.getTimeZone(timeZoneStr);
        }
    	return tz;
    }
    public String getComment()
    {
    	return getString(FLD_COMMENT);
    }
	
    public static BillingGroupObject getBillingGroupObject(String groupID)
	{
		BillingGroupObject groupObj = null;
		try
        {
   			IDataSource db = BillingManager.getBillingDB("");
   			// Loads the group row by its id; any failure is logged and reported as null.
   			groupObj = (BillingGroupObject)db.getObject("usm_billing_group", groupID);
   			return groupObj;
        }
        catch(Exception ex)
        {
    		log.error("Error retrieving BillingGroupObject groupID:"+ groupID, ex);
        	return null;
        }

	}
    
	public Search getSearchObject() throws Exception
	{
	    return m_search;
	}
	
	//search engine to populate potential account
	public Iterator<?> getAccounts(Vector<?> searchArgs) throws Exception {
		log.trace("Getting Associated Accounts....");
		Iterator<?> itrRet = null;
	
		IDataSource dbHandle = CommonDB.getDB();
		// Each call loads the invoice_bill_group search definition, discarding the previous search
		// state.
		m_search = Search.getSearch("invoice_bill_group");
		try
		{
			StringBuilder sql = new StringBuilder(SELECT_BILL_GROUP_ACCT_QRY);
			StringBuilder cr = new StringBuilder("ua.tenant_id = ute.tenant_id");
				
			// Static groups list their linked accounts, giving criteria such as "(ua.tenant_id =
			// ute.tenant_id) and (bg.group_id = 7 and bg.account_no = ua.account_id)".
			if(isStatic())
			{
				sql.append(", ").append("usm_link_billing_account_group").append(" bg");
				cr.insert(0, "(").append(") and ")
				  .append(" (bg.group_id = " + getGroupID() + " and bg.account_no = ua.account_id)");
			}//If the billing profile is dynamic grab the accounts that fall into simple query criteria
			else
			{
				// Dynamic groups take accounts returned by the report's query string; without a
				// report the list becomes "in (null)", which matches no account.
				ReportData criteria = ReportData.getReportData(getReportDataID());
				if(criteria!=null)
					cr.insert(0, "(").append(") and ")
					  .append("(ua.account_id in (").append(criteria.getQueryString());  
					  
				else
					cr.insert(0, "(").append(") and ")
					  .append("(ua.account_id in (null");   
							
				// Dynamic groups also exclude every account already linked to any group.
				cr.append(") and ua.account_id not in (select account_no from ")
				.append("usm_link_billing_account_group")
				.append("))");
			}
			m_search.setSql(sql.toString());
			m_search.setCriteria(cr.toString());
			// searchArgs positions 2 to 5 are optional: bucket size, which falls back to the
			// search default when it cannot be parsed, then bucket number, search type and a
			// filter string; positions 0 and 1 are not read here.
			if(searchArgs.size()>2)
			{
				int iBucketSize = m_search.getBucketSize();
				try{
					iBucketSize = Integer.parseInt((String)searchArgs.elementAt(2));
				}catch(Exception ex)
				{
					log.debug("Default Bucket Size:"+iBucketSize);
				}
				m_search.setBucketSize(iBucketSize);
			}
			if(searchArgs.size() > 3 && !((String)searchArgs.elementAt(3)).isEmpty())
				m_search.setBucketNum(Integer.parseInt((String)searchArgs.elementAt(3)));
			if(searchArgs.size() > 4 && !((String)searchArgs.elementAt(4)).isEmpty())
				m_search.put("searchtype", searchArgs.elementAt(4));
			if(searchArgs.size() > 5 && !((String)searchArgs.elementAt(5)).isEmpty())
			{
				Vector<String> searchFilter = Util.getArgs((String)searchArgs.elementAt(5));
				m_search.setFilter(searchFilter);
				m_search.put("query", searchArgs.elementAt(5));
			}
			itrRet = m_search.select(dbHandle, "", new ArrayList() );
        }
        catch(Exception ex)
        {
        	log.error("Error occured getting group accounts."+ ex.getMessage());
        	throw ex;
        }
		return itrRet;
	}	
	/**
	 * Removes the link rows first and then the group rows, applying the same where fragment and
	 * ids to both; failures are logged, not thrown.
	 */
	public static void deleteGroups(String sql, List<Integer> groupIds) {
		IDataSource db = null;
		try
		{
			db = BillingManager.getBillingDB("");
			BillingGroup.deleteGroups(sql.toString(), groupIds);
			db.executeUpdate("delete from usm_billing_group where "+sql, groupIds);
		}
		catch(Exception ex)
		{
			log.error("Error occured during deleting group objects."+ ex.getMessage());
		}
	}
	
	public static BillingGroupObject queryBillingGroupObject(IDataSource db, String domain, String gid) 
		throws Exception 
	{
		// A null domain is treated as empty, and a data source is fetched for that domain only
		// when the caller passes none.
		if(domain == null)
			domain = "";
		
		BillingGroupObject groupObj = null;
		if(db == null) 
			db = BillingManager.getBillingDB(domain);

		Object[] key = { gid };
		groupObj = (BillingGroupObject)db.getObject("usm_billing_group", key);				
		
		return groupObj;
	}
	
	/**
	 * Counts the group's link rows and returns the total as text; the group id is an int, so it is
	 * appended directly to the SQL.
	 */
	public String getListCount()throws Exception
	{
		BillingDB db = null;
		db = BillingManager.getBillingDB("");
		
		StringBuffer sql = new StringBuffer();
		sql.append("select count(*) as total from ");
		sql.append("usm_link_billing_account_group");			
		sql.append(" where group_id = ")
			.append(getGroupID());
		Iterator<?> iCount = db.executeQuery(sql.toString());
		DBObject oCount=(DBObject)iCount.next();
		return oCount.getString("total");
	}
	
	/**
	 * Lists the groups whose domain equals tenantID.
	 */
	public static Object getAllGroups(String tenantID,String type, IDataSource db) throws Exception {
			return db.queryObjects("usm_billing_group", "domain=?", Arrays.asList(tenantID));
	}
	
	
	public boolean isDynamic()
	{
		return (getType()==TY_DYNAMIC);
	}
	public boolean isStatic()
	{
		return (getType()==TY_STATIC);
	}
	public boolean isActive()
	{
		return (getAutomaticInvoicing()==ST_ACTIVE);
	}
	/**
	 * Counts as history any invoice for this group's name and domain whose status is neither 0 nor
	 * 4.
	 */
	public boolean hasInvoiceHistory()throws Exception
	{
		boolean hasHistory = false;
		BillingDB db = null;
  	  	db = BillingManager.getBillingDB("");
  	  	
  	  	String sql = "select * from usm_invoice_history where status not in (0,4)"
					 + " and group_name=?"
					 + " and domain=?";
  	  	Iterator<?> itr = db.executeQuery(sql, Arrays.asList(new Object[]{getName(), getDomain()}));
  	  	if(itr.hasNext())
  	  		hasHistory = true;
		
		return hasHistory;
	}

	/**
	 * Fields are joined with commas, or * is used when none are given; whereExp follows where as
	 * written and subs bind its placeholders.
	 */
	public static Iterator<?> query(Vector<?> fields, String whereExp, List<Object> subs) throws Exception{
	    Iterator<?> iter = null;
	    BillingDB db = BillingManager.getBillingDB("");
	    if(whereExp == null) whereExp = "";
	    StringBuffer flds = new StringBuffer();
	    if(fields == null || fields.size() == 0) {
	        flds.append("* ");
	    } else {
	        Enumeration<?> e;
			boolean first = true;
	        for(e = fields.elements(); e.hasMoreElements(); ) {
	            if(!first) flds.append(", ");
	            flds.append(e.nextElement());
	            first = false;
	        }
	    }
	    String sql = new StringBuilder("select ")
	    	.append(flds.toString())
	    	.append(" from ")
	    	.append("usm_billing_group")
	    	.append(" where ")
	    	.append(whereExp)
	    	.toString();
	    iter = db.executeQuery(sql, subs);
	    return iter;
	}	
	
	public static Iterator<?> queryBillingGroups( String whereExp, List<Object> subs) throws Exception{
	    return query(null, whereExp, subs);
	}
	public static Iterator<?> queryGroupsByDomain(String domain) throws Exception{
		return queryBillingGroups("domain=?", Arrays.asList(new Object[]{domain}));
		}	
    /**
     * Static groups report their account count, and dynamic groups report the name of their
     * criteria report.
     */
    public String getAcntListInfo() throws Exception {
        if(isStatic()) {
            return getListCount();
        } else {
            return getListCriteriaName();
        }
    }
    /**
     * True when at least one link row matches this group and account.
     */
    public boolean accountExists(String accountID) throws Exception {
        BillingDB db = null;
        db = BillingManager.getBillingDB("");
        Iterator<?> iCount = db.executeQuery(ACCOUNT_EXISTS_SQL, new Object[] {getGroupID(), accountID});
        db.commit();
        if (iCount.hasNext()) 
            return true;
        else 
            return false;
    }

	/**
	 * Returns the first group matching both name and domain, or null when there is none.
	 */
	public static BillingGroupObject getBillingGroupByName(String name, String domain)  throws Exception{
		BillingGroupObject bgo=null;
		
		Iterator<?> itr = queryBillingGroups("name=? and domain = ?", Arrays.asList(new Object[]{name, domain}));
		if(itr.hasNext())
			bgo = (BillingGroupObject)itr.next();
		return bgo;
	}
	
	/**
	 * Each of the three dates is replaced by a copy shifted through addNew with the cycle's first
	 * element and its negated second element; a missing date would throw.
	 */
	public void setRollbackDates() throws Exception{
    	int[] bcInfo = SEutil.convertBillingCycleInfo(this.getBillingCycle(), -1, this.getBillingCycleInterval());
    	CADate startDate = this.getPeriodStartDate();
    	CADate endDate = this.getPeriodEndDate();
    	CADate billDate = this.getBillDate();
    	this.setPeriodStartDate(startDate.addNew(bcInfo[0], -bcInfo[1]));
    	this.setPeriodEndDate(endDate.addNew(bcInfo[0], -bcInfo[1]));
    	this.setBillDate(billDate.addNew(bcInfo[0], -bcInfo[1]));
    }
}
