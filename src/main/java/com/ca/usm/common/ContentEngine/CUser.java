/*
 * Handles user-management requests for a content-plugin caller. Most public methods take a
 * positional Vector of strings and check its size with validParams. They then check the logged-in
 * user's domain and role rights, read or write contact, location, role and saved-query data, and
 * commit or roll back dbHandle(). Domain/role pairs travel as strings joined by a delimiter;
 * HashDomainRoles parses them into maps from domain to values, and the checkAccess4 methods
 * compare new and stored maps so that only changed entries need permission. State, country and
 * job-title lists are cached in static fields shared by every instance, while getUserProfile and
 * getPreUser build result vectors whose meaning depends on element position.
 */
package com.ca.usm.common.ContentEngine;

import com.ca.eiam.SafeException;
import com.ca.eiam.SafeGlobalUserGroup;
import com.ca.eiam.SafeSession;
import com.ca.eiam.SafeStoredObject;
import com.ca.usm.billing.ServiceManager.ServiceRequestDelegation;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.common.Search;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.domain.user.service.UserAuthorizationHelper;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.SavedUserQuery;
import com.ca.usm.user.User;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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

public class CUser extends CContentPlugin {
  private static final Log log = LogFactory.getLog(CUser.class);
  /**
   * Separates a name from its value within one argument. For example "t1:::::admin" splits into
   * name "t1" and value "admin". Used by the default-domain-role parsing and by
   * getArgName/getArgValue.
   */
  private static final String DELIM_NAMEVALUE = ":::::";

  /**
   * Form name passed to the catalog configuration lookup in processLogin, which reads the
   * reset-password "offeringid" for the service-provider tenant.
   */
  public static final String RESET_PASSWORD_CONFIG_FORM = "ca_cc_reset_config_form";
  /**
   * Joins each domain-role row of one user with its tenant path and contact uuid; the single
   * placeholder is the user id. buildDomainRoles needs the path to ask canDelete about each role.
   */
  private static final String DOMAIN_ROLES_SQL =
      "select dr.*, t.path, c.contact_uuid from usm_contact_domain_role dr, usm_tenant t, ca_contact c where dr.user_id =? and t.tenant_id = dr.domain and c.userid = dr.user_id";

  /**
   * Returns a Hashtable whose "useridExists" entry is the text "true" or "false" as reported by
   * ContactHelper.verifyUserId. Any exception caught here is logged and rethrown as a plain
   * Exception carrying only the message, so callers never see the original exception type.
   */
  public Object verifyUniqueUserID(Vector args) throws contentAccessDeniedException, Exception {
    log.trace("In verifyUniqueUserID...");
    try {
      validParams(args, 1);
      String userid = (String) args.elementAt(0);

      Hashtable ret = new Hashtable();
      if (ContactHelper.verifyUserId(userid)) {
        ret.put("useridExists", "true");
      } else {
        ret.put("useridExists", "false");
      }

      // Commits the plugin's handle even though nothing is written here, ending the unit of work
      // before the result is returned.
      dbHandle().commit();
      return ret;
    } catch (Exception ex) {
      log.error("Exception occured in verifyUniqueUserID...", ex);
      throw new Exception(ex.getMessage());
    }
  }

  /**
   * Looks up a user in the external directory and enriches the returned map. If a ca_location row
   * matches the address lines, city, zip and (when given) state, that row is stored under
   * "db_location" with its uuid converted to text. A state symbol is also replaced by its
   * description. Inner failures roll back and rethrow, and the outer catch logs again and rethrows
   * with only the message.
   */
  public Object fetchUserFromExternalDir(Vector args) throws contentAccessDeniedException, Exception {
    log.trace("In fetchUserFromExternalDir...");
    try {
      validParams(args, 1);
      String userid = (String) args.elementAt(0);

      HashMap userinfo = (HashMap)EiamAuthHelper.fetchUserInfo(userid);
      // A directory lookup that reports an "error" key is passed back untouched, before any
      // database work starts.
      if(userinfo.get("error") != null){
    	  return userinfo;
      }
      
      // Look for an existing location matching the user's address
      List addresslist = (List)userinfo.get("address");
      StringBuilder address_condition = new StringBuilder();
      Vector subs = new Vector();

      Iterator aItr = addresslist.iterator();

      // At most six address lines are used, mapped to columns address_1 to address_6; further
      // lines are ignored. For example, two lines give "l.address_1 = ? and l.address_2 = ?" with
      // two substitutions. " and " is appended only when another line follows, so the fragment
      // never ends with a dangling conjunction.
      for (int i = 1; aItr.hasNext() && i <= 6; i++) {
        String address = (String) aItr.next();
        address_condition.append("l.address_").append(i).append(" = ?");
        subs.add(address.trim());

        if (aItr.hasNext() && i < 6) {
          address_condition.append(" and ");
        }
      }


      // The location_uuid column comes back as raw bytes and is converted to text after the match.
      String select = "select location_uuid, l.location_name, l.address_1, l.address_2, " + "l.address_3, l.address_4, l.address_5, l.address_6, " + "l.city, l.state, l.country, l.county, " + " l.zip, l.pri_phone_number, l.fax_number, l.comments";
      String from = " from ca_location l";
      // The state table is joined only when the directory supplied a non-empty state. The same
      // test below adds the matching conditions, so the two checks must stay identical.
      if(userinfo.get("state") != null && userinfo.get("state").toString().length() > 0){
	      from += ", ca_state_province sp";
      }
      String where = " where ";
      if (address_condition.length() > 0) {
        where += address_condition.toString() + " and ";
      }

      where += "l.city = ? and l.zip = ? ";
      // City and zip are always part of the where clause. Their substitutions are added after the
      // address values, in the same order as their placeholders.
      subs.add(userinfo.get("city").toString().trim());
      subs.add(userinfo.get("zip").toString().trim());

      if(userinfo.get("state") != null && userinfo.get("state").toString().length() > 0){
	      where += " and sp.id = l.state and ";

	      where += "(sp.description = ? or sp.symbol = ?)";
	      // The state text is bound twice because it may match either the description or the
	      // symbol column.
	      subs.add(userinfo.get("state").toString().trim());
	      subs.add(userinfo.get("state").toString().trim());
      }

      String sql = select + from + where;
      // The state text is embedded in this filter with each single quote doubled, so it stays
      // inside the quoted literal.
      String stateSQL = "symbol = '"+String.valueOf((String)userinfo.get("state")).replace("'", "''")+"'";
      try {
    	  // Only the first matching location is used; any further matches are ignored.
    	  Iterator itr = dbHandle().executeQuery(sql, subs);

          if (itr.hasNext()) {
            DBObject l = (DBObject) itr.next();

            // The uuid is rewritten in place as a string, so the map returned to the caller holds
            // text instead of bytes.
            byte[] b  = (byte[])l.get("location_uuid");
            String s1 = Util.getUuiDString(b);

            l.put("location_uuid",s1);

            userinfo.put("db_location", l);
          }
    	  
    	  // When the state text equals a symbol, the user's "state" entry is replaced with that
    	  // row's description. With no match, the directory value is kept.
    	  Iterator sItr = dbHandle().queryObjects("ca_state_province",stateSQL);
    	  if(sItr.hasNext()){
    		  DBObject state = (DBObject) sItr.next();
    		  String state_name = state.getString("description");
    		  userinfo.put("state", state_name);
    	  }
    	  
          dbHandle().commit();
          return userinfo;
      }catch(Exception ex){
    	  // Rolls back and rethrows; the outer catch then logs the same failure a second time.
    	  dbHandle().rollback();
    	  log.error("Exception occured in fetchUserFromExternalDir...", ex);
          throw new Exception(ex.getMessage());
      }


    } catch (Exception ex) {
      log.error("Exception occured in fetchUserFromExternalDir...", ex);

      throw new Exception(ex.getMessage());
    }
  }

