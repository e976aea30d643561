package com.ca.usm.billing.Planning;

import com.ca.usm.billing.BillingObject;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 	PlanData is the data object for the Planning data, enabling serialization
 *		of the planning artifacts to and from the database.
 *	
 *		PlanData maps to the table usm_plan_data.
 *
 */
public class PlanData extends BillingObject
{
	/**
	 * Column names of usm_plan_data. Every one except numeric_1 is part of the key returned by
	 * getPrimaryKeys.
	 */
	private final static Log log = LogFactory.getLog(PlanData.class);
	
	protected static final String		FLD_TYPE			= "type";
	protected static final String		FLD_FP_ID			= "fp_id";
	protected static final String		FLD_PS_ID			= "ps_id";
	protected static final String		FLD_CP_ID			= "cp_id";
	protected static final String		FLD_ITEM_ID			= "item_id";
	protected static final String		FLD_NUMERIC_1		= "numeric_1";
	protected static final String		FLD_DOMAIN			= "domain";
	
	public static final String			MONTHLY				= "Monthly";
	public static final String			QUARTERLY			= "Quarterly";
	public static final String			YEARLY				= "Yearly";
	
	public static final int				DT_TRANSIENT		= -1;
	public static final int				DT_POOL_DATA		= 0;
	public static final int				DT_OBJECT_DATA		= 1;
	
	/**
	 * Placed by createKey between the key built so far and appendKey.
	 */
	public static final String			ID_DELIM			= "_";
	
    /**
     * Matches on every key column. Values bind in the order type, fp_id, ps_id, cp_id, item_id,
     * domain, so callers must pass them in that order.
     */
    private static final String QUERY_PLAN_DATA_SQL =
        "select * from usm_plan_data where " +
        "type=? and fp_id=? and ps_id=? and cp_id=? and item_id=? and domain=?";
    
    /**
     * Constructs an empty PlanData object
     * 
     * 
     */
	public PlanData() 
	{
		super("usm_plan_data");
	}
	
	
	/**
	 * Constructs a PlanData object limited to properties of the object
	 * 
	 * @param type		-- type of plan data
	 * @param domain	-- domain of the data
	 * 
	 */
	public PlanData(int type, String domain)
	{
		super("usm_plan_data");
		// Every key column gets a value so that the object can be saved or matched by its full
		// key. addData overwrites all of them before saving.
		put(FLD_TYPE, type);
		put(FLD_FP_ID, -1);				// indicates no fiscal period
		put(FLD_PS_ID, -1);				// indicates no planning set
		put(FLD_CP_ID, -1);				// indicates no cost pool
		put(FLD_ITEM_ID, -1);			// indicates no item 
		put(FLD_NUMERIC_1, 0.0);
		put(FLD_DOMAIN, domain);
	}
	
	
	
	
	/**
	 * Constructs a PlanData object
	 * 
	 * @param type		-- type of plan data
	 * @param iid		-- the id of the data point
	 * @param fpid		-- the fiscal period id
	 * @param psid		-- the planning set id
	 * @param cpid		-- the cost pool  id
	 * @param n			-- the value of the data
	 * @param domain	-- domain of the data
	 * 
	 */
	public PlanData(int type, int iid, int fpid, int psid, int cpid, double n, String domain)
	{
		super("usm_plan_data");
		put(FLD_TYPE, type);
		put(FLD_FP_ID, fpid);
		put(FLD_PS_ID, psid);
		put(FLD_CP_ID, cpid);
		put(FLD_ITEM_ID, iid);
		put(FLD_NUMERIC_1, n);
		put(FLD_DOMAIN, domain);
	}
	
	
	
	

	/**
	 * Returns a clone of the object.
	 * 
	 * @return a clone of the object
	 */
	@Override
	public Object clone()
	{
		// The item id is read before cloning and put onto the copy. This way the copy's item_id
		// always equals this object's, whatever the base clone does with that field.
		int id = getInteger(FLD_ITEM_ID);
		PlanData pd = (PlanData) super.clone();
		pd.put(FLD_ITEM_ID, id);
		return pd;
	}
	
	
	
	
	/**
	 * Returns the list of keys identifying the object
	 */
	@Override
	public String[] getPrimaryKeys()
	{
		// Same columns and order as the parameters of QUERY_PLAN_DATA_SQL.
		String[] keys = {FLD_TYPE, FLD_FP_ID, FLD_PS_ID, FLD_CP_ID, FLD_ITEM_ID, FLD_DOMAIN};
		return keys;
	}
	
	
	
	
	
