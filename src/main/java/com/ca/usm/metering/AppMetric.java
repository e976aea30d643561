/*
 * Maintains a catalog of applications, metrics and event types, plus the link tables that tie
 * applications to metrics and metrics to event types. Read methods run SQL through the inherited
 * select helpers and return iterators, often packed into a Vector in a fixed order that the caller
 * reads by position. Write methods first normalise ids with toId, then change rows through the
 * data source from dbHandle inside a commit-or-rollback block. They then call a read method, so
 * the caller gets the refreshed view. Drop methods remove link rows before parent rows, and the
 * metric and event drops stop early while any link still references the given ids.
 */
package com.ca.usm.metering;

import com.ca.usm.common.Search;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Collection;
import wv.INamedCollection;
import wv.Jasmine;
import wv.Variant;

public class AppMetric extends CContentPlugin
{
	/**
	 * Shared logger. saveAssociatedMetric checks isTraceEnabled before building its trace strings,
	 * while saveAssociatedEvent, addApplication and addCatMetric call trace directly.
	 */
	private static final Log log = LogFactory.getLog(AppMetric.class);
	
	/**
	 * Action codes read from the third argument of saveAssociatedMetric and saveAssociatedEvent. 1
	 * deletes only the listed links, 2 inserts only the listed links, and 3 removes every link of
	 * the parent and then inserts the list.
	 */
	private static final int ACTION_DELETE_ONLY       = 1;
	private static final int ACTION_INSERT_ONLY       = 2;
	private static final int ACTION_DELETE_INSERT     = 3;
	

	/**
	 * Single-placeholder queries; the id is passed as the second argument to select rather than
	 * concatenated into the text.
	 */
	private static final String GET_APP_DETAILS_BY_ID = "select * from usm_cat_application where application_id = ?";
	/**
	 * Returns each metric linked to one application, with its unit type's name as unit_name.
	 * Because the unit type is an inner join, a metric whose unittype_id has no unit row is left
	 * out.
	 */
	private static final String GET_METRIC_AND_UNIT_DETAILS_BY_APP_ID =  "select m.*, u.name as unit_name from usm_cat_metric m, usm_cat_link_app_metric l, " +
																		 "usm_cat_unittype u where l.application_id = ?  and m.metric_id = l.metric_id and " +
																		 "m.unittype_id = u.unittype_id";
	private static final String GET_METRIC_DETAILS_BY_ID = "select * from usm_cat_metric where metric_id = ?";
	/**
	 * Event types linked to one metric, reached through the event-metric link table.
	 */
	private static final String GET_EVENT_TYPE_DETAILS_BY_METRIC_ID = "select e.* from usm_cat_event_type e, usm_cat_link_event_metric l " +
																		 " where l.metric_id = ? and e.event_id = l.event_id";
	private static final String GET_EVENT_TYPE_DETAILS_BY_ID = "select * from usm_cat_event_type where event_id = ?";
	private static final String GET_EVENT_METRIC_LINK_DETAILS_BY_METRIC_ID = "select l.metric_id, l.event_id, e.* from usm_cat_link_event_metric l, usm_cat_event_type e " +
																		" where l.event_id = e.event_id and l.metric_id = ?";
	
