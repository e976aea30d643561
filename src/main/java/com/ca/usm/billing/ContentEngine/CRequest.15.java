package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.ServiceManager.NewFormRateItem;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.CommonException;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.producer.framework.HttpSessionImpl;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.JSONWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CRequest extends CService
{
    private static final Log log                        =  LogFactory.getLog (CRequest.class);    

    /*
     * 
     * This method is a new form implementation of viewRequestForm. It will be:
     *	1. Support scoped variables - the same notion as scope in angularJS
     *	2. Support dynamic form expressions.
     */
    public Vector<Object> viewRequestFormNew(String NspPath, String ObjectID, ArrayList<SubscriptionDetails> sdformlist, String emailVersion, Request reqObj, HashMap<String, RatePlan> ratePlanMap, HashMap<String, Offerings> offeringMap) {
        // For each detail, the vector holds the visible form's table (if any) followed by the
        // request, offering and rate plan.
        Vector<Object> content = new Vector<>();
        Hashtable<String, Object> info = new Hashtable<>();

        //Keep track of form ids to fetch and send to the client
        LinkedHashSet<Long> formIdList = new LinkedHashSet<>();
        info.put("result","1");
        Iterator<SubscriptionDetails> argsIter = sdformlist.iterator();
        String jsonString = "{}";
        info.put("jsonString" , jsonString);
        int row = -1;
        int oldRow = -1;
        int ratePlanID = -1;
        int oldRatePlanID = -1;
        int offeringID = -1;
        int oldOfferingID = -1;
        int groupID = -1;
        int oldGroupID = -1;
        int scope = 0;
        String formIDStr="";
        Hashtable formlabelHT = new Hashtable();
        JSONWriter w = new JSONWriter();

        // The scopedVars map is a part of the return object, while cache is
        // relevant only in the scope of this API call.  So cache is used
        // to store state among iterations of the loop, while the scopedVars
        // map gets built to store the json strings as they apply to each scope.
        Map<Offerings, Object> cache = new HashMap<>();
        Map<String, String> scopedVars = new HashMap<>();
        LoggedInUser reqForUserObj=null;
        LoggedInUser reqByUserObj=null;
        LoggedInUser loggedInUser =this.getUserObj();

        while (argsIter.hasNext()) {
            SubscriptionDetails sdObj = argsIter.next();
            try {
                StringBuffer jsonWithServiceOptionStatus = new StringBuffer();
                // This script fragment is appended to the form JSON before each expression is
                // evaluated, so expressions can call _.serviceoption.status().
                jsonWithServiceOptionStatus.append("; _.serviceoption = new Object(); _.serviceoption.status = function() {return ");
                jsonWithServiceOptionStatus.append(sdObj.getStatus());
                jsonWithServiceOptionStatus.append(";}");

                int subsType = sdObj.getSubscriptionType();
                // Only subscription types 4 (rendered as FORM) and 5 (rendered as NEW_FORM) carry
                // form data. Any other type throws here, the catch below sets result to "0", and
                // the loop moves on to the next detail.
                if(subsType != 4 && subsType != 5) {
                    throw new CommonException("Invalid Subscription Type, " + subsType + ". Form information can only be saved for form type subscriptions.");
                }
                int requestID = sdObj.getRequestID();
                // The request is loaded once, from the first detail's request ID, and reused for
                // every later detail. The list is therefore expected to belong to a single
                // request.
                if (reqObj == null) {
                    reqObj = Request.getRequest(requestID);
                }
                String reqForUserid = reqObj.getReqForUserId();
                String reqByUserid = reqObj.getReqByUserId();

                User requestedForUser = ContactHelper.getUser(reqForUserid);
                User requestedByUser = ContactHelper.getUser(reqByUserid);

                if(log.isDebugEnabled()){
                    log.debug("Requested for user id: "+requestedForUser.getUserID());
                    log.debug("Requested for user domain: "+requestedForUser.getDefaultDomain());
                    log.debug("Requested by user id: "+requestedByUser.getUserID());
                    log.debug("Requested by user domain: "+requestedByUser.getDefaultDomain());
                }
                // The requested-for and requested-by user objects are built on the first pass only
                // and then reattached to the request on each pass.
                if(reqForUserObj==null){
                    reqForUserObj = reqObj.createReqForUserObj(requestedForUser,requestedForUser.getDefaultDomain(), getUserObj().getUsmLocale(), null);
                }
                reqObj.setReqForUserObj(reqForUserObj);

                if(reqByUserObj==null){
                    reqByUserObj = reqObj.createReqForUserObj(requestedByUser,requestedByUser.getDefaultDomain(), getUserObj().getUsmLocale(), null);
                }
                reqObj.setReqByUserObj(reqByUserObj);

                // The caller's offering and rate plan maps are filled in here, keyed by the ID as
                // a string, so later details and later calls skip the lookup.
                Offerings offrObj = offeringMap.get(Integer.toString(sdObj.getOfferingID()));
                if (offrObj == null) {
                    offrObj = ServiceOfferingHelper.getOffering(sdObj.getOfferingID());
                    offeringMap.put(Integer.toString(sdObj.getOfferingID()), offrObj);
                }

                ratePlanID = sdObj.getRatePlanID();
                offeringID = sdObj.getOfferingID();
                groupID = sdObj.getGroupID();

                // A change of offering, rate plan or group forces a new scope even when the row
                // number repeats. For example, rows 1, 1, 2 in one plan give scopes 1, 1, 2, and a
                // following row 2 in another plan gives scope 3.
                if (oldOfferingID != offeringID) {
                    oldRow = -1;
                }

                if (oldRatePlanID != ratePlanID) {
                    oldRow = -1;
                }

                if (oldGroupID != groupID) {
                    oldRow = -1;
                }

                RatePlan rpObj = ratePlanMap.get(Integer.toString(ratePlanID));
                if(rpObj == null) {
                    rpObj = ServiceOptionGroupHelper.getRatePlan(ratePlanID, false);
                    ratePlanMap.put(Integer.toString(ratePlanID), rpObj);
                }

                RateItem riObj = ServiceOptionElementHelper.getRateItem(sdObj.getItemID());
                String hiddenExpression = null;
                String disabledExpression = null;
                Hashtable<String, Object> formHT = new Hashtable<>();

                if(subsType==4) {
                    formHT.put("","FORM");
                }
                else {
                    formHT.put("", "NEW_FORM");
                    List rpObjList = new ArrayList();
                    rpObjList.add(rpObj);

                    DBObject dbtext = ServiceOptionElementHelper.findRateItem(null, riObj.getRatePlanID(), riObj.getRow(), 0);
                    // Use the text rate item (label) of the row when there is one
                    RateItem ritext = dbtext != null ? (RateItem)dbtext :riObj;
                    jsonString = getJSONString(offrObj, getUserObj(), getTenantObj(), reqObj, cache, ritext);
                    hiddenExpression = ((NewFormRateItem)riObj).getHiddenExpression();
                    disabledExpression = ((NewFormRateItem) riObj).getDisabledExpression();
                    row = riObj.getRow();

                    // The scope counter starts at 0, so the first new-form row is stored as
                    // "scope-1". The previous-row, offering, plan and group values are only
                    // updated for type 5, so a type 4 detail leaves them as they were.
                    if (row != oldRow) {
                        scope++;
                        scopedVars.put("scope-" + scope, jsonString);
                    }

                    oldRow = row;
                    oldOfferingID = offeringID;
                    oldRatePlanID = ratePlanID;
                    oldGroupID = groupID;

                    formHT.put("scope", scope);
                    formHT.put("disabled", Util.evalFormExpressions(disabledExpression, jsonString+jsonWithServiceOptionStatus.toString()));
                }
                // A hidden form adds no form table and sets result to "-1". The request, offering
                // and rate plan are still appended below.
                if (!Util.evalFormExpressions(hiddenExpression, jsonString+jsonWithServiceOptionStatus.toString())) {
                    // Additional form parameters
                    formHT.put("form_name", riObj.getItemText());

                    // A stored value of "1" shows the form header, and any other value hides it.
                    if(riObj.get("formheaderdisplay").toString().equals("1")) {
                        formHT.put("hideformheader", false);
                    }
                    else {
                        formHT.put("hideformheader", true);
                    }

                    formHT.put("offering_id", sdObj.getOfferingID());
                    formHT.put("rateplan_id", ratePlanID);
                    formHT.put("form_filename", URLEncoder.encode(riObj.getString("text_1"), "UTF-8"));
                    formHT.put("request_id", requestID);
                    formHT.put("request_name", reqObj.getName());

                    if (offrObj != null) {
                        formHT.put("offering_name", offrObj.getOfferingLabel(false));
                    }

                    formHT.put("rate_plan_name", rpObj.getRatePlanName());
                    formHT.put("sub_id", Integer.toString(sdObj.getID()));

                    Iterator<?> itr = RequestItemForm.getRequestFormValues(Integer.toString(sdObj.getID()));
                    Map newFormVals[] = null;
                    Hashtable<String, Object> formItemHT = null;
                    Vector<Hashtable<String, Object>> formItemVec = new Vector();
                    Iterator<?> labelsItr = null;
                    Iterator<?> valueItr = null;
                    if (emailVersion.equals("true")) {
                        RequestItemForm reqItmFrm = new RequestItemForm();
                        LoggedInUser loggedInUserObj = getUserObj();
                        String userLocale=loggedInUserObj.getLocaleObject().getLanguage() + '_' + loggedInUserObj.getLocaleObject().getCountry();
                        newFormVals = reqItmFrm.modifyRequestFormValues(sdObj.getID(), jsonString + jsonWithServiceOptionStatus.toString(), userLocale);

                        // Field values and labels are only set when both maps come back. With any
                        // other length, this form gets no FORM_ITEMS entry.
                        if (newFormVals.length == 2){
                            valueItr = newFormVals[0].entrySet().iterator();
                            formHT.put("FORM_ITEMS",getEmailFormFieldsIdsAndValues(valueItr));

                            labelsItr = newFormVals[1].entrySet().iterator();
                            formHT.put("FORM_ITEMS_LABELS",getEmailFormFieldsIdsAndLabels(labelsItr));
                        }
                    }
                    else {
                        while (itr.hasNext()) {
                            RequestItemForm reqItm = (RequestItemForm)itr.next();
                            formItemHT = new Hashtable<String, Object>();
                            formItemHT.put("", "FORM_ITEM");
                            formItemHT.put("sd_id", Integer.toString(sdObj.getID()));
                            String fieldId = reqItm.getName();
                            formItemHT.put("name", fieldId);
                            formItemHT.put("value", reqItm.getValue());
                            formItemHT.put("jsonValue", w.escape(reqItm.getValue()));
                            formItemVec.addElement(formItemHT);
                        }
                        formHT.put("FORM_ITEMS", formItemVec);
                    }

                    // Labels are looked up here when the email path did not supply them. They are
                    // cached per form ID string, text1, for the rest of this call.
                    if (!formHT.containsKey("FORM_ITEMS_LABELS")) {
                        formIDStr = sdObj.getText1();
                        Map<String,String> formLabelMap = null;
                        if(formlabelHT.containsKey(formIDStr)) {
                            formLabelMap = (Map)formlabelHT.get(formIDStr);
                        }
                        else {
                            formLabelMap = RequestItemForm.getFormLabelMap(sdObj);
                            formlabelHT.put(formIDStr,formLabelMap);
                        }

                        if (formLabelMap != null) {
                            labelsItr = formLabelMap.entrySet().iterator();
                            formHT.put("FORM_ITEMS_LABELS",getFormFieldsIdsAndLabels(labelsItr));
                        }
                    }

                    content.add(formHT);
                    // The same text_1 value serves both as the encoded file name above and, read
                    // as a long, as the form ID to fetch.
                    formIdList.add(riObj.getLong("text_1"));
                }
                else
                {
                    info.put("result","-1");
                }
                // These info entries are overwritten on every pass, so the returned values reflect
                // the last detail. The result is never set back to "1", so the last hidden form or
                // failure decides it.
                info.put("jsonString" , jsonString);
                info.put("scopedVars", scopedVars);
                // For type 4 details, no disabled expression is read, so this is evaluated with
                // null.
                boolean result = Util.evalFormExpressions(disabledExpression, jsonString+jsonWithServiceOptionStatus.toString());
                info.put("isFormDisabled",result);
                content.add(reqObj);
                content.add(offrObj);
                content.add(rpObj);
                // Always put in the system form.
                formIdList.add(getSystemFormId(reqObj.getDomain()));
            }
            catch (Exception ex) {
                log.error("CREQ0015", ex);
                info.put("result", "0");
            }
        }
        //Get the formsJSON and put it into a hashtable with key 'formsJSON'
        RequestItemForm reqItmFrm = new RequestItemForm();
        Hashtable<String, String> htFormJSON = new Hashtable<String, String>();
        // This session is built only to carry the current user under "cachedUserObj" for the forms
        // JSON lookup.
        HttpSessionImpl session = new HttpSessionImpl();
        session.setValid(true);
        session.setAttribute("cachedUserObj" , getUserObj());
        htFormJSON.put("formsJSON", reqItmFrm.getRequestFormsAsJSON(session , new ArrayList<>(formIdList)));

        // The forms JSON table and the info table are always the last two elements, after the
        // per-detail entries.
        content.add(htFormJSON);
        content.add(info);
        return content;
    }
 }