	/**
	 * Sets the type field
	 *
	 * @param type		the type field
	 * 
	 */
	public void setType(int type)
	{
		put(FLD_TYPE, type);
	}
	
	
	
	
	/**
	 * Sets the fiscal period id field
	 *
	 * @param fpid		the fiscal period id field
	 * 
	 */
	public void setFiscalPeriodID(int fpid)
	{
		put(FLD_FP_ID, fpid);
	}
	
	
	
	
	
	/**
	 * Sets the Planning Set id field
	 *
	 * @param psid		the Planning Set id field
	 * 
	 */
	public void setPlanningSetID(int psid)
	{
		put(FLD_PS_ID, psid);
	}
	
	
	
	
	
	/**
	 * Sets the Cost Pool id field
	 *
	 * @param cpid		the Cost Pool id field
	 * 
	 */
	public void setCostPoolID(int cpid)
	{
		put(FLD_CP_ID, cpid);
	}
	
	
	
	
	
	/**
	 * Sets the object id field
	 *
	 * @param iid		the object id field
	 * 
	 */
	public void setItemID(int iid)
	{
		put(FLD_ITEM_ID, iid);
	}
	

	
	
	
	
	/**
	 * Sets the value field
	 *
	 * @param n		the value field
	 * 
	 */
	public void setNumeric1(double n)
	{
		put(FLD_NUMERIC_1, n);
	}

	
	
	
	/**
	 * Sets the domain field
	 *
	 * @param domain -- the domain
	 * 
	 */
	public void setDomain(String domain)
	{
		put(FLD_DOMAIN, domain);
	}
	
	
	
	
	
	/**
	 * Gets the type field
	 * 
	 * @return the type field
	 */
	public int getType()
	{
		return getInteger(FLD_TYPE);
	}
	
	
	
	
	
	/**
	 * Gets the fiscal period id field
	 * 
	 * @return the fiscal period id field
	 */
	public int getFiscalPeriodID()
	{
		return getInteger(FLD_FP_ID);
	}
	
	
	
	
	
	/**
	 * Gets the Planning Set id field
	 * 
	 * @return the Planning Set id field
	 */
	public int getPlanningSetID()
	{
		return getInteger(FLD_PS_ID);
	}
	
	
	
	
	
	/**
	 * Gets the Cost Pool id field
	 * 
	 * @return the Cost Pool id field
	 */
	public int getCostPoolID()
	{
		return getInteger(FLD_CP_ID);
	}
	

	
	
	
	/**
	 * Gets the object id field
	 * 
	 * @return the object id field
	 */
	public int getItemID()
	{
		return getInteger(FLD_ITEM_ID);
	}
	
	
	
	
	
	/**
	 * Gets the value field
	 * 
	 * @return the value field
	 */
	public double getNumeric1()
	{
		return getDouble(FLD_NUMERIC_1);
	}

	
	
	
	/**
	 * Gets the Domain field
	 * 
	 * @return the domain field
	 */
	public String getDomain()
	{
		return getString(FLD_DOMAIN);
	}

	
	
	
    /**
     * Queries Plan Data both pool and non-pool 
     * using a supplied query string 
     * 
     * @param db		-- the data source
     * @param sql		-- the query constraints
     * 
     * @return an iterator of PlanData objects
     * 
     */
    public static Iterator<?> queryPlanData(IDataSource db, String sql) throws Exception
    {
    	// The text is used as is as the query constraint, so string values in it must already be
    	// rendered as query literals, for example with getQueryExpr.
    	return db.queryObjects("usm_plan_data", sql);
    }
   
    
    
    
    /**
     * Queries Plan Data both pool and non-pool 
     * by data type and domain 
     * 
     * @param db		-- the data source
     * @param domain	-- the domain
     * @param dataType	-- the type of data
     * 
     * @return an iterator of PlanData objects
     * 
     */
	public static Iterator<?> queryPlanData(IDataSource db, String domain, int dataType) throws Exception
	{
    	StringBuffer sql = new StringBuffer();
    	
    	// build the query
    	sql.append("type=").append(dataType);
    	// The domain goes through getQueryExpr to become a literal, while the int type is appended
    	// directly, giving for example "type=1 and domain=<expr>".
    	sql.append(" and domain=").append(db.getQueryExpr(domain));
    	
    	// Return the list of matching objects
    	return queryPlanData(db, sql.toString());
	}
	
	
	
	
	