  /**
   * Creates a new user from 55 positional arguments. Indexes 14, 15, 19–24, 32–37 and 50 are never
   * read. The caller needs access to the user's domain (index 51) and must pass
   * checkAccess4DomainRoles for the requested roles. All failures, including access denials, roll
   * back and are returned as an error Hashtable instead of being thrown.
   */
  public Object addUser(Vector args) throws contentAccessDeniedException, Exception {
    log.trace("In addUser...");

    try {
      validParams(args, 55);
      String firstName = (String) args.elementAt(0);
      String lastName = (String) args.elementAt(1);
      String middleName = (String) args.elementAt(2);
      String alias = (String) args.elementAt(3);
      String userid = (String) args.elementAt(4);
      String priPhone = (String) args.elementAt(5);

      String secPhone = (String) args.elementAt(6);
      String fax = (String) args.elementAt(7);
      String mobile = (String) args.elementAt(8);
      String pager = (String) args.elementAt(9);
      String email = (String) args.elementAt(10);
      String comment = (String) args.elementAt(11);
      String title = (String) args.elementAt(12);
      String manager = (String) args.elementAt(13);
      String timezone = (String) args.elementAt(16);
      String defaultDomainRole = (String) args.elementAt(17);
      String rolesdomains = (String) args.elementAt(18);
      String locationName = (String) args.elementAt(25);
      String address1 = (String) args.elementAt(26);
      String address2 = (String) args.elementAt(27);
      String address3 = (String) args.elementAt(28);
      String address4 = (String) args.elementAt(29);
      String address5 = (String) args.elementAt(30);
      String address6 = (String) args.elementAt(31);
      String city = (String) args.elementAt(38);
      String state = (String) args.elementAt(39);
      String state_name = (String) args.elementAt(40);
      String zip = (String) args.elementAt(41);
      String county = (String) args.elementAt(42);
      String country = (String) args.elementAt(43);
      String country_name = (String) args.elementAt(44);
      String location_phone = (String) args.elementAt(45);
      String location_fax = (String) args.elementAt(46);
      String location_comment = (String) args.elementAt(47);
      String location_uuid = (String) args.elementAt(48);
      String domainslevels = (String) args.elementAt(49);
      String userDomain = (String) args.elementAt(51);
      String customData = (String) args.elementAt(52);
      String delegateId = (String) args.elementAt(53);
      String serReqDelegatesIds = (String) args.elementAt(54);
      
      // The denial thrown here is caught below and returned as an error map carrying its message.
      if(!getUserObj().hasDomainAccess(userDomain)){
    	  throw new contentAccessDeniedException("User: " + getUserObj().getUserID() +
  		        " does not have access to domain: " + userDomain);
      }
      User u = new User();
      // An empty user id leaves the new User's id unset.
      if (userid != null && userid.length() > 0) {
        u.setUserID(userid);
      }

      u.setFirstName(firstName);
      u.setLastName(lastName);
      u.setMiddleName(middleName);
      u.setAlias(alias);
      u.setPrimaryPhone(priPhone);
      u.setSecondaryPhone(secPhone);
      u.setFax(fax);
      u.setMobile(mobile);
      u.setPager(pager);
      u.setEmail(email);
      u.setComment(comment);

      if (title != null && title.length() > 0) {
        // The title is a numeric job-title id. Non-numeric text throws NumberFormatException,
        // which ends as an error map.
        u.setTitle(Integer.parseInt(title));
      }

      if (defaultDomainRole != null && defaultDomainRole.length() > 0) {
        // The default domain role is expected as "domain:::::role"; for example "t1:::::admin"
        // gives domain "t1" and role "admin". Text without the delimiter raises
        // IncorrectDataException, which is returned as an error.
        int index = defaultDomainRole.indexOf(DELIM_NAMEVALUE);

        if (index == -1) {
          throw new IncorrectDataException("Default domain role are incorrect " + defaultDomainRole);
        }

        String defaultDomain = defaultDomainRole.substring(0, index);
        String defaultRole = defaultDomainRole.substring(index + DELIM_NAMEVALUE.length());
        u.setDefaultDomainRole(defaultDomain, defaultRole);
      }

      // The roles string is parsed into a map from domain to role list and set on the user before
      // the check. A denial returns before save, so the user is not stored.
      Hashtable domainroleMap = HashDomainRoles(rolesdomains);
      u.setDomainRoles(domainroleMap);
      // An empty Hashtable is passed as the stored roles, so every requested domain role is
      // compared against nothing and goes through the permission check.
      if(!checkAccess4DomainRoles(domainroleMap, new Hashtable())){
    	  return error("denied");
      }

      // Domain levels use the same "domain:::::value" format and the same parser as roles.
      Hashtable domainLevelMap = HashDomainRoles(domainslevels);
      u.setDomainLevels(domainLevelMap);

      
      
      String[] address = { address1, address2, address3, address4, address5, address6 };

      // A supplied uuid links the user to an existing location before the location fields are
      // applied.
      if (location_uuid != null && location_uuid.length() > 0) {
    	  u.setLocationUuid(Util.getUuiDBytes(location_uuid));
      }

      // Location fields are written only when a location name is given, and a new location is
      // created first if no uuid came with it. Without a name, the location link is cleared even
      // if a uuid was set just above.
      if (locationName != null && locationName.length() > 0) {
        if (location_uuid == null || location_uuid.length() <= 0) {
          u.newLocation();
        }
        
        u.setLocationName(locationName);
        u.setAddress(address);
        u.setCity(city);

        // The state is skipped when the id is "1", or when the name is missing, empty or the
        // "<empty>" label that loadStates uses for its placeholder entry.
        if (!state.equals("1") && state_name != null && state_name.length() > 0 && !(state_name.equals("<empty>"))) {
          u.setState(Integer.parseInt(state), state_name);
        }

        u.setPostalCode(zip);
        u.setCounty(county);

        // The country is skipped under the same rules, using id "0" and the "<empty>" label from
        // loadCountries.
        if (!country.equals("0") && country_name != null && country_name.length() > 0 && !(country_name.equals("<empty>"))) {
          u.setCountry(Integer.parseInt(country), country_name);
        }

        u.setLocationPhone(location_phone);
        u.setLocationFax(location_fax);
        u.setLocationComment(location_comment);

      }
      else{
    	  
    	  u.setLocationUuid(null);
      }

      // The timezone text is converted through CADate before it is stored on the user.
      u.setTimeZone(CADate.getTimeZone(timezone));

      if (!(Util.isEmpty(manager))) {
        u.setManager(manager);
      }
      // handle custom data
      String[] cData = new String[7];

      // Custom data is split with Util.getArgs into at most seven values for data1 to data7. For
      // example, three values fill slots 0–2 and slots 3–6 stay null, and values beyond seven are
      // dropped. An empty string leaves all seven null because a new array starts null.
      if (customData.trim().length() > 0) {
        Vector customVec = Util.getArgs(customData, true);
        int i;

        for (i = 0; i < customVec.size() && i < 7; i++) {
          cData[i] = (String) customVec.elementAt(i);
        }

        for (; i < 7; i++) {
          cData[i] = null;
        }
      }

      u.setData1(cData[0]);
      u.setData2(cData[1]);
      u.setData3(cData[2]);
      u.setData4(cData[3]);
      u.setData5(cData[4]);
      u.setData6(cData[5]);
      u.setData7(cData[6]);

      // Delegates are stored only when supplied, keyed by the new user id from index 4.
      if (!Util.isEmpty(delegateId)) {
    	  u.setDelegate(userid, delegateId);
      }
      if (!Util.isEmpty(serReqDelegatesIds)) {
    	  u.setSerReqDelegates(userid, serReqDelegatesIds);
      }
      
      // Creator and modifier are both set to the logged-in user when one is known.
      if(getUserObj() != null && getUserObj().getUserID() != null){
    	  u.setCreator(getUserObj().getUserID());
    	  u.setModifier(getUserObj().getUserID());
      }
      
      u.save();
      dbHandle().commit();
      return u;
    } catch (contentAccessDeniedException ax) {
      dbHandle().rollback();
      log.error("CUSER",ax);
      return error(ax.getMessage());

    } catch (Exception ex) {
      dbHandle().rollback();
      log.error("Exception occured in addUser...", ex);
      return error(ex.getMessage());
    }
  }

  /**
   * Resolves a target user from one or two arguments and returns the vector built by the private
   * getUserProfile. When the configuration value userdefaults/usersearch is 1 and the target is
   * someone else, the caller must have access to at least one of the target's domains. Any
   * failure, including a denial, is logged and the text "Error" is returned instead of being
   * thrown.
   */
  public Object getUserProfile(Vector<?> args) throws contentAccessDeniedException {
    log.trace("In getUserProfile method...");

    CommonDB db = null;
    Iterator<?> queryItr = null;
    // Context parameter 2 is cast to a User and reused when its id matches the requested one,
    // which avoids loading the user again.
    User u = (User) getContext().getParameter(2);
    
    try {
      validParams(args, 1, 2);

      String userID = (String) args.elementAt(0);
      // With a single argument naming someone other than the context user, the id is looked up in
      // ca_contact by userid. If a row exists, the id is replaced by that contact's uuid as text.
      // A second argument skips this lookup.
      if(args.size() < 2 && !userID.equals(u.getUserID())) {
			try {
				db = CommonDB.getDB();
				queryItr = db.executeQuery("select contact_uuid from ca_contact where userid=?", userID);
				db.commit();

			} catch (Exception e) {
				if (db != null) {
					db.rollback();
				}

				log.error("error getting existing user id");

				throw new Exception("error checking existing user id");
			}
			// When no contact row matches, userID keeps the text exactly as it was passed in.
			if (queryItr.hasNext()) {
				DBObject query = (DBObject) queryItr.next();
				byte[] bUuid = (byte[]) query.get("contact_uuid");
				userID = Util.convertBytesToString(bUuid);				
			}
			db.commit();
    	
      }
      // The user is loaded from the database when there is no context user or the resolved id
      // differs from it.
      if(u == null || !userID.equals(u.getUserID()))
      	u = ContactHelper.getUserFromDb(userID);
      // The configuration value is parsed as an integer; a non-numeric value throws, and the
      // method then returns "Error".
      int configValue = Integer.valueOf(Configuration.getConfigurationValue("userdefaults", "usersearch"));
      // Viewing your own profile skips the domain check.
      if(configValue == 1 && !u.getUserID().equals(getUserObj().getUserID())){
      	boolean hasAccess = false;
      	Iterator<?> tenants = u.getDomainNames();
      	while(tenants.hasNext()){
      		DBObject tenant = (DBObject) tenants.next();
      		String tenant_id = (String) tenant.get("tenant_id");
      		if(getUserObj().hasDomainAccess(tenant_id)){
      			hasAccess = true;
      			break;
      		}
      	}
      	if(!hasAccess){
      		throw new contentAccessDeniedException("User: " + getUserObj().getUserID() +
      		        " does not have access to see user profile.");
      	}
      }
      return getUserProfile(u);
    } catch (contentAccessDeniedException ex) {
      log.error("Exception occured in getting getUserProfile" + ex.getMessage(), ex);
    } catch (Exception ex) {
      log.error("Exception occured in getting getUserProfile" + ex.getMessage(), ex);
    }

    return "Error";
  }
  
  /**
   * Works the same way as getUserProfile(Vector), except that the domain check below also applies
   * when the target is the caller.
   */
  public Object getUserDetails(Vector<?> args) throws contentAccessDeniedException {
	    log.trace("In getUserDetails method...");

	    CommonDB db = null;
	    Iterator<?> queryItr = null;
	    User u = (User) getContext().getParameter(2);
	    
	    try {
	      validParams(args, 1, 2);
	      String userID = (String) args.elementAt(0);
	      
	      if(args.size() < 2 && !userID.equals(u.getUserID())) {
				try {
					db = CommonDB.getDB();
					queryItr = db.executeQuery("select contact_uuid from ca_contact where userid=?", userID);
					db.commit();

				} catch (Exception e) {
					if (db != null) {
						db.rollback();
					}

					log.error("error getting existing user id");

					throw new Exception("error checking existing user id");
				}
				if (queryItr.hasNext()) {
					DBObject query = (DBObject) queryItr.next();
					byte[] bUuid = (byte[]) query.get("contact_uuid");
					userID = Util.convertBytesToString(bUuid);				
				}
				db.commit();

	      }
	      	if(u == null || !userID.equals(u.getUserID()))
	      		u = ContactHelper.getUserFromDb(userID);
	      	int configValue = Integer.valueOf(Configuration.getConfigurationValue("userdefaults", "usersearch"));
	      	// Unlike getUserProfile, there is no exemption here for the caller's own record.
	      	if(configValue == 1){
		      	boolean hasAccess = false;
		      	Iterator<?> tenants = u.getDomainNames();
		      	while(tenants.hasNext()){
		      		DBObject tenant = (DBObject) tenants.next();
		      		String tenant_id = (String) tenant.get("tenant_id");
		      		if(getUserObj().hasDomainAccess(tenant_id)){
		      			hasAccess = true;
		      			break;
		      		}
		      	}
		      	if(!hasAccess){
		      		throw new contentAccessDeniedException("User: " + getUserObj().getUserID() +
		      		        " does not have access to see user profile."); 
		      	}
	      	}
	      	return getUserProfile(u);
	    } catch (contentAccessDeniedException ex) {
	      log.error("Exception occured in getting getUserProfile" + ex.getMessage(), ex);
	    } catch (Exception ex) {
	      log.error("Exception occured in getting getUserProfile" + ex.getMessage(), ex);
	    }

	    return "Error";
	  }

