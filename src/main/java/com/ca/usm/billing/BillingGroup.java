/*
 * Maps a row of usm_link_billing_account_group, which links an account number to a billing group
 * under a type, and offers static helpers that act on that table and, through
 * updateBillingProfiles, on usm_billing_account. Instances keep group_id, account_no and type in
 * the inherited key/value store, and prePersist checks them before the parent persists the row.
 * Each static helper fetches the billing data source from BillingManager with an empty domain and
 * runs its own SQL. addAccounts and removeAccounts commit their own changes, while deleteGroup and
 * deleteGroups log failures instead of rethrowing them.
 */
package com.ca.usm.billing;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BillingGroup extends BillingObject
{
	public static final int AT_UPDATE_BILLINGPROFILE = 0;
	public static final String BILLING_TYPE = "BILLING";
    
    private static final Log log = LogFactory.getLog(BillingGroup.class);

	private static final String ADD_ACCOUNTS_SQL = "insert into "
		+ "usm_link_billing_account_group"
		+ " (" 
		+ "group_id" 
		+ ", " 
		+ "type"
		+ ", " 
		+ "account_no" 
		+ ") values (?,?,?)";

	private static final String REMOVE_ACCOUNT_SQL = "DELETE" + " FROM " 
		+ "usm_link_billing_account_group" + " where " + "group_id"+"=? and " + "account_no"+"=?";
	
    public BillingGroup() {
        super("usm_link_billing_account_group");
    }

    public BillingGroup(int groupID, String accountNo) {
    	super("usm_link_billing_account_group");
    	setGroupID(groupID);
    	setAccountNo(accountNo);
    }

    public BillingGroup(int groupID, String accountNo, String type) {
        super("usm_link_billing_account_group");
        setGroupID(groupID);
        setAccountNo(accountNo);
        setType(type);
    }

    /**
     * A link row is identified by the pair of group and account, so the same account number can
     * appear under different groups.
     */
    public String[] getPrimaryKeys()
    {
    	String[] keys={"group_id","account_no"};
    	return keys;
    }
    public void setGroupID(int groupID)
    {
    	put("group_id", Integer.valueOf(groupID));
    }
    public void setAccountNo(String accountNo)
    {
    	put("account_no", accountNo);
    }
        
    public void setType(String type) {
        put("type", type);
    }
   
    /**
     * Reads the id back as text through getString, even though setGroupID stores an Integer.
     */
    public String getGroupID()
    {
    	return getString("group_id");
    }

    public String getAccountNo()
    {
    	return getString("account_no");
    }
    
    public String getType() {
    	return getString("type");
    }

    
    @Override
	protected IDataObject prePersist() throws Exception
	{
		// A row lacking either key column is rejected with InvalidObjectException before the
		// parent's prePersist runs.
		if(getGroupID().length()==0)
			throw new InvalidObjectException("Group ID is empty");
		if(getAccountNo().length() == 0)
			throw new InvalidObjectException("Account number is empty");

		return super.prePersist();
	}
	//Remove entries for group deleted
	public static void deleteGroup(String groupID) throws Exception {
		IDataSource db = null;
		try
		{
			db = BillingManager.getBillingDB("");
			String sql1 = "delete from " + "usm_link_billing_account_group" +" where "
					+"group_id" +" = ?";
			db.executeUpdate(sql1, Arrays.asList(groupID));
		}
		catch(Exception ex)
		{	
			log.error("Error occured during deleting group: " + groupID +". "+ ex.getMessage());
		}
		
	}
	//Remove entries for groups deleted
	public static void deleteGroups(String sql, List<Integer> groupIds ) throws Exception {
		IDataSource db = null;
		try
		{
			db = BillingManager.getBillingDB("");
			String sql2 = "delete from " + "usm_link_billing_account_group" +" where "
					+ sql;
			db.executeUpdate(sql2, groupIds);
		}
		catch(Exception ex)
		{
			log.error("Error occured during deleting groups."+ ex.getMessage());
		}
	}
	public static boolean isExist(String groupID) throws Exception{
		BillingDB db = BillingManager.getBillingDB("");
 		StringBuffer sql = new StringBuffer(); 
		sql.append("select count(*)"
				+ " from ")
				.append("usm_link_billing_account_group")
				.append(" where group_id=?");
		Iterator<?> iter = db.executeQuery(sql.toString(), new Object[] {groupID});
		if(iter.hasNext())
			return true;
		else
			return false;
	}
	
	//Static method (action)
	public static void doAction(int actionType, String groupID, Properties values) throws Exception {
		// Dispatches on the action code; codes other than AT_UPDATE_BILLINGPROFILE fall through
		// and do nothing.
		switch (actionType)
		{
			case AT_UPDATE_BILLINGPROFILE:	updateBillingProfiles(groupID, values); break;
		}	
	}
	
	public static void updateBillingProfiles(String groupID, Properties values) throws Exception{
		// An empty property set means there is nothing to update, so no query is run.
		if(values.size() == 0) return;
		Iterator<?> i;
 		StringBuffer sql = new StringBuffer("select account_no from "); 
		sql.append("usm_link_billing_account_group");
		BillingDB db = BillingManager.getBillingDB("");
		// With a null groupID the account numbers come from every group link, so the later update
		// reaches all linked accounts.
		if(groupID != null) {
			sql.append(" where group_id=?");
			i = db.executeQuery(sql.toString(), new Object[] {groupID});
		}
		else
			i = db.executeQuery(sql.toString());

	    // Date values are read in the time zone named by ICANREG.ictimezone before being converted
	    // to GMT.
	    String ictimezone = (String)values.get("ICANREG.ictimezone");
	    TimeZone tz = CADate.getTimeZone(ictimezone);		

		boolean first = true;
		List<Object> setValues = new ArrayList<Object>();
		// Keys and values are walked by two iterators in step, pairing each name with the value at
		// the same position.
		Iterator<?> fi = values.keySet().iterator();
		Iterator<?> vi = values.values().iterator();
		sql = new StringBuffer("update "+"usm_billing_account"+" set ");		
		while(fi.hasNext()){
			String propName = (String)fi.next();
			String propVal = (String)vi.next();
			// Only ICANBILL properties become columns, and the modified flag among them is
			// skipped.
			if(!propName.startsWith("ICANBILL") || propName.equalsIgnoreCase("ICANBILL.modified.flag")) continue;
			// Keeps the text after the last dot in both name and value, e.g.
			// "ICANBILL.x.bill_date" becomes "bill_date"; text without a dot is kept whole because
			// lastIndexOf returns -1.
			int index = propName.lastIndexOf(".");
			propName = propName.substring(index+1);
			index = propVal.lastIndexOf(".");
			propVal = propVal.substring(index+1);
			// Column names are placed into the SQL text itself, so a name holding anything besides
			// letters, digits and underscores is logged and left out.
			if(!isColumnName(propName)) {
				log.error("Invalid billing property: " + propName);
				continue;
			}
			if(first) first = false;
			else sql.append(", ");
			sql.append(propName).append("=");
			if(propName.equalsIgnoreCase("billing_cycle"))
			{
				sql.append("?");
				setValues.add(propVal);
			}
			// set date values
			else if(propName.equalsIgnoreCase("bill_date") || 
					   propName.equalsIgnoreCase("billing_cycle_date") ||
					   propName.equalsIgnoreCase("last_invoice_date")
					)
			
			{
				// Parses values such as "03/15/2024 10:30:00" in the caller's zone, then shifts
				// them to GMT; the data source renders the date as an inline SQL expression
				// instead of a parameter.
				CADate date = new CADate(propVal, "MM/dd/yyyy HH:mm:ss", tz);
				date.setTimeZone(CADate.GMT);
				
				sql.append(db.getQueryExpr(date));			
 			}
			else
			{
				sql.append("?");
				setValues.add(propVal);
			}
		}
		// Only accounts whose status is 1 or 2 are updated, and the statement is left open at
		// "account_no in (" for the batches below.
		sql.append(" where status in ( ");
		sql.append(1).append(" , ")
		   .append(2);
		sql.append(" ) and account_no in (");
		String query = sql.toString();
		// Each batch starts from a copy of the SET parameters and then appends its account numbers
		// for the in list.
		List<Object> params = new ArrayList<Object>(setValues);
		int count = 0;
		while(i.hasNext()){
			// Flushes once 21 numbers are listed, so 45 accounts run as statements of 21, 21 and
			// 3; sql and params are then rebuilt from query and setValues.
			if(count>20){
				db.executeUpdate(sql.append(")").toString(), params);
				sql = new StringBuffer(query);
				params = new ArrayList<Object>(setValues);
				count = 0;
			}
			// Takes the first column of each row, which is the selected account_no.
			String accNo = ((IDataObject)i.next()).values().next().toString();
			if(count>0) sql.append(", ");
			sql.append("?");
			params.add(accNo);
			count++;
		}
		// Runs the last partial batch; when no accounts were found no update is issued at all.
		if(count>0) db.executeUpdate(sql.append(")").toString(), params);
	}

	/**
	 * Accepts only non-empty names made solely of letters, digits and underscores, e.g.
	 * "bill_date" passes and "bill date" fails.
	 */
	private static boolean isColumnName(String name) {
		if(name.length() == 0) return false;
		for(int k = 0; k < name.length(); k++) {
			char c = name.charAt(k);
			if(!Character.isLetterOrDigit(c) && c != '_') return false;
		}
		return true;
	}
	
	public static void addAccounts(String groupID, String type,
			Vector<?> accounts) throws Exception {

		log.debug("Adding accounts to group:" + groupID);		
		// A missing group id or an empty account list returns without touching the database.
		if (groupID == null || groupID.length() <= 0 || accounts == null || accounts.isEmpty()) {
			return;
		}

		if (type == null) {
			type = "";
		}
		
		IDataSource db = BillingManager.getBillingDB("");
		for (int i = 0; i < accounts.size(); i++) {
			String accNo = accounts.elementAt(i).toString();
			// Each link is inserted and committed on its own, so a failure midway leaves the
			// earlier inserts committed.
			db.executeUpdate(ADD_ACCOUNTS_SQL, Arrays.asList(groupID, type, accNo));
			db.commit();
		}
	}
	
	public static void removeAccounts(String groupID, Vector<?> accounts) throws
    Exception {

 		// Logs and stops when isExist reports no group or the account list is null or empty.
 		if(!isExist(groupID) || accounts ==null ||accounts.isEmpty() )
 		{
 			log.error("Error Group with ID="+groupID+" does not exist" );
 			return;
 		}
 		log.debug("Removing accounts from group:" + groupID);
        IDataSource db = BillingManager.getBillingDB("");
        // Builds one (group_id, account_no) parameter list per account so all deletes go through a
        // single batch call; elements become text through String.valueOf.
        List<List<?>> deletes = new ArrayList<List<?>>(accounts.size());
        
        int numAcnt = accounts.size();
        for(int i=0;i<numAcnt;i++)
        deletes.add(Arrays.asList(groupID   // group_id
            , String.valueOf(accounts.elementAt(i)) // account_no
            ));
       if(numAcnt>0) { // batch update
            db.executeBatchUpdate(REMOVE_ACCOUNT_SQL, deletes.toArray(new List[deletes.size()]));
            }
       db.commit();
    }	
}
