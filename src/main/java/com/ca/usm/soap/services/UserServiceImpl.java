/*
 * Exposes user management as SOAP operations: sign-in and sign-out, creating, editing, deleting
 * and activating users, searching them, and assigning or removing accounts and business-unit
 * roles. Each operation first checks the session ID through the CWebService superclass, which the
 * caller gets from logIn or logInToken. It then opens CommonDB, loads a domain user through
 * ContactHelper and checks isUserSP before any change. Changes are made on com.ca.usm.user.User,
 * saved, committed, and returned as a SOAP User through UserTransformer. Access, not-found and
 * missing-property exceptions pass through unchanged; anything else is logged under a code and
 * wrapped in WebServiceException.
 */
package com.ca.usm.soap.services;

import com.ca.usm.common.Search;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.soap.axisInterfaces.Account;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.FilterBean;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.User;
import com.ca.usm.soap.axisInterfaces.WebServiceException;
import com.ca.usm.soap.transformer.AccountTransformer;
import com.ca.usm.soap.transformer.UserTransformer;
import com.ca.usm.util.Util;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Session state, tenant, logged-in user and the list-conversion helpers (convertToGroupsHashTable,
 * convertToVector, convertToAccountVector) all come from CWebService, so every method here depends
 * on the session set up by a prior login.
 */
public class UserServiceImpl extends CWebService {
	/**
	 * Shared logger; error entries use short message codes such as SOAPUSRSVC009 rather than free
	 * text.
	 */
	private static final Log log = LogFactory.getLog(UserServiceImpl.class);

	/**
	 * 
	 * @param userID
	 * @param password
	 * @param businessunit
	 * @return session ID
	 * @throws WebServiceException
	 */
	@Override
	public String logIn(String userID, String password, String businessunit) throws WebServiceException {
		String sessionID = null;
		try {
			// Authentication is done by the superclass; any failure, checked or not, reaches the
			// SOAP caller as a WebServiceException carrying only the original message, while the
			// full cause is logged.
			sessionID = super.logIn(userID, password, businessunit);
		} catch (Exception ce) {
			log.error("SOAPTENSVC002", ce);
			throw new WebServiceException(ce.getMessage());
		}
		return sessionID;
	}

	/**
	 * 
	 * @param artifact
	 * @return session ID
	 * @throws WebServiceException
	 */
	@Override
	public String logInToken(String artifact) throws WebServiceException {
		String sessionID = null;
		try {
			// Same wrapping as logIn, but for a token artifact instead of credentials, and logged
			// under a different code.
			sessionID = super.logInToken(artifact);
		} catch (Exception ce) {
			log.error("SOAPACTSVC002", ce);
			throw new WebServiceException(ce.getMessage());
		}
		return sessionID;
	}

	/**
	 * 
	 * @param sessionID
	 */
	@Override
	public void logOut(String sessionID) {
		// Delegates straight to the superclass with no session check and no exception mapping.
		super.logOut(sessionID);
	}

	/**
	 * Create a user.
	 * 
	 * @param sessionID
	 * @param userObj
	 * @return User object
	 * @throws WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 * @throws RemoteException
	 * @throws PropertyNotSetException
	 * @throws InvalidFormatException
	 */

