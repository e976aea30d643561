/*
 * Connects service-request forms to a reservation manager web service. Form parameter strings are
 * parsed into maps and turned into ReservationCreateRequest objects, which RMWebserviceManager
 * uses to check availability, reserve, extend or cancel. Each operation returns a Hashtable with
 * "error_code", "error_details" and "reservationDetails" entries rather than throwing.
 * reserveAfterCheckAvailability picks the operation from a code in the second argument. Static
 * helpers read subscription detail rows and stored form element values from the database, so
 * request dates can be rebuilt from a saved form using a per-operation choice of field names.
 */
package com.ca.usm.integration.reservationmgr;

import com.ca.dpm.axis.reservationmgr.CancelReservationRequest;
import com.ca.dpm.axis.reservationmgr.ExtendReservationRequest;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.NewFormRateItem;
import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Configuration;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.integration.reservationmgr.data.Reservation;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.RMWebserviceManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReservationManagerOperations extends CContentPlugin {
	/**
	 * Form attribute names whose values may carry a "$2" display-name suffix;
	 * createFormMapFromParams strips it.
	 */
	public static final String TEMPLATE_ID = "template_id";
	public static final String VM_TEMPLATE_ID = "vm_template_id";
	public static final String RESERVATION_ID = "reservation_id";
	public static final String PHYSICAL_SYSTEM_ID = "physical_system_id";
	public static final String ORGUNIT_ID = "orgunit_id";
	public static final String NUMBER_OF_SYSTEMS = "number_of_systems";
	public static final String RESERVED_SYSTEM_NAME_LIST = "reserved_system_name_list";

	/**
	 * The logger is obtained for SubscriptionDetails, so this class's messages are logged under
	 * that category.
	 */
	private final static Log log = LogFactory.getLog(SubscriptionDetails.class);
	/**
	 * Keys holding epoch-millisecond timestamps; getDynamicReservationFieldValues builds the same
	 * "_fdms$$" suffix from other field names.
	 */
	final public static String START_DATE_TIME_MILLIS_AUTO = "start_date_time_fdms$$";
	final public static String END_DATE_TIME_MILLIS_AUTO = "end_date_time_fdms$$";
	private final static String EXTEND_DATE_TIME_MILLIS_AUTO = "extension_date_time_fdms$$";
	private final static String USER_NAME = "user_name";
	private final static String SOFTWARE_ID = "software_id";
	private final static String SYSTEM_ID = "system_id";
	private final static String SELECTED_ID_DISPALY_NAME = "selected_id_display_name";
	private final static String EXTENTION_DATE_TIME = "extension_date_time";
	private final static String END_DATE_TIME = "end_date_time";
	private final static String START_DATE_TIME = "start_date_time";
	/**
	 * Status codes from getResourceAvailabilityStatus: 0 when available, 2 on any other failure, 3
	 * when the requested dates are unavailable.
	 */
	public static final int TEMPLATE_AVAILABLE = 0;
	/**
	 * getFormSubDetailsByReqId binds status 0 as the excluded status, enum_1 as 1 and item_type as
	 * 14.
	 */
	private static final String GET_FD_FORM_FROM_REQ_AND_GRP_ID = "select s.* from usm_subscription_detail s, usm_rate_definition r "
			+ "WHERE request_id=? AND s.status <> ? and r.item_id=s.item_id AND r.enum_1=? and r.item_type=?";
	public static final int TEMPLATE_UNAVAILABLE_DATES = 3;
	public static final int TEMPLATE_RM_ERROR = 2;

	/**
	 * Self-join: it finds the row b that shares request, offering, group and sd_row with row a
	 * (given by id) and whose rate item has the bound type; getReservationSdFromSdId binds 15.
	 */
	private static final String GET_RESERVATION_SD_FROM_SD_ID = "select b.* from usm_subscription_detail a, usm_subscription_detail b, usm_rate_definition c where "
			+ "a.request_id=b.request_id AND a.offering_id = b.offering_id AND a.group_id=b.group_id AND a.sd_row=b.sd_row AND b.item_id=c.item_id AND "
			+ "c.item_type=? AND a.id=?";

	/**
	 * Splits on "^" into "name:value" tokens and divides each at its first colon, so values may
	 * contain further colons. Tokens with no colon, or with a colon at position 0, are dropped. A
	 * repeated name overwrites the earlier value. Example: "reservation_id:R7$2Lab^user_name:x"
	 * gives reservation_id=R7, selected_id_display_name=Lab and user_name=x.
	 */
	HashMap<String, String> createFormMapFromParams(String formParams) {

		HashMap<String, String> formValues = new HashMap<String, String>();
		StringTokenizer formParamArray = new StringTokenizer(formParams, "^");
		while (formParamArray.hasMoreTokens()) {
			String formParam = formParamArray.nextToken();
			int index = formParam.indexOf(":");
			if (index > 0) {
				String formAttribute = formParam.substring(0, index);
				String formValue = formParam.substring(index + 1,
						formParam.length());
				// id values may carry a display name after a "$2" separator
				if (formAttribute.equals(TEMPLATE_ID)
						|| formAttribute.equals(VM_TEMPLATE_ID)
						|| formAttribute.equals(RESERVATION_ID)
						|| formAttribute.equals(PHYSICAL_SYSTEM_ID)
						|| formAttribute.equals(ORGUNIT_ID)) {
					// Requiring index > 0 means a value that starts with "$2" is kept whole. Only
					// the display name of the last id attribute parsed survives in the map.
					index = formValue.indexOf("$2");
					if (index > 0) {
						formValues.put(SELECTED_ID_DISPALY_NAME,
								formValue.substring(index + 2,
										formValue.length()));
						formValue = formValue.substring(0, index);
					}
				}
				// For software and system ids the display part is dropped and not recorded.
				if (formAttribute.equals(SOFTWARE_ID)
						|| formAttribute.equals(SYSTEM_ID)) {
					index = formValue.indexOf("$2");
					if (index > 0) {
						formValue = formValue.substring(0, index);
					}
				}
				// Only the kept value is passed through Util.unescapeArg; the display name stored
				// above is not.
				formValues.put(formAttribute, Util.unescapeArg(formValue));
			}
		}

		return formValues;
	}

	/**
	 * Concatenates one "form_id:<id>!" entry per form subscription detail of the request. Example:
	 * ids 12 and 15 give "form_id:12!form_id:15!"; no rows give "".
	 */
	public String getFormSubscriptionDetailsIDsByRequestID(int requestID)
			throws Exception {
		IDataSource db = BillingManager.getBillingDB(BillingManager
				.getDomain());
		Vector<SubscriptionDetails> formSubscriptionDetails = getFormSubDetailsByReqId(
				db, requestID);
		StringBuilder formString;
		int i = 0;
		int formSubscriptionDetailID = -1;
		formString = new StringBuilder();
		for (i = 0; i < formSubscriptionDetails.size(); i++) {
			SubscriptionDetails formSubscriptionSubObj = formSubscriptionDetails
					.elementAt(i);
			formSubscriptionDetailID = formSubscriptionSubObj
					.getID();
			formString.append("form_id:").append(formSubscriptionDetailID)
					.append("!");
		}
		return formString.toString();
	}

	/**
	 * args[0] is the "^"-separated form string. If the form already holds a non-empty
	 * reservation_id, that id is returned without contacting the service, so a repeated call does
	 * not reserve twice. Otherwise it builds the request, checks availability and then reserves.
	 * An exception anywhere, including missing timestamps, is caught below and reported as
	 * RM_ERROR with its message.
	 */
	public Object reserveOneAfterCheckAvailability(Vector<?> args)
			throws Exception {
		Hashtable<String, Object> info = new Hashtable<String, Object>();

		info.put("", "info");
		info.put("error_code", "NO_ERROR");
		info.put("reservationDetails", "NO_RMID");
		int availabilityStatus = -1;
		String formParams = "";
		String errorDetails = "";
		// displayName is never reassigned, so error details take the form ": {start-end}".
		String displayName = "";
		try {
			// With no arguments the defaults are returned: NO_ERROR and NO_RMID.
			if (args.size() > 0) {
				formParams = (String) args.elementAt(0);
				if (log.isDebugEnabled())
					log.debug("form params:" + formParams);
				if (!Util.isEmpty(formParams)) {
					HashMap<String, String> formValues = createFormMapFromParams(formParams);
					if (formValues.containsKey(RESERVATION_ID)) {
						String reservationIdStr = formValues
								.get(RESERVATION_ID);
						if (!reservationIdStr.isEmpty()) {
							info.put("error_code", "NO_ERROR");
							info.put("reservationDetails", reservationIdStr);
							return info;
						}
					}
					RMWebserviceManager rmWebserviceManager = new RMWebserviceManager();
					ReservationCreateRequest createRequest = buildReservationCreateRequest(formValues);
					availabilityStatus = getResourceAvailabilityStatus(
							createRequest, rmWebserviceManager);
					// Dates are formatted with the tenant's date and time patterns only for the
					// error text; the request itself keeps Calendar values.
					SimpleDateFormat formatter = new SimpleDateFormat(
							getTenantObj().getDateFormat() + " "
									+ getTenantObj().getTimeFormat());
					String startDate = formatter.format(createRequest
							.getStartTime().getTime());
					String endDate = formatter.format(createRequest
							.getEndTime().getTime());

					String reservationId = "";
					if (availabilityStatus == TEMPLATE_AVAILABLE) {
						try {
							// A VM template or a physical system id means a direct reservation;
							// otherwise the reservation is made from a template.
							if (createRequest.getReservationDetails()
									.containsKey(VM_TEMPLATE_ID)||
									createRequest.getReservationDetails()
									.containsKey(PHYSICAL_SYSTEM_ID))
								reservationId = rmWebserviceManager
										.createRMReservation(createRequest);
							else
								reservationId = rmWebserviceManager
										.reserveFromTemplate(createRequest);
						} catch (ReservationRequestException rre) {
							errorDetails = displayName + ": {" + startDate + "-"
									+ endDate + "}";
							if (rre.getErrorCode() == ReservationRequestException.ErrorCode.NOT_AVAILABLE_FOR_REQUESTED_DATES) {
								info.put("error_code","DATES_UNAVAILABLE");
							} else {
								info.put("error_code", "RM_ERROR");
							}
							info.put("error_details", errorDetails);
						} catch (Exception e) {
							errorDetails = displayName + ": {" + startDate + "-"
									+ endDate + "}";
							info.put("error_code", "RM_ERROR");
							info.put("error_details", errorDetails);
						}

						// reservationId stays "" when either catch ran, so the success fields are
						// skipped and the error code set there remains.
						if (reservationId.length() > 0) {
							info.put("error_code", "NO_ERROR");
							info.put("reservationDetails", reservationId);
							if (createRequest.getReservationDetails()
									.containsKey("reserve_cost_quantity"))
							{
								info.put("reservationCostQty_field",
										"reserve_cost_quantity");
								info.put("reservationCostQty", createRequest.getReservationDetails()
										.get("reserve_cost_quantity"));
							}
							// System names are fetched with the configured "rm" "login" value.
							// Their count becomes number_of_systems.
							List<String> sysNames = rmWebserviceManager.getReservationSystemNames(reservationId, Configuration.getConfigurationValue("rm", "login"));
							String sysStr = Util.join(sysNames, ", ");
							// number_of_systems_field names the form field that should receive the
							// count: number_of_systems for direct reservations, template_sys_count
							// for template ones.
							if ((createRequest.getReservationDetails().containsKey("vm_template_id")
									|| createRequest.getReservationDetails().containsKey("physical_system_id"))){
								info.put("number_of_systems_field",
										"number_of_systems");
							} else {
								info.put("number_of_systems_field",
										"template_sys_count");
							}
							info.put("number_of_systems",
									sysNames.size());
							info.put("reservationSystemNames",
									sysStr);
						}
					} else {
						// Availability status 3 maps to DATES_UNAVAILABLE; status 2 maps to
						// RM_ERROR.
						if (availabilityStatus == TEMPLATE_UNAVAILABLE_DATES) {
							errorDetails = displayName + ": {" + startDate + "-"
									+ endDate + "}";
							info.put("error_code","DATES_UNAVAILABLE");
							info.put("error_details", errorDetails);
						} else {
							errorDetails = displayName + ": {" + startDate + "-"
									+ endDate + "}";
							info.put("error_code", "RM_ERROR");
							info.put("error_details", errorDetails);
						}
					}
				} else {
					info.put("error_code", "RM_ERROR");
					info.put("error_details", "Associated form params are empty!");
				}
			}
		} catch (Exception e) {
			log.error("error while creating reservation", e);
			info.put("error_code", "RM_ERROR");
			info.put("error_details", e.getMessage());
		}
		return info;
	}

	/**
	 * args[0] is the form string. When it contains '|' past position 0, only the text after the
	 * last '|' is parsed. Example: "x|reservation_id:R7^extension_date_time_fdms$$:1000" parses
	 * "reservation_id:R7^extension_date_time_fdms$$:1000". A missing or empty reservation_id
	 * returns RM_ERROR at once.
	 */
	public Object extendReservation(Vector<?> args) throws Exception {
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("error_code", "NO_ERROR");
		info.put("reservationDetails", "NO_RMID");
		String formParams = "";
		String errorDetails = "";
		// Never reassigned, so the extension request carries an empty user name.
		String requestedForUserID = "";
		try {
			if (args.size() > 0) {
				formParams = (String) args.elementAt(0);
				if (log.isDebugEnabled())
					log.debug("form params:" + formParams);
				if (!Util.isEmpty(formParams)) {
					int subIdx = formParams.lastIndexOf('|');
					if (subIdx > 0) {
						formParams = formParams.substring(subIdx + 1,
								formParams.length());
					}
					HashMap<String, String> formValues = createFormMapFromParams(formParams);
					String reservationId = "";
					if (formValues.containsKey(RESERVATION_ID)) {
						reservationId = formValues.get(RESERVATION_ID);
						if (reservationId.isEmpty()) {
							info.put("error_code", "RM_ERROR");
							info.put("error_details",
									"Reservation ID is empty");
							return info;
						}
					} else {
						info.put("error_code", "RM_ERROR");
						info.put("error_details", "Reservation ID is empty");
						return info;
					}
					RMWebserviceManager rmWebserviceManager = new RMWebserviceManager();
					ExtendReservationRequest exReq = new ExtendReservationRequest();
					exReq.setId(reservationId);
					String extensionStr = formValues
							.get(EXTEND_DATE_TIME_MILLIS_AUTO);
					// Without an extension timestamp nothing is sent, and the result keeps
					// NO_ERROR with reservationDetails NO_RMID.
					if (extensionStr != null && extensionStr.length() > 0) {
						Calendar eCal = Calendar.getInstance();
						eCal.setTime(new Date(Long.parseLong(extensionStr)));
						exReq.setEndTime(eCal);
						exReq.setUserName(requestedForUserID);
						try {
							rmWebserviceManager.extendReservation(exReq);
							info.put("error_code", "NO_ERROR");
							info.put("reservationDetails", reservationId);
						} catch (Exception e) {
							// Any failure defaults to DATES_UNAVAILABLE. Only a
							// ReservationRequestException with code CANNOT_EXTEND replaces it with
							// CANNOT_EXTEND and a fixed message.
							String errorCode = "DATES_UNAVAILABLE";
							SimpleDateFormat df = new SimpleDateFormat(
									getTenantObj().getDateFormat() + " "
											+ getTenantObj().getTimeFormat());
							errorDetails = reservationId
									+ ": {"
									+ df.format(new Date(Long
											.parseLong(extensionStr))) + "}!";
							if (e instanceof ReservationRequestException) {
								ReservationRequestException rre=(ReservationRequestException)e;
								ReservationRequestException.ErrorCode error=rre.getErrorCode();
								if(error != null && error.equals(ReservationRequestException.ErrorCode.CANNOT_EXTEND)){
									errorCode = "CANNOT_EXTEND";
									errorDetails="Cannot 'Extend' the reservation that is in the Canceled, Expired, Not approved or Rejected status.";	
								}							
							}

							info.put("error_code", errorCode);
							info.put("error_details", errorDetails);
						}
					}
				} else {
					info.put("error_code", "RM_ERROR");
					info.put("error_details", "form params are empty");
				}
			} else {
				info.put("error_code", "RM_ERROR");
				info.put("error_details", "form params args are empty");
			}
		} catch (Exception e) {
			log.error("error while extending reservation", e);
			info.put("error_code", "RM_ERROR");
			info.put("error_details", e.getMessage());
		}

		return info;
	}

	/**
	 * Makes no service call and only echoes the parsed reservation_id as reservationDetails.
	 * Unlike the other operations it has no try block, so a parsing exception propagates to the
	 * caller.
	 */
	public Object modifyReservation(Vector<?> args) throws Exception {
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("error_code", "NO_ERROR");
		info.put("reservationDetails", "NO_RMID");
		if (args.size() > 0) {
			String formParams = (String) args.elementAt(0);
			HashMap<String, String> formValues = createFormMapFromParams(formParams);
			if (formValues.containsKey(RESERVATION_ID)) {
				String reservationId = formValues.get(RESERVATION_ID);
				info.put("reservationDetails", reservationId);
			}
		}
		return info;
	}

	/**
	 * Follows the same argument handling as extendReservation: text after the last '|' and a
	 * required non-empty reservation_id. It then cancels with an empty user name. A service
	 * failure reports RM_ERROR with "<id>: <message>".
	 */
	public Object cancelReservation(Vector<?> args) throws Exception {
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("error_code", "NO_ERROR");
		info.put("reservationDetails", "NO_RMID");
		String formParams = "";
		String errorDetails = "";
		String requestedForUserID = "";
		try {
			if (args.size() > 0) {
				formParams = (String) args.elementAt(0);
				if (log.isDebugEnabled())
					log.debug("form params:" + formParams);
				if (!Util.isEmpty(formParams)) {
					int subIdx = formParams.lastIndexOf('|');
					if (subIdx > 0) {
						formParams = formParams.substring(subIdx + 1,
								formParams.length());
					}
					HashMap<String, String> formValues = createFormMapFromParams(formParams);
					String reservationId = "";
					if (formValues.containsKey(RESERVATION_ID)) {
						reservationId = formValues.get(RESERVATION_ID);
						if (reservationId.isEmpty()) {
							info.put("error_code", "RM_ERROR");
							info.put("error_details",
									"Reservation ID is empty");
							return info;
						}
					} else {
						info.put("error_code", "RM_ERROR");
						info.put("error_details", "Reservation ID is empty");
						return info;
					}
					RMWebserviceManager rmWebserviceManager = new RMWebserviceManager();
					CancelReservationRequest cancelReq = new CancelReservationRequest();
					cancelReq.setId(reservationId);
					cancelReq.setUserName(requestedForUserID);
					try {
						rmWebserviceManager.cancelReservation(cancelReq);
						info.put("error_code", "NO_ERROR");
						info.put("reservationDetails", reservationId);
					} catch (Exception e) {
						errorDetails += reservationId + ": " + e.getMessage();
						info.put("error_code", "RM_ERROR");
						info.put("error_details", errorDetails);
					}
				} else {
					info.put("error_code", "RM_ERROR");
					info.put("error_details", "form params are empty");
				}
			} else {
				info.put("error_code", "RM_ERROR");
				info.put("error_details", "form params args are empty");
			}
		} catch (Exception e) {
			log.error("error while returning reservation", e);
			info.put("error_code", "RM_ERROR");
			info.put("error_details", e.getMessage());
		}
		return info;
	}

	/**
	 * Needs at least two elements: the form string at index 0 and the operation code at index 1.
	 * Codes "1" to "4" go to reserve, extend, cancel and modify. Each of those receives the same
	 * args and reads only index 0.
	 */
	public Object reserveAfterCheckAvailability(Vector<?> args)
			throws Exception {
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("error_code", "RM_ERROR");
		info.put("error_details", "");
		if (args.size() > 0) {
			String opType = (String) args.elementAt(1);
			if (opType.equals("1")) {
				return reserveOneAfterCheckAvailability(args);
			} else if (opType.equals("2")) {
				return extendReservation(args);
			} else if (opType.equals("3")) {
				return cancelReservation(args);
			} else if (opType.equals("4")) {
				return modifyReservation(args);
			} else {
				info.put("error_code", "RM_ERROR");
				info.put("error_details",
						"Not supported reservation ops: Supported {reserve(1), extend(2), return(3), modify(4)}");
			}
		} else {
			info.put("error_code", "RM_ERROR");
			info.put("error_details", "invalid arguments");
		}
		return info;
	}

	/**
	 * Scans every rate item of the request's group. The last item whose rate item type equals
	 * itemtype wins, and -1 means none matched.
	 */
	public int getSubscriptionDetailIDByItemTypeGroupAndRow(int requestID,
			int itemtype, int groupID) throws Exception {
		int itemSubscriptionDetailID = -1;
		SubscriptionDetails subscriptionDetailObj = null;
		Vector<SubscriptionDetails> subscriptionDetailsList = new Vector<SubscriptionDetails>();
		int rateItemType = -1;
		int i = 0;
		subscriptionDetailsList = SubscriptionDetails
				.getRateItemsOfRequestByGroupId(requestID, groupID);
		for (i = 0; i < subscriptionDetailsList.size(); i++) {
			subscriptionDetailObj = subscriptionDetailsList
					.elementAt(i);
			rateItemType = subscriptionDetailObj.getRateItemType();
			if (rateItemType == itemtype) {
				itemSubscriptionDetailID = subscriptionDetailObj.getID();
			}
		}
		return itemSubscriptionDetailID;
	}

	/**
	 * For each form row of the request, finds the type-15 rate item in the same group and stores
	 * its id in enum2. The row is saved only when such an item exists.
	 */
	public void updateFormRateItemsWithRMReservationIDs(IDataSource db,
			int requestID) throws Exception {
		Vector<SubscriptionDetails> subscriptionObjs = getFormSubDetailsByReqId(
				db, requestID);
		for (int index = 0; index < subscriptionObjs.size(); index++) {
			SubscriptionDetails sd = subscriptionObjs.elementAt(index);
			int groupID = sd.getGroupID();
			int rmSubID = getSubscriptionDetailIDByItemTypeGroupAndRow(
					requestID,
					15,
					groupID);
			if (rmSubID > -1) {
				sd.setEnum2(rmSubID);
				sd.save();
			}
		}
	}

	/**
	 * Turns the availability check into a status code and never throws. A normal return gives 0,
	 * NOT_AVAILABLE_FOR_REQUESTED_DATES gives 3, and any other exception gives 2.
	 */
	public int getResourceAvailabilityStatus(ReservationCreateRequest request,
			RMWebserviceManager rmWebServiceManager) {
		int checkAvailabilityStatus = 0;

		try {
			rmWebServiceManager.checkTemplateAvailability(request);

		} catch (ReservationRequestException e) {
			log.error("Error while creating reservation:" + e.getMessage(), e);
			checkAvailabilityStatus = TEMPLATE_RM_ERROR;
			if (ReservationRequestException.ErrorCode.NOT_AVAILABLE_FOR_REQUESTED_DATES.equals(e.getErrorCode())) {
				checkAvailabilityStatus = TEMPLATE_UNAVAILABLE_DATES;
			}
		} catch (Exception e) {
			log.error("Error while creating reservation:" + e.getMessage(), e);
			checkAvailabilityStatus = TEMPLATE_RM_ERROR;
		}

		return checkAvailabilityStatus;
	}

	/**
	 * Uses reservation operation 1 field names. A missing timestamp sets a null start or end
	 * instead of throwing, unlike the private map-based overload.
	 */
	public static ReservationCreateRequest buildReservationCreateRequest(
			SubscriptionDetails formSdObj) throws Exception {
		ReservationCreateRequest request = new ReservationCreateRequest();
		Map<String, String> dynamicFieldValues = getDynamicReservationFieldValues(
				formSdObj, 1);
		String startDateTimeStr = dynamicFieldValues
				.get(START_DATE_TIME_MILLIS_AUTO);
		String endDateTimeStr = dynamicFieldValues
				.get(END_DATE_TIME_MILLIS_AUTO);
		if (startDateTimeStr != null && startDateTimeStr.length() > 0) {
			Calendar startDateTime = Calendar.getInstance();
			startDateTime.setTime(new Date(Long.parseLong(startDateTimeStr)));
			request.setStartTime(startDateTime);
		} else {
			request.setStartTime(null);
		}
		if (endDateTimeStr != null && endDateTimeStr.length() > 0) {
			Calendar endDateTime = Calendar.getInstance();
			endDateTime.setTime(new Date(Long.parseLong(endDateTimeStr)));
			request.setEndTime(endDateTime);
		} else {
			request.setEndTime(null);
		}

		return request;
	}

	/**
	 * Uses operation 3 field names. Missing timestamps leave start or end unset rather than
	 * explicitly null.
	 */
	public static ReservationCreateRequest buildReservationCancelRequest(
			SubscriptionDetails formSdObj) throws Exception {
		ReservationCreateRequest request = new ReservationCreateRequest();
		Map<String, String> dynamicFieldValues = getDynamicReservationFieldValues(
				formSdObj, 3);
		String startDateTimeStr = dynamicFieldValues
				.get(START_DATE_TIME_MILLIS_AUTO);
		if (startDateTimeStr != null && startDateTimeStr.length() > 0) {
			Calendar sDateTime = Calendar.getInstance();
			sDateTime.setTime(new Date(Long.parseLong(startDateTimeStr)));
			request.setStartTime(sDateTime);
		}
		String endDateTimeStr = dynamicFieldValues
				.get(END_DATE_TIME_MILLIS_AUTO);
		if (endDateTimeStr != null && endDateTimeStr.length() > 0) {
			Calendar endDateTime = Calendar.getInstance();
			endDateTime.setTime(new Date(Long.parseLong(endDateTimeStr)));
			request.setEndTime(endDateTime);
		}
		return request;
	}

	/**
	 * Uses operation 4 field names, which are fixed as start_date and end_date for forms not
	 * associated with CASSRM.
	 */
	public static ReservationCreateRequest buildReservationModifyRequest(
			SubscriptionDetails formSdObj) throws Exception {
		ReservationCreateRequest request = new ReservationCreateRequest();
		Map<String, String> dynamicFieldValues = getDynamicReservationFieldValues(
				formSdObj, 4);
		String startDateTimeStr = dynamicFieldValues
				.get(START_DATE_TIME_MILLIS_AUTO);
		if (startDateTimeStr != null && startDateTimeStr.length() > 0) {
			Calendar sDateTime = Calendar.getInstance();
			sDateTime.setTime(new Date(Long.parseLong(startDateTimeStr)));
			request.setStartTime(sDateTime);
		}
		String endDateTimeStr = dynamicFieldValues
				.get(END_DATE_TIME_MILLIS_AUTO);
		if (endDateTimeStr != null && endDateTimeStr.length() > 0) {
			Calendar endDateTime = Calendar.getInstance();
			endDateTime.setTime(new Date(Long.parseLong(endDateTimeStr)));
			request.setEndTime(endDateTime);
		}
		return request;
	}

	/**
	 * The request's start is the current end of the reservation and its end is the requested
	 * extension. Example: stored end 1000 and extension 5000 give start 1000 and end 5000
	 * (milliseconds).
	 */
	public static ReservationCreateRequest buildReservationExtendRequest(
			SubscriptionDetails formSdObj) throws Exception {
		ReservationCreateRequest request = new ReservationCreateRequest();
		String endDateTimeStr = RequestItemForm.getFormRateItemValue(
				formSdObj.getID(), END_DATE_TIME_MILLIS_AUTO);
		
		String extendDateTimeStr = RequestItemForm.getFormRateItemValue(
				formSdObj.getID(), EXTEND_DATE_TIME_MILLIS_AUTO);
		Date endDate = null;
		
		// If either stored value is absent, the current end is taken from the Reservation record
		// found by the tracking id. The extension comes from the operation-2 end field.
		if (endDateTimeStr == null || extendDateTimeStr == null) {
			Map<String, String> dynamicFieldValues = getDynamicReservationFieldValues(
					formSdObj, 2);
			String reservationId = dynamicFieldValues.get("tracking_id");
			CommonDB db = CommonDB.getDB();
			Reservation.Dao dao = db.buildDao(Reservation.Dao.class);
			Reservation reservation = dao.findReservationById(reservationId);
			if(reservation!=null){
				CADate reservationEndDate=reservation.getEndDate();
				if (reservationEndDate != null)
					endDate = reservationEndDate.getTime();
			}
			extendDateTimeStr = dynamicFieldValues
					.get(END_DATE_TIME_MILLIS_AUTO);
		}else{

			if (endDateTimeStr != null && endDateTimeStr.length() > 0) {
				endDate = new Date(Long.parseLong(endDateTimeStr));
			}
		}
		if (endDate != null) {
			Calendar endDateTime = Calendar.getInstance();
			endDateTime.setTime(endDate);
			request.setStartTime(endDateTime);
		} else {
			request.setStartTime(null);
		}
		if (extendDateTimeStr != null && extendDateTimeStr.length() > 0) {
			Calendar extendDateTime = Calendar.getInstance();
			extendDateTime
					.setTime(new Date(Long.parseLong(extendDateTimeStr)));
			request.setEndTime(extendDateTime);
		} else {
			request.setEndTime(null);
		}
		return request;
	}

	/**
	 * Both timestamps are required, so a missing one throws here and the caller reports "Missing
	 * required value ...". The parsed form map itself becomes the reservation details, with
	 * user_name set to the requestedFor value.
	 */
	private ReservationCreateRequest buildReservationCreateRequest(
			Map<String, String> formValues) throws Exception {
		ReservationCreateRequest request = new ReservationCreateRequest();
		String endDateTimeStr = null;
		endDateTimeStr = formValues.get(END_DATE_TIME_MILLIS_AUTO);
		String startDateTimeStr = formValues.get(START_DATE_TIME_MILLIS_AUTO);
		if (startDateTimeStr != null && startDateTimeStr.length() > 0) {
			Calendar startDateTime = Calendar.getInstance();
			startDateTime.setTime(new Date(Long.parseLong(startDateTimeStr)));
			request.setStartTime(startDateTime);
		} else {
			throw new Exception("Missing required value "
					+ START_DATE_TIME_MILLIS_AUTO);
		}
		if (endDateTimeStr != null && endDateTimeStr.length() > 0) {
			Calendar endDateTime = Calendar.getInstance();
			endDateTime.setTime(new Date(Long.parseLong(endDateTimeStr)));
			request.setEndTime(endDateTime);
		} else {
			throw new Exception("Missing required value "
					+ END_DATE_TIME_MILLIS_AUTO);
		}
		
		request.setRequestByUser(formValues.get("requestedBy"));
		request.setRequestForUser(formValues.get("requestedFor"));
		request.setReservationDetails(formValues);
		request.getReservationDetails().put(USER_NAME,
				request.getRequestForUser());
		return request;
	}

	/**
	 * Returns the missing required field names as text. Example: a reserve form lacking
	 * end_date_time gives "[end_date_time]"; "[]" means nothing is missing. Operations other than
	 * 1 to 3 always give "[]", and a non-numeric operation throws NumberFormatException.
	 */
	public String verifyReservationFormFields(String formId,
			String formType, String reservationOperation) throws Exception {
		Collection<String> formFields = RequestItemForm.getFDFormIdLabelMap(
				dbHandle(), formId).keySet();
		Set<String> hasRequiredFields = new HashSet<String>();
		switch (Integer.valueOf(reservationOperation)) {
		case 1:
			hasRequiredFields = hasRequiredFields(formFields, new String[] {
					RESERVATION_ID, START_DATE_TIME, END_DATE_TIME });
			break;
		case 2:
			hasRequiredFields = hasRequiredFields(formFields, new String[] {
					RESERVATION_ID, EXTENTION_DATE_TIME });
			break;
		case 3:
			hasRequiredFields = hasRequiredFields(formFields, new String[] {
					RESERVATION_ID, START_DATE_TIME, END_DATE_TIME });
			break;
		default:
			break;
		}
		return Arrays.toString(hasRequiredFields.toArray());
	}

	private Set<String> hasRequiredFields(Collection<String> formFields,
			String[] requiredFields) {
		// Removing the form's field names leaves only the required names the form lacks.
		Set<String> missingRequiredFields = new HashSet<String>(
				Arrays.asList(requiredFields));
		missingRequiredFields.removeAll(formFields);
		return missingRequiredFields;
	}

	/**
	 * Collects every matching row in query order; the result is empty when the request has no form
	 * items.
	 */
	public static Vector<SubscriptionDetails> getFormSubDetailsByReqId(
			IDataSource db, int requestID) throws Exception {
		Vector<SubscriptionDetails> formSubscriptionDetails = new Vector<SubscriptionDetails>();
		Iterator<SubscriptionDetails> iter = db.executeQuery(
				"usm_subscription_detail", GET_FD_FORM_FROM_REQ_AND_GRP_ID,
				Arrays.asList(new Object[] { Integer.valueOf(requestID),
						Integer.valueOf(0),
						Integer.valueOf(1),
						Integer.valueOf(14) }), 0, -1);
		while (iter.hasNext()) {
			SubscriptionDetails sd = iter.next();
			formSubscriptionDetails.addElement(sd);
		}
		return formSubscriptionDetails;
	}

	/**
	 * Returns the id of the first matching row, or -1 when none matches.
	 */
	public static int getReservationSdFromSdId(IDataSource db, int subId)
			throws Exception {
		Iterator<SubscriptionDetails> iter = db.executeQuery(
				"usm_subscription_detail",
				GET_RESERVATION_SD_FROM_SD_ID,
				Arrays.asList(new Object[] { Integer.valueOf(15),
						Integer.valueOf(subId) }), 0, -1);
		if (iter.hasNext()) {
			SubscriptionDetails sd = iter.next();
			return sd.getID();
		} else {
			return -1;
		}
	}

	/**
	 * Chooses which form fields hold the tracking id and dates. CASSRM-associated forms always use
	 * reservation_id and start/end_date_time; other forms choose by operation. Each date is then
	 * resolved from its "<name>_fdms$$" field, then the generic timestamp key, then the plain
	 * field parsed as MM/dd/yyyy. The result has tracking_id, both timestamp keys and, for
	 * operation 3, tracking_resource_id.
	 */
	public static Map<String, String> getDynamicReservationFieldValues(
			SubscriptionDetails formSdObj, int reservationOp)
			throws Exception {

		Map<String, String> fieldValuesMap = new HashMap<String, String>();

		NewFormRateItem formItem = (NewFormRateItem) formSdObj.getRateItem();

		String trackingIdField = RESERVATION_ID;
		String trackingResourceIdField = "";
		String startDateFieldName = "";
		String endDateFieldName = "";
		String startDateField = "";
		String endDateField = "";

		// For these forms the built field "start_date_time_fdms$$" equals
		// START_DATE_TIME_MILLIS_AUTO, so getFormFieldValuesMap does not add the generic key a
		// second time.
		if (formItem.isCASSRMAssociatedForm()) {
			trackingIdField = RESERVATION_ID;
			startDateFieldName = START_DATE_TIME;
			endDateFieldName = END_DATE_TIME;
		} else {
			// Get tracking id field
			trackingIdField = formItem.getReservationIdField();

			switch (reservationOp) {
			// Resource reservation
			case 1:
				startDateFieldName = formItem.getCurrency1();
				endDateFieldName = formItem.getCurrency2();
				break;

			// Resource extension
			case 2:
				startDateFieldName = "end_date";
				endDateFieldName = formItem.getCurrency2();
				break;

			// Resource return
			case 3:
				// get tracking resource id fields
				trackingResourceIdField = formItem.getCurrency1();
				startDateFieldName = formItem.getCurrency2();
				endDateFieldName = "end_date";
				break;

			// Resource Modify
			case 4:
				startDateFieldName = "start_date";
				endDateFieldName = "end_date";
				break;
			// An unknown operation leaves the names empty, so the date fields become just
			// "_fdms$$" and the dates resolve only through the generic keys.
			default:
				break;
			}
		}

		startDateField = startDateFieldName + "_fdms$$";
		endDateField = endDateFieldName + "_fdms$$";

		Map<String, String> formFieldValuesMap = getFormFieldValuesMap(
				formSdObj, trackingIdField, trackingResourceIdField,
				startDateField, endDateField, startDateFieldName,
				endDateFieldName);

		String startDate = formFieldValuesMap.get(startDateField);
		if (Util.isEmpty(startDate)) {
			startDate = formFieldValuesMap.get(START_DATE_TIME_MILLIS_AUTO);
			if (Util.isEmpty(startDate)) {
				String startDateString = formFieldValuesMap
						.get(startDateFieldName);
				if (startDateString != null && startDateString.length() > 0) {
					// A plain date is converted to its millisecond value, so every returned date
					// has the same numeric-string form that the builders parse with
					// Long.parseLong.
					CADate cDate = new CADate(startDateString, "MM/dd/yyyy");
					Long cDateTimeInMillis = cDate.getTimeInMillis();
					startDate = cDateTimeInMillis.toString();
				} else {
					startDate = null;
				}
			}
		}

		String endDate = formFieldValuesMap.get(endDateField);
		if (Util.isEmpty(endDate)) {
			endDate = formFieldValuesMap.get(END_DATE_TIME_MILLIS_AUTO);
			if (Util.isEmpty(endDate)) {
				String endDateString = formFieldValuesMap.get(endDateFieldName);
				if (endDateString != null && endDateString.length() > 0) {
					CADate cDate = new CADate(endDateString, "MM/dd/yyyy");
					Long cDateTimeInMillis = cDate.getTimeInMillis();
					endDate = cDateTimeInMillis.toString();
				} else {
					endDate = null;
				}
			}
		}

		String trackingId = formFieldValuesMap.get(trackingIdField);
		// Falls back to the reservation_id field when the chosen tracking field has no value.
		if (Util.isEmpty(trackingId)) {
			trackingId = formFieldValuesMap.get(RESERVATION_ID);
		}
		String trackResourceIds = formFieldValuesMap
				.get(trackingResourceIdField);

		fieldValuesMap.put("tracking_id", trackingId);
		fieldValuesMap.put(START_DATE_TIME_MILLIS_AUTO, startDate);
		fieldValuesMap.put(END_DATE_TIME_MILLIS_AUTO, endDate);
		if (reservationOp == 3) {
			fieldValuesMap.put("tracking_resource_id", trackResourceIds);
		}

		return fieldValuesMap;

	}

	// doubles single quotes so a field name cannot break out of its SQL literal
	private static String escapeSqlLiteral(String value) {
		// String.valueOf turns a null name into the text "null" instead of throwing.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Builds an IN list of element names for the one subscription detail, binding only its id as a
	 * parameter. The generic timestamp keys are added only when they differ from the computed
	 * field names, so no name appears twice. Rows with the same name overwrite each other, and the
	 * last one read wins.
	 */
	private static Map<String, String> getFormFieldValuesMap(
			SubscriptionDetails formSdObj, String trackingIdField,
			String trackingResourceIdField, String startDateField,
			String endDateField, String startDateFieldName,
			String endDateFieldName) throws Exception {
		StringBuilder whereClause = new StringBuilder(
				"subscription_detail_id=? and form_elem_name in (");

		if (trackingIdField.length() > 0) {
			whereClause.append("'").append(escapeSqlLiteral(trackingIdField)).append("',");
		}

		if (trackingResourceIdField.length() > 0) {
			whereClause.append("'").append(escapeSqlLiteral(trackingResourceIdField))
					.append("',");
		}
		whereClause.append("'").append(escapeSqlLiteral(startDateField)).append("',");
		whereClause.append("'").append(escapeSqlLiteral(startDateFieldName)).append("',");

		if (!startDateField.equalsIgnoreCase(START_DATE_TIME_MILLIS_AUTO)) {
			whereClause.append("'").append(START_DATE_TIME_MILLIS_AUTO)
					.append("',");
		}
		if (!endDateField.equalsIgnoreCase(END_DATE_TIME_MILLIS_AUTO)) {
			whereClause.append("'").append(END_DATE_TIME_MILLIS_AUTO)
					.append("',");
		}
		whereClause.append("'").append(escapeSqlLiteral(endDateFieldName)).append("',");
		whereClause.append("'").append(escapeSqlLiteral(endDateField)).append("')");

		CommonDB db = CommonDB.getDB();
		Iterator<?> formValues = db.queryObjects(
				"usm_request_item_form", whereClause.toString(),
				Integer.valueOf(formSdObj.getID()));
		Map<String, String> formFieldNameValuesMap = new HashMap<String, String>();
		while (formValues.hasNext()) {
			DBObject dbObj = (DBObject) formValues.next();
			String name = dbObj.getString("form_elem_name");
			String value = dbObj.getString("form_elem_value");
			// Tracking and reservation id values are cut at the first '|', so "R7|Lab" is stored
			// as "R7".
			if (name != null && value != null && trackingIdField != null
					&& (name.equalsIgnoreCase(trackingIdField) || name
							.equalsIgnoreCase(RESERVATION_ID))) {
				int formElemPipeIdx = value.indexOf("|");
				if (formElemPipeIdx != -1) {
					value = value.substring(0, formElemPipeIdx);
				}
			}
			formFieldNameValuesMap.put(name, value);
		}

		return formFieldNameValuesMap;
	}
}
