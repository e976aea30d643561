/*
 * Builds the nested form description that a request page needs for chosen catalog items.
 * getFormDetails collects every new-style form item of an offering's included rate plans into an
 * argument string and passes it to getRequestForms. getRequestForms reads each argument as
 * offering, rate plan and rate item IDs and groups adjacent arguments into offering, rate plan and
 * form tables. For new-style form items it evaluates hidden and disabled expressions against a
 * JSON context from getJSONString, which caches each offering's rate plan maps for one
 * getRequestForms call. When an argument carries only an offering ID,
 * queryDefaultRatePlanSelections supplies the default form items of each included rate plan
 * instead.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.NewFormRateItem;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.producer.framework.HttpSessionImpl;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.JSONWriter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CFormRequest extends CService {
	/**
	 * logger for this class
	 */
	private static final Log log = LogFactory.getLog(CFormRequest.class);

	/**
	 * Returns the rate definitions of the given rate plan that have a nonzero selection and
	 * nonzero status. The query is keyed on the top base offering, so a child offering resolves to
	 * its root's inclusion rows. Both IDs are int values appended directly, so the SQL holds only
	 * numbers, and the query runs on the billing database of that offering's domain.
	 */
	public static Iterator<?> queryDefaultRatePlanSelections(Offerings offr,
			int ratePlanID) throws Exception {
		Offerings offering = offr.getTopBaseOffering();

		StringBuffer sql = new StringBuffer("select rd.* from ");
		sql.append("usm_rate_definition").append(" rd, ");
		sql.append("usm_offering_ratedef_inclusion")
				.append(" ori");
		sql.append(" where ori.parent_id=").append(offering.getOfferingID());
		sql.append(" AND ori.rate_plan_id=").append(ratePlanID);
		sql.append(" AND rd.item_id=ori.child_id");
		sql.append(" AND ori.selection <> 0");
		sql.append(" AND rd.status <> ").append(0);

		IDataSource db = BillingManager.getBillingDB(offering.getDomain());
		return db.queryObjects("usm_rate_definition", sql.toString());

	}

	/**
	 * Returns a Vector of a list holding one table with the OFFERINGS tree, the info table, and a
	 * table whose formsJSON entry describes every new-style form ID collected; on failure a 0 is
	 * placed before these three. An optional prefix up to the first caret is taken as the item ID,
	 * so 12^rest gives itemid 12 and parses only rest.
	 */
	public Object getRequestForms(String NspPath, String ObjectID,
			String p_ListOfItems) {
		String item_id = null;

		int seperator_posn = p_ListOfItems.indexOf("^");
		
		if (seperator_posn != -1) {
			item_id = p_ListOfItems.substring(0, seperator_posn);
			p_ListOfItems = p_ListOfItems.substring(seperator_posn + 1);

		}

		log.debug("In getRequestForms...");
		log.debug("item Id=" + item_id);
		log.debug("List of Catalog Items: " + p_ListOfItems);

		Vector<Object> content = new Vector<Object>();
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		Vector<Object> vecReqForms = new Vector<Object>();
		List<Long> formIdList = new LinkedList<Long>();
		String jsonString = "{}";

		// Passed to getJSONString on every call so each offering's rate plan JSON is built once
		// per request.
		Map<Offerings, Object> jsonCache = new HashMap();
		Map<String, String> scopedVars = new HashMap<String, String>();
		// currentRow, previousRow and scope number groups of new-style forms: a new scope starts
		// whenever a form's row differs from the previous form's row in the same rate plan.
		int currentRow = -1;
		int previousRow = -1;
		int scope = 0;
		info.put("", "info");
		info.put("result", 1);
		try {
			// The processing IDs hold the offering and rate plan whose tables are still open; -1
			// means none, so the first argument always opens new tables.
			int currentOfferingID = -1;
			int currentRatePlanID = -1;
			int status = -1;
			int processingOfferingID = -1;
			int processingRatePlanID = -1;
			int riType = -1;

			Vector<Hashtable<String, Object>> offrVec = new Vector<Hashtable<String, Object>>();
			Vector<Hashtable<String, Object>> rpVec = new Vector<Hashtable<String, Object>>();
			Vector<Hashtable<String, Object>> formVec = new Vector<Hashtable<String, Object>>();

			Hashtable<String, Object> offrHT = null;
			Hashtable<String, Object> rpHT = null;
			Hashtable<String, Object> formHT = null;

			Offerings offrObj = null;
			Offerings topOffering = null;
			String topOffrLabel = "";

			List<Object> rpObjList = new ArrayList<Object>();

			if (!Util.isEmpty(p_ListOfItems))
				p_ListOfItems = p_ListOfItems.trim();

			// get all NSP parameters
			Vector<String> args = Util.getArgs(p_ListOfItems);
			Iterator<String> argsIter = args.iterator();

	    	 
			LoggedInUser userObj = this.getUserObj();
			Tenant tenantObj = this.getTenantObj();
			// get rate plan items for this rate plan
			// and locate default rate plans if exist
			while (argsIter.hasNext()) {
				Iterator<?> rpIter, riIter;
				String argValue = argsIter.next();
				Vector<String> subArgs = Util.getSubArgs(argValue);
				Iterator<String> subArgsIter = subArgs.iterator();
				log.debug("Argument:" + argValue);

				String offrId = "";
				String rpId = "";
				String riId = "";

				// get candidate offering ID
				if (subArgsIter.hasNext()) {
					offrId = subArgsIter.next();
					offrId = offrId.trim();

					if (!Util.isEmpty(offrId)) {
						currentOfferingID = Integer.parseInt(offrId);
						// Only a change from the previous argument's offering closes the open
						// tables, so arguments for one offering must be adjacent; a repeat later
						// in the list opens a second offering entry.
						if (currentOfferingID != processingOfferingID) {
							// because offering had changed, then add
							// previous
							// set of forms to this rtn vector (if exists)
							log.debug("Offering ID Mismatch! i.e. "
									+ currentOfferingID + "!="
									+ processingOfferingID);
							// Flushes the open rate plan into its offering and the offering into
							// offrVec, and resets the rate plan ID so the next rate plan always
							// opens fresh.
							if (offrHT != null) {
								if (rpHT != null) {
									rpHT.put("FORMS", formVec);
									rpVec.addElement(rpHT);
									rpHT = null;
									formVec = null;
								}
								processingRatePlanID = -1;
								offrHT.put("RATE_PLANS", rpVec);
								log.debug("rpVec-offr-mismatch:" + rpVec);
								offrVec.addElement(offrHT);
								log.debug("offrVec-offr-mismatch:" + offrVec);
								offrHT = null;
								rpVec = null;
							}

							// The displayed label comes from the top base offering, while
							// offering_name_only keeps the candidate offering's own name.
							offrObj = ServiceOfferingHelper
									.getOffering(currentOfferingID);
							topOffering = offrObj.getTopBaseOffering();
							topOffrLabel = topOffering
									.getOfferingLabel(false); 

				      log.debug("offering_name:" + topOffrLabel);
								 
							offrHT = new Hashtable<String, Object>();
							rpVec = new Vector<Hashtable<String, Object>>();
							offrHT.put("", "OFFERING");
							offrHT.put("offering_id", offrId);
							offrHT.put("offering_name", topOffrLabel);
							offrHT.put("offering_name_only",
									offrObj.getOfferingName());
							offrHT.put("usm_offering", offrObj);
							processingOfferingID = currentOfferingID;
						}

					}// $if(!Util.isEmpty(offrId))
					else {
						// the offering id is empty
						if(offrHT==null){
							offrHT = new Hashtable<String, Object>();
							rpVec = new Vector<Hashtable<String, Object>>();
							offrHT.put("", "OFFERING");
						}
					}
					
					
					RatePlan rpObj = null;
					RateItem riObj = null;

					// Start : FormHeaderTitle
					BillingConfig bc = new BillingConfig();
					String catalogBU = BillingConfig.getCatalogBusinessUnit(
							tenantObj, true);
					BillingConfigObject billCfgObj = bc
							.getBillingConfigObject(catalogBU, "request",
									"display_form_headers");

					boolean displayFormHeaders = false;
					if (billCfgObj != null) {
						displayFormHeaders = billCfgObj.getValueAsBoolean();
					}

					info.put("display_form_headers", displayFormHeaders);

					// rate plan and rate item given in the argument
					if (subArgsIter.hasNext()) {
						log.debug("Rate Plan and Rate Item Exists");

						rpId = subArgsIter.next();
						currentRatePlanID = Integer.parseInt(rpId);
						rpObj = ServiceOptionGroupHelper.getRatePlan(
								currentRatePlanID, false);
						rpObjList.add(rpObj);

						log.debug("currentRatePlanID=" + currentRatePlanID);
						log.debug("processingRatePlanID=" + processingRatePlanID);

						// A new rate plan closes the open one into rpVec and resets previousRow,
						// so the first new-style form of each rate plan always opens a new scope.
						if (currentRatePlanID != processingRatePlanID) {
							// because rate plan had changed, then add previous
							// set of rate items to this rate plan vector (if
							// exists)
							log.debug("Rate Plan ID Mismatch! i.e. "
									+ currentRatePlanID + "!="
									+ processingRatePlanID);

							if (rpHT != null) {
								rpHT.put("FORMS", formVec);
								log.debug("formVec-rp-mismatch:" + formVec);
								rpVec.addElement(rpHT);
								log.debug("rpVec-rp-mismatch:" + rpVec);
								rpHT = null;
								formVec = null;
							}

							previousRow = -1;

							rpHT = new Hashtable<String, Object>();
							formVec = new Vector<Hashtable<String, Object>>();
							rpHT.put("", "RATE_PLAN");
							rpHT.put("rate_plan_id", rpId);
							rpHT.put("rate_plan_name", rpObj.getRatePlanName());
							rpHT.put("usm_rate_plan", rpObj);

							processingRatePlanID = currentRatePlanID;
						}

						// get candidate rate item ID
						riId = subArgsIter.next();
						RateItem ritext;
						riObj = ServiceOptionElementHelper
								.getRateItem(Integer.parseInt(riId));
						riType = riObj.getItemType();
						// The JSON context uses the rate item that findRateItem finds for the same
						// rate plan and row, falling back to the item itself when none is found.
						DBObject dbtext = ServiceOptionElementHelper
								.findRateItem(null ,
										riObj.getRatePlanID() ,riObj.getRow(),0);
						ritext = dbtext != null?(RateItem)dbtext:riObj;
						switch (riType) {
						// Type 13 items become FORM entries whose text_1 value is URL-encoded as
						// the file name; hideformheader is true unless formheaderdisplay is
						// exactly 1.
						case 13:
							formHT = new Hashtable<String, Object>();
							formHT.put("", "FORM");
							formHT.put("item_id", riId);
							formHT.put("form_name", riObj.getItemText());
							boolean ishideformheader = !riObj.get("formheaderdisplay").toString().equals("1");
							formHT.put("hideformheader", ishideformheader);
							formHT.put("form_filename", URLEncoder
									.encode(riObj.getString("text_1"), "UTF-8"));
							formVec.addElement(formHT);
							log.debug("formHT:" + formHT);
							formHT = null;
							break;
						// Type 14 items are cast to NewFormRateItem and become NEW_FORM entries
						// tied to a scope; jsonString keeps the last context built, and info
						// reports that one.
						case 14:
							jsonString = getJSONString(offrObj, userObj,
									tenantObj, jsonCache,ritext);
							log.debug("getRequestForms: jsonString="+jsonString);
							currentRow = riObj.getRow();
							// Example: starting from scope 0, forms in rows 4, 4 and 7 of one rate
							// plan get scopes 1, 1 and 2. scope-1 and scope-2 store the JSON of
							// the first form seen in each row.
							if (currentRow != previousRow) {
								// rows have changed, therefore increase scope
								scope++;
								scopedVars.put("scope-" + scope, jsonString);
							}
							previousRow = currentRow;

							formHT = new Hashtable<String, Object>();
							try {
								formHT.put("formId",
										((NewFormRateItem) riObj).getFormId());
							} catch (NumberFormatException nfe) {
								log.debug("Processing of form is being ignored as form ID is not parsable long: "
										+ riObj.getString("text_1"));
								formHT = null;
								break;
							}
							formHT.put("", "NEW_FORM");
							formHT.put("item_id", riId);
							formHT.put("form_name", riObj.getItemText());
							ishideformheader = !riObj.get("formheaderdisplay").toString().equals("1");
							formHT.put("hideformheader", ishideformheader);
							formHT.put("scope", "" + scope);
							// The ID is recorded before the expression check, so formsJSON also
							// covers forms that are hidden or disabled below.
							formIdList.add(((NewFormRateItem) riObj).getFormId());
							String hiddenExpression = ((NewFormRateItem) riObj)
									.getHiddenExpression();
							String disabledExpression = ((NewFormRateItem) riObj)
									.getDisabledExpression();

							// Expressions see the offering's status when there is an offering,
							// else the rate plan's status. With neither, the value from the
							// previous item stays, which is initially -1.
							if (offrObj != null) {
								status = offrObj.getStatus();
							} else if (rpObj != null) {
								status = rpObj.getStatus();
							}
							// service option status
							StringBuffer jsonWithServiceOptionStatus = new StringBuffer(
									jsonString);
							jsonWithServiceOptionStatus
									.append("; _.serviceoption = new Object(); _.serviceoption.status = function() {return ");
							jsonWithServiceOptionStatus.append(status);
							jsonWithServiceOptionStatus.append(";}");
							// service status
							StringBuffer jsonWithServiceStatus = new StringBuffer(
									jsonString);
							jsonWithServiceStatus
									.append("; _.formservice = new Object(); _.formservice.status = function() {return ");
							jsonWithServiceStatus.append(status);
							jsonWithServiceStatus.append(";}");

							// only pop-up forms that are not hidden by expression and not disabled
							if (!Util
									.evalFormExpressions(hiddenExpression,
											jsonWithServiceOptionStatus
													.toString())
									&& !Util.evalFormExpressions(
											disabledExpression,
											jsonWithServiceOptionStatus
													.toString())) {
								formVec.addElement(formHT);
							}
							log.debug("formHT:" + formHT);
							formHT = null;
							break;
						}// switch

					}// if(subArgsIter.hasNext())
					else {
						log.debug("Rate Plan and Rate Item DOES NOT Exist..");
						log.debug("Getting Default Selections...");

						// get rate plans for this offering
						rpIter = topOffering.queryIncludedRatePlans(true);
						// rpVec is replaced by a fresh vector, which the open offering receives
						// when its tables are closed.
						rpVec = new Vector<Hashtable<String, Object>>();
						while (rpIter.hasNext()) {
							rpObj = (RatePlan) rpIter.next();
							int intRpId = rpObj.getRatePlanID();

							rpHT = new Hashtable<String, Object>();
							rpHT.put("", "RATE_PLAN");
							rpHT.put("rate_plan_id", Integer.toString(intRpId));
							rpHT.put("rate_plan_name", rpObj.getRatePlanName());

							// The query resolves offrObj to its top base offering itself.
							riIter = queryDefaultRatePlanSelections(offrObj,
									intRpId);
							formVec = new Vector<Hashtable<String, Object>>();
							while (riIter.hasNext()) {
								riObj = (RateItem) riIter.next();
								riId = Integer.toString(riObj.getItemID());
								riType = riObj.getItemType();

								switch (riType) {
								case 13:
									formHT = new Hashtable<String, Object>();
									formHT.put("", "FORM");
									formHT.put("item_id", riId);
									formHT.put("form_name", riObj.getItemText());
									boolean ishideformheader = !riObj.get("formheaderdisplay").toString().equals("1");
									formHT.put("hideformheader", ishideformheader);
									formHT.put(
											"form_filename",
											URLEncoder
											  .encode(riObj.getString("text_1"), 
											    "UTF-8"));
									formVec.addElement(formHT);
									log.debug("formHT:" + formHT);
									formHT = null;
									log.debug("formVec:" + formVec);
									break;
								}// switch
							}// While riIter
							rpHT.put("FORMS", formVec);
							log.debug("rpHT:" + rpHT);
							rpVec.addElement(rpHT);
							log.debug("rpVec:" + rpVec.toString());
							rpHT = null;
							formVec = null;
						}// while rpIter
						log.trace("Getting Default Selections...DONE");
					}
				}// if(subArgsIter.hasNext())
				else {
					log.debug("Empty Offering Exists...Continue");
					continue;
				}
			}// while(argsIter.hasNext())

			// Closes whatever offering and rate plan tables the last argument left open.
			if (offrHT != null) // we still have a set of forms to add offering
								// vector
			{
				if (rpHT != null) // we still have a set of rate items to add
									// rate plan vector
				{
					rpHT.put("FORMS", formVec);
					rpVec.addElement(rpHT);
					rpHT = null;
					formVec = null;
				}
				offrHT.put("RATE_PLANS", rpVec);
				offrVec.addElement(offrHT);
				rpVec = null;
			}

			//
			// Add offering vector and rate plan vector to container
			//
			Hashtable<String, Object> htOffrs = new Hashtable<String, Object>();
			htOffrs.put("OFFERINGS", offrVec);
			vecReqForms.add(htOffrs);

			info.put("jsonString", jsonString.trim());
			info.put("scopedVars", scopedVars);
			// itemid and formids echo the caret prefix and the remaining argument string.
			if (item_id != null) {
				info.put("itemid", item_id);
			}
			if (p_ListOfItems != null) {
				info.put("formids", p_ListOfItems);
			}
		}// $try
		catch (Exception ex) {
			log.error("CREQ0112", ex);

			info.put("result", 0);
			info.put("result_msg",
					(ex.getMessage() == null) ? "Error occured, please try again."
							: ex.getMessage());
			content.add(0);
		}

		// The forms JSON is built even after a failure, from a new valid session that carries the
		// current user under cachedUserObj.
		RequestItemForm reqItmFrm = new RequestItemForm();
		Hashtable<String, String> htFormJSON = new Hashtable<String, String>();
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		session.setAttribute("cachedUserObj", this.getUserObj());
		htFormJSON.put("formsJSON",
				reqItmFrm.getRequestFormsAsJSON(session, formIdList));
  
		
		content.add(vecReqForms);
		content.add(info);
		content.add(htFormJSON);
		log.trace("Done getRequestForms");
		return content;
	}

	/*
	 * Variant without a request ID.
	 */
	public Object getFormDetails(String NspPath, String ObjectID,String offeringID)throws Exception {
		return getFormDetails(NspPath,ObjectID,offeringID,null);
	}
	
	/**
	 * Loads the offering and, for each NewFormRateItem in its included rate plans, appends
	 * offering|ratePlan|item! to an argument string. getRequestForms' result for that string is
	 * stored under form_data. An unknown offering yields result -1 alone; failures roll back the
	 * billing database and set result 0.
	 */
	public Object getFormDetails(String NspPath, String ObjectID,
			String offeringID,String p_RequestID) throws Exception {

		if (log.isDebugEnabled()) {
			log.trace("Get web store offering details for ID:" + offeringID);
			log.debug("p_RequestID=" + p_RequestID);
		}

		Vector<Object> content = new Vector<Object>();
		IDataSource db = null;
		Hashtable<String, Object> info = new Hashtable<String, Object>();

		try {
			Offerings offering = null;
			log.debug("getting offering object... ");
			offering = ServiceOfferingHelper.getOffering(offeringID, true);

			if (offering == null) {
				info.put("result", -1);
				content.add(info);
				return content;
			}

			if (offering.getType() == 3) {
				p_RequestID = "";
			}

			db = BillingManager.getBillingDB("");
			db.commit();

			String domain = offering.getDomain();
			String toCurrency = this.getCurrency(content, domain);

			Vector<Object> rpList = getIncludedRatePlans(db, offering,
					toCurrency);
			StringBuilder sb = new StringBuilder();
			// Each rpList element is a Vector whose first entry is the RatePlan and whose second
			// is a Vector of rate-definition Vectors; only NewFormRateItem entries are collected.
			for (int i = 0; i < rpList.size(); i++) {
				Vector v = (Vector<Object>) rpList.get(i);
				RatePlan ratePlan = (RatePlan) v.get(0);
				Iterator itr = ((Vector) v.get(1)).iterator();
				//
				// Iterate through rate items
				//
				while (itr.hasNext()) {
					Vector rateDefs = (Vector) itr.next();
					for (int j = 0; j < rateDefs.size(); j++) {
						if (rateDefs.get(j) instanceof NewFormRateItem) {
							NewFormRateItem ri = (NewFormRateItem) rateDefs
									.get(j);
							// Example: offering 7, rate plan 3 and item 21 append 7|3|21!.
							sb.append(offeringID)
									.append("|")
									.append(ratePlan.getRatePlanID())
									.append("|").append(ri.getItemID())
									.append("!");
						}
					}
				}
			}

			// With no new-style forms, form_data is left out of info.
			if (sb.length() > 0) {
				info.put("form_data",
						getRequestForms(NspPath, ObjectID, sb.toString()));
			}

			db.commit();
		} catch (Exception ex) {
			log.error("CSRV0017", ex);

			if (db != null)
				db.rollback();

			info.put("result", 0);
			info.put("result_msg",
					(ex.getMessage() == null) ? "Error occured, please try again."
							: ex.getMessage());
		}

		content.add(info);
		return content;
	}
	
	/**
	 * Always supplies a new Request, so the request part is present in every context built this
	 * way.
	 */
	private String getJSONString(Offerings offeringObj, LoggedInUser loggedInUser,
			Tenant tenant, Map<Offerings, Object> cache,RateItem riobj)throws Exception {
		return getJSONString(offeringObj, loggedInUser, tenant,new Request(), cache,riobj);
	}

	/**
	 * Serializes, in order, the offering, the request with the logged-in user set, a map whose sog
	 * entry maps rate plan names to JSON maps, the user, the tenant and the rate item. The sog map
	 * is built once per offering and kept in cache; it is null when no offering is given. Rate
	 * plans sharing a name keep only the last one.
	 */
	private static String getJSONString(Offerings offrObj,
			LoggedInUser loggedInUser, Tenant tenant, Request reqObj,Map<Offerings, Object> cache,RateItem riobj)throws Exception {

		JSONWriter js = new JSONWriter();
		
		List<Object> jsonObjList = new ArrayList<Object>();
		Map<String, Map> rpJsonMap = null;
		if (offrObj != null) {
		
			rpJsonMap = (Map<String, Map>) cache.get(offrObj);
			if (null == rpJsonMap) {
				rpJsonMap = new LinkedHashMap<String, Map>();
				Iterator<?> rpIter = offrObj.queryIncludedRatePlans(true);
				Map<String, Map> rpMap = new LinkedHashMap<String, Map>();
				while (rpIter.hasNext()) {
					RatePlan rpObj = (RatePlan) rpIter.next();
					rpMap.put(rpObj.getRatePlanName(), rpObj.toJSONMap());
				}
				rpJsonMap.put("sog", rpMap);
				cache.put(offrObj, rpJsonMap);
			}
			jsonObjList.add(offrObj);
		}
		
		
		if (reqObj != null) {
			reqObj.setLoggedInUser(loggedInUser);
			jsonObjList.add(reqObj);
		}
		
		jsonObjList.add(rpJsonMap);
		jsonObjList.add(loggedInUser);
		jsonObjList.add(tenant);
		
		if(riobj!=null){
			jsonObjList.add(riobj);
		}
		
		return js.getJSONString(jsonObjList);
	}
 
}
