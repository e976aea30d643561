/*
 * Converts users between the persistence object com.ca.usm.user.User and the SOAP User bean, in
 * both directions. convertToUserBean copies fields outward. It turns UUID bytes into strings and
 * the time zone into a code, and flattens business-unit maps of role or level vectors into
 * "unit=a,b" strings through convertToArray and convertVectorToString. userBean2UserObject writes
 * flat parameters onto a caller-supplied user. It checks default unit and role and validates roles
 * with validateRoles4Domains. It then resolves or creates a location and deduplicates service
 * delegates with verifyDelegateCriteria.
 */
package com.ca.usm.soap.transformer;

import com.ca.usm.datasource.CADate;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.soap.SOAPUtils;
import com.ca.usm.soap.axisInterfaces.User;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Contains methods to transform User related Objects such as
 * 
 * UserBean -> user EJB
 * user EJB -> UserBean 
 * .
 */
public class UserTransformer {

	/**
	 * Shared logger, used here only when group lookup fails during conversion.
	 */
	private static final Log log = LogFactory.getLog(UserTransformer.class);
    //To convert user EJB object into UserBean
	public User convertToUserBean(com.ca.usm.user.User user) {

		// A null user gives a null bean.
		if(user == null)
			return null;

		User userBean = new User();
				
		if(user.getAddress() != null) 
			userBean.setAddress(user.getAddress());

		userBean.setCity(user.getCity());
		userBean.setCountry(user.getCountry());
		userBean.setEmail(user.getEmail());
		userBean.setFax(user.getFax());
		userBean.setFirstName(user.getFirstName());
		userBean.setLastName(user.getLastName());
		userBean.setMiddleName(user.getMiddleName());
		userBean.setPostalCode(user.getPostalCode());
		userBean.setState(user.getState());
		userBean.setTelephone(user.getPrimaryPhone());
		// The time zone is converted only for a user with a non-empty ID and a non-null zone.
		// Default business unit, default role and the unit maps below use the same non-empty ID
		// guard.
		if ( user.getUserID() != null && user.getUserID().length() > 0) {
		if(user.getTimeZone() != null)
			userBean.setTimeZone(CADate.timezoneToCode(user.getTimeZone()));
		}
		userBean.setUserID(user.getUserID());
		userBean.setAlias(user.getAlias());
		userBean.setComment(user.getComment());
		userBean.setTitle(user.getTitle());
		// The manager is exported as its user ID, not as a nested user.
		if (user.getManager() != null)
			userBean.setManager(user.getManager().getUserID());
		userBean.setCounty(user.getCounty());
		if ( user.getUserID() != null && user.getUserID().length() > 0) {
		userBean.setDefaultBusinessUnit(user.getDefaultDomain());
		}
		if ( user.getUserID() != null && user.getUserID().length() > 0) {
		userBean.setDefaultRole(user.getDefaultRole());
		}
		userBean.setLocationComment(user.getLocationComment());
		userBean.setLocationPhone(user.getLocationPhone());
		userBean.setLocationFax(user.getLocationFax());

		// UUID byte arrays are rendered as strings and skipped when null, so getUuiDString is
		// never handed a null.
		if(user.getLocationUuid() != null)
			userBean.setLocationUuid(Util.getUuiDString(user.getLocationUuid())); 
		userBean.setLocationName(user.getLocationName());
		if(user.getUserUUID() != null)
			userBean.setUserUUID(Util.getUuiDString((byte[])user.getUserUUID()));
		
		userBean.setStatus(user.getStatus());
		
		// The primary phone also went into telephone above, so both bean fields carry the same
		// value.
		userBean.setPrimaryPhone(user.getPrimaryPhone());
		userBean.setSecondaryPhone(user.getSecondaryPhone());
		userBean.setPager(user.getPager());
		userBean.setMobile(user.getMobile());
		
		// Each map entry becomes one string; for example {BU1=[admin, user]} becomes
		// ["BU1=admin,user"].
		if(user.getDomainLevels() != null && !user.getDomainLevels().isEmpty() && user.getUserID() != null && user.getUserID().length() > 0)
			userBean.setBusinessUnitLevels(convertToArray(user.getDomainLevels()));

		if(user.getDomainRoles() != null && !user.getDomainRoles().isEmpty() && user.getUserID() != null && user.getUserID().length() > 0)
			userBean.setBusinessUnitRoles(convertToArray(user.getDomainRoles()));

		userBean.setData1(user.getData1());
		userBean.setData2(user.getData2());
		userBean.setData3(user.getData3());
		userBean.setData4(user.getData4());
		userBean.setData5(user.getData5());
        userBean.setData6(user.getData6());
		userBean.setData7(user.getData7());

		// Any failure here, including a null group vector, is logged and the bean is returned
		// without groups instead of failing the whole conversion.
		try {
			Vector<String> eiamGroups = user.getEiamGroups();
		    userBean.setGroups(eiamGroups.toArray(new String[eiamGroups.size()]));			
		}catch (Exception e){
			log.error("Exception while fetching groups for user:"+user.getUserID(), e);
		}
		
        userBean.setDelegate(user.getDelegate());
        
        // The delegate collection is copied into a String array, so a non-String element would
        // make toArray throw ArrayStoreException.
        Collection<?> list = user.getSerReqDelegates(null);
        String delegates[] = list.toArray(new String[list.size()]);
        userBean.setServiceDelegatesId(delegates);
        
		return userBean;
	}    

