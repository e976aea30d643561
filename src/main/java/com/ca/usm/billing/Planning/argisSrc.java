/*
 * Supplies plan values from the ARGIS asset database and advertises only the details.get
 * capability. getTotalValues and getDetail each open a new DBSource connection and build a join
 * over owner-prefixed ARGIS tables for the requested activity. Each commits on success, rolls back
 * and rethrows on error, and always disconnects. Activities 0 and 1 read cost lines, with 1
 * forcing quantity 1.0, while activity 2 reads assets whose ATDATEST falls in the period. getCost
 * projects a cost line across the period, compounding its rate by an escalation percentage at each
 * repeat interval and prorating partial intervals by elapsed milliseconds.
 */
package com.ca.usm.billing.Planning;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Plan source {@link com.ca.usm.billing.Planning.ISrcType ISrcType} that reads asset
 * cost and unit information from the ARGIS database.
 * <br>The class makes the following abilities available to a plan:
 * <li/>Details - Total Values and Details
 * 
 * @see com.ca.usm.billing.Planning.ISrcType
 */
public class argisSrc implements ISrcType
{
    //----------------------------------------------------------------------------------------------------------
    private static final Log log = LogFactory.getLog(argisSrc.class);
    /**
     * Column holding the item code. The values of the items map are matched against it, and rows
     * are read back under its lower-case name.
     */
    private static String m_codeField = "ITNAME";
    /**
     * Schema prefix added to every table by getTable; a null or empty owner leaves names
     * unqualified.
     */
    private static String m_owner = "argadmin";
 
    //----------------------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------------------
    public argisSrc()
    {
        return;
    }

    //----------------------------------------------------------------------------------------------------------
    public Map<String,Boolean> getCapability()
    {
        // Only detail retrieval is advertised; postDetail below just returns 0.
        HashMap<String,Boolean> cap = new HashMap<String,Boolean>();
        cap.put("details.get", true);
        return cap;
    }
    
