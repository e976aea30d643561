/*
 * Static helpers that turn data objects into policy resource names, convert ACL ids to and from
 * policy names, map data classes to resource classes and their allowed actions, and shape group
 * and role identities. All methods are independent except getRolePrefix, which reads and grows the
 * shared role_prefix_map on each new role.
 */
package com.ca.usm.user.security;

import com.ca.usm.datasource.IDataObject;
import com.ca.usm.util.Util;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class implements the commonly used methods for EIAM Authentication.
 */
public class EIAMUtil {

	public static final String EIAM_POLICY_NAME_NEW_PREFIX = "ACL_";
	public static final String EIAM_POLICY_GUINODE_RESOURCE_CLASS = "Guinode";
	public static final String EIAM_POLICY_LAUNCHPAD_RESOURCE_CLASS = "Launchpad";
	public static final String EIAM_POLICY_OFFERING_RESOURCE_CLASS = "Offering";
	public static final String EIAM_POLICY_REPORT_RESOURCE_CLASS = "Report";
	public static final String EIAM_POLICY_DASHBOARD_RESOURCE_CLASS = "Dashboard";
	public final static String EIAM_POLICY_DOCUMENT_RESOURCE_CLASS = "Document";
	public static final String identityPrefix = "dug:ca_catalog_";
	/**
	 * Cache of role to short prefix, filled only by getRolePrefix and kept for the life of the
	 * class; nothing shown removes entries.
	 */
	private static Map<String, String> role_prefix_map = new ConcurrentHashMap<String, String>();
	
	/**
	 * Returns null for null data; otherwise drops a leading "usm_" once, e.g. class
	 * "usm_report_data", id "7" gives "report_data__7".
	 */
	public static String constructResourceName( IDataObject data) {
		String resourceName = null;
		if (data != null){
			resourceName = data.getDataClass() + "__" + data.getDataID();
			if(resourceName.startsWith("usm_")) {
				resourceName = resourceName.substring(4);
			}
		}
		return resourceName;
	}
	
	/**
	 * Policy names need to have the "ACL_" prefix and the "_<resource>s" suffix.
	 * This method converts an acl id to the needed name format for policies.
	 * @param aclId
	 * @param resourceClassName
	 * @return
	 */
	public static String convertAclIdToPolicyName(String aclId, String resourceClassName) {
		// Prefix and suffix are each added only when absent, so aclId "Admins" with class "Report"
		// gives "ACL_Admins_Reports", and "ACL_Admins_Reports" comes back unchanged; aclId must
		// not be null.
		String retVal = aclId;
		String prefix = null;
		
		//Get the "ACL_" prefix.
		prefix = EIAM_POLICY_NAME_NEW_PREFIX;
		if (!aclId.startsWith(prefix))
			retVal = prefix + aclId;
		
		//Get the "<resource>s" suffix.
		if (!retVal.endsWith("_" + resourceClassName + "s"))
			retVal += "_" + resourceClassName + "s";
		
		return retVal;
	}
	
	public static String getResourcePrefix(IDataObject data) {
		// Unlike constructResourceName, this keeps any "usm_" prefix on the data class.
		return data.getDataClass() + "__" + data.getDataID();
	}
	
	/**
	 * A null input yields an empty Vector; order of the kept entries follows the input.
	 */
	public static Vector<String> getIdentityList(Vector<String> appGroups) {
		if (appGroups == null)
			return new Vector<String>();
		Vector<String> groups = new Vector<String>(appGroups.size());
		// Keeps only non-empty entries starting with "ug:" or "gug:" that have text after the
		// prefix, so "ug:" alone and "dug:x" are dropped.
		for (String appGroup : appGroups)
			if (!Util.isEmpty(appGroup))
				if ((appGroup.startsWith("ug:") && 
					(appGroup.length()> "ug:".length())) || //do not allow just "ug:" without the user ID for example to get to EIAM
					((appGroup.startsWith("gug:")) && 
					(appGroup.length()> "gug:".length())))
						groups.add(appGroup);
		return groups;
	}	
	
	public static String getRoleIdentity(String role) {
		// Roles already in identity form are returned as is; e.g. "admin" becomes
		// "dug:ca_catalog_admin".
		return (role.startsWith(identityPrefix) || role.startsWith("ug:") || role.startsWith("gug:")) ? role : identityPrefix + role ;
	}	
	
	public static boolean IsIdentityTheRole( String identity ) {
		// Matches the prefix anywhere in the string, not only at its start.
		return ( identity.indexOf( identityPrefix ) > -1 );
	}

	public static String extractRole( String identity ){
		// Strips a fixed number of leading characters, so the identity is expected to begin with
		// identityPrefix.
		return identity.substring( identityPrefix.length() );
	}
	
