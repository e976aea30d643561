/*
 * Serves the administration screens for event types, rules and rule actions. It reads and writes
 * the usm_rule_event_type, usm_rule, usm_rule_action and usm_rule_condition tables through
 * CommonDB and returns results as Collections of tagged maps and named parameter lists. The list
 * and edit methods add entries in a fixed order: the parent rule or event type first, then an
 * optional message, then the child rows with the Search that paged them, with request-related
 * event types before or after those rows depending on the method. Many mutating methods commit
 * first and then rebuild a listing. On failure they pass a message code such as "UPDATE" or
 * "CREATEA" to that listing, and on success they pass null. Status changes, removals and action
 * messages go through RuleOperations, and event-type edits register their save level with
 * EventManager.
 */
package com.ca.usm.ruleEngine.ContentEngine;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.common.Search;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.events.SaveLevel;
import com.ca.usm.ruleEngine.RuleOperations;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.JMSException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.HtmlUtils;

import wv.Collection;
import wv.Date;
import wv.INamedCollection;
import wv.INamedItem;
import wv.Jasmine;
import wv.UUID;
import wv.Variant;

/**
 * Administration of event types, rules and rule actions.
 */
public class CRuleAdmin extends CContentPlugin
{
    
    private static final Log log = LogFactory.getLog(CRuleAdmin.class);

    /**
     * Values stored in is_system. When rules or actions are copied, 1 and 2 become 0 and 4 becomes
     * 3, so copies of these system-marked actions come out as their non-system counterparts.
     */
    public static final int LOCAL_SYSTEM = 4;
    public static final int LOCAL_NON_SYSTEM = 3;
    public static final int GLOBAL_SYSTEM = 1;
    public static final int GLOBAL_NON_SYSTEM = 0;
    public static final int CONTENTPACK_OBJ = 2;

    /**
     * isRuleNameDuplicate binds the trimmed name, so a stored name with extra spaces is not
     * matched by a trimmed input.
     */
    private static final String RULE_NAME_DUP_SQL = "select count(*) as count from usm_rule "+
                                                    "where event_type_id = ?  and display_name = ?";
    /**
     * The three RULE_ACTION_EDIT queries fetch a rule, an event type and an action by id.
     * ruleActionEdit, ruleActionCopy and ruleActionRemove share them.
     */
    private static final String RULE_ACTION_EDIT_SQL1 = "select * from usm_rule where rule_id = ?";
    private static final String RULE_ACTION_EDIT_SQL2 = "select * from usm_rule_event_type where event_type_id = ?";
    private static final String RULE_ACTION_EDIT_SQL3 ="select * from usm_rule_action where rule_action_id = ?";
    /**
     * Scoped to one rule, so the same action name may exist under different rules.
     */
    private static final String ACTION_NAME_DUP_SQL = "select count(*) as count from usm_rule_action where rule_id=? and display_name=?";
    /**
     * A fixed set of five event type ids. addRequestRelatedEvents attaches them to rule and action
     * listings whatever event type is being viewed.
     */
    private static final String GET_REQ_EVENTS = "select * from usm_rule_event_type where event_type_id in ('BILL_SUBSCRIPTION_CHANGE','BILL_SUBSCRIPTION_CREATE','BILL_SUBSCRIPTION_DELETE','REQUEST_PENDING_ACTION_MODIFY','REQUEST_SLA_ALERT')";
    /**
     * Only actions with status 1 are considered, so a rule whose linked actions all have another
     * status reports no dependencies.
     */
    private static final String GET_RULE_DEPENDENCIES = "select service_option_id from usm_link_option_ruleaction where rule_action_id in (select a.rule_action_id from usm_rule_action a  where rule_id=? and a.status =1)";
    /**
     * Unlike the rule query, this one does not filter on the action's status.
     */
    private static final String GET_ACTION_DEPENDENCIES = "select service_option_id from usm_link_option_ruleaction where rule_action_id=?";
    /**
     * the function returns all system events which are used in creating rules in USM.
     * @return the collection of system events.
     */ 
    public synchronized Vector ruleAdmin() throws Exception
    {
        // Each event type whose class is not HIDDEN becomes one map in the result. When getDB
        // returns null, the empty collection is returned. The method is synchronized on the plugin
        // instance, so two calls on the same instance run one after the other.
        Collection c = new Collection();
        CommonDB db = CommonDB.getDB();
        if (db != null)
        {
            String sql = "select * from usm_rule_event_type where class != 'HIDDEN'";

            Iterator<?> i = db.executeQuery(sql, new ArrayList());
            db.commit();
            
            while (i.hasNext())
            {
                getEventType(c, (IDataObject)i.next());
            }
            db.commit();
        }
        return c;
    }

    /**
     * returns the event type details used when editing a new rule.
     */
    public static Vector ruleEdit(String evtID) throws Exception
    {
        // A null rule id makes ruleEdit return only the event type map, with no rule lookup.
        return ruleEdit(evtID, null);
    }

    /**
     * A null message means no message entry is added and the event type row is not saved again.
     */
    public static Vector ruleList(String evtID) throws Exception
    {
        return ruleList(evtID, null);
    }
    
    /**
     * An empty argument Vector gives selectObjects no bucket size, bucket number or filter, so the
     * Search keeps its own defaults.
     */
    public static Vector ruleList(String evtID, String msg) throws Exception
    {
        return ruleList(evtID, msg, new Vector());
    }
    
    /**
     * The event type id is read from index 1 of args. The message is the empty string rather than
     * null, so the result carries an empty message entry and the event type row is saved.
     */
    public static Vector ruleList(Vector args) throws Exception {
        String evtID = (String)args.get(1);
        return ruleList(evtID,"",args);
    }
    
    public static Vector ruleList(String evtID, String msg, String searchStr) throws Exception
    {
        // For example, "x^EVT1^25^3" splits into four arguments, which sets bucket size 25 and
        // bucket number 3. Index 1 is not read as the event type here.
        return ruleList(evtID, msg, createSearchParams(searchStr));
    }
    /**
     * retrieves and adds rules to the list of rules which are associated with the event type.
     */
    public static Vector ruleList(String evtID, String msg, Vector args) throws Exception
    {
        // Result order: the event type map when evtID is non-empty, the optional message, the
        // request-related event types, the matching rules, and finally their Search.
        Collection c = new Collection();
        
        Iterator itr = null;
        CommonDB db = CommonDB.getDB();

        if (!Util.isEmpty(evtID))
        {
             String sql1 = "select * from usm_rule_event_type where event_type_id = ?";

            Iterator<?> iter = db.executeQuery(sql1, evtID);

            db.commit();
            IDataObject evt = null;
            while (iter.hasNext())
            {
                evt = (IDataObject)iter.next();
            // Reorders the params list. For example, "$b$, $all$, $a$" becomes the sorted ordinary
            // tokens, each followed by ", ", with the all-marker appended: "$a$, $b$, $all$".
            String params = evt.getString("params","");            
            StringTokenizer tokens = new StringTokenizer(params, ",", false);
            String all = null;
            Vector<String> sort = new Vector<String>();
            while (tokens.hasMoreTokens())
            {
                // Any token containing "$all$" counts as the all-marker. If several tokens do, the
                // last one wins and the others are dropped.
                String token = tokens.nextToken().trim();
                if(token.indexOf("$all$") == -1)
                	sort.add(token);
                else 
                	all = token;
            }
            
            
            Collections.sort(sort);
            StringBuilder stringBuffer = new StringBuilder("");
            for(int i =0; i<sort.size();i++)
            	stringBuffer.append(sort.elementAt(i) + ", ");
            	
            // Without an all-marker, the trailing ", " is cut, so "$a$, $b$, " becomes "$a$, $b$".
            // With no tokens at all, params stays empty.
            if( all != null && !all.trim().equals("") )
            	params = stringBuffer.toString()+ all;
            else{
            	params = stringBuffer.toString();
            	if(params != null && params.length() > 0)
            		params = params.substring(0, params.length() - 2);
            }
            
            // The reordered string replaces params only on the loaded row object. It reaches the
            // database only when msg is non-null, through the save below.
            evt.remove("params");
            	evt.add("params", params);
        }
            
            // getEventType reads the reordered params, so the listing shows the sorted form even
            // when nothing is saved.
            getEventType(c, evt);

            if (msg != null) // add a message to the return collection
            {
                getMessage(c, msg);
				db.save(evt);
                db.commit();
            }
        }

        // Request-related event types are added on every call, including calls with an empty
        // evtID.
        addRequestRelatedEvents(c, db);
        
        // Rules are matched on usm_rule.event_type_id equal to evtID and are appended together
        // with their Search.
        selectObjects(args, "rule", db, c, evtID, "usm_rule", "event_type_id");

        return c;
    }
    