    //----------------------------------------------------------------------------------------------------------
    public Map getTotalValues(String domain, String setCode, Map items, int activity, 
    						  CADate start, CADate end) throws Exception
    {
    	// Maps each caller key to its summed cost (activities 0 and 1) or its summed quantity
    	// (activity 2).
    	HashMap data = new HashMap();
        DBSource db = null;
        
        try
        {
        	db = getDB();
        	StringBuffer sql = new StringBuffer("select ").append(m_codeField).append(", ");
        	String codeField = m_codeField.toLowerCase();
        	String cstart = db.getQueryExpr(start);
        	String cend = db.getQueryExpr(end);
        	
        	switch (activity)
        	{
        	// Selects cost lines overlapping the period: those begun on or before start and
        	// retired on or after it, or those begun inside [start, end). ATQTY from the asset
        	// later multiplies the cost.
        	case 0:
            	sql.append("CDBEGDT, CDRETMDT, CDUNTAMT, CDREUNT, CDREPER, CDREESPC, ATQTY");
            	sql.append(" from ").append(getTable("ASSETHDR"));
            	sql.append(", ").append(getTable("COSTDET"));
            	sql.append(", ").append(getTable("ITEMHDR"));
        		sql.append(" where CDATFRID=ATFRID");
            	sql.append(" and ((CDBEGDT<=").append(cstart);
            	sql.append(" and CDRETMDT>=").append(cstart);
            	sql.append(") or (CDBEGDT>=").append(cstart);
            	sql.append(" and CDBEGDT<").append(cend).append(")");
            	sql.append(")");
            	break;
            
            case 1:
            	// Same as activity 0, except each asset counts as quantity 1.0, so totals are per
            	// cost line rather than scaled by asset quantity.
            	sql.append("CDBEGDT, CDRETMDT, CDUNTAMT, CDREUNT, CDREPER, CDREESPC, 1.0 as ATQTY");
            	sql.append(" from ").append(getTable("ASSETHDR"));
            	sql.append(", ").append(getTable("COSTDET"));
            	sql.append(", ").append(getTable("ITEMHDR"));
        		sql.append(" where CDATFRID=ATFRID");
            	sql.append(" and ((CDBEGDT<=").append(cstart);
            	sql.append(" and CDRETMDT>=").append(cstart);
            	sql.append(") or (CDBEGDT>=").append(cstart);
            	sql.append(" and CDBEGDT<").append(cend).append(")");
            	sql.append(")");
            	break;
            
            case 2:
            	// Sums asset quantity for assets dated in [start, end); the group by clause is
            	// appended when each batch runs.
            	sql.append("sum(ATQTY) as ATQTY");
            	sql.append(" from ").append(getTable("ASSETHDR"));
            	sql.append(", ").append(getTable("ITEMHDR"));
        		sql.append(" where ATDATEST>=").append(cstart);
            	sql.append(" and ATDATEST<").append(cend);
            	break;
            }
        	
    		// Conditions shared by all activities; the code list is appended after "in (" in
    		// batches.
    		sql.append(" and ATITID=ITID");
        	sql.append(" and ").append(m_codeField).append(" in (");
        	Iterator ki = items.keySet().iterator();
        	Iterator vi = items.values().iterator();
        	// Reverse map from item code back to caller key, rebuilt for each batch so results are
        	// stored under the caller's keys.
        	Map ritems = new HashMap();
        	Object key, code;
        	int count = 0;
        	// Length of the SQL up to "in (", restored after each batch so the next batch starts
        	// from the same prefix.
        	int slen  = sql.length();
        	
        	// query the codes in batches
        	while (ki.hasNext())
        	{
        		key = ki.next();
        		code = vi.next();
        		// Entries with a null key or code are skipped. If two keys share a code, ritems
        		// keeps only the later key, which then receives the result.
        		if (code != null && key != null)
        		{
	        		if (count++ > 0) sql.append(", ");
		        	// Single quotes are doubled so the code forms a valid SQL string literal.
		        	sql.append("'").append(String.valueOf(code).replace("'", "''")).append("'");
	        		ritems.put(code, key);
        		}
        		
        		// A batch runs once count reaches 51, or at the last entry when anything is
        		// pending. For example, 120 usable entries run as batches of 51, 51 and 18. If the
        		// last entry is skipped with nothing pending, no query runs.
        		if (count > 50 || (!ki.hasNext() && count > 0))
        		{
		        	sql.append(")");
		        	switch (activity)
		        	{
		        	case 0:
		        	case 1:
	                    Iterator i = db.executeQuery(sql.toString());
		        		// getCosts adds into data, so rows for the same key accumulate within and
		        		// across batches.
		        		getCosts(data, ritems, start, end, i);
		        		break;
		        		
		        	case 2:
		        		sql.append(" group by ").append(m_codeField);
		        		i = db.executeQuery(sql.toString());
		                while(i.hasNext()) 
		                {
			       			DBObject obj = (DBObject)i.next();
			       			// Each grouped row gives one summed quantity, stored under the caller
			       			// key found through its lower-case code column.
			       			data.put(ritems.get(obj.get(codeField)), obj.get("atqty"));
		                }
		        		break;
		        	}
		        	
		        	// Each batch is committed before the buffer and reverse map are reset.
		        	db.commit();
		        	
		        	sql.setLength(slen);
		        	ritems.clear();
		        	count = 0;
        		}
        	}
        	// Also reached when items is empty, in which case no query was issued.
        	db.commit();
        }
        catch (Exception ex)
        {
        	log.error("ARGIS000", ex);
        	// Errors are logged, rolled back and thrown to the caller.
        	if (db != null) db.rollback();
        	throw ex;
        }
        finally
        {
        	// The connection is closed on every path, after either commit or rollback.
        	if (db != null) db.disconnect();
        }
        
    	return data;
    }
    	