	// To convert UserBean into user EJB class
    public void userBean2UserObject(String firstName, String lastName, String middleName, String alias, String userid, 
			String priPhone, String secPhone, String fax, String mobile, String pager, String email, String comment, String title, String manager, 
			String timezone, String defaultDomain, String defaultRole, 
			String[] address, String locationName, String city, String state_name, String zip, String county, String country_name,
			String location_phone, String location_fax, String location_comment, String location_uuid, Hashtable<?, ?> domainrolesMap, Hashtable<?, ?> domainlevelsMap, 
			String data1, String data2, String data3, String data4, String data5, String data6, String data7, 
			String delegate, String[] serviceDelegates, com.ca.usm.user.User u) throws Exception{

		// The user u is changed in place, and these fields are copied as given, so a null argument
		// clears the stored value.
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

		// A null or empty time zone leaves the existing one untouched.
		if(timezone != null && timezone.length() > 0) {
			u.setTimeZone(CADate.getTimeZone(timezone));
		}

		//Default domain and role is required if domain - role mapping is there.
		if (!domainrolesMap.isEmpty()) {
			// When any business-unit roles are supplied, both default unit and default role must
			// be non-empty. The isEmpty call above also requires domainrolesMap to be non-null.
			if (defaultDomain == null || defaultDomain.length() <= 0 || defaultRole == null || defaultRole.length() <= 0)
				throw new Exception("Default businessunit role are not set");
		}

		// Default unit and role are set together, even when both are null.
		u.setDefaultDomainRole(defaultDomain,defaultRole);

		// An empty user ID or title is stored as null, not as an empty string.
		if(userid != null && userid.length() > 0)
			u.setUserID(userid);
		else
			u.setUserID(null);

		if (title != null && title.length() > 0) 
			u.setTitle(title);
		else
			u.setTitle(null);
		
		// Role validation runs after the earlier setters, so a rejected role leaves u with names,
		// phones and defaults already updated but the role and level maps unchanged.
		if (!domainrolesMap.isEmpty())
			validateRoles4Domains(domainrolesMap);
		
		u.setDomainRoles(domainrolesMap);

		u.setDomainLevels(domainlevelsMap);

		// True when any location field is non-empty: name, the first six address lines, city, zip,
		// fax, phone, county, comment, state or country. For example, address {"", "Suite 4"} sets
		// it through address[1].
		boolean enteredLocation = false; 
		if ((locationName != null && locationName.length() > 0) || 
				(address != null && ((address.length > 0 && address[0].length() > 0) || (address.length > 1 && address[1].length() > 0) ||
						(address.length > 2 && address[2].length() > 0) || (address.length > 3 && address[3].length() > 0) ||
						(address.length > 4 && address[4].length() > 0) || (address.length > 5 && address[5].length() > 0))) ||
						(city != null && city.length() > 0) || (zip != null && zip.length() > 0) ||  (location_fax != null && location_fax.length() > 0) ||
						(location_phone != null && location_phone.length() > 0) || (county != null && county.length() > 0) || (location_comment != null && location_comment.length() > 0) ||
						(state_name != null && state_name.length() > 0) || (country_name != null && country_name.length() > 0)){
			enteredLocation = true;
		}

		if(location_uuid != null && location_uuid.length() > 0) {
			// Location fields are overwritten only when the given UUID matches the user's current
			// location and some location data was entered. Otherwise the user is pointed at the
			// given UUID and any entered fields are ignored.
			if(Util.getUuiDString(u.getLocationUuid()).equals(location_uuid) && enteredLocation) {
				u.setLocationName(locationName);
				u.setAddress(address);
				u.setCity(city);
				// Blank values and the "<empty>" marker leave state unchanged; the country check
				// below works the same way.
				if (state_name != null && state_name.length() > 0 && !state_name.equals("<empty>"))
					u.setState(state_name);
				u.setPostalCode(zip);
				u.setCounty(county);
				if (country_name != null && country_name.length() > 0 && !country_name.equals("<empty>"))
					u.setCountry(country_name);
				u.setLocationPhone(location_phone);
				u.setLocationFax(location_fax);
				u.setLocationComment(location_comment);
			}
			else
				u.setLocationUuid(Util.getUuiDBytes(location_uuid));
		}else if(enteredLocation){

			// With no UUID but some location data, findLocation looks for a match. If it returns
			// null or empty, newLocation is called before the fields are written.
			location_uuid = SOAPUtils.findLocation(address, locationName, city, state_name, zip, county, country_name, 
					location_phone, location_fax, location_comment, u);

			if(location_uuid == null || location_uuid.length() <= 0)
				u.newLocation();

			u.setLocationName(locationName);
			u.setAddress(address);
			u.setCity(city);
			if (state_name != null && state_name.length() > 0 && !state_name.equals("<empty>"))
				u.setState(state_name);
			u.setPostalCode(zip);
			u.setCounty(county);
			if (country_name != null && country_name.length() > 0 && !country_name.equals("<empty>"))
				u.setCountry(country_name);
			u.setLocationPhone(location_phone);
			u.setLocationFax(location_fax);
			u.setLocationComment(location_comment);

		}else
			u.setLocationUuid(null);

		// A blank manager clears the manager.
		if(!Util.isEmpty(manager))
			u.setManager(manager);
		else
			u.setManager(null);

		u.setData1(data1);
		u.setData2(data2);
		u.setData3(data3);
		u.setData4(data4);
		u.setData5(data5);
		u.setData6(data6);		
		u.setData7(data7);
		
		// The delegate list is deduplicated, the user's own ID is removed, and the rest is joined
		// with '|'. For example, ["a","b","a","u1"] with user ID u1 gives "a|b" in HashSet order.
		String[] uniqueDelegates = verifyDelegateCriteria(serviceDelegates, userid);
		String serviceDelegateIDs = Util.join(Arrays.asList(uniqueDelegates), String.valueOf('|'));
		// Both delegate setters receive userid as passed, not the null-normalized value set
		// earlier.
		u.setDelegate(userid, delegate);
		u.setSerReqDelegates(userid, serviceDelegateIDs);
	}
 