	public User createUser(final String sessionID, final User userObj) throws WebServiceException,
			ContentAccessDeniedException, ItemNotFoundException, RemoteException,
			PropertyNotSetException, InvalidFormatException {

		log.trace("In UserService.createUser...");

		// The session check sits outside the try block, so its ContentAccessDeniedException
		// reaches the caller without being logged or wrapped.
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		CommonDB commonDB = null;
		try {
			// The CommonDB handle is kept because the changes are committed through it after
			// u.save().
			commonDB = CommonDB.getDB();
			String firstName = userObj.getFirstName();
			String lastName = userObj.getLastName();
			String middleName = userObj.getMiddleName();
			String alias = userObj.getAlias();
			String userid = userObj.getUserID();
			String priPhone = userObj.getPrimaryPhone();
			String secPhone = userObj.getSecondaryPhone();
			String fax = userObj.getFax();
			String mobile = userObj.getMobile();
			String pager = userObj.getPager();
			String email = userObj.getEmail();
			String comment = userObj.getComment();
			String title = userObj.getTitle();
			// An absent manager is sent to the transformer as an empty string, not null.
			String manager = "";
			if (userObj.getManager() != null) {
				manager = userObj.getManager();
			}
			String timezone = userObj.getTimeZone();
			String defaultDomain = userObj
					.getDefaultBusinessUnit();
			String defaultRole = userObj.getDefaultRole();
			String[] address = userObj.getAddress();
			String locationName = userObj.getLocationName();
			String city = userObj.getCity();
			String state_name = userObj.getState();
			String zip = userObj.getPostalCode();
			String county = userObj.getCounty();
			String country_name = userObj.getCountry();
			String location_phone = userObj.getLocationPhone();
			String location_fax = userObj.getLocationFax();
			String location_comment = userObj.getLocationComment();
			String location_uuid = userObj.getLocationUuid();

			// A fresh domain user is used both to test for a duplicate user id and, further down,
			// as the object the transformer fills in.
			com.ca.usm.user.User u = new com.ca.usm.user.User();
			// A duplicate id is raised as a plain Exception, so the generic catch below turns it
			// into a WebServiceException with the message as fault reason; this check runs before
			// the permission check.
			if (u.isUserAlreadyExist(userid)) {
				throw new Exception("User id: " + userid + " already exists, " +
						"choose different user id to create.");
			}

			// Only a service-provider administrator, as decided by the superclass, may create
			// users.
			if (!isUserSP()) {
				throw new ContentAccessDeniedException(
						"Permission denied: log in as spadministrator");
			}

			// A user without a user id cannot carry business-unit roles, authorization levels or a
			// timezone; any of them set makes the request fail with PropertyNotSetException.
			if (userid == null || userid.length() == 0) {
				if (userObj.getBusinessUnitRoles() != null) {
					throw new PropertyNotSetException(
							"Cannot set the business unit roles if the userID is null");
				}
				if (userObj.getBusinessUnitLevels() != null) {
					throw new PropertyNotSetException(
							"Cannot set the authorization levels if the userID is null");
				}
				if (timezone != null && timezone.length() > 0) {
					throw new PropertyNotSetException(
							"Cannot set the timezone if the userID is null");
				}
			}

			// Defaults to an empty Hashtable so the transformer never receives null when no roles
			// are sent; the input is parsed by the superclass's convertToGroupsHashTable.
			Hashtable domainrolesMap = new Hashtable();
			if (userObj.getBusinessUnitRoles() != null) {
				domainrolesMap = convertToGroupsHashTable(userObj
						.getBusinessUnitRoles());
			}
			Hashtable domainlevelsMap = new Hashtable();
			if (userObj.getBusinessUnitLevels() != null) {
				domainlevelsMap = convertToGroupsHashTable(userObj
						.getBusinessUnitLevels());
			}

			UserTransformer userTransformer = new UserTransformer();
			// performing Transformers conversion b/w soap object to user object
			userTransformer.userBean2UserObject(firstName,
					lastName, middleName, alias, userid, priPhone,
					secPhone, fax, mobile, pager, email, comment, title,
					manager, timezone, defaultDomain,
					defaultRole, address, locationName, city, state_name, zip,
					county, country_name, location_phone, location_fax,
					location_comment, location_uuid, domainrolesMap,
					domainlevelsMap, userObj.getData1(), userObj.getData2(),
					userObj.getData3(), userObj.getData4(), userObj.getData5(),
					userObj.getData6(), userObj.getData7(),userObj.getDelegate(),userObj.getServiceDelegatesId(), u); // passing user object by reference

			// Creator and modifier are both stamped with the logged-in user's id when it is known;
			// otherwise they are left as the transformer set them.
			if (getUserObj() != null && getUserObj().getUserID() != null) {
				u.setCreator(getUserObj().getUserID());
				u.setModifier(getUserObj().getUserID());
			}
			// The commit runs only if save succeeds; a failing save skips it and falls into the
			// catch blocks below.
			u.save();
			commonDB.commit();
			return userTransformer.convertToUserBean(u);
		} catch (ClassCastException ce) {
			log.error("SOAPUSRSVC007", ce);
			throw new InvalidFormatException(
					"Class cast exception occurred.");
		} catch (PropertyNotSetException pe) {
			log.error("SOAPUSRSVC007", pe);
			throw pe;
		} catch (ContentAccessDeniedException ce) {
			throw ce;
		} catch (Exception e) {
			log.warn("SOAPUSRSVC009", e);
			WebServiceException we = new WebServiceException(
					"Exception occurred creating user: " + e.getMessage());
			we.setFaultReason(e.getMessage());
			throw we;
		}
	}

