/*
 * Keeps one subscription detail row of usm_subscription_detail as a BillingObject keyed by id,
 * with typed accessors over named columns plus logged-in user and workflow state that live only in
 * fields. Saving goes through save(Iterator), which labels the change as created, changed or
 * deleted and may complete request pending actions, rolling the status back when some remain. It
 * then adjusts form rate item statuses, writes the row, maps the status through getNewStatus,
 * records request status history and posts an event whose properties come from
 * getSubscriptionDetailMap. Static finders build SQL over this table joined to rate definitions,
 * requests and forms. Two process-wide caches hold JSON form data per detail id and a local-policy
 * value per service option id.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.asset.Asset;
import com.ca.usm.asset.FolderAsset;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Constants;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.model.ServiceOption;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.domain.user.service.UserAuthorizationHelper;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventUtil;
import com.ca.usm.events.SaveLevel;
import com.ca.usm.system.cache.Cache;
import com.ca.usm.system.cache.SystemCacheManager;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.JSONWriter;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.jms.BytesMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/** A subscription detail (line item) record of a billing account or request.
 *  It also provides finder methods to search for groups of subscription details.
 */

public class SubscriptionDetails extends BillingObject{

	private static final Log log = LogFactory.getLog(SubscriptionDetails.class);
	
	/* Cache for form data */
	private static Cache formCache = new SystemCacheManager().getCache("form.data.cache");
	/* Cache for service option data */
	private static Cache optionCache = new SystemCacheManager().getCache("serviceoption.cache");



	/**
	 * Status history table, one row per recorded status of a request item; getRequestStatus,
	 * isValidCancellationState and getLastModifiedByUserId read it by subscription_detail_id.
	 */
	public static final String TBL_REQUEST_STATUS = "usm_request_status";	

	/*--------------------------------------------------------------------------*/
	/* SubscriptionDetail statuses.
	/*--------------------------------------------------------------------------*/
	public static final int ST_DELETED                      =    0;
	/**
	 * Status codes stored in the status column. Queries use ranges of them: SELECT_RM_RESERVATION
	 * leaves out 100 to 199 and QRY_FIND_RESERVATION_IDS_BY_REQUEST keeps only that band, which
	 * its comment calls not submitted. The custom band ST_CUSTOM_START to ST_CUSTOM_END counts as
	 * subscribed in querySubscribedOfferings and querySubscriptionsToCancel.
	 */
	public static final int ST_PENDING                      =    1;
	public static final int ST_ACTIVE                       =    2;
	public static final int ST_INACTIVE                     =    3;
	public static final int ST_CANCELLED                =    4;
	public static final int ST_INACTIVE_DONT_CANCEL         =    5;
	public static final int ST_PENDING_RESOURCE_ASSIGNMENT  =    6;
	public static final int ST_RESOURCE_ASSIGNED            =    7;
	public static final int ST_NOT_SUBMITTED                =    100;
	public static final int ST_WEBSTORE_NOT_SUBMITTED		=	 101;
	public static final int ST_PENDING_APPROVAL_NOT_SUBMITTED = 102;
	public static final int ST_REJECTED_NOT_SUBMITTED         = 103;
	public static final int ST_APPROVED_NOT_SUBMITTED	      = 104;
	public static final int ST_SUBMITTED                    =    200;
	public static final int ST_RESUBMITTED                  =    201;
	public static final int ST_PENDING_APPROVAL             =    400;
	public static final int ST_REJECTED                     =    600;
	public static final int ST_APPROVED                     =    800;
	public static final int ST_NO_APPROVAL                  =    801;
	public static final int ST_APPROVAL_DONE    			=	 999;
	public static final int ST_PENDING_FULFILLMENT          =    1000;
	public static final int ST_FULFILLMENT_CANCELLED        =    1999;
	public static final int ST_FULFILLED                    =    2000;
	public static final int ST_HOLD                         =    3000;
	public static final int ST_RESUMED                      =    4000;
	/**
	 * Both custom bounds are inclusive because the queries use SQL between.
	 */
	public static final int ST_CUSTOM_START                 =   10001;
	public static final int ST_CUSTOM_END                   =   19999;

	/**
	 * setCharge accepts only CH_DONT_CHARGE and CH_CHARGE; passing CH_TOTAL throws and stores
	 * nothing.
	 */
	public static final int CH_DONT_CHARGE = 0;
	public static final int CH_CHARGE = 1;
	public static final int CH_TOTAL = 2;

	/**
	 * Subscription type codes. save and useRateItem treat TY_GENERAL_ADJUSTMENT rows as having no
	 * rate item, and save also compares the rate item's own type against TY_FORM_RATE_ITEM and
	 * TY_NEW_FORM_RATE_ITEM. SQL here matches subscription_type = 5, the value of
	 * TY_NEW_FORM_RATE_ITEM.
	 */
	public static final int TY_GENERAL_RATE_ITEM = 0;
	public static final int TY_APPLICATION_RATE_ITEM = 1;
	public static final int TY_AGREEMENT_RATE_ITEM = 2;
	public static final int TY_GENERAL_ADJUSTMENT = 3;
	public static final int TY_FORM_RATE_ITEM = 4;
	public static final int TY_NEW_FORM_RATE_ITEM = 5;
	public static final int TY_LOGICAL_APPLICATION_RATE_ITEM = -1;

	/**
	 * Request type codes; subscribe stores RT_ADD unless the info object supplies one, and
	 * unsubscribe always stores RT_REMOVE.
	 */
	public static final int RT_REMOVE = 0;
	public static final int RT_ADD = 1;
	public static final int RT_MODIFY = 2;

	public static final String TBL_SUBSCRIPTION_DETAIL = "usm_subscription_detail";
	/**
	 * Column name in usm_request_status, not in this class's own table; getRequestStatus uses it
	 * to filter history rows by detail id.
	 */
	protected static final String SD_SUBSCRIPTION_DETAIL_ID = "subscription_detail_id";
	public static final String SD_ID = "id";
	public static final String SD_SUBSCRIPTION_TYPE = "subscription_type";
	public static final String SD_ACCOUNT_NO = "account_no";
	public static final String SD_ACCOUNT_LABEL = "account_label";
	public static final String SD_ITEM_ID = "item_id";
	public static final String SD_OFFERING_ID = "offering_id";
	public static final String SD_RATE_PLAN_ID = "rate_plan_id";
	public static final String SD_REQUEST_ID = "request_id";
	public static final String SD_ROW = "sd_row";
	public static final String SD_GROUP_ID = "group_id";
	public static final String SD_REQUEST_TYPE = "request_type";
	public static final String SD_CHARGE_DATE = "charge_date";
	public static final String SD_CHARGE = "charge";
	public static final String SD_INSTALLMENTS = "installments";
	public static final String SD_DOMAIN = "domain";
	public static final String SD_PARENT_DOMAIN = "parent_domain";
	public static final String SD_STATUS = "status";
	public static final String SD_TIERED_ITEM_ID = "tiered_item_id";
	public static final String SD_TIERED_LAST_DATE = "tiered_last_date";
	public static final String SD_SUBSCRIBED_DATE = "subscribed_date";
	public static final String SD_UNSUBSCRIBED_DATE = "unsubscribed_date";
	public static final String SD_LAST_CHARGE_DATE = "last_charge_date";
	public static final String SD_CODE = "code";
	public static final String SD_TEXT_1 = "text_1";
	public static final String SD_TEXT_2 = "text_2";
	public static final String SD_TEXT_3 = "text_3";
	public static final String SD_TEXT_4 = "text_4";
	public static final String SD_TEXT_5 = "text_5";
	public static final String SD_TEXT_6 = "text_6";
	public static final String SD_TEXT_7 = "text_7";
	public static final String SD_ENUM_1 = "enum_1";
	public static final String SD_ENUM_2 = "enum_2";
	public static final String SD_ENUM_3 = "enum_3";
	public static final String SD_ENUM_4 = "enum_4";
	public static final String SD_ENUM_5 = "enum_5";
	public static final String SD_NUMERIC_1 = "numeric_1";
	public static final String SD_NUMERIC_2 = "numeric_2";
	public static final String SD_INSTANCE_NAME = "instance_name";
	public static final String SD_LOGGED_IN_USER_ID = "logged_in_user_id";
	public static final String SD_LOGGED_IN_USER_DOMAIN   = "logged_in_user_domain";
	/**
	 * These three keys are filled in the event map by getSubscriptionDetailMap from the transient
	 * logged-in fields below, not from stored columns.
	 */
	public static final String SD_LOGGED_IN_USER_TOKEN   = "logged_in_user_eiam_token";

	/**
	 * Held only in this field, never put into the row. postEvent hands it to the posting thread,
	 * and completeActivity calls methods on it without a null check, so save must not reach
	 * completion of pending actions while it is null.
	 */
	private LoggedInUser m_loggedInUsrObj = null; 
	/**
	 * Default empty string; save passes null user and device -1 to the request history only when
	 * this was explicitly set to null.
	 */
	private String      m_loggedInUserID = "";
	private String      m_loggedInUserDomain = "";
	private String      m_loggedInUserEiamToken = "";
	/**
	 * Device id copied from the logged-in user by subscribe and unsubscribe and passed to request
	 * status history in save.
	 */
	private int loggedInUserDevice = Constants.INTEGER_ZERO;
	/**
	 * Null until setWFList is called; completeActivity adds workflow entries for completed actions
	 * to this set and removes entries for remaining ones.
	 */
	private HashSet<WorkflowPendingAction> m_wfList = null;
	/**
	 * Kept separate from the rate item's type returned by getRateItemType; only this pair of
	 * accessors touches it.
	 */
	private int itemtype=0;
	/**
	 * Memo flag for getisValidCancellationState: -1 means not yet computed, 1 means
	 * isValidCancelState holds the answer.
	 */
	private int isValidCancelStateDetermined = -1;
	private boolean isValidCancelState = false;
	/**
	 * When false, postEvent only logs and returns, so no event is posted for saves of this
	 * instance.
	 */
	private boolean postevent=true;

	/**
	 * Event map key for the completed-by list held in m_completedReqPendActList.
	 */
	public static final String EVT_VAR_COMPL_RPA_USRS_OR_GRPS = "completed_rpa_users_and_groups";
	
	// event variable holding the user who completed the pending actions
	public static final String EVT_VAR_COMPL_RPA_BY_USR = "completed_rpa_by_user";
	
	/**
	 * Key name only; nothing in this class reads or writes it.
	 */
	public static final String PDA_ENABLED = "pda_enabled";
	
	/**
	 * Key under which getSubscriptionDetailMap puts the login device; it always writes 0 there.
	 */
	public static final String LOGIN_DEVICE = "login_device";
	
	/**
	 * Key for the service option id found by rate plan and item; -1 or lower means no option was
	 * found.
	 */
	public static final String SERVICE_OPTION_ID = "service_option_id";
	
	/**
	 * Key for the local-actions flag computed from the option's local_actions_only value.
	 */
	public static final String IS_LOCAL = "is_local";
	
	/**
	 * Set by completeActivity to the user or group ids of completed actions joined with ';', and
	 * copied into the event map.
	 */
	private String m_completedReqPendActList = null;
        
    /**
     * Id of the logged-in user recorded by completeActivity as the one who completed the actions.
     */
    private String m_completedReqPendActUser = null;

	/**
	 * Detail levels for queryChargeableSubscriptions: LV_RATE_ITEM filters by item id, LV_RATE_ROW
	 * by rate plan and sd_row, LV_OFFERING by rate plan id alone.
	 */
	public static final int LV_RATE_ITEM = 0;
	public static final int LV_RATE_ROW = 1;
	public static final int LV_OFFERING = 2;

	/**
	 * Five parameters: account number, two statuses, then the inclusive low and high of a status
	 * range; offering -1 rows are excluded by the subquery.
	 */
	private static final String GET_SUBSCRIBED_OFFERINGS = "select * from usm_offering where offering_id in (select distinct offering_id from usm_subscription_detail where account_no = ? and offering_id != -1  AND (status in ( ?, ?)  OR status between ? and ?))";

	/**
	 * Three parameters: request id and two object ids. getLineItemRequestPendingActionHist binds
	 * the offering id and this detail's id, so history for actions on either object comes back in
	 * time order.
	 */
	private static final String GET_RPA_HIST_SQL = "select t1.action_type, req_pend_act_id, t1.reassigned_req_pend_act_id, object_id, object_group_id, object_type, user_id, group_id, t1.modified_date as timestamp, t1.modified_by from usm_request_pending_act_hist t1, usm_request_pending_action t2 where t1.req_pend_act_id = t2.request_pending_action_id and t2.request_id =? and (object_id=? or object_id=?) order by t1.modified_date, object_id, object_type";

	/**
	 * Same update that cancelSubscriptions(LoggedInUser, Offerings) builds inline: new status,
	 * unsubscribed date, offering id and two statuses to leave untouched, applied only to details
	 * without a request.
	 */
	private static final String CANCEL_SUBS_SQL = "update usm_subscription_detail set status=?, unsubscribed_date=? where request_id IS NULL and offering_id=? and status not in (?,?)";

	/**
	 * Left open after "in (" on purpose; getSubscriptionDetailsByOptionCol appends one placeholder
	 * per id and the closing order by clause.
	 */
	public static final String GET_SUB_BY_OP_COL = "select sd.* from usm_subscription_detail sd, usm_rate_definition rd where rd.item_id=sd.item_id and sd.status <> 0 and sd.id in (";

	/**
	 * The -1 defaults mean "none" for offering, rate plan, item and tiered item; hasTieredItem and
	 * useRateItem test for -1. The catch can only be reached through the setters, and
	 * setCharge(CH_CHARGE) is a value it accepts.
	 */
	public SubscriptionDetails(){
		super(TBL_SUBSCRIPTION_DETAIL);
		try {
			setSubscriptionType (TY_GENERAL_RATE_ITEM);
			setOfferingID (-1);
			setRatePlanID (-1);
			setItemID (-1);
			setStatus(ST_ACTIVE);
			setCharge(CH_CHARGE);
			setInstallments(0);
			setTieredItemID (-1);
			setNumeric1 (0);
			setNumeric2 (0);
		} catch (Exception ex) {

		}
	}

	/**
	 * The row is identified by id alone for loading and saving.
	 */
	public String[] getPrimaryKeys() {
		String[] keys = {SD_ID};
		return keys;
	}

	public boolean isDeleted(){
		return (getStatus() == ST_DELETED);
	}

	public boolean isActive(){
		return (getStatus() == ST_ACTIVE);
	}

	public int getID() { return getInteger(SD_ID); }
	/** Lets the calling object decide whether saving this subscription detail posts an event.
	 **/
	public void setPostEvent(boolean postevent){
		this.postevent = postevent;
	}

	/**
	 * @return boolean postevent
	 */
	public boolean getPostEvent(){
		return postevent;
	}

	/**
	 * Computes isValidCancellationState once per instance and returns that cached answer on every
	 * later call, even when a different user is passed.
	 */
	public boolean getisValidCancellationState(LoggedInUser loggedInUsrObj){
		if(isValidCancelStateDetermined == -1)
		{
			isValidCancelState = isValidCancellationState(loggedInUsrObj);
			isValidCancelStateDetermined = 1;
		}
		return isValidCancelState;
	}

	/** Set/get functions for each field.
	*/
	public void setSubscriptionType (int subscriptionType) {
		put(SD_SUBSCRIPTION_TYPE, subscriptionType);
	}

	public int getSubscriptionType () {
		return getInteger(SD_SUBSCRIPTION_TYPE);
	}

	public void setAccountNo (String accountNo) {
		put(SD_ACCOUNT_NO, accountNo);
	}

	public String getAccountNo () {
		return getString(SD_ACCOUNT_NO);
	}

	public void setAccountLabel(String accountLabel){
		put(SD_ACCOUNT_LABEL, accountLabel);
	}

	public String getAccountLabel() {
		return getString(SD_ACCOUNT_LABEL);
	}

	public void setItemID (int itemID){
		put(SD_ITEM_ID, itemID);
	}

	public int getItemID(){
		return getInteger(SD_ITEM_ID);
	}

	public void setOfferingID (int offeringID){
		put(SD_OFFERING_ID, offeringID);
	}

	public int getOfferingID() {
		return getInteger(SD_OFFERING_ID);
	}

	public void setRatePlanID(int ratePlanID){
		put(SD_RATE_PLAN_ID, ratePlanID);
	}

	public void setRequestID(int requestID){
		put(SD_REQUEST_ID, requestID);
	}

	public void setSDRow(int sdRowID){
		put(SD_ROW, sdRowID);
	}

	public void setGroupID(int groupID){
		put(SD_GROUP_ID, groupID);
	}

	public void setRequestType(int requestType){
		put(SD_REQUEST_TYPE, requestType);
	}

	public int getRatePlanID(){
		return getInteger(SD_RATE_PLAN_ID);
	}

	public void setChargeDate(Date chargeDate){
		put(SD_CHARGE_DATE, chargeDate);
	}

	public Date getChargeDate(){
		return (Date)get(SD_CHARGE_DATE);
	}

	/**
	 * Example: setCharge(CH_TOTAL), that is 2, throws PropertyNotSetException and leaves the
	 * previous charge value in place.
	 */
	public void setCharge(int charge) throws PropertyNotSetException{
		if(charge != CH_CHARGE && charge != CH_DONT_CHARGE)
			throw (new PropertyNotSetException("invalid argument passed to setCharge()"));
		else
			put(SD_CHARGE, charge);
	}

	public int getCharge(){
		return getInteger(SD_CHARGE);
	}

	public void setInstallments(int installments){
		put(SD_INSTALLMENTS, installments);
	}

	public int getInstallments(){
		return getInteger(SD_INSTALLMENTS);
	}

	public String getDomain(){
		return getString(SD_DOMAIN);
	}

	public String getParentDomain(){
		return getString(SD_PARENT_DOMAIN);
	}

	public void setDomain(String domain){
		put(SD_DOMAIN, domain);
	}

	public void setParentDomain(String parentDomain){
		put(SD_PARENT_DOMAIN, parentDomain);
	}

	/**
	 * Accepts any integer without checking it against the ST_ constants, despite the declared
	 * exception.
	 */
	public void setStatus(int status) throws PropertyNotSetException{
			put (SD_STATUS, status);
	}

	public int getStatus(){
		return getInteger(SD_STATUS);
	}

	/**
	 * Stores only the tiered item's id; getTieredItem reloads the rate item from the database when
	 * needed.
	 */
	public void setTieredItem(RateItem tiered) throws InvalidObjectException {
		setTieredItemID (tiered.getItemID());
	}

	public void setTieredItemID (int id) {
		put (SD_TIERED_ITEM_ID, id);
	}

	public void setTieredLastDate (Date lastDate) {
		put (SD_TIERED_LAST_DATE, lastDate);
	}


	public Date  getTieredLastDate() {
		return (Date) get (SD_TIERED_LAST_DATE);
	}


	/**
	 * Tests only for -1, while getTieredItem treats every id at or below 0 as absent, so an id of
	 * 0 counts as present here but loads as null there.
	 */
	public boolean hasTieredItem(){
		return (getTieredItemID() != -1);
	}

	public int getTieredItemID(){
		return getInteger(SD_TIERED_ITEM_ID);
	}

	/**
	 * Loads the tiered rate item from usm_rate_definition in this detail's domain database; a
	 * failure is logged and turned into a null return.
	 */
	public RateItem getTieredItem() {
		try {
			int itemID = getTieredItemID();
			if (itemID <= 0) {
				return null;
			}
			IDataSource db = BillingManager.getBillingDB(getDomain());
			return (RateItem) db.getObject ("usm_rate_definition", itemID);
		} catch (Exception ex) {
			if ( log.isErrorEnabled() ) log.error ("Error getting tiered rate item");
			return null;
		}
	}

