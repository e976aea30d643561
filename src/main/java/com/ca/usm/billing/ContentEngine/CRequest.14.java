package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.ServiceManager.NewFormRateItem;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.producer.framework.HttpSessionImpl;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CRequest extends CService {

	private static final Log log = LogFactory.getLog(CRequest.class);

	/**
	 * Builds the form list for a request. Returns user, tenant (or 0 on failure), the forms JSON
	 * map, the info map and the nested offerings vector, in that order.
	 */
	public Object getRequestForms(String NspPath, String ObjectID,
			String p_ListOfItems) {

		String item_id = null;

		// Optional "itemid^" prefix: the text before the first caret becomes item_id and the rest
		// is the item list. The list must be non-null, since indexOf runs before the try block.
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
		Map<Offerings, Object> jsonCache = new HashMap<Offerings, Object>();
		Map<String, String> scopedVars = new HashMap<String, String>();
		int currentRow = -1;
		int previousRow = -1;
		int scope = 0;

		// The "" key tags each map with its kind: info, OFFERING, RATE_PLAN, FORM or NEW_FORM.
		info.put("", "info");

		info.put("result", 1);

		try {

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

			if (!Util.isEmpty(p_ListOfItems)) {
				p_ListOfItems = p_ListOfItems.trim();
			}

			Vector<String> args = Util.getArgs(p_ListOfItems);

			Iterator<String> argsIter = args.iterator();

			LoggedInUser userObj = getUserObj();
			Tenant tenantObj = getTenantObj();

			while (argsIter.hasNext()) {

				String argValue = (String) argsIter.next();
				Vector<String> subArgs = Util.getSubArgs(argValue);
				Iterator<String> subArgsIter = subArgs.iterator();
				log.debug("Argument:" + argValue);
				String offrId = "", rpId = "", riId = "";

				if (subArgsIter.hasNext()) {

					offrId = subArgsIter.next();
					offrId = offrId.trim();

					// If its blank, then don't bother evaluating
					// anything...just process the under-sized row...
					if (!Util.isEmpty(offrId)) {

						currentOfferingID = Integer.parseInt(offrId);

						// Rows are grouped by adjacent equal offering IDs. A changed ID flushes
						// the pending offering with its rate plans. An ID that repeats later, not
						// next to its first run, starts a second OFFERING entry.
						if (currentOfferingID != processingOfferingID) {

							log.debug("Offering ID Mismatch! i.e. "
									+ currentOfferingID + "!="
									+ processingOfferingID);

							if (offrHT != null) {
								offrHT.put("RATE_PLANS", rpVec);
								log.debug("rpVec-offr-mismatch:" + rpVec);
								offrVec.addElement(offrHT);
								log.debug("offrVec-offr-mismatch:" + offrVec);
								offrHT = null;
								rpVec = null;
							}

							// Get top offering for displaying offering
							offrObj = ServiceOfferingHelper
									.getOffering(currentOfferingID);

							topOffering = offrObj.getTopBaseOffering();
							topOffrLabel = topOffering.getOfferingLabel(false);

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
					} else {

						// A blank offering ID keeps adding to the current offering. Before any
						// offering is seen, it opens an OFFERING map with no id or name.
						if (offrHT == null) {
							offrHT = new Hashtable<String, Object>();
							rpVec = new Vector<Hashtable<String, Object>>();
							offrHT.put("", "OFFERING");
						}

					}

					RatePlan rpObj = null;
					RateItem riObj = null;

					// Read once per argument with sub-arguments. The info key is only set when at
					// least one such argument exists.
					BillingConfig bc = new BillingConfig();
					String catalogBU = BillingConfig.getCatalogBusinessUnit(tenantObj,
							true);
					BillingConfigObject billCfgObj = bc.getBillingConfigObject(
							catalogBU, "request", "display_form_headers");
					boolean displayFormHeaders = false;
					if (billCfgObj != null) {
						displayFormHeaders = billCfgObj.getValueAsBoolean();
					}
					info.put("display_form_headers", displayFormHeaders);

					// Sub-arguments are offering ID, rate plan ID, then rate item ID. Once a rate
					// plan ID is present, next() is called for the rate item without a check, so a
					// missing one throws and the result becomes 0.
					if (subArgsIter.hasNext()) {

						log.debug("Rate Plan and Rate Item Exists");

						rpId = subArgsIter.next();
						currentRatePlanID = Integer.parseInt(rpId);
						rpObj = ServiceOptionGroupHelper.getRatePlan(
								currentRatePlanID, false);
						rpObjList.add(rpObj);

						log.debug("currentRatePlanID=" + currentRatePlanID);
						log.debug("processingRatePlanID="
								+ processingRatePlanID);

						// Rate plans group the same way as offerings. A changed ID flushes the
						// pending plan and its forms into rpVec.
						if (currentRatePlanID != processingRatePlanID) {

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

							// Forces the next type-14 item to open a new scope, even if its row
							// number equals the last row seen in the previous plan.
							previousRow = -1;

							rpHT = new Hashtable<String, Object>();
							formVec = new Vector<Hashtable<String, Object>>();
							rpHT.put("", "RATE_PLAN");
							rpHT.put("rate_plan_id", rpId);
							rpHT.put("rate_plan_name", rpObj.getRatePlanName());
							rpHT.put("usm_rate_plan", rpObj);
							processingRatePlanID = currentRatePlanID;
						}

						riId = subArgsIter.next();
						riObj = ServiceOptionElementHelper
								.getRateItem(Integer.parseInt(riId));
						riType = riObj.getItemType();

						DBObject dbtext = ServiceOptionElementHelper
								.findRateItem(null, riObj.getRatePlanID(),
										riObj.getRow(),
										0);
						// The JSON is built from the item found for the same rate plan and row, or
						// from riObj when none is found.
						RateItem ritext = (dbtext != null) ? (RateItem) dbtext
								: riObj;

						switch (riType) {

						/* Item_type = 13 represents a form */

						case 13:

							formHT = new Hashtable<String, Object>();
							formHT.put("", "FORM");
							formHT.put("item_id", riId);
							formHT.put("form_name", riObj.getItemText());
							// The header is hidden unless formheaderdisplay is exactly "1".
							boolean ishideformheader = !(riObj
									.get("formheaderdisplay").toString()
									.equals("1")) ? true : false;
							formHT.put("hideformheader", ishideformheader);
							formHT.put("form_filename", URLEncoder.encode(
									riObj.getString("text_1"), "UTF-8"));

							formVec.addElement(formHT);

							log.debug("formHT:" + formHT);

							formHT = null;
							break;

						case 14: // New Form Replacing Form with item_type 13.
							jsonString = getJSONString(offrObj, userObj,
									tenantObj, jsonCache,
									ritext);
							log.debug("getRequestForms: jsonString="
									+ jsonString);
							currentRow = riObj.getRow();
							// Adjacent items in the same row share one scope. Rows 1, 1, 2 give
							// scopes 1, 1, 2, and only the first item's JSON per scope is stored
							// in scopedVars.
							if (currentRow != previousRow) {
								++scope;
								scopedVars.put("scope-" + scope, jsonString);
							}
							previousRow = currentRow;
							formHT = new Hashtable<String, Object>();
							// A form ID that does not parse skips this form only. The scope and
							// previousRow have already advanced, and the ID is not added to
							// formIdList.
							try {
								formHT.put("formId",
										((NewFormRateItem) riObj).getFormId());
							} catch (NumberFormatException e) {
								log.debug("Processing of form is being ignored as form ID is not parsable long: "
										+ riObj.getString("text_1"));
								formHT = null;
								break;
							}
							formHT.put("", "NEW_FORM");
							formHT.put("item_id", riId);
							formHT.put("form_name", riObj.getItemText());
							ishideformheader = !(riObj.get("formheaderdisplay")
									.toString().equals("1")) ? true : false;
							formHT.put("hideformheader", ishideformheader);
							formHT.put("scope", "" + scope);

							formIdList.add(((NewFormRateItem) riObj).getFormId());

							String hiddenExpression = ((NewFormRateItem) riObj)
									.getHiddenExpression();
							String disabledExpression = ((NewFormRateItem) riObj)
									.getDisabledExpression();

							// status is retrieved from either offering object
							// or rate_plan object
							if (offrObj != null) {
								status = offrObj.getStatus();
							} else if (rpObj != null) {
								status = rpObj.getStatus();
							}

							/*
							 * JSON string with exposed function
							 * .serviceoption.status().
							 * 
							 * The function helps evaluate the hide-if and
							 * disabled-if expressions of the form.
							 */
							StringBuffer jsonWithServiceOptionStatus = new StringBuffer(
									jsonString);
							jsonWithServiceOptionStatus
									.append("; _.serviceoption = new Object(); _.serviceoption.status = function() {return ");
							jsonWithServiceOptionStatus.append(status);
							jsonWithServiceOptionStatus.append(";}");

							/*
							 * JSON string with function .formservice.status()
							 */
							StringBuffer jsonWithServiceStatus = new StringBuffer(
									jsonString);
							jsonWithServiceStatus
									.append("; _.formservice = new Object(); _.formservice.status = function() {return ");
							jsonWithServiceStatus.append(status);
							jsonWithServiceStatus.append(";}");

							// Hidden or disabled forms are left out
							if (!(Util.evalFormExpressions(hiddenExpression,
									jsonWithServiceOptionStatus.toString())
									|| Util.evalFormExpressions(
											disabledExpression,
											jsonWithServiceOptionStatus
													.toString()))) {
								formVec.addElement(formHT);
							}

							log.debug("formHT:" + formHT);

							formHT = null;
							break;
						}
					} else // If Rate Plan and Rate Item Does Not Exist
					{
						log.debug("Rate Plan and Rate Item DOES NOT Exist..");
						log.debug("Getting Default Selections...");

						// With no rate plan or item given, all included plans of the top offering
						// are listed with their default form selections. rpVec is replaced, so
						// plans already collected for this offering are dropped.
						Iterator<?> rpIter = topOffering
								.queryIncludedRatePlans(true);
						rpVec = new Vector<Hashtable<String, Object>>();

						while (rpIter.hasNext()) {

							rpObj = (RatePlan) rpIter.next();
							int intRpId = rpObj.getRatePlanID();

							rpHT = new Hashtable<String, Object>();
							rpHT.put("", "RATE_PLAN");
							rpHT.put("rate_plan_id", Integer.toString(intRpId));
							rpHT.put("rate_plan_name", rpObj.getRatePlanName());

							Iterator<?> riIter = queryDefaultRatePlanSelections(
									offrObj, intRpId);
							formVec = new Vector<Hashtable<String, Object>>();

							while (riIter.hasNext()) {
								riObj = (RateItem) riIter.next();
								riId = Integer.toString(riObj.getItemID());
								riType = riObj.getItemType();

								// TODO - Add support for item_type 14
								if (riType == 13) {
									formHT = new Hashtable<String, Object>();
									formHT.put("", "FORM");
									formHT.put("item_id", riId);
									formHT.put("form_name", riObj.getItemText());
									boolean ishideformheader = !(riObj.get(
											"formheaderdisplay").toString()
											.equals("1")) ? true : false;
									formHT.put("hideformheader",
											ishideformheader);
									formHT.put(
											"form_filename",
											URLEncoder.encode(
													riObj.getString("text_1"),
													"UTF-8"));

									formVec.addElement(formHT);

									log.debug("formHT:" + formHT);

									formHT = null;

									log.debug("formVec:" + formVec);
								}

							}

							rpHT.put("FORMS", formVec);
							log.debug("rpHT:" + rpHT);
							rpVec.addElement(rpHT);
							log.debug("rpVec:" + rpVec.toString());
							rpHT = null;
							formVec = null;
						}

						log.trace("Getting Default Selections...DONE");
					}

				} else // End if sub args exist...
				{
					log.debug("Empty Offering Exists...Continue");
				}

			}

			// Flushes the last pending rate plan and offering, which no later ID change closed.
			if (offrHT != null) {
				if (rpHT != null) {
					rpHT.put("FORMS", formVec);
					rpVec.addElement(rpHT);
					rpHT = null;
					formVec = null;
				}

				offrHT.put("RATE_PLANS", rpVec);
				offrVec.addElement(offrHT);
				rpVec = null;
			}

			Hashtable<String, Object> htOffrs = new Hashtable<String, Object>();
			htOffrs.put("OFFERINGS", offrVec);
			vecReqForms.add(htOffrs);
			// Holds the JSON of the last type-14 item processed, or "{}" when there was none.
			info.put("jsonString", jsonString.trim());
			info.put("scopedVars", scopedVars);

			if (item_id != null) {
				info.put("itemid", item_id);
			}

			if (p_ListOfItems != null) {
				info.put("formids", p_ListOfItems);
			}

			content.add(userObj);
			content.add(tenantObj);

		} catch (Exception ex) {
			log.error("CREQ0112", ex);
			info.put("result", 0);
			info.put("result_msg", ex.getMessage() == null ? "Error occured, please try again."
					: ex.getMessage());
			content.add(0);
		}
		RequestItemForm reqItmFrm = new RequestItemForm();
		Hashtable<String, String> htFormJSON = new Hashtable<String, String>();
		// A fresh session carrying the cached user is enough for building the form JSON. This part
		// runs on both success and failure.
		HttpSessionImpl session = new HttpSessionImpl();
		session.setValid(true);
		session.setAttribute("cachedUserObj", getUserObj());
		htFormJSON.put("formsJSON",
				reqItmFrm.getRequestFormsAsJSON(session, formIdList));
		content.add(htFormJSON);
		content.add(info);
		content.add(vecReqForms);

		log.trace("Done getRequestForms");
		return content;

	}

	/**
	 * Views a request form with default extra arguments, then appends an info map holding
	 * display_form_headers as the last element.
	 */
	public Object viewRequestForm(String NspPath, String ObjectID,
			String p_subscriptionDetailID) {
		Vector<Object> viewRequestForm = viewRequestForm(NspPath, ObjectID,
				p_subscriptionDetailID, "", null);

		/* Fetching display_form_headers from billing configuration */
		Tenant tenantObj = getTenantObj();
		String catalogBU = BillingConfig.getCatalogBusinessUnit(tenantObj,true);
		BillingConfig bc = new BillingConfig();
		BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU,
				"request", "display_form_headers");
		boolean displayFormHeaders = false;
		if (billCfgObj != null) {
			displayFormHeaders = billCfgObj.getValueAsBoolean();
		}
		/* Adding display_form_headers to list of keys to be returned */
		HashMap<String, Object> info = new HashMap<String, Object>();
		info.put("", "info");
		info.put("display_form_headers", displayFormHeaders);
		viewRequestForm.add(info);

		return viewRequestForm;
	}

}