    @SuppressWarnings("unchecked")
    protected static void selectObjects(Vector<String> args, String searchNode, CommonDB db, Collection c, 
    		String id, String tableName, String sCriteria)
    throws Exception{
    	try{	
    		// The named Search node supplies the base criteria, which are ANDed with the id match.
    		// For example, criteria "status=1" with id "E1" gives " (status=1) and
    		// (r.event_type_id='E1')".
    		Search s = Search.getSearch(searchNode);

    		s.setSql("select * from " + tableName +" r ");

    		String cr = s.getCriteria();

    		// quotes are doubled so the id cannot end the SQL literal
    		String safeId = String.valueOf(id).replace("'", "''");

    		if (cr.length() > 0)
    		{
    			s.setCriteria(" (" + cr + ") and  (r." + sCriteria + "='" + safeId + "')");
    		}
    		else
    		{
    			s.setCriteria(" (r." + sCriteria + "='" + safeId + "')");
    		}

    		// Argument positions are: 2 bucket size, 3 bucket number, 4 search type, 5
    		// HTML-escaped filter. A non-numeric value at 2 or 3 throws NumberFormatException,
    		// which the catch below absorbs, so no rows and no Search are added.
    		if (args.size() > 2)
    		{
    			s.setBucketSize(Integer.parseInt(args.elementAt(2)));
    		}

    		if (args.size() > 3)
    		{
    			s.setBucketNum(Integer.parseInt(args.elementAt(3)));
    		}
    		if(args.size() > 5){
    			// The filter is unescaped and used twice: once as the parsed filter and once as
    			// the raw "query" property. The search type at index 4 is only applied when index
    			// 5 is also present.
    			Vector searchFilter = Util.getArgs(HtmlUtils.htmlUnescape(args.elementAt(5)));
    			s.setFilter(searchFilter);
    			s.put("query", HtmlUtils.htmlUnescape(args.elementAt(5)));
    			s.put("searchtype", args.elementAt(4));
    		} 
    		Iterator itr = s.select(db, "");
    		
    		IDataObject obj = null;
    		// Only the usm_rule and usm_rule_action tables produce entries. Any other table name
    		// still runs the search but adds no rows.
    		while (itr.hasNext()) {
    			obj = (IDataObject) itr.next();
    			if (tableName.equals("usm_rule"))
    				getRule(c, obj);
    			if (tableName.equals("usm_rule_action"))
    				getRuleAction(db,c, obj);

    		}

    		// The Search is appended after its rows so the caller receives the paging state. It is
    		// skipped when anything above throws.
    		c.addElement(s);
    	} catch (Exception e) {
    		// Errors are logged and swallowed, so callers still return their listing, just without
    		// the child rows.
    		log.error(e.getMessage(), e);
    	}
    }

    /**
    * retrieves the rules for the event based on rule id
    */
    public static Vector ruleEdit(String evtID, String ruleID) throws Exception
    {
        CommonDB db = CommonDB.getDB();

        String sql1 = "select * from usm_rule_event_type where event_type_id = ?";

        // When several rows come back, the last one is used as the event type.
        Iterator<?> iter = db.executeQuery(sql1, evtID);

        db.commit();
        IDataObject evt = null;
        while (iter.hasNext())
        {
            evt = (IDataObject)iter.next();
        }
        
        Collection c = new Collection();

        getEventType(c, evt);

        // The braceless while only assigns obj. The save, commit and getRule then run once, on the
        // last row read. Any failure rolls back and returns the event type's rule list with the
        // "UPDATE" message instead of the edit view.
        if (ruleID != null)
        {    
            try {
            String sql2 = "select * from usm_rule where rule_id =?";
            Iterator<?> iter1 = db.executeQuery(sql2, ruleID);
            IDataObject obj = null;
            while (iter1.hasNext())
                obj = (IDataObject)iter1.next();
                db.save(obj);
                db.commit();
                getRule(c, obj);
            } catch (Exception e) {
                db.rollback();
                return ruleList(evtID, "UPDATE");
            }
        }

        return c;
    }

    public Object isRuleNameDuplicate(String evtID, String ruleID, String name)
    throws Exception {
        CommonDB db = null;
        try{
            db = CommonDB.getDB();
            // The count covers every rule of the event type with the trimmed name, including the
            // rule currently being edited.
            Iterator<?> iter = db.executeQuery(RULE_NAME_DUP_SQL, new Object[]{evtID, name.trim()});
            IDataObject tempCount = null;
            String count = "";
            while ( iter.hasNext() )
            {
                tempCount = (IDataObject)iter.next();
                // count(*) yields one row, whose value is parsed as an int. A parse or query
                // failure is rolled back, logged and rethrown.
                count = tempCount.getString("count", "");
            }

            db.commit();

            Hashtable<String, String> ret = new Hashtable<String, String>();
            // The answer is a Hashtable with ruleNameExists set to the string "true" or "false".
            ret.put("ruleNameExists", Integer.parseInt( count )> 0 ? "true" :"false");
            return ret;
        }
        catch (Exception e) {
            if (db != null) {
            db.rollback();
            }
            log.error("CACCOUNT55554", e);
            throw e;
        }
    }
    
    
     /**
     * update a rule with given rule id.
     */
    public static Vector ruleUpdate(String evtID, String ruleID, String name,
                                    String desc, String status, String startTime,
                                    String expireTime, String type, String subtype, String eventFilter , String searchStr)
                                    throws Exception
    {
        CommonDB db = CommonDB.getDB();
        // msg starts as "CREATE" and becomes "UPDATE" for an existing id. It is reset to null only
        // after every step succeeds, so the returned list shows the message exactly when something
        // failed.
        String msg = "CREATE";

        try
        {
            status = status.trim();

            IDataObject obj = null;
            int status1 = 0;

            // Status mapping: "ACTIVE" in any case gives 1, the DISABLED enum name gives 0, and
            // any other text also leaves 0.
            if (status.equalsIgnoreCase("ACTIVE") )
            {
                status1 = 1;
            }
            else if (status.equalsIgnoreCase(RuleOperations.RuleActionStatus.DISABLED.toString()))
            {
                status1 = 0;
            }

            // An empty ruleID means create: a fresh UUID is generated, is_system is 0, and
            // start_time and expire_time are both set to the current GMT time from CADate.
            if (ruleID.length() == 0)
            {
                obj = new DBObject("usm_rule");
                ruleID = new UUID().toString();
                obj.put("rule_id", ruleID);
                obj.put("event_type_id", evtID);
                obj.put("display_name", name);
                obj.put("description", desc);
                obj.put("status", status1);
                obj.put("start_time", CADate.getGMT());
                obj.put("expire_time", CADate.getGMT());
                obj.put("type", type);
                obj.put("sub_type", subtype);
                obj.put("is_system", 0);

                db.save(obj);
            }
            else
            {
                // For an existing id, the last fetched row has its fields overwritten. Its
                // is_system value is kept as it was.
                msg = "UPDATE";

                String sql = "select * from usm_rule where rule_id = ?";

                Iterator<?> iter = db.executeQuery(sql, ruleID);
                IDataObject o = null;
                while (iter.hasNext())
                    o = (IDataObject)iter.next();

                o.put("event_type_id", evtID);
                o.put("display_name", name);
                o.put("description", desc);
                o.put("status", status1);
                o.put("start_time", CADate.getGMT());
                o.put("expire_time", CADate.getGMT());
                o.put("type", type);
                o.put("sub_type", subtype);

                db.save(o);
            }
            // The rule row is committed before the condition step. If ruleConditionUpdate then
            // throws, the rule change stays saved while the list still shows the message.
            db.commit();

            // Receives the trimmed status, which decides the code each of the rule's actions is
            // published with.
            ruleConditionUpdate(ruleID, eventFilter, status);

            msg = null;
        }
         catch (Exception e)
        {
            log.error("RULEPLG005",e);
        }

        return ruleList(evtID, msg, createSearchParams(searchStr));
    }

    /**
     * Splits on a literal '^' (escaped for the regex). String.split drops trailing empty strings,
     * so "a^b^^" gives two elements. A null searchStr throws NullPointerException.
     */
    private static Vector createSearchParams(String searchStr){
        Vector args = new Vector();
        String strToken[] = searchStr.split("\\^");
        for (int i = 0; i < strToken.length; i++) {
                args.add(strToken[i]);
        }
        return args;
    }

    public static Vector ruleUpdate(String ruleID,String eventID, String status, String searchStr)throws Exception
    {
        String msg="UPDATE";

        RuleOperations ruleOperations=new RuleOperations();
        // RuleOperations applies the status. An exception propagates to the caller; otherwise the
        // list always carries the "UPDATE" message, even on success.
        ruleOperations.updateRuleStatus(ruleID, status);
        
        return ruleList(eventID, msg, createSearchParams(searchStr));
    }
    
    public static Vector ruleActionUpdate(String ruleActionIds, String ruleID, String status) throws Exception
    {
     String msg = "UPDATE";
     CommonDB db =null;
     RuleOperations ruleOperations = new RuleOperations();
     try{
         db = CommonDB.getDB();
         // The status text is upper-cased and mapped with RuleActionStatus.valueOf. A name outside
         // the enum throws IllegalArgumentException, which is rolled back, logged and rethrown
         // like any other failure.
         RuleOperations.RuleActionStatus ruleActionStatus = RuleOperations.RuleActionStatus.valueOf(status.toUpperCase());
         ruleOperations.ruleActionUpdate(db, ruleActionIds, ruleActionStatus);
         db.commit();
        }catch(Exception e){
         if(db != null){
          db.rollback();
         }
         log.error("Error on rule action status update:"+e.getMessage(), e);
         throw e;
        }
          // After a successful commit the rule's action listing is returned, always with the
          // "UPDATE" message.
          return ruleAction(ruleID, msg);
    }
    
    
   /**
     * update a rule with given rule id.
     */
    public static Vector ruleUpdate(String evtID, String ruleID, String name,
                                    String desc, String status, String startTime,
                                    String expireTime, String type, String subtype, String searchStr)
                                    throws Exception
    {
         // Passing an empty filter makes ruleConditionUpdate delete an existing condition row
         // rather than keep it.
         return ruleUpdate(evtID, ruleID, name, desc, status, startTime, expireTime, type, subtype, "",searchStr);
    }