    /**
     * Queries Plan Data both pool and non-pool 
     * by data type 
     * 
     * @param db		-- the data source
     * @param dataType	-- the type of data
     * 
     * @return an iterator of PlanData objects
     * 
     */
	public static Iterator<?> queryPlanData(IDataSource db, int dataType) throws Exception
	{
		// Return the list of matching objects
		return queryPlanData(db, "type = " + dataType);
	}
	
	
	
	
	
    /**
     * Queries for a single PlanData object whose fields
     * match the specifieid data
     * 
     * @param db		-- the data source
     * @param dataType	-- the type of data
     * @param fp_id		-- the database id of the Fiscal Period
     * @param ps_id		-- the database id of the Plan Set
     * @param cp_id		-- the database id of the Cost Pool
     * @param id		-- the database id of the Item
     * @param domain	-- the domain
     * 
     * @return a PlanData object matching the specified data
     * 
     */
    public static PlanData queryPlanData(IDataSource db, int dataType, int fp_id, int ps_id, 
    		int cp_id, int id, String domain) throws Exception
	{
    	// Only the first matching row is returned. The result is null when no row matches.
    	PlanData pd = null;
		Iterator<?> i = db.executeQuery(QUERY_PLAN_DATA_SQL, 
				dataType, fp_id, ps_id, cp_id, id, domain);
		if(i.hasNext())
			pd = (PlanData)i.next();
		return pd;
	}

    
    
    
    /**
     * Adds one or more items to a data set using the way id's Used to 
     * reference Items, Pool Items, Wrappers and Pools are formed. Existing 
     * items are updated.
     * 
     * @param db		-- the data source
     * @param type		-- the data type
     * @param data		-- the data used to identify the items
     * @param domain	-- the domain
     * 
     */
    public static void addData( IDataSource db, int type, String data, String domain ) 
    	throws Exception
    {
        // Each entry from Util.getArgs must split into five values in this order: fp_id, ps_id,
        // cp_id, item_id, numeric_1. Fewer values end in NoSuchElementException and non-numeric
        // text ends in NumberFormatException. Entries saved before the failing one stay saved.
        log.debug("Adding Data: " + data );

        // Track the id and count
        int count = 0;
        int id = -1;
        
        // Get the Item details
        Iterator<String> dataIter = Util.getArgs(data).iterator();
        while (dataIter.hasNext())
        {
            // Get the item details
            Vector<String> planData = Util.getSubArgs(dataIter.next());
            Iterator<String> i = planData.iterator();
            
            // Get the item detail values
            int fp_id = Integer.parseInt(i.next());
            int ps_id = Integer.parseInt(i.next());
            int cp_id = Integer.parseInt(i.next());
            String strID = i.next();
            id = Integer.parseInt(strID);
            double numeric_1 = Double.parseDouble(i.next());

            // Get the existing object if defined, otherwise create a new one
            PlanData pd = queryPlanData(db, type, fp_id, ps_id, cp_id, id, domain);
            // A new object starts with the -1 key defaults, which are replaced just below.
            if (pd == null) pd = new PlanData(type, domain);
            
            // Update the values
            pd.put( FLD_FP_ID, fp_id );
            pd.put( FLD_PS_ID, ps_id );
            pd.put( FLD_CP_ID, cp_id );
            pd.put( FLD_ITEM_ID, id );
            pd.put( FLD_NUMERIC_1, numeric_1 );
            pd.put( FLD_DOMAIN, domain );
            
            // Each entry is saved on its own, one save per entry.
            db.save(pd);
        	count++;
        }
        
        log.debug("Saved " + count + " items");
    }
    

    