  /**
   * Builds the profile vector in a fixed order: the user, not-submitted delegation requests, the
   * location (a blank ca_location object when none), saved queries (possibly null), then
   * optionally locale names and accessible roles. States, countries, titles, auth levels,
   * directory flags, the service-provider tenant id, optional accounts, domain-role access, the
   * "userrole" configuration object if present, and the permission and display flags follow.
   * Because optional elements may be absent, later positions can shift.
   */
  private Object getUserProfile(User u) throws Exception, contentAccessDeniedException {

	  	Vector<Object> returnCollection = new Vector<Object>();
	  	
	    returnCollection.addElement(u);
	    returnCollection.addElement(ServiceRequestDelegation.getNotSubmittedRequestsData(u.getUserID()));
	    returnCollection.addElement(getLocation(u.getLocationUuid()));
	    returnCollection.addElement(loadQueries(u.getUserID()));

	    // Locale names are the entries of the locale folder under the usm.home system property. If
	    // the folder is missing, f.list() returns null and nothing is added. If it is empty, i
	    // stays 0 and the empty vector is not added.
	    String localeDirPath = System.getProperty("usm.home") + "/view/webapps/usm/locale";
	    File f = new File(localeDirPath);

	    String[] fNames = f.list();

	    if (fNames != null) {
	      Vector<String> localeDirs = new Vector<String>();
	      int i = 0;

	      for (i = 0; i < fNames.length; i++) {
	        localeDirs.addElement(fNames[i]);
	      }

	      if (i > 0) {
	        returnCollection.addElement(localeDirs);
	      }
	    }
	    
	    // The empty-string key tags this map as "usm_role", and "role_id" carries the role names.
	    // getPreUser, getAvailableRoles and preUserSearch build the same shape.
	    List<String> accessibleGrpsStrArr = getUserObj().getAccessibleRoles(getTenantObj());
	    if (accessibleGrpsStrArr.size() > 0) {
	        HashMap<String, Object> aGrpsHM = new HashMap<String, Object>();
	        aGrpsHM.put("", "usm_role");

	        Vector<String> aGrps = new Vector<String>();
	        Iterator<String> i = accessibleGrpsStrArr.iterator();

	        while (i.hasNext()) {
	        	aGrps.add(i.next());
	        }
	        aGrpsHM.put("role_id", aGrps);
	        returnCollection.addElement(aGrpsHM);
	      }
	    returnCollection.addElement(loadStates());
	    returnCollection.addElement(loadCountries());
	    returnCollection.addElement(loadTitles());
	    returnCollection.addElement(loadAuthLevels());
	    HashMap<String, Boolean> externDir = new HashMap<String, Boolean>();
	    externDir.put("EIAMExternalDirectory", EiamAuthHelper.isExternalDirectory());
	    externDir.put("EIAMSiteMinder", EiamAuthHelper.isSiteMinder());
	    returnCollection.addElement(externDir);
	    
	    Hashtable<String, String> sp = new Hashtable<String, String>();
	    sp.put("spTenant", TenantHelper.getServiceProvider().getTenantID());
	    returnCollection.add(sp);

	    // The accounts entry is a live iterator, so whoever reads it can walk it only once.
	    Iterator<?> accounts = u.getAccounts();
	    if(accounts != null){
	    	HashMap<String,  Object> accountsMap = new HashMap<String,  Object>();
	      accountsMap.put("accounts", accounts);
	      returnCollection.addElement(accountsMap);
	    }
	    
	    returnCollection.addElement(buildDomainRoles(u));  
	    
	    HashMap<String, Object> dus = new HashMap<String, Object>();
	    // These permission flags are stored as "true"/"false" strings, while the display flags
	    // added below are Boolean objects.
	    dus.put("canDelete", Boolean.toString(getUserObj().canDelete(u)));
	    dus.put("canEdit", Boolean.toString(getUserObj().canEdit(u)));
	    dus.put("canModify", Boolean.toString(getUserObj().canModify(u)));
	    
	    boolean displayAutoDelegationOnUserProfile = false;
	    boolean displayAutoDelegationOnUserMgmt = false;
	    String allowedRolesToDisplayAutoDelegationOnUserProfile = "";
	    String allowedRolesToDisplayAutoDelegationOnUserMgmt = "";
	    Configuration conf = new Configuration();
	    // Scans the userdefaults configuration objects. The "userrole" object is appended to the
	    // vector directly, ahead of the flags map. The two access-control values are role lists
	    // that are split with Util.getArgs below.
	    Iterator<ConfigurationObject> i = conf.queryConfigurationObjects("USV", "INSTALLED_DEFAULT", "userdefaults").values().iterator();
	    
	    ConfigurationObject confObj = null;
	    String confObjName = "";
	    while (i.hasNext()){
	    	confObj = i.next();
	    	confObjName = confObj.getName();
	    	if(confObjName.equals("userrole"))
	    		returnCollection.addElement(confObj);
	    	else if(confObjName.equals("access_control_auto_delegation_userprofile"))
	    		allowedRolesToDisplayAutoDelegationOnUserProfile = confObj.getValue();
	    	else if(confObjName.equals("access_control_auto_delegation_usermgmt"))
	    		allowedRolesToDisplayAutoDelegationOnUserMgmt = confObj.getValue();
	    }
	    Vector<String> vecAllowedRolesToDisplayAutoDelegationOnUserProfile = Util.getArgs(allowedRolesToDisplayAutoDelegationOnUserProfile);
	    Vector<String> vecAllowedRolesToDisplayAutoDelegationOnUserMgmt = Util.getArgs(allowedRolesToDisplayAutoDelegationOnUserMgmt);
	    List<String> roles = getUserObj().getLoggedInRoles();
	    Iterator<String> itrLoggedInRoles = roles.iterator();
	    while(itrLoggedInRoles.hasNext()){
	    	// Logged-in role names are lowercased before comparison, so the configured lists only
	    	// match lowercase names. For example, role "Admin" matches an "admin" entry but not
	    	// "Admin".
	    	String role = itrLoggedInRoles.next().toLowerCase();
	    	if(!displayAutoDelegationOnUserProfile && vecAllowedRolesToDisplayAutoDelegationOnUserProfile.contains(role))
	    		displayAutoDelegationOnUserProfile = true;
	    	if(!displayAutoDelegationOnUserMgmt && vecAllowedRolesToDisplayAutoDelegationOnUserMgmt.contains(role))
	    		displayAutoDelegationOnUserMgmt = true;
	    	
	    }
	    // Service-request delegation display depends on the caller's logged-in tenant, not on the
	    // profile being viewed.
	    dus.put("display_ser_req_delegation", ServiceRequestDelegation.isEnabled(getUserObj().getLoggedInTenant()));
	    dus.put("display_auto_delegation_userprofile", displayAutoDelegationOnUserProfile);
	    dus.put("display_auto_delegation_usermgmt", displayAutoDelegationOnUserMgmt);
	    returnCollection.addElement(dus);
	    
	    dbHandle().commit();
	    log.trace("Done getUserProfile method...");

	    return returnCollection;
	  }

  /**
   * Returns {"domainrolesaccess": [{"domainrole": {domain, role, access}}, ...]}. Rows from
   * DOMAIN_ROLES_SQL take their access value from canDelete using the tenant path. With no rows, a
   * single service-provider "enduser" entry is built instead. Domains that appear only in the
   * user's domain levels are added as "enduser", with access taken from hasDomainAccess.
   */
  private Hashtable buildDomainRoles(User u) {
    CommonDB db = null;
    Iterator<?> domainRolesItr = null;
    try {
		db = CommonDB.getDB();
		domainRolesItr = db.executeQuery(DOMAIN_ROLES_SQL, Arrays.asList(new String[] { u.getUserID() }));
		db.commit();
    } catch (Exception se) {
		if (db != null) {
		  db.rollback();
		}

		log.debug("CSEARCH1", se);
		// A query failure is rolled back and turned into an unchecked IllegalStateException; the
		// Throwable catch below does the same for Errors.
		throw new IllegalStateException("domain roles query failed", se);
		} catch (Throwable st) {
		if (db != null) {
		  db.rollback();
		}
		
		log.debug("caught throwable");
		throw new IllegalStateException("domain roles query failed", st);
  	}
    // The domains set records which domains already have an entry, so the levels pass adds only
    // the missing ones. For example, roles in t1 with levels in t1 and t2 add t2 as "enduser".
    HashSet domains = new HashSet();
    Hashtable drMap = new Hashtable();
    Vector drVector = new Vector();
    if(domainRolesItr != null && domainRolesItr.hasNext()){
	    while(domainRolesItr.hasNext()){
	    	DBObject dro = (DBObject) domainRolesItr.next();
	    	String domain = dro.getString("domain");
	    	String role = dro.getString("role_id");
	    	String path = dro.getString("path");
	    	HashMap domainrole = new HashMap();
	    	HashMap container = new HashMap();
	    	domainrole.put("domain", domain);
	    	domainrole.put("role", role);
	    	domainrole.put("access", Boolean.toString(getUserObj().canDelete(domain, role, path)));
	    	container.put("domainrole", domainrole);
	    	drVector.addElement(container);
	    	domains.add(domain);
	    }
    }else{
    	// A user with no role rows is shown as an "enduser" of the service-provider tenant, with
    	// access judged against that tenant's path.
    	String domain = TenantHelper.getServiceProviderID();
    	String role = "enduser";
    	String path = TenantHelper.getServiceProvider().getPath();
    	HashMap domainrole = new HashMap();
    	HashMap container = new HashMap();
    	domainrole.put("domain", domain);
    	domainrole.put("role", role);
    	domainrole.put("access", Boolean.toString(getUserObj().canDelete(domain, role, path)));
    	container.put("domainrole", domainrole);
    	drVector.addElement(container);
    	domains.add(domain);
    }
    
    // Level-only domains are judged by domain access alone, because they have no stored role to
    // pass to canDelete.
    Iterator dlItr = u.getDomainLevels().keySet().iterator();
    if(dlItr != null){
    	while(dlItr.hasNext()){
    		String domain = (String)dlItr.next();
    		if(!domains.contains(domain)){
    			HashMap domainrole = new HashMap();
    	    	HashMap container = new HashMap();
    	    	domainrole.put("domain", domain);
    	    	domainrole.put("role", "enduser");
    	    	domainrole.put("access", Boolean.toString(getUserObj().hasDomainAccess(domain)));
    	    	container.put("domainrole", domainrole);
    	    	drVector.addElement(container);
    		}
    	}
    }
    drMap.put("domainrolesaccess", drVector);
    return drMap;
  }
  
