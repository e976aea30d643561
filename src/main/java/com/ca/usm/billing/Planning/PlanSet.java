/*
 * Maps one row of the usm_planning_set table onto a BillingObject keyed by ps_id, storing each
 * column with put and reading it back with getString or getInteger. A new set starts with the
 * unlocked status and the user source. The static helpers build SQL against the same table through
 * an IDataSource and hand back PlanSet results. Deletion clears a set's usm_plan_data rows before
 * the set rows themselves. prePersist checks domain and name before the superclass step runs, and
 * importData fills the fields from a Properties map.
 */
package com.ca.usm.billing.Planning;

import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class PlanSet extends BillingObject
{
    /**
     * Values for the status column; the constructor starts every new set at ST_UNLOCKED.
     */
    public static final int ST_UNLOCKED = 0;
    public static final int ST_LOCKED = 1;
    /**
     * Values for the source column; SRC_USER is the default the constructor applies.
     */
    public static final int SRC_USER = 0;
    public static final int SRC_COST = 1;
    public static final int SRC_UNITCOST = 2;
    public static final int SRC_UNIT = 3;

    //==========================================================================================================
    public PlanSet()
    {
    	// Same table name that the static queries below build their SQL against.
    	super("usm_planning_set");
    	setStatus(ST_UNLOCKED);
    	setSource(SRC_USER);
    }

    //----------------------------------------------------------------------------------------------------------
    public String[] getPrimaryKeys()
    {
        // Single-column key: a set is identified by ps_id alone, the column read by getID and
        // matched by the id-based queries and deletePlanSet.
        String[] keys = {"ps_id"};
        return keys;
    }

    //----------------------------------------------------------------------------------------------------------
    public void setID(int id)
    {
        put("ps_id", id); return;
    }

    //----------------------------------------------------------------------------------------------------------
    public void setDomain(String domain)
    {
        put("domain", domain); return;
    }

    //----------------------------------------------------------------------------------------------------------
    public void setName(String name)
    {
        put("name", name); return;
    }

    //----------------------------------------------------------------------------------------------------------
    public void setStatus(int status)
    {
        put("status", status); return;
    }

    //----------------------------------------------------------------------------------------------------------
    public void setDescription(String desc)
    {
        put("description", desc); return;
    }

    //----------------------------------------------------------------------------------------------------------
    public void setSource(int source)
    {
        put("source", source); return;
    }

    //----------------------------------------------------------------------------------------------------------
    public int getID()
    {
        return getInteger("ps_id");
    }

    //----------------------------------------------------------------------------------------------------------
    public String getDomain()
    {
        return getString("domain");
    }

    //----------------------------------------------------------------------------------------------------------
    public String getName()
    {
        return getString("name");
    }

    //----------------------------------------------------------------------------------------------------------
    public String getStatus()
    {
        return getString("status");
    }

    //----------------------------------------------------------------------------------------------------------
    public String getDescription()
    {
        return getString("description");
    }

    //----------------------------------------------------------------------------------------------------------
    public int getSource()
    {
        return getInteger("source");
    }

    //----------------------------------------------------------------------------------------------------------
    protected IDataObject prePersist() throws Exception
    {
        // Both checks run before super.prePersist, so a set with an empty domain or name is
        // stopped with InvalidObjectException and the superclass step never runs.
        if (getDomain().length() == 0) throw new InvalidObjectException("Domain must be specified");
        if (getName().length() == 0) throw new InvalidObjectException("Name must be specified");
        return super.prePersist();
    }

    //----------------------------------------------------------------------------------------------------------
    static public PlanSet queryPlanSet(IDataSource db, String sql) throws Exception
    {
        // Returns only the first row, or null when the query yields nothing; any further matches
        // are ignored.
        PlanSet ps = null;
        Iterator<?> i = db.executeQuery(sql.toString());
        // The data source's iterator must yield PlanSet objects for this cast to succeed.
        if (i.hasNext()) ps = (PlanSet)i.next();
        return ps;
    }

    //----------------------------------------------------------------------------------------------------------
    static public PlanSet queryPlanSet(IDataSource db, int id) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append("usm_planning_set");
        // ps_id is an int, so it is appended without quoting.
        sql.append(" where ps_id=").append(id);
        return queryPlanSet(db, sql.toString());
    }

    //----------------------------------------------------------------------------------------------------------
    static public PlanSet queryPlanSet(IDataSource db, String domain, String name) throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append("usm_planning_set");
        sql.append(" where domain=").append(db.getQueryExpr(domain));
        // Both conditions must hold, and only the first matching set comes back through the string
        // overload.
        sql.append(" and name=").append(db.getQueryExpr(name));
        return queryPlanSet(db, sql.toString());
    }

    //----------------------------------------------------------------------------------------------------------
    static public Iterator<?> queryPlanSets(IDataSource db, String domain, ArrayList<?> nameList) throws Exception
    {
        // Builds only the where clause, since queryObjects is given the table separately. With a
        // null or empty nameList, every set in the domain matches.
        StringBuffer where = new StringBuffer();
        where.append("domain=").append(db.getQueryExpr(domain));
        if (nameList != null && nameList.size() != 0) 
            where.append(" and name in (").append(db.getQueryExpr(nameList)).append(")");
            
        return db.queryObjects("usm_planning_set", where.toString());
    }

    //----------------------------------------------------------------------------------------------------------
    static public Iterator<?> queryPlanSets(IDataSource db, ArrayList<?> idList) throws Exception
    {
        // A null or empty list returns an empty iterator without querying, which also avoids
        // emitting an empty "in ()" list.
        if (idList != null && idList.size() != 0)
        {
            StringBuffer sql = new StringBuffer();
            sql.append("select * from ").append("usm_planning_set");
            sql.append(" where ps_id in (").append(db.getQueryExpr(idList)).append(")");
            return db.executeQuery(sql.toString());
        }
        return new Vector<PlanSet>().iterator();
    }

    //----------------------------------------------------------------------------------------------------------
    static public void deletePlanSet(IDataSource db, ArrayList<String> idList) throws Exception
    {
        // A null or empty list is a no-op.
        if (idList == null || idList.size() == 0) return;
        StringBuffer sql = new StringBuffer();
        // Plan data rows are deleted before their sets, so no usm_plan_data row is left pointing
        // at a removed ps_id. The two updates run separately, with no commit or rollback in this
        // method.
        sql.append("delete from ").append("usm_plan_data");
        sql.append(" where ps_id in (").append(db.getQueryExpr(idList)).append(")");
        db.executeUpdate(sql.toString());
        // Clears the buffer so the same id list can be reused for the second statement.
        sql.setLength(0);
        sql.append("delete from ").append("usm_planning_set");
        sql.append(" where ps_id in (").append(db.getQueryExpr(idList)).append(")");
        db.executeUpdate(sql.toString());
        return;
    }

    //----------------------------------------------------------------------------------------------------------
	public void importData(Properties data) throws Exception
	{
		// The name is stored before it is checked, so a failed import still leaves the missing
		// value on the object.
		String value = data.getProperty("name");
		setName(value);
		if (value == null || value.length() == 0) throw new InvalidObjectException("CostPool.name not defined");
		
		value = data.getProperty("domain");
		setDomain(value);
		if (value == null || value.length() == 0) throw new InvalidObjectException("CostPool.domain not defined");
		
		// The description is optional and copied as given, possibly null.
		setDescription(data.getProperty("description"));
		
		value = data.getProperty("status");
		// When status or source is absent or empty, its current value is kept: on a fresh object,
		// that is the constructor default. A non-numeric value throws NumberFormatException from
		// parseInt.
		if (value != null && value.length() != 0)
			setStatus(Integer.parseInt(value));
		
		value = data.getProperty("source");
		if (value != null && value.length() != 0)
			setSource(Integer.parseInt(value));
		
		return;
	}
}