     /**
      * Each map key is treated as a business-unit name and each value must be a Vector of Strings.
      * The first assigned role missing from the logged-in user's accessible roles for that unit's
      * tenant stops validation with an exception.
      */
     protected void validateRoles4Domains(Hashtable<?, ?> domainrolesMap) throws Exception {
    	
		for (Map.Entry<?, ?> e : domainrolesMap.entrySet()) {
			String domain = String.valueOf(e.getKey());
			// request parameter 2 holds the logged in user
			List<?> accessible_roles = ((LoggedInUser) Util.getRequestContentInfo().getParameter(2)).getAccessibleRoles(TenantHelper.getTenant(domain));
			Vector<?> assigned_roles = (Vector<?>) e.getValue();
			for (int i = 0; i < assigned_roles.size(); i++) {
				String assigned_role = (String) assigned_roles.elementAt(i);
				if (!accessible_roles.contains(assigned_role)) {
					throw new Exception("Invalid role " + assigned_role + " assigned to business unit " + domain);
				}
			}
		}
    }
     
    /**
     * A null input yields an empty array, and the user ID is removed only when delegates were
     * given.
     */
    private String[] verifyDelegateCriteria(String[] delegates, String userID)
    {
        // Validate criteria for delegate id
        Set<String> uniqueDelegates = new HashSet<String>();
        // remove duplicate delegate id(s), if any
        if(delegates != null)
        {
            int len = delegates.length;
            for(int index = 0; index < len; index++){
                uniqueDelegates.add(delegates[index]);
            }
            // check if userID exists as delegate and remove it
            uniqueDelegates.remove(userID);
        }
        return uniqueDelegates.toArray(new String[uniqueDelegates.size()]);  
    }
        
    //convert Hashtable into string[]
    protected String[] convertToArray(Hashtable<?, ?> hash) {
		// A null or empty map yields null instead of an empty array.
		if(hash == null || hash.isEmpty())
			return null;
		// Output order follows Hashtable iteration order, which is unspecified.
		int i = 0;
		String[] temp = new String[hash.size()];
		for(Map.Entry<?, ?> e : hash.entrySet()) {

			String key = String.valueOf(e.getKey());
			// An empty role vector converts to null, so that entry reads "BU1=null".
			temp[i] = key + "=" + convertVectorToString((Vector<?>)e.getValue());
			i++;
		}
		return temp;
    }
   
    //convert vector to string
	protected String convertVectorToString(Vector<?> v) {
		
		String result = null;
		// Both tests check the same condition; an empty vector returns null.
		if(v.size() == 0 || v.isEmpty())
			return null;
		
		// Elements are cast to String and joined with commas; for example [a, b, c] becomes
		// "a,b,c".
		result = (String) v.get(0);

		for(int i=1;i < v.size(); i++) {
			result = result.concat(",").concat((String)v.get(i));
		}
		
		return result;
	}
}