  /**
   * Updates an existing user loaded by the old id at index 51. From index 15 onward the fields sit
   * one position earlier than in addUser: timezone 15, default role 16, roles 17, location 24–47,
   * levels 48. Indexes 51–54 are shared. Errors and denials roll back and are returned as an error
   * map.
   */
  public Object editUser(Vector args) throws IncorrectDataException, contentAccessDeniedException, Exception {
	    log.trace("In editUser...");
	    try {
	      validParams(args, 55);

	      String firstName = (String) args.elementAt(0);
	      String lastName = (String) args.elementAt(1);
	      String middleName = (String) args.elementAt(2);
	      String alias = (String) args.elementAt(3);
	      String userid = (String) args.elementAt(4);
	      String priPhone = (String) args.elementAt(5);
	      String secPhone = (String) args.elementAt(6);
	      String fax = (String) args.elementAt(7);
	      String mobile = (String) args.elementAt(8);
	      String pager = (String) args.elementAt(9);
	      String email = (String) args.elementAt(10);
	      String comment = (String) args.elementAt(11);
	      String title = (String) args.elementAt(12);
	      String manager = (String) args.elementAt(13);
	      String timezone = (String) args.elementAt(15);
	      String defaultDomainRole = (String) args.elementAt(16);
	      String rolesdomains = (String) args.elementAt(17);
	      String locationName = (String) args.elementAt(24);
	      String address1 = (String) args.elementAt(25);
	      String address2 = (String) args.elementAt(26);
	      String address3 = (String) args.elementAt(27);
	      String address4 = (String) args.elementAt(28);
	      String address5 = (String) args.elementAt(29);
	      String address6 = (String) args.elementAt(30);
	      String city = (String) args.elementAt(37);
	      String state = (String) args.elementAt(38);
	      String state_name = (String) args.elementAt(39);
	      String zip = (String) args.elementAt(40);
	      String county = (String) args.elementAt(41);
	      String country = (String) args.elementAt(42);
	      String country_name = (String) args.elementAt(43);
	      String location_phone = (String) args.elementAt(44);
	      String location_fax = (String) args.elementAt(45);
	      String location_comment = (String) args.elementAt(46);
	      String location_uuid = (String) args.elementAt(47);
	      String domainslevels = (String) args.elementAt(48);

	      String OLDuserID= (String) args.elementAt(51);
	      String customData = (String) args.elementAt(52);
	      String delegateId = (String) args.elementAt(53);
	      String serReqDelegatesIds = (String) args.elementAt(54);
	      // The user is loaded by the old id, so index 4 can rename the user during this edit.
	      User u = ContactHelper.getUserFromDb(OLDuserID);
	      
	      // Editing yourself needs no canEdit right; editing anyone else does.
	      if(!getUserObj().getUserID().equals(u.getUserID()) && !getUserObj().canEdit(u)){
	    	  return error("denied");
	      }
	      // A user editing their own record cannot clear their own id; "err1" is returned before
	      // any field changes.
	      if(getUserObj().getUserID().equals(u.getUserID()) && (userid == null || userid.length() == 0)){
	    	  return error("err1");
	      }
	      u.setFirstName(firstName);
	      u.setLastName(lastName);
	      u.setMiddleName(middleName);
	      u.setAlias(alias);
	      u.setPrimaryPhone(priPhone);
	      u.setSecondaryPhone(secPhone);
	      u.setFax(fax);
	      u.setMobile(mobile);
	      u.setPager(pager);
	      u.setEmail(email);
	      u.setComment(comment);
	      u.setTimeZone(CADate.getTimeZone(timezone));
	      
	      // An empty default role clears the stored one, whereas addUser simply leaves it unset.
	      if (defaultDomainRole != null && defaultDomainRole.length() > 0) {
		        int index = defaultDomainRole.indexOf(DELIM_NAMEVALUE);
		        if (index == -1) {
		          throw new IncorrectDataException("Default domain role are incorrect " + defaultDomainRole);
		        }
		        String defaultDomain = defaultDomainRole.substring(0, index);
		        String defaultRole = defaultDomainRole.substring(index + DELIM_NAMEVALUE.length());
		        u.setDefaultDomainRole(defaultDomain, defaultRole);
		      }else{
		    	  u.setDefaultDomainRole(null, null);
		      }

	      // Only the first logged-in role decides this. When it is "enduser", id, title, roles,
	      // levels, location and manager keep their stored values, while names, contact fields,
	      // timezone, default role and custom data are still written. For example, roles [enduser,
	      // admin] take the restricted path.
	      if(!getUserObj().getLoggedInRoles().get(0).equals("enduser")){
	      if (userid != null && userid.length() > 0) {
	    	  u.setUserID(userid);
	      }else{
	    	  // Other editors can clear another user's id by sending an empty value; self-clearing
	    	  // was already refused above.
	    	  u.setUserID(null);
	      }

	      
	      // An empty title clears it, and any other value must parse as an integer.
	      if(Util.isEmpty(title)) {
	          u.setTitle(null);
	        }else{
	          u.setTitle(Integer.parseInt(title));
	        }
	      
	      // The stored roles are passed in so that unchanged entries need no permission.
	      Hashtable newDomainRoles = HashDomainRoles(rolesdomains);
	      Hashtable oldDomainRoles = u.getDomainRoles();
	      if(!checkAccess4DomainRoles(newDomainRoles, oldDomainRoles)){
	    	  return error("denied");
	      }
	      u.setDomainRoles(newDomainRoles);
	      
	      Hashtable newDomainLevels = HashDomainRoles(domainslevels);
	      Hashtable oldDomainLevels = u.getDomainLevels();
	      // The stored roles are also passed to the levels check, so it can look up the user's
	      // role in each changed domain.
	      if(!checkAccess4DomainLevels(newDomainLevels, oldDomainLevels, oldDomainRoles)){
	    	  return error("denied");
	      }
	      u.setDomainLevels(newDomainLevels);
	      
	      String[] address = { address1, address2, address3, address4, address5, address6 };

	      if (location_uuid != null && location_uuid.length() > 0) {
	    	  u.setLocationUuid(Util.getUuiDBytes(location_uuid));
	      }

	      if (log.isDebugEnabled()) {
	        log.debug("location uuid is " + location_uuid + "location name is" + locationName);
	      }

	      if (locationName != null && locationName.length() > 0) {
	        if (location_uuid == null || location_uuid.length() <= 0) {
	          log.debug("creating new location");
	          u.newLocation();
	        }

	        if (log.isDebugEnabled()) {
	          log.debug("user's new location uuid:" + Util.getUuiDString(u.getLocationUuid()));
	        }

	        u.setLocationName(locationName);
	        u.setAddress(address);
	        u.setCity(city);

	        // The literal text "null" counts as a missing state name here. When the state is
	        // skipped, it is cleared with setState(null).
	        if (!state.equals("1") && state_name !=null && !state_name.equalsIgnoreCase("null") && state_name.length() > 0 && !(state_name.equals("<empty>"))) {
	          u.setState(Integer.parseInt(state), state_name);
	        }else{
	        	u.setState(null);
	        }

	        u.setPostalCode(zip);
	        u.setCounty(county);

	        // When the country is skipped, no setter is called, so the stored country stays as it
	        // was.
	        if (!(country.equals("0")) && country_name !=null && !country_name.equalsIgnoreCase("null") && country_name.length() > 0 && !(country_name.equals("<empty>"))) {
	          u.setCountry(Integer.parseInt(country), country_name);
	        }

	        u.setLocationPhone(location_phone);
	        u.setLocationFax(location_fax);
	        u.setLocationComment(location_comment);
	      }
	      else{
	    	  
	    	  // With no location name, the user's location link is cleared even if a uuid was
	    	  // supplied.
	    	  u.setLocationUuid(null);
	      }
	      log.trace("set time zone");

	     if (!(Util.isEmpty(manager))) {
	        u.setManager(manager);
	      }
	     else{
	    	 // An empty manager clears the stored manager.
	    	 u.setManager(null);
	     }
	    }
	      log.trace("set manager");

	      // handle custom data
	      String[] cData = new String[7];

	      // Custom data is written for every editor, including the enduser path, and an empty
	      // string sets all seven slots to null.
	      if (customData.trim().length() > 0) {
	        Vector customVec = Util.getArgs(customData, true);
	        int i;

	        for (i = 0; i < customVec.size() && i < 7; i++) {
	          cData[i] = (String) customVec.elementAt(i);
	        }

	        for (; i < 7; i++) {
	          cData[i] = null;
	        }
	      }

	      u.setData1(cData[0]);
	      u.setData2(cData[1]);
	      u.setData3(cData[2]);
	      u.setData4(cData[3]);
	      u.setData5(cData[4]);
	      u.setData6(cData[5]);
	      u.setData7(cData[6]);

	      
	      if(getUserObj() != null && getUserObj().getUserID() != null){
	    	  u.setModifier(getUserObj().getUserID());
	      }
	      // The user is saved before the delegate setters run, and both setters are called even
	      // with empty ids. They are keyed by the new id from index 4, and one commit covers the
	      // save and both calls.
	      u.save();
	      u.setDelegate(userid,delegateId);
	      u.setSerReqDelegates(userid,serReqDelegatesIds);
	      
	      dbHandle().commit();
	      return u;
	    } catch (contentAccessDeniedException ax) {
	      dbHandle().rollback();
	      return error(ax.getMessage());
	    } catch (Exception ex) {
	      dbHandle().rollback();
	      log.error("Exception occured in addUser...", ex);
	      return error(ex.getMessage());
	    }
	  }

  /**
   * Takes four arguments: user id, default domain role, roles string and levels string. It applies
   * the same parsing and checks as editUser, but without the editor-versus-target check. Errors
   * are rolled back and returned as an error map.
   */
  public Object editUserSettings(Vector args) throws IncorrectDataException, contentAccessDeniedException, Exception {
	    log.trace("In editUser...");
	    try {
	      validParams(args, 4);

	      String userid= (String) args.elementAt(0);
	      String defaultDomainRole = (String) args.elementAt(1);
	      String rolesdomains = (String) args.elementAt(2);
	      String domainslevels = (String) args.elementAt(3);
	      
	      User u = ContactHelper.getUser(userid);
	      
	      // If no user has this id, the text is retried as a uuid string converted to bytes.
	      if(u == null){
	    	  u = ContactHelper.getUser(Util.getUuiDBytes(userid));
	      }
	      
	      if (defaultDomainRole != null && defaultDomainRole.length() > 0) {
		        int index = defaultDomainRole.indexOf(DELIM_NAMEVALUE);
		        if (index == -1) {
		          throw new IncorrectDataException("Default domain role are incorrect " + defaultDomainRole);
		        }
		        String defaultDomain = defaultDomainRole.substring(0, index);
		        String defaultRole = defaultDomainRole.substring(index + DELIM_NAMEVALUE.length());
		        u.setDefaultDomainRole(defaultDomain, defaultRole);
		      }else{
		    	  u.setDefaultDomainRole(null, null);
		      }

	      
	      Hashtable newDomainRoles = HashDomainRoles(rolesdomains);
	      Hashtable<String, Vector<String>> oldDomainRoles = u.getDomainRoles();
	      if(!checkAccess4DomainRoles(newDomainRoles, oldDomainRoles)){
	    	  return error("denied");
	      }
	      u.setDomainRoles(newDomainRoles);
	      
	      Hashtable newDomainLevels = HashDomainRoles(domainslevels);
	      Hashtable oldDomainLevels = u.getDomainLevels();
	      if(!checkAccess4DomainLevels(newDomainLevels, oldDomainLevels, oldDomainRoles)){
	    	  return error("denied");
	      }
	      u.setDomainLevels(newDomainLevels);

	      
	      if(getUserObj() != null && getUserObj().getUserID() != null){
	    	  u.setModifier(getUserObj().getUserID());
	      }
	      u.save();
	      dbHandle().commit();
	      return u;
	    } catch (contentAccessDeniedException ax) {
	      dbHandle().rollback();
	      return error(ax.getMessage());
	    } catch (Exception ex) {
	      dbHandle().rollback();
	      log.error("Exception occured in addUser...", ex);
	      return error(ex.getMessage());
	    }
	  }