	/**
	 * Edit a user.
	 * 
	 * @param sessionID
	 * @param userObj
	 * @return User object
	 * @throws WebServiceException
	 * @throws ItemNotFoundException
	 * @throws InvalidFormatException
	 */
	public User editUser(final String sessionID, final User userObj)
			throws WebServiceException, ContentAccessDeniedException,
			ItemNotFoundException, RemoteException, PropertyNotSetException,
			InvalidFormatException {

		log.trace("In UserService.editUser...");

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		CommonDB commonDB = null;
		try {
			commonDB = CommonDB.getDB();

			String firstName = userObj.getFirstName();
			String lastName = userObj.getLastName();
			String middleName = userObj.getMiddleName();
			String alias = userObj.getAlias();
			String userid = userObj.getUserID();
			String priPhone = userObj.getPrimaryPhone();
			String secPhone = userObj.getSecondaryPhone();
			String fax = userObj.getFax();
			String mobile = userObj.getMobile();
			String pager = userObj.getPager();
			String email = userObj.getEmail();
			String comment = userObj.getComment();
			String title = userObj.getTitle();
			String manager = "";
			if (userObj.getManager() != null) {
				manager = userObj.getManager();
			}
			String timezone = userObj.getTimeZone();
			String defaultDomain = userObj
					.getDefaultBusinessUnit();
			String defaultRole = userObj.getDefaultRole();
			String[] address = userObj.getAddress();
			String locationName = userObj.getLocationName();
			String city = userObj.getCity();
			String state_name = userObj.getState();
			String zip = userObj.getPostalCode();
			String county = userObj.getCounty();
			String country_name = userObj.getCountry();
			String location_phone = userObj.getLocationPhone();
			String location_fax = userObj.getLocationFax();
			String location_comment = userObj.getLocationComment();
			String location_uuid = userObj.getLocationUuid();
			// The UUID selects which user to edit; the userid field is just one of the values
			// written onto that user.
			String uuid = userObj.getUserUUID();

			if (!isUserSP()) {
				throw new ContentAccessDeniedException(
						"Permission denied: log in as spadministrator");
			}

			if (userid == null || userid.length() == 0) {
				if (userObj.getBusinessUnitRoles() != null) {
					throw new PropertyNotSetException(
							"Cannot set the groupnames if the userID is null");
				}
				if (userObj.getBusinessUnitLevels() != null) {
					throw new PropertyNotSetException(
							"Cannot set the authorization levels if the userID is null");
				}
				if (timezone != null && timezone.length() > 0) {
					throw new PropertyNotSetException(
							"Cannot set the timezone if the userID is null");
				}
			}

			Hashtable domainrolesMap = new Hashtable();
			if (userObj.getBusinessUnitRoles() != null) {
				domainrolesMap = convertToGroupsHashTable(userObj
						.getBusinessUnitRoles());
			}
			Hashtable domainlevelsMap = new Hashtable();
			if (userObj.getBusinessUnitLevels() != null) {
				domainlevelsMap = convertToGroupsHashTable(userObj
						.getBusinessUnitLevels());
			}

			// A missing or empty UUID is a plain Exception, so it reaches the caller as a
			// WebServiceException.
			if (uuid == null || uuid.length() <= 0) {
				throw new Exception("Did not specify user uuid");
			}

			// The UUID string is turned into bytes by Util.getUuiDBytes; if parsing fails, the
			// exception goes to the generic catch.
			com.ca.usm.user.User u = ContactHelper.getUser(Util
					.getUuiDBytes(uuid));

			if (u == null) {
				throw new Exception("User: " + uuid
						+ " does not exist");
			}
			// Stops a request from blanking the user id of the account that is currently logged
			// in: the target's id equals the caller's and the new userid is empty.
			if (getUserObj().getUserID().equals(u.getUserID())
					&& (userid == null || userid.length() == 0)) {
				throw new Exception(
						"Cannot delete user id of logged in user.");
			}

			UserTransformer userTransformer = new UserTransformer();
			userTransformer.userBean2UserObject(firstName,
					lastName, middleName, alias, userid, priPhone,
					secPhone, fax, mobile, pager, email, comment, title,
					manager, timezone, defaultDomain,
					defaultRole, address, locationName, city, state_name, zip,
					county, country_name, location_phone, location_fax,
					location_comment, location_uuid, domainrolesMap,
					domainlevelsMap, userObj.getData1(), userObj.getData2(),
					userObj.getData3(), userObj.getData4(), userObj.getData5(),
					userObj.getData6(), userObj.getData7(),userObj.getDelegate(),userObj.getServiceDelegatesId(), u); // passing user object by reference		

			// Only the modifier is updated on edit; the creator recorded at creation stays as it
			// was.
			if (getUserObj() != null && getUserObj().getUserID() != null) {
				u.setModifier(getUserObj().getUserID());
			}
			u.save();
			commonDB.commit();
			return userTransformer.convertToUserBean(u);
		} catch (ClassCastException ce) {
			log.error("SOAPUSRSVC007", ce);
			throw new InvalidFormatException(
					"Class cast exception occurred.");
		} catch (PropertyNotSetException pe) {
			log.error("SOAPUSRSVC007", pe);
			throw pe;
		} catch (ContentAccessDeniedException ce) {
			throw ce;
		} catch (Exception e) {
			// Any other failure, including the missing-UUID and not-found checks above, is logged
			// and wrapped with its message.
			log.error("SOAPUSRSVC009", e);
			throw new WebServiceException(
					"Exception occurred editing user: " + e.getMessage());
		}
	}