	public void setSubscribedDate(Date date){
		put(SD_SUBSCRIBED_DATE, date);
	}

	public Date getSubscribedDate(){
		return (Date)get(SD_SUBSCRIBED_DATE);
	}

	public void setUnsubscribedDate(Date date){
		put(SD_UNSUBSCRIBED_DATE, date);
	}

	public Date getUnsubscribedDate(){
		return (Date)get(SD_UNSUBSCRIBED_DATE);
	}

	public void setLastChargeDate(Date  lastChargeDate){
		put(SD_LAST_CHARGE_DATE, lastChargeDate);
	}

	public Date  getLastChargeDate(){
		return (Date)get(SD_LAST_CHARGE_DATE);
	}

	public void  setCode(String code){
		put(SD_CODE, code);
	}

	public String  getCode(){
		return getString(SD_CODE);
	}

	public void setText1(String text){
		put(SD_TEXT_1, text);
	}

	public String getText1(){
		return getString(SD_TEXT_1);
	}

	public void setText2(String text){
		put(SD_TEXT_2, text);
	}

	public String getText2(){
		return getString(SD_TEXT_2);
	}

	public void setText3(String text){
		put(SD_TEXT_3, text);
	}

	public String getText3(){
		return getString(SD_TEXT_3);
	}

	public void setText4(String text){
		put(SD_TEXT_4, text);
	}

	public String getText4(){
		return getString(SD_TEXT_4);
	}

	public void setText5(String text){
		put(SD_TEXT_5, text);
	}

	public String getText5(){
		return getString(SD_TEXT_5);
	}

	public String getText6(){
		return getString(SD_TEXT_6);
	}

	/**
	 * text_7 is reached from outside only through setLastTiered and getLastTiered.
	 */
	private void setText7(String text){
		put(SD_TEXT_7, text);
	}

	private String getText7(){
		return getString(SD_TEXT_7);
	}

	public void setLastTiered(String lastTiered) {
		setText7(lastTiered);
	}

	public String getLastTiered(){
		return getText7();
	}

	public void setEnum1(int enumVar){
		put(SD_ENUM_1, enumVar);
	}

	public int getEnum1(){
		return getInteger(SD_ENUM_1);
	}

	public void setEnum2(int enumVar){
		put(SD_ENUM_2, enumVar);
	}

	public int getEnum2(){
		return getInteger(SD_ENUM_2);
	}

	public void setEnum4 (int enumVar) {
		put (SD_ENUM_4, enumVar);
	}

	public int getEnum4 () {
		return getInteger (SD_ENUM_4);
	}

	public void setEnum5 (int enumVar) {
		put (SD_ENUM_5, enumVar);
	}

	public int getEnum5 () {
		return getInteger (SD_ENUM_5);
	}

	public void setEnum3(int enumVar){
		put(SD_ENUM_3, enumVar);
	}

	public int getEnum3(){
		return getInteger(SD_ENUM_3);
	}
	public void setNumeric1(double numeric){
		put(SD_NUMERIC_1, numeric);
	}

	public double getNumeric1(){
		return getDouble(SD_NUMERIC_1);
	}

	public void setNumeric2(double numeric){
		put(SD_NUMERIC_2, numeric);
	}

	public double getNumeric2(){
		return getDouble(SD_NUMERIC_2);
	}


	public int getRequestID(){
		return getInteger(SD_REQUEST_ID);
	}
	public int getSDRow(){
		return getInteger(SD_ROW);
	}
	public int getGroupID(){
		return getInteger(SD_GROUP_ID);
	}

	public int getRequestType(){
		return getInteger(SD_REQUEST_TYPE);
	}

	public void setInstanceName(String name){
		put(SD_INSTANCE_NAME, name);
	}

	public String getInstanceName(){
		return getString(SD_INSTANCE_NAME);
	}

	/**
	 * Stored in the field only; save and completeActivity read it from here, so callers set it
	 * before saving.
	 */
	public void setLoggedInUserObject(LoggedInUser loggedInUsrObj){
		this.m_loggedInUsrObj = loggedInUsrObj;
	}

	public LoggedInUser getLoggedInUserObject(){
		return this.m_loggedInUsrObj;
	}

	public void setLoggedInUserID( String userId){
		this.m_loggedInUserID = userId;
	}
	public String getLoggedInUserID() {
		return this.m_loggedInUserID;
	}

	public int getLoggedInUserDevice() {
		return this.loggedInUserDevice;
	}

	/** Sets the device of the logged in user.
	 * @param device device to be set
	 */
	public void setLoggedInUserDevice(int device) {
		this.loggedInUserDevice = device;
	}

	public void setLoggedInUserDomain(String domain){
		this.m_loggedInUserDomain  = domain;
	}


	public String getLoggedInUserDomain(){
		return this.m_loggedInUserDomain;
	}

	public void setLoggedInUserEiamToken(String eiamToken){
		this.m_loggedInUserEiamToken  = eiamToken;
	}

	public String getLoggedInUserEiamToken(){
		return this.m_loggedInUserEiamToken;
	}

	/**
	 * The set is kept by reference, so entries completeActivity adds or removes appear in the
	 * caller's set as well.
	 */
	public void setWFList(HashSet<WorkflowPendingAction> wfList){
		this.m_wfList  = wfList;
	}

	public int getItemType() {return itemtype;}

	public void setItemType(int itemtype) {this.itemtype = itemtype;}

	public HashSet<WorkflowPendingAction> getWFList(){
		return this.m_wfList;
	}

	/*------------------------------------------------------------------------*/
	/* Posts the event for this subscription detail.
	/*------------------------------------------------------------------------*/
	protected void postEvent (String evtType, String evtId, String component, boolean force,
			int dbtype, int newStatus, int oldStatus) {

		// Takes the new and old status as arguments rather than reading them from the row, so save
		// can post an event for an intermediate status before writing the mapped one.
		log.info("postEvent: evtType=" + evtType + "evtId=" + evtId + "component=" + component + "force=" + force + "dbtype=" + dbtype + "newStatus=" + newStatus + "oldStatus=" + oldStatus);
	    if (postevent){
		  // With database type 2, which the log line calls SQL Server, posting moves to a
		  // SubscriptionPostSubmitThread that is handed this instance and the user object; every
		  // other type builds the map and posts in the calling thread.
		  if (2 == dbtype){
		      log.info ("DB Type is SQL Server, using threds to post subscription details");
		      SubscriptionPostSubmitThread spst = new SubscriptionPostSubmitThread (evtType, this, component, force,
		    		  																evtId, m_loggedInUsrObj, newStatus, oldStatus);
		      spst.start();
	    } else {
	    	if (log.isTraceEnabled())
	    		log.trace ("DB Type is NOT SQL Server, NOT using threds to post subscription details");
	    	try {
			        // Form data is always requested here, so cached or freshly queried form JSON
			        // is part of every synchronous event.
			        DBObject newProp = getSubscriptionDetailMap(true); // include form data by default always

		            String subDetId  = Integer.toString(getID());
		
		            // Example: evtType "OBJECT_CHANGED" gives the description "LOGICAL:
		            // OBJECT_CHANGED for usm_subscription_detail".
		            String evtDesc = "LOGICAL: " + evtType + " for " +
		                         TBL_SUBSCRIPTION_DETAIL;
		
		            // The detail id travels as a string key together with the map built above.
		            super.postEvent(subDetId, evtDesc, newProp, evtType, component, force, evtId);
		
		           if ( log.isTraceEnabled() )
		                    log.trace ("Subscription Detail Post Event Done..." );
	    		}
	    		catch(Exception e){
		            // Failures are logged and swallowed, so save goes on even when the event could
		            // not be posted.
		            if ( log.isErrorEnabled() )
		            	log.error ("Exception Posting Subscription Detail Event..",e);
		    	}
	    }
	    }else{
		  log.info("POST EVENT SET TO FALSE. Not posting event in order to improve performance");
	    }
	}
	/*------------------------------------------------------------------------*/
	/* Get the old status of the SD object
	/*------------------------------------------------------------------------*/
	private int getOldStatus() throws Exception{
		// Reads the stored status of this id from the default billing database, bypassing the
		// in-memory value.
		IDataSource db = BillingManager.getBillingDB("");
		Iterator execQry = db.executeQuery("select status from usm_subscription_detail where id=?", Arrays.asList(getID()));
	    DBObject dbObj = null;
	    // -100 marks "no stored row"; eligibleToPostSubscriptionDetailStatus treats that value as
	    // not eligible.
	    int status = -100; /* some bogus default value */

	    if (execQry.hasNext()) {
				dbObj = (DBObject) execQry.next();
				status = dbObj.getInteger("status");
			}
			
	    if (log.isTraceEnabled()){
	    	log.trace ("getOldStatus - old status=" + status );
	    }
	    return status;
	}

	/*------------------------------------------------------------------------*/
	/* Builds the event properties of this subscription detail.
	/*------------------------------------------------------------------------*/
	public DBObject getSubscriptionDetailMap(boolean includeFormData) throws Exception{
		log.info("getSubscriptionDetailMap called" + includeFormData);
		// A request id of -1 marks a detail outside any request; the request columns and the
		// usm_request join are then left out, since the inner join would otherwise drop the row.
		int reqId = getRequestID();
		  // Offering, rate plan and rate definition are inner joins, so if any joined row is
		  // missing the query returns nothing and the method returns null.
		  StringBuilder infoQuery = new StringBuilder(" select sd.*, o.offering_name as offering_name, " +
				"rp.rate_plan_name as rate_plan_name, rd.item_type as rate_item_type, rd.item_text as " +
				"rate_item_name, rd.text_1 as rate_item_text_1, rd.rate_row as rate_item_row, " +
				"rd.rate_col as rate_item_col, rd.external_id as external_id, rd.track_as_asset as track_as_asset, " +
				"rd.text_3 as text_3, o.approval_process as approval_process, o.approval_level as approval_level, " +
				"rd.category as category, rd.category_class as category_class, rd.category_subclass as category_subclass");
		  if (reqId != -1)
		  {
			  infoQuery.append(", req.name as request_name, req.req_by_user_id as req_by_user_id, req.req_for_user_id as req_for_user_id, " +
					  "req.req_for_account_id as req_for_account_id, req.req_by_account_id as req_by_account_id, req.priority as request_priority");
		  }
		  infoQuery.append(" from usm_subscription_detail sd, usm_offering o, usm_rate_plan rp, " +
				"usm_rate_definition rd");
		  if (reqId != -1)
		  {
			  infoQuery.append(", usm_request req");
		  }
		  // The fragment ends in "and", so the optional request condition and the final sd.id
		  // condition must be appended after it in this order.
		  infoQuery.append(" where o.offering_id=sd.offering_id and rp.rate_plan_id=sd.rate_plan_id and rd.item_id=sd.item_id and");
		  if (reqId != -1)
		  {
			 infoQuery.append(" req.request_id=sd.request_id and ");
		  }
		  infoQuery.append(" sd.id=?");
        // Always uses the default billing database, not this detail's domain.
        IDataSource db = BillingManager.getBillingDB("");
        Iterator execQry = db.executeQuery(infoQuery.toString(), Arrays.asList(getID()));
        DBObject dbObj=null;

	    // Without a matching row dbObj stays null and is returned as null; save checks for that
	    // before reading the old status.
	    if (execQry.hasNext()) {
				dbObj = (DBObject) execQry.next();
				// The logged-in user id, session domain and token come from this instance's
				// fields, not from the row.
				dbObj.put(SubscriptionDetails.SD_LOGGED_IN_USER_ID, getLoggedInUserID());
				String loggedInUserDomain = getLoggedInUserDomain(); // this is the domain from the session
				dbObj.put(SubscriptionDetails.SD_LOGGED_IN_USER_DOMAIN, loggedInUserDomain); 
				dbObj.put(SubscriptionDetails.SD_LOGGED_IN_USER_TOKEN, getLoggedInUserEiamToken()); 
				// Each date is rendered to text and re-parsed with the default format in GMT;
				// parseDate appends " 00:00:00" to strings of 11 characters or fewer. The
				// subscribed date is re-parsed without a null check, the other four only when
				// present.
				String cdDateDefaultFormat = CADate.getDefaultFormat();
				CADate subscribedDateObj = dbObj.getDate(SubscriptionDetails.SD_SUBSCRIBED_DATE);
				subscribedDateObj = parseDate(subscribedDateObj.toString(),cdDateDefaultFormat,CADate.GMT);
				dbObj.put(SubscriptionDetails.SD_SUBSCRIBED_DATE,subscribedDateObj);
				CADate unsubscribedDateObj = dbObj.getDate(SubscriptionDetails.SD_UNSUBSCRIBED_DATE);
				if(unsubscribedDateObj != null){
					unsubscribedDateObj = parseDate(unsubscribedDateObj.toString(),cdDateDefaultFormat,CADate.GMT);
					dbObj.put(SubscriptionDetails.SD_UNSUBSCRIBED_DATE,unsubscribedDateObj);
				}
				CADate chargeDateObj = dbObj.getDate(SubscriptionDetails.SD_CHARGE_DATE);
				if(chargeDateObj != null){
					chargeDateObj = parseDate(chargeDateObj.toString(),cdDateDefaultFormat,CADate.GMT);
					dbObj.put(SubscriptionDetails.SD_CHARGE_DATE,chargeDateObj);
				}
				CADate lastChargeDateObj = dbObj.getDate(SubscriptionDetails.SD_LAST_CHARGE_DATE);
				if(lastChargeDateObj != null){
					lastChargeDateObj = parseDate(lastChargeDateObj.toString(),cdDateDefaultFormat,CADate.GMT);
					dbObj.put(SubscriptionDetails.SD_LAST_CHARGE_DATE,lastChargeDateObj);
				}
				CADate tieredLastDateObj = dbObj.getDate(SubscriptionDetails.SD_TIERED_LAST_DATE);
				if(tieredLastDateObj != null){
					tieredLastDateObj = parseDate(tieredLastDateObj.toString(),cdDateDefaultFormat,CADate.GMT);
					dbObj.put(SubscriptionDetails.SD_TIERED_LAST_DATE,tieredLastDateObj);
				}
				dbObj.put(SubscriptionDetails.EVT_VAR_COMPL_RPA_BY_USR, m_completedReqPendActUser);

                // When send_self_email is off for the session domain, the completing user is taken
                // out of the completed list before it goes into the map.
                BillingConfig config = new BillingConfig();
                if( m_completedReqPendActList != null && m_completedReqPendActList.length() > 0 &&
                   !config.isCatalogConfigurationEnabled(loggedInUserDomain, "request", "send_self_email") ) {
                    // when customers don't want self-email then strip out the logged in user if present in list
                    m_completedReqPendActList = Util.removeString(m_completedReqPendActList, m_completedReqPendActUser, ',');
                }
                dbObj.put(SubscriptionDetails.EVT_VAR_COMPL_RPA_USRS_OR_GRPS, m_completedReqPendActList);
				// The login device in this map is always 0.
				dbObj.put(SubscriptionDetails.LOGIN_DEVICE, 0);

				// Finds the service option owning this rate plan and item; the id goes into the
				// map even when no option is found.
				int serviceOptionId = ServiceOptionHelper.findServiceOptionIdByRPItemID(db,getRatePlanID(), getItemID());
       		 	dbObj.put(SubscriptionDetails.SERVICE_OPTION_ID, serviceOptionId);
       			if( serviceOptionId > -1){
					
					ServiceOption.Dao dao = db.buildDao(ServiceOption.Dao.class);
					
					// The option cache maps an option id to its local_actions_only value as a
					// decimal string; on a miss the value is read through the DAO, defaulting to
					// 0, and cached. Entries stay until removeOptionDataFromCache.
					String optionvalue = getCachedOptionData((Integer.toString(serviceOptionId)));
					int local = -1;
					if(optionvalue == null) {
				   	 	IDataObject uselocal = dao.findLocalPolicyUsageById(serviceOptionId);
        				local = uselocal.getInteger("local_actions_only",0);
					cacheOptionData((Integer.toString(serviceOptionId)),(Integer.toString(local)));
					if(log.isTraceEnabled()){
						log.trace("************ Option data NOT found in cache: Local=" + local);
					}
					}else{
						if(log.isTraceEnabled()){
							log.trace("************ Option data found in cache ");
						}
						local = Integer.parseInt(optionvalue);
						if(log.isTraceEnabled()){
							log.trace("************ Option data found in cache: Local=" + local);
						}
					}
			        // Example: local 0 or 2 gives true, local 1 gives false. The same rule, as 1
			        // or 0, is used by appendServiceOptionDetailsToEventProps.
			        dbObj.put(SubscriptionDetails.IS_LOCAL, local==0||local==2);
		        } else {
				// Without a service option the flag is the integer 1 rather than a boolean.
				dbObj.put(SubscriptionDetails.IS_LOCAL, 1);
		        }

				// Reset first so the key is present even when form data is not requested or the
				// item is not a form item.
				dbObj.put("form_data_sd", null);
				if(includeFormData  == true ) {
					log.info("***************** includeFormData Set to YES ****************");
					int sd_id_int = ((Integer)(dbObj.getInteger(SubscriptionDetails.SD_ID))).intValue();
					String sd_id_str = Integer.toString(sd_id_int);
					JSONWriter jsonWriter = new JSONWriter();
					// Holds form data of every form detail in the same row, keyed by detail id; an
					// empty map gives null, and the key is only written for column 0.
					if(dbObj.get("rate_item_col") != null && dbObj.getInteger("rate_item_col") == 0 ) { // only need to send form data for 0th column because form data is for the subscription as a whole
          				Map<String, List<Map<String, String>>> formDataForSubscriptionRow = getSubscriptionRowRelatedFormDataMap(db, sd_id_int);
          				if(formDataForSubscriptionRow.size() != 0){
        					dbObj.put("form_data_sd_row", jsonWriter.toJson(formDataForSubscriptionRow));
          				}else{
          					dbObj.put("form_data_sd_row", null);
          				}
          			}
					if(dbObj.get("rate_item_type") != null && dbObj.getInteger("rate_item_type") == 14 ) { // send form data for all those rate items who are of the form type
						// Keyed by this detail's id as a string; a cached value is reused until
						// removeFormDataFromCache evicts it, so changed form rows are not seen
						// before that.
						String formdata = getCachedFormData(sd_id_str);
						// Only non-empty results are cached, so a form item without saved fields
						// is queried again on every call.
						if(formdata == null ){
							if(log.isTraceEnabled()){ log.trace("form_data_sd Not Found in Cache, building fresh"); }
							List<Map<String, String>> formDataForSubscriptionDetail = getSubscriptionRelatedFormData(db, sd_id_int);
          					if(formDataForSubscriptionDetail.size() != 0){
								formdata = jsonWriter.toJson(formDataForSubscriptionDetail);
								dbObj.put("form_data_sd", formdata);
								cacheFormData(sd_id_str,formdata);
          					}else{
	 							dbObj.put("form_data_sd", null);
          					}
          				}else{
	 							dbObj.put("form_data_sd", formdata);
          						if(log.isTraceEnabled()){ log.trace("form_data_sd FOund in Cache, returning"); }
          				}
          			}
				}
		}
        execQry = null;
		return dbObj;
	}

	/**
	 * Convenience method for querying the data structure for the cached form data
	 * @return Cache cache
	 */
	private Cache getFormDataCache(){
		// The static initializer normally creates the cache; this recreates it only if the field
		// is null.
		if(formCache == null ){
			if(log.isTraceEnabled()){log.trace("Initializing form data cache");}
			formCache = new SystemCacheManager().getCache("form.data.cache");
		}
		return formCache;
	}