  /**
   * Returns false as soon as a changed level entry falls outside what the caller may manage.
   * Entries that are the service-provider domain at the minimum auth level are exempt. Other
   * changed entries need hasDomainAccess and, when the user holds a role there, canDelete for the
   * first role in that domain using the tenant path.
   */
  private boolean checkAccess4DomainLevels(Hashtable newDomainLevels, Hashtable oldDomainLevels, Hashtable DomainRoles){
		String spDomain = TenantHelper.getServiceProviderID();
		
		Vector newDomains = new Vector(newDomainLevels.entrySet());
	    Vector oldDomains = new Vector(oldDomainLevels.entrySet());
	    // A stored map holding only the service-provider domain at the minimum level is treated as
	    // empty. For example, stored {sp: [min]} does not count as a removal when new levels are
	    // sent.
	    if(oldDomainLevels.size() == 1){
	  	  Vector spLevel = (Vector) oldDomainLevels.get(spDomain);
	  	  if(spLevel != null && ((String)spLevel.elementAt(0)).equals(UserAuthorizationHelper.getMinAuthLevel()))
	  		  oldDomains = new Vector();
	    }

	      log.debug("old " + oldDomains);
	      log.debug("new " + newDomains);

	      // deltaVec is called in both argument orders. The two resulting lists go through
	      // identical checks, so the direction only matters for naming.
	      Vector addEntries = Util.deltaVec(oldDomains, newDomains);
	      Vector removeEntries = Util.deltaVec(newDomains, oldDomains);
	      
	      if (removeEntries != null) {
	    	  for (int i = 0; i < removeEntries.size(); i++) {
				String domain = (String) ((Map.Entry)removeEntries.elementAt(i)).getKey();
				// Only the first value in each entry's vector is checked.
				String level = ((String) ((Vector) ((Map.Entry) removeEntries.elementAt(i)).getValue()).elementAt(0));
				if(!domain.equals(spDomain) || !level.equals(UserAuthorizationHelper.getMinAuthLevel())){
					if (!getUserObj().hasDomainAccess(domain)) {
						return false;
					}
					
					// Domains where the user has no stored role skip the canDelete test and need
					// only domain access.
					if(DomainRoles.containsKey(domain)){
						String role = (String)((Vector)DomainRoles.get(domain)).elementAt(0);
						
						if(role != null && !getUserObj().canDelete(domain, role, TenantHelper.getTenant(domain).getPath()))
							return false;
					}
				}
			}
	      }
	      
	      if (addEntries != null) {
		        for (int i = 0; i < addEntries.size(); i++) {
					String domain = (String) ((Map.Entry)addEntries.elementAt(i)).getKey();
					String level = ((String) ((Vector) ((Map.Entry) addEntries.elementAt(i)).getValue()).elementAt(0));
					if(!domain.equals(spDomain) || !level.equals(UserAuthorizationHelper.getMinAuthLevel())){
						if(!getUserObj().hasDomainAccess(domain)){
							return false;
						}
						
						if(DomainRoles.containsKey(domain)){
							String role = (String)((Vector)DomainRoles.get(domain)).elementAt(0);
							
							if(role != null && !getUserObj().canDelete(domain, role, TenantHelper.getTenant(domain).getPath()))
								return false;
						}
					}
				}
		      }
	      return true;
	  }


  /**
   * Applies the same diff approach to role maps. A stored map of only the service-provider domain
   * with "enduser" is treated as empty. Every changed entry other than service-provider/"enduser"
   * needs canDelete for the entry's first role and its tenant path, and the first failure returns
   * false.
   */
  private boolean checkAccess4DomainRoles(Hashtable newDomainRoles, Hashtable oldDomainRoles){
	  
	  String spDomain = TenantHelper.getServiceProviderID();
	  Vector newDomains, oldDomains;

      oldDomains = new Vector(oldDomainRoles.entrySet());
      newDomains = new Vector(newDomainRoles.entrySet());
      // For example, a user whose only stored role is sp→[enduser] counts as having no roles, so
      // giving them real roles checks only the new entries.
      if(oldDomainRoles.size() == 1){
    	  Vector spLevel = (Vector) oldDomainRoles.get(spDomain);
    	  if(spLevel != null && ((String)spLevel.elementAt(0)).equals("enduser"))
    		  oldDomains = new Vector();
      }

      Vector addEntries;
      Vector removeEntries;
      
      if(newDomains == null && oldDomains == null){
    	  if(newDomains != null){
	    	  addEntries = newDomains;
	    	  removeEntries = new Vector();
	      }else{
	    	  addEntries = new Vector();
	    	  removeEntries = oldDomains;
	      }
      }else{
    	  // Both lists go through the same canDelete test below, so it does not matter which list
    	  // holds additions and which holds removals.
    	  addEntries = Util.deltaVec(oldDomains, newDomains);
    	  removeEntries = Util.deltaVec(newDomains, oldDomains);
      }

      if (removeEntries != null) {
        for (int i = 0; i < removeEntries.size(); i++) {
			String domain = (String) ((Map.Entry)removeEntries.elementAt(i)).getKey();
			String role = ((String) ((Vector) ((Map.Entry) removeEntries.elementAt(i)).getValue()).elementAt(0));
			// Granting or removing "enduser" in the service-provider domain never needs a right.
			if(!domain.equals(spDomain) || !role.equals("enduser")){
				if (!getUserObj().canDelete(domain, role, TenantHelper.getTenant(domain).getPath())){
					return false;
				}
			}
		}
      }
      
      if (addEntries != null) {
        for (int i = 0; i < addEntries.size(); i++) {
			String domain = (String) ((Map.Entry)addEntries.elementAt(i)).getKey();
			String role = ((String) ((Vector) ((Map.Entry) addEntries.elementAt(i)).getValue()).elementAt(0));
			if(!domain.equals(spDomain) || !role.equals("enduser")){
				if (!getUserObj().canDelete(domain, role, TenantHelper.getTenant(domain).getPath())){
					return false;
				}
			}
		}
      }

      return true;

  }
  
  /**
   * Takes a domain and a user id, and requires access to the domain. Returns a vector for creating
   * a user: the optional accessible-roles map, the tenant, a map holding the service-provider id,
   * saved queries for the id, an empty vector, locale names (possibly empty), the tenant's login
   * domain, states, countries, titles, auth levels, directory flags, the "userrole" object if
   * present, and the delegation flags. Other errors return "Error".
   */
  public Object getPreUser(Vector args) throws contentAccessDeniedException {
    log.trace("In getPreUser method");

    try {
      validParams(args, 2);

      String domain = (String) args.elementAt(0);
      String userID = (String) args.elementAt(1);
      log.debug("In getPreUser method...Domain: " + domain + "User: " + userID);

      if (!getUserObj().hasDomainAccess(domain)) {
        throw new contentAccessDeniedException("User: " + getUserObj().getUserID() +
          " does not have access to domain: " + domain);
      }

      Vector result = new Vector();

      // Roles are judged against the caller's current tenant object, not against the requested
      // domain.
      List accessibleGrpsStrArr = getUserObj().getAccessibleRoles(getTenantObj()); 
      if (accessibleGrpsStrArr.size() > 0) {
	    HashMap aGrpsHM = new HashMap();
	    aGrpsHM.put("", "usm_role");
	
	    Vector aGrps = new Vector();
	    Iterator i = accessibleGrpsStrArr.iterator();
	
	    while (i.hasNext()) {
	    	aGrps.add(i.next());
	    }
	    aGrpsHM.put("role_id", aGrps);
	    result.addElement(aGrpsHM);        
      }

      // The tenant is looked up after the access check, so its fields are only read for permitted
      // domains.
      Tenant t = TenantHelper.getTenant(domain);

      result.addElement(t);
      Hashtable sp = new Hashtable();
      sp.put("spTenant", TenantHelper.getServiceProvider().getTenantID());
	    result.add(sp);

      String localeDirPath = System.getProperty("usm.home") + "/view/webapps/usm/locale";
      File f = new File(localeDirPath);

      String[] fNames = f.list();
      Vector localeDirs = new Vector();

      if (fNames != null) {
        for (int i = 0; i < fNames.length; i++) {
          localeDirs.addElement(fNames[i]);
        }
      }      
      // Saved queries may be null when the user has none, but an element is still added, so
      // positions do not shift.
      result.addElement(loadQueries(userID));
      result.addElement(new Vector());
      result.addElement(localeDirs);
      result.addElement(t.getLoginDomain());
      result.addElement(loadStates());
      result.addElement(loadCountries());
      result.addElement(loadTitles());
      result.addElement(loadAuthLevels());
      HashMap externDir = new HashMap();
      externDir.put("EIAMExternalDirectory", EiamAuthHelper.isExternalDirectory());
      externDir.put("EIAMSiteMinder", EiamAuthHelper.isSiteMinder());
      result.addElement(externDir);      
      boolean displayAutoDelegationOnUserMgmt = false;
      String allowedRolesToDisplayAutoDelegationOnUserMgmt = "";
      Configuration conf = new Configuration();
      Iterator i = conf.queryConfigurationObjects("USV", "INSTALLED_DEFAULT", "userdefaults").values().iterator();
      
      ConfigurationObject confObj = null;
      String confObjName = "";
      while (i.hasNext()){
      	confObj = (ConfigurationObject)i.next();
      	confObjName = confObj.getName();
      	if(confObjName.equals("userrole"))
      		result.addElement(confObj);
      	else if(confObjName.equals("access_control_auto_delegation_usermgmt"))
      		allowedRolesToDisplayAutoDelegationOnUserMgmt = confObj.getValue();
      }
      Vector vecAllowedRolesToDisplayAutoDelegationOnUserMgmt = Util.getArgs(allowedRolesToDisplayAutoDelegationOnUserMgmt);
      List roles = getUserObj().getLoggedInRoles();
      Iterator itrLoggedInRoles = roles.iterator();
      while(itrLoggedInRoles.hasNext()){
      	String role = ((String)itrLoggedInRoles.next()).toLowerCase();
      	if(!displayAutoDelegationOnUserMgmt && vecAllowedRolesToDisplayAutoDelegationOnUserMgmt.contains(role))
      		displayAutoDelegationOnUserMgmt = true;
      }
      HashMap autoDelegationHM = new HashMap();
      autoDelegationHM.put("display_auto_delegation_usermgmt", displayAutoDelegationOnUserMgmt);
      autoDelegationHM.put("display_ser_req_delegation", ServiceRequestDelegation.isEnabled(getUserObj().getLoggedInTenant()));
      result.addElement(autoDelegationHM);
      
      dbHandle().commit();

      log.trace("Done getPreUser...");

      return result;
    } catch (contentAccessDeniedException ax) {
      // A denial is rethrown as a new exception with the same message, while every other failure
      // ends in the "Error" return below.
      throw new contentAccessDeniedException(ax.getMessage());
    } catch (Exception ex) {
      log.error("Exception occured in getting getPreUser" + ex.getMessage(), ex);
    }

    return "Error";
  }