	/**
	 * Lists every application with a rate_def_exist column. The outer join fills it from a rate
	 * definition with item_type 4 and status 1 whose text_2 equals the application id, and leaves
	 * it null when there is none. The args are not read, which lets dropPackage pass its own
	 * argument list through. Any exception is printed and null is returned.
	 */
	public Iterator<IDataObject> getAppPackages(Vector<String> args) 
	{
	    try
	    {
	         String sql = "select distinct a.*, r.text_2 as rate_def_exist from usm_cat_application a left outer join usm_rate_definition"
	             + " r on ( r.item_type = 4 and r.text_2 = a.application_id and r.status = 1)";
	         return select(sql);
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Lists every metric with its unit name and a metric_used column that is non-null only when
	 * some application links the metric. distinct collapses the identical rows that a metric
	 * linked to several applications would produce. dropMetrics returns this list as its result.
	 */
	public Iterator<IDataObject> getMetrics() 
	{
	    try
	    {
	      String sql = "select distinct m.*, u.name as unit_name, l.metric_id as metric_used  from usm_cat_metric m left outer join" +
	    		      " usm_cat_link_app_metric l on (l.metric_id = m.metric_id), usm_cat_unittype u where m.unittype_id = u.unittype_id ";
	      return select(sql);
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Lists every event type with event_used, which is non-null only when some metric links the
	 * event. distinct again collapses repeated links. dropEvents and saveCatEvents return this
	 * list.
	 */
	public Iterator<IDataObject> getEvents() 
	{
	    try
	    {
	      String sql = "select distinct e.*, l.event_id as event_used from usm_cat_event_type e left outer join" +
	    		      " usm_cat_link_event_metric l on (l.event_id = e.event_id)";
	      return select(sql);
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return null;
	}
		

	/**
	 * Returns the application row iterator followed by the iterator of its linked metrics. If the
	 * id matches no application, the Vector is empty. A null first argument returns null instead.
	 * saveAssociatedMetric and addApplication append these elements to their own results.
	 */
	public Vector<Iterator> editAppPackages(Vector<String> args) 
	{
	    String AppID = args.get(0);
	    if (AppID == null) {
	      return null;
	    }
	    
	    Vector<Iterator> ret = new Vector<Iterator>();
	    Iterator<IDataObject> itr = null;
	    try
	    {
	      itr = select(GET_APP_DETAILS_BY_ID, AppID);
	      // hasNext only peeks, so the iterator placed in ret still yields the application row to
	      // the caller.
	      if (itr.hasNext())
	      {
	        ret.add(itr);
	        Iterator<IDataObject> itr2 = select(GET_METRIC_AND_UNIT_DETAILS_BY_APP_ID, AppID);
	        ret.add(itr2);
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return ret;
	}
	
	/**
	 * Returns the metric row, then its linked event types, then all unit types sorted by name.
	 * When the id matches no metric, only the unit-type list is present, so callers cannot assume
	 * the metric row is at position 0.
	 */
	public Vector<Iterator> editMetric(Vector<String> args) 
	{
	    String mID = args.get(0);
	    if (mID == null) {
	      return null;
	    }
	    
	    Vector<Iterator> ret = new Vector<Iterator>();
	    Iterator<IDataObject> itr = null;
	    try
	    {
	      itr = select(GET_METRIC_DETAILS_BY_ID, mID);
	      if (itr.hasNext())
	      {
	        ret.add(itr);
	        Iterator<IDataObject> itr2 = select(GET_EVENT_TYPE_DETAILS_BY_METRIC_ID, mID);
	        ret.add(itr2);
	      }
	      // Added whether or not the metric exists, so a form opened for an unknown id still
	      // receives the unit choices.
	      ret.add(select("select * from usm_cat_unittype order by name"));
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	    return ret;
	}
	
	/**
	 * Returns a one-element Vector holding the event type row for the first argument, or an empty
	 * Vector if the select throws.
	 */
	public Vector<Iterator> editEvent(Vector<String> args) 
	{
	    String mID = args.get(0);
	    if (mID == null) {
	      return null;
	    }
	    
	    Vector<Iterator> ret = new Vector<Iterator>();
	    try
	    {
	      ret.add(select(GET_EVENT_TYPE_DETAILS_BY_ID, mID));
	    }
	    catch (Exception e) {
	      e.printStackTrace();
	    }
	    return ret;
	}
	
	
	/**
	 * Builds the data for linking events to one metric. The elements are the metric row, all unit
	 * types, the event types already linked and a Collection wrapping every event type. With no
	 * argument, the id "-1" is queried. On any failure the stack trace is printed and null is
	 * returned.
	 */
	public Vector<Object> addAssociatedMetric(Vector<String> args) throws Exception
	{
		String metric_id = "-1";
   	    if (args != null && args.size() > 0) 
   	    	metric_id = args.elementAt(0).toString();

	    Vector<Object> content = new Vector<Object>();
	    try
	    { 
	    	content.add(select("select * from usm_cat_metric where metric_id = ?", metric_id));
      		String sql =  "select * from usm_cat_unittype order by name";
      		content.add(select(sql));
      		content.add(select("select l.metric_id, l.event_id, e.* from usm_cat_link_event_metric l, usm_cat_event_type e " +
      				" where l.event_id = e.event_id and l.metric_id = ?",metric_id));
      		sql = "select * from usm_cat_event_type ";
      		// The full event list is wrapped in a Collection rather than added as a bare iterator,
      		// so the fourth element has a different type from the first three.
      		Collection col = new Collection();
      		col.add(select(sql));
      		content.addElement(col);
	    } 
	    catch (Exception e)
	    {
	      e.printStackTrace();
	      return null;
	    }
	    return content;
	}
	
	/**
	 * Runs the paged "application_metric" search for metrics not yet linked to one application. It
	 * returns the Search object, the page iterator, all unit types and the application row, in
	 * that order. Any failure returns null.
	 */
	public Vector<Object> selectAssociatedMetric(Vector<String> args) throws Exception
	{
		String app_id= "";
		Vector content = null;
	    // The id comes from args[1], or from args[9] when args[1] is blank, or is "-1" when both
	    // are blank; for example "" and " 42 " give 42. With fewer than two args it stays empty,
	    // toId throws and null is returned.
	    if (args.size() > 1) {
	        app_id = args.elementAt(1).trim();
	        if (app_id.isEmpty())
	        {
	        	if (args.size() > 9)
	        		app_id = args.elementAt(9).trim();
	        	if (app_id.isEmpty())
	        		app_id = "-1";
	        }
	    }
	  
	    try
	    {
	        // toId turns " 007" into "7" and throws on non-numeric text, so only a decimal long is
	        // concatenated into the criteria below.
	        app_id = toId(app_id);
	        Search s = Search.getSearch("application_metric");
	        
	        s.setSql("select m.*, u.name as unit_name from usm_cat_metric m, usm_cat_unittype u ");
	       
	        // The existing criteria are put in parentheses so that an OR inside them cannot absorb
	        // the added NOT IN clause, which removes metrics already linked to this application.
	        s.setCriteria("(" + s.getCriteria() + ") and m.metric_id not in (select metric_id from usm_cat_link_app_metric where application_id = " + app_id + ")");
	        
		    // Optional paging and filtering: args[2] sets the bucket size, args[3] the bucket
		    // number and args[5] a filter parsed by Util.getArgs. A non-numeric size or number
		    // throws, and the method returns null.
		    if (args.size() > 2)
		        s.setBucketSize(Integer.parseInt(args.elementAt(2)));
		        if (args.size() > 3)
		          s.setBucketNum(Integer.parseInt(args.elementAt(3)));
		        if (args.size() > 5)
		        {
		          Vector searchFilter = Util.getArgs(args.elementAt(5));
		          s.setFilter(searchFilter);
		        }
	        
		    Iterator itr = s.select(dbHandle(), "");
		    content = new Vector();
		    content.addElement(s);
		    content.addElement(itr);
		    content.addElement(select("select * from usm_cat_unittype order by name"));
		    content.addElement(select("select * from usm_cat_application where application_id = " + app_id));
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	      return null;
	    }
	    
	    return content;
	}
	
	/**
	 * Runs the paged "application_metric_event" search for event types not yet linked to one
	 * metric. It returns the Search object, the page iterator and the metric row. The id fallback
	 * order is the same as in selectAssociatedMetric: args[1], then args[9], then "-1".
	 */
	public Vector<Object> selectAssociatedEvent(Vector<String> args) throws Exception
	{
		String met_id= "";
		Vector content = null;
	    if (args.size() > 1) {
	        met_id = args.elementAt(1).trim();
	        if (met_id.isEmpty())
	        {
	        	if (args.size() > 9)
	        		met_id = args.elementAt(9).trim();
	        	if (met_id.isEmpty())
	        		met_id = "-1";
	        }
	    }
	  
	    try
	    {
	        met_id = toId(met_id);
	        Search s = Search.getSearch("application_metric_event");
	        
	        s.setSql("select * from usm_cat_event_type ");
	        
	        String cr = s.getCriteria();
	        // With no existing criteria the NOT IN clause is used alone, which avoids producing
	        // "() and ...".
	        if (cr.length() > 0)
	        	s.setCriteria("(" + s.getCriteria() + ") and event_id not in (select event_id from usm_cat_link_event_metric where metric_id = " + met_id + ")");
	        else
	        	s.setCriteria(" event_id not in (select event_id from usm_cat_link_event_metric where metric_id = " + met_id + ")");
	        
		    if (args.size() > 2)
		        s.setBucketSize(Integer.parseInt(args.elementAt(2)));
		    if (args.size() > 3)
		        s.setBucketNum(Integer.parseInt(args.elementAt(3)));
		    if (args.size() > 5)
		    {
		        Vector searchFilter = Util.getArgs(args.elementAt(5));
		        s.setFilter(searchFilter);
		    }
	        
		    Iterator itr = s.select(dbHandle(), "");
		    content = new Vector();
		    content.addElement(s);
		    content.addElement(itr);
		    content.addElement(select("select * from usm_cat_metric where metric_id = " + met_id));
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	      return null;
	    }
	    
	    return content;
	}
	
	
	/**
	 * Changes application-metric links. args[0] is the application id, args[1] the metric ids
	 * separated by semicolons, and args[2] the action code. For example, "5", "3;8", "3" removes
	 * every link of application 5 and inserts (5,3) and (5,8). After the commit it returns
	 * editAppPackages for the application. Any error is logged and rethrown as a new Exception
	 * that carries only the message.
	 */
	public Vector<Iterator> saveAssociatedMetric(Vector<String> args) throws Exception 
	{
	    String app_id   = args.elementAt(0).toString();
	    String metrics  = args.elementAt(1).toString();
	    int actionFlag = Integer.parseInt(args.elementAt(2).toString().trim());
	    Vector<String> m_ids = new Vector<String>();
	    Vector<Iterator> ret = new Vector<Iterator>();
	    // StringTokenizer skips empty tokens, so "3;;8" yields two ids and a trailing semicolon
	    // adds none.
	    StringTokenizer stoken = new StringTokenizer(metrics,";"); 
	    while (stoken.hasMoreElements())
	    	m_ids.add(stoken.nextToken());
	    
		StringBuffer sql = null;
		StringBuilder sql2 = null;
		
	    if (log.isTraceEnabled()) {
	          log.trace(" ARGS: " + args.toString());
	          log.trace(" ARGS: " + m_ids.toString());
	    }
		    
	    try 
	    {
	        // Every id is normalised before any SQL is built, so a non-numeric id throws before
	        // the database is touched.
	        app_id = toId(app_id);
	        for (int i = 0; i < m_ids.size(); i++)
	        	m_ids.set(i, toId(m_ids.elementAt(i)));
	        IDataSource idb = dbHandle();        
	        try {
	        switch (actionFlag) {
	        // Builds one IN list; application 5 with ids 3 and 8 gives "where application_id = 5
	        // and metric_id in (3,8)". An empty id list makes elementAt(0) throw, which leads to
	        // the rollback below.
	        case ACTION_DELETE_ONLY: 
	        			sql = new StringBuffer("delete from usm_cat_link_app_metric where application_id = " + app_id);
	        			sql.append(" and metric_id in (" + m_ids.elementAt(0));
	        			for (int i= 1; i< m_ids.size(); i++)
	        				sql.append("," + m_ids.elementAt(i));
	        			sql.append(")");
	        			idb.executeUpdate(sql.toString());
	        			break;
	        // One insert statement per id; a failure at any of them goes to the rollback below.
	        case ACTION_INSERT_ONLY: 
	        			for (int i= 0; i< m_ids.size(); i++) {
	        				sql2 = new StringBuilder("insert into usm_cat_link_app_metric (application_id, metric_id) values (");
	        				sql2.append(app_id + "," + m_ids.elementAt(i) + ")");
	        				idb.executeUpdate(sql2.toString());
	        			}
	        			
	        			break;
	        // Every link of the application is cleared first, so an empty list leaves the
	        // application with no metrics at all.
	        case ACTION_DELETE_INSERT: 
	        			sql = new StringBuffer("delete from usm_cat_link_app_metric where application_id = " + app_id);
	        			idb.executeUpdate(sql.toString());
	        			for (int i= 0; i< m_ids.size(); i++) {
	        				sql2 = new StringBuilder("insert into usm_cat_link_app_metric (application_id, metric_id) values (");
	        				sql2.append(app_id + "," + m_ids.elementAt(i) + ")");
	        				idb.executeUpdate(sql2.toString());
	        			}
	        			
	        			break;
	        // An unknown code is only logged; the commit still runs and the refreshed details are
	        // still returned.
	        default: 
	          			log.error(" Not Supportive Action");
	          			break;
	  	     }
	        } catch (Exception e) {
	        	idb.rollback();
	        	throw e;
	        }
	        idb.commit();
	        Vector<String> app_arg = new Vector<String>(1);
		    app_arg.addElement(app_id);
		    ret.addAll(editAppPackages(app_arg));   
	    } 
	    catch (Exception e) 
	    {
	        log.error("Error in saving application", e);
	        throw new Exception(e.getMessage());
	    }
	    return ret;
	}
	
	/**
	 * Same flow as saveAssociatedMetric, applied to the links between one metric (args[0]) and
	 * event ids (args[1]). It returns the editMetric elements after the commit.
	 */
	public Vector<Iterator> saveAssociatedEvent(Vector<String> args) throws Exception 
	{
	    String m_id   = args.elementAt(0).toString();
	    String events  = args.elementAt(1).toString();
	    int actionFlag = Integer.parseInt(args.elementAt(2).toString().trim());
	    Vector<String> e_ids = new Vector<String>();
	    Vector<Iterator> ret = new Vector<Iterator>();
	    StringTokenizer stoken = new StringTokenizer(events,";"); 
	    while (stoken.hasMoreElements())
	    	e_ids.add(stoken.nextToken());
	    
		StringBuffer sql = null;
		StringBuilder sql2 = null;
	     
		 // These trace calls are not wrapped in isTraceEnabled, so the strings are built even when
		 // trace output is off.
		 log.trace(" ARGS: " + args.toString());
		 log.trace(" ARGS: " + e_ids.toString());
		    
	    try 
	    {
	        m_id = toId(m_id);
	        for (int i = 0; i < e_ids.size(); i++)
	        	e_ids.set(i, toId(e_ids.elementAt(i)));
	        IDataSource idb = dbHandle();        
	        try {
	        switch (actionFlag) {
	        case ACTION_DELETE_ONLY: 
	        			sql = new StringBuffer("delete from usm_cat_link_event_metric where metric_id = " + m_id);
	        			sql.append(" and event_id in (" + e_ids.elementAt(0));
	        			for (int i= 1; i< e_ids.size(); i++)
	        				sql.append("," + e_ids.elementAt(i));
	        			sql.append(")");
	        			idb.executeUpdate(sql.toString());
	        			break;
	        case ACTION_INSERT_ONLY: 
	        			for (int i= 0; i< e_ids.size(); i++) {
	        				sql2 = new StringBuilder("insert into usm_cat_link_event_metric (metric_id, event_id) values (");
	        				sql2.append(m_id + "," + e_ids.elementAt(i) + ")");
	        				idb.executeUpdate(sql2.toString());
	        			}
	        			
	        			break;
	        case ACTION_DELETE_INSERT: 
	        			// Clears every event link of the metric before inserting the given list.
	        			sql = new StringBuffer("delete from usm_cat_link_event_metric where metric_id = " + m_id);
	        			idb.executeUpdate(sql.toString());
	        			for (int i= 0; i< e_ids.size(); i++) {
	        				sql2 = new StringBuilder("insert into usm_cat_link_event_metric (metric_id, event_id) values (");
	        				sql2.append(m_id + "," + e_ids.elementAt(i) + ")");
	        				idb.executeUpdate(sql2.toString());
	        			}
	        			
	        			break;
	        default: 
	          			log.error(" Not Supportive Action");
	          			break;
	  	     }
	        } catch (Exception e) {
	        	idb.rollback();
	        	throw e;
	        }
	        idb.commit();
	        Vector<String> marg = new Vector<String>(1);
		    marg.addElement(m_id);
		    ret.addAll(editMetric(marg));   
	    } 
	    catch (Exception e) 
	    {
	        log.error("Error in saving Associated Events", e);
	        throw new Exception(e.getMessage());
	    }
	    return ret;
	}
	
	/**
	 * Returns a one-element Vector with the event types linked to args[0], or to "-1" when no
	 * argument is given. The id is passed as a bound parameter, so it is not run through toId. Any
	 * failure returns null.
	 */
	public Vector<Iterator> listAssociatedEvents(Vector<String> args) throws Exception 
	{
		String metric_id = "-1";
    	    if (args != null && args.size() > 0) 
    	    	metric_id = args.elementAt(0).toString();
    	    Vector<Iterator> content = new Vector<Iterator>();
    	    try
    	    { 
        		String sql = "select l.metric_id, l.event_id, e.* from usm_cat_link_event_metric l, usm_cat_event_type e " +
        				" where l.event_id = e.event_id and l.metric_id = ?";
  	            content.add(select(sql, metric_id));  
    	    }
  	    	catch (Exception e)
  	    	{
  	    		e.printStackTrace();
  	    		return null;
  	    	}
  	    	return content;
	}
	
	/**
	 * args[0] is an event id and args[1] a metric id, each defaulting to "-1". It returns the
	 * metric's linked events, the event row, a Collection wrapping all event types, and a map that
	 * echoes both ids back under passed_event_id and passed_metric_id.
	 */
	public Vector<Object> addAssociatedEvent(Vector<String> args) throws Exception
	{
		String event_id = "-1";
		String metric_id = "-1";
   	    if (args != null && args.size() > 0) 
   	    	event_id = args.get(0);
   	    if (args != null && args.size() > 1) 
	    	metric_id = args.get(1);

	    Vector<Object> content = new Vector<Object>();
	    try
	    { 
   	    	if (args != null && args.size() > 0) 
   	    		event_id = args.elementAt(0).toString();
   	    	
        	String sql = "select l.metric_id, l.event_id, e.* from usm_cat_link_event_metric l, usm_cat_event_type e " +
        			" where l.event_id = e.event_id and l.metric_id = ?";
  	        content.add(select(sql, metric_id));
        	
  	        sql = "select * from usm_cat_event_type where event_id  = ?";
  	        content.add(select(sql, event_id));
        	
       		sql = "select * from usm_cat_event_type ";
      	    Collection col = new Collection();
      		col.add(select(sql));
      		content.addElement(col);
      		HashMap<String, String> retArgs = new HashMap<String, String>();
      		retArgs.put("passed_event_id", event_id);
      		retArgs.put("passed_metric_id", metric_id);
      		
      		content.addElement(retArgs);
	    } 
	    catch (Exception e)
	    {
	      e.printStackTrace();
	      return null;
	    }
	    return content;
	}

	/**
	 * Trims the value, parses it as a long and prints it back, so " 0042 " becomes "42" and "-7"
	 * stays "-7". Empty text, non-numeric text or a value outside the long range throws
	 * NumberFormatException. Every id concatenated into SQL in this class passes through here
	 * first.
	 */
	private static String toId(String value)
	{
		return Long.toString(Long.parseLong(value.trim()));
	}

	/**
	 * Stores each argument in a parameter list named "dummy" under the names id0, id1 and so on;
	 * for example ["7","9"] gives id0=7 and id1=9. The list becomes the single element of a
	 * Collection returned in a Variant. If an argument is not a String, the cast throws and a
	 * warning is logged. The Collection is then returned without the list.
	 */
	public Variant dummyReturnId(Vector args)
	{
		Collection col = new Collection();
		
		try
		{
			INamedCollection nc = Jasmine.createParamList("dummy");
			for (int i = 0; i < args.size(); i++)
			{
				String name = "id" + i;
				nc.update(name, new Variant((String)args.elementAt(i)), true);
			}
			col.add(new Variant(nc));
		}
		catch (Exception e)
		{
			log.warn("Failed in dummyReturnId: " + e.getMessage(),e);
		}
		
		return new Variant(col);
	}

	/**
	 * Removes the applications whose ids are given in args; for example ["4","9"] builds the list
	 * "4,9". It returns the refreshed application list, or null after printing any error,
	 * including an empty argument list.
	 */
	public Iterator dropPackage(Vector<String> args) 
	{ 
	    try
	    {
	      int nCount = args.size();
	      if (nCount < 1) {
	        throw new Exception("Invalid parameters...");
	      }

	      String strPackageIDs = toId(args.elementAt(0));
	      for (int i = 1; i < nCount; i++) {
	        strPackageIDs = strPackageIDs + "," + toId(args.elementAt(i));
	      }

	      log.debug("Removing Application... id: " + strPackageIDs);
	      IDataSource ids = dbHandle();

	      //delete all linked metrics
	      String sql = "delete from usm_cat_link_app_metric where application_id in (" + strPackageIDs + ")";
	      // Link rows go before application rows and both share one commit. On failure, rollback
	      // runs and the exception reaches the outer catch, which returns null.
	      try {
	        ids.executeUpdate(sql);
	        sql = "delete from usm_cat_application where application_id in (" + strPackageIDs + ")";
	        ids.executeUpdate(sql);
	        ids.commit();
	      }
	      catch (Exception e) {
	        ids.rollback();

	        throw e;
	      }
	      return getAppPackages(args);
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    
	    return null;
	  }
	
	/**
	 * Removes the event types with the given ids, but only when no metric links any of them. In
	 * that case it returns early with the current event list. This is the same kind of result as
	 * after a successful delete, so the result alone does not show whether anything was removed.
	 */
	public Iterator dropEvents(Vector<String> args) 
	{ 
	    try
	    {
	      int nCount = args.size();
	      if (nCount < 1) {
	        throw new Exception("Invalid parameters...");
	      }

	      String strIDs = toId(args.elementAt(0));
	      for (int i = 1; i < nCount; i++) {
	        strIDs = strIDs + "," + toId(args.elementAt(i));
	      }

	      log.debug("Removing ... id: " + strIDs);
	      IDataSource ids = dbHandle();

	      Iterator itr = null;
	      String sql = "select event_id from usm_cat_link_event_metric where event_id in (" + strIDs + ")";
	      try {
	    	itr = ids.executeQuery(sql);
	 	    // Any linked row stops the whole batch: no delete and no commit happens, even for the
	 	    // ids that are unlinked.
	 	    if (itr.hasNext())
	 	    	return getEvents();

	 	    sql = "delete from usm_cat_link_event_metric where event_id in (" + strIDs + ")";
	 	    ids.executeUpdate(sql);
		    sql = "delete from usm_cat_event_type where event_id in (" + strIDs + ")";
		    ids.executeUpdate(sql);

		    ids.commit();
		  }
		  catch (Exception e) {
			  ids.rollback();

			  throw e;
		  }
		  return getEvents();
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    
	    return null;
	  }
	
	/**
	 * Removes metrics by id and returns the refreshed metric list, or null after printing any
	 * error, including an empty argument list.
	 */
	public Iterator<IDataObject> dropMetrics(Vector<String> args) 
	{ 
	    try
	    {
	      int nCount = args.size();
	      if (nCount < 1) {
	        throw new Exception("Invalid parameters...");
	      }

	      String strIDs = toId(args.elementAt(0));
	      for (int i = 1; i < nCount; i++) {
	        strIDs = strIDs + "," + toId(args.elementAt(i));
	      }

	      log.debug("Removing Metrics... id: " + strIDs);
	      IDataSource ids = dbHandle();

	      //metrics still linked to an application are not removed;
	      //otherwise delete their event links and the metrics
	      Iterator itr = null;
	      String sql = "select application_id from usm_cat_link_app_metric where metric_id in (" + strIDs + ")";
	      try {
	    	itr = ids.executeQuery(sql);
	 	    // Returning here skips both deletes and the commit, so every id in the batch is kept
	 	    // when any one of them is still linked.
	 	    if (itr.hasNext())
	 	    	return getMetrics();
	 	   
	        // Event links are removed before the metric rows, so no link is left pointing at a
	        // deleted metric.
	        sql = "delete from usm_cat_link_event_metric where metric_id in (" + strIDs + ")";
	        ids.executeUpdate(sql);
	        sql = "delete from usm_cat_metric where metric_id in (" + strIDs + ")";
	        ids.executeUpdate(sql);
	        ids.commit();
	      }
	      catch (Exception e) {
	        ids.rollback();

	        throw e;
	      }
	      
	      return getMetrics();
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    
	    return null;
	  }
	
	/**
	 * Creates or updates an application. A blank args[0] means a new row; otherwise the numeric id
	 * marks an existing one. args[1] and args[2] are URL-decoded into the name and description,
	 * and args[3] and args[4] are stored as given. After save, the id that getAppID reports is fed
	 * to editAppPackages, and those elements are returned. Errors are logged and rethrown with the
	 * message only.
	 */
	public Vector addApplication(Vector<String> args) throws Exception
	{
	    String app_id = args.elementAt(0).toString().trim();
	    Vector ret = new Vector();
	
	    log.trace(" ARGS: " + args.toString());
	    
	    try 
	    {
	        Application appObj = new Application();
	        if ( ! "".equals(app_id) )
	        {
	            // The trimmed argument is parsed here, so " 5" gives 5.
	            appObj.setAppID(Integer.parseInt(app_id));
	            // These two calls run only when an id was given, so a blank id leaves the object
	            // in the state a new Application starts with.
	            appObj.setPersistent();
	            appObj.setNotNewFlag();
	        }
	        // URLDecoder turns "+" and percent escapes into characters, so "My+App%21" is stored
	        // as "My App!".
	        appObj.setAppName(URLDecoder.decode(args.elementAt(1), "UTF-8" ));
	        appObj.setAppDesc(URLDecoder.decode(args.elementAt(2), "UTF-8" ));
	        appObj.setAppMajor(args.elementAt(3));
	        appObj.setAppMinor(args.elementAt(4));
	        
	        appObj.save();       
	        Vector<String> app_arg = new Vector<String>(1);
	        app_arg.addElement(Integer.toString(appObj.getAppID()));
	        ret.addAll(editAppPackages(app_arg));
	    } 
	    catch (Exception e)
	    {
	        log.error("Error in saving application", e);
	        throw new Exception(e.getMessage());
	    }
	    
	    return ret;
	}
	
	/**
	 * Creates or updates a catalog metric the same way addApplication does, with optional numeric
	 * type, version and unit type id in args[3] to args[5]. It returns the editMetric elements for
	 * the id reported after save.
	 */
	public Vector addCatMetric(Vector<String> args) throws Exception
	{
	    String id = args.elementAt(0).toString().trim();
	    Vector ret = new Vector();
	
	    log.trace(" ARGS: " + args.toString());
	    
	    try 
	    {
	    	CatMetric dobj = new CatMetric();
	        if ( ! "".equals(id) )
	        {
	        	dobj.setID(Integer.parseInt(args.elementAt(0)));
	        	dobj.setPersistent();
	        	dobj.setNotNewFlag();
	        }
	        dobj.setName(URLDecoder.decode(args.elementAt(1), "UTF-8" ));
	        dobj.setComments(URLDecoder.decode(args.elementAt(2), "UTF-8" ));
	        String typeArg = args.elementAt(3);
	        String versionArg = args.elementAt(4);
	        String unitTypeArg = args.elementAt(5);
	        // A null or empty value leaves the field as CatMetric holds it; a value made only of
	        // spaces still reaches parseInt and throws.
	        if (typeArg != null && !typeArg.isEmpty()) {        	
	        	dobj.setType(Integer.parseInt(args.elementAt(3)));
	        }
	        if (versionArg != null && !versionArg.isEmpty()) {
	        	dobj.setVersion(Integer.parseInt(args.elementAt(4)));
	        }
	        if (unitTypeArg != null && !unitTypeArg.isEmpty()) {
	        	dobj.setUnitTypeID(Integer.parseInt(args.elementAt(5)));
	        }
	        dobj.save();    
	        Vector<String> app_arg = new Vector<String>(1);
	        app_arg.addElement(Integer.toString(dobj.getID()));
	        ret.addAll(editMetric(app_arg));
	    } 
	    catch (Exception e)
	    {
	        log.error("Error in saving Catalog Metric", e);
	        throw new Exception(e.getMessage());
	    }
	    
	    return ret;
	}
	
	/**
	 * The placeholder orders differ. The insert binds id, name, label; the update binds name,
	 * label, then id for the where clause.
	 */
	private static String INSERT_USM_CAT_EVENT_TYPE = "insert into usm_cat_event_type (event_id,name,label) values (?,?,?)";
	private static String UDDATE_USM_CAT_EVENT_TYPE = "update usm_cat_event_type set name = ?, label = ? where event_id = ?";

	/**
	 * Saves an event type. A blank args[0] takes the next id from CommonDB for usm_cat_event_type
	 * and inserts a row; any other value updates that event. args[1] and args[2] are URL-decoded
	 * into name and label. It returns the refreshed event list. Errors are printed, logged and
	 * rethrown with the message only.
	 */
	public Iterator<IDataObject> saveCatEvents(Vector<String> args) throws Exception
	{
	    String id = args.elementAt(0).toString().trim();
	    
	    try 
	    {
	    	List<Object> subs = new ArrayList<Object>();
	    	
	    	CommonDB obj = new CommonDB();
	    	
	        if ( "".equals(id) )
	        {
	        	id = obj.getNextObjectIDAsString("usm_cat_event_type");
	        	subs.add(id);
	        	subs.add(URLDecoder.decode(args.elementAt(1), "UTF-8" ));
	    	    subs.add(URLDecoder.decode(args.elementAt(2), "UTF-8" ));
	        	query(INSERT_USM_CAT_EVENT_TYPE, subs);
	        }
	        else
	        {				        	
	        	subs.add(URLDecoder.decode(args.elementAt(1), "UTF-8" ));
	    	    subs.add(URLDecoder.decode(args.elementAt(2), "UTF-8" ));
	    	    // The id goes last to match the where placeholder of the update statement.
	    	    subs.add(args.elementAt(0));	    	    
	    	    query(UDDATE_USM_CAT_EVENT_TYPE, subs);
	        }
	        
	        return getEvents();
	    } 
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	        log.error("Error in saving Catalog Metric Event");
	        throw new Exception(e.getMessage());
	    }
	    
	}
	
}