	/**
	 * Convenience method for querying the cached form data with a key
	 * @return the cached form data, or null
	 */
	public String getCachedFormData(String sd_id){
		// Returns null on a miss; getSubscriptionDetailMap then queries the form rows and caches
		// the result.
		if(log.isTraceEnabled()){log.trace("Seeking Form Data from Cache" + sd_id);}
		Cache formDataCache = getFormDataCache();
		return (String)formDataCache.get(sd_id);
	}

	/**
	 * Convenience method for caching the form data with a key
	 */
	public void cacheFormData(String sd_id, String formdata){
		// Overwrites any entry already held for the same detail id.
		if(log.isTraceEnabled()){log.trace("Start Caching Form Data of SD ID:"+ sd_id);}
		Cache formCache = getFormDataCache();
		formCache.put(sd_id,formdata );
		if(log.isTraceEnabled()){log.trace("End Cached Form Data of SD ID:"+ sd_id);}
	}

	/**
	 * Callers that change a detail's form rows evict its entry here so the next event carries
	 * fresh data.
	 */
	public void removeFormDataFromCache(String sd_id){
		if(log.isTraceEnabled()){log.trace("Removing from Cache Form Data of SD ID:"+ sd_id);}
		Cache formCache = getFormDataCache();
		formCache.remove(sd_id);
	}

     	/**
     	 * Same lazy re-creation as the form cache, for the service option cache.
     	 */
     	private Cache getOptionDataCache(){
		if(optionCache == null ){
			if(log.isTraceEnabled()){
				log.trace("Initializing option cache");}
			optionCache = new SystemCacheManager().getCache("serviceoption.cache");
		}
		return optionCache;
	}

	/**
	 * Convenience method for querying the cached service option data with a key
	 * @return the cached service option data, or null
	 */
	public String getCachedOptionData(String serviceoption_id){
		// Returns null on a miss; the stored value is the local_actions_only number as text.
		if(log.isTraceEnabled()){
			log.trace("Seeking option Data from Cache" + serviceoption_id);}
		Cache optionCache = getOptionDataCache();
		return (String)optionCache.get(serviceoption_id);
	}

	/**
	 * Convenience method for caching the service option data with a key
	 */
	public void cacheOptionData(String serviceoption_id, String optiondata){
		if(log.isTraceEnabled()){
			log.trace("Start Caching Service Optioin data for ID:"+ serviceoption_id);}
		Cache optionCache = getOptionDataCache();
		optionCache.put(serviceoption_id,optiondata );
		if(log.isTraceEnabled()){
			log.trace("End Caching Service Optioin data for ID:"+ serviceoption_id);}
	}
	/**
	 * Evicts one option's cached local_actions_only value.
	 */
	public void removeOptionDataFromCache(String serviceoption_id){
		if(log.isTraceEnabled()){
			log.trace("Removing from Cache Service Option data for ID:"+ serviceoption_id);}
		Cache optionCache = getOptionDataCache();
		optionCache.remove(serviceoption_id);
	}
	
	/*------------------------------------------------------------------------*/
	/* Checks whether the subscription detail status is to be posted after save
	/*------------------------------------------------------------------------*/
	private boolean eligibleToPostSubscriptionDetailStatus() throws Exception{
		// True for a detail that is still new or whose status changed.
		boolean eligibility = false;
		// For a stored row the status in the database is compared with the in-memory one, so this
		// must run before the new status is written; a missing row (-100) yields false.
		if(!isNew()) {
			int oldStatus = getOldStatus();
			if(oldStatus != -100) {
				if ( oldStatus == getStatus() ) {
					if(log.isTraceEnabled()){
						log.trace ("EASTER EGG oldStatus=" + oldStatus +
								" Same as new status");
					}										
					eligibility = false;
				} else {
					eligibility = true;
				}
			}
		} else {
			// Subscription Detail is new
			eligibility = true;
		}
		return eligibility;
	}
	
	/*------------------------------------------------------------------------*/
	/* Posts subscription detail status
	/*------------------------------------------------------------------------*/
	private void postSubscriptionDetailStatus() throws Exception{
		// Publishes only when OfferingSLA returns entries for this offering and item; otherwise
		// nothing is sent.
		Vector<Object> vec = OfferingSLA.getOfferingSLA(getOfferingID(), getItemID());
		if(vec != null && vec.size() > 0) {
			BytesMessage msg = EventUtil.getGlobalMapMessage();
			// When no message can be obtained nothing is published, but the debug line below is
			// still written.
			if(msg != null) {
				msg.setStringProperty("service", "REQUEST_SLA_ACTION");
				msg.setIntProperty("request_id", getRequestID());
				msg.setIntProperty("offering_id", getOfferingID());
				msg.setIntProperty("subscription_detail_id", getID());
				msg.setIntProperty("item_id", getItemID());
				msg.setIntProperty("status", getStatus());
				msg.setIntProperty("event_save_level",
						SaveLevel.NO_DETAILS.value());
				msg.setStringProperty(
						"jmsclient",
						EventManager.getJmsClientId());
				// The same message goes out through both the global and the regular publisher.
				EventUtil.publishGlobalMessage(msg);
				EventUtil.publishMessage(msg);
			}
			if(log.isDebugEnabled()) {
				log.debug("\n\tSubscriptionDetail.postSubscriptionDetailStatus..." +
						"Post Message:\n\t\trequest_id=" + getRequestID() + 
						",\toffering_id=" + getOfferingID() + 
						",\tsubscription_detail_id=" + getID() +
						",\titem_id=" + getItemID() + 
						",\tstatus=" + getStatus());
			}
		}
	}
	
	/*------------------------------------------------------------------------*/
	/* Save is passed through to the base object, after which event posting
	   is performed.
	/*------------------------------------------------------------------------*/
	public void save() throws Exception {
	    // A null iterator makes the completion helpers fetch pending actions from the database
	    // themselves.
	    save (null);
	}
	
	/**
	 * Order matters: pending actions are completed and the status possibly rolled back before the
	 * row is written, the mapped status is written after it, history is recorded, all writes are
	 * committed together, and only then is the final event posted.
	 */
	public void save(Iterator<?> pendingActionsItr) throws Exception {
		
		// Uses the database of this detail's domain for every write made by this method.
		IDataSource db = BillingManager.getBillingDB(getDomain());
		String eType = "";
		String eId = "";	
		// Stays -1 for new rows and for existing rows whose joined lookup found nothing.
		int oldStatus = -1;
		int currentStatus = getStatus();
		boolean addMeteringServiceConfig = false;
		boolean cancelServiceConfig = false;
		if(isNew()) {
			// A new detail starts its tiered date at its last charge date.
			setTieredLastDate(getLastChargeDate());
			eType = "OBJECT_CREATED";
			eId =  "BILL_SUBSCRIPTION_CREATE";
		} else {
		    // Requires additional info to be retrieved to get old status values
		    m_oldProp = getSubscriptionDetailMap(false);
		    // m_oldProp is the stored row as it is before this save, so its status becomes
		    // oldStatus.
		    if(m_oldProp != null) {
				oldStatus = m_oldProp.getInteger(SD_STATUS);	
				if(log.isTraceEnabled()) {
					log.trace("m_oldProp: " + m_oldProp.toString());
				}
		    }						
			// Deletion is a status of 0 on a row that is still written, not a removal of the row.
			if(currentStatus == ST_DELETED) {
				//Deleting
				if ( log.isTraceEnabled() )
					log.trace ("Deleting Subscription/Line Item.." );
				eType = "OBJECT_DELETED";
				eId =  "BILL_SUBSCRIPTION_DELETE";			
			} else {
				if ( log.isTraceEnabled() )
					log.trace ("Modifying Subscription/Line Item.." );
				eType = "OBJECT_CHANGED";
				eId =  "BILL_SUBSCRIPTION_CHANGE";
			}
		}
		// The tenant decides below whether discrete request handling and request status mapping
		// apply.
		Tenant sdTenant = TenantHelper.getTenant(getDomain());
		
		// For general adjustments this whole block is skipped, so the method writes no row for
		// them and only posts the final event.
		if(getSubscriptionType() != SubscriptionDetails.TY_GENERAL_ADJUSTMENT){
			// Loaded once and kept in the ri field; the code below calls it without a null check.
			RateItem riObj = getRateItem();
			
			int requestId = getRequestID();
			
			if(requestId != -1) {	
				int colID = riObj.getCol();
				int sdRow = getSDRow();
				// Whether pending actions may be completed depends on the rate column and on the
				// old and new status.
				if (RequestPendingAction.isCompletePendingActionAllowed(colID, oldStatus, currentStatus)) {
					boolean allActionsComplete = true;

					// Discrete requests complete actions of this item; otherwise only the detail
					// in sd_row 1 completes offering-level actions, and only when the offering's
					// approval process is not 0. Example: a detail in sd_row 2 leaves
					// allActionsComplete true.
					if(DiscreteRequest.isDiscreteRequestAllowed(sdTenant, currentStatus)){
		        		Offerings offrObj = ServiceOfferingHelper.getOffering(getOfferingID()); 			
		        		int approvalProcess = offrObj.getApprovalProcess();
		        		allActionsComplete = completeRequestItemPendingAction(getLoggedInUserObject(),approvalProcess, pendingActionsItr);

		        	} else {
		        		if(sdRow == 1) {
		        			Offerings offrObj = ServiceOfferingHelper.getOffering(getOfferingID()); 			
		        			int approvalProcess = offrObj.getApprovalProcess();		        		  
			        	  	if(approvalProcess!=0)
			        	  		allActionsComplete = completeOfferingPendingAction(getLoggedInUserObject(), approvalProcess, pendingActionsItr);
		        		} 
		        	}
		        	/* The pending actions are completed. If not all of them are complete,
		        	   the subscription detail keeps its old status. */
	        		  List<String> diffWfTypes	= new ArrayList<String>();
	        		  // Three workflow type values as strings; each one found among the request's
	        		  // workflow instances is removed.
	        		  diffWfTypes.add(String.valueOf(2));
	        		  diffWfTypes.add(String.valueOf(3));
	        		  diffWfTypes.add(String.valueOf(1));
				  
                    boolean diffWfTypesEnabled = false;
	                Iterator<?> objWFInsts = null;
	                try { 
	                    // -1 is passed as the second argument; a lookup failure is logged and
	                    // leaves the list unchanged.
	                    objWFInsts = ObjectWorkflowInstance.getObjectWorkflowInstancesForWFTypeWithOnlyRequestId(requestId,-1);
	                    while(objWFInsts.hasNext()){
	                        ObjectWorkflowInstance reqWFInst = (ObjectWorkflowInstance) objWFInsts.next();
	                        if(diffWfTypes.contains(String.valueOf(reqWFInst.getWFType()))){
	                            diffWfTypes.remove(String.valueOf(reqWFInst.getWFType()));
	                        }
	                    }
	                } catch(Exception e2) {
	                    if ( log.isErrorEnabled() )
	                        log.error ("Exception occured while retrieving the groups", e2);
	                }
	                // True when at least two of the three types were found among the instances.
	                if(diffWfTypes.size() < 2) {
	                    diffWfTypesEnabled = true;
	                }
	                // If some actions remain, the status goes back to the stored one, so a
	                // requested change, for example to ST_FULFILLED, waits until every action is
	                // done.
	                if(!allActionsComplete) {
	                    // set it to the old status.
	                    setStatus(oldStatus);
	                    currentStatus = oldStatus;
	                }
		
				} else if(currentStatus == ST_CANCELLED || currentStatus == ST_FULFILLMENT_CANCELLED){
					// Cancelling ends both item-level and request-level pending actions for this
					// request, item, offering and group.
					RequestPendingAction.terminateItemLevelPendingActions(getLoggedInUserObject(), getRequestID(), getID(), getGroupID());
					RequestPendingAction.terminateRequestLevelPendingActions(getLoggedInUserObject(), getRequestID(), getOfferingID(), getGroupID());
				}				
			}
			// Used below to pick form rate items, whose transitions into and out of ACTIVE get
			// extra handling.
			int rateItemType = riObj.getItemType();
			// Only transitions into ACTIVE enter this branch; a save that keeps ACTIVE does not.
			if ((oldStatus != currentStatus) && (currentStatus == SubscriptionDetails.ST_ACTIVE)){
				if ( log.isTraceEnabled()){
					log.trace ("subscription should not be charged untill the subscription goes active");
					log.trace ("old state:" + oldStatus);
					log.trace ("new state:" + currentStatus);
				}
				// A request item whose old status is ST_RESOURCE_ASSIGNED, or a requestless one
				// whose old status is ST_PENDING_RESOURCE_ASSIGNMENT, is skipped. Example: a
				// requestless type 4 item moving from INACTIVE to ACTIVE is flagged for metering.
				if ((rateItemType == SubscriptionDetails.TY_FORM_RATE_ITEM || rateItemType == SubscriptionDetails.TY_NEW_FORM_RATE_ITEM ) && 
						((requestId == -1 && oldStatus != ST_PENDING_RESOURCE_ASSIGNMENT) || 
								(requestId != -1 && oldStatus != ST_RESOURCE_ASSIGNED ))){ // app/agmt items with pending resource assignment status can be safely skipped when setting, should not do anything with them
					if ( log.isTraceEnabled()){
						log.trace("Subscription is of type application/agreement and old status is not " + oldStatus);
					}
					addMeteringServiceConfig = true;

					if(rateItemType == SubscriptionDetails.TY_NEW_FORM_RATE_ITEM) {
						// A type 5 request item not yet in ST_PENDING_RESOURCE_ASSIGNMENT is
						// written with that status; the local currentStatus keeps the value
						// ACTIVE.
						if (oldStatus != SubscriptionDetails.ST_PENDING_RESOURCE_ASSIGNMENT  && requestId != -1) {
							setStatus(SubscriptionDetails.ST_PENDING_RESOURCE_ASSIGNMENT);
						} else {
							setStatus(SubscriptionDetails.ST_ACTIVE);
						}
					}
				}
			} else {
				
				
				if ( log.isTraceEnabled()){
					log.trace ("old state = new state and/or new state!= Active ");
					log.trace ("old state:" + oldStatus);
					log.trace ("new state:" + currentStatus);
				}
			}			

			// A form item leaving ACTIVE or ST_PENDING_RESOURCE_ASSIGNMENT for DELETED or INACTIVE
			// sets this flag, which is only traced further down.
			if((rateItemType == SubscriptionDetails.TY_FORM_RATE_ITEM || rateItemType == SubscriptionDetails.TY_NEW_FORM_RATE_ITEM ) && oldStatus!=currentStatus && 
					(oldStatus == SubscriptionDetails.ST_PENDING_RESOURCE_ASSIGNMENT || oldStatus == SubscriptionDetails.ST_ACTIVE ) && 
							(currentStatus == SubscriptionDetails.ST_DELETED || currentStatus == SubscriptionDetails.ST_INACTIVE)){
					cancelServiceConfig = true;

			}
			
			// The SLA message carries the status as it is in memory at this point, before the row
			// is written.
			postSubscriptionDetailStatus();
			db.save(this);
			
			// Example: saving with ST_FULFILLED writes 2000, posts an event for 2000, then
			// saveNewStatus writes ACTIVE; afterwards oldStatus is 2000 and currentStatus is 2, so
			// history and the final event describe that step.
			int newStatus = getNewStatus(sdTenant, currentStatus);
			if(newStatus != currentStatus){
				postEvent(eType, eId,  "LOGICAL", false, db.getType(), currentStatus, oldStatus);
				// saveNewStatus takes its own snapshot and writes the row again inside the same
				// uncommitted work.
				saveNewStatus(newStatus);
				oldStatus = currentStatus;
				currentStatus = newStatus;
			} else {
				// Realigns the in-memory status with the local variable when no mapping applied.
				setStatus(currentStatus);
			}
			int reqid = getRequestID();
			// History is kept only for request items in rate column 0 and only when the status
			// really changed.
			if (reqid!=-1 && oldStatus != currentStatus && riObj.getCol()==0){
				CADate today = CADate.getGMT();
				Request request = Request.getRequest (reqid);
				if(request != null){
					RequestStatus rs = new RequestStatus();
					// The field defaults to an empty string, so the branch with no user runs only
					// when the id was explicitly set to null.
					if(getLoggedInUserID() != null){
				    	//reqId only case
				    	rs.saveRequestItemStatus(request.getRequestID(), getStatus(), oldStatus, today, 
				    			getLoggedInUserID(), getLoggedInUserDevice(), getID());
				    }else{
				    	//accountID case. loggedinuser and device are default to null and -1
				    	rs.saveRequestItemStatus(request.getRequestID(), getStatus(), oldStatus, today, null, -1, getID());
				    }
				}
			}

			if(addMeteringServiceConfig){
				// Type 4 items without the data collector get a second SLA message and a second
				// write; type 5 items coming from ST_PENDING_RESOURCE_ASSIGNMENT get an agreement
				// added.
				if(rateItemType == SubscriptionDetails.TY_FORM_RATE_ITEM) {
					ApplicationRateItem ari = (ApplicationRateItem)riObj;
					boolean isUsingDataCollector = ari.isUsingDataCollector();
					if(isUsingDataCollector == false) {
						postSubscriptionDetailStatus();
						db.save(this);
					}
				} else if (rateItemType == SubscriptionDetails.TY_NEW_FORM_RATE_ITEM ) {
	            	if (oldStatus == SubscriptionDetails.ST_PENDING_RESOURCE_ASSIGNMENT){
	                	ServiceOptionElementHelper.addAgreement(db, this);
	            	}
				}
				
			}
			// One commit covers the row writes, the mapped status and the history record made
			// above.
			db.commit();
			
			if(cancelServiceConfig) {
		
				if(log.isTraceEnabled()){
					log.trace("cancelServiceConfig is TRUE...");
				}	
			}
		}

		// Posted for every save, adjustments included, with the statuses left after mapping.
		try {
	  		postEvent(eType, eId,  "LOGICAL", false, db.getType(), currentStatus, oldStatus);
	  	}catch (Exception e) {
			if ( log.isErrorEnabled() )
				log.error ("SDET0000",e);
			// The failure is rethrown as a new Exception that carries only the message text.
			throw new Exception (e.getMessage());
		} catch (Throwable t) {
			throw new Exception (t.getMessage());
		}
		
		if(log.isTraceEnabled())
			log.trace("Done Saving SD object: " + getID());
	}

	/**
	 * True only for non-adjustment rows that name a rate item, that is, whose item id is not -1.
	 */
	private boolean useRateItem() {
		if (getSubscriptionType() != TY_GENERAL_ADJUSTMENT)
			return (getInteger(SD_ITEM_ID) != -1);
		return false;
	}
	public static Vector querySubscribedOfferings(String accountNo) throws Exception{
	      // Binds ACTIVE and PENDING_RESOURCE_ASSIGNMENT plus the custom range, and returns full
	      // offering rows in a Vector read from the default billing database.
	      List<Object> subs = Arrays.asList(accountNo, ST_ACTIVE, ST_PENDING_RESOURCE_ASSIGNMENT,
	    		  ST_CUSTOM_START, ST_CUSTOM_END);
	      IDataSource db = BillingManager.getBillingDB("");
	      Vector list = new Vector();
	     Iterator i = db.queryObjects("usm_offering", GET_SUBSCRIBED_OFFERINGS, subs);
	     while(i.hasNext()){
		 list.addElement(i.next());
	     }
	     return list;
	}