    /**
     * Remove one or more items from a data set using the way id's Used to 
     * reference Items, Pool Items, Wrappers and Pools are formed. 
     * 
     * @param db		-- the data source
     * @param type		-- the data type
     * @param data		-- the data used to identify the items
     * @param domain	-- the domain
     * 
     */
    public static void removeData( IDataSource db, int type, String data, String domain ) 
    	throws Exception
    {
    	StringBuffer sql = new StringBuffer();
        sql.append("delete from ").append("usm_plan_data");
        sql.append(" where");
    	// len marks the end of "delete from usm_plan_data where". Cutting back to it after each
    	// statement lets the buffer be reused per entry.
    	int len = sql.length();
    	
        // Get the Item details
        Iterator<String> dataIter = Util.getArgs(data).iterator();
        while (dataIter.hasNext())
        {
            // Get the item details
            Vector<String> planData = Util.getSubArgs(dataIter.next());
            Iterator<String> i = planData.iterator();
            
            // Get the item detail values
            int fp_id = Integer.parseInt(i.next());
            int ps_id = Integer.parseInt(i.next());
            int cp_id = Integer.parseInt(i.next());
            int id = Integer.parseInt(i.next());
            
            sql.append(" type=").append(type);
            sql.append(" and fp_id=").append(fp_id);
            sql.append(" and ps_id=").append(ps_id);
            sql.append(" and cp_id=").append(cp_id);
            sql.append(" and item_id=").append(id);
            sql.append(" and domain=").append(db.getQueryExpr(domain));
            // Issues one delete per entry, for example "delete from usm_plan_data where type=2 and
            // fp_id=5 and ps_id=3 and cp_id=7 and item_id=9 and domain=<expr>".
            db.executeUpdate(sql.toString());
            sql.setLength(len);
        }
    }
    

    

    /**
     * Updates the value of one or more items in a data set using the way id's Used to 
     * reference Items, Pool Items, Wrappers and Pools are formed.
     * 
     * @param db		-- the data source
     * @param type		-- the data type
     * @param data		-- the data used to identify the items
     * @param domain	-- the domain
     * 
     */
    public static void updateData( IDataSource db, int type, String data, String domain ) 
    	throws Exception
    {
    	StringBuffer sql = new StringBuffer();
        sql.append("update ").append("usm_plan_data");
    	// len marks the end of "update usm_plan_data", so each entry appends its own set and where
    	// clauses to that prefix.
    	int len = sql.length();
    	
        // Get the Item details
        Iterator<String> dataIter = Util.getArgs(data).iterator();
        while (dataIter.hasNext())
        {
            // Get the item details
            Vector<String> planData = Util.getSubArgs(dataIter.next());
            Iterator<String> i = planData.iterator();
            
            // Get the item detail values
            int fp_id = Integer.parseInt(i.next());
            int ps_id = Integer.parseInt(i.next());
            int cp_id = Integer.parseInt(i.next());
            int id = Integer.parseInt(i.next());
            // Entries carry the same five values as in addData. Unlike addData, an entry whose key
            // matches no row changes nothing and creates no row.
            double numeric_1 = Double.parseDouble(i.next());
            
            // The double is appended as Java prints it, so 12.5 becomes "set numeric_1=12.5".
            sql.append(" set numeric_1=").append(numeric_1);
            sql.append(" where type=").append(type);
            sql.append(" and fp_id=").append(fp_id);
            sql.append(" and ps_id=").append(ps_id);
            sql.append(" and cp_id=").append(cp_id);
            sql.append(" and item_id=").append(id);
            sql.append(" and domain=").append(db.getQueryExpr(domain));
            db.executeUpdate(sql.toString());
            sql.setLength(len);
        }
    }
    

    

    /**
     * Create a key for the plan data
     * 
     * @param plan		-- the plan data
     * @param prependKey -- the part of the key to prepend
     * @param appendKey	-- the part of the key to append
     * 
     * @return a key string
     * 
     */
    public static String createKey(PlanData plan, String prependKey, String appendKey)
    {
    	String[] idList = {String.valueOf(plan.getFiscalPeriodID()), String.valueOf(plan.getPlanningSetID()),
    			String.valueOf(plan.getCostPoolID()), String.valueOf(plan.getItemID())};
    	return createKey(idList, prependKey, appendKey);
    }    
   
    
    
    
    