	public static String convertPolicyNameToAclId(String polName) {
		String tmpStr = polName;
		String prefix = null;
		
		prefix = EIAM_POLICY_NAME_NEW_PREFIX;
		// Cuts at the first "ACL_" found anywhere and keeps any suffix, e.g. "ACL_Admins_Reports"
		// gives "Admins_Reports".
		int nameStartPos = tmpStr.indexOf(prefix);
		if(nameStartPos != -1) {			
			tmpStr = tmpStr.substring(nameStartPos+prefix.length(), tmpStr.length());			
		}
		return tmpStr;
	}

	public static String getResourceClassName(String iDataobjectName) {
		String resourceClass = iDataobjectName;
		
		// Names matching none of the branches are returned as given, e.g. "usm_foo" stays
		// "usm_foo".
		if ("usm_guinode".equals(iDataobjectName) || "usm_webservice".equals(iDataobjectName))
			resourceClass = EIAM_POLICY_GUINODE_RESOURCE_CLASS;
		else if("usm_launchpad".equals(iDataobjectName))
			resourceClass = EIAM_POLICY_LAUNCHPAD_RESOURCE_CLASS;
		else if(iDataobjectName.startsWith("usm_offering"))
			resourceClass = EIAM_POLICY_OFFERING_RESOURCE_CLASS;
		else if(iDataobjectName.startsWith("usm_report"))
			resourceClass = EIAM_POLICY_REPORT_RESOURCE_CLASS;
		else if("usm_asset".equals(iDataobjectName))
			resourceClass = EIAM_POLICY_DOCUMENT_RESOURCE_CLASS;
		else if("usm_portal_template".equals(iDataobjectName))
			resourceClass = EIAM_POLICY_DASHBOARD_RESOURCE_CLASS;
		
		return resourceClass;
	}

	/**
	 * A cached prefix is returned directly; otherwise the new prefix is one character longer than
	 * the longest common start with any cached role, capped at the role's length, and is then
	 * cached.
	 */
	public static String getRolePrefix(String role){
		String prefix = role_prefix_map.get(role);
		if(prefix==null||prefix.length()==0){
			// With an empty cache max_prefix stays 1, so the first role "admin" gets "a".
			int prefix_length = 1, max_prefix = 1; 
			if(!role_prefix_map.keySet().isEmpty()){
				Iterator<String> keys = role_prefix_map.keySet().iterator();
				
				while(keys.hasNext()){
					String key = keys.next();
					// mapping existing
					prefix_length = 1;
					// calculate the common part
					while(prefix_length <= key.length() && prefix_length <= role.length() &&
							key.substring(0, prefix_length).equals(role.substring(0, prefix_length))){
						prefix_length++;
					}
					// re-set the value
					if(prefix_length <= key.length() && prefix_length <= role.length() &&
							key.substring(0, prefix_length).equals(role.substring(0, prefix_length)))
						prefix_length++;
					if(max_prefix < prefix_length)
						max_prefix = Math.min(prefix_length, role.length());		
				}
			}
			// set max mapping
			role_prefix_map.put(role, role.substring(0, max_prefix));
			prefix = role.substring(0, max_prefix);
		}
		return prefix;
	}
	
	/**
	 * Returns null for any class not listed, including raw data class names; each call builds new
	 * arrays, so callers may change the result.
	 */
	public static String[] getResourceActions(String resourceClassName){
		String[] actions = null;
		String[] dashBoardActions = new String[]{"create", "read", "modify", "delete"};
		String[] documentActions = new String[]{"create", "modify", "read", "delete"};
		String[] guinodeActions = new String[]{"read"};
		String[] launchpadActions = new String[]{"read"};
		String[] reportActions = new String[]{"list", "modify", "execute"};
		String[] offeringActions = new String[]{"list"};

		if (EIAM_POLICY_DASHBOARD_RESOURCE_CLASS.equals(resourceClassName))
			actions = dashBoardActions;
		else if (EIAM_POLICY_DOCUMENT_RESOURCE_CLASS.equals(resourceClassName))
			actions = documentActions;
		else if (EIAM_POLICY_GUINODE_RESOURCE_CLASS.equals(resourceClassName))
			actions = guinodeActions;
		else if (EIAM_POLICY_LAUNCHPAD_RESOURCE_CLASS.equals(resourceClassName))
			actions = launchpadActions;
		else if (EIAM_POLICY_REPORT_RESOURCE_CLASS.equals(resourceClassName))
			actions = reportActions;
		else if(EIAM_POLICY_OFFERING_RESOURCE_CLASS.equals(resourceClassName))
			actions = offeringActions;

		return actions;
	}
}