  /**
   * Returns the "usm_role" map of roles the caller may grant in the given domain, judged against
   * that domain's tenant. When there are none, the map is empty. Failures return "Error".
   */
  public Object getAvailableRoles(Vector args) throws contentAccessDeniedException {
    log.trace("In getAvailableRoles method");

    try {
      validParams(args, 1);

      String domain = (String) args.elementAt(0);

      HashMap aGrpsHM = new HashMap();
      // Unlike getPreUser, the domain here is not checked with hasDomainAccess before its roles
      // are listed.
      List accessibleGrpsStrArr = getUserObj().getAccessibleRoles(TenantHelper.getTenant(domain)); 
      if (accessibleGrpsStrArr.size() > 0) {
	    aGrpsHM.put("", "usm_role");

	    Vector aGrps = new Vector();
	    Iterator i = accessibleGrpsStrArr.iterator();
	
	    while (i.hasNext()) {
	    	aGrps.add(i.next());
	    }
	    aGrpsHM.put("role_id", aGrps);
      }

      dbHandle().commit();
      return aGrpsHM;
    } catch (Exception ex) {
      log.error("Exception occured in getting getAvailableRoles" + ex.getMessage(), ex);
    }

    return "Error";
  }

  /**
   * Needs access to the domain. Returns [the "user" Search, an "AdditionalInfo" map with domainid,
   * matchedCount and return_params, an optional accessible-roles map, titles].
   */
  public Object preUserSearch(Vector args) throws contentAccessDeniedException {
    log.trace("In preUserSearch method");

    try {
    	validParams(args, 1);
        String domain = (String) args.elementAt(0);

        if(!getUserObj().hasDomainAccess(domain)){
      	  throw new contentAccessDeniedException("User: " + getUserObj().getUserID() +
    		        " does not have access to domain: " + domain);
        }
        
        Vector result = new Vector();
	    
	    Search s = Search.getSearch("user");
	    result.add(s);
	    Hashtable aInfo = new Hashtable();
	    aInfo.put("", "AdditionalInfo");
	    aInfo.put("domainid", domain);
	    aInfo.put("matchedCount", "-1");
	    result.add(aInfo);

	    Iterator rParams = s.getParametersAndTypes().keySet().iterator();
	    if (rParams != null) {
	      // return_params holds a live iterator over the search's parameter names, so it can be
	      // walked only once.
	      aInfo.put("return_params", rParams);
	    }

	    List accessibleGrpsStrArr = getUserObj().getAccessibleRoles(getTenantObj()); 
	    if (accessibleGrpsStrArr.size() > 0) {
	      HashMap aGrpsHM = new HashMap();
	      aGrpsHM.put("", "usm_role");

	      Vector aGrps = new Vector();
	      Iterator i = accessibleGrpsStrArr.iterator();

	      while (i.hasNext()) {
	        aGrps.add(i.next());
	      }
	      aGrpsHM.put("role_id", aGrps);
	      result.addElement(aGrpsHM);        
	    }
	    
      result.addElement(loadTitles());
      dbHandle().commit();

      
      log.trace("Done getPreUser...");

      return result;
    } catch (contentAccessDeniedException ax) {
      throw new contentAccessDeniedException(ax.getMessage());
    } catch (Exception ex) {
      log.error("Exception occured in getting getPreUser" + ex.getMessage(), ex);
    }

    return "Error";
  }



  /**
   * Returns usm_user rows for one domain whose status is not 0. The domain name is embedded with
   * single quotes doubled. A denial is rethrown with the fixed message " to view users ", and
   * other failures return "Error".
   */
  public Object getUsers(Vector args) throws contentAccessDeniedException {
    log.trace("In getUsers method...");

    try {
      validParams(args, 1);

      String domainName = (String) args.elementAt(0);

      if (!getUserObj().hasDomainAccess(domainName)) {
        throw new contentAccessDeniedException("User: " + getUserObj().getUserID() +
          " does not have access to domain: " + domainName);
      }

      Vector result = new Vector();

      log.trace("Doing the query");

      String query = "domain_name = '" + String.valueOf(domainName).replace("'", "''") + "' and status <> 0";
      Iterator iItr = dbHandle().queryObjects("usm_user", query);

      log.trace("Done with query");

      while (iItr.hasNext()) {
        DBObject u = (DBObject)iItr.next();
        result.addElement(u);
      }

      dbHandle().commit();
      log.trace("Done getUsers");

      return result;
    } catch (contentAccessDeniedException ex) {
      // The original denial message is replaced by this fixed text.
      throw new contentAccessDeniedException(" to view users ");
    } catch (Exception ex) {
      log.error("Exception occured in getUsers" + ex.getMessage(), ex);
    }

    return "Error";
  }

  /**
   * Marks a location inactive and clears references to it, all on one handle with a single commit.
   * Returns "OK", or an error map after rollback.
   */
  public Object deleteLocation(Vector args) throws contentAccessDeniedException {
    log.trace("In deleteLocation  method...");

    try {
      validParams(args, 1);

      String location_uuid = (String) args.elementAt(0);

      Vector subs = new Vector();
      subs.add(Util.getUuiDBytes(location_uuid));

      // The location row is flagged inactive rather than deleted; contacts and accounts that point
      // at it get a null location_uuid.
      String delete_location = "update ca_location set inactive = 1 where location_uuid = ?";
      String update_users = "update ca_contact set location_uuid = null where location_uuid = ?";
      String update_accounts = "update usm_account set location_uuid = null where location_uuid = ?";

      try {
        dbHandle().executeUpdate(delete_location, subs);
        // Called with the same uuid bytes, between the location update and the contact update.
        new CTenant().emptyField("location_uuid", subs);
        dbHandle().executeUpdate(update_users, subs);
        dbHandle().executeUpdate(update_accounts, subs);
        dbHandle().commit();
        return "OK";
      } catch (Exception e) {
        dbHandle().rollback();
        log.error("Exception occured in deleteLocation" + e.getMessage(), e);
        return error(e.getMessage());
      }
    } catch (Exception ex) {
      log.error("Exception occured in deleteLocation" + ex.getMessage(), ex);
      return error(ex.getMessage());
    }
  }

  /**
   * Wraps a message under the key "error"; callers detect failure by that key rather than by an
   * exception.
   */
  private Object error(String message) {
    Hashtable ret = new Hashtable();
    ret.put("error", message);
    return ret;
  }

  /**
   * For each listed user, requires that the caller has access to every domain where the user holds
   * a role. Returns the uuids of users with at least one account, or "OK" when there are none. A
   * blank list ("" or " ") checks nothing and returns "OK". Denials are rethrown without rollback,
   * while other errors roll back and are rethrown.
   */
  public Object checkUserAccounts(Vector args) throws Exception {

	    log.debug("In deleteFilteredUsers  method...");
	    
	    Vector withAccounts = new Vector();
	    
	    try {
	      validParams(args, 2);

	      String domainName = (String) args.elementAt(0);
	      String userIDs = (String) args.elementAt(1);

	      if (!getUserObj().hasDomainAccess(domainName)) {
	        throw new contentAccessDeniedException("User: " + getUserObj().getUserID() +
	          " does not have access to domain: " + domainName);

	      }
	      // Only the empty string and a single space are treated as no input; other whitespace
	      // reaches Util.getArgs.
	      if (!userIDs.equals("") && !userIDs.equals(" ")) {
	        Vector users = Util.getArgs(userIDs);

	        for (int i = 0; i < users.size(); i++) {
	          String userID = users.elementAt(i).toString();
	          User u = ContactHelper.getUser(userID);
	          if (u == null){
	          	u = ContactHelper.getUser(Util.getUuiDBytes(userID));
	          }
	          
	          // Domains come from the user's role map, so domains that hold only levels are not
	          // checked.
	          Set<String> domains = u.getDomainRoles().keySet();

	          for (String domain : domains) {
	            if (!getUserObj().hasDomainAccess(domain)) {
	              throw new contentAccessDeniedException("User: " + getUserObj().getUserID() +
	                " does not have access to domain: " + domain);
	            }
	          }
	          // Only the presence of an account id matters; accounts are not counted.
	          Iterator<?> accntItr = u.getAccountIDs();            
	          if(accntItr.hasNext()){
	        	  withAccounts.add(u.getUserUUID());
	          }
	        }
	      }
	    } catch (contentAccessDeniedException e) {
	      throw e;
	    } catch (Exception ex) {
	      dbHandle().rollback();
	      log.error("Exception occured in deleteFilteredUsers" + ex.getMessage(), ex);
	      throw ex;
	    }
	    // The return type differs by outcome: the string "OK" or a Vector of uuids.
	    if (withAccounts.size() == 0)
	        return "OK";
	    return withAccounts;
	  }
  
  
  
  /**
   * All-or-nothing delete. Each listed user is looked up by id and then by uuid, and is tested
   * with the static canDelete. If any user fails, nobody is destroyed and a vector of
   * {"denied_user": common name} entries is returned. Otherwise every user is destroyed and "OK"
   * is returned. Exceptions roll back and are rethrown.
   */
  public Object deleteFilteredUsers(Vector args) throws Exception {
    log.trace("In deleteFilteredUsers  method...");

    try {
      validParams(args, 2);

      String domainName = (String) args.elementAt(0);
      String userIDs = (String) args.elementAt(1);

      if (!getUserObj().hasDomainAccess(domainName)) {
        throw new contentAccessDeniedException("User: " + getUserObj().getUserID() +
          " does not have access to domain: " + domainName);
      }

      Vector allowed = new Vector();
      Vector denied = new Vector();

      if (!userIDs.equals("") && !userIDs.equals(" ")) {
        Vector users = Util.getArgs(userIDs);

        for (int i = 0; i < users.size(); i++) {
          String userID = users.elementAt(i).toString();
          User u = ContactHelper.getUser(userID);
          
          if (u == null){
          	u = ContactHelper.getUser(Util.getUuiDBytes(userID));
          }
          
          // Uses the static helper rather than the logged-in user's own canDelete, so the decision
          // rests on admin level and tenant path alone.
          if(!canDelete(getUserObj(), u)){
        	  Hashtable t = new Hashtable();
              t.put("denied_user", u.getCommonName());
              denied.add(t);
          }else{
        	  allowed.add(u);
          }
        }

        // delete only when every requested user may be deleted
        if(denied.size() == 0){
	        for (int i = 0; i < allowed.size(); i++) {
	          User u = (User) allowed.elementAt(i);
	          u.destroy();
	        }
        }
      }

      // Commit runs in both outcomes; in the denied case no user was destroyed before it.
      dbHandle().commit();
      if(denied.size() != 0){
      return denied;
      }else{
    	  return "OK";
      }
    } catch (Exception ex) {
      dbHandle().rollback();
      log.error("Exception occured in deleteFilteredUsers" + ex.getMessage(), ex);
      throw ex;
    }
  }

  /**
   * Shared by every instance for the life of the class and never refreshed. It stays null after a
   * failed load, so the next call tries again.
   */
  private static HashMap loadedStates = null;