    /**
     * Create a key based on an id list
     * 
     * @param idList	-- the idList
     * @param prependKey -- the part of the key to prepend
     * @param appendKey	-- the part of the key to append
     * 
     * @return a key string
     * 
     */
    public static String createKey(String[] idList, String prependKey, String appendKey)
    {
    	// Only idList[3] is used, so idList needs at least four elements. For example, "P", "7"
    	// and "x" give "P7_x", and a null appendKey gives "P7".
    	StringBuffer key = new StringBuffer();
    	if (prependKey != null) key.append(prependKey);
    	key.append(idList[3]);
    	if (appendKey != null)
    	{
    		// The delimiter only goes between text already present and appendKey.
    		if (key.length() != 0)
    			key.append(ID_DELIM);
    		key.append(appendKey);
    	}
    	return key.toString();
    }    

    
  
    
    
    /** Returns the plan data matching the given query, each with a "key" field added.
     * 
     * @param db		-- the data source
     * @param info		-- the request info
     * @param sql		-- the sql used to get the plan details
     * @param items		-- the items
     * 
     * Returns a list of PlanData objects
     */
    public static ArrayList<PlanData> queryPlanData( IDataSource db, DBObject info, String sql, HashMap<?, ?> items ) 
    	throws Exception
    {
    	// sql is a where clause for usm_plan_data, not a full statement.
    	log.trace("Inside queryPlanData...");
    	ArrayList<PlanData> plans = new ArrayList<PlanData>();
		Iterator<?> iter = db.queryObjects("usm_plan_data", sql.toString());
        db.commit();
		while (iter.hasNext())
		{
			// Add the plan data to the list
	    	PlanData plan = (PlanData)iter.next();
	    	plans.add(plan);
	    	
	    	// Add the key to the data
	    	String key = createKey(plan, "", "");
	    	// Each returned object carries this extra "key" field alongside its table columns.
	    	plan.put("key", key);

		} 
		return plans;
	}
    
    
    
