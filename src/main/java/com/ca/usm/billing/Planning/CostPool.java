/*
 * Maps rows of usm_cost_pool to a persistent object and gathers the static SQL helpers for cost
 * pools and their item inclusions in usm_cp_inclusion. Setters and getters read and write named
 * columns through the inherited put/get store, prePersist checks domain and name before the
 * inherited persistence step, and importData fills an object from Properties. The static methods
 * build SQL strings, pass values through IDataSource.getQueryExpr, and run them with executeQuery,
 * queryObjects or executeUpdate. Deletion removes plan data and inclusion rows before the pools
 * themselves.
 */
package com.ca.usm.billing.Planning;

import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CostPool extends BillingObject{
	private static final Log log = 
		LogFactory.getLog(CostPool.class);

	/*
	 * Constant definition for CostPool.Type
	 */
	public static final int TY_FIXED 		= 0;
	/**
	 * Values meant for the type column; setType accepts any int, so nothing in this class limits
	 * it to these two.
	 */
	public static final int TY_PERCENTAGE	= 1;

	public CostPool(){
		// Binds the object to the usm_cost_pool table, whose key column getPrimaryKeys names as
		// cp_id.
		super("usm_cost_pool");
	}
	@Override
	public String[] getPrimaryKeys(){
		return new String[]{"cp_id"};
	}
	/**
	 * Set the ID of this Cost Pool.
	 * 
	 * @param v Value to set
	 */
	public void setID(int v){put("cp_id",v);}
	
	/**
	 * Set the domain name of this Cost Pool.
	 * 
	 * @param v Value to set
	 */
	public void setDomain(String v){put("domain",v);}
	
	/**
	 * Set the name of this Cost Pool.
	 * 
	 * @param v Value to set
	 */
	public void setName(String v){put("name",v);}

	/**
	 * Set the type of this Cost Pool.
	 * 
	 * @param v Value to set
	 */
	public void setType(int v){put("type",v);}
	
	/**
	 * Get the ID of this Cost Pool.
	 */
	public int getID(){return getInteger("cp_id");}
	
	/**
	 * Get the domain name of this Cost Pool.
	 */
	public String getDomain(){return getString("domain");}

	/**
	 * Get the name of this Cost Pool.
	 */
	public String getName(){return getString("name");}

	/**
	 * Get the type of this Cost Pool.
	 */
	public int getType(){return getInteger("type");}

	/**
	 * Override prePersist() to validate the object
	 * before save.
	 * 
	 * @throws InvalidObjectException if the domain or name is empty
	 */
	@Override
	protected IDataObject prePersist()throws Exception{
		// Validation runs before the inherited persistence step, so a pool with an empty domain or
		// name is rejected with InvalidObjectException and super.prePersist is never reached.
		if(getDomain().length()==0)
			throw new InvalidObjectException("Domain must be specified");
		if(getName().length()==0)
			throw new InvalidObjectException("Name must be specified");
		
		return super.prePersist();
	}
	/**
	 * Runs the given SQL and returns only the first row, cast to CostPool, or null when the query
	 * yields nothing; any further rows are ignored. Both single-pool lookups below delegate here.
	 */
	static public CostPool queryCostPool(IDataSource db,String sql)throws Exception{
		CostPool cp=null;
		Iterator<?> i=db.executeQuery(sql.toString());
		if(i.hasNext()) cp=(CostPool)i.next();
		return cp;
	}
	static public CostPool queryCostPool(IDataSource db,int id)throws Exception{
		StringBuffer sql=new StringBuffer();
		sql.append("select * from ").append("usm_cost_pool");
		sql.append(" where cp_id=").append(id);
		return queryCostPool(db,sql.toString());
	}
	static public CostPool queryCostPool(IDataSource db,String domain,String name)throws Exception{
		StringBuffer sql=new StringBuffer();
		sql.append("select * from ").append("usm_cost_pool");
		// Domain and name go through getQueryExpr rather than being appended raw. Rows whose cp_id
		// is -1 are excluded here and in queryCostPools by domain, but not in the lookup by id.
		sql.append(" where domain=").append(db.getQueryExpr(domain));
		sql.append(" and name=").append(db.getQueryExpr(name));
		sql.append(" and cp_id != -1");
		return queryCostPool(db,sql.toString());
	}
	static public Iterator<?> queryCostPools(IDataSource db,String domain,ArrayList<String> nameList)throws Exception{
		StringBuffer where=new StringBuffer();
		where.append("domain=").append(db.getQueryExpr(domain));
		// A null or empty name list drops the name filter, so every pool of the domain except
		// cp_id -1 is returned.
		if(nameList!=null && nameList.size()!=0)
			where.append(" and ").append("name in (").append(db.getQueryExpr(nameList)).append(")");
		where.append(" and cp_id != -1");
		return db.queryObjects("usm_cost_pool",where.toString());
	}
	static public Iterator<?> queryCostPools(IDataSource db,ArrayList<String> idList)throws Exception{
		// A null or empty id list returns an empty iterator without querying, instead of building
		// an empty in () clause.
		if(idList!=null && idList.size()!=0){
			StringBuffer sql=new StringBuffer();
			sql.append("select * from ").append("usm_cost_pool");
			sql.append(" where cp_id in (").append(db.getQueryExpr(idList)).append(")");
			return db.executeQuery(sql.toString());
		}
		else{
			return new Vector<Object>().iterator();
		}
	}

	/**
	 * Runs three deletes: plan data rows and inclusion rows that reference the pools go first,
	 * then the pool rows, so no row in those two tables is left pointing at a removed cp_id. A
	 * null or empty list does nothing.
	 */
	static public void deleteCostPool(IDataSource db,ArrayList<?> idList)throws Exception{
		if(idList!=null && idList.size()!=0){
			StringBuffer sql=new StringBuffer();
			sql.append("delete from ").append("usm_plan_data");
			sql.append(" where cp_id in (").append(db.getQueryExpr(idList)).append(")");
			db.executeUpdate(sql.toString());

			// setLength(0) clears the buffer so it can be reused for the next statement.
			sql.setLength(0);
			sql.append("delete from ").append("usm_cp_inclusion");
			sql.append(" where cp_id in (").append(db.getQueryExpr(idList)).append(")");
			db.executeUpdate(sql.toString());
			
			sql.setLength(0);
			sql.append("delete from ").append("usm_cost_pool");
			sql.append(" where cp_id in (").append(db.getQueryExpr(idList)).append(")");
			db.executeUpdate(sql.toString());
		}
	}

	static public Iterator<IDataObject> queryIncludedCostElements(IDataSource db,String domain,ArrayList<?> idList)throws Exception{
		StringBuffer sql=new StringBuffer();
		// With ids, returns every inclusion row of those pools. Without ids, joins pools,
		// inclusions and offering rate definition inclusions to return the inclusions whose item
		// is a child of the domain's offering named ___SYSTEM_COST_ELEMENTS___ and whose pool row
		// exists.
		if(idList!=null && idList.size()!=0) {
			sql.append("select * from ").append("usm_cp_inclusion").append(" cpi");
			sql.append(" where cp_id in (").append(db.getQueryExpr(idList)).append(")");
		}
		else {
			// No ids given: all inclusions of the domain's system cost element offering
			sql.append("select cpi.* from ").append("usm_cp_inclusion").append(" cpi, ");
			sql.append("usm_cost_pool").append(" cp, ");
			sql.append("usm_offering_ratedef_inclusion").append(" ori, ");
			sql.append("usm_offering").append(" o");
			sql.append(" where cp.cp_id = cpi.cp_id");
			sql.append(" and cpi.item_id=ori.child_id");
			sql.append(" and o.domain=").append(db.getQueryExpr(domain));
			sql.append(" and ori.parent_id=o.offering_id");
			sql.append(" and o.offering_name=").append(db.getQueryExpr("___SYSTEM_COST_ELEMENTS___"));
			sql.append(" and ori.child_id=cpi.item_id");
		}
		return db.executeQuery(sql.toString());
	}
	static public Iterator<?> queryIncludedSubUnitElements(IDataSource db,String domain,ArrayList<?> idList)throws Exception{
		StringBuffer sql=new StringBuffer();
		// The id branch matches queryIncludedCostElements. Without ids, it keeps inclusions whose
		// item is a child of any offering of the domain, with no offering-name filter and no join
		// to usm_cost_pool.
		if(idList!=null && idList.size()!=0) {
			sql.append("select * from ").append("usm_cp_inclusion").append(" cpi");
			sql.append(" where cp_id in (").append(db.getQueryExpr(idList)).append(")");
		}
		else {
			sql.append("select cpi.* from ").append("usm_cp_inclusion").append(" cpi, ");
			sql.append("usm_offering").append(" o, ");
			sql.append("usm_offering_ratedef_inclusion").append(" ori");
			sql.append(" where o.domain=").append(db.getQueryExpr(domain));
			sql.append(" and ori.child_id = cpi.item_id");
			sql.append(" and o.offering_id = ori.parent_id");
		}
		return db.executeQuery(sql.toString());
	}
	static public Iterator<?> queryIncludedElementsAsORI(IDataSource db,String domain,ArrayList<?> idList)throws Exception{
		StringBuffer sql=new StringBuffer();
		if(idList!=null && idList.size()!=0) {
			// Both branches return cp_id together with ori.id renamed to item_id, so callers get
			// the id of the rate definition inclusion row rather than the child item id stored in
			// usm_cp_inclusion.
			sql.append("select cpi.cp_id, ori.id as item_id from ").append("usm_cp_inclusion").append(" cpi,");
			sql.append("usm_offering_ratedef_inclusion").append(" ori");
			sql.append(" where cpi.cp_id in (");
			sql.append(db.getQueryExpr(idList)).append(")");
			sql.append(" and ori.child_id=cpi.item_id");
		}
		else {
			sql.append("select cpi.cp_id, ori.id as item_id from ").append("usm_cp_inclusion").append(" cpi, ");
			sql.append("usm_cost_pool").append(" cp, ");
			sql.append("usm_offering_ratedef_inclusion").append(" ori, ");
			sql.append("usm_offering").append(" o");
			sql.append(" where cp.cp_id = cpi.cp_id and cpi.item_id = ori.child_id");
			sql.append(" and o.offering_name=").append(db.getQueryExpr("___SYSTEM_COST_ELEMENTS___"));
			sql.append(" and o.domain=").append(db.getQueryExpr(domain));
			sql.append(" and o.offering_id=ori.parent_id");
		}
		return db.executeQuery(sql.toString());
	}
	static public Iterator<?> queryCostPoolTotals(IDataSource db,String domain,String fp,ArrayList<?> ps)throws Exception{
		//List totals per cost pool
		StringBuffer sql=new StringBuffer();
		// Sums numeric_1 over plan data rows of type 0 for one fiscal period and the given ps ids,
		// one total per ps id and pool.
		sql.append("select pd.fp_id, pd.ps_id, cp.cp_id, cp.name, sum( pd.numeric_1 ) as total from ");
		sql.append("usm_cost_pool").append(" cp, ");
		sql.append("usm_plan_data").append(" pd");
		sql.append(" where pd.type=0");
		// fp is trimmed and parsed as an int, so " 12 " becomes 12, while a non-numeric value
		// throws NumberFormatException before any query runs.
		sql.append(" and pd.fp_id=").append(Integer.parseInt(fp.trim()));
		sql.append(" and pd.ps_id in (").append(db.getQueryExpr(ps)).append(")");
		sql.append(" and pd.cp_id=cp.cp_id");
		sql.append(" and pd.domain=").append(db.getQueryExpr(domain));
		sql.append(" group by pd.fp_id, pd.ps_id, cp.cp_id, cp.name");
		return db.executeQuery(sql.toString());
	}

	/**
	 * Each argument from Util.getArgs becomes one usm_cp_inclusion row, saved on its own. Each
	 * field inside it becomes a column named by getArgName with an integer value. A non-numeric
	 * value throws and stops the loop, and rows saved earlier stay saved.
	 */
	static public void includeCostElements(IDataSource db,String add)throws Exception{
		Iterator<String> argIt=Util.getArgs(add).iterator();
		while(argIt.hasNext()){
			Vector<String> subArgs=Util.getSubArgs(argIt.next());
			DBObject cpi=new DBObject("usm_cp_inclusion");
			Iterator<String> fieldIt=subArgs.iterator();
			while(fieldIt.hasNext()){
				String field=fieldIt.next();
	    		log.debug("\tParsing field: "+field);
	    		String name=Util.getArgName(field);
	    		String value=Util.getArgValue(field);
	    		cpi.put(name,Integer.parseInt(value));
			}
			db.save(cpi);
		}
	}
	static public void removeCostElements(IDataSource db,String remove)throws Exception{
		StringBuffer sql=new StringBuffer();
		sql.append("delete from ").append("usm_cp_inclusion").append(" where ");
		// Length of the fixed delete prefix. After each statement the buffer is cut back to it, so
		// the next pair of conditions replaces the previous one.
		final int len=sql.length();
		Iterator<String> argIt=Util.getArgs(remove).iterator();
		while(argIt.hasNext()){
			Vector<String> subArgs=Util.getSubArgs(argIt.next());
			// A field missing from an argument leaves its id at -1, and that value goes into the
			// where clause as is.
			int cp_id=-1;
			int item_id=-1;
			Iterator<String> fieldIt=subArgs.iterator();
			while(fieldIt.hasNext()){
				String field=fieldIt.next();
	    		log.debug("\tParsing field: "+field);
	    		String name=Util.getArgName(field);
	    		String value=Util.getArgValue(field);
	    		
	    		// Names are matched ignoring case, and fields with any other name are skipped.
	    		if(name.equalsIgnoreCase("cp_id")){
	    			cp_id=Integer.parseInt(value);
	    		}
	    		else if(name.equalsIgnoreCase("item_id")){
	    			item_id=Integer.parseInt(value);
	    		}
			}
			sql.append("cp_id=").append(cp_id);
			sql.append(" and item_id=").append(item_id);
			db.executeUpdate(sql.toString());
			sql.setLength(len);
		}
	}
	
	/**
	 * Returns the rate definition text as name, plus the offering domain, for each item included
	 * in pool id whose rate definition inclusion belongs to an offering of the given domain.
	 */
	static public Iterator<?> queryIncludedElementsInfo(IDataSource db,int id,String domain)throws Exception{
		StringBuffer sql=new StringBuffer();
		sql.append("select rd.item_text as name, o.domain as domain from ").append("usm_offering").append(" o, ");
		sql.append("usm_offering_ratedef_inclusion").append(" ori, ");
		sql.append("usm_rate_definition").append(" rd, ");
		sql.append("usm_cp_inclusion").append(" cpi, ");
		sql.append("usm_cost_pool").append(" cp");
		sql.append(" where o.offering_id=ori.parent_id and cpi.item_id=ori.child_id");
		sql.append(" and o.domain=").append(db.getQueryExpr(domain));
		sql.append(" and rd.item_id=ori.child_id and cpi.cp_id=cp.cp_id");
		sql.append(" and cp.cp_id=").append(id);
		return db.executeQuery(sql.toString());
	}

	/**
	 * Name and domain are stored before they are checked, so the object keeps the empty value even
	 * when InvalidObjectException is thrown.
	 */
	public void importData(Properties data)throws Exception{
		String value=data.getProperty("name","");
		setName(value);
		if(value.length()==0) throw new InvalidObjectException("CostPool.name not defined");

		value=data.getProperty("domain","");
		setDomain(value);
		if(value.length()==0) throw new InvalidObjectException("CostPool.domain not defined");
		
		value=data.getProperty("type");
		// type is optional: an absent or empty property leaves the current type unchanged, while a
		// non-numeric one throws NumberFormatException.
		if(value!=null && value.length()!=0) setType(Integer.parseInt(value));
	}
}