    private static void ruleConditionUpdate(String ruleID, String eventFilter, String status)
    {
        CommonDB db = null;

        RuleOperations ruleOperations = new RuleOperations();

        try
        {
            db = CommonDB.getDB();

            // Only the first condition row of the rule is updated or deleted; any further rows
            // stay as they are.
            Iterator<?> iter = db.queryObjects("usm_rule_condition", "rule_id=?", Arrays.asList(new Object[]{ruleID}));

            db.commit();

            DBObject obj = null;

            // Four cases. No row plus a non-empty filter inserts a condition. No row plus an empty
            // filter does nothing. An existing row plus a filter overwrites it. An existing row
            // with an empty filter destroys it.
            if (!iter.hasNext())
            {
              if (eventFilter!= null && eventFilter.length()> 0 )
                {
                    obj = new DBObject("usm_rule_condition");

                    String ruleConditionID = new UUID().toString();

                    obj.put("rule_condition_id", ruleConditionID);
                    obj.put("rule_id", ruleID);
                    obj.put("condition", eventFilter);
                    obj.put("is_system", 0);
                    obj.put("is_hidden",0);
                    obj.put("type","usm_system_change_detail");

                    db.save(obj);
                }
            }
            else
            {
                IDataObject o = (IDataObject)iter.next();
                if (eventFilter!= null && eventFilter.length()> 0 )
                {    
                    o.put("condition", eventFilter);
                    o.put("is_system", 0);
                    o.put("is_hidden",0);
                    o.put("type","usm_system_change_detail");

                    db.save(o);
                }
                else
                {
                    db.destroy(o);
                }
            }
            // Every action of the rule gets a message. Code 3 is used when the status is not
            // ACTIVE and code 2 when it is ACTIVE. Code 3 is the same value ruleActionRemove
            // publishes after deleting an action.
            List<String> v = ruleOperations.getActionList(db, ruleID);

            for (int i = 0; i < v.size(); i++)
            {
                String actionID = v.get(i);

                if (!status.equalsIgnoreCase("ACTIVE"))
                {
                    ruleOperations.publishActionMessage(db,actionID,3);
                }
                else
                {
                    ruleOperations.publishActionMessage(db,actionID,2);
                }
            }
   
            // The condition change and the published messages are committed together. On failure
            // the rollback runs and a RuntimeException reaches ruleUpdate's catch.
            db.commit();
        }
        catch (Exception e)
        {
            db.rollback();
            log.error("CRULEADMIN",e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * copy a rule with given rule id.
     */
    public static Vector ruleCopy(String evtID, String ruleID, String newName,String searchStr)
    throws Exception {
    CommonDB db = null;

    try{
    db = CommonDB.getDB();
    //fetch the original rule object from db
    String sql1 = " rule_id = ?";

    Iterator<?> iter = db.queryObjects("usm_rule", sql1,
    Arrays.asList(new Object[] { ruleID }));

    IDataObject rule = null;

    // With no source rule, the list is rebuilt without the search arguments, so default paging
    // applies.
    if (!iter.hasNext()) return ruleList(evtID, null);

    while (iter.hasNext()) rule = (IDataObject)iter.next();

    //create a new rule duplicate to the original rule
    DBObject newRule = new DBObject("usm_rule");
    newRule.put("rule_id",new UUID().toString());
    newRule.put("event_type_id", evtID );
    newRule.put("display_name", newName);
    newRule.put("description", rule.get("description"));
    // The copy is always created disabled and non-system, under evtID, which can differ from the
    // original rule's event type.
    newRule.put("status",RuleOperations.RuleActionStatusValue.ST_RULE_ACTION_DISABLED.getStatusValue());
    newRule.put("start_time", rule.get("start_time"));
    newRule.put("expire_time", rule.get("expire_time"));
    newRule.put("type", rule.get("type"));
    newRule.put("sub_type", rule.get("sub_type"));
    newRule.put("is_system", 0);

    db.save(newRule);

    //check the action list, if it exists then duplicate the actions

    String sql = " rule_id = ?";

    Iterator<?> iter1 = db.queryObjects("usm_rule_action", sql,
    Arrays.asList(new Object[] { ruleID }));

    while (iter1.hasNext()) {

    IDataObject orgRuleAction = (IDataObject) iter1.next();

    //new ruleActionObj
    String ruleActionID = new UUID().toString();
    DBObject newRuleAction = new DBObject("usm_rule_action");
    newRuleAction.put("rule_action_id", ruleActionID);
    newRuleAction.put("display_name",orgRuleAction.get("display_name"));
    newRuleAction.put("description", orgRuleAction.get("description")); 
    newRuleAction.put("status",RuleOperations.RuleActionStatusValue.ST_RULE_ACTION_DISABLED.getStatusValue());
    newRuleAction.put("type", orgRuleAction.get("type"));
    newRuleAction.put("action", orgRuleAction.get("action"));
    // Maps system flags for the copy. For example, an action with is_system 4 is copied as 3, one
    // with 1 or 2 as 0, and other values unchanged.
    int orgActionSystemStatus=(Integer)orgRuleAction.get("is_system");
    if(orgActionSystemStatus==CRuleAdmin.GLOBAL_SYSTEM||orgActionSystemStatus==CRuleAdmin.CONTENTPACK_OBJ)
		orgActionSystemStatus=CRuleAdmin.GLOBAL_NON_SYSTEM;
	else if(orgActionSystemStatus==CRuleAdmin.LOCAL_SYSTEM)
		orgActionSystemStatus=CRuleAdmin.LOCAL_NON_SYSTEM;
    newRuleAction.put("is_system",orgActionSystemStatus);
    // options, exec_mode and timeout are set on the copy only when the original has a value.
    if (orgRuleAction.get("options") != null){
        newRuleAction.put("options", orgRuleAction.get("options"));
    }

	if (orgRuleAction.get("exec_mode")!=null){
        newRuleAction.put("exec_mode", orgRuleAction.get("exec_mode"));
    }
	if (orgRuleAction.get("timeout")!=null){
         newRuleAction.put("timeout", orgRuleAction.get("timeout"));
    }
    newRuleAction.put("rule_id",newRule.get("rule_id"));

    db.save(newRuleAction);

    }
    //check the condition list, if it exists then duplicate the conditions

    String sql2 = " rule_id = ?";

    // Conditions are copied with their text, is_hidden and type, but is_system is forced to 0.
    iter =  db.queryObjects("usm_rule_condition", sql2,Arrays.asList(new Object[] { ruleID }));

    while (iter.hasNext()) {

    DBObject condition =(DBObject) iter.next();

    DBObject newCondition = new DBObject("usm_rule_condition");
    newCondition.put("rule_condition_id",new UUID().toString());
    newCondition.put("rule_id",newRule.get("rule_id"));
    newCondition.put("condition",condition.get("condition"));
    newCondition.put("is_system",0);
    newCondition.put("is_hidden",condition.get("is_hidden"));
    newCondition.put("type",condition.get("type"));
   
    db.save(newCondition);

    }

    // One commit covers the new rule, its actions and its conditions.
    db.commit();

    }
     catch(JMSException e)
    {
        log.error("RULEPLG006",e);
    }
    catch (Exception e) {
    db.rollback();
    log.error("RULEPLG006",e);
    }

    return ruleList(evtID, null, createSearchParams(searchStr));
        }
    
    /**
     * remove a rule with given rule id.
     */
    public static Vector ruleRemove(String evtID, String ruleID, String searchStr)
    throws Exception {
    	// Same as the Vector form, with the search string split into paging arguments.
    	return ruleRemove(evtID, ruleID, createSearchParams(searchStr));
    }
    
    public static Vector ruleRemove(String evtID, String ruleID, Vector args)
    throws Exception {
    	RuleOperations ruleOperations = new RuleOperations();
    	try{
    		// RuleOperations.removeRule does the deletion. Failures are logged and rethrown, so no
    		// list is returned in that case.
    		ruleOperations.removeRule(ruleID);
    	}catch(Exception e){
    		log.error("RULEPLG006",e);
    		throw e;
    	}
    	
    	return ruleList(evtID, null, args);
    }
    /**
     * Same removal, but the list is rebuilt with default paging.
     */
    public static Vector ruleRemove(String evtID, String ruleID)
    throws Exception {
    		RuleOperations ruleOperations = new RuleOperations();
    		try{
    			ruleOperations.removeRule(ruleID);
    		}catch(Exception e){
    			log.error("RULEPLG006",e);
    			throw e;
    		}
    		return ruleList(evtID, null);
        }

    public static Vector ruleAction(String ruleID, String msg) throws Exception
    {
        // An empty argument Vector leaves paging and filtering to the Search defaults.
        return ruleAction(ruleID, msg, new Vector());
    }
    
    public static Vector ruleAction(Vector args) throws Exception {
        // The rule id is read from index 1 of args. The empty-string message still adds an empty
        // message entry.
        String ruleID = (String)args.get(1);
        return ruleAction(ruleID,"",args);
    }
    
    public static Vector ruleAction(String ruleID, String msg, String searchStr) throws Exception
    {
        return ruleAction(ruleID, msg, createSearchParams(searchStr));
    }
    
    public static Collection ruleAction(String ruleID) throws Exception
    {
        // A null message adds no message entry to the action listing.
        return ruleAction(ruleID, null, new Vector());
    }
    /**
     * retrieves the rule action details for the rule.
     */
    
    public static Collection ruleAction(String ruleID, String msg, Vector args) throws Exception
    {
        // Result order: the rule, its event type, the optional message, the rule's actions with
        // their Search, then the request-related event types.
        CommonDB db = CommonDB.getDB();

        String sql = "select * from usm_rule where rule_id = ?";
        Iterator<?> iter = db.executeQuery(sql, ruleID);

        IDataObject rule = null;
        // The braceless while only assigns rule. The save and commit run once, on the last row
        // read.
        while (iter.hasNext())
            rule = (IDataObject)iter.next();
            db.save(rule);
            db.commit();
        Collection c = new Collection();

        getRule(c, rule);

        String sql1 = "select * from usm_rule_event_type where event_type_id = ?";

        // The event type is looked up from the rule's own event_type_id, not from a caller
        // argument.
        Iterator<?> iter1 = db.executeQuery(sql1, rule.getString("event_type_id", ""));

        db.commit();
        IDataObject evt = null;

        while (iter1.hasNext())
        {
            evt = (IDataObject)iter1.next();
        }

        getEventType(c, evt);

        if (msg != null) // add a message to the return collection
        {
            getMessage(c, msg);
        }
        
        selectObjects(args, "rule_action", db, c, ruleID, "usm_rule_action", "rule_id");
        
        addRequestRelatedEvents(c, db);
        
        db.commit();
        return c;
    }
    /**
     * retrieves the rule actions details based on action id.
     */
    public static Vector ruleActionEdit(String ruleID) throws Exception
    {
        return ruleActionEdit(ruleID, null, "");
    }

    public static Vector ruleActionEdit(String ruleID, String actID) throws Exception
    {
        return ruleActionEdit(ruleID, actID, "");
    }

   public static Vector ruleActionEdit(String ruleID, String actID, String searchStr) throws Exception
    {
        // Result order: the rule, its event type with reordered params, the PAM configuration
        // list, the mail locale table, and, when actID is given, the action.
        CommonDB db = CommonDB.getDB();

        Iterator<?> iter = db.executeQuery(RULE_ACTION_EDIT_SQL1, ruleID);

        IDataObject rule = null;
        while (iter.hasNext())
            rule = (IDataObject)iter.next();
            db.save(rule);
            db.commit();

        Collection c = new Collection();

        getRule(c, rule);

        Iterator<?> iter1 = db.executeQuery(RULE_ACTION_EDIT_SQL2, rule.getString("event_type_id", ""));

        db.commit();
        IDataObject evt = null;

        while (iter1.hasNext())
        {
            evt = (IDataObject)iter1.next();
            // Here the all-marker goes first. For example, "$b$, $all$, $a$" becomes "$all$, $a$,
            // $b$". Without a marker, ", $a$, $b$" loses its first two characters and becomes
            // "$a$, $b$". This differs from ruleList, which puts the marker last.
            String params = evt.getString("params", "");

        StringTokenizer tokens = new StringTokenizer(params, ",", false);
        String all = null;
        Vector<String> sort = new Vector<String>();
        while (tokens.hasMoreTokens())
            {
                String token = tokens.nextToken().trim();
                if(token.indexOf("$all$") == -1)
                    sort.add(token);
                else
                    all = token;
            } 

            Collections.sort(sort);
            StringBuffer stringBuffer = new StringBuffer();
            for(int i =0; i<sort.size();i++)
                stringBuffer.append(", "+sort.elementAt(i));
            
            if( all != null && !all.trim().equals("") )
                params = all + stringBuffer.toString();
            else{
                params = stringBuffer.toString();
                if(params.length()>2)
                    params = params.substring(2,params.length());
	        }

            evt.remove("params");
            evt.add("params", params);
         }
    
         // Only the rule row is saved here. The reordered params live only in the returned event
         // type map.
         db.save(rule);
         db.commit();

         getEventType(c, evt);
         c.add(getPAMConfigurationsInfo());
         c.add(addMailLocaleInfo());
        // A null actID skips the action lookup. A failure while loading the action returns the
        // rule's action listing with the "UPDATEA" message instead.
        if (actID != null)
        {
            try
            {
                    // The braceless loop keeps the last row read, and the save, commit and
                    // getRuleAction run once on it.
                    iter = db.executeQuery(RULE_ACTION_EDIT_SQL3, actID);
                    db.commit();
                    IDataObject obj = null;
                    while (iter.hasNext())
                        obj = (IDataObject)iter.next();
                        db.save(obj);
                        db.commit();
                        getRuleAction(db,c, obj);
            }
            catch (Exception e)
            {
                log.error("RULEPLG007",e);
                return ruleAction(ruleID, "UPDATEA", createSearchParams(searchStr));
            }
        }
        return c;
    }

	public static Hashtable<String,String> addMailLocaleInfo(){
		Hashtable <String,String> info =new Hashtable<String, String>();
		Configuration config=new Configuration();
		// Takes the configured mail locale when present and non-empty. Otherwise it joins the
		// JVM's user.language and user.country, for example "fr" and "FR" give "fr_FR". It falls
		// back to "en_us" when either property is empty.
		ConfigurationObject co = config.getConfigurationObject("USV","INSTALLED_DEFAULT","mailserver","mail_locale");
		String mail_locale=null;
		if(co == null || Util.isEmpty(co.getValue())){
			if(Util.isEmpty(System.getProperty("user.language")) || Util.isEmpty(System.getProperty("user.country")))
			mail_locale="en_us";
			else
				mail_locale = System.getProperty("user.language") + "_" + System.getProperty("user.country");
		} else
			mail_locale = co.getValue();
			info.put("mail_locale", mail_locale);
		return info;
	}
		
    public static Variant getPAMConfigurationsInfo() { 
    // Each name in the "itpam" subgroup list of the USV configuration is wrapped as a Variant and
    // stored under itpam_configurations in an "additional_info" list.
    INamedCollection nc =(INamedCollection) Jasmine.createParamList("additional_info");
    Collection pam_c = new Collection();
     Configuration conf = new Configuration();
     List<String> pam_confs = (List) conf.querySubGroupsInfo("USV","itpam").get("itpam");
    for(String pam_conf:pam_confs)
        pam_c.add(new Variant(pam_conf));
        nc.update("itpam_configurations", new Variant(pam_c), true);
        return new Variant(nc);
    }

    public Object isActionNameDuplicate(String ruleID, String actID, String name)
    throws Exception {
    CommonDB db = null;

    try {
    db = CommonDB.getDB();
    // Works like the rule-name check, scoped to the rule's actions, and answers with
    // actionNameExists "true" or "false". Failures are rolled back, logged and rethrown.
    Iterator<?> iter = db.executeQuery(ACTION_NAME_DUP_SQL, new Object[]{ruleID, name.trim()});
    IDataObject tempCount = null;
    String count = "";
    while ( iter.hasNext() ) {
    tempCount = (IDataObject)iter.next();
    count = tempCount.getString("count", "");
    }

    db.commit();

    Hashtable<String, String> ret = new Hashtable<String, String>();
    ret.put("actionNameExists", Integer.parseInt( count )> 0 ? "true":"false");

    return ret;

    }
    catch (Exception e) {
    if (db != null) {
    db.rollback();
    }
    log.error("CACCOUNT55554", e);
    throw e;
    }
    }

    public static Vector ruleActionUpdate(String ruleID, String actID,
                                          String name, String desc,
                                          String status, String type,
                                          String action, String options,
                                          String execMode, String timeout,
                                          String systemVal)
                                          throws Exception
    {
        String msg = null;

        RuleOperations ruleOperations = new RuleOperations();

        try
        {
            // An empty actID means a new action. The message code remains set only if
            // RuleOperations throws.
            if (actID.length() == 0)
            {
                msg = "CREATEA";
            }
            else
            {
                msg = "UPDATEA";
            }

            ruleOperations.ruleActionUpdate(ruleID, actID, name, desc,
            status, type, action, options, execMode, timeout, systemVal);

            msg = null;
        }
        
        catch (JMSException e)
        {
            // Both exception paths log a warning without rethrowing. The caller learns of the
            // failure only from the message in the returned action listing.
            log.warn("Error on rule action update:"+e.getMessage(), e);

        } catch (Exception e)
        {
            log.warn("Error on rule action update:"+e.getMessage(), e);
        }

        return ruleAction(ruleID, msg);
    }
    
    public static Vector ruleActionCopy(String ruleID, String actID, String newName)
    throws Exception {
    // "ADD" stays as the message when the copy fails; it is cleared after the commit.
    String msg = "ADD";
    CommonDB db=CommonDB.getDB();
    RuleOperations ruleOperations = new RuleOperations();
        try {
            Iterator<IDataObject> iter = db.executeQuery(RULE_ACTION_EDIT_SQL1, ruleID);
            IDataObject rule = null;
            while (iter.hasNext())
            rule = iter.next();
            // A missing rule or missing source action returns the listing without a message and
            // copies nothing.
            if(rule == null)
            return ruleAction(ruleID, null);
            
            Iterator<?> iter1 = db.executeQuery(RULE_ACTION_EDIT_SQL3, actID);
            if(!iter1.hasNext())
            return ruleAction(ruleID, null);
            while (iter1.hasNext()) {

                IDataObject orgRuleAction = (IDataObject) iter1.next();
                
                String ruleActionID = new UUID().toString();
                DBObject newRuleAction = new DBObject("usm_rule_action");
                newRuleAction.put("rule_action_id", ruleActionID);
                // The copy takes newName, starts disabled, and has its system flag mapped as in
                // ruleCopy.
                newRuleAction.put("display_name",newName);
                newRuleAction.put("description", orgRuleAction.get("description")); 
                newRuleAction.put("status",RuleOperations.RuleActionStatusValue.ST_RULE_ACTION_DISABLED.getStatusValue());
                newRuleAction.put("type", orgRuleAction.get("type"));
                newRuleAction.put("action", orgRuleAction.get("action"));
                int orgActionSystemStatus=(Integer)orgRuleAction.get("is_system");
                if(orgActionSystemStatus==CRuleAdmin.GLOBAL_SYSTEM||orgActionSystemStatus==CRuleAdmin.CONTENTPACK_OBJ)
				orgActionSystemStatus=CRuleAdmin.GLOBAL_NON_SYSTEM;
				else if(orgActionSystemStatus==CRuleAdmin.LOCAL_SYSTEM)
				orgActionSystemStatus=CRuleAdmin.LOCAL_NON_SYSTEM;
                newRuleAction.put("is_system",orgActionSystemStatus);
                
                if (orgRuleAction.get("options") != null){
                    newRuleAction.put("options", orgRuleAction.get("options"));
                }
               
                if (orgRuleAction.get("exec_mode")!=null){
                    newRuleAction.put("exec_mode", orgRuleAction.get("exec_mode"));
                }
                if (orgRuleAction.get("timeout")!=null){
                    newRuleAction.put("timeout", orgRuleAction.get("timeout"));
                }
                // The copy is attached to the same rule as the source action.
                newRuleAction.put("rule_id",rule.get("rule_id"));

                db.save(newRuleAction);
             }
                db.commit();
                msg = null;
            } catch(JMSException e) {
                log.error("Error on rule action copy:"+e.getMessage(), e);
            } catch (Exception e) {
                log.error("Error on rule action copy:"+e.getMessage(), e);
            }

            return ruleAction(ruleID, msg);
        }
    /**
     * remove a rule action with given rule id.
     */
    public static Vector ruleActionRemove(String ruleID, String actID) throws Exception
    {
        // "REMOVEA" stays as the message when removal fails; it is cleared after the commit.
        String msg = "REMOVEA";
        CommonDB db=CommonDB.getDB();
        RuleOperations ruleOperations = new RuleOperations();
        try
        {
            Iterator<IDataObject> iter = db.executeQuery(RULE_ACTION_EDIT_SQL1,  ruleID);
            while (iter.hasNext()) iter.next();
            Iterator<?> iter1 = db.executeQuery(RULE_ACTION_EDIT_SQL3, actID);
            db.commit();
            IDataObject act = null;
            // When the action does not exist, nothing is deleted and the listing comes back
            // without a message.
            if(!iter1.hasNext())
            return ruleAction(ruleID, null);
            while (iter1.hasNext()) {
                act = (IDataObject) iter1.next();
            }
            // The last row read is the one destroyed.
            db.destroy(act);
            
            log.trace("SENDING JMS MESSAGE FOR DELETING RULE ACTION");
            // Code 3 is published for the deleted action. The commit comes after publishing, so an
            // exception from publishing goes to the rollback rather than the commit.
            ruleOperations.publishActionMessage(db,actID,3);
            log.trace("END SENDING JMS MESSAGE FOR DELETING RULE ACTION");
            db.commit();
            msg = null;
        }
        catch (JMSException e)
        {
            db.rollback();
            log.error("Error on rule action remove:"+e.getMessage(), e);
        }
        catch (Exception e)
        {
            db.rollback();
            log.error("Error on rule action remove:"+e.getMessage(), e);
        }
        return ruleAction(ruleID, msg);
    }
    
    @SuppressWarnings("unchecked")
    private static void getEventType(Collection c, IDataObject obj) throws Exception
    {
         // The empty-string key tags the map as an event type. The class column is exposed as
         // component, event_name as tran_type and nsp_path as tran_name.
         HashMap nc = new HashMap();
        nc.put("", "event_type");
        nc.put("id", obj.getString("event_type_id", ""));
        nc.put("name", obj.getString("display_name", ""));
        nc.put("desc", obj.getString("description", ""));
        nc.put("params", obj.getString("params", ""));
        nc.put("is_system", obj.getString("is_system", ""));
        nc.put("component", obj.getString("class", ""));
        nc.put("tran_type", obj.getString("event_name", ""));
        nc.put("tran_name", obj.getString("nsp_path", ""));
        // Maps save_level codes to labels. For example, 2 becomes "FULL DETAILS" and -1 becomes
        // "SYSTEM". Any other code, for example 5, leaves save_level null.
        int saveLevelInt = obj.getInteger("save_level",0);
        String savelevel = null;
        if(saveLevelInt == 0)
            savelevel = "NO DETAILS";
        if(saveLevelInt == 1)
            savelevel = "PARTIAL DETAILS";
        if(saveLevelInt == 2)
            savelevel = "FULL DETAILS";
        if(saveLevelInt == 3)
            savelevel = "TOTAL DETAILS";
        if(saveLevelInt == -1)
            savelevel = "SYSTEM";
        
            nc.put("save_level", savelevel);

        c.add(nc);
    }
    
    @SuppressWarnings("unchecked")
    private static void addRequestRelatedEvents(Collection c, CommonDB db)
    throws Exception{
        Iterator itr = null;
        // Each row becomes an event type map in a separate collection, added under the single key
        // request_event_types.
        itr = db.executeQuery(GET_REQ_EVENTS, new ArrayList());
        Collection c1 = new Collection();
        while (itr.hasNext()) {
            IDataObject obj = (IDataObject) itr.next();
            getEventType(c1, obj);
        }       
        HashMap<String,Collection> reqEvents = new HashMap<String,Collection>();
        reqEvents.put("request_event_types", c1);
        c.add(reqEvents);
    }

    @SuppressWarnings("unchecked")
    private static void getRule(Collection c, IDataObject obj) throws Exception
    {
        try{
        
        // Tagged "rule". Note that expire_time is exposed under the key end_time.
        HashMap nc = new HashMap();
        nc.put("", "rule");
        nc.put("id", obj.getString("rule_id", ""));
        nc.put("name", obj.getString("display_name", ""));
        nc.put("desc", obj.getString("description", ""));
        nc.put("type", obj.getString("type", ""));
        nc.put("subtype", obj.getString("sub_type", ""));
        nc.put("eventtypeId", obj.getString("event_type_id", ""));
        nc.put("status", obj.getInteger("status", 0));
        // A date is added only when getDate recognizes the value, so other types simply omit the
        // key.
        if(getDate(obj.get("start_time"))!=null)
        nc.put("start_time",getDate(obj.get("start_time")).toWvDate());
        if(getDate(obj.get("expire_time"))!=null)
        nc.put("end_time",getDate(obj.get("expire_time")).toWvDate());
        nc.put("issystem", obj.getInteger("is_system", 0));
        nc.put("ishidden", obj.getInteger("is_hidden", 0));

        // hasDependencies is true when any active action of the rule is linked to a service
        // option.
        nc.put("hasDependencies", getDependencies(obj.getString("rule_id", ""),"RULE"));  
        
        nc.put("usm_rule_condition", getRuleConditions(obj));
        
        c.add(nc);
        }catch(Exception e){
        	// Any error is logged and the rule is left out of the collection rather than failing
        	// the listing.
        	log.error(e.getMessage(), e);
        }
    }
    
    private static CADate getDate(Object val)
    {
        
        // A CADate is returned as it is, a wv Date is converted, and null or any other type gives
        // null.
        if (val == null)
            return null;

        if (val instanceof CADate)
        {
            return (CADate)val;
        }
        else if (val instanceof Date)
        {
            return CADate.convert((Date)val);
        }
        return null;
    }
    
    @SuppressWarnings("unchecked")
    private static HashMap getRuleConditions(IDataObject obj)
    {
    // Fields other than condition are overwritten by each row, so the map ends up holding the last
    // row's values.
    HashMap<String, Object> coll = new HashMap<String,Object>();

    CommonDB db = null;

    try {
        db = CommonDB.getDB();
        Iterator<?> iter = db.executeQuery("select * from usm_rule_condition where rule_id =?", obj.getString("rule_id", ""));
        
        DBObject dobj = null;
        String ruleCondition = "";
        int i = 0;
        while(iter.hasNext()) {
        
            dobj = (DBObject)iter.next();
            coll.put("rule_condition_id", dobj.getString("rule_condition_id"));
            // Builds the condition text. The first condition is taken as is; later ones are joined
            // with " &&& " only when they start with "name", and are otherwise appended directly.
            // For example, "a=1", "name=x", "b=2" gives "a=1 &&& name=xb=2".
            if(i==0 ||!dobj.getString("condition").startsWith("name"))
        ruleCondition = ruleCondition + dobj.getString("condition");
            else
        ruleCondition = ruleCondition + " &&& " + dobj.getString("condition");
            coll.put("condition", ruleCondition);
            coll.put("class", dobj.getString("class"));
            coll.put("db_id", dobj.getString("db_id"));
            coll.put("description", dobj.getString("description"));
            coll.put("display_name", dobj.getString("display_name"));
            coll.put("is_hidden", dobj.getInteger("is_hidden"));
            coll.put("is_system", dobj.getInteger("is_system"));
            coll.put("type", dobj.getString("type"));
            coll.put("rule_id", dobj.getString("rule_id"));
        i++;
        }   
        
        // The last row read is saved before the commit. Errors are logged, and whatever was
        // collected so far is returned.
        if (dobj != null)
            db.save(dobj);
        db.commit();
    }
    catch (Exception e) {
        log.error(e.getMessage(), e);
    }

    return coll;

    }
    @SuppressWarnings("unchecked")
    private static void getRuleAction(IDataSource db, Collection c, IDataObject obj) throws Exception
    {
        HashMap<String, Object> nc = new HashMap<String, Object>();
        // Tagged "action". The status column is exposed as a string here, while getRule exposes
        // the rule status as an integer.
        nc.put("", "action");
        nc.put("id", obj.getString("rule_action_id", ""));
        nc.put("name", obj.getString("display_name", ""));
        nc.put("desc", obj.getString("description", ""));
        nc.put("type", obj.getString("type", ""));
        nc.put("status", obj.getString("status", ""));
        
        String action = obj.getString("action", "");
        // Unescapes commas in the action text, so "a\,b" becomes "a,b" in the map.
        action = action.replace("\\,", ",");
        nc.put("action", action);
        nc.put("issystem", obj.getInteger("is_system",0));
        nc.put("ishidden", obj.getInteger("is_hidden",0));
        nc.put("icoptions", obj.getString("options", ""));
        nc.put("icexecmode", obj.getInteger("exec_mode",0));
        nc.put("ictimeout", obj.getInteger("timeout",0));
        nc.put("hasDependencies", getDependencies(obj.getString("rule_action_id", ""), "RULEACTION"));
        c.add(nc);
    }

    private static void getMessage(Collection c, String msg) throws Exception
    {
        // Wraps the message code in a "message" parameter list under msg, which the screens read
        // alongside the data maps.
        INamedCollection nc = Jasmine.createParamList("message");
        nc.update("msg", new Variant(msg), true);
        c.add(new Variant(nc));
    }
    
    public static void dbcommit(IDataSource db )
    {
        try{
            // A failed commit is rolled back and the exception is not passed on.
            db.commit();
        }catch (Exception e) {
            db.rollback();
        }
    }
    
    /**
     * Posts an OBJECT_CHANGED event for a billing object. The field values of
     * the object are added to the event as its new values.
     * 
     * @param billingObj the billing object that was modified
     */
    public void postBillingEvent(BillingObject billingObj)
    {
        // When there is no EventManager, an error is logged and nothing is posted. Any other
        // failure is swallowed without logging.
        try
        {
            EventManager evtMgr = EventManager.getEventManager();
        
            if (evtMgr == null)
            {
            	log.error("Event Manager is not initialized cannot post event..");
                return;
            }
            
            //Prepare new values
            Properties m_newPropValues = new Properties();
            // A missing user falls back to a fixed system user id, and a missing tenant falls back
            // to BillingManager's domain.
            String userID = getUserID();
            String domain = getTenantID();
            if(userID == null)
            	userID = "SYSTEM@iCanBill";
            if(domain == null)
            	domain = BillingManager.getDomain();
            
            // Every field of the object becomes a new value in string form. The old values stay
            // empty.
            for (Iterator<?> fields = billingObj.fields(); fields.hasNext(); )
            {
                String field = (String) fields.next();
                Object value = billingObj.get(field);
                
                m_newPropValues.put(field, value.toString());
            }
            
            //Fill out business event description
            String tableName = billingObj.getDataClass();
            String m_eventType = "OBJECT_CHANGED";
            String description = "Billing " + m_eventType + " for " + tableName;
            
            //Create new event
            EventObject evtObj = new EventObject(userID, domain, "BILLING", "", tableName,
                    m_eventType, "DATABASE", description, billingObj.getDataID());
            
            // With empty old properties, each field appears in the event detail only as a new
            // value.
            evtObj.addDetail(new Properties(), m_newPropValues);
            evtMgr.postEvent(evtObj);
        }
        
        catch (Exception e)
        {

        }
    }

    /**
     * Posts an event without details.
     * 
     * @param compName	the component name originating the event
     * @param nspPath	the NSP path of the event
     * @param tranName	the transaction name that originated this event 
     * @param tranEvtType  the transaction event type
     * @param tranType	the transaction type
     * @param tranDesc	the transaction description of the event
     * @param objectID	the object id
     * @param saveLevel the save level of the event
     * @return an empty Variant
     */	
    public Variant postEvent(String compName, String nspPath, String tranName, 
            String tranEvtType, String tranType, String tranDesc, String objectID, String saveLevel)
	{
	    // The user and tenant come from the plugin context. Any failure is logged under
	    // RULEADD0801, and an empty Variant is returned either way.
	    try 
	    {	
	        //Fill out business event description
            String userID = getUserID();
	        String domainname = getTenantID();
		    EventObject evtObj = new EventObject(userID, domainname, compName, 
		        nspPath, tranName, tranEvtType, tranType, tranDesc, objectID);
		    
		    EventManager evtMgr = EventManager.getEventManager();
		    evtMgr.postEvent(evtObj);		    
		}
	    catch (Exception ex)
	    {
	        log.error("RULEADD0801", ex);
	    }
	    return (new Variant());
	}
    
    /**
     * Posts an event with the old and new values of properties as details.
     * 
     * @param compName	the component name originating the event
     * @param nspPath	the NSP path of the event
     * @param tranName	the transaction name that originated this event
     * @param tranEvtType  the transaction event type
     * @param tranType	the transaction type
     * @param tranDesc	the transaction description of the event
     * @param objectID	the object id
     * @param saveLevel the save level of the event
     * @param oldValues a list of name/value pairs holding the old values of properties
     * @param newValues a list of name/value pairs holding the new values of properties
     * @return an empty Variant
     */
    public Variant postEvent(String compName, String nspPath, String tranName, 
            String tranEvtType, String tranType, String tranDesc, String objectID, String saveLevel, String oldValues, String newValues)
	{
	    try 
	    {	
	        //Fill out business event description
	        String userID = getUserID();
	        String domainname = getTenantID();
		    EventObject evtObj = new EventObject(userID, domainname, compName, 
		        nspPath, tranName, tranEvtType, tranType, tranDesc, objectID);
		    
		    // Old and new values are parsed the same way. Util.getArgs splits the list into
		    // entries and Util.getSubArgs splits each entry. Only entries yielding exactly two
		    // parts are kept, and the name gets the suffix "!String". For example, parts "cost"
		    // and "5" give property "cost!String" = "5".
		    Properties oldProps = new Properties();
		    Properties newProps = new Properties();
            
		    if (oldValues != null && !oldValues.equalsIgnoreCase(""))
		    {
		        Vector<String> topStrs = Util.getArgs(oldValues);
	            for(int i=0; i < topStrs.size(); i++)
	            {
	                Vector<String> props = Util.getSubArgs(topStrs.elementAt(i));
	                if(props.size() == 2)
	                {
	                    String propName = props.elementAt(0);
	                    String propVal = props.elementAt(1);
	                    oldProps.setProperty(propName+"!String", propVal);
	                }
	            }
		    }
		    
		    if (newValues != null && !newValues.equalsIgnoreCase(""))
		    {
		        Vector<String> topStrs = Util.getArgs(newValues);
	            for(int i=0; i < topStrs.size(); i++)
	            {
	                Vector<String> props = Util.getSubArgs(topStrs.elementAt(i));
	                if(props.size() == 2)
	                {
	                    String propName = props.elementAt(0);
	                    String propVal = props.elementAt(1);                
                        newProps.setProperty(propName+"!String", propVal);
                    }
	            }
		    }
		    
		    // Empty property sets are still attached when either input is null or empty.
		    evtObj.addDetail(oldProps, newProps);
		    
		    EventManager evtMgr = EventManager.getEventManager();
		    evtMgr.postEvent(evtObj);		    
		}
	    catch (Exception ex)
	    {
	        log.error("RULEADD0801", ex);
	    }
	    return (new Variant());
	}
	
	/**
	 * This method is used to add a namedItem to a collection
	 * 
	 * @param propColl
	 * @param propName
	 * @param propValue
	 */
	@SuppressWarnings("unchecked")
    private void addNamedItem(Collection propColl, Variant propName, String propValue)
    {
        // Creates an item named after propName in a fresh "properties" list, gives it propValue,
        // which getProperties passes as the type label, and appends it to propColl.
        INamedCollection namedColl = (INamedCollection)Jasmine.createParamList("properties");
        INamedItem propItem = namedColl.create(propName.getString(), 105);
        propItem.setValue(new Variant(propValue));
                
        //Add this to the collection
        propColl.add(new Variant(propItem));
    }

	@SuppressWarnings("unchecked")
    public Object showEvents()
    {
	    // Returns every usm_system_change row. After an error, it returns the rows read up to that
	    // point.
	    Vector<DBObject> result = new Vector<DBObject>();
	    DBSource db;
        try
        {
            db = CommonDB.getDB();
            Iterator<?> events = db.executeQuery("select * from usm_system_change", new ArrayList());
	        while (events.hasNext())
            {
                DBObject obj = (DBObject)events.next();
                result.add(obj);
            }
	        dbcommit(db);
        } catch (Exception ex)
        {
            log.error("RULEPLG0018", ex);
        }	    
	    return result;
    }
	
	
	@SuppressWarnings("unchecked")
    public Variant getEventType() 
	{
	    // Offers a single fixed source, "LOGICAL".
	    Collection sources = new Collection();
	    
	    sources.add(new Variant("LOGICAL"));
	    
	    return new Variant(sources);
	}

	public Object addEventType(String displayName,
            String desc,  String iceventname,
            String icnsppath, String icparams,
            String saveLevel,String ignoreName)
            throws IncorrectDataException, Exception
    {
    
    	// Boolean.valueOf is true only for "true" in any case. So "TRUE" skips the duplicate
    	// check, while null or "yes" keeps it. A duplicate returns eventExists "true" and inserts
    	// nothing.
    	boolean bEventExists = verifyUniqueEventName(displayName);    
    	if (bEventExists && !Boolean.valueOf(ignoreName))
    	{
    	    Hashtable<String,String> ret=new Hashtable<String,String>();
    	    ret.put("eventExists", "true");
    	        return ret;
        }
    	
    	CommonDB db = null;

        try
        {
            db = CommonDB.getDB();
            db = CommonDB.getDB();
            DBObject obj = new DBObject("usm_rule_event_type");
            obj.put("event_type_id", new UUID().toString());
            // Event types added here are always of class PHYSICAL with is_system 0.
            obj.put("class", "PHYSICAL");
            obj.put("display_name", displayName);
            // An unknown or null level name stores NO_DETAILS. saveLevel must still be non-null,
            // because it is trimmed after the insert.
            int detail = SaveLevel.NO_DETAILS.value(); 
	        SaveLevel level = SaveLevel.get(saveLevel);
	        if (level != null)
	       	 detail = level.value();
	        obj.put("save_level", detail);
            if (desc != null)
            {
                obj.put("description", desc);
            }
            obj.put("event_name", iceventname);
            obj.put("nsp_path", icnsppath);
            // Throwing before the save means nothing is stored. The catch below still rewraps this
            // exception with the "Error creating a new event type: " prefix.
            if(iceventname != null && icnsppath != null && iceventname.equalsIgnoreCase(icnsppath) ){
            	 throw new IncorrectDataException("Values of Transaction name and Transaction type cannot be the same.");
            } 
            if (icparams != null)
            {
                // Each argument from Util.getArgs is wrapped in $ by getDetailValue, joined with
                // ", ", and then unescaped before storing.
                Vector<String> p = Util.getArgs(icparams);
    
                icparams = getDetailValue(p);
                icparams = Util.unescapeArg(icparams);
                obj.put("params", icparams);
            }

            obj.put("is_system", 0);

            db.save(obj);
            // The row is committed before the save level is registered. A failure in setSaveLevel
            // leaves the row stored while the caller gets an IncorrectDataException.
            db.commit();
            //when a new event type is added the associated save_level need to be set 
     		String prop1 = obj.getString("nsp_path");
     		String event_type1 = obj.getString("event_name");
     		// The EventManager key is built from nsp_path and event_name, the same pair
     		// editEventType uses.
     		String key1 = EventManager.getEventKey(prop1,event_type1);
     		EventManager eMgr = EventManager.getEventManager();
        	eMgr.setSaveLevel(key1,saveLevel.trim());
            // On success the refreshed event type list is returned.
            return ruleAdmin();
        }
        catch (Exception ex)
        {
        	throw new IncorrectDataException("Error creating a new event type: "+ex.getMessage());
       }
    }
   
	private boolean verifyUniqueEventName(String sDisplayName)throws Exception
    {
        log.trace("In verifyUniqueUserID...");
        // Returns true when a row with exactly this display name exists. Query failures are rolled
        // back and replaced by a generic Exception.
        String sql =  "select distinct display_name from usm_rule_event_type where display_name = ?";
        Vector<String> subs = new Vector<String>();
        subs.add(sDisplayName);
        CommonDB db = null;
        Iterator<?> itr = null;
        try {
            db = CommonDB.getDB();
            itr = db.executeQuery(sql, subs);
            db.commit();

        }catch (Exception e){
         if(db != null){
           db.rollback();
         }
          log.error("error checking existing event name");
          throw new Exception("error checking existing event name");
        }

        return (itr != null && itr.hasNext())?true:false;
    }
	
	public Vector editEventType( String ObjectID, String icclass, String displayName,
            String desc, String iceventname,
            String icnsppath, String icparams, String saveLevel)
    {

        CommonDB db = null;
        Vector error = null;

        try
        {
            db = CommonDB.getDB();

            String sql = "select * from usm_rule_event_type where event_type_id=?";
            IDataObject eventTypeObj = null;
            Iterator<?> iter = db.executeQuery(sql, ObjectID);
            db.commit();
            while (iter.hasNext())
                eventTypeObj = (IDataObject)iter.next();

            // Only description (when non-null), save_level and params (when non-null) are written.
            // The EventManager key comes from the stored nsp_path and event_name.
            eventTypeObj.put("event_type_id", ObjectID);
            if (desc != null)
            {
                eventTypeObj.put("description", desc);
            }
            
            int detail = SaveLevel.NO_DETAILS.value(); 
            SaveLevel level = SaveLevel.get(saveLevel);
            if (level != null)
           	 detail = level.value();
            // As in addEventType, an unknown level name stores NO_DETAILS, but saveLevel must be
            // non-null for the trim below.
            eventTypeObj.put("save_level", detail);
            
            if (icparams != null)
            {
                Vector<String> p = Util.getArgs(icparams);
    
                icparams = getDetailValue(p);
                icparams = Util.unescapeArg(icparams);
                eventTypeObj.put("params", icparams);
            }
            db.save(eventTypeObj);
            db.commit();
           
          //when a event type is modified the associated save_level need to be modified.
            String prop1 = eventTypeObj.getString("nsp_path", "");
            String event_type1 = eventTypeObj.getString("event_name", "");
            String key1 = EventManager.getEventKey(prop1,event_type1);
            EventManager eMgr = EventManager.getEventManager();
            eMgr.setSaveLevel(key1, saveLevel.trim());
            // After the event type is saved, dummyRuleUpdate writes back the rules of this event
            // type.
            dummyRuleUpdate(eventTypeObj.getString("event_type_id", ""));

            return ruleAdmin();
        }
        catch (Exception ex)
        {
            log.error( "RULEPLG0021", ex );
        }

        // Any failure is logged and answered with a one-element Vector holding an error text
        // instead of the event type list.
        error = new Vector();
        error.add("Error occurred while deleting an Event Type.");

        return error;
    }
	
	public Vector editEventType(String eventID) {

        CommonDB db = null;
        Vector error = null;

        try {

            db = CommonDB.getDB();
            RuleOperations ruleOperations = new RuleOperations();
            // RuleOperations.deleteEvent performs the removal. The commit and the refreshed list
            // follow only when it succeeds; otherwise the error Vector is returned.
            ruleOperations.deleteEvent(db,eventID);
            db.commit();
            return ruleAdmin();
        }
        catch (Exception ex) {
            log.error("RULEPLG0021", ex);
        }

        error = new Vector();
        error.add("Error occurred while deleting an Event Type.");

        return error;
    }

	@SuppressWarnings("unchecked")
    public static Variant getEventTypeProfile(String evtID)
    {
        Collection c=new Collection();

        CommonDB db = null;

        try
        {
            db = CommonDB.getDB();

            String sql = "select * from usm_rule_event_type where event_type_id=?";
            IDataObject obj = null;
            Iterator<?> iter = db.executeQuery(sql, evtID);
            db.commit();
            while (iter.hasNext())
                obj = (IDataObject)iter.next();
            
            // Holds the same fields as getEventType, but as a Jasmine named list, with params
            // turned into a collection of names.
            INamedCollection nc = Jasmine.createParamList("event_type");
            nc.update("id", new Variant(obj.getString("event_type_id", "")), true);
            nc.update("name", new Variant(obj.getString("display_name", "")), true);
            nc.update("desc", new Variant(obj.getString("description", "")), true);
            nc.update("component",new Variant(obj.getString("class", "")), true);
            nc.update("tran_type", new Variant(obj.getString("event_name", "")), true);
            nc.update("tran_name", new Variant(obj.getString("nsp_path", "")), true);
            nc.update("is_system", new Variant(obj.getString("is_system", "")), true); 
            
            int saveLevelInt = obj.getInteger("save_level",0);
            String savelevel = null;
            if(saveLevelInt == 0)
            	savelevel = "NO DETAILS";
            if(saveLevelInt == 1)
            	savelevel = "PARTIAL DETAILS";
            if(saveLevelInt == 2)
            	savelevel = "FULL DETAILS";
            if(saveLevelInt == 3)
            	savelevel = "TOTAL DETAILS";
            if(saveLevelInt == -1)
            	savelevel = "SYSTEM";
            
            nc.update("save_level", new Variant(savelevel), true);
            
            String params = obj.getString("params", "");
            Collection p = new Collection();
            
            Collection sort=new Collection();
            
            StringTokenizer tokens = new StringTokenizer(params, ",", false);
            String all = null;
            while (tokens.hasMoreTokens())
            {
                String token = tokens.nextToken().trim();
                // Only tokens wrapped in $ are kept, with the dollars stripped. A token containing
                // "all" is held back, and it is appended last only when the stripped text is
                // exactly "all". For example, "$b$, $all$, x, $a$" gives [a, b, all], and "$allx$"
                // is dropped.
                if(token.startsWith("$") && token.endsWith("$") )
                {
                    if(token.indexOf("all") == -1){
                        token = token.substring(1,token.length()-1);
                        sort.add(token);
                    }
                    else
                        all = token.substring(1,token.length()-1);
                }
            }

            Collections.sort(sort);
            
            for(int i=0;i<sort.size();i++)
                p.add(new Variant((String)sort.get(i)));
            if( all != null && all.equals("all") )
                p.add(p.size(),new Variant(all));
            nc.update("params", new Variant(p), true);

            c.add(new Variant(nc));
        }
        

        catch (Exception ex)
        {
            // Errors are logged, and the Variant wraps whatever was added to c, which is empty if
            // the failure came before the final add.
            log.error("RULEPLG0023",ex);
        }

        return new Variant(c);
    }

    @SuppressWarnings("unchecked")
    private String getDetailValue(Vector<?> d)
    {
        StringBuffer rc = new StringBuffer();

        // Wraps a value in $ only when it neither starts nor ends with $, then joins the values
        // with ", ". For example, "a" and "$b$" give "$a$, $b$".
        for (int i = 0; i < d.size(); i++)
        {
            if (rc.length() > 0)
            {
                rc.append(", ");
            }
            String s = (String)d.elementAt(i);
            if((!s.startsWith("$")) && (!s.endsWith("$")))
                s = "$" + s + "$";
            rc.append(s);
        }

        return rc.toString();
    }
	
	private void dummyRuleUpdate( String evtID ) throws Exception
    {
        CommonDB db = CommonDB.getDB();
        try
        {

            // Each rule of the event type gets its event_type_id written back with the same value.
            // The single save after the loop covers the last rule read, and errors are only
            // logged.
            String ruleQuery="select * from usm_rule where event_type_id=?";
            Iterator<?> ruleIter =db.executeQuery(ruleQuery, evtID);
            IDataObject ruleObj =null;
            while(ruleIter.hasNext())
            {
                ruleObj= (IDataObject)ruleIter.next();
                String id=ruleObj.getString("event_type_id", "");
                ruleObj.put("event_type_id", id);
            }

            db.save(ruleObj);
              
            db.commit();
            ruleIter=null;
            
        }
        catch ( Exception ex )
        {
            log.error( "RULEPLG0024", ex );
        }
    }

    @SuppressWarnings("unchecked")
    public Variant getProperties( String eventTypeID )
    {
        try
        {
        	CommonDB db = CommonDB.getDB();
        	
            String sql = "select * from usm_rule_event_type where event_type_id=?";
            IDataObject evtTypeObj = null;
            Iterator<?> iter = db.executeQuery(sql, eventTypeID);
            db.commit();
            while (iter.hasNext())
                evtTypeObj = (IDataObject)iter.next();
            // For physical components, nsp_path names the table whose fields are listed as
            // properties.
            String className = evtTypeObj.getString("nsp_path", "");
            String component = evtTypeObj.getString("class", "");
            Collection propColl = new Collection();
         
            /*for physical event types the properties are the fields of the table, for
             * logical ones they come from the event_param table */  
            if ((component.equalsIgnoreCase("BILLING")) || (component.equalsIgnoreCase("COMMONDB")) || (component.equalsIgnoreCase("PHYSICAL")))
            {
                IDataSource db1 = null;
                // Field lists always come from the billing data source, whichever of the three
                // physical component names matched.
                db1 = BillingManager.getBillingDB("");
                Vector<?> itr = db1.getFieldList(className);
                for (int i = 0; i < itr.size(); i++)
                {
                    DBObject fields = (DBObject)itr.get(i);
                    String prop = (String)fields.get("name");
                    Variant var = new Variant(prop);
                    String dtype="String";
                    // Field type codes map as follows: 0 to String, 1, 4 and 5 to Integer, 2 to
                    // Float, 3 to Date, and any other code to String.
                    int datatype = fields.getInteger("type");
                    switch(datatype){
                        case 0:
                            dtype="String";
                            break;
                        case 1:
                            dtype="Integer";
                            break;
                        case 2:
                            dtype="Float";
                            break;
                        case 3:
                            dtype="Date";
                            break;
                        case 4:
                            dtype="Integer";
                            break;
                        case 5:
                            dtype="Integer";
                            break;    
                        default:
                            dtype="String";
                    }
                    addNamedItem(propColl, var, dtype);
                }
                // Physical event types also get an extra event_loggedin_userid property of type
                // String.
                Variant var = new Variant("event_loggedin_userid");
                addNamedItem(propColl, var, "String");
                dbcommit(db1);
            }
            else if(component.equalsIgnoreCase("LOGICAL"))
            {
                // Logical event types take their properties from usm_rule_event_param, using the
                // same type-code mapping. When there are no rows, an empty Variant is returned.
                // Any other component yields an empty property list.
                String whereSQL = "select * from usm_rule_event_param where event_type_id=?";
                DBObject eventParam = null;
                Iterator<?> iter1 = db.executeQuery(whereSQL, eventTypeID);
                db.commit();
                if (!iter1.hasNext())
                    return new Variant();
                while (iter1.hasNext())
                {
                    eventParam = (DBObject)iter1.next();

                    String prop = eventParam.getString("event_param_name");
                    int datatype = eventParam.getInteger("event_param_data_type");
                    Variant var = new Variant(prop);
                    String dtype="String";
                    
                    switch(datatype){
                        case 0:
                            dtype="String";
                            break;
                        case 1:
                            dtype="Integer";
                            break;
                        case 2:
                            dtype="Float";
                            break;
                        case 3:
                            dtype="Date";
                            break;
                        case 4:
                            dtype="Integer";
                            break;
                        case 5:
                            dtype="Integer";
                            break;    
                        default:
                            dtype="String";
                    }
                    addNamedItem(propColl, var, dtype);

                }
            }
            // Returns two named lists: TransactionDetails with class name, component and
            // properties, and ChangeHistory with the numeric save_level as text.
            Collection result = new Collection();

            // Do the list of properties for this object.
            INamedCollection nc = Jasmine.createParamList("TransactionDetails");
            nc.update("className", new Variant(className), true );
            nc.update("component", new Variant(component), true);
            nc.update("properties", new Variant(propColl), true);
            result.add(new Variant(nc));

            INamedCollection nc2 = Jasmine.createParamList("ChangeHistory");
            nc2.update("saveLevel", new Variant(evtTypeObj.getString("save_level", "")+""), true);
            result.add(new Variant(nc2));
            
            return new Variant(result);

        }
        catch (Exception ex)
        {
            // Any failure is logged and the method falls through to an empty Variant.
            log.error("RULEADD0801",ex);
        }

        // It is an error condition
        return new Variant();
    }

    private static boolean getDependencies(String id, String type) {
        boolean hasDependencies=false;
    	IDataSource db = null;
        try {
            db = CommonDB.getDB();
            Iterator<?> i = null;
            // "RULE" and "RULEACTION" pick the query; any other type runs no query and reports
            // false.
            if (type.equals("RULE"))
              i = db.executeQuery(GET_RULE_DEPENDENCIES, Arrays.asList(new Object[]{id}));
            else if (type.equals("RULEACTION"))
            	i = db.executeQuery(GET_ACTION_DEPENDENCIES, Arrays.asList(new Object[]{id}));
            
            if(i != null && i.hasNext())
            	hasDependencies=true;
            
        } catch (Exception e) {
            log.error("Error in getting dependencies",e);
            db.rollback();
        }
        finally {
        	// The database is freed on every call, whether the query succeeded or not.
        	CommonDB.freeDB();
            
        }
        return hasDependencies;
    }
	
}