    /**
     * Sums numeric_1 in usm_plan_data for the planning set named set_name and for the fiscal
     * period of the given period type that contains today (GMT). The item ids are
     * usm_offering_ratedef_inclusion ids picked by level_of_detail. With 0, only the detail's own
     * rate item counts. With 1, all items of its offering, rate plan and sd_row count. With 2, all
     * items of its offering and rate plan count. Any other level, or an unknown subscription
     * detail, returns 0.0.
     */
    public static double getSetValueCurrentBySubDetail(IDataSource db,
            int subscription_detail_id,  String set_name, int period, int level_of_detail)throws ItemNotFoundException
    {
        double total = 0.0; 
        try
        {
            log.trace("Inside getSetValueCurrentBySubDetail...");
            
            CADate today = CADate.getGMT();
            PlanSet ps   = null;
            Iterator<IDataObject> planningSets = db.executeQuery("select ps_id from usm_planning_set where name=?", 
            		set_name);
            // A missing set name or fiscal period is reported as ItemNotFoundException, which the
            // catch below passes on.
            if (!planningSets.hasNext())  throw new ItemNotFoundException("SET_NAME doesn't exist. Please Enter a Valid SET_NAME");  
            ps = (PlanSet)planningSets.next();
                    
            //Let's get fp_id
            String sql ="select fp_id from  usm_fiscal_period where period=? and start_date <=? and end_date >= ?";
            // The fiscal period must have the given period and satisfy start_date <= today <=
            // end_date. Only the first such row is used.
            Iterator<?> iter = db.executeQuery(sql,period,today,today);
            DBObject dbObj = null;
            if (!iter.hasNext()) throw new ItemNotFoundException("fiscal_period for period : "+period+" doesn't exist");
                dbObj=(DBObject)iter.next();            
            int fp_id=dbObj.getInteger("fp_id");
            
            int ps_id = ps.getInteger("ps_id");
            
            // Collects a parenthesised id list for an "in" clause, for example ids 4 and 9 give
            // "(4,9 )".
            String sub_detail_str="";
            sub_detail_str="(";
            
            // Finding the same level of details as in plan_item
            if( level_of_detail==0 )
            {
                SubscriptionDetails sd = SubscriptionDetails.getSubscriptionDetails(subscription_detail_id);
                if (sd ==null) return total;
                int offering_id = sd.getOfferingID();
                int rate_plan_id = sd.getRatePlanID();
                int item_id = sd.getRateItem().getItemID();
                
                dbObj=null;
                String sql1 = "select id from usm_offering_ratedef_inclusion where parent_id="+offering_id+" and  rate_plan_id= "+rate_plan_id+" and  child_id="+item_id+"";
                iter = db.executeQuery(sql1);
                if(iter.hasNext())
                {
                    dbObj = (DBObject)iter.next();
                    sub_detail_str = sub_detail_str+dbObj.getInteger("id");
                }
                sub_detail_str = sub_detail_str+" )";
            } else if( level_of_detail==1 )
            {
                SubscriptionDetails sd = SubscriptionDetails.getSubscriptionDetails(subscription_detail_id);
                if (sd ==null)
                    return total;
                int offering_id = sd.getOfferingID();
                int rate_plan_id = sd.getRatePlanID();
                int sd_row = sd.getSDRow();
                sql = "select item_id  from usm_subscription_detail where offering_id="+offering_id+" and  rate_plan_id= "+rate_plan_id+" and  sd_row="+sd_row+"";
                iter = db.executeQuery(sql);
                String item_id_list="(";
                while (iter.hasNext())
                {
                    DBObject dbObj1 = (DBObject)iter.next();
                    item_id_list = item_id_list+dbObj1.getInteger("item_id")+",";
                }
                // substring drops the comma after the last id, so "(3,8," becomes "(3,8" and then
                // "(3,8 )".
                if (item_id_list != null)
                    item_id_list = item_id_list.substring(0,item_id_list.length()-1);
                item_id_list = item_id_list+" )";
                
                String sql1 = "select id from usm_offering_ratedef_inclusion where parent_id="+offering_id+" and  rate_plan_id= "+rate_plan_id+" and  child_id in "+item_id_list+"";
                iter = db.executeQuery(sql1);
                while (iter.hasNext())
                {
                    dbObj = (DBObject)iter.next();
                    sub_detail_str = sub_detail_str+dbObj.getInteger("id")+",";
                }
                if (sub_detail_str != null)
                    sub_detail_str = sub_detail_str.substring(0,sub_detail_str.length()-1);
                sub_detail_str = sub_detail_str+" )";
            } else if( level_of_detail==2 )
            {
                dbObj=null;
                SubscriptionDetails sd = SubscriptionDetails.getSubscriptionDetails(subscription_detail_id);
                if (sd ==null)
                    return total;
                int offering_id = sd.getOfferingID();
                int rate_plan_id = sd.getRatePlanID();                
                String sql1 =  "select item_id  from usm_subscription_detail where offering_id="+offering_id+" and  rate_plan_id= "+rate_plan_id+"";
                iter = db.executeQuery(sql1);
                String item_id_list="(";
                while (iter.hasNext())
                {
                    DBObject dbObj1 = (DBObject)iter.next();
                    item_id_list = item_id_list+dbObj1.getInteger("item_id")+",";
                }
                if (item_id_list != null)
                    item_id_list = item_id_list.substring(0,item_id_list.length()-1);
                item_id_list = item_id_list+" )";
                sql = "select id from usm_offering_ratedef_inclusion where parent_id="+offering_id+" and  rate_plan_id= "+rate_plan_id+" and  child_id in "+item_id_list+"";
                Iterator<?> iter1 = db.executeQuery(sql);
                while (iter1.hasNext())
                {
                    dbObj = (DBObject)iter1.next();
                    sub_detail_str = sub_detail_str+dbObj.getInteger("id")+",";
                }
                if (sub_detail_str != null)
                    sub_detail_str = sub_detail_str.substring(0,sub_detail_str.length()-1);
                sub_detail_str = sub_detail_str+" )";
            }else
                return total;
            
            // For example fp_id 5, ps_id 2 and list "(4,9 )" sum numeric_1 over item_id 4 and 9 in
            // that period and set.
            sql = "select sum(numeric_1) as total from usm_plan_data where fp_id = "+fp_id +" and  ps_id="+ps_id+" and item_id in "+sub_detail_str+" ";
            iter = db.executeQuery(sql);
            dbObj = null;
            if (iter.hasNext())
            {
                dbObj = (DBObject)iter.next();
            }
            total = dbObj.getDouble("total");
        }catch(ItemNotFoundException itemNotFoundEx)
        {
            // Rethrown here so the general catch below does not turn a missing set or period into
            // 0.0.
            throw itemNotFoundEx;
        } catch (Exception e) {
            // Any other exception is swallowed and 0.0 is returned.
            total = 0.0;
        }
        
        return total;
    }



}