  /**
   * Returns {"states": [{"state": {id, name}}, ...]}, read from ca_state_province on the first
   * successful call and cached after that. On a failed first load, null is returned.
   */
  private Object loadStates() {
    if (loadedStates == null) {
      log.trace("In loadStates  method...");

      CommonDB db = null;

      try {
        db = CommonDB.getDB();

        Iterator queryItr = db.executeQuery("select description, id from ca_state_province");
        Vector states = new Vector();
        HashMap state= new HashMap();
        HashMap hm = new HashMap();

        // The first entry is always the placeholder with id "-1" and name "<empty>"; addUser and
        // editUser skip that label.
        state.put("id", "-1");
        state.put("name", "<empty>");
        hm.put("state",state);
        states.addElement(hm);

        while (queryItr.hasNext()) {
          DBObject query = (DBObject) queryItr.next();

          String name = query.getString("description");
          String id = query.getString("id");
          

          // Rows with an empty name or the literal text "null" are left out.
          if (name != null && name.length() > 0 && !name.equalsIgnoreCase("null")) {
        	  state= new HashMap();
        	  hm = new HashMap();
        	  state.put("id", id);
        	  state.put("name", name);
        	  hm.put("state",state);
              states.addElement(hm);
          }
        }

        
        db.commit();
        hm = new HashMap();
        hm.put("states", states);
        loadedStates = hm;
      } catch (Exception e) {
        if (db != null) {
          db.rollback();
        }

        log.debug("query save failed", e);
      }
    }

    return loadedStates;
  }

  /**
   * Country list cache, with the same lifetime and retry-on-failure rules as loadedStates.
   */
  private static HashMap loadedCountries = null;

  /**
   * Returns {"countries": [{"country": {id, name}}, ...]}, headed by the "-1"/"<empty>"
   * placeholder. Only empty or missing names are skipped here, unlike states.
   */
  private Object loadCountries() {
    if (loadedCountries == null) {
      log.trace("In loadStates  method...");

      CommonDB db = null;

      try {
        db = CommonDB.getDB();

        Iterator queryItr = db.executeQuery("select name, id from ca_country");
        Vector countries = new Vector();
        HashMap country = new HashMap();
        HashMap hm = new HashMap();
        country.put("id", "-1");
        country.put("name", "<empty>");
        hm.put("country", country);
        countries.addElement(hm);

        while (queryItr.hasNext()) {
          DBObject query = (DBObject) queryItr.next();

          String name = query.getString("name");
          String id = query.getString("id");

          if (name != null && name.length() > 0) {
        	country = new HashMap();
        	hm = new HashMap();
        	country.put("id", id);
        	country.put("name", name);
        	hm.put("country", country);
            countries.addElement(hm);
          }
        }

        
        db.commit();
        hm = new HashMap();
        hm.put("countries", countries);
        loadedCountries = hm;

      } catch (Exception e) {
        if (db != null) {
          db.rollback();
        }

        log.debug("query save failed", e);
      }
    }

    return loadedCountries;
  }

  /**
   * Not cached: the levels are fetched from UserAuthorizationHelper on every call and wrapped with
   * a tag entry under the empty-string key.
   */
  private Object loadAuthLevels() {
    log.trace("In loadAuthLevels  method...");
    
        Vector levelsVec = UserAuthorizationHelper.getAuthLevels();
        HashMap levelsMap = new HashMap();
        levelsMap.put("", "levles");
        levelsMap.put("level", levelsVec);
  
    return levelsMap;
  }

  /**
   * Job-title cache; once filled, even with an empty map, it is never reloaded.
   */
  private static HashMap loadedTitles = null;

  /**
   * Returns {"titles": [{"title": {id, name}}, ...]} sorted by name, skipping rows with empty
   * names. No "-1" placeholder is added.
   */
  private Object loadTitles() {
    if (loadedTitles == null) {
      log.trace("In loadStates  method...");

      CommonDB db = null;

      try {
        db = CommonDB.getDB();

        Iterator queryItr = db.executeQuery("select name, id from ca_job_title order by name asc");
        
        	 Vector titles= new Vector();
        	 

            while (queryItr.hasNext()) {
              DBObject query = (DBObject) queryItr.next();

              String name = query.getString("name");
              String id = query.getString("id");

              if (name != null && name.length() > 0) {
            	  HashMap title= new HashMap();
            	  HashMap hm = new HashMap();
            	  title.put("id", id);
            	  title.put("name", name);
            	  hm.put("title",title);
                  titles.addElement(hm);
              }
            }

            
            db.commit();
            // When the table has no usable titles, an empty map is cached, so the result has no
            // "titles" key and no further query is made.
            if(titles.size() > 0){
            	HashMap hm = new HashMap();
                hm.put("titles", titles);
                loadedTitles = hm;
            }else{
            	loadedTitles = new HashMap();
            }
      } catch (Exception e) {
        if (db != null) {
          db.rollback();
        }

        log.debug("query save failed", e);
      }
    }

    return loadedTitles;
  }

  /**
   * Returns {"queries": list} with the user's saved queries, or null when there are none or the
   * lookup fails; failures are only logged at warn level.
   */
  private Object loadQueries(String userId) {
    try {
      SavedUserQuery.Dao dao = CommonDB.getDB().buildDao(SavedUserQuery.Dao.class);
      List<SavedUserQuery> queries = dao.findAllForUser(userId);
      if (queries.size() <= 0) {
        return null;
      }
      HashMap<String, List<SavedUserQuery>> hm = new HashMap<String, List<SavedUserQuery>>();
      hm.put("queries", queries);
      return hm;
    }
    catch (Exception e) {
      log.warn("load queries failed", e);
      return null;
    }
  }

  /**
   * With one argument, loads the saved queries for that id. Otherwise arguments 1–6 give gui node,
   * name, query text, operation, shared flag and description, and argument 0 is not read.
   * Operation "0" saves, "1" deletes, "2" shares and "3" unshares; anything else returns "Error".
   * Save and modify always act on the caller's own user id.
   */
  public Object processQueries(Vector args) throws contentAccessDeniedException {
    try {
      //====if only one parameter then load only
      if (args.size() == 1) {
        // Here the id comes from the argument rather than from the logged-in user.
        return loadQueries((String) args.elementAt(0));
      }

      String userId = getUserObj().getUserID();
      String guinodeId = (String) args.elementAt(1);
      String name = (String) args.elementAt(2);
      String queryString = (String) args.elementAt(3);
      String operation = (String) args.elementAt(4);
      boolean shared = Boolean.valueOf((String) args.elementAt(5));
      String description = (String) args.elementAt(6);
      
      // Only service-provider admins may save a shared query; for everyone else the flag is forced
      // to false.
      if(!getUserObj().isSPAdmin()){
    	  shared = false;
      }
      if ("0".equalsIgnoreCase(operation)) {
    	  return saveQuery(userId, guinodeId, name, queryString, shared, description);
      }

      // The query text is reused as the list of queries to act on for these three operations.
      if ("1".equalsIgnoreCase(operation) || "2".equals(operation) || "3".equals(operation)) {
        return modifyQueries(queryString, operation);
      }	
      
      return "Error";
    }
    catch (Exception e) {
      log.error("Exception occured in processQueries:" + e.getMessage(), e);
      return "Error";
    }
  }

  /**
   * Applies one operation to each (name, gui node) pair parsed from the text, all in one
   * transaction. Returns null, or rolls back and rethrows on failure.
   */
  private Object modifyQueries(String queries, String operation) throws Exception {
    CommonDB db = null;

    // The regex matches a backslash followed by "b". For example, "q1\bn1\bq2\bn2" gives the pairs
    // (q1, n1) and (q2, n2). An odd number of parts makes next() throw, and the whole batch rolls
    // back.
    Iterator<String> st = Arrays.asList(queries.split("\\\\b")).iterator();
    try {
      db = CommonDB.getDB();
      SavedUserQuery.Dao dao = db.buildDao(SavedUserQuery.Dao.class);
      while (st.hasNext()) {
    	// Queries are always matched by the caller's own id, so only the caller's saved queries
    	// are changed.
    	String userId = getUserObj().getUserID();
        String name = st.next();
        String guiNodeId = st.next();
        
        if ("1".equals(operation)) {
          dao.deleteSavedQuery(userId, guiNodeId, name);
        } 
        else if ("2".equals(operation)) {
          dao.shareSavedQuery(userId, guiNodeId, name);
        } 
        else if ("3".equals(operation)) {
          dao.unshareSavedQuery(userId, guiNodeId, name);
        }
      }

      db.commit();
    }
    catch (Exception e) {
      if (db != null) {
        db.rollback();
      }

      log.error("query modification failed", e);
      throw e;
    }
    return null;
  }

  /**
   * Upserts a saved query keyed by user, gui node and name. An existing row gets a new
   * description, shared mode (1 or 0) and query text; otherwise a new usm_user_query_history
   * object is filled. Returns null on success or "Error" after rollback.
   */
  private Object saveQuery(String userId, String guinodeId, String name, String queryString, boolean shared,
  		String description) {
    CommonDB db = null;

    try {
      db = CommonDB.getDB();
      SavedUserQuery.Dao dao = CommonDB.getDB().buildDao(SavedUserQuery.Dao.class);

      // The name and gui node of an existing query stay as stored; only its text, description and
      // sharing change.
      SavedUserQuery query = dao.findQuery(userId, guinodeId, name);
      if (query != null) {
        query.setDescription(description);
        query.setSharedMode(shared ? 1 : 0);
        query.setQuery(queryString);
      }
      else {
        query = (SavedUserQuery) db.newObject("usm_user_query_history");
        query.setUserId(userId);
        query.setQuery(queryString);
        query.setGuiNodeId(guinodeId);
        query.setName(name);
        query.setSharedMode(shared ? 1 : 0);
        query.setDescription(description);
      }

      db.save(query);

      db.commit();
    }
    catch (Exception e) {
      if (db != null) {
        db.rollback();
      }

      log.error("query save failed", e);
      return "Error";
    }
    return null;
  }

  /**
   * Returns the text before the first delimiter, for example "t1" from "t1:::::admin". Throws when
   * the delimiter is absent.
   */
  private static String getArgName(String subArg) throws Exception {
    int index = subArg.indexOf(DELIM_NAMEVALUE);

    if (index == -1) {
      throw new Exception("Invalid sub argument.");
    }

    return subArg.substring(0, index);
  }

  /**
   * Returns everything after the first delimiter, for example "admin" from "t1:::::admin". Any
   * later delimiters stay inside the value.
   */
  private static String getArgValue(String subArg) throws Exception {
    int index = subArg.indexOf(DELIM_NAMEVALUE);

    if (index == -1) {
      throw new Exception("Invalid sub argument.");
    }

    return subArg.substring(index + DELIM_NAMEVALUE.length());
  }

  /**
   * Splits the text with Util.getArgs and groups the values by name, in input order. For example,
   * "t1:::::admin", "t1:::::enduser" and "t2:::::admin" become {t1: [admin, enduser], t2:
   * [admin]}. On any exception, such as an item without the delimiter, parsing stops and is logged
   * at debug, and the map keeps the entries added so far.
   */
  private Hashtable<String, Vector<String>> HashDomainRoles(String domainrolestr) {
    Hashtable<String, Vector<String>> ht = new Hashtable<String, Vector<String>>();

    if (log.isTraceEnabled()) {
      log.trace("domainrolestr " + domainrolestr);
    }

    try {
      Vector<String> args = Util.getArgs(domainrolestr, false);
      if (log.isTraceEnabled()) {
        log.trace("args " + args.toString());
      }

      for (int i = 0; i < args.size(); i++) {
        String name = getArgName(args.elementAt(i));
        String val = getArgValue(args.elementAt(i));

        if (log.isTraceEnabled()) {
          log.trace("name " + name + " val " + val);
        }
        
        // A repeated name appends to its existing vector. The access checks read only the first
        // value, so input order decides which role they test.
        Vector<String> v = ht.get(name);
        if(v == null){
        	v = new Vector<String>();
        }
        v.add(val);
        ht.put(name, v);
      }

      if (log.isTraceEnabled()) {
        log.trace("map " + ht.toString());
      }
    } catch (Exception e) {
      log.debug("error processing domain roles", e);
    }

    return ht;
  }
  