    //----------------------------------------------------------------------------------------------------------
    public Iterator<PlanDetail> getDetail(String domain, String setCode, String key, String itemCode, 
    									  int activity, CADate start, CADate end) throws Exception
    {
    	// Lists the individual cost lines or asset records behind one item code. Errors are logged
    	// and thrown to the caller.
    	Vector<PlanDetail> list = new Vector<PlanDetail>();
        DBSource db = null;
        
        try
        {
        	db = getDB();
        	// The item name, asset alias and location name feed the description of each detail
        	// line.
        	StringBuffer sql = new StringBuffer("select ITNAME, ATALIAS, LONAME, ");
        	String cstart = db.getQueryExpr(start);
        	String cend = db.getQueryExpr(end);
        	
        	switch (activity)
        	{
        	case 0:
            	sql.append("DLVALUE, CDBEGDT, CDRETMDT, CDUNTAMT, CDREUNT, CDREPER, CDREESPC, ATQTY");
            	sql.append(" from ").append(getTable("ASSETHDR"));
            	sql.append(", ").append(getTable("ITEMHDR"));
            	sql.append(", ").append(getTable("LOCATION"));
            	sql.append(", ").append(getTable("DRPDNLST"));
            	sql.append(", ").append(getTable("COSTDET"));
    			sql.append(" where CDATFRID=ATFRID");
    	    	// Joins the drop-down list entry whose key equals the cost line's CDTYPE; DLVALUE
    	    	// is appended to the description.
    	    	sql.append(" and DLLDID=33000505");
    	    	sql.append(" and DLKEY=CDTYPE");
            	sql.append(" and ((CDBEGDT<=").append(cstart);
            	sql.append(" and CDRETMDT>=").append(cstart);
            	sql.append(") or (CDBEGDT>=").append(cstart);
            	sql.append(" and CDBEGDT<").append(cend).append(")");
            	sql.append(")");
            	break;
            
            case 1:
            	sql.append("DLVALUE, CDBEGDT, CDRETMDT, CDUNTAMT, CDREUNT, CDREPER, CDREESPC, 1.0 as ATQTY");
            	sql.append(" from ").append(getTable("ASSETHDR"));
            	sql.append(", ").append(getTable("ITEMHDR"));
            	sql.append(", ").append(getTable("LOCATION"));
            	sql.append(", ").append(getTable("DRPDNLST"));
            	sql.append(", ").append(getTable("COSTDET"));
    			sql.append(" where CDATFRID=ATFRID");
    	    	sql.append(" and DLLDID=33000505");
    	    	sql.append(" and DLKEY=CDTYPE");
            	sql.append(" and ((CDBEGDT<=").append(cstart);
            	sql.append(" and CDRETMDT>=").append(cstart);
            	sql.append(") or (CDBEGDT>=").append(cstart);
            	sql.append(" and CDBEGDT<").append(cend).append(")");
            	sql.append(")");
            	break;
            
            case 2:
            	// Activity 2 lists each asset dated in the period with its quantity, and reads no
            	// cost columns.
            	sql.append("ATDATEST, ATQTY");
            	sql.append(" from ").append(getTable("ASSETHDR"));
            	sql.append(", ").append(getTable("ITEMHDR"));
            	sql.append(", ").append(getTable("LOCATION"));
        		sql.append(" where ATDATEST>=").append(cstart);
            	sql.append(" and ATDATEST<").append(cend);
            	break;
            }
        	
    		sql.append(" and ATLOID=LOID");
    		sql.append(" and ITID=ATITID");
        	// Restricts the query to the one item code, doubling quotes as in getTotalValues; a
        	// null itemCode becomes the text "null" through String.valueOf.
        	sql.append(" and ").append(m_codeField).append("='").append(String.valueOf(itemCode).replace("'", "''")).append("'");
            Iterator<?> i = db.executeQuery(sql.toString());

            switch (activity)
            {
            case 0:
            case 1:
               	while (i.hasNext())
               	{
        			DBObject obj = (DBObject)i.next();
        			double cost = getCost(obj, start, end);
        			// Cost lines whose projected cost is zero are left out of the detail list.
        			if (cost != 0)
        			{
        				String desc = obj.getString("itname");
        				String alias = obj.getString("atalias");
        				String loc = obj.getString("loname");
        				// The alias, in brackets, and the location are added only when non-empty;
        				// DLVALUE is always appended.
        				if (alias != null && alias.length() > 0) desc += " [" + alias + "]";
        				if (loc != null && loc.length() > 0) desc += " " + loc;
        				desc += " " + obj.getString("dlvalue");
        				// Each cost detail is dated at the period end, with 1 and the projected
        				// cost as its last two arguments.
        				PlanDetail dt = new PlanDetail(activity, key, end, itemCode, desc, 1, getCost(obj, start, end));
        				list.addElement(dt);
        			}
           		}
            	break;
            	
        	case 2:
               	while (i.hasNext())
               	{
        			DBObject obj = (DBObject)i.next();
        			// Asset details carry the asset's own ATDATEST rather than the period end,
        			// with 0 where cost details pass 1, and ATQTY as the last argument.
        			PlanDetail dt = new PlanDetail(activity, key, getArgisDate(obj, "atdatest"), 
        						itemCode, obj.getString("itname"), 0, obj.getDouble("atqty"));
        			list.addElement(dt);
            	}
        		break;
           }

           db.commit();
        }
        catch (Exception ex)
        {
        	log.error("ARGIS000", ex);
        	if (db != null) db.rollback();
        	throw ex;
        }
        finally
        {
        	if (db != null) db.disconnect();
        }
        
    	return list.iterator();
    }