        /**
         * Retrieve offering id, request id and status of the account's
         * non-deleted subscriptions that are not unsubscribed.
         */
        public static Iterator getSubscribedOfferingsByAccountID(IDataSource db, String accountNo) throws Exception{
        	// Distinct over offering, request and status, so one offering can come back once per
        	// combination.
        	StringBuffer sql = new StringBuffer("SELECT DISTINCT offering_id, request_id, status FROM ");
		sql.append(SubscriptionDetails.TBL_SUBSCRIPTION_DETAIL);
		sql.append(" WHERE ").append(SubscriptionDetails.SD_ACCOUNT_NO).append("=?");
		sql.append(" AND ").append(SubscriptionDetails.SD_OFFERING_ID).append(" != -1");
        	// Deleted rows and rows with an unsubscribed date are left out.
        	sql.append(" AND " ).append(SubscriptionDetails.SD_STATUS).append(" <> ").append(ST_DELETED);
                // Does not show any cancelled or unsubscribed subscription
	        sql.append(" AND ").append(SubscriptionDetails.SD_UNSUBSCRIBED_DATE).append(" is null ");
		return db.queryObjects(SubscriptionDetails.TBL_SUBSCRIPTION_DETAIL, sql.toString(), Arrays.asList(new Object[]{accountNo}));
	    }
	    
        /**
         * Retrieve the offerings that have been requested for this account.
         */
        public static Iterator<?> getRequestedOfferingsByAccountID(IDataSource db, String accountNo) throws Exception{
            // No status or date filter, so deleted and unsubscribed request rows are included.
            StringBuffer sql = new StringBuffer("SELECT DISTINCT offering_id, request_id, status FROM ");
		sql.append(SubscriptionDetails.TBL_SUBSCRIPTION_DETAIL);
        sql.append(" WHERE ").append(SubscriptionDetails.SD_ACCOUNT_NO).append("=?").append(" and ").append(
        		SubscriptionDetails.SD_REQUEST_ID).append(" is not null ");
		return db.queryObjects(SubscriptionDetails.TBL_SUBSCRIPTION_DETAIL, sql.toString(), Arrays.asList(new Object[]{accountNo}));
	    }

    	/**
    	 * Checks to see if an account has a subscription for a particular offering.
    	 * @param accountNo Account ID
    	 * @param offeringID Offering ID
    	 * @return true if account is subscribed to the offering
    	 */
	    public static boolean isAccountSubscribedToOffering(IDataSource db, String accountNo, int offeringID) throws Exception {
         	// Same filters as getSubscribedOfferingsByAccountID with one offering; the first row
         	// found decides the answer.
         	StringBuffer sql = new StringBuffer("SELECT DISTINCT offering_id, request_id, status FROM ");
		sql.append(SubscriptionDetails.TBL_SUBSCRIPTION_DETAIL);
		sql.append(" WHERE ").append(SubscriptionDetails.SD_ACCOUNT_NO).append("= ?");
		sql.append(" AND ").append(SubscriptionDetails.SD_OFFERING_ID).append(" = ?");
		sql.append(" AND " ).append(SubscriptionDetails.SD_STATUS).append(" <> ").append(ST_DELETED);
		sql.append(" AND ").append(SubscriptionDetails.SD_UNSUBSCRIBED_DATE).append(" is null ");
		Iterator itrSdObj = db.queryObjects(SubscriptionDetails.TBL_SUBSCRIPTION_DETAIL,
			sql.toString(), Arrays.asList(new Object[]{accountNo, offeringID}));
		if(itrSdObj.hasNext())
		   return true;
		return false;
	    }

	    /**
	     * Selects uncharged general adjustments with status ACTIVE to INACTIVE inclusive and
	     * enum_1 not -1, from the account's domain database.
	     */
	    public static Vector queryAdjustmentSubscription(BillingAccount billingAccount) throws Exception{
		 	StringBuffer sql = new StringBuffer();
		sql.append("select sd.* from  ");
		sql.append(SubscriptionDetails.TBL_SUBSCRIPTION_DETAIL).append(" sd");
		sql.append(" where account_no=?");
                sql.append(" AND charge=0");
		sql.append(" AND ( sd.status between ").append(ST_ACTIVE).append(" and ").append(ST_INACTIVE);
		sql.append(" ) AND sd.subscription_type=").append(TY_GENERAL_ADJUSTMENT);
		sql.append(" AND sd.enum_1!=-1");
                Vector newSD = new Vector();
		IDataSource db = BillingManager.getBillingDB(billingAccount.getDomain());
		Iterator iter = db.queryObjects(SubscriptionDetails.TBL_SUBSCRIPTION_DETAIL, sql.toString(),
				Arrays.asList(new Object[]{billingAccount.getAccountNo()}));
		    while(iter.hasNext()){
			SubscriptionDetails sd = (SubscriptionDetails)iter.next();
			newSD.addElement(sd);
		    }
		return newSD;
	    }
	    
	/**
	 * @return the status history of this request item followed by its pending action history;
	 * see getRequestStatus for the keys of the Hashtable elements.
	 */
	public List getStatusHistory(LoggedInUser loggedInUsrObj) throws Exception {		
    	// Relies on getRequestStatus building a LinkedList for the cast.
    	return (LinkedList)getRequestStatus(loggedInUsrObj);		
	}
	
	/**
	 * For Request+Line Item status history.
	 * @param loggedInUsrObj 
	 * @return a Lits of Hashtable whose keys (and respective data types) are:<br> 
	 * &nbsp;&nbsp;		1. "" 			 - String "status_history"<br> 
	 * &nbsp;&nbsp;		2. "timestamp" 	 - CADate Obj<br>
	 * &nbsp;&nbsp;		3. "status" 	 - String<br>
	 * &nbsp;&nbsp;		4. "order"       - String (used to order the List)<br>
	 * &nbsp;&nbsp;		5. "modified_by" - String<br>
	 * &nbsp;&nbsp;		6. "user_cn"     - String<br> 
	 * if this is the current status, then a seventh key-value:<br>
	 * &nbsp;&nbsp;		7. "current_status" - String
	 * @throws Exception
	 */
	private List getRequestStatus(LoggedInUser loggedInUsrObj) throws Exception {
		// The detail and request ids are ints concatenated into the SQL, not bound parameters.
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		
		LinkedList lnkListStatusHistory = new LinkedList();
		
		StringBuffer bufSQL = new StringBuffer();
		bufSQL.append("select user_id as modified_by, status_date as timestamp, status from " + TBL_REQUEST_STATUS + " ");
		bufSQL.append(" where request_id = " + Integer.toString(getRequestID()) + " and "+SubscriptionDetails.SD_SUBSCRIPTION_DETAIL_ID+" = " + Integer.toString(getID()));
		// Database type 1 filters out null user ids and the other types filter empty strings, so
		// rows without a user are skipped.
		if ( db.getType() == 1 )
			bufSQL.append(" and user_id IS NOT NULL order by request_status_id asc");
		else
			bufSQL.append(" and user_id != '' order by request_status_id asc");
				
		Iterator iterHistory = db.executeQuery(bufSQL.toString());
		bufSQL = null;

		CADate dateObjInGMT = null; 
		String timeStampGMT = "";
		String status = "";
		String userId = "";
		int i=0;
		// Each row is put at the head, so the list ends newest first. Example: rows A, B, C give
		// C(order 2), B(1), A(0), and then the current status entry taken from C is put ahead of
		// all three.
		while (iterHistory.hasNext()){
    		User modified_by_Obj = null;
			DBObject dbObj = (DBObject) iterHistory.next();
    		Hashtable statusHistoryHT = new Hashtable();
    		statusHistoryHT.put("", "status_history");    		
    		timeStampGMT = dbObj.getString("timestamp");
    		// The timestamp string is parsed with the fixed pattern MM/dd/yyyy HH:mm:ss in GMT.
    		dateObjInGMT = new CADate(timeStampGMT, "MM/dd/yyyy HH:mm:ss", CADate.GMT);//SimpleDateFormat, not the usual one used.
    		statusHistoryHT.put("timestamp", dateObjInGMT);
    		status = dbObj.getString("status");
    		statusHistoryHT.put("status", status);
			userId = dbObj.getString("modified_by");
			statusHistoryHT.put("modified_by", userId);
			// The user must resolve to an object, since its common name is read without a check.
			modified_by_Obj = ContactHelper.getUser(userId);
    		statusHistoryHT.put("user_cn", modified_by_Obj.getCommonName());
    		statusHistoryHT.put("order", Integer.toString(i));
    		lnkListStatusHistory.addFirst(statusHistoryHT);
    		statusHistoryHT = null;
    		// If this is the LAST (i.e., highest order no.) iteration, then add the 
    		//	current STATUS to the history list...
    		if (iterHistory.hasNext() == false) {
    			// Added only after the last row, so a detail with no history gets no
    			// current_status entry.
    			Hashtable currentStatusHistoryHT = new Hashtable(); 
    			currentStatusHistoryHT.put("", "status_history");    		
    			currentStatusHistoryHT.put("current_status", status);
    			lnkListStatusHistory.addFirst(currentStatusHistoryHT);
    			currentStatusHistoryHT = null;
    		}
    		i++;
		}
		
		// add the pending action history
		lnkListStatusHistory = (LinkedList) getLineItemRequestPendingActionHist(lnkListStatusHistory);
		// The list also holds the pending action history merged in by
		// getLineItemRequestPendingActionHist.
		return lnkListStatusHistory;
	}
	
	/**
	 * The list is passed by reference and filled in place by Request.buildPAStatusHistory, then
	 * returned.
	 */
	private List<Map<String, Object>> getLineItemRequestPendingActionHist(LinkedList<Map<String, Object>> lnkListStatusHistory) throws Exception {

	    IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());

	    Iterator<IDataObject> iterHistory = db.executeQuery(SubscriptionDetails.GET_RPA_HIST_SQL,
	        getRequestID(), getOfferingID(), getID());

	    // History rows come from GET_RPA_HIST_SQL for this request, its offering and this detail.
	    Request.buildPAStatusHistory(lnkListStatusHistory, iterHistory);

