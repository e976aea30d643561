/*
 * Converts request data into the shared Request DTO and into related user, account, tenant,
 * access-control and form-value DTOs. JPA entities go through DtoFactory with a fixed set of
 * nested and date properties excluded, and buildNestedBeans and copyDatesWithTimeZone then fill
 * those properties in. A raw DBObject row is instead mapped column by column into new DTOs. Both
 * paths shift each date by the offset of the zone held in the timezone field and format it as
 * "MM/dd/yyyy HH:mm:ss", so setTimezone has to be called before any request with a date is built.
 */
package com.ca.usm.base.services.impl;

import com.ca.share.gxt.common.base.dto.AccessControl;
import com.ca.share.gxt.common.base.dto.Account;
import com.ca.share.gxt.common.base.dto.Request;
import com.ca.share.gxt.common.base.dto.RequestValue;
import com.ca.share.gxt.common.base.dto.Tenant;
import com.ca.share.gxt.common.base.dto.User;
import com.ca.share.gxt.common.service.DtoFactory;
import com.ca.usm.base.entity.AccountJpaEntity;
import com.ca.usm.base.entity.RequestJpaEntity;
import com.ca.usm.base.entity.TenantJpaEntity;
import com.ca.usm.base.entity.UserJpaEntity;
import com.ca.usm.base.services.RequestBean;
import com.ca.usm.common.Constants;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestBeanImpl implements RequestBean {

	private static final Log log = LogFactory.getLog(RequestBeanImpl.class);
	/**
	 * Always appended to the caller's list so that DtoFactory leaves nested objects and dates
	 * unset; buildNestedBeans and copyDatesWithTimeZone fill them afterwards.
	 */
	private String[] ignoreRequestProperties = new String[] { "domain",
			"requestByUser", "requestForUser", "requestedByAccount",
			"requestedForAccount", "modifiedDate", "desiredDate",
			"completionDate", "createdDate" };
	/**
	 * Properties DtoFactory skips for every user built from an entity.
	 */
	private String[] ignoreUserProperties = new String[] { "middle_name"};
	/**
	 * The zone whose offset shifts every formatted date; it must be set before building any
	 * request with a non-null date, because its getOffset is called directly.
	 */
	private TimeZone timezone;

	@Override
	public Request buildRequestBean(RequestJpaEntity entity,
			ArrayList<String> ignoreProperties) {
		if (log.isTraceEnabled()) {
			log.trace("Building Request Bean:" + entity.getId());
			log.trace("Ignore properties:" + ignoreProperties);
		}

		// Copies the caller's list so adding the fixed names leaves it unchanged; ignoreProperties
		// must not be null.
		ArrayList<String> list = new ArrayList<String>(ignoreProperties);
		list.addAll(Arrays.asList(ignoreRequestProperties));

		DtoFactory factory = DtoFactory.getInstance();
		Request dto = (Request) factory.getDto(entity, list
				.toArray(new String[list.size()]));
		// Runs after getDto because the fixed ignore names kept the factory from copying nested
		// objects and dates.
		buildNestedBeans(dto, entity, list);
		copyDatesWithTimeZone(entity, dto);
		log.trace("Returning the request bean");
		return dto;
	}

	/**
	 * Builds each nested object unless the list holds its "req."-prefixed name. The fixed names
	 * added in buildRequestBean have no prefix, so only the caller can suppress a nested object. A
	 * null reference on the entity gives a null DTO through the build methods.
	 */
	private void buildNestedBeans(Request dto, RequestJpaEntity entity,
			List<String> ignoreProperties) {
		log.trace("building nested beans");
		if (!ignoreProperties.contains("req.requestByUser")) {
			dto.setRequestByUser(buildUserBean(entity.getRequestByUser()));
			log.trace("Request By User:" + dto.getRequestByUser());
		}
		if (!ignoreProperties.contains("req.requestForUser")) {
			dto.setRequestForUser(buildUserBean(entity.getRequestForUser()));
			log.trace("Request For User:" + dto.getRequestForUser());
		}
		if (!ignoreProperties.contains("req.domain")) {
			dto.setDomain(buildTenantBean(entity.getDomain()));
			log.trace("Tenant: " + dto.getDomain());
		}
		if (!ignoreProperties.contains("req.requestedByAccount.name")) {
			dto.setRequestedByAccount(buildAccountBean(entity
					.getRequestedByAccount()));
			log.trace("Request By Account: " + dto.getRequestedByAccount());
		}
		if (!ignoreProperties.contains("req.requestedForAccount.name")) {
			dto.setRequestedForAccount(buildAccountBean(entity
					.getRequestedForAccount()));
			log.trace("Request For Account: " + dto.getRequestedForAccount());
		}
		log.trace("completed building nested beans");
	}

	/**
	 * For each non-null date, adds the zone's offset at that instant to the millisecond value
	 * before formatting; with an offset of +2 hours, 7,200,000 ms are added, so 10:00 becomes
	 * 12:00. Null dates leave the DTO field untouched.
	 */
	private void copyDatesWithTimeZone(RequestJpaEntity entity, Request dto) {
		TimeZone userZone = getTimezone();
		int createdOffset;
		int modifiedOffset;
		int completedOffset;
		int desiredOffset;

		if (entity.getCreatedDate() != null) {
			createdOffset = userZone.getOffset(entity.getCreatedDate()
					.getTime());
			dto.setCreatedDate(getFormatedDate(new Date(entity.getCreatedDate()
					.getTime() + createdOffset)));
			log.trace("CreatedDate:" + dto.getCreatedDate());
		}

		if (entity.getModifiedDate() != null) {
			modifiedOffset = userZone.getOffset(entity.getModifiedDate()
					.getTime());
			dto.setModifiedDate(getFormatedDate(new Date(entity
					.getModifiedDate().getTime()
					+ modifiedOffset)));
			log.trace("ModifiedDate:" + dto.getModifiedDate());
		}

		if (entity.getCompletionDate() != null) {
			completedOffset = userZone.getOffset(entity.getCompletionDate()
					.getTime());
			dto.setCompletionDate(getFormatedDate(new Date(entity
					.getCompletionDate().getTime()
					+ completedOffset)));
			log.trace("CompletionDate:" + dto.getCompletionDate());
		}

		if (entity.getDesiredDate() != null) {
			desiredOffset = userZone.getOffset(entity.getDesiredDate()
					.getTime());
			dto.setDesiredDate(getFormatedDate(new Date(entity.getDesiredDate()
					.getTime() + desiredOffset)));
			log.trace("DesiredDate:" + dto.getDesiredDate());
		}

	}

	/**
	 * The Calendar uses the JVM default zone, and CADate renders it with the pattern "MM/dd/yyyy
	 * HH:mm:ss".
	 */
	private String getFormatedDate(Date d) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(d);
		CADate cadate = new CADate(cal);
		return cadate.toString("MM/dd/yyyy HH:mm:ss");
	}

	@Override
	public User buildUserBean(UserJpaEntity entity) {
		DtoFactory factory = DtoFactory.getInstance();
		User dto = null;

		// A null entity gives null rather than an empty DTO.
		if (entity != null) {
			dto = (User) factory.getDto(entity, ignoreUserProperties);
		}

		return dto;
	}

	@Override
	public Tenant buildTenantBean(TenantJpaEntity entity) {
		DtoFactory factory = DtoFactory.getInstance();
		Tenant dto = null;

		if (entity != null) {
			// Tenants and accounts are copied with no properties excluded.
			dto = (Tenant) factory.getDto(entity, (String[]) null);
		}

		return dto;

	}

	@Override
	public Account buildAccountBean(AccountJpaEntity entity) {
		DtoFactory factory = DtoFactory.getInstance();
		Account dto = null;

		if (entity != null) {
			dto = (Account) factory.getDto(entity, (String[]) null);
		}

		return dto;

	}

	@Override
	public User buildUserBean(com.ca.usm.user.User user) {

		// Unlike the entity overloads, this one always returns a DTO, which is empty when user is
		// null.
		User userDto = new User();

		if (null != user) {
			userDto.setFirstName(user.getFirstName());
			userDto.setLastName(user.getLastName());
			userDto.setMiddleName(user.getMiddleName());
			userDto.setUserId(user.getUserID());
			// The UUID, which must be a byte array, is converted to a string only when present;
			// otherwise the DTO's UUID is left unset.
			if(user.getUserUUID() != null) {
				userDto.setUUIDAsString(Util.convertBytesToString((byte[]) user.getUserUUID()));
			}
		}
		log.debug("User Bean:" + userDto);
		return userDto;
	}

	@Override
	public AccessControl buildAccessControlObject(
			Hashtable<String, Object> access, Constants.RequestListType searchListType) {
		AccessControl accessObj = new AccessControl();
		// Recent-request listings get only the perform, push-through and view-warning flags, and
		// every other list type gets the full set. perform_action must map to a Boolean and the
		// other keys to Integers.
		if (searchListType == Constants.RequestListType.RECENTREQUESTS) {
			accessObj.setCanPerform((Boolean) access.get("perform_action"));
			accessObj.setPushThrough((Integer) access
					.get("pushthrough_request"));
			accessObj.setViewWarning((Integer) access
					.get("viewwarning_request"));
		} else {
			accessObj.setCanAdd((Integer)access.get("add_request"));
			accessObj.setCanEdit((Integer) access.get("edit_request"));
			accessObj.setCanDelete((Integer) access.get("delete_request"));
			// Both keys must be present, since unboxing a missing value throws
			// NullPointerException.
			int canCancel = (Integer) access.get("cancel_request");
			int cancelState = (Integer) access.get("cancel_allowed_state");
			// Cancel permission is the smaller of the two values: cancel_request 2 and
			// cancel_allowed_state 1 give 1.
			accessObj.setCanCancel(cancelState < canCancel ? cancelState : canCancel);
			accessObj.setPushThrough((Integer) access
					.get("pushthrough_request"));
			accessObj.setHoldResume((Integer) access
					.get("hold_or_resume_request"));
			accessObj.setViewWarning((Integer) access
					.get("viewwarning_request"));
			accessObj.setCanApprove((Integer) access.get("approve_request"));
			accessObj.setCanPerform((Boolean) access.get("perform_action"));
			accessObj.setCanFulfill((Integer) access.get("fulfill_request"));
			accessObj.setCanTransfer((Integer) access
					.get("transfer_pending_action"));
			accessObj.setCanDelegate((Integer) access
					.get("delegate_pending_action"));
			accessObj.setCanTakeReturn((Integer) access
					.get("take_or_return_pending_action"));
		}
		log.trace("AccessControls:" + accessObj);
		return accessObj;
	}

	@Override
	public RequestValue buildRequestValue(List<Object[]> requestDetails) {
		RequestValue reqValueObj = null;

		// An empty list gives null, not an empty RequestValue; the list must not be null, and each
		// row holds a String name at index 0 and a String value at index 1.
		if (!requestDetails.isEmpty()) {
			reqValueObj = new RequestValue();

			for (Object[] reqValues : requestDetails) {
				reqValueObj.setAttribute((String) reqValues[0],
						(String) reqValues[1]);
			}
		}
		return reqValueObj;
	}

	@Override
	public void setTimezone(TimeZone timezone) {
		// Every later build on this instance uses the new zone.
		this.timezone = timezone;

	}

	@Override
	public TimeZone getTimezone() {
		return this.timezone;
	}

	@Override
	public Request buildRequestBean(DBObject object, ArrayList<String> ignoreProperties) {
		Request req = new Request();
		// Parses the GMT strings CADate produces; the output format comes from getFormatedDate
		// instead.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		TimeZone userZone = getTimezone();

		Integer reqId = object.getInteger("request_id", -1);
		// A row without request_id yields an empty Request with no fields set.
		if (reqId == -1) {
			return req;
		}
		log.trace("Building Request Bean:" + reqId);
		req.setId(reqId);
		req.setName((String) object.get("name"));

		String reqByUserId = object.getString("req_by_user_id", "");
		// Each nested user, tenant or account is created only when its id column is non-empty, and
		// it carries only the id and name columns.
		if (!reqByUserId.isEmpty()) {
			User reqByUser = new User();
			reqByUser.setUserId(reqByUserId);
			reqByUser.setFirstName((String) object
					.get("requestbyuserfirstname"));
			reqByUser.setLastName((String) object.get("requestbyuserlastname"));
			req.setRequestByUser(reqByUser);
			log.trace("Request by user:" + req.getRequestByUser());
		}

		String reqForUserId = object.getString("req_for_user_id", "");
		if (!reqForUserId.isEmpty()) {
			User reqForUser = new User();
			reqForUser.setUserId(reqForUserId);
			reqForUser.setFirstName((String) object
					.get("requestforuserfirstname"));
			reqForUser
					.setLastName((String) object.get("requestforuserlastname"));
			req.setRequestForUser(reqForUser);
			log.trace("Request for user:" + req.getRequestForUser());
		}

		String tid = object.getString("domain", "");
		if (!tid.isEmpty()) {
			Tenant domain = new Tenant();
			domain.setId(tid);
			domain.setName(object.getString("tenant_name"));
			req.setDomain(domain);
			log.trace("Domain:" + req.getDomain());
		}

		Object priority = object.get("priority");
		if (priority != null) {
			// Priority is optional, but status below is cast with no null check and must be an
			// Integer.
			req.setPriority((Integer) priority);
			log.trace("Priority" + req.getPriority());
		}

		req.setStatus((Integer) object.get("status"));
		log.trace("Status" + req.getStatus());

		// Each date becomes an empty string when its column is null or cannot be parsed.
		req.setCreatedDate(getDateAsFormattedString(
				object.getDate("created_date"), dateFormat, userZone));
		req.setModifiedDate(getDateAsFormattedString(
				object.getDate("modified_date"), dateFormat, userZone));
		req.setCompletionDate(getDateAsFormattedString(
				object.getDate("completion_date"), dateFormat, userZone));
		req.setDesiredDate(getDateAsFormattedString(
				object.getDate("desired_date"), dateFormat, userZone));
		log.trace("CreatedDate" + req.getCreatedDate());
		log.trace("ModifiedDate" + req.getModifiedDate());
		log.trace("CompletionDate" + req.getCompletionDate());
		log.trace("DesiredDate" + req.getDesiredDate());

		String reqByAccountId = object.getString("req_by_account_id", "");
		if (!reqByAccountId.isEmpty()) {
			Account reqByAcc = new Account();
			reqByAcc.setId(reqByAccountId);
			reqByAcc.setName((String) object.get("requestbyaccountname"));
			req.setRequestedByAccount(reqByAcc);
			log.trace("Request by account:" + req.getRequestedByAccount());
		}

		String reqForAccountId = object.getString("req_for_account_id", "");
		if (!reqForAccountId.isEmpty()) {
			Account reqForAcc = new Account();
			reqForAcc.setId(reqForAccountId);
			reqForAcc.setName((String) object.get("requestforaccountname"));
			req.setRequestedForAccount(reqForAcc);
			log.trace("Request for account:" + req.getRequestedForAccount());
		}

		// The form is always attached, even when all five form columns are null.
		RequestValue reqVal = new RequestValue();
		reqVal.setGlCode((String) object.get("formglcode"));
		reqVal.setComments((String) object.get("formcomments"));
		reqVal.setCostCenter((String) object.get("formcostcenter"));
		reqVal.setProject((String) object.get("formproject"));
		reqVal.setAuthorizationNumber((String) object.get("formauthno"));
		req.setForm(reqVal);
		log.debug("Form Details: " + req.getForm());

		// a positive stuck request id or status 5000 marks the request as stuck
		if (object.getString("stuckrequestid") != null
				&& object.getString("stuckrequestid").trim().length() > 0
				&& Integer.parseInt(object.getString("stuckrequestid").trim()) > 0
				|| (Integer) object.get("status") == com.ca.usm.billing.ServiceManager.Request.ST_STUCK) {
			// Reached when the trimmed stuckrequestid parses above zero or, independently, when
			// the status matches ST_STUCK, because && binds tighter than ||. A non-numeric
			// stuckrequestid makes parseInt throw NumberFormatException before the status is
			// checked.
			req.setStuckRequest(true);
		
		}
		log.trace("Stuck Request:" + req.isStuckRequest());

		return req;
	}

	/**
	 * Parses the CADate's GMT string with dateFormat in the JVM default zone, shifts it by
	 * userZone's offset and reformats it. A null input returns an empty string, and so does a
	 * ParseException, which is logged.
	 */
	private String getDateAsFormattedString(CADate cdate,
			SimpleDateFormat dateFormat, TimeZone userZone) {
		String dateString = "";
		Date date = null;
		try {
			if (cdate != null) {
				String cdateStr = cdate.toGMTString();
				date = dateFormat.parse(cdateStr);
				// The offset is taken at the parsed instant, so daylight saving in effect on that
				// date is included.
				int createdOffset = userZone.getOffset(date.getTime());

				dateString = getFormatedDate(new Date(date.getTime()
						+ createdOffset));
			}
		} catch (ParseException e) {
			log.error("Error in parsing date " + cdate);
			e.printStackTrace();
		}
		return dateString;
	}

}