    //----------------------------------------------------------------------------------------------------------
    public double postDetail(String domain, String setCode, String key, String itemCode,
    						 int activity, ArrayList detailList) throws Exception
    {
    	// No write-back to ARGIS; posting always reports 0.
    	return 0;
    }    	

    //----------------------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------------------
    private DBSource getDB() throws Exception
    {
        // Opens a new connection for each call; the callers close it in their finally blocks.
        DBSource db = new DBSource();
        db.connect("argisdb", "");
        return db;
    }

    //----------------------------------------------------------------------------------------------------------
    private String getTable(String table)
    {
    	if (m_owner == null || m_owner.length() == 0) return table;
    	return m_owner + "." + table;
    }
    
    //----------------------------------------------------------------------------------------------------------
    private CADate getArgisDate(DBObject obj, String field)
    {
    	// Casts to wv.Date, so a null column throws at month(). The parts are appended without
    	// zero padding, then parsed in the default time zone.
    	Date date = (Date)obj.get(field);
    	StringBuffer dateStr = new StringBuffer();
    	dateStr.append(date.month()).append("/");
    	dateStr.append(date.dayOfMonth()).append("/");
    	dateStr.append(date.year()).append(" ");
    	dateStr.append(date.hour()).append(":");
    	dateStr.append(date.minute()).append(":");
    	dateStr.append(date.second());
    	return new CADate(dateStr.toString(), "MM/dd/yyyy HH:mm:ss", TimeZone.getDefault());
    }
    
    //----------------------------------------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
	private void getCosts(Map data, Map items, CADate start, CADate end, Iterator i)
	{
    	// Adds cost times quantity for each row onto any total already held under the caller key.
    	// For example, rows with cost 10 and quantity 3, then cost 5 and quantity 2, give 40.
    	String codeField = m_codeField.toLowerCase();
        while (i.hasNext())
       	{
			DBObject obj = (DBObject)i.next();
			Object key = items.get(obj.get(codeField));
			double qty = obj.getDouble("atqty");
			double cost = getCost(obj, start, end);
			java.lang.Double oval = (java.lang.Double)data.get(key);
			data.put(key, new java.lang.Double((cost * qty) + (oval == null ? 0 : oval.doubleValue())));
       	}
    	return;
	}
    