	    return lnkListStatusHistory;

	}
	
	/**
	 * Groups the account's rate items of types 3, 4 and 5 with enum_1 from 0 to 3 by rate row,
	 * plan and offering. When no item of a group is charged, every charged detail in that rate
	 * row, plan, offering and account is set to charge 0, whatever its item type.
	 */
	public static void updateChargeableItems(BillingAccount billingAccount) throws Exception{
		// Sets the charge field to zero for the rate items of a rate group whose charge sum is zero.
		StringBuffer sql = new StringBuffer("select sum(sd.charge) as charge,");
		sql.append(" rd.rate_row as rd_row, sd.rate_plan_id, sd.offering_id, sd.account_no from ");
		sql.append("usm_rate_definition").append(" rd, ");
		sql.append(TBL_SUBSCRIPTION_DETAIL).append(" sd ");
		sql.append(" where rd.item_id=sd.item_id and account_no=?");
		sql.append(" and rd.item_type in (3,4,5) and rd.enum_1 in (0,1,2,3)");
		sql.append(" group by rd.rate_row, sd.rate_plan_id, sd.offering_id, sd.account_no ");
		IDataSource db = BillingManager.getBillingDB(billingAccount.getDomain());
		Iterator iter = db.executeQuery(sql.toString(), Arrays.asList(new Object[]{billingAccount.getAccountNo()}));
		while(iter.hasNext()){
			DBObject obj = (DBObject) iter.next();
			if(obj.getInteger("charge") == 0){
				// The buffer is reused for the update after the select's text was already handed
				// to the query.
				sql.setLength(0);
				sql.append("update ").append(TBL_SUBSCRIPTION_DETAIL);
				sql.append(" set charge=0 where id in (select sd.id from ");
				sql.append("usm_rate_definition").append(" rd, ");
				sql.append(TBL_SUBSCRIPTION_DETAIL).append(" sd");
				sql.append(" where rd.item_id=sd.item_id");
				// Row, plan and offering ids are concatenated as ints; only the account number is
				// bound.
				sql.append(" and rd.rate_row=").append(obj.getInteger("rd_row"));
				sql.append(" and sd.rate_plan_id=").append(obj.getInteger("rate_plan_id"));
				sql.append(" and sd.offering_id=").append(obj.getInteger("offering_id"));
				sql.append(" and sd.account_no=?");
				sql.append(" and sd.charge=1)");
				db.executeUpdate(sql.toString(), obj.getString("account_no"));
			}
		}
	}
	
	public static HashMap queryChargeableSubscription(BillingAccount billingAccount) throws Exception{
		// Runs first so the charge flags it resets are already in place when the charged rows are
		// selected.
		updateChargeableItems(billingAccount);
		StringBuffer sql = new StringBuffer();
		sql.append("select sd.*, rd.rate_row, rd.rate_col, rd.item_type, rd.enum_9 as cost_type, rd.text_5 as plan_set from ");
		sql.append(TBL_SUBSCRIPTION_DETAIL).append(" sd,");
		sql.append("usm_rate_definition").append(" rd");
		sql.append(" where account_no=?");
                sql.append(" AND charge=1");
		// Only statuses ACTIVE, INACTIVE and INACTIVE_DONT_CANCEL are charged; adjustments are
		// excluded.
		sql.append(" AND sd.status in (").append(ST_ACTIVE).append(",").append(ST_INACTIVE);
		sql.append(",").append(ST_INACTIVE_DONT_CANCEL).append(")");
		sql.append(" AND sd.subscription_type!=").append(TY_GENERAL_ADJUSTMENT);
		sql.append(" AND sd.item_id=rd.item_id");
                Vector newSD = new Vector();
		IDataSource db = BillingManager.getBillingDB(billingAccount.getDomain());
		Iterator iter = db.queryObjects(TBL_SUBSCRIPTION_DETAIL, sql.toString(),
				Arrays.asList(new Object[]{billingAccount.getAccountNo()}));
                while(iter.hasNext()){
		    SubscriptionDetails sd = (SubscriptionDetails)iter.next();
		    // For request accounts a type 4 item is kept only if its application rate item uses
		    // the data collector; all other rows are kept.
		    if (sd.getRateItemType() == TY_FORM_RATE_ITEM && BillingAccount.isRequestAccount(billingAccount.getAccountNo())){ // only for request accounts
		        // application items of requests are charged only if they use the data collector
		        if (((ApplicationRateItem)sd.getRateItem()).isUsingDataCollector()) {
		             newSD.addElement(sd);
                        }
		    } else {
		        newSD.addElement(sd);
		    }
		}

		// Sorting needs rate_row and rate_col from the join, so it must happen before those
		// columns are removed below.
		Collections.sort(newSD, INVOICE_ORDER);
		
  		HashSet planSets = new HashSet();
   		HashSet planIDs = new HashSet();
  		HashMap riTypes = new HashMap();
 	  	
   		// One prototype rate item per item type, cached in riTypes, serves to test whether the
   		// type is a BudgetRateItem.
   		Class m_budgetRI = Class.forName("com.ca.usm.billing.ServiceManager.BudgetRateItem");
  		iter = newSD.iterator();
  		while (iter.hasNext()) {
  		    SubscriptionDetails sd = (SubscriptionDetails) iter.next();

  		    Integer itemType = sd.getInteger("item_type");
  		    RateItem ri = (RateItem) riTypes.get(itemType);
  		    if (ri == null) {
  		        if ( log.isTraceEnabled() ) log.trace ("caching itemType" + itemType);
  		        ri = (RateItem) RateItem.createNew(itemType, (DBObject)db.newObject("rate_definition"));
  		        riTypes.put(itemType, ri);
  		    }

  		    // Budget items with cost_type 4 or 5 add their plan set text and item id to the result
  		    // sets.
  		    if (m_budgetRI.isInstance(ri)) {
  		        int ct = sd.getInteger("cost_type");
  		        if (ct == 4 || ct == 5)  {
  		            planSets.add(sd.getString("plan_set"));
  		            planIDs.add(sd.get("item_id"));
  		        }
  		    }
  		    
  		    // Removing the joined columns leaves the objects with only this table's columns, as
  		    // needed if they are saved again.
  		    sd.remove("rate_row");
  		    sd.remove("rate_col");
  		    sd.remove("item_type");
  		    sd.remove("cost_type");
  		    sd.remove("plan_set");
  		}
		
		// Result keys: "subscriptions" (sorted Vector), "plan_set" and "plan_id" (sets).
		HashMap subsInfo = new HashMap();
		subsInfo.put("subscriptions", newSD);
		subsInfo.put("plan_set", planSets);
		subsInfo.put("plan_id", planIDs);
		
                return subsInfo;
	}

	public void printInvoiceOrderFields() {
		CADate date = CADate.convert(getSubscribedDate());
		StringBuffer str = new StringBuffer();
		str.append(date).append(",");
		str.append(getOfferingID()).append(",");
		str.append(getRatePlanID()).append(",");
		str.append(getInteger("rate_row")).append(",");
		str.append(getInteger("rate_col"));
	}
	
	/**
	 * The query argument is raw SQL and'ed to the status filter; the result has the nested shape
	 * cancelSubscriptions reads.
	 */
	public static Iterator querySubscriptionsToCancel(IDataSource db, String query)
	throws Exception {
		StringBuffer sql = new StringBuffer();
		// Candidates are ACTIVE, INACTIVE or custom status rows.
		sql.append("( status in (").append(ST_ACTIVE).append(",").append(ST_INACTIVE).append(")");
		sql.append(" or status between ").append(ST_CUSTOM_START).append(" and ").append(ST_CUSTOM_END).append(" )");
		sql.append(" AND (").append(query).append(")");

		// riList maps item id to rate item and baList maps account number to billing account, each
		// loaded once per key.
		Hashtable riList = new Hashtable();
		Hashtable baList = new Hashtable();
		Vector sdList = new Vector();
		Iterator i = db.queryObjects(TBL_SUBSCRIPTION_DETAIL, sql.toString());
		BillingAccount ba = null;
		int count = 0;

		sql = new StringBuffer("item_id in(");

		while (i.hasNext()) {
			SubscriptionDetails sd = (SubscriptionDetails) i.next();

			sdList.addElement(sd);

			String accountNo = sd.getAccountNo();
                        if (accountNo != null && baList.get(accountNo) == null) {
                                ba = (BillingAccount) db.getObject("usm_billing_account", accountNo);
                                baList.put(accountNo, ba);
                        }

			// Rate item ids are batched into "item_id in(...)" lists of at most 50; the flush
			// happens before the current id is added. Example: 120 details with rate items give
			// batches of 50, 50 and the final 20.
			if (count >= 50) {
				Iterator i2 = db.queryObjects("usm_rate_definition", sql.append(')').toString());
				while (i2.hasNext()) {
					RateItem ri = (RateItem) i2.next();
					riList.put(ri.get("item_id"), ri);
				}
				count = 0;
				sql = new StringBuffer("item_id in(");
			}

			// Details without a rate item, such as adjustments, add nothing to the batch.
			if (sd.useRateItem()) {
				Integer itemID = (Integer) sd.get(SD_ITEM_ID);
				if (count > 0) {
					sql.append(", ");
				}
				sql.append(itemID);
				count++;
			}
		}
		// Flushes the last, partly filled batch.
		if (count > 0) {
			Iterator i2 = db.queryObjects("usm_rate_definition", sql.append(')').toString());
			while (i2.hasNext()) {
				RateItem ri = (RateItem) i2.next();
				riList.put(ri.get("item_id"), ri);
			}
		}

		// One group iterator that yields the detail iterator, the rate item map and the account
		// map, in that order, wrapped in an outer iterator.
		Vector group = new Vector();
		group.addElement(sdList.iterator());
		group.addElement(riList);
		group.addElement(baList);
		Vector list = new Vector();
		list.addElement(group.iterator());
		return list.iterator();
	}

	public static void cancelSubscriptions(LoggedInUser loggedInUsrObj, Iterator list, Date cancelDate, int defState)
	throws Exception {
		// A null list is a no-op.
		if (list == null) {
			return;
		}
		// One info object is reused for all details and re-initialized with each detail's account.
		SubscriptionData info = new SubscriptionData();

		// Each element must be a group iterator yielding, in order, detail iterator, rate item map
		// and account map, as built by querySubscriptionsToCancel.
		while (list.hasNext()) {
			Iterator group = (Iterator) list.next();
			Iterator sdList = (Iterator) group.next();
			Map riList = (Map) group.next();
			Map baList = (Map) group.next();
			// Collects each affected request id once, so its status is refreshed only once after
			// all its details.
			Set<Integer> ridSet = new HashSet<Integer>();
			while (sdList.hasNext()) {
				SubscriptionDetails sd = (SubscriptionDetails) sdList.next();
				BillingAccount ba = (BillingAccount) baList.get(sd.getAccountNo());
				RateItem ri = (RateItem) riList.get(sd.get(SD_ITEM_ID));
				// A detail whose account is missing from the map stops the whole run.
				if (ba == null) {
					throw new InvalidObjectException("Account not in list: " + sd.getAccountNo());
				} else if (ri == null) {
					// A missing rate item is allowed only for details that use none.
					if (sd.useRateItem()) {
						throw new InvalidObjectException("Rate Item not in list: " + sd.getItemID());
					}
				}

				info.initialize(ba);
				info.setSubscriptionDetails(sd);

				// Set before unsubscribe runs, which reads this status.
				sd.setStatus(SubscriptionDetails.ST_CANCELLED);
				sd.unsubscribe(null, info, ri, cancelDate);
				
				// remember the requests impacted by the cancellation
				if (sd.getRequestID() != -1) {
					ridSet.add(sd.getRequestID());
				}
			}

			// refresh status if requests/items were impacted.
			for (Integer rid: ridSet) {
				// Each affected request recomputes its status with the given user attached.
				Request r = Request.getRequest(rid);
				if (r != null) {
					r.setLoggedInUser(loggedInUsrObj);
					r.checkAndSetStatus();
				}
			}
		}
	}

	/*------------------------------------------------------------------------*/
	/* This method is called to cancel the subscription details of an offering
	/* that do not belong to a request.
	/*------------------------------------------------------------------------*/
	public static void cancelSubscriptions(LoggedInUser loggedInUsrObj, Offerings offering) throws Exception{
		// Request references to the offering are removed before its own subscriptions are
		// cancelled.
		IDataSource db = BillingManager.getBillingDB("");
		Request.deleteOfferingRequestsReference(offering.getOfferingID(),loggedInUsrObj,
							offering.getDomain(),SD_OFFERING_ID + " =");
		StringBuffer sql = new StringBuffer();
		sql.append("update ").append(TBL_SUBSCRIPTION_DETAIL);
		sql.append(" set status=").append(ST_CANCELLED).append(", ");
		sql.append(SD_UNSUBSCRIBED_DATE).append("=").append(db.getQueryExpr(offering.getCancelled()));
		sql.append(" where ").append(SD_OFFERING_ID).append("=").append(offering.getOfferingID());
		// Only details outside any request that are not already CANCELLED or FULFILLED get the
		// CANCELLED status and the offering's cancel date.
		String queryStr = "update " + TBL_SUBSCRIPTION_DETAIL + " set " + SD_STATUS + "=?, " +
							SD_UNSUBSCRIBED_DATE + "=? where " + SubscriptionDetails.SD_REQUEST_ID
		+" IS NULL and " + SD_OFFERING_ID + "=? and "+SD_STATUS+" not in (?,?)";
		db.executeUpdate(queryStr, Integer.valueOf(ST_CANCELLED),
				offering.getCancelled(), Integer.valueOf(offering.getOfferingID()), Integer.valueOf(ST_CANCELLED), Integer.valueOf(ST_FULFILLED));
	}


	/*--------------------------------------------------------------------------*/
	/* Subscribes the account to the rate item. The attributes are set and the
	/* subscription detail is saved.
	/*--------------------------------------------------------------------------*/
	public void subscribe(LoggedInUser loggedInUsrObj, ISubscriptionInfo info, int offeringID,	RateItem rateItem, Date subscribeDate, Date chargeDate)
	throws Exception {
		// Defaults the new status to ACTIVE.
		subscribe(loggedInUsrObj, info, offeringID,	rateItem, subscribeDate, chargeDate, ST_ACTIVE);
	}

    public void subscribe(LoggedInUser loggedInUsrObj, ISubscriptionInfo info,
                          int offeringID, RateItem rateItem,
                          Date subscribeDate, Date chargeDate,
                          int defStatus) throws Exception {
        // No base rate item is passed, so rateItem itself receives the subscribe callback.
        subscribe(loggedInUsrObj, info, offeringID, rateItem, null,
                  subscribeDate, chargeDate, defStatus);
    }

	public void subscribe(LoggedInUser loggedInUsrObj,ISubscriptionInfo info, int offeringID,
                          RateItem rateItem, RateItem baseRI, Date subscribeDate, Date chargeDate,
                          int defStatus) throws Exception {

	    // Account number, label, domain and parent domain are copied from the info's billing
	    // account.
	    BillingAccount  ba = info.getBillingAccount();
		setAccountNo (ba.getAccountNo());
		setAccountLabel (ba.getAccountLabel());
		setDomain(ba.getDomain());
		setParentDomain(ba.getParentDomain());
		setOfferingID (offeringID);
		setSubscribedDate (subscribeDate);
		setChargeDate (chargeDate);
		setLastChargeDate (chargeDate);
		setStatus(defStatus);
		//add segment to deal with requestID.
		Object reqID = info.getProperty (SubscriptionDetails.SD_REQUEST_ID);
		// Optional properties are parsed with Integer.parseInt on their text, so a non-numeric
		// value throws NumberFormatException.
		if (reqID != null)
			setRequestID (Integer.parseInt(reqID.toString()));
		Object groupID = info.getProperty(SubscriptionDetails.SD_GROUP_ID);
		if (groupID!=null){
			setGroupID(Integer.parseInt(groupID.toString()));
		}
		Object sdRowObj = info.getProperty(SubscriptionDetails.SD_ROW);
		if (sdRowObj != null){
			setSDRow (Integer.parseInt(sdRowObj.toString()));
		}
		// When the info gives no request type, RT_ADD is stored.
		Object reqType = info.getProperty(SubscriptionDetails.SD_REQUEST_TYPE);
		if (reqType != null){
			setRequestType (Integer.parseInt(reqType.toString()));			
		}	else
			setRequestType (SubscriptionDetails.RT_ADD);
		Object pvalue = info.getProperty(SubscriptionDetails.SD_INSTANCE_NAME);
		if(pvalue != null)
            setInstanceName(pvalue.toString());
		else
			setInstanceName("");
		// A null user leaves the logged-in fields at their current values.
		if ( loggedInUsrObj != null) {
			setLoggedInUserID (loggedInUsrObj.getUserID());
			setLoggedInUserDevice(loggedInUsrObj.getLoggedInDevice());
			setLoggedInUserDomain(loggedInUsrObj.getLoggedInTenantID());
		}
		/* Setting rateplanID, rateitemID, code only when a RateItem is available */
                if (rateItem == null) {
		    // Without a rate item the detail is saved with the -1 defaults for rate plan and item.
		    save();
                } else {
		    // Plan, item and code always come from rateItem, even when baseRI replaces it below.
		    setRatePlanID(rateItem.getRatePlanID());
		    setItemID(rateItem.getItemID());
		    setCode(rateItem.getCode());
		    if (baseRI != null) {
		        rateItem = baseRI;
		    }
                    // A rate item with hidden value 2 gets neither the subscribe callback nor a
                    // save.
                    if (rateItem.getHidden() != 2) {
                        rateItem.subscribe(info);
                            save();
                    }
                }
	}

	/*--------------------------------------------------------------------------*/
	/* Unsubscribes the account from the rate item and saves the subscription
	/* detail.
	/*--------------------------------------------------------------------------*/
	public void unsubscribe(LoggedInUser loggedInUsrObj, ISubscriptionInfo info, RateItem rateItem, Date stopDate)
	throws Exception{
		// Defaults the new status to INACTIVE.
		unsubscribe(loggedInUsrObj, info, rateItem, stopDate, ST_INACTIVE);
	}

    public void unsubscribe(LoggedInUser loggedInUsrObj, ISubscriptionInfo info,
                          RateItem rateItem, Date stopDate, int defStatus) throws Exception {
        if(log.isTraceEnabled()){
		    log.trace("Unsubscribe: " + getID());
		}
		// A detail already CANCELLED keeps its existing unsubscribed date.
		if(getStatus()!=SubscriptionDetails.ST_CANCELLED)
			setUnsubscribedDate(stopDate);
			//set the request item type to remove
		setRequestType(SubscriptionDetails.RT_REMOVE);
		if ( loggedInUsrObj != null) {
			setLoggedInUserID (loggedInUsrObj.getUserID());
			setLoggedInUserDevice(loggedInUsrObj.getLoggedInDevice());
			setLoggedInUserDomain(loggedInUsrObj.getLoggedInTenantID());
		}
		// A deleted detail keeps status 0 instead of taking defStatus.
		if (getStatus() != ST_DELETED)
		setStatus(defStatus);
		// The rate item's callback runs before the row is written.
		if (rateItem != null) {
			rateItem.unsubscribe(info);
		}
		// Stored so the save below can complete pending actions on behalf of this user.
		setLoggedInUserObject(loggedInUsrObj);
		save();
}


	/*---------------------------------------------------------------------------*/
	/* This method is called to get the default subscription status for a customer.
	/* Currently driven by a configuration setting.
	/*---------------------------------------------------------------------------*/
	public static int getDefaultSubscribeStatus(BillingAccount ba, RateItem rateItem, Map cfg){
		// Falls back to ACTIVE when no config entry exists.
		int status = SubscriptionDetails.ST_ACTIVE;
		StringBuffer key = new StringBuffer();
		String parentDomain = ba.getParentDomain();
		// The parent domain is preferred; the account's own domain is used when the parent is
		// empty.
		if(com.ca.usm.util.Util.isEmpty(parentDomain))
			parentDomain = ba.getDomain();
		key.append(parentDomain).append(".");
		key.append("subscription").append(".");
		key.append("def_sub_state");
		// Example: parent domain "t1" gives the key "t1.subscription.def_sub_state".
		BillingConfigObject bco = (BillingConfigObject)cfg.get(key.toString());
		if(bco != null)
			status = bco.getValueAsInt(ST_ACTIVE);
		return status;
	}	

	/*---------------------------------------------------------------------------*/
	/** Get the usm_subscription_detail objects of the given ids, ordered by
	 *  offering, group, sd_row and rate_col.
	 *  ---------------------------------------------------------------------------*/
	public static List<SubscriptionDetails> getSubscriptionDetailsByOptionCol(Collection<String> subIds) throws Exception {
		if ( log.isTraceEnabled() )
			log.trace ("getSubscriptionDetailsByOptionCol");
		
		// Null or empty input returns an empty list without querying.
		if (subIds != null && !subIds.isEmpty()) {
			IDataSource db = BillingManager.getBillingDB();
			StringBuilder qry = new StringBuilder(SubscriptionDetails.GET_SUB_BY_OP_COL);
			ArrayList<Integer> ids = new ArrayList<Integer>();
			Iterator<String> id = subIds.iterator();
			while ( id.hasNext() ) {
				String subId = id.next();
				// Each id must parse as an int. Example: three ids give "in (?,?,?)" after the
				// trailing comma is cut off.
				qry.append("?,");
				ids.add(Integer.valueOf(subId));
			}
			qry = new StringBuilder(qry.subSequence(0, qry.length() - 1));
			// The rate definition join supplies rate_col for ordering; the constant's own filter
			// drops deleted rows.
			qry.append(") order by sd.offering_id,sd.group_id,sd.sd_row,rd.rate_col,sd.rate_plan_id");
			ArrayList<SubscriptionDetails> orderedList = new ArrayList<SubscriptionDetails>();
			Iterator<?> itrSubDetails = db.executeQuery(qry.toString(),ids);
			while(itrSubDetails.hasNext()){
				orderedList.add( (SubscriptionDetails)itrSubDetails.next() );
			}
			return orderedList;
		}
		else {
			return new ArrayList<SubscriptionDetails>();
		}
	}
	/*---------------------------------------------------------------------------*/

	public static SubscriptionDetails getSubscriptionDetails(int subDetailsId) throws Exception {
		// Returns null when no row has this id; always uses the default billing database.
		SubscriptionDetails subObj = null;
		IDataSource db = BillingManager.getBillingDB("");
		Iterator itrSubDetails = db.queryObjects(SubscriptionDetails.TBL_SUBSCRIPTION_DETAIL,
						SubscriptionDetails.SD_ID + "=?",Arrays.asList(new Object[]{subDetailsId}));	
		if (itrSubDetails.hasNext()){
			subObj = (SubscriptionDetails)itrSubDetails.next();
		}
		return subObj;
	} 

	/**
	 * Returns the first detail for this rate item within the request, or null.
	 */
	public static SubscriptionDetails getSubscriptionDetails(int item_id, int requestId) throws Exception {
		SubscriptionDetails subObj = null;
		IDataSource db = BillingManager.getBillingDB("");
		Iterator itrSubDetails = db.queryObjects(SubscriptionDetails.TBL_SUBSCRIPTION_DETAIL,
						SubscriptionDetails.SD_ITEM_ID +"=? and "+SubscriptionDetails.SD_REQUEST_ID + "=?",Arrays.asList(new Object[]{item_id,requestId}));
			if (itrSubDetails.hasNext()){

				subObj = (SubscriptionDetails)itrSubDetails.next();
			}
		return subObj;
	} 

	public static SubscriptionDetails getSubscriptionDetailsByMetInstID(int metInstId) throws Exception {
		IDataSource db = null;
		Iterator itr = null;
		SubscriptionDetails subObj = null;
		
		StringBuffer query = new StringBuffer();
	 	// Looks the detail up by its enum_1 column.
	 	query.append(SubscriptionDetails.SD_ENUM_1 + " = ?");
		db = CommonDB.getDB();
	 	itr = db.queryObjects( SubscriptionDetails.TBL_SUBSCRIPTION_DETAIL, query.toString(), Arrays.asList(new Object[]{metInstId}));	
			
		// The commit comes before the iterator is read, and the first matching row, if any, is
		// returned.
		db.commit();
		if(itr.hasNext()){
			subObj = (SubscriptionDetails)itr.next();
		}
		return subObj;
	}

	public void addRequestItemNote(User authorObj, String noteText, int noteType)
	throws Exception {
		addRequestItemNote(authorObj, noteText, noteType, false, false);
	}

	/**
	 * Delegates to Notes.addNote with 5 as the first argument and this detail's request, offering,
	 * id, group, account and domain.
	 */
	public void addRequestItemNote(User authorObj, String noteText, int noteType,
	boolean sClick, boolean hasAttachments) throws Exception {
		if (log.isTraceEnabled()) { log.trace ("Done SubscriptionDetails.addRequestItemNote"); }

		Notes.addNote(5, getRequestID(), getOfferingID(),
		getID(), getGroupID(), noteText, noteType, getAccountNo(), authorObj,
		getDomain(), sClick, hasAttachments);

		if (log.isTraceEnabled())
		{ log.trace ("Done SubscriptionDetails.addRequestItemNote"); }
	}
		public void setID(int id){ put(SD_ID, id); }
		
		/**
		 * Field names in the order fields() yields them; the values come from values() in
		 * getExportValues.
		 */
		public Vector getExportFields(){ 
					
			Iterator fldItr = null;
			Vector fieldsVec = new Vector();
			fldItr = fields();
			while ( fldItr.hasNext() ) 
				fieldsVec.addElement(fldItr.next());
			return fieldsVec ; 
		}
		
		public Vector getExportValues(){
			
			Iterator valuesItr = null;
			Vector valuesVec = new Vector();
			valuesItr = values();
			while ( valuesItr.hasNext() ) 
				valuesVec.addElement(valuesItr.next());
			return valuesVec ; 
		}
	
		/**
		 * Date columns take values longer than 10 characters parsed as MM/dd/yyyy HH:mm:ss in GMT;
		 * shorter values are skipped. Other fields are classified by getFieldType.
		 */
		public void importData(Properties data) throws Exception {
		
		Enumeration keyEnum = data.propertyNames();
		
		while(keyEnum.hasMoreElements()){
			String fieldName = (String)keyEnum.nextElement();
			String fieldValue = data.getProperty(fieldName);
			// Check for Date field & value length
			if(isDate(fieldName)){
    
				if(fieldValue !=null && fieldValue.length() >10){   
					CADate date = new CADate(fieldValue,"MM/dd/yyyy HH:mm:ss",CADate.GMT);
					this.put(fieldName,date.toWvDate());    
			    }
				else{
					if(log.isTraceEnabled())
					   log.trace(" fieldValue = " + fieldValue );
				}
			}
			else{
				// For known integer fields getFieldType returns the parsed number itself. Example:
				// status "2" stores 2, and an unknown field "abc" yields -5 and is stored as text.
				int fieldvalue = getFieldType(fieldName, fieldValue);
				if (fieldvalue >= -1) {
					this.put(fieldName,fieldvalue);
	    	
				} else if(fieldvalue == -3){
					this.put( fieldName, Double.parseDouble(fieldValue) );
	    	
				} else if(fieldvalue == -4){
					// -4 means an empty value, so the field is left unset.
					;//do nothing since it is a null value
				}
				else{
					this.put(fieldName,fieldValue );
				}
			}
		}//end of while
	 
		if ( log.isTraceEnabled() ) 
				log.trace(" importData is done  " );
		
		}
		
		/**
		 * Maps each offering id of the account, as a string, to its highest group id, also a
		 * string.
		 */
		public static HashMap getMaxGroupID(BillingAccount baObj) throws Exception{	
			if ( log.isTraceEnabled() )
				log.trace ("In SubscriptionDetails.getMaxGroupID" );
			HashMap hmRet = new HashMap();
			IDataSource db = null;

			db = BillingManager.getBillingDB("");
			
			StringBuffer sql = new StringBuffer("select offering_id, max(group_id) as max_group_id from ");
			sql.append(TBL_SUBSCRIPTION_DETAIL);
			sql.append(" where account_no = ?");
			sql.append(" group by ").append(SD_OFFERING_ID);
			
			Iterator iOffr = db.executeQuery(sql.toString(), Arrays.asList(new Object[]{baObj.getAccountNo()}));
			while ( iOffr.hasNext() ){
			DBObject dbObj = (DBObject) iOffr.next();
				String offrId = dbObj.getString("offering_id");
				String maxGrpId = dbObj.getString("max_group_id");
				hmRet.put(offrId, maxGrpId);
				if ( log.isTraceEnabled() ){
					log.trace("Adding offering as key:" + offrId + " and group id as value:" +  maxGrpId);
					log.trace("hmRet key:" + hmRet.keySet().toString());
					log.trace("hmRet values:" + hmRet.values());
				}
			}
			if ( log.isTraceEnabled() )
				log.trace ("Done SubscriptionDetails.getMaxGroupID");
				return hmRet;
		}
		
		/**
		 * Return codes: -3 for numeric_1 and numeric_2, the parsed int for listed integer fields,
		 * -4 for an empty value, -5 for any other non-empty field.
		 */
		private int getFieldType(String field, String value) {
		
				String[] Fields = new String [] {
					"id",
					"offering_id",
					"rate_plan_id",
					"item_id",
					"status",
					"subscription_type",
					"charge",
					"installments",
					"tiered_item_id",
					"enum_1",
					"enum_2",
					"enum_3",
					"enum_4",
					"enum_5",
					"request_id",
					"parent_id",
					SubscriptionDetails.SD_REQUEST_TYPE,
					SubscriptionDetails.SD_GROUP_ID
					 };
		
				String NUMERIC_1 = "numeric_1" ;
				String NUMERIC_2 = "numeric_2" ;
			
			if(field.equalsIgnoreCase(NUMERIC_1) || field.equalsIgnoreCase(NUMERIC_2))
				return -3;
			else{
			
				for(int i = 0; i < Fields.length; i++){
		    
					if(field.equalsIgnoreCase(Fields[i])){
						// A non-numeric value in an integer field throws NumberFormatException
						// from here.
						if( value != "" && value != null &&  value.length() > 0){
							return  Integer.parseInt(value);
						}
						else 
							return -4;
					}
				}
	    	
				if( value != "" && value != null && value.length() > 0)
					return -5;//Fields have no no attribute names
				else 
					return -4;//
			}
		}	
		
		private boolean isDate(String field){
		
			// Only these four names get date parsing in importData.
			String[] name = new String [] { 
			"subscribed_date",
			"unsubscribed_date",
			"charge_date",
			"last_charge_date"};
			
			for(int i = 0 ; i < name.length;  i++ )		
			if(field.equalsIgnoreCase(name[i]))
				return true;
			return false;
		}

		/*---------------------------------------------------------------------------*/
		/** Saves this subscription detail with a newly generated id.
		/*---------------------------------------------------------------------------*/	
		public void saveImport() throws Exception{
		
			if ( log.isTraceEnabled() )
				log.trace("In Save for Subscription_detail" );
			int id = -1;
			CommonDB db = null;
			try{
				db = CommonDB.getDB();
				// Takes a fresh id from CommonDB's sequence for this table; the row is written
				// only when the id is positive.
				id = db.getNextObjectID(TBL_SUBSCRIPTION_DETAIL);
				if ( log.isTraceEnabled() ){
					log.trace("getting id = " + id );
				}
				if (id > 0){
		
					setID(id );
					db.save(this);
					db.commit();
				}
			} catch (Exception e) {
				// Failures are rolled back and only traced, so callers do not learn that the
				// import failed.
				if (db!=null)
					db.rollback();
				if ( log.isTraceEnabled() ){
					log.trace(" saveImport failed Subscription_detal::saveImport()",
					e);
				}
			} 
		}
		
		/*---------------------------------------------------------------------------*/
		/**
		 * Saves a form builder element as a request item form field
		 * of the given subscription.
		 */
		public void saveFormItem(Object Obj, int subId){
		   try{
		        Properties prop = null;
			    // Objects that are not Properties are ignored.
			    if(Obj instanceof Properties){
			        prop = (Properties)Obj;
			        
			        String formElemValue = prop.get("form_elem_value").toString();

			        // Keeps the text before the first '|'. Example: "abc|def" is saved as "abc"; a
			        // value without '|' is saved whole.
			        int formElemPipeIdx = formElemValue.indexOf( '|' );
			        if ( formElemPipeIdx != -1 )
			            formElemValue = formElemValue.substring(0, formElemPipeIdx);

					// One RequestItemForm row per element, linked to the given subscription id
					// rather than to this detail's id.
					RequestItemForm reqItmFrm = new RequestItemForm();
					reqItmFrm.setName(prop.get("form_elem_name").toString());
					reqItmFrm.setValue(formElemValue);
					reqItmFrm.setSubscriptionID(subId);
					reqItmFrm.save();
				}
				prop = null;
			} catch (Exception ex){
				if(log.isErrorEnabled()){
					log.error("Exception :" + ex.getMessage());
				}
			}
		}

	/**
	 * Filled on first use by getRateItem and not reset when the item id changes later.
	 */
	private RateItem ri = null;

	public RateItem getRateItem() {
		if(ri == null) {
			ri= ServiceOptionElementHelper.getRateItem(getItemID());
		}
		return ri;
	}

	/**
	 * Throws if no rate item is found for the item id.
	 */
	public int getRateItemType() {
		return getRateItem().getItemType();
	}

	/**
	 * Order: newest subscribed date first, then higher offering id, then higher rate plan id, then
	 * ascending rate row and rate column. rate_row and rate_col must be present, as after the join
	 * in queryChargeableSubscription.
	 */
	public static final Comparator INVOICE_ORDER = new Comparator() {
        public int compare(Object o1, Object o2) {

            SubscriptionDetails sd1 = (SubscriptionDetails)o1;   	
  		    SubscriptionDetails sd2 = (SubscriptionDetails)o2;   	
  		    CADate subDate1 = CADate.convert(sd1.getSubscribedDate());
  		    CADate subDate2 = CADate.convert(sd2.getSubscribedDate());	
  		    // Multiplying by -1 turns the date order around so later dates come first.
  		    int compare = subDate1.compareTo( subDate2 );
  		    if ( compare != 0 )
  			    return compare * -1;	            	
			if ( sd1.getOfferingID() <  sd2.getOfferingID() ) 	
			    return 1;
			else if ( sd1.getOfferingID() >  sd2.getOfferingID() )  
                return -1;
			if ( sd1.getRatePlanID() <  sd2.getRatePlanID() )	    			    
			    return 1;
			else if ( sd1.getRatePlanID() >  sd2.getRatePlanID() )	    			    
			    return -1;	   		
            if ( sd1.getInteger("rate_row") <  sd2.getInteger("rate_row") )
                return -1;
			else if ( sd1.getInteger("rate_row") >  sd2.getInteger("rate_row") )
                return 1;	   		
  			if ( sd1.getInteger("rate_col") <  sd2.getInteger("rate_col") )
  			    return -1;
  			else if ( sd1.getInteger("rate_col") >  sd2.getInteger("rate_col") )
                return 1;
        	return 0;
	    }
	};


	/**
	 * Four parameters: detail id three times, then a minimum status. History rows before the
	 * latest row with status 201 or 103 are excluded. With no such row the max is null, nothing is
	 * excluded, and all rows at or above the status match.
	 */
	private static final String WHERE_CLAUSE = "subscription_detail_id= ? and request_status_id not in( select request_status_id"
	+" from usm_request_status where subscription_detail_id= ? and request_status_id <( select max(request_status_id) "
	+"from usm_request_status where subscription_detail_id = ? and (status= 201 or status= 103"
	+"))) and status >= ?";

	/**
	 * Selects every detail of one row of one service option in a request.
	 */
	private static final String SD_REQUEST_WHERE_CLAUSE = 
		"request_id= ? and offering_id= ? and rate_plan_id= ?"
			+ " and group_id = ? and sd_row = ?";

	private static final String SD_REQUEST_CLAUSE = 
		"request_id= ? and group_id = ?";
	
	/* Get the non-deleted SubsDetail objects of a request, including the related form objects of its service options */
	private static final String SD_REQUEST_CLAUSE_BY_REQ_ID = 
		"request_id=? and status!=0";
	
	/* Get the SubsDetail objects of a request by status */
	private static final String SD_REQUEST_CLAUSE_BY_REQ_ID_BY_STATUS = 
		"request_id=? and status=?";
	
	/**
	 * One row per distinct group, row and status of a request's non-deleted details.
	 */
	private static final String GET_TOTAL_SERVICE_OPTIONS = "select status, group_id,sd_row from " + SubscriptionDetails.TBL_SUBSCRIPTION_DETAIL +" where request_id= ? and status!=0 " +
		"group by group_id,sd_row, status";

	/**
	 * Two request id parameters; returns every non-deleted detail sharing offering, plan, group
	 * and row with a request detail whose rate item has type 15.
	 */
	private static final String SQL_SELECT_SUBS_IN_CART = "select sd2.* from usm_subscription_detail sd, usm_rate_definition rd, usm_subscription_detail sd2  where sd.request_id = ? and rd.item_id = sd.item_id and rd.rate_plan_id = sd.rate_plan_id and rd.item_type = 15 and sd2.request_id = ? and sd2.offering_id = sd.offering_id and sd2.rate_plan_id = sd.rate_plan_id and sd2.group_id = sd.group_id and sd2.sd_row = sd.sd_row and sd2.status != 0 order by sd2.offering_id, sd2.rate_plan_id, sd2.group_id, sd2.sd_row";

	/**
	 * Same shape as SQL_SELECT_SUBS_IN_CART for rate item type 14 with enum_1 0.
	 */
	private static final String NON_RESERVATION_FORM_RELATED_SSUBS_IN_CART = "select sd2.* from usm_subscription_detail sd, usm_rate_definition rd, usm_subscription_detail sd2  where sd.request_id = ? and rd.item_id = sd.item_id and rd.rate_plan_id = sd.rate_plan_id and rd.item_type = 14 and rd.enum_1 = 0  and sd2.request_id = ? and sd2.offering_id = sd.offering_id and sd2.rate_plan_id = sd.rate_plan_id and sd2.group_id = sd.group_id and sd2.sd_row = sd.sd_row and sd2.status != 0 order by sd2.offering_id, sd2.rate_plan_id, sd2.group_id, sd2.sd_row";
	

	/**
	 * Incomplete without one of the two suffixes below, which add the form element name match; it
	 * takes one request id parameter.
	 */
	private static final String SQL_SELECT_FORM_SPECIFIED_SUBS_IN_CART = "select sd3.*, f.form_elem_value as effective_form_field_value  from usm_subscription_detail sd, usm_rate_definition rd, usm_subscription_detail sd2, usm_request_item_form f, usm_subscription_detail sd3 where sd.request_id = ? and rd.item_id = sd.item_id and rd.rate_plan_id = sd.rate_plan_id and rd.item_type = 3 and rd.enum_5 = 7 and rd.text_2 is not null and sd2.request_id = sd.request_id and sd2.offering_id = sd.offering_id and sd2.rate_plan_id = sd.rate_plan_id and sd2.group_id = sd.group_id and sd2.sd_row = sd.sd_row and sd2.subscription_type = 5 and sd2.text_1 = rd.enum_15 and sd2.id = f.subscription_detail_id  and sd.offering_id = sd3.offering_id and sd.rate_plan_id = sd3.rate_plan_id and sd.group_id = sd3.group_id and sd.sd_row = sd3.sd_row";

	/**
	 * Uses '+' with collate for string concatenation, picked when the database type is 2.
	 */
	private static final String SQL_SELECT_FORM_SPECIFIED_SUBS_IN_CART1 = 
			" and rd.text_2 + '_fdms$$' collate database_default = f.form_elem_name collate database_default";
	
	/**
	 * Uses '||' for string concatenation, picked for every other database type.
	 */
	private static final String SQL_SELECT_FORM_SPECIFIED_SUBS_IN_CART2 = 
		" and rd.text_2 || '_fdms$$' = f.form_elem_name";

	/***
	 * This method is to retrieve all the assets associated with this Subscription
	 * @return
	 * @throws Exception
	 */
	public Vector getAssetUUIDs() throws Exception {

		// Returns the raw link rows of usm_link_subscription_asset for this detail, with the id
		// concatenated into the SQL.
		IDataSource db = BillingManager.getBillingDB("");
		Vector vAssetUUID = new Vector();
		String sql = "select * from usm_link_subscription_asset where request_item_id=" + this.getID();
		Iterator iAssetUUIDs = db.executeQuery(sql);
		while(iAssetUUIDs.hasNext()){
			DBObject dbObj = (DBObject) iAssetUUIDs.next();
			vAssetUUID.add(dbObj);
		}
		return vAssetUUID;
	}

	/***
	 * This method is to check if the assetID is already associated with the request item
	 * @param assetUUID
	 * @return
	 * @throws Exception
	 */
	public boolean existsAssetUUID(String assetUUID) throws Exception{
		IDataSource db = null;
		boolean bExistsAssetUUID = false;
		try{
			String sqlQry = "select * from usm_link_subscription_asset where request_item_id = ? and asset_uuid = ? ";
			Vector sqlQrySub = new Vector();
			sqlQrySub.add(this.getID());
			// UUIDs are compared as the bytes produced by Util.getUuiDBytes.
			sqlQrySub.add(Util.getUuiDBytes(assetUUID));
			db = BillingManager.getBillingDB();
			Iterator iAssetUUIDs = db.executeQuery(sqlQry,sqlQrySub);
			if(iAssetUUIDs.hasNext()){
				bExistsAssetUUID = true;
			}
			return bExistsAssetUUID;
		} catch (Exception ex) {
			// A failure rolls back the current transaction before being rethrown.
			if (db != null)
				db.rollback();
			if ( log.isErrorEnabled() )
				log.error("RITEM0024", ex);
			throw ex;
		} 
	}

	/***
	 * This method is to assign an asset to the request item.
	 * @param assetUUID
	 * @throws Exception
	 */
	public void assignAssetUUID(String assetUUID) throws Exception {
		int requestItemID = this.getID();
		if(log.isTraceEnabled()){
			log.trace("In assignAssetUUID, asset UUID:" + assetUUID + " from request item:" + requestItemID);
		}		
		IDataSource db = null;
		try {
			// An existing link makes the call a no-op, so each asset is linked to a detail at most
			// once through this method.
			if (this.existsAssetUUID(assetUUID) )  {
				if(log.isTraceEnabled())
					log.trace("Asset UUID " + assetUUID + " already exists for request item id:" + requestItemID);
				return; // Do nothing since the subscription already has the asset assigned
			}

			db = BillingManager.getBillingDB();
			
			DBObject dbObj =  new DBObject("usm_link_subscription_asset");
			dbObj.put("request_id",this.getRequestID());			
			dbObj.put("request_item_id",requestItemID);
			dbObj.put("asset_uuid", Util.getUuiDBytes(assetUUID));
			// The link row is written without a commit here.
			db.save(dbObj);
			
		} catch (Exception ex) {
			if (db != null)
				db.rollback();
			if ( log.isErrorEnabled() )
				log.error("SDET0000", ex);
			throw ex;
		} 
	}

	/***
	 * This method is to unassign an asset from the request item
	 * @param assetUUID
	 * @throws Exception
	 */
	public void unassignAssetUUID(String assetUUID) throws Exception {
		int requestItemID = this.getID();
		if(log.isTraceEnabled())
			log.trace("In unassignAssetUUID, asset UUID:" + assetUUID + " from request item:" +requestItemID);
		IDataSource db = null;
		try {
			String sqlQry = "select * from usm_link_subscription_asset where request_item_id = ? and asset_uuid = ? ";
			Vector sqlQrySub = new Vector();
			sqlQrySub.add(this.getID());
			sqlQrySub.add(Util.getUuiDBytes(assetUUID));
			db = BillingManager.getBillingDB();
			Iterator iAssetUUID = db.executeQuery(sqlQry,sqlQrySub);
			// Only the first matching link row is destroyed.
			if(iAssetUUID.hasNext()){
				DBObject dbObj = (DBObject)iAssetUUID.next();
				db.destroy(dbObj);
			}
		} catch (Exception ex) {
			if (db != null)
				db.rollback();
			if ( log.isErrorEnabled() )
				log.error("SDET0000", ex);
			throw ex;
		} 
	}

	/***
	 * Marks the resource of this subscription detail as assigned.
	 * @param db
	 * @param loggedInUserObj
	 * @throws Exception
	 */
	public void resourceAssigned(IDataSource db, LoggedInUser loggedInUserObj) throws Exception {
		if(log.isTraceEnabled())
			log.trace("In Resource Assigned...");
		int requestID = getRequestID();
		if(requestID != -1) {
			if(log.isTraceEnabled())
				log.trace("This subscription object belongs to CA Service Catalog");
			Request reqObj = Request.getRequest(requestID);
			if(reqObj != null) {
				// With more than one item of the row still waiting for a resource, only this
				// detail moves to ST_RESOURCE_ASSIGNED; otherwise the request updates the whole
				// row at once.
				if(reqObj.countPendingResourceAssignmentItemsOnRateRow(getOfferingID(), getGroupID(), getSDRow()) > 1) {
					setStatus(ST_RESOURCE_ASSIGNED);
					save();
				} else {
					reqObj.updateLineItemRowStatus(db, loggedInUserObj, getOfferingID(), getGroupID(), getSDRow(),
							ST_RESOURCE_ASSIGNED, new HashSet<WorkflowPendingAction>());
				}
			}
		} else {
			if(log.isTraceEnabled())
				log.trace("This  subscription object belongs to CA Service Accounting Subscriptions");
			// Details outside a request go straight to ACTIVE.
			setStatus(ST_ACTIVE);
			save();
		}
		if(log.isTraceEnabled())
			log.trace("Done Resource Assigned");
	}

	private boolean completeOfferingPendingAction(LoggedInUser loggedInUsrObj, int approvalProcess,
			Iterator<?> pendingActionsItr) throws Exception {
		int requestId = getRequestID();
		int offeringId = getOfferingID();
		int groupId = getGroupID();
		// Offering-level actions are fetched for the request, offering and group when the caller
		// gave none.
		if(pendingActionsItr == null) {
			pendingActionsItr = RequestPendingAction.getRequestPendingActionsByOfferingId(requestId, offeringId, groupId);
		}
		return completeActivity(loggedInUsrObj, approvalProcess, pendingActionsItr);
	}

	private boolean completeRequestItemPendingAction(LoggedInUser loggedInUsrObj, int approvalProcess,
			Iterator<?> pendingActionsItr) throws Exception {
		int requestId = getRequestID();
		int requestItemId = getID();
		// Item-level actions are fetched for the request and this detail when the caller gave
		// none.
		if(pendingActionsItr == null) {
			if(log.isTraceEnabled())
				log.trace("Fetch list of pending fulfillment actions for request id, " + requestId
						+ ", by request item id, " + requestItemId);
			pendingActionsItr = RequestPendingAction.getRequestPendingActionsByRequestItemId(requestId, requestItemId);
		}
		return completeActivity(loggedInUsrObj, approvalProcess, pendingActionsItr);
	}

	/*
	 * Completes the pending actions the logged in user may complete.
	 * Returns true when no pending action remains.
	 */
	private boolean completeActivity(LoggedInUser loggedInUsrObj, int approvalProcess, Iterator rpaItr) throws Exception {
		if(log.isTraceEnabled()) {
			log.trace("In completeActivity loggedInUsrID:" + loggedInUsrObj.getUserID() + ", approvalProcess:"
					+ approvalProcess);
			log.trace("Is Cert User:" + loggedInUsrObj.isCertUser());
		}
		// Users with request proxy action access may complete actions assigned to others.
		boolean isSuperUser = UserAuthorizationHelper.hasAccessToRequestProxyAction(loggedInUsrObj.getLoggedInTenant(),
				loggedInUsrObj.getRoles());
		boolean bPushThroughAllowedForUser = false;
		Integer iPermission = Request.ValidatePermission(loggedInUsrObj, "access_control_916_push_through_request");
		if(iPermission == Request.ACCESS_GRANTED) {
			bPushThroughAllowedForUser = true;
		}
		// Having no pending action is an error unless the user is a cert user, an SP admin or has
		// push-through permission.
		if(!loggedInUsrObj.isCertUser() && !loggedInUsrObj.isSPAdmin() && !bPushThroughAllowedForUser
				&& !rpaItr.hasNext()) {
			throw new CommonException(5,
					" Cannot complete activity without any pending actions. Either the pending actions were not assigned or they have been already completed by some other user.");
		}
		HashSet<WorkflowPendingAction> wfList = null;
		// For approval processes 2 and 3 the field's set is used from the start.
		if(approvalProcess == 2 || approvalProcess == 3) {
			wfList = getWFList();
		}
		HashMap<Integer, RequestPendingAction> rpaMap = new HashMap<Integer, RequestPendingAction>();
		int rpaCount = 0;
		// Once a delegated action is met this stays true for the rest of the loop, so later
		// actions of other users are accepted too.
		boolean isDeligated = false;
		// actions assigned to other users, kept in case a delegated action of the same object shows up
		HashMap<Integer, RequestPendingAction> deligateMap = new HashMap<Integer, RequestPendingAction>();
		while(rpaItr.hasNext()) {
			rpaCount++;
			RequestPendingAction rpaObj = (RequestPendingAction) rpaItr.next();
			if(rpaObj.getStatus() == RequestPendingAction.ST_DELEGATED) {
				isDeligated = true;
				// Example: action A of another user on object 7 is held back; when delegated
				// action B on object 7 follows, A moves into rpaMap and B is added as well.
				if(deligateMap.containsKey(rpaObj.getObjectId())) {
					RequestPendingAction deligateObj = deligateMap.get(rpaObj.getObjectId());
					rpaMap.put(deligateObj.getRequestPendingActionId(), deligateObj);
					deligateMap.remove(Integer.valueOf(rpaObj.getObjectId()));
				}
			}
			// Actions assigned by user id to someone else are held back from non-super users.
			if(!isSuperUser && !isDeligated && null != rpaObj.getUserId() && !rpaObj.getUserId().isEmpty()
					&& !rpaObj.getUserId().equalsIgnoreCase(loggedInUsrObj.getUserID())) {
				deligateMap.put(rpaObj.getObjectId(), rpaObj);
				continue;
			}
			rpaMap.put(rpaObj.getRequestPendingActionId(), rpaObj);
		}
		// Actions existed but none may be completed by this user: returns false without completing
		// anything.
		if(rpaCount > 0 && !isSuperUser && rpaMap.isEmpty()) {
			return false;
		}
		ArrayList<Integer> remainingActions = new ArrayList<Integer>();
		remainingActions.addAll(rpaMap.keySet());
		int status = getStatus();
		// Rejected covers statuses 600 up to 799 and FULFILLMENT_CANCELLED; it is passed to the
		// manager with the action ids.
		boolean rejected = (status >= ST_REJECTED && status < ST_APPROVED) || status == ST_FULFILLMENT_CANCELLED;
		RequestPendingActionManager mgr = new RequestPendingActionManager(getRequestID(), getID(), remainingActions,
				rejected);
		// The manager decides which actions to complete and which workflow instances to update.
		PendingActionCompletionResult result = mgr.completeAction(BillingDB.getBillingDB(), loggedInUsrObj.getUserID(),
				loggedInUsrObj.getEiamGroups(),
				UserAuthorizationHelper.hasAccessToRequestProxyAction(loggedInUsrObj.getLoggedInTenant(),
						loggedInUsrObj.getRoles()));
		StringBuilder rpaList = new StringBuilder();
		int sequenceCount = 0;
		List<Integer> actionsToComplete = result.getPendingActionsToComplete();
		for(Integer rpaObjId : actionsToComplete) {
			RequestPendingAction rpaObj = rpaMap.get(rpaObjId);
			// Actions of types 2, 3 and 4 also record a workflow entry in the shared set.
			if(rpaObj.getActionType() == 2 || rpaObj.getActionType() == 4 || rpaObj.getActionType() == 3) {
				String workItemID = rpaObj.getWorkItemId();
				String processInstanceID = rpaObj.getProcessInstanceId();
				int requestID = rpaObj.getRequestId();
				if(null == wfList) {
					wfList = getWFList();
				}
				wfList.add(new WorkflowPendingAction(requestID, processInstanceID, workItemID, getID(),
						rpaObj.getActionType()));
			}
			m_completedReqPendActUser = loggedInUsrObj.getUserID();
			rpaObj.completeAction(m_completedReqPendActUser, sequenceCount);
			String rpaUsrId = rpaObj.getUserId();
			String rpaGrpId = rpaObj.getGroupId();
			// A new user id is recorded in preference to the group id; the group id is recorded
			// only when no user id was added for that action.
			if(!Util.isEmpty(rpaUsrId) && rpaList.indexOf(rpaUsrId) == -1) {
				rpaList.append(rpaUsrId).append(";");
				continue;
			}
			if(!Util.isEmpty(rpaGrpId) && rpaList.indexOf(rpaGrpId) == -1) {
				rpaList.append(rpaGrpId).append(";");
			}
		}
		for(Integer rpaId : remainingActions) {
			RequestPendingAction rpaObj = rpaMap.get(rpaId);
			String workItemID = rpaObj.getWorkItemId();
			String processInstanceID = rpaObj.getProcessInstanceId();
			int requestID = rpaObj.getRequestId();
			wfList.remove(new WorkflowPendingAction(requestID, processInstanceID, workItemID, getID(),
					rpaObj.getActionType()));
		}
		BillingDB.getBillingDB();
		// Every workflow instance the manager returned is given status 2.
		for(Integer instanceId : result.getInstancesToUpdate()) {
			new ObjectWorkflowInstance().updateStatus(instanceId, 2);
		}
		// Drops the trailing separator. Example: "u1;g2;" becomes "u1;g2".
		if(rpaList.length() > 0) {
			rpaList.deleteCharAt(rpaList.length() - 1);
			m_completedReqPendActList = rpaList.toString();
		}
		// The result depends only on whether remainingActions is empty.
		return remainingActions.isEmpty();
	}

	public static HashMap queryChargeableSubscriptions(IDataSource db, Vector accounts, SubscriptionDetails sd,
			int level_of_detail) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("select sd.*, rd.rate_row, rd.rate_col, rd.item_type, rd.enum_9 as cost_type, rd.text_5 as plan_set from ");
		sql.append(TBL_SUBSCRIPTION_DETAIL).append(" sd,");
		sql.append("usm_rate_definition").append(" rd");
		sql.append(" WHERE ");
		// The level picks which ids from the sample detail filter the rows.
		if(level_of_detail == LV_RATE_ITEM) {
			sql.append(" sd.item_id=rd.item_id and sd.item_id=" + sd.getItemID());
		} else if(level_of_detail == LV_RATE_ROW) {
			sql.append(" sd.item_id=rd.item_id and sd.rate_plan_id=" + sd.getRatePlanID() + " and sd.sd_row = "
					+ sd.getSDRow());
		} else if(level_of_detail == LV_OFFERING) {
			sql.append(" sd.item_id=rd.item_id and sd.rate_plan_id=" + sd.getRatePlanID());
		}
		// Accounts are rendered into the IN list by Util.collToSQL; no status filter is applied.
		sql.append(" AND sd.account_no in (").append(Util.collToSQL(accounts)).append(")");
		Vector newSD = new Vector();
		Iterator iter = db.queryObjects(TBL_SUBSCRIPTION_DETAIL, sql.toString());
		while(iter.hasNext()) {
			sd = (SubscriptionDetails) iter.next();
			newSD.addElement(sd);
		}
		HashSet planSets = new HashSet();
		HashSet planIDs = new HashSet();
		HashMap riTypes = new HashMap();
		Class m_budgetRI = Class.forName("com.ca.usm.billing.ServiceManager.BudgetRateItem");
		Integer itemType = sd.getInteger("item_type");
		RateItem ri = (RateItem) riTypes.get(itemType);
		if(ri == null) {
			if(log.isTraceEnabled()) log.trace("caching itemType" + itemType);
			ri = (RateItem) RateItem.createNew(itemType, (DBObject) db.newObject("rate_definition"));
			riTypes.put(itemType, ri);
		}
		if(m_budgetRI.isInstance(ri)) {
			int ct = sd.getInteger("cost_type");
			if(ct == 4 || ct == 5) {
				planSets.add(sd.getString("plan_set"));
				planIDs.add(sd.get("item_id"));
			}
		}
		sd.remove("rate_row");
		sd.remove("rate_col");
		sd.remove("item_type");
		sd.remove("cost_type");
		sd.remove("plan_set");
		HashMap subsInfo = new HashMap();
		subsInfo.put("subscriptions", newSD);
		subsInfo.put("plan_set", planSets);
		subsInfo.put("plan_id", planIDs);
		return subsInfo;
	}

	public static Vector queryAdjustmentSubscriptions(IDataSource db, Vector accounts) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("select sd.* from  ");
		sql.append(TBL_SUBSCRIPTION_DETAIL).append(" sd");
		sql.append(" where account_no in (");
		sql.append(Util.collToSQL(accounts)).append(") AND charge=0");
		// Same filters as queryAdjustmentSubscription, over a list of accounts.
		sql.append(" AND ( sd.status between ").append(ST_ACTIVE).append(" and ").append(ST_INACTIVE);
		sql.append(" ) AND sd.subscription_type=").append(TY_GENERAL_ADJUSTMENT);
		sql.append(" AND sd.enum_1!=-1");
		Vector newSD = new Vector();
		Iterator iter = db.queryObjects(TBL_SUBSCRIPTION_DETAIL, sql.toString());
		while(iter.hasNext()) {
			SubscriptionDetails sd = (SubscriptionDetails) iter.next();
			newSD.addElement(sd);
		}
		return newSD;
	}

	/* Parses a date string, adding a midnight time to date-only values, and returns it in GMT. */
	private static CADate parseDate(String strDate, String format, TimeZone tz) throws Exception {
		// Null or empty input returns null.
		if(strDate != null && strDate.length() != 0) {
			// A string of 11 characters or fewer is taken as date only and gets midnight appended.
			if(strDate.length() <= 11) {
				strDate = strDate + " 00:00:00";
			}
			CADate dt = new CADate(strDate, format, tz);
			return dt.toGMT();
		}
		return null;
	}

	public SubscriptionDetails getColumnZeroSDObject() throws Exception {
		// Finds the column 0 detail in the same offering, group, row and request; ids are
		// concatenated into the SQL.
		String sqlQry = " select sd.* from usm_subscription_detail sd, usm_rate_definition rd  where sd.offering_id = "
				+ getOfferingID() + " and sd.group_id = " + getGroupID() + " and sd.sd_row = " + getSDRow()
				+ " and rd.rate_col = 0 and sd.item_id=rd.item_id and sd.request_id=" + getRequestID();
		IDataSource db = BillingDB.getBillingDB();
		SubscriptionDetails subObj = null;
		Iterator sqlItr = db.executeQuery(sqlQry);
		if(sqlItr.hasNext()) {
			subObj = (SubscriptionDetails) sqlItr.next();
		}
		return subObj;
	}

	public static SubscriptionDetails getSLASubscriptionDetails(int slaInstanceId) throws Exception {
		IDataSource db = null;
		db = BillingManager.getBillingDB("");
		SubscriptionDetails subObj = null;
		// Matches the text_2 column against the number; the first row found is returned.
		String query = "text_2 = " + slaInstanceId;
		Iterator itrSubDetails = db.queryObjects(TBL_SUBSCRIPTION_DETAIL, query);
		if(itrSubDetails.hasNext()) {
			subObj = (SubscriptionDetails) itrSubDetails.next();
		}
		return subObj;
	}

	/**
	 * Orders status history entries by ascending timestamp.
	 */
	static class StatComparator implements Comparator {
		public int compare(Object obj1, Object obj2) {
			Hashtable ht1 = (Hashtable) obj1;
			Hashtable ht2 = (Hashtable) obj2;
			return ((CADate) ht1.get("timestamp")).compareTo((CADate) ht2.get("timestamp"));
		}
	}

	public String getLastModifiedByUserId() throws Exception {
		IDataSource db = BillingManager.getBillingDB("");
		// Reads the user of the highest request_status_id for this detail.
		String sql = "select user_id  from usm_request_status where request_status_id=(select max(request_status_id) from usm_request_status where subscription_detail_id="
				+ getID() + ")";
		String userID = null;
		Iterator<?> userIDItr = null;
		try {
			userIDItr = db.executeQuery(sql);
			// Errors are printed and null is returned.
			db.commit();
			if(userIDItr != null) {
				while(userIDItr.hasNext()) {
					DBObject dbObj = (DBObject) userIDItr.next();
					userID = dbObj.getString("user_id");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(log.isTraceEnabled())
			log.trace("Done getLastModifiedByUserId");
		return userID;
	}

	/**
	 * Starts as true and stays true on any error.
	 */
	public boolean isValidCancellationState(LoggedInUser loggedInUsrObj) {
		boolean cancelflag = true;
		try {
			// The allowed_cancellation_state config value of the user's catalog business unit is
			// the minimum status bound in WHERE_CLAUSE.
			String loggedInUserCatalogBU = BillingConfig.getCatalogBusinessUnit(loggedInUsrObj.getLoggedInTenant(), true);
			BillingConfig bc = new BillingConfig();
			BillingConfigObject bcObj = bc.getBillingConfigObject(loggedInUserCatalogBU, "request",
					"allowed_cancellation_state");
			String config_status = bcObj.getValue();
			boolean isStatusMatched = false;
			IDataSource db = BillingManager.getBillingDB();
			try {
				Iterator<IDataObject> statusItr = db.queryObjects(TBL_REQUEST_STATUS, WHERE_CLAUSE,
						Arrays.asList(new Object[]{getID(), getID(), getID(), config_status}));
				int subscriptionStatus = getStatus();
				// A stuck item is judged by the status the request recorded before it got stuck.
				if(subscriptionStatus == Request.ST_STUCK) {
					Request reqObj = Request.getRequest(getRequestID());
					subscriptionStatus = reqObj.getOldStatus(getID(), Request.ST_STUCK);
				}
				while(statusItr.hasNext()) {
					log.trace("isValidCancellationState--ID=" + getID());
					// The condition holds whenever the status is not ACTIVE. Example: status 1000
					// with one matching history row makes the result false.
					if(subscriptionStatus == ST_CANCELLED || subscriptionStatus == ST_INACTIVE || subscriptionStatus != ST_ACTIVE) {
						cancelflag = false;
					}
					statusItr.next();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(log.isTraceEnabled())
				log.trace("Done isValidCancellationState");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cancelflag;
	}

	private static Vector<SubscriptionDetails> getRelatedSubDetailsForServiceOption(int requestID, int offeringId,
			int ratePlanId, int groupID, int sdRow) throws Exception {
		Vector<SubscriptionDetails> subscriptionDetailsList = new Vector<SubscriptionDetails>();
		IDataSource db = BillingManager.getBillingDB();
		Iterator<IDataObject> iter = db.queryObjects(TBL_SUBSCRIPTION_DETAIL, SD_REQUEST_WHERE_CLAUSE,
				Arrays.asList(new Object[]{requestID, offeringId, ratePlanId, groupID, sdRow}));
		while(iter.hasNext()) {
			subscriptionDetailsList.addElement((SubscriptionDetails) iter.next());
		}
		return subscriptionDetailsList;
	}

	public static Vector<SubscriptionDetails> getRateItemsOfRequestByGroupId(int requestID, int groupID)
			throws Exception {
		Vector<SubscriptionDetails> subscriptionDetailsList = new Vector<SubscriptionDetails>();
		IDataSource db = BillingManager.getBillingDB();
		Iterator<IDataObject> iter = db.queryObjects(TBL_SUBSCRIPTION_DETAIL, SD_REQUEST_CLAUSE,
				Arrays.asList(new Object[]{requestID, groupID}));
		while(iter.hasNext()) {
			subscriptionDetailsList.addElement((SubscriptionDetails) iter.next());
		}
		return subscriptionDetailsList;
	}

	/**
	 * Non-deleted details of the request, in the order the database returns them.
	 */
	public static Vector<SubscriptionDetails> getSubscriptionDetailsByRequest(int requestID) throws Exception {
		Vector<SubscriptionDetails> subscriptionDetailsList = new Vector<SubscriptionDetails>();
		IDataSource db = BillingManager.getBillingDB();
		Iterator<IDataObject> iter = db.queryObjects(TBL_SUBSCRIPTION_DETAIL, SD_REQUEST_CLAUSE_BY_REQ_ID,
				Arrays.asList(new Object[]{requestID}));
		while(iter.hasNext()) {
			subscriptionDetailsList.addElement((SubscriptionDetails) iter.next());
		}
		return subscriptionDetailsList;
	}

	public static ArrayList<SubscriptionDetails> getSubscriptionDetailsByRequestIdandStatus(int requestID, int status)
			throws Exception {
		ArrayList<SubscriptionDetails> subscriptionDetailsList = new ArrayList<SubscriptionDetails>();
		Vector<Integer> substitutions = new Vector<Integer>();
		substitutions.addElement(requestID);
		substitutions.addElement(status);
		IDataSource db = BillingManager.getBillingDB();
		Iterator<IDataObject> iter = db.queryObjects(TBL_SUBSCRIPTION_DETAIL, SD_REQUEST_CLAUSE_BY_REQ_ID_BY_STATUS,
				substitutions);
		// Committed before iterating; the status is bound as an exact match.
		db.commit();
		while(iter.hasNext()) {
			SubscriptionDetails sd = (SubscriptionDetails) iter.next();
			subscriptionDetailsList.add(sd);
		}
		return subscriptionDetailsList;
	}

	/**
	 * Returns the iterator of GET_TOTAL_SERVICE_OPTIONS unread.
	 */
	public static Iterator<IDataObject> getUniqueServiceOptionsInARequest(int requestID) throws Exception {
		int totalServiceOptionsInARequest = 0;
		IDataSource db = BillingManager.getBillingDB();
		Iterator<IDataObject> iter = db.executeQuery(GET_TOTAL_SERVICE_OPTIONS,
				Arrays.asList(new Object[]{requestID}));
		return iter;
	}

	/**
	 * Both placeholders take the same request id.
	 */
	public static Vector<SubscriptionDetails> getReservationSubDetailsInCartByRequest(IDataSource db, int requestID)
			throws Exception {
		Vector<SubscriptionDetails> subscriptionDetailsList = new Vector<SubscriptionDetails>();
		Iterator<IDataObject> iter = db.executeQuery(SQL_SELECT_SUBS_IN_CART,
				Arrays.asList(new Object[]{requestID, requestID}));
		while(iter.hasNext()) {
			SubscriptionDetails sd = (SubscriptionDetails) iter.next();
			subscriptionDetailsList.addElement(sd);
		}
		return subscriptionDetailsList;
	}

	public static Vector<SubscriptionDetails> getNonReservationFormRelatedSubDetailsInCartByRequest(IDataSource db,
			int requestID) throws Exception {
		Vector<SubscriptionDetails> subscriptionDetailsList = new Vector<SubscriptionDetails>();
		Iterator<IDataObject> iter = db.executeQuery(NON_RESERVATION_FORM_RELATED_SSUBS_IN_CART,
				Arrays.asList(new Object[]{requestID, requestID}));
		while(iter.hasNext()) {
			SubscriptionDetails sd = (SubscriptionDetails) iter.next();
			subscriptionDetailsList.addElement(sd);
		}
		return subscriptionDetailsList;
	}

	public static Vector<SubscriptionDetails> getFormSpecifiedSubscriptionDetailsInCartByRequest(IDataSource db,
			int requestID) throws Exception {
		Vector<SubscriptionDetails> subscriptionDetailsList = new Vector<SubscriptionDetails>();
		Iterator<IDataObject> iter = null;
		// the string concatenation differs between database types
		if(db.getType() == 2) {
			// The query with '+' and collate is used for database type 2, the '||' form for all
			// others.
			iter = db.executeQuery(SQL_SELECT_FORM_SPECIFIED_SUBS_IN_CART + SQL_SELECT_FORM_SPECIFIED_SUBS_IN_CART1,
					Arrays.asList(new Object[]{requestID}));
		} else {
			iter = db.executeQuery(SQL_SELECT_FORM_SPECIFIED_SUBS_IN_CART + SQL_SELECT_FORM_SPECIFIED_SUBS_IN_CART2,
					Arrays.asList(new Object[]{requestID}));
		}
		if(iter != null) {
			while(iter.hasNext()) {
				SubscriptionDetails sd = (SubscriptionDetails) iter.next();
				subscriptionDetailsList.addElement(sd);
			}
		}
		return subscriptionDetailsList;
	}

	/**
	 * Column 0 details of a request whose rate item has type 0 or 15 and enum_9 of 1.
	 */
	private static String SELECT_Attachment_Mandatory_ITEMIDS = "select distinct sd.* from usm_subscription_detail sd, usm_rate_definition rd where request_id = ? and sd.item_id=rd.item_id and rd.rate_col=0 and (rd.item_type=0 or rd.item_type=15) and rd.enum_9=1";

	public static Hashtable <String, String> getRateItemsForWhichAttachmentsAreMandatory(String RequestID, LoggedInUser loggedInUser) throws Exception {
		IDataSource db = BillingManager.getBillingDB();
		Hashtable <String, String>rateItems = new Hashtable <String, String>();
		
		// The request id is bound as a string.
		Iterator <IDataObject>iter = db.executeQuery(SELECT_Attachment_Mandatory_ITEMIDS, Arrays.asList(new Object[]{RequestID}));
		while(iter.hasNext()) {
			SubscriptionDetails reqSubscriptionObject = (SubscriptionDetails) iter.next();
			int subID =  reqSubscriptionObject.getID();
			//Check if the attachments are available for that item, if not recommend that these are uploaded
			Vector<Asset> assets = reqSubscriptionObject.getAttachments(reqSubscriptionObject.getRequestID(), subID, loggedInUser); 
			// Items without attachments are added under the key "ItemID_" plus the item id, mapped
			// to the item text.
			if ( assets.size() == 0) {
				// create hashtable of rate items without attachments
				//will use this hashtable to show alert message later
			    RateItem rateItem = ServiceOptionElementHelper.getRateItem(reqSubscriptionObject.getItemID());
			    rateItem.getItemID();
			    rateItem.getItemText();
			    if (rateItems.get(String.valueOf(rateItem.getItemID())) == null)
				  rateItems.put("ItemID_" + String.valueOf(rateItem.getItemID()),rateItem.getItemText());
			}
		}
		return rateItems;
	}

	public Vector <Asset> getAttachments(int requestID, int subscriptionID, LoggedInUser loggedInUser) throws Exception {

		Vector  <Asset> attachments = new Vector <Asset>();
		try {		
			// Reads the root folder for the request with 100 as its first argument; any failure is
			// logged and leaves the result empty.
			FolderAsset root = FolderAsset.getRoot(100, requestID,
													loggedInUser, false);
			if (root != null)		
				attachments = root.getSubscriptionAttachments(subscriptionID, loggedInUser);
					
		}
		catch (Exception ex) {
		
			if (log.isErrorEnabled()) {
				log.error("CREQ0015", ex);
			} 
		}
		return attachments;

	}
	
	/**
	 * Six parameters; text_1 holds the form id, and only subscription_type 5 rows match.
	 */
	private static final String SELECT_RELATED_FORM_SUB = "request_id=? and group_id=? and sd_row=? and text_1=?"+
					" and offering_id=? and rate_plan_id=? and subscription_type="+SubscriptionDetails.TY_NEW_FORM_RATE_ITEM;
	
	/**
	 * Detail ids of one request row whose rate item has type 3, enum_5 of 7 and a non-null text_2.
	 */
	private static final String SELECT_RELATED_FORM_SPECIFIED_FIELD_EFFECTIVE = 
		"select sd.id from usm_subscription_detail sd, usm_rate_definition rd where sd.request_id = ? and sd.offering_id = ? and sd.rate_plan_id = ? and sd.group_id = ? and sd.sd_row = ? and rd.item_id = sd.item_id and rd.rate_plan_id = sd.rate_plan_id and rd.item_type = 3 and rd.enum_5 = 7 and rd.text_2 is not null";

	/**
	 * Returns a type 14 form detail with enum_2 not -1 only when the same row also holds a type 15
	 * item; otherwise null.
	 */
	public static SubscriptionDetails getReservationRelatedFormSd(int requestID, int offeringID, int ratePlanID, 
			int groupId, int sdRow) throws Exception{
		Vector<SubscriptionDetails> subscriptionDetailsList = getRelatedSubDetailsForServiceOption(requestID, offeringID, ratePlanID, groupId, sdRow);
		boolean reservationRow = false;
		SubscriptionDetails returnFormSd = null;
		// The scan stops as soon as both a type 15 item and a form detail have been seen, so the
		// first matching form detail after that point wins.
		for(SubscriptionDetails sd:subscriptionDetailsList){
			if(reservationRow && returnFormSd != null)
				break;
			if(sd.getRateItemType()==14){
				if(sd.getEnum2()!=-1)
					returnFormSd=sd;
			} else if(sd.getRateItemType()==15) {
				reservationRow=true;
			}
		}
		//If no reservation row exist, then return null
		if(!reservationRow){
			// A form detail found without a type 15 item in the row is discarded.
			returnFormSd=null;
		}
		return returnFormSd;
	}
	
	public static SubscriptionDetails getRelatedFormSubscription(IDataSource db, int requestID,
			int groupID, int sdRow, int formId, int offering_id, int rate_plan_id) throws Exception {
		SubscriptionDetails sd = null;
		
		Iterator<IDataObject> iter = db.queryObjects(SubscriptionDetails.TBL_SUBSCRIPTION_DETAIL, 
				SELECT_RELATED_FORM_SUB, Arrays.asList(new Object[]{requestID,groupID,sdRow,formId,offering_id,rate_plan_id}));

		if(iter.hasNext()){
        	sd = (SubscriptionDetails) iter.next();
        }

		return sd;
	}

	public static boolean isReservationRelatedServiceOption(int requestID, int offeringID, int ratePlanID, 
						int groupId, int sdRow) throws Exception{
		Vector<SubscriptionDetails> subscriptionDetailsList = getRelatedSubDetailsForServiceOption(requestID, offeringID, ratePlanID, groupId, sdRow);
		boolean reservationRow = false;
		for(SubscriptionDetails sd:subscriptionDetailsList){
			// True when any detail of the row has a rate item of type 15.
			if(sd.getRateItemType()==15) {
				reservationRow=true;
				break;
			}
		}
		return reservationRow;
	}
	
	public static boolean isFormSpecifiedFieldEffectiveRelatedServiceOption(int requestID, int offeringID, int ratePlanID, int groupId, int sdRow) throws Exception{
		boolean isFieldEffective = false;
		IDataSource db = BillingManager.getBillingDB();
		Iterator<IDataObject> iter = db.executeQuery(
				SELECT_RELATED_FORM_SPECIFIED_FIELD_EFFECTIVE, Arrays.asList(new Object[]{requestID, offeringID, ratePlanID, groupId, sdRow}));
									
	    if(iter.hasNext())
	    	isFieldEffective = true;
		return isFieldEffective;
	}
	
	/**
	 * Type 15 request items with text_3 not 3, a status that is not deleted and outside 100 to
	 * 199, and an unsubscribed date after the bound date.
	 */
	private static final String SELECT_RM_RESERVATION = "select sd.id from usm_subscription_detail sd, usm_rate_definition rd where sd.request_id = ? and rd.item_id = sd.item_id and rd.rate_plan_id = sd.rate_plan_id and rd.item_type = 15 and rd.text_3 != 3 and ((sd.status < 100 or sd.status >= 200) and sd.status != 0) and sd.unsubscribed_date > ?";

	
	/**
	 * True when at least one such item has an unsubscribed date after the current GMT time.
	 */
	public static boolean needReturnReservation(int requestID) throws Exception{
		boolean needReturnReservation = false;
		CADate currentDate = CADate.getGMT();
		IDataSource db = BillingManager.getBillingDB("");
		Iterator execQry = db.executeQuery(SELECT_RM_RESERVATION, Arrays.asList(new Object[]{requestID, currentDate}));
							
	    if (execQry.hasNext()) {
	    	needReturnReservation = true;
	    }
	    return needReturnReservation;
	}	
	
	/*
	 * Checks whether the not submitted items of a request hold more than one
	 * operation for the same reservation id.
	 */
	private static final String QRY_FIND_RESERVATION_IDS_BY_REQUEST = "select fm.form_elem_value from usm_subscription_detail sd, usm_request_item_form fm where sd.request_id = (select request_id from usm_subscription_detail where id = ?) and sd.status >= 100 and sd.status < 200 and sd.id = fm.subscription_detail_id and fm.form_elem_name = 'reservation_id'";

	private static final String SD_REQUEST_OFFERING_GROUP_CLAUSE = "request_id= ? and offering_id = ? and group_id = ? ";

	
	/**
	 * Reads the form values of the not-submitted items of the detail's request and reports whether
	 * any reservation id repeats.
	 */
	public static boolean existMulitpleReservationOpsForSameReservationInReqeust(int subId) throws Exception{
		boolean retValue = false;
		IDataSource db = BillingManager.getBillingDB("");
		Iterator execQry = db.executeQuery(QRY_FIND_RESERVATION_IDS_BY_REQUEST, Arrays.asList(new Object[]{subId}));

		String rIdString = "";
		HashMap<String, Integer> reservationIds = new HashMap<String, Integer>();
		while (execQry.hasNext()) {
			DBObject obj = (DBObject)execQry.next();
			rIdString = obj.getString("form_elem_value", "");

			if (rIdString.isEmpty()) {
				continue;
			}

		    // Values without '|' or with an empty id before it are skipped. Example: "r1|a" then
		    // "r1|b" returns true.
		    int idx = rIdString.indexOf('|');
		    if (idx < 0) {
		    	continue;
		    }

		    String rId = rIdString.substring(0, idx);
			if (rId.isEmpty()) {
				continue;
			}

			if (reservationIds.containsKey(rId)) {
				//found multiple operations for the same reservation
				retValue = true;
				break;
			}
	        reservationIds.put(rId, 1);
		}		
		return retValue;
	}	
	
	
	/*---------------------------------------------------------------------------*/
	/*  Returns the new status of the SD obj, calcs it based on existing
	/*  info
	/*---------------------------------------------------------------------------*/
	public int getNewStatus(Tenant sdTenant, int currentStatus) throws Exception{
		if ( log.isTraceEnabled() ) log.trace ("In SubscriptionDetails getNewStatus..." );
		
		if ( log.isTraceEnabled() ) log.trace (" currentStatus = " + currentStatus);
		
		// Statuses with no mapping, or tenants where request flow is not allowed, return the input
		// unchanged.
		int newStatus = currentStatus;
					
		if(DiscreteRequest.isRequestFlowAllowed(sdTenant, currentStatus)){						
			switch (currentStatus) {
			
	            // Both resource-assigned and fulfilled details become ACTIVE.
	            case ST_RESOURCE_ASSIGNED:
	            case ST_FULFILLED: 
					newStatus = ST_ACTIVE;
					break;
					
				// Approval processes 2 and 3 send an approved item to PENDING_FULFILLMENT; any
				// other value takes the offering's default status on approval.
				case ST_APPROVAL_DONE:				
					Offerings offrObj = ServiceOfferingHelper.getOffering(getOfferingID()); 			
					int offrApprProcess = offrObj.getApprovalProcess();
					if(log.isTraceEnabled())
		  	  	  		log.trace("Offering Approval Process=" + offrApprProcess);
	            	if (offrApprProcess == 2 || offrApprProcess == 3) {
	                	newStatus = ST_PENDING_FULFILLMENT;
	            	} else {
					    int defaultStatusOnApproval = offrObj.getDefaultOnApprovalStatus();
					    newStatus = defaultStatusOnApproval; 					
					}
					break;
					
				// A cancelled fulfillment becomes CANCELLED.
				case ST_FULFILLMENT_CANCELLED:
					newStatus = ST_CANCELLED;
				break;
				
				default: break;
			}
		}
		return newStatus;
	}
	
	/*---------------------------------------------------------------------------*/
	/*  Fetches the old sd object for comparison in postEvent, sets new status
	/*  and saves the SD object
	/*---------------------------------------------------------------------------*/
	public void saveNewStatus(int status) throws Exception{
		IDataSource db = BillingManager.getBillingDB(getDomain());
		// The snapshot is taken before the status changes, so it holds the pre-mapping state.
		m_oldProp = getSubscriptionDetailMap(false);
		setStatus(status);
	    
	    // Eligible when the detail is new or its status changed.
	    if(eligibleToPostSubscriptionDetailStatus()){
	    	postSubscriptionDetailStatus();
	    }
		// Written without a commit; the caller's commit covers this write.
		db.save(this);
	}

	/*---------------------------------------------------------------------------*/
	/** This method is to retrieve all the subscription details corresponding to the
	 * request id, offering id and group id
	 **/
	public ArrayList<SubscriptionDetails> getSubscriptionsByRequestOfferingGroupID(int requestID,
			int offeringID,int groupID) throws Exception
	{
		// Reads only its arguments, not this instance's fields.
		ArrayList<SubscriptionDetails> subscriptionDetailsList = new ArrayList<SubscriptionDetails>();
		Vector<Integer> substitutions = new Vector<Integer>();
		substitutions.addElement(requestID);
		substitutions.addElement(offeringID);
		substitutions.addElement(groupID);
		IDataSource db = BillingManager.getBillingDB();
		Iterator<IDataObject> iter = db.queryObjects(SubscriptionDetails.TBL_SUBSCRIPTION_DETAIL, SD_REQUEST_OFFERING_GROUP_CLAUSE, substitutions);
		db.commit();
		while (iter.hasNext())
		{
			SubscriptionDetails sd = (SubscriptionDetails) iter.next();
			subscriptionDetailsList.add(sd);
		}
		return subscriptionDetailsList;
	}

	public int getCancelRequestState(LoggedInUser loggedInUserObj)
			throws Exception {
		// Each later check overrides the earlier one: a valid state grants, CANCELLED denies, and
		// ACTIVE defers to the completed-request config.
		Integer cancelRequestState = Request.ACCESS_DENIED;
		// Check if the item is in a state that allows cancellation
		boolean isCancelValid = getisValidCancellationState(loggedInUserObj);
		if (isCancelValid){
			cancelRequestState = Request.ACCESS_GRANTED;
		}
		// If the line item is already cancelled, hide the cancel link.
		if (getStatus()==ST_CANCELLED) {
			cancelRequestState = Request.ACCESS_DENIED;
		}
		// For an ACTIVE item the cancel_completed_requests setting alone decides.
		if (getStatus()== ST_ACTIVE) {
			cancelRequestState = isCancellationAllowedForCompletedRequests(loggedInUserObj) ? Request.ACCESS_GRANTED : Request.ACCESS_DENIED;
		}
		return cancelRequestState;
	}


	private boolean isCancellationAllowedForCompletedRequests(LoggedInUser loggedInUserObj) {
		String loggedInUserCatalogBU = BillingConfig.getCatalogBusinessUnit(loggedInUserObj.getLoggedInTenant(), true);
		BillingConfig bc = new BillingConfig();
 	    BillingConfigObject bcObj = bc.getBillingConfigObject(loggedInUserCatalogBU,"request","cancel_completed_requests");
 	    String cancel_completed = bcObj.getValue();
		// A config value of "0" denies; any other value allows.
		return !cancel_completed.equals("0");
	}

	/**
	 * Append service option id and option is local under catalog to the output of subscription's getMap call.
	 * @param db Database
	 * @param subsId subscription id
	 * @param props properties to append to
	 * @return Properties generated from subscription's getMap call with serviceOptionId and isLocal appended
	 */
	@SuppressWarnings("unchecked")
	public static Properties appendServiceOptionDetailsToEventProps(IDataSource db, int subsId, Properties props) throws Exception {

		// Reloads the detail by id from the default database to get its rate plan and item.
		SubscriptionDetails subs = SubscriptionDetails.getSubscriptionDetails(subsId);

		// The "!Integer" suffix in the keys names the value type of the event property.
		int serviceOptionId = ServiceOptionHelper.findServiceOptionIdByRPItemID(db, subs.getRatePlanID(), subs.getItemID());

		if (serviceOptionId != -1) {

			props.put("service_option_id!Integer", serviceOptionId);

			ServiceOption.Dao daoOption = db.buildDao(ServiceOption.Dao.class);
			IDataObject uselocal = daoOption.findLocalPolicyUsageById(serviceOptionId);

			// Gives 1 when local_actions_only is 0 or 2 and 0 otherwise, the same rule as IS_LOCAL
			// in getSubscriptionDetailMap.
			props.put("is_local!Integer", (uselocal.getInteger("local_actions_only", 0) != 0 && uselocal.getInteger("local_actions_only", 0) != 2) ? 0 : 1);

		}

		return props;

	}

	public static List<Map<String, String>> getSubscriptionRelatedFormData(IDataSource db, int subscriptionDetailID) throws Exception{
		List<Map<String, String>> formData = new ArrayList<Map<String, String>>();
		RequestItemForm reqItemForm = new RequestItemForm();
		// The form id of this detail selects the map of field types.
		String formId = RequestItemForm.getFormID(subscriptionDetailID);
		if ( log.isTraceEnabled() ){
			log.trace ("********************FORMID:" + formId + " *******subscriptionDetailID:" + subscriptionDetailID );
		}
		Map<String, String> formFieldTypes = reqItemForm.getFDFormIdTypeMap(db, formId);
       	String formDataQuery = "select form_elem_name, form_elem_value from usm_request_item_form where subscription_detail_id = ?";
       	Iterator <?>itr = db.executeQuery(formDataQuery, Arrays.asList(subscriptionDetailID));
		while(itr.hasNext()){
          	DBObject dbObj = (DBObject) itr.next();
          	Map <String,String> formElemData = new HashMap<String,String>();
          	String formElemId = dbObj.getString("form_elem_name");
          	formElemData.put("name", formElemId);
          	formElemData.put("value", dbObj.getString("form_elem_value"));
          	// An element name missing from the type map gets a null type.
          	formElemData.put("type", formFieldTypes.get(formElemId));
          	formData.add(formElemData);
		}
		return formData;
	}
	
	/**
	 * This method is for getting the form data of all form subscriptions that belong to the same
	 * request, offering, group, rate plan and row as the given subscription.
	 */
	public static Map<String, List<Map<String, String>>> getSubscriptionRowRelatedFormDataMap(IDataSource db, int subscriptionDetailID) throws Exception{
		Map<String, List<Map<String, String>>> formDataMap = new HashMap<String, List<Map<String, String>>>();
		
		// Finds every type 5 detail that shares request, offering, group, rate plan and row with
		// the given detail, the detail itself included when it is of type 5.
		String formItemIdsQuery = "select usd1."+SD_ID+" from "+TBL_SUBSCRIPTION_DETAIL+" usd1, "+TBL_SUBSCRIPTION_DETAIL+
						" usd2 where usd1."+SD_REQUEST_ID+" = usd2."+SD_REQUEST_ID+" and usd1."+SD_OFFERING_ID+" = usd2."+SD_OFFERING_ID+
						" and usd1."+SD_GROUP_ID+" = usd2."+SD_GROUP_ID+" and usd1."+SD_RATE_PLAN_ID+" = usd2."+SD_RATE_PLAN_ID+
						" and usd1."+SD_ROW +" = usd2."+SD_ROW+" and usd1."+SD_SUBSCRIPTION_TYPE+" = 5 and usd2."+SD_ID+" = ?";

		Iterator <?> itr = db.executeQuery(formItemIdsQuery, Arrays.asList(subscriptionDetailID));
		
		while(itr.hasNext()){
			DBObject dbObj = (DBObject) itr.next();
			// Keyed by each form detail's id as a string; details without form fields are left
			// out.
			List<Map<String, String>> formDataForSubscription = getSubscriptionRelatedFormData(db, dbObj.getInteger(SD_ID));
			if(formDataForSubscription.size() != 0){
				formDataMap.put(dbObj.getString(SD_ID), formDataForSubscription);
			}
		}
		
		return formDataMap;
	}

}
