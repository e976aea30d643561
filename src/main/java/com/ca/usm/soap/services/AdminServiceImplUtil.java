/*
 * Backs the admin rule and rule-action services. Writes go through RuleOperations, and reads query
 * the usm_rule, usm_rule_condition and usm_rule_action tables through CommonDB, copying each row
 * onto a Rule or RuleAction bean. updateRule and updateRuleAction write first, then re-read the
 * stored record by the ID that the write returns. Write methods log a failure and rethrow it,
 * while read methods log it and return null or false. A rule action's options are kept as one
 * "variable=...,delimiter=...,repeat=..." string, which updateRuleAction builds and getRuleAction
 * parses back.
 */
package com.ca.usm.soap.services;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.ruleEngine.RuleOperations;
import com.ca.usm.soap.axisInterfaces.Action;
import com.ca.usm.soap.axisInterfaces.PamAction;
import com.ca.usm.soap.axisInterfaces.Rule;
import com.ca.usm.soap.axisInterfaces.RuleAction;
import com.ca.usm.util.Util;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminServiceImplUtil
{
   /**
    * The logger is obtained for AdminServiceImpl.class, so these entries are logged under that
    * category rather than this class.
    */
   private final static Log log = LogFactory.getLog(AdminServiceImpl.class); 
   
   /** 
    * Methods for RULE and its related functions implementation
    */
   
   public Rule updateRule(Rule ruleBean) throws Exception
   {
   	   RuleOperations ruleOper = new RuleOperations();

   	   try
   	   {
   		   // A null or empty ID is normalized to "" before being passed to ruleUpdate.
   		   String ruleID = Util.isEmpty(ruleBean.getRuleID())? "":ruleBean.getRuleID();
   		   // Any status above 0 maps to "ACTIVE", and 0 or a negative value maps to "DISABLED".
   		   // The empty strings fill the remaining positional parameters of ruleUpdate.
   		   ruleID = ruleOper.ruleUpdate(ruleBean.getEventID(),ruleID,
   				   						ruleBean.getName(),ruleBean.getDescription(),
   				   						(ruleBean.getStatus()>0 ? "ACTIVE":"DISABLED"),"","","","",
   				   						ruleBean.getEventFilter(),"");
   		   // The ID returned by ruleUpdate is re-read so the caller sees the stored rule. Because
   		   // getRule swallows errors, this can return null.
   		   return getRule(ruleID);
   		   
   	   }
   	   catch(Exception ex)
   	   {		   
   		   log.error(ex.getMessage(), ex);
   		   throw ex;
   	   }
   }
   
   /**
    * Edit Rule Status
    * @param ruleID
    * @param status
    */
   public void editRuleStatus (String ruleID, int status) throws Exception
   {
	   try
	   {
		   String updatedStatus = null;
		   // Status values other than 0 or 1 leave updatedStatus null, and that null is passed to
		   // updateRuleStatus as is.
		   if (status == 0)
		   {
			   updatedStatus = RuleOperations.RuleActionStatus.DISABLED.toString();
		   }
		   else if (status == 1)
		   {
			   updatedStatus = RuleOperations.RuleActionStatus.ENABLED.toString();
		   }
		   RuleOperations ruleOper = new RuleOperations();		   
		   ruleOper.updateRuleStatus(ruleID,updatedStatus);
	   }
	   catch (Exception ex)
	   {
		   log.error(ex.getMessage(), ex);
		   throw ex;
	   }
   }
   
   /**
    * Delete rule
    * @param ruleID
    * @exception Exception
    */
   public void deleteRule(String ruleID) throws Exception
   {
	   try
	   {
		   RuleOperations ruleOper = new RuleOperations();
		   // Deletion here is a status change to DELETED through the same call used for enabling
		   // and disabling.
		   ruleOper.updateRuleStatus(ruleID,RuleOperations.RuleActionStatus.DELETED.toString());
	   }
	   catch (Exception ex)
	   {
		   log.error(ex.getMessage(), ex);
		   throw ex;
	   }
   }
   
   /**
    * Method to get the requested rule details
    * @param ruleID
    * @return Rule
    */
   public Rule getRule(String ruleID)
   {
	CommonDB db = null;
	Rule createdRule = null;
	try
	{
		db = CommonDB.getDB();
		String sql = "select * from usm_rule where rule_id = ?";
		Iterator<?> iter = db.executeQuery(sql, ruleID);
		IDataObject obj = null;
		while(iter.hasNext()) obj = (IDataObject) iter.next();
		// With no matching rule row, createdRule stays null and null is returned.
		if (obj != null)
		{
			createdRule = new Rule();
			createdRule.setRuleID(ruleID);
			createdRule.setEventID(obj.getString("event_type_id",null));
			createdRule.setName(obj.getString("display_name", null));
			createdRule.setDescription(obj.getString("description", null));
			createdRule.setStatus(obj.getInteger("status",0));
			createdRule.setIsSystem(obj.getInteger("is_system", 0));			
		}
		sql= "select * from usm_rule_condition where rule_id = ?";
		iter = db.executeQuery(sql,ruleID);
		obj = null;
		while(iter.hasNext()) obj = (IDataObject)iter.next();
		// The last matching condition row supplies the event filter.
		if (obj != null)
		{
			createdRule.setEventFilter(obj.getString("condition",null));
		}
			
	}
	catch (Exception ex)
	{
		// Errors are logged, not thrown. The caller gets null, or a Rule without its event filter
		// if the failure came from the condition query.
		log.error("Error in fetching Rule details.",ex);
	}
	return createdRule;
   }
   
   /**
    * Method to check whether a given event exists in the system
    * @param eventID
    * @return
    * 			true if event is there in events table
    * 		 	false if otherwise
    */
   public boolean checkEventExists(String eventID)
   {
	   IDataObject obj;
	   CommonDB db = null;
	   try
	   {
		   db = CommonDB.getDB();
		   String sql = "select * from usm_rule_event_type where event_type_id = ?";
		   Iterator<?> iter = db.executeQuery(sql, eventID);
		   obj = null;
		   while (iter.hasNext())
		   {
			   obj = (IDataObject) iter.next();
		   } 
	   }
	   catch(Exception ex)
	   {
		   log.error("Error while checking for event.", ex);
		   return false;   
	   }
	   	   
       // Returns true when at least one row matched. A query error yields false instead.
       return (obj != null);
   }
   
   
   /** 
    * Methods for RULE ACTION and its related functions implementation
    */
   public RuleAction getRuleAction (String ruleActionID)
   {
	   CommonDB db = null;
	   RuleAction ruleAction = null;
	   try
	   {
		   db = CommonDB.getDB();
		   String sql = "select * from usm_rule_action where rule_action_id = ?";
		   Iterator<?> iter = db.executeQuery(sql,ruleActionID);
		   IDataObject obj = null;
		   while (iter.hasNext()) obj = (IDataObject)iter.next();
		   if (obj !=  null)
		   {
			   ruleAction = new RuleAction();
			   ruleAction.setRuleActionID(ruleActionID);
			   ruleAction.setRuleID(obj.getString("rule_id", null));
			   ruleAction.setName(obj.getString("display_name",null));
			   ruleAction.setDescription(obj.getString("description", null));
			   ruleAction.setStatus(obj.getInteger("status",0));
			   ruleAction.setIsSystem(obj.getInteger("is_system", 0));
			   ruleAction.setTimeOut(obj.getInteger("timeout", 0));
			   ruleAction.setActionType(obj.getString("type", null));
			   
			   String options = null;
			   String delimiter =null;
			   String repeatParameter = null;
			   options = obj.getString("options",null);
			   // Reads the text between "delimiter=" and the comma before "repeat=". For example,
			   // in "variable=all,delimiter=,,repeat=false", "delimiter=" starts at 13, so the
			   // value starts at 23, and "repeat=" starts at 25, so the end is 24. The result is
			   // ",".
			   delimiter = options.substring(options.indexOf("delimiter=")+10,options.indexOf("repeat=")-1);			   
			   if(options.contains("repeat=true"))
			   {
				   // For "variable=host,delimiter=;,repeat=true", the value runs from index 9 up
				   // to 13, one before "delimiter=" at 14. The result is "host".
				   repeatParameter = options.substring(options.indexOf("variable=")+9,options.indexOf("delimiter=")-1);
			   }
			   else
			   {
				   repeatParameter = "all";
			   }
			   ruleAction.setDelimiter(delimiter);
			   // The parameter is returned wrapped as $name$, for example "$host$".
			   // updateRuleAction strips the dollar signs again before storing.
			   ruleAction.setRepeatParameter("$"+repeatParameter+"$");
			   
			   String action = obj.getString("action", null);
			   Action defaultAction = new Action();
			   defaultAction.setActionString(action);
			   ruleAction.setActionDef( defaultAction );
			   // A stored JAVA action whose action string names the ITPAM action class is reported
			   // as type ITPAM. If PamAction cannot parse the string, the type is still ITPAM but
			   // the definition stays a plain Action.
			   if((action.contains("com.ca.usm.workflow.util.ITPAMAction")) && 
					   (ruleAction.getActionType().equals("JAVA")))
			   {
				   ruleAction.setActionType("ITPAM");
				   try
				   {
				   	   PamAction pamAction = new PamAction(action);
				   	   ruleAction.setActionDef(pamAction);
				   }
				   catch (Exception ex)
				   {
					   log.error("Error while parsing PAM action");
				   }
			   }
		   }
	   }
	   catch (Exception ex)
	   {
		   log.error("Error in fetching RuleAction details.",ex);
	   }
	   return ruleAction;
   }
   
   /**
    * Check for valid name string
    * @param name
    * @return
    */
   public boolean isValidName (String name)
   {
	   // Rejects a name containing any of " ' & = % # , or <.
	   if (name.indexOf("\"") > -1 || name.indexOf("'") > -1 ||
			   name.indexOf("&") > -1 || name.indexOf("=") > -1 ||
			   name.indexOf("%") > -1 || name.indexOf("#") > -1 ||
			   name.indexOf(",") > -1 || name.indexOf("<") > -1)
	   {
		   return false;
	   }
	   return true;
   }
   
   /**
    * Check for valid Rule action type
    * @param ruleActionType
    * @return
    */
   public boolean isValidRuleActionType(String ruleActionType)
   {
	   // This is a case-insensitive whitelist of eight types. WORKFLOW and SERVICE_DESK, which
	   // updateRuleAction also maps, are not among them.
	   if(!ruleActionType.equalsIgnoreCase("SHELL") && !ruleActionType.equalsIgnoreCase("HTTP_POST") &&
			   !ruleActionType.equalsIgnoreCase("JAVA") && !ruleActionType.equalsIgnoreCase("EMAIL") && 
			   !ruleActionType.equalsIgnoreCase("REQUEST_EMAIL") && !ruleActionType.equalsIgnoreCase("POLICY_ASSIGN") &&
			   !ruleActionType.equalsIgnoreCase("ITPAM") && !ruleActionType.equalsIgnoreCase("RESERVATION_MANAGER"))
	   {
		   return false;
	   }   
	   return true;
   }
   
   public RuleAction updateRuleAction (RuleAction ruleActionBean) throws Exception
   {
	   String createdRuleActionID = null;
	   RuleOperations ruleOper = new RuleOperations();
	   try
	   {
		   // As in updateRule, a missing ID becomes "" before the write.
		   String ruleActionID = Util.isEmpty(ruleActionBean.getRuleActionID())? "":ruleActionBean.getRuleActionID();
		   String options = null;
		   String execMode = "1";
		   String systemVal = "0";		   
		   String actionType = null;		   
		   String actionString = null;
		   systemVal = String.valueOf(ruleActionBean.getIsSystem());		   
		   // The type is upper-cased so the exact equals("ITPAM") check below matches any input
		   // case.
		   actionType = ruleActionBean.getActionType().toUpperCase();
		   
		   if (ruleActionBean.getActionDef() == null)
		   {
			   throw new Exception("No action data provided.");
		   }
		   
		  actionString = ruleActionBean.getActionDef().getActionString();
		  
		  if (actionType.equals("ITPAM"))
		  {
			  PamAction pamAction = new PamAction();
			  // For ITPAM, the definition must be a PamAction and is cast directly. Its SRF is
			  // required, and its own action string replaces the generic one.
			  pamAction = (PamAction) ruleActionBean.getActionDef();
			  if (pamAction == null)
			  {
				 throw new Exception("No action data provided.");
			  } 
			  if (Util.isEmpty(pamAction.getSrf()))
			  {
				  throw new Exception("SRF not provided.");
			  }
			  actionString = pamAction.getActionString();
		  }
		  
		  // The placeholders are filled below. For example, repeat parameter "$host$" with no
		  // delimiter produces "variable=host,delimiter=,,repeat=true", the format getRuleAction
		  // parses.
		  options = "variable=REPLACE_VARIABLE,delimiter=REPLACE_DELIMITER,repeat=REPLACE_REPEAT";
		  
		  String repeatParameter = ruleActionBean.getRepeatParameter();
		  String delimiter = ruleActionBean.getDelimiter();
		  // Dollar signs are removed so that "$host$" is stored as "host".
		  if (repeatParameter != null) repeatParameter = repeatParameter.replace("$","");		  
		 
			  // An empty parameter means no repetition, which is stored as variable "all" with
			  // repeat=false.
			  if(Util.isEmpty(repeatParameter))
			  {
				  options = options.replace("REPLACE_VARIABLE", "all");
				  options = options.replace("REPLACE_REPEAT", "false");
			  }
			  else
			  {
				  options = options.replace("REPLACE_VARIABLE", repeatParameter);
				  options = options.replace("REPLACE_REPEAT", "true");
			  }	  
		  
		  // An empty delimiter defaults to a comma.
		  if (Util.isEmpty(delimiter))
		  {
			  delimiter = ",";
		  }
		  options = options.replace("REPLACE_DELIMITER", delimiter);
		  
		  // These types are stored as JAVA. On reading back, only actions naming the ITPAM class
		  // are turned back into ITPAM, so the others return as JAVA.
		  if (actionType.equalsIgnoreCase("WORKFLOW") || actionType.equalsIgnoreCase("ITPAM") || 
				  actionType.equalsIgnoreCase("RESERVATION_MANAGER") || actionType.equalsIgnoreCase("SERVICE_DESK") ||
				  actionType.equalsIgnoreCase("REQUEST_EMAIL") || actionType.equalsIgnoreCase("POLICY_ASSIGN") )
		  {
			  actionType = "JAVA";
		  }
		  
		  // The execution mode is always "1". Status, timeout and the system flag are passed as
		  // strings.
		  createdRuleActionID = ruleOper.ruleActionUpdate(ruleActionBean.getRuleID(), ruleActionID, 
				                ruleActionBean.getName(), ruleActionBean.getDescription(),
				                String.valueOf(ruleActionBean.getStatus()), actionType, 
				                actionString, options, execMode, String.valueOf(ruleActionBean.getTimeOut()),systemVal);
	   // The stored action is re-read under the ID returned by the write.
	   return getRuleAction(createdRuleActionID);
	   }
	   catch(Exception ex)
	   {
		   log.error(ex.getMessage(), ex);
		   throw ex;
	   }
   }
   
   public void deleteRuleAction (String ruleActionID) throws Exception
   {
	   CommonDB db = null;
	   RuleOperations ruleOperations = new RuleOperations();
	   try
	   {
		   db = CommonDB.getDB();
		   // This method, unlike the other write methods here, works on an explicit DB handle. It
		   // commits on success and rolls back on failure once the handle has been obtained.
		   ruleOperations.ruleActionUpdate(db, ruleActionID, RuleOperations.RuleActionStatus.DELETED);
		   db.commit();
	   }
	   catch (Exception ex)
	   {
		   if (db != null) db.rollback();
		   log.error(ex.getMessage(),ex);
		   throw ex;
	   }
   }

   
}