    //----------------------------------------------------------------------------------------------------------
    private double getCost(DBObject obj, CADate start, CADate end)
    {
    	// Maps the repeat-unit code to the step passed to CADate.add. Any other code leaves ptype
    	// at -1, so the raw CDUNTAMT is returned unprojected.
    	int ptype = -1;
        switch (obj.getInteger("cdreunt"))
        {
        case 2:  ptype = 5; break;
        case 4:  ptype = 2; break;
        case 6:  ptype = 1; break;
        }
        
        double rate = obj.getDouble("cduntamt");
        if (ptype >= 0)
        {
	        // Escalation as a percentage multiplier: a CDREESPC of 5 makes each interval's rate
	        // 105% of the previous one.
	        double espc = 100 + obj.getDouble("cdreespc");
	        int reper = obj.getInteger("cdreper");
	        CADate cstart = getArgisDate(obj, "cdbegdt");
	        CADate cend = getArgisDate(obj, "cdretmdt");
	        // pstart and pend clip the cost line to the plan period. cstart is the date stepped
	        // interval by interval, while cend is only read.
	        CADate pstart = cstart.clone();
	        CADate pend   = cend;
	        
	        if (pstart.compareTo(start) < 0) pstart = start;
	        if (pend.compareTo(end) > 0) pend = end;
	
	        double cost = 0;
	        int dcomp = cstart.compareTo(pstart);
	        
	        //find rate at first date of plan
	        while (dcomp != 0)
	        {
	        	// Because pstart is never before cstart, this walks forward, compounding the rate
	        	// once for each interval boundary before pstart. A step that lands exactly on
	        	// pstart compounds too; a step past pstart breaks out before escalating.
	        	cstart.add(ptype, reper);
	        	dcomp = cstart.compareTo(pstart);
	        	if (dcomp > 0) break; //project to partial interval
	        	rate = (rate * espc) / 100;
	        }
	        
	        // project the first partial interval, if any
	        long p1, p2;
	        // p1 is the part of the straddling interval from pstart to the next boundary, and p2
	        // is that interval's full length, both in milliseconds. For example, with rate 100 and
	        // 10 of 30 days inside the period, 100 × 10 / 30 rounds to 33.33.
	        if (dcomp > 0)
	        {
	        	//get partial interval length and proportion for first interval
	        	p1 = cstart.getCalendar().getTime().getTime();
	        	p2 = p1;
	        	p1 = p1 - pstart.getCalendar().getTime().getTime();
	
	        	// Steps back one interval to measure its length, then forward again so cstart sits
	        	// on the boundary after pstart.
	        	cstart.add(ptype, -reper);
	        	p2 = p2 - cstart.getCalendar().getTime().getTime();
	        	cstart.add(ptype, reper);
	        	
	        	cost += ((Math.round(100 * rate * p1 / p2)) / 100.0);
	        	rate = (rate * espc) / 100;
	        }
	        
	        // now for each interval
	        do
	        {
	        	// Each full interval is charged at the current rate, rounded to cents, when its
	        	// end falls on or before pend, and the rate then escalates. The loop stops on
	        	// reaching pend exactly or when the next end passes it.
	        	cstart.add(ptype, reper);
	        	dcomp = cstart.compareTo(pend);
	        	if (dcomp > 0) break; //project to partial interval
	        	
	        	cost += ((Math.round(rate * 100.0)) / 100.0);
	    		rate = (rate * espc) / 100;
	        }
	        while (dcomp != 0);
	            
	        // project the last partial interval, if any
	        if (dcomp > 0)
	        {
	        	//get partial interval length and proportion for last interval
	        	p2 = cstart.getCalendar().getTime().getTime();
	
	        	// p2 is the length of the interval that passes pend, and p1 is the part from its
	        	// start up to pend, prorated as for the first interval.
	        	cstart.add(ptype, -reper);
	        	p2 = p2 - cstart.getCalendar().getTime().getTime();
	        	
	        	p1 = pend.getCalendar().getTime().getTime() - 
	        		 cstart.getCalendar().getTime().getTime();
	        	cost += ((Math.round(100 * rate * p1 / p2)) / 100.0);
	        }
	        // With a recognised unit, the projected total for the period replaces the rate as the
	        // return value.
	        rate = cost;
        }
        
    	return rate;
    }
}