  /**
   * Maps a login failure code to a "loginStatus" value. With no arguments the status is "OK", and
   * an unrecognised code leaves the key absent. The reset-password "offeringid" is added when it
   * is configured and non-empty. Any failure is rethrown as a plain Exception with the message
   * only.
   */
  public Object processLogin(Vector args) throws contentAccessDeniedException, Exception {
    log.trace("In processLogin...");

    try {
    	Hashtable ret = new Hashtable();
    	// A null or empty argument list means login succeeded; validParams is reached only when a
    	// code was passed.
    	if(args == null || args.size() == 0){
        ret.put("loginStatus", "OK");        
      }
    	else{
	      validParams(args, 1);
	      String authFailed= (String) args.get(0);
	      if(authFailed.equals("LoginInvalidBadCred")){
	      ret.put("loginStatus","badCred");
	      }
	      else if(authFailed.equals("LoginInvalidWrongBU")){
	      ret.put("loginStatus","wrongBU");
	      }
	      else if(authFailed.equals("LoginInvalidLockOut")){
	      ret.put("loginStatus","lockOut");
	      }
	      else if( authFailed.equals("LoginInvalidPWExpired")){
	      ret.put("loginStatus","pwExpired");
	      }
    	}
    	// Reset Password offering id from configuration.
    	String domain = TenantHelper.getServiceProvider().getTenantID();
    	// The configuration manager is fetched from the Spring context by the bean name
    	// "configManager".
    	ConfigurationManager confManager  = (ConfigurationManager)SpringApplicationContext.getBean("configManager");
    	Object offeringid = confManager.getCatalogConfigValue(RESET_PASSWORD_CONFIG_FORM, domain, "offeringid");
    	if(null != offeringid && !(Util.isEmpty(offeringid.toString()))){
    		ret.put("offeringid", offeringid.toString());
    	}  
      return ret;
    } catch (Exception ex) {
      log.error("Exception occured in processLogin...", ex);

      throw new Exception(ex.getMessage());
    }
  }
  
  /**
   * Service-provider admins may delete anyone. Everyone else must pass hasAccess for every domain
   * and every role the target holds.
   */
  private static boolean canDelete(LoggedInUser l, User u) {
		if (l.isSPAdmin()) {
			return true;
		}
		return hasAccess(l, u.getDomainRoles());
	}

	/**
	 * All-or-nothing: returns false at the first domain that fails domainAccess or the first role
	 * that fails roleAccess. An empty map returns true.
	 */
	private static boolean hasAccess(LoggedInUser l, Hashtable domainRole) {
		Iterator itr = domainRole.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry me = (Map.Entry) itr.next();
			String domain = (String) me.getKey();

			Vector roleVec = (Vector) me.getValue();

			if (!domainAccess(l, domain)) {
				return false;
			}
			int count = roleVec.size();
			for (int i = 0; i < count; i++) {
				String role = (String) roleVec.elementAt(i);
				if (!roleAccess(l, role)) {
					return false;
				}
			}

		}
		return true;
	}

	/**
	 * Service-provider admins reach every domain. Super admins reach tenants whose path starts
	 * with their own tenant's path, and admins reach only their exact path. For example, a caller
	 * at "/p" reaches "/p/q" as a super admin but only "/p" itself as an admin, and other callers
	 * reach nothing.
	 */
	private static boolean domainAccess(LoggedInUser l, String domain) {
		if (l.isSPAdmin()) {
			return true;
		}
		// The path checks use the caller's logged-in tenant, so switching business unit changes
		// what this allows.
		if (l.isSuperAdmin()) {
			String lpath = l.getLoggedInTenant().getPath();
			String upath = TenantHelper.getTenant(domain).getPath();
			if (upath.startsWith(lpath)) {
				return true;
			}
			return false;
		}
		if (l.isAdmin()) {
			String lpath = l.getLoggedInTenant().getPath();
			String upath = TenantHelper.getTenant(domain).getPath();
			if (upath.equals(lpath)) {
				return true;

			}
			return false;

		}
		return false;
	}

	/**
	 * Service-provider admins may remove any role. Super admins may remove any role except
	 * "spadministrator", and admins may not remove "spadministrator" or "stadministrator".
	 * Everyone else may remove none.
	 */
	private static boolean roleAccess(LoggedInUser l, String role) {
		log.debug("user " + l.getUserID() + " with roles " + l.getRoles()
				+ "is deleting " + role);
		if (l.isSPAdmin()) {
			return true;
		}
		if (l.isSuperAdmin()) {
			if (role.equals("spadministrator")) {
				return false;
			}
			return true;
		}
		if (l.isAdmin()) {
			if (role.equals("spadministrator")
					|| role.equals("stadministrator")) {
				return false;
			}
			return true;
		}
		return false;
	}

  /**
   * A null uuid yields an empty ca_location object. Otherwise the row is read with state and
   * country names joined in through outer joins, so a missing state or country still returns the
   * row.
   */
  private DBObject getLocation(byte[] uuid) throws Exception {
    DBObject m_location = null;
    if(uuid == null){
    	m_location = new DBObject("ca_location");
    	return m_location;
    }
    
    CommonDB db = null;

    try {
      db = CommonDB.getDB();

      String sql =
        "select l.location_uuid, l.location_name, l.address_1, l.address_2, l.address_3, l.address_4, l.address_5, l.address_6, " + "l.city, l.comments, l.country, l.county, l.fax_number, l.mail_address_1, " +
        "l.mail_address_2, l.mail_address_3, l.mail_address_4, l.mail_address_5, l.mail_address_6, " + "l.pri_phone_number, l.state, l.zip, s.description as state_name, co.name as country_name " +
        "from ca_location l left outer join ca_state_province s on l.state = s.id left outer join ca_country co on l.country = co.id where l.location_uuid = ?";

      Vector sub = new Vector();
      sub.add(uuid);

      Iterator itr = db.executeQuery(sql, sub);

      if (itr.hasNext()) {
        m_location = (DBObject) itr.next();
      }

      db.commit();
    } catch (Exception e) {
      if (db != null) {
        db.rollback();
      }

      log.trace("error retrieving location", e);
    }

    // A failed query is only logged at trace, so it also ends here as "location not found".
    if (m_location == null) {
      throw new Exception("location not found " + new String(uuid));
    }

    return m_location;
  }
  
  /**
   * Searches groups through EiamAuthHelper with the caller's session and returns a map from group
   * type to names. A null list for a type stays null. SafeException codes EE_POZERROR and
   * EE_MAXSIZEEXCEEDED are turned into Exception("EE_POZERROR"). Other SafeExceptions are logged,
   * and an empty map is returned.
   */
  public Map<String, List<String>> searchEEMGroups(String searchQry) throws Exception {
	  log.debug("In SearchGroups searhQry="+searchQry);
	  
	  LoggedInUser user = getUserObj();
      Map<String, List<String>> groupNames = new HashMap<String, List<String>>();
      Map<String, List<SafeStoredObject>> groups = null;
      
      try {
          groups = EiamAuthHelper.findGroups(searchQry, (SafeSession) user.getLoggedInSecurityHandle().getSession(), true, true);
      } 
      catch (SafeException e) {
          groups = new HashMap<String, List<SafeStoredObject>>();
          // Either code is reported to the caller as "EE_POZERROR"; the map entry set just before
          // the throw is never returned.
          if(e.getErrorCode().equalsIgnoreCase("EE_POZERROR") || e.getErrorCode().equalsIgnoreCase("EE_MAXSIZEEXCEEDED")){
  	        groups.put("EE_MAXSIZEEXCEEDED", null);
  	        log.warn("Search exceeded maximum allowed size", e);
  	        throw new Exception("EE_POZERROR");
          }
          else {
      	    log.error("Exception while getting searching for groups", e);
          }
      }

      List listOfUserAttributes = null;
      for (Map.Entry<String, List<SafeStoredObject>> userGroups : groups.entrySet()) {
          String groupType = userGroups.getKey();
          List<SafeStoredObject> ssoGroups = userGroups.getValue();
          if (ssoGroups != null) {
              List<String> names = new ArrayList<String>(ssoGroups.size());
              for (SafeStoredObject groupSso : userGroups.getValue()) {
                  // For "gug" groups, when the caller's principal name contains a backslash, the
                  // group's principal name is used instead of its plain name.
                  if (user.getUserPrincipalName().indexOf("\\") != -1 && groupType.equals("gug")) {
                	  SafeGlobalUserGroup globalGroup = null;
                	  try{
                		  // A failed cast is caught and logged, leaving globalGroup null, so that
                		  // group is skipped. Groups with an empty principal name are skipped too.
                		  globalGroup = (SafeGlobalUserGroup) (Object) groupSso;
                	  } catch (Exception error) {
                		  log.error("Error occured while casting SafeStoredObject to SafeGlobalUserGroup");
                	  }
                      if (null != globalGroup && !Util.isEmpty(globalGroup.getPrincipalName())) {
                    	  names.add(globalGroup.getPrincipalName());
                      }
                  } else {
                      names.add(groupSso.getName());
                  }
              }
              groupNames.put(groupType, names);
          } else {
              groupNames.put(groupType, null);
          }
      }
      return groupNames;
  }
  
  /**
   * Switches the caller's logged-in business unit. The tenant must exist and the caller must hold
   * a role in it. The caller's default domain role is optionally updated, then the logged-in
   * tenant id and object are set, roles are refreshed and the user is saved. Errors are logged and
   * rethrown with the message only.
   */
  public void switchBusinessUnit(Vector args) throws Exception {
	  LoggedInUser loggedInUser = getUserObj();
	  String domain = (String) args.elementAt(0);
	  // new Boolean(String) is true only for "true" in any letter case; any other text, or null,
	  // means false.
	  boolean defaultDomain = new Boolean((String) args.elementAt(1));
	  try {
		  Tenant tenant = TenantHelper.getTenant(domain);
		  if (tenant == null) {
			  throw new Exception("Domain which the user is trying to switch to does not exist : " + domain);
		  }
		  
		  String role = loggedInUser.getRoleInDomain(domain);
		  if (role == null) {
			  throw new Exception("User does not have role in the domain : " + domain);
		  }
		  
		  // The default is updated before the tenant fields change, using the role the caller
		  // already holds in the target domain.
		  if(defaultDomain) {
			  loggedInUser.setDefaultDomainRole(domain, role);
		  }
		  loggedInUser.setLoggedInTenantID(domain);
		  loggedInUser.setLoggedInTenant(tenant);
		  loggedInUser.refreshLoggedInRoles();
		  loggedInUser.save();
		  
	  } catch(Exception e) {
		  log.error("Error occured while switching the BusinessUnit",e);
		  throw new Exception(e.getMessage());
	  }
	  return;
  }
}