	/**
	 * Delete a user.
	 * 
	 * @param userid
	 * @return User object
	 * @throws WebServiceException
	 * @throws ItemNotFoundException
	 */
	public User deleteUser(final String sessionID, final String userid)
			throws WebServiceException, ContentAccessDeniedException,
			ItemNotFoundException, RemoteException, PropertyNotSetException,
			InvalidFormatException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		try {
			log.trace("In UserService.deleteUser...");

			CommonDB.getDB();
			// Looks the target up by user id string, unlike deleteUserWithUUID, which looks it up
			// by UUID bytes.
			com.ca.usm.user.User user = ContactHelper.getUser(userid);

			if (user == null) {
				throw new ItemNotFoundException(
						"Specified user does not exist");
			}

			// The existence check comes first, so a missing user is reported as not found before
			// permission is checked.
			if (!isUserSP()) {
				throw new ContentAccessDeniedException(
						"User Access violation.");
			}
			// A user cannot delete themselves; the target's id is compared with the session's user
			// id.
			if (user.getUserID().equals(getUserId())) {
				throw new WebServiceException(
						"Cannot delete currently logged in user, please log "
								+ "in with a different user to delete this user");
			}

			UserTransformer userTransformer = new UserTransformer();
			// The SOAP bean is built before destroy so the response can still describe the removed
			// user.
			User u = userTransformer.convertToUserBean(user);
			if (getUserObj() != null && getUserObj().getUserID() != null) {
				user.setModifier(getUserObj().getUserID());
			}
			// Deletion happens through destroy alone; this method makes no CommonDB commit call of
			// its own.
			user.destroy();
			return u;
		} catch (ContentAccessDeniedException ce) {
			throw ce;
		} catch (ItemNotFoundException ie) {
			throw ie;
		} catch (WebServiceException we) {
			throw we;
		} catch (Exception e) {
			log.error("SOAPUSRSVC015", e);
			throw new WebServiceException(
					"Exception occurred deleting user.");
		}
	}

	/**
	 * Activate a user.
	 * 
	 * @param userid
	 * @return User object
	 * @throws WebServiceException
	 * @throws ItemNotFoundException
	 */
	public User activateUser(final String sessionID, final String userid)
			throws WebServiceException, ContentAccessDeniedException,
			ItemNotFoundException, RemoteException, PropertyNotSetException,
			InvalidFormatException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		try {
			log.trace("In UserService.activateUser...");

			CommonDB.getDB();
			com.ca.usm.user.User user = ContactHelper.getUser(userid);

			if (user == null) {
				throw new ItemNotFoundException(
						"Specified user does not exist");
			}

			if (!isUserSP()) {
				throw new ContentAccessDeniedException(
						"User Access violation.");
			}

			UserTransformer userTransformer = new UserTransformer();
			User u = userTransformer.convertToUserBean(user);
			if (getUserObj() != null && getUserObj().getUserID() != null) {
				user.setModifier(getUserObj().getUserID());
			}
			// The user is converted again after activation so the returned bean shows the state
			// after activate.
			user.activate();
			u = userTransformer.convertToUserBean(user);
			return u;
		} catch (ContentAccessDeniedException ce) {
			throw ce;
		} catch (ItemNotFoundException ie) {
			throw ie;
		} catch (WebServiceException we) {
			throw we;
		} catch (Exception e) {
			log.error("SOAPUSRSVC015", e);
			throw new WebServiceException(
					"Exception occurred activating user.");
		}
	}

	/**
	 * Delete a user by UUID.
	 * 
	 * @param userUUID
	 * @return User object
	 * @throws WebServiceException
	 * @throws ItemNotFoundException
	 */
	public User deleteUserWithUUID(final String sessionID,
			final String userUUID) throws WebServiceException,
			ContentAccessDeniedException, ItemNotFoundException,
			RemoteException, PropertyNotSetException, InvalidFormatException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		try {
			log.trace("In UserService.deleteUser...");

			CommonDB.getDB();
			// Same flow as deleteUser, except the lookup key is parsed as a UUID; a malformed UUID
			// ends in the generic catch as a WebServiceException.
			com.ca.usm.user.User user = ContactHelper.getUser(Util
					.getUuiDBytes(userUUID));

			if (user == null) {
				throw new ItemNotFoundException(
						"Specified user does not exist");
			}

			if (!isUserSP()) {
				throw new ContentAccessDeniedException(
						"User Access violation.");
			}
			// The self-deletion guard works as in deleteUser, comparing user ids rather than
			// UUIDs.
			if (user.getUserID().equals(getUserId())) {
				throw new WebServiceException(
						"Cannot delete currently logged in user, please log "
								+ "in with a different user to delete this user");
			}

			UserTransformer userTransformer = new UserTransformer();
			User u = userTransformer.convertToUserBean(user);
			if (getUserObj() != null && getUserObj().getUserID() != null) {
				user.setModifier(getUserObj().getUserID());
			}
			user.destroy();
			return u;
		} catch (ContentAccessDeniedException ce) {
			throw ce;
		} catch (ItemNotFoundException ie) {
			throw ie;
		} catch (WebServiceException we) {
			throw we;
		} catch (Exception e) {
			log.error("SOAPUSRSVC015", e);
			throw new WebServiceException(
					"Exception occurred deleting user.");
		}
	}

	/**
	 * Find a list of users based on the search criteria.
	 */
	public User[] findUsers(final String sessionID, final FilterBean[] filterBeans)
			throws WebServiceException, ContentAccessDeniedException,
			ItemNotFoundException, RemoteException, PropertyNotSetException,
			InvalidFormatException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		// At least one filter is required; the check runs before any database work.
		if (filterBeans == null || filterBeans.length == 0) {
			throw new PropertyNotSetException(":query cannot be null");
		}

		Vector v = new Vector();
		try {
			CommonDB.getDB();
			log.trace("In UserService.searchUsers...");
			// The "user" search definition lists the columns that can be searched; the loop below
			// maps each one's public name to its column expression.
			Search s = Search.getSearch("user");
			
			HashMap<String, String> h = new HashMap<String, String>();
			
			// For a parameter such as "u.first_name as firstName:Text", the text before the colon
			// is "u.first_name as firstName"; the key becomes "firstName" (after " as ") and the
			// value becomes "u.first_name" (before " as "). For "u.email" the key becomes "email"
			// (after the first dot) and the value stays "u.email".
			for (Iterator i = s.getParameters().iterator(); i.hasNext();) {
				String parameter = (String)i.next();
				int k = parameter.indexOf(":");
				
				String key = (k > 0) ? parameter.substring(0,k) : parameter;
				// The " as " and "." searches run on a lowercased copy, but substring is taken
				// from the original, so keys keep their case; a colon at position 0 or no colon
				// means the whole parameter is used.
				key = (key.toLowerCase().contains(" as ")) ? key.substring(key.toLowerCase().indexOf(" as ")+" as ".length()) : key;
				key = (key.toLowerCase().contains(".")) ? key.substring(key.toLowerCase().indexOf(".")+".".length()) : key;
				
				String val = (k > 0) ? parameter.substring(0,k) : parameter;
				val = (val.toLowerCase().contains(" as ")) ? val.substring(0,val.toLowerCase().indexOf(" as ")) : val;
				h.put(key,val);
			}
			// An empty map means the search definition exposes no columns, so no filter could ever
			// match.
			if(h.isEmpty()){
				throw new ItemNotFoundException("Search not possible...Please report to your administrator");
			}
			log.debug("In UserService.searchUsers...:"+h.toString());
			for (FilterBean bean : filterBeans) {
				String tableName = null;
				String finalValue = null;
				tableName = bean.getField();
				
				if(tableName != null){
					// Field names are trimmed and then matched case-sensitively against the keys;
					// an unknown name fails with the list of valid names.
					if(!h.containsKey(tableName.trim())){
						throw new ItemNotFoundException(": Specified column value:'"+tableName+"' does not exist:Please select from this list: "+h.keySet().toString());
					}
					finalValue = h.get(tableName.trim());
				}
				// Each caller-supplied filter bean is changed in place so its field holds the
				// column expression; a bean with a null field keeps null.
				bean.setField(finalValue);
				
			}
			// A user object for the logged-in user acts as the query executor for the search
			// below.
			com.ca.usm.user.User u = ContactHelper.getUser(null,getUserId(), false, false);
			// The query text and its bound values are both built from the same translated filter
			// beans; the query is also given the session's tenant id.
			List<com.ca.usm.user.User> users = u.search(u.processQuery(
					getTenantId(), filterBeans), u
					.processQueryValues(filterBeans));

			// A null result is treated as empty, so the caller gets a zero-length array rather
			// than null.
			if (users == null) {
				users = new ArrayList();
			}
			int size = users.size();
			Iterator<com.ca.usm.user.User> iter = users
					.iterator();

			// The array is sized from the list, and the loop fills it in iterator order, one
			// converted bean per user.
			User[] userBean = new User[size];

			int count = 0;
			UserTransformer userTransformer = new UserTransformer();
			while (iter.hasNext()) {
				userBean[count] = userTransformer.convertToUserBean(iter
						.next());
				count++;
			}
			log.debug("Getting users Query for '" + v.toString() + "'.");
			return userBean;
		} catch (ContentAccessDeniedException ce) {
			throw ce;
		} catch (PropertyNotSetException pe) {
			throw pe;
		} catch (ItemNotFoundException ie) {
			throw ie;
		} catch (Exception e) {
			log.error("SOAPUSRSVC017", e);
			throw new WebServiceException(
					"Exception occurred performing search.");
		}

	}

	/**
	 * Get a user based on the user ID.
	 * 
	 * @param userid
	 * @return User object
	 * @throws WebServiceException
	 * @throws ItemNotFoundException
	 */
	public User getUser(final String sessionID, final String userid)
			throws WebServiceException, ContentAccessDeniedException,
			ItemNotFoundException, RemoteException, PropertyNotSetException,
			InvalidFormatException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		try {
			log.trace("In UserService.getUser...");
			CommonDB.getDB();
			// A null or empty identifier is rejected before any lookup.
			if (userid == null || userid.length() <= 0) {
				throw new PropertyNotSetException(
						"userID/UUID cannot be null.");
			}
			// First tries the argument as a user id; if that finds nothing, it is retried as a
			// UUID below.
			com.ca.usm.user.User user = ContactHelper.getUser(null, userid, true, false);
			if (user != null) {
				return new UserTransformer().convertToUserBean(user);
			}
			// fall back to looking the user up by UUID
			byte[] userUUID = null;
			// A string that isn't a valid UUID only causes a debug log; userUUID stays null, and
			// the request ends as not found.
			try {
				userUUID = Util.getUuiDBytes(userid);
			} catch (Exception ex) {
				log.debug(ex.getMessage());
			}
			if (userUUID != null && userUUID.length > 0) {
				user = ContactHelper.getUser(userUUID);
				if (user != null) {
					return new UserTransformer().convertToUserBean(user);
				}
			}
			// Reached only when neither the user-id lookup nor the UUID lookup found a user.
			log.error("Specified user with id: " + userid
					+ " does not exist");
			throw new ItemNotFoundException(
					"Specified user with id: " + userid
							+ " does not exist");
		} catch (ContentAccessDeniedException ce) {
			throw ce;
		} catch (ItemNotFoundException ie) {
			throw ie;
		} catch (PropertyNotSetException pe) {
			throw pe;
		} catch (Exception e) {
			log.error("SOAPUSRSVC019", e);
			throw new WebServiceException(
					"Exception occurred retrieving user.");
		}
	}

	/**
	 * Get all users for the domain.
	 */
	public User[] getAllUsers(final String sessionID)
			throws WebServiceException, ContentAccessDeniedException,
			ItemNotFoundException, RemoteException, PropertyNotSetException,
			InvalidFormatException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		try {
			log.trace("In UserService.getUsers...");
			CommonDB.getDB();
			// getUsers receives the tenant id but uses it only in its log message; the actual
			// search runs through the logged-in user's object.
			Vector users = getUsers(getTenantId());
			int size = users.size();
			Iterator iter = users.iterator();

			User[] userBean = new User[size];
			int count = 0;
			UserTransformer userTransformer = new UserTransformer();
			// Elements are cast to the domain user type; a different element type would fail here
			// and be wrapped as a WebServiceException.
			while (iter.hasNext()) {
				userBean[count] = userTransformer
						.convertToUserBean((com.ca.usm.user.User) iter
								.next());
				count++;
			}
			return userBean;
		} catch (Exception e) {
			log.error("SOAPUSRSVC021", e);
			throw new WebServiceException(
					"Exception occurred retrieving users.");
		}
	}

	/**
	 * Get a list of accounts the user is assigned to.
	 * 
	 * @param userid
	 * @return Array of Account
	 * @throws WebServiceException
	 * @throws ItemNotFoundException
	 */

	public Account[] getAssignedAccounts(final String sessionID,
			final String userid) throws WebServiceException,
			ContentAccessDeniedException, ItemNotFoundException,
			RemoteException, PropertyNotSetException, InvalidFormatException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		try {
			log.trace("In UserService.getAssignedAccounts...");
			CommonDB.getDB();
			com.ca.usm.user.User user = ContactHelper.getUser(userid);
			if (user == null) {
				throw new ItemNotFoundException(
						"Specified user does not exist");
			}
			// Returns null rather than an empty array when the user has no accounts.
			Vector v = getAccounts(user);
			if (v.isEmpty() || v == null) {
				return null;
			}

			Account[] act = new Account[v.size()];
			AccountTransformer accountTransformer = new AccountTransformer();
			
			for (int i = 0; i < v.size(); i++) {
				// Each stored element is cast to com.ca.usm.common.Account before it is converted
				// to a SOAP Account bean.
				act[i] = accountTransformer.convertToAccountBean((com.ca.usm.common.Account)v.get(i));
			}

			return act;
		} catch (ContentAccessDeniedException ce) {
			throw ce;
		} catch (ItemNotFoundException ie) {
			throw ie;
		} catch (Exception e) {
			log.error("SOAPUSRSVC023", e);
			throw new WebServiceException(
					"Exception occurred getting assigned accounts for user.");
		}
	}

	/**
	 * Get a list of business units and roles the user is assigned to.
	 * 
	 * @param userid
	 * @return Array of businessunit roles
	 * @throws WebServiceException
	 * @throws ItemNotFoundException
	 */

	public String[] getAssignedBusinessUnitRoles(final String sessionID,
			final String userid) throws WebServiceException,
			ContentAccessDeniedException, ItemNotFoundException,
			RemoteException, PropertyNotSetException, InvalidFormatException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		try {
			log.trace("In UserService.getAssignedGroups...");
			CommonDB.getDB();
			com.ca.usm.user.User user = ContactHelper.getUser(userid);
			if (user == null) {
				throw new ItemNotFoundException(
						"Specified user does not exist");
			}
			if (!isUserSP()) {

			}
			// getDomainRoles maps each business-unit name to a Vector of role names, as the casts
			// below expect.
			Hashtable hash = user.getDomainRoles();
			List<String> groups = new ArrayList<String>();
			Iterator keys = hash.keySet().iterator();

			while (keys.hasNext()) {
				String domain = (String) keys.next();
				Vector tempVector = (Vector) hash.get(domain);
				for (int j = 0; j < tempVector.size(); j++) {
					String role = (String) tempVector.get(j);
					// Flattens the map into "unit=role" strings; for example {Sales: [Agent,
					// Lead]} gives "Sales=Agent" and "Sales=Lead". Order follows Hashtable
					// iteration, which isn't guaranteed.
					groups.add(domain + "=" + role);
				}
			}

			return groups.toArray(new String[0]);
		} catch (ContentAccessDeniedException ce) {
			throw ce;
		} catch (ItemNotFoundException ie) {
			throw ie;
		} catch (Exception e) {
			log.error("SOAPUSRSVC025", e);
			throw new WebServiceException(
					"Exception occurred getting groups the user is assigned to:"
							+ e.getMessage());
		}
	}

	/**
	 * Assign a user to an account.
	 * 
	 * @param userid
	 * @param accountList
	 * @return User object if successful.
	 * @throws WebServiceException
	 * @throws ItemNotFoundException
	 */
	public User assignAccounts(final String sessionID, final String userid,
			final String[] accountList) throws WebServiceException,
			ContentAccessDeniedException, ItemNotFoundException,
			RemoteException, PropertyNotSetException, InvalidFormatException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		CommonDB commonDB = null;
		try {
			log.trace("In UserService.assignAccounts...");
			commonDB = CommonDB.getDB();
			// A null or empty account list ends in the else branch with PropertyNotSetException.
			if (accountList != null && accountList.length > 0) {
				Vector accounts = convertToVector(accountList);
				// accountIds holds the converted IDs of the requested accounts; this is the list
				// that is finally stored on the user.
				Vector accountIds = convertToAccountVector(accounts);
				if(log.isDebugEnabled()){
					log.debug("Before In UserService.assignAccounts... " + accounts.size());
					for (int i = 0; i < accounts.size(); i++) {
						log.debug("Before User Accounts... " + accounts.elementAt(i));
					}
				}
				com.ca.usm.user.User user = ContactHelper.getUser(userid);
				if (user == null) {
					throw new ItemNotFoundException(
							"Specified user does not exist");
				}
				if (!isUserSP()) {
					throw new ContentAccessDeniedException(
							"User Access violation.");
				}
				// Every account the user already has is checked against the request; if any is
				// requested again, the whole call fails.
				Iterator iter = user.getAccountIDs();
				Vector v = new Vector();
				while (iter.hasNext()) {
				
					String account = ((DBObject) iter.next())
							.getString("account_id");
					if (accountIds.contains(account.trim())) {
						throw new PropertyNotSetException(
								"Account with ID:" + account + " already added to the User.");
					}
					// Existing accounts are added to the requested ones, so setAccounts gets the
					// full list; for example, existing A1 plus request A2 gives [A2, A1].
					accountIds.add(account.trim());
					v.add(account);
			
				}

				if(log.isDebugEnabled()){
					log.debug("After In UserService.assignAccounts... " + accounts.size());
					for (int i = 0; i < accounts.size(); i++) {
						log.debug("After User Accounts... " + accounts.elementAt(i));
					}
				}
				// The emptiness check looks at the list before conversion, which is non-empty
				// whenever this branch is reached.
				if(!accounts.isEmpty()){
					user.setAccounts(accountIds);
				}
				// Save and commit happen only after every duplicate check has passed.
				user.save();
				commonDB.commit();
				return new UserTransformer().convertToUserBean(user);
			} else {
				throw new PropertyNotSetException(
						"accountList cannot be null");
			}
		} catch (ContentAccessDeniedException ce) {
			throw ce;
		} catch (ItemNotFoundException ie) {
			throw ie;
		} catch (PropertyNotSetException pe) {
			throw pe;
		} catch (Exception e) {
			log.error("SOAPUSRSVC027", e);
			throw new WebServiceException(
					"Exception occurred assigning user to accounts.");
		}
	}

	/**
	 * Assign a user to a business unit roles.
	 * 
	 * @param userid
	 * @param businessunitroles
	 * @return User object if successful.
	 * @throws WebServiceException
	 * @throws ItemNotFoundException
	 */
	public User assignBusinessUnitRoles(final String sessionID,
			final String userid, final String[] businessunitroles)
			throws WebServiceException, ContentAccessDeniedException,
			ItemNotFoundException, RemoteException, PropertyNotSetException,
			InvalidFormatException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		CommonDB commonDB = null;
		try {
			log.trace("In UserService.assignBusinessUnitRoles...");
			commonDB = CommonDB.getDB();
			// At least one "unit=role" entry is required.
			if (businessunitroles == null || businessunitroles.length <= 0) {
				throw new PropertyNotSetException(
						"businessunit roles cannot be null");
			}
			Hashtable groups = convertToGroupsHashTable(businessunitroles);
			// An empty result means no entry could be parsed into a business-unit and role pair.
			if (groups == null || groups.size() == 0) {
				throw new PropertyNotSetException(
						"businessunit roles not in the right format.Please verify");
			}
			// The first entry also becomes the user's default business unit and role.
			// "Sales=Agent" gives Sales and Agent; "Sales" or "Sales=" splits into one element
			// (trailing empties are dropped) and is rejected.
			String[] temp = businessunitroles[0].split("=");

			if (temp == null || temp.length <= 1) {
				throw new PropertyNotSetException(
						"default businessunit role not in the right format."
								+ "Please verify." + "The format is "
								+ "<businessunit>=<role>.");
			}
			String defaultDomain = null;
			String defaultRole = null;
			if (temp.length > 1) {
				defaultDomain = temp[0];
				defaultRole = temp[1];
			}
			log.trace("In UserService.assignbusinessunitRoles...");
			com.ca.usm.user.User user = ContactHelper.getUser(userid);
			if (user == null) {
				throw new ItemNotFoundException(
						"Specified user does not exist");
			}
			if (!isUserSP()) {
				throw new ContentAccessDeniedException(
						"User Access violation.");
			}
			// The parsed map is set on the user before the default is checked; if the check then
			// fails, save is never reached.
			if (!groups.isEmpty()) {
				user.setDomainRoles(groups);
			}
			// Catches input such as "=Agent", whose business-unit part is empty; it ends as a
			// WebServiceException, not a PropertyNotSetException.
			if (defaultDomain == null || defaultDomain.length() <= 0
					|| defaultRole == null || defaultRole.length() <= 0) {
				throw new Exception(
						"Default businessunit role are not set");
			}
			if (defaultDomain != null && defaultDomain.length() > 0
					&& defaultRole != null && defaultRole.length() > 0) {
				user.setDefaultDomainRole(defaultDomain,defaultRole);
			}
			user.save();
			commonDB.commit();
			return new UserTransformer().convertToUserBean(user);
		} catch (ContentAccessDeniedException ce) {
			throw ce;
		} catch (PropertyNotSetException pe) {
			throw pe;
		} catch (ItemNotFoundException ie) {
			throw ie;
		} catch (Exception e) {
			log.error("SOAPUSRSVC029", e);
			throw new WebServiceException(
					"Exception occurred assigning user to business unit role:"
							+ e.getMessage());
		}
	}

	/**
	 * Remove a user from an assigned account..
	 * 
	 * @param userid
	 * @param accountList
	 * @return User object if successful
	 * @throws WebServiceException
	 * @throws ItemNotFoundException
	 */
	public User removeUserFromAccounts(final String sessionID,
			final String userid, final String[] accountList)
			throws WebServiceException, ContentAccessDeniedException,
			ItemNotFoundException, RemoteException, PropertyNotSetException,
			InvalidFormatException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		CommonDB commonDB = null;
		try {
			log.trace("In UserService.removeUserFromAccounts...");
			commonDB = CommonDB.getDB();
			// A null or empty list ends in the else branch with PropertyNotSetException.
			if (accountList != null && accountList.length > 0) {
				Vector accounts1 = convertToVector(accountList);
				Vector accounts = convertToAccountVector(accounts1);
				// If conversion leaves no account IDs, the request is treated as not found rather
				// than as a missing property.
				if (accounts == null || accounts.size() == 0) {
					throw new ItemNotFoundException(
							"Input doesn't have valid Account Labels.Please verify.");
				}
				log.trace("In UserService.removeUserFromAccounts...");
				com.ca.usm.user.User user = ContactHelper
						.getUser(userid);
				if (user == null) {
					throw new ItemNotFoundException(
							"Specified user does not exist");
				}
				if (!isUserSP()) {
					throw new ContentAccessDeniedException(
							"User Access violation.");
				}
				// Collects the user's current account IDs untrimmed; the requested IDs are trimmed
				// before being checked against this list.
				Iterator iter = user.getAccountIDs();
				Vector v = new Vector();
				while (iter.hasNext()) {
					String account = ((DBObject) iter.next())
							.getString("account_id");
					log.debug("Accounts for this userid" + account);
					v.add(account);
				}
				// A user with no accounts can't have any removed, so the call fails before any
				// change.
				if (v.isEmpty()) {
					throw new ItemNotFoundException("No accounts are linked"
							+ " to this User.This method is not applicable for this user.");
				}

				for (int n = 0; n < accounts.size(); n++) {
					String accountid = (String) accounts.elementAt(n);
					// Every requested ID must already be linked; the first one that isn't aborts
					// the call before save and commit.
					if (!v.contains(accountid.trim())) {
						throw new ItemNotFoundException(
								"Specified account with ID:" + accountid
										+ "is not linked to this User");
					} else if (accountid.length() <= 0 && accountid != null) {
						throw new ItemNotFoundException(
								"Specified accountid is null and hence cannot be added.Please verify.");
					}
					// removing account from a user
					user.removeAccount(accountid, user.getUserID());
				}
				user.save();
				commonDB.commit();
				return new UserTransformer().convertToUserBean(user);
			} else {
				throw new PropertyNotSetException(
						"accountList cannot be null");
			}
		} catch (ContentAccessDeniedException ce) {
			throw ce;
		} catch (ItemNotFoundException ie) {
			throw ie;
		} catch (PropertyNotSetException pe) {
			throw pe;
		} catch (Exception e) {
			log.error("SOAPUSRSVC031", e);
			throw new WebServiceException(
					"Exception occurred removing a user from an assigned account.");
		}
	}

	/**
	 * Remove a user from an assigned group.
	 */
	public User removeUserFromBusinessUnitRoles(final String sessionID,
			final String userid, final String[] businessunitroles,
			final String defaultBusinessUnitRole) throws WebServiceException,
			ContentAccessDeniedException, ItemNotFoundException,
			RemoteException, PropertyNotSetException, InvalidFormatException {

		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}
		try {
			log.trace("In UserService.removeUserFromBusinessUnitRoles...");
			CommonDB commonDB = CommonDB.getDB();
			// Parses the "unit=role" entries to remove into business-unit to role-list form.
			Hashtable groups = convertToGroupsHashTable(businessunitroles);
			String defaultDomain = null;
			String defaultRole = null;
			// The new default is optional; when it is missing or empty, the user's default is
			// cleared further down.
			if (defaultBusinessUnitRole != null
					&& defaultBusinessUnitRole.length() > 0) {
				String[] temp = defaultBusinessUnitRole.split("=");

				if (temp == null || temp.length <= 1) {
					throw new PropertyNotSetException(
							"default businessunit role not in the right format."
									+ "Please verify." + "The format is "
									+ "<businessunit>=<role>.");
				}

				if (temp.length > 1) {
					defaultDomain = temp[0];
					defaultRole = temp[1];
				}
			}
			log.trace("In UserService.removeUserFrombusinessunitRoles...");
			com.ca.usm.user.User user = ContactHelper.getUser(userid);
			if (user == null) {
				throw new ItemNotFoundException(
						"Specified user does not exist");
			}
			if (!isUserSP()) {
				throw new ContentAccessDeniedException(
						"User Access violation.");
			}

			// The user's own role map is changed in place and then set back on the user.
			Hashtable userGroups = user.getDomainRoles();
			Iterator iter = groups.keySet().iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				Vector resultVec = (Vector) userGroups.get(key);
				// Each business unit named in the request must already exist on the user, or the
				// call fails.
				if (!userGroups.containsKey(key.trim())) {
					throw new ItemNotFoundException(
							"User doesn't have this businessunitrole defined:"
									+ key);
				}
				Vector inputVec = (Vector) groups.get(key);
				for (int n = 0; n < inputVec.size(); n++) {
					String groupname = (String) inputVec.elementAt(n);
					// Each role to remove must be present and non-empty; otherwise the whole call
					// fails before save.
					if (groupname == null || groupname.equals("")
							|| !resultVec.contains(groupname)) {
						throw new ItemNotFoundException(
								"User doesn't have this role:" + groupname
										+ " defined for this businessunit:"
										+ key);
					} else {
						resultVec.remove(groupname);
					}
				}
				// Units that still have roles keep them; a unit whose roles are all gone is
				// dropped. For example, {Sales: [Agent, Lead]} minus Sales=Agent leaves {Sales:
				// [Lead]}, and removing Lead too drops Sales.
				if (resultVec.size() > 0) {
					userGroups.put(key, resultVec);
				} else {
					userGroups.remove(key);
				}
			}
			user.setDomainRoles(userGroups);
			// If no valid default was given, the default is set to null, even when the old default
			// still exists among the remaining roles.
			if (defaultDomain != null && defaultDomain.length() > 0
					&& defaultRole != null && defaultRole.length() > 0) {
				user.setDefaultDomainRole(defaultDomain, defaultRole);
			} else {
				user.setDefaultDomainRole(null, null);
			}
			user.save();
			commonDB.commit();
			return new UserTransformer().convertToUserBean(user);
		} catch (ContentAccessDeniedException ce) {
			throw ce;
		} catch (ItemNotFoundException ie) {
			throw ie;
		} catch (PropertyNotSetException pe) {
			throw pe;
		} catch (Exception e) {
			log.error("SOAPUSRSVC033", e);
			throw new WebServiceException(
					"Exception occurred removing user from assigned group:"
							+ e.getMessage());
		}
	}

	/**
	 * Copies the user's account iterator into a Vector; any failure becomes a RuntimeException,
	 * which the calling method's catch-all wraps in WebServiceException.
	 */
	private Vector getAccounts(final com.ca.usm.user.User user) {
		Vector accts = new Vector();
		try {
			log.debug("Getting accounts for '" + user.getUserID() + "'.");
			Iterator iter = user.getAccounts();
			while (iter.hasNext()) {
				accts.add(iter.next());
			}

		} catch (Exception e) {
			log.error("Error occurred during query operation..", e);
			throw new RuntimeException(e);
		}
		return accts;
	}

	/**
	 * domainname is used only in the trace log; the users come from a search run through the
	 * logged-in user's object.
	 */
	private Vector getUsers(String domainname) {
		Vector users = new Vector();

		try {
			log.trace("Getting users for '" + domainname + "'.");
			com.ca.usm.user.User u = ContactHelper.getUser(getUserId());
			// Passes a null query and an empty value list to search and returns every user it
			// yields.
			Iterator iter = u.search(null,
					new LinkedList()).iterator();

			while (iter.hasNext()) {
				com.ca.usm.user.User tuser = (com.ca.usm.user.User) iter
						.next();
				users.add(tuser);

			}
			log.trace("Getting users Query for '" + users + "'.");
		} catch (Exception e) {
			log.error("Error occurred during query operation..", e);
			// Failures are rethrown unchecked so getAllUsers' catch-all can report them as
			// WebServiceException.
			throw new RuntimeException(e);
		}
		return users;
	}

}
