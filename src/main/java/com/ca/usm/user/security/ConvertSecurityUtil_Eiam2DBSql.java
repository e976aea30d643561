package com.ca.usm.user.security;

import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeException;
import com.ca.eiam.SafeFilter;
import com.ca.eiam.SafePolicy;
import com.ca.usm.user.security.authentication.EiamAuthHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One-time tool that reads the ACL policies from EIAM and generates the
 * usm_acl and usm_security insert scripts from them.
 * 
 * The generated file names are: add_usm_acl.sql, add_usm_security.sql
 */
public class ConvertSecurityUtil_Eiam2DBSql {

	private final static Log log = LogFactory.getLog( ConvertSecurityUtil_Eiam2DBSql.class );
	
	private final static String EIAM_POLICY_NAME_NEW_PREFIX = "ACL_";
	private final static String EIAM_POL_PREVENT_WILDCARD_MATCH_RESOURCE_PREFIX = "_preventWildcardMatch__";
	
	/*
	 *  Actions
	 */
	public final static String FLD_CREATE_PERMIT = "create";
	public final static String FLD_DELETE_PERMIT = "delete";
	public final static String FLD_MODIFY_PERMIT = "modify";
	public final static String FLD_EXECUTE_PERMIT = "execute";
	public final static String FLD_READ_PERMIT = "read";
	public final static String FLD_MOD_PERMIT = "mod";
	public final static String FLD_LIST_PERMIT = "list";
	
	/*
	 * usm_acl and usm_security - DB table name
	 */
	public final static String TBL_NAME_ACL = "usm_acl";
	public final static String TBL_NAME_SECURITY = "usm_security";
	
	/*
	 * usm_acl - DB column name
	 */
	public final static String FLD_DOMAIN = "domainName";
	public final static String FLD_ACL_ID = "acl_id";
	public final static String FLD_DESCRIPTION = "description";

	/*
	 * usm_acl - DB column name - migration only
	 */
	public final static String FLD_ROLES = "roles";
	
	/*
	 * Name of the special ACL that applies to all resources
	 */
	private final static String EIAM_POL_SPECIAL_ACL_ALL = "all";
	
	/*
	 * Resource types whose usm_security entries require an owner check
	 */
	private static List<String> ownerCheckList = new LinkedList<String>();
	
	static {
		populateOwnerCheckList();		
	}
	
	private static void populateOwnerCheckList() {
		ownerCheckList.add("usm_report_data");
		ownerCheckList.add("usm_report_dataview");
		ownerCheckList.add("usm_report_layout");
	}
	
	/**
	 * @param outFolder All the usm_acl and usm_security files are saved under this folder
	 * @param aclEnt_Map
	 * @param security_Map
	 */
	public static void createDBSQL(String outFolder, Map<String,String> aclEnt_Map, Map<String,Set<String>> security_Map ) {
		
		PrintWriter aclInsertPW = null;
		PrintWriter securityInsertPW = null;
		try {
			// Each file is opened with FileWriter, which replaces any existing file of that name,
			// and the target folder must already exist. Autoflush is on, so each println reaches
			// the file as it is written. An IOException is printed and rethrown unchecked, and the
			// files are then left as far as they got.
			aclInsertPW = new PrintWriter(new BufferedWriter(new FileWriter(outFolder + File.separator + "add_" + TBL_NAME_ACL + ".sql")),true); 
			securityInsertPW = new PrintWriter(new BufferedWriter(new FileWriter(outFolder + File.separator + "add_" + TBL_NAME_SECURITY + ".sql")),true);
			
			// Both files are opened before anything is printed, so a failure while opening either
			// one means no statements are written.
			printAclType(aclInsertPW, aclEnt_Map, true);
			printResource2Acl(securityInsertPW, security_Map, true);
		} catch (IOException ioex) {
			ioex.printStackTrace();
			throw new RuntimeException(ioex);
		} finally {
			if (aclInsertPW != null) aclInsertPW.close();
			if (securityInsertPW != null) securityInsertPW.close();
		}
	}
	
	/**
	 * Drops everything up to and including the first "ACL_", wherever it occurs. For example,
	 * "ACL_Admins_Reports" gives "Admins_Reports" and "MyACL_x" gives "x". A name without "ACL_"
	 * is returned unchanged.
	 */
	private static String convertPolicyNameToAclId(String polName) {
		String tmpStr = polName;
		String prefix = null;
		
		prefix = EIAM_POLICY_NAME_NEW_PREFIX;
		int nameStartPos = tmpStr.indexOf(prefix);
		if(nameStartPos != -1) {			
			tmpStr = tmpStr.substring(nameStartPos+prefix.length(), tmpStr.length());			
		}		
		return tmpStr;
	}

	/**
	 * Removes everything up to and including the first ':'.
	 */
	private static String stripEiamFilterPrepend(String str) {
		// For example, "name:roles" gives "roles" and "a:b:c" gives "b:c". A string without ':' is
		// returned unchanged.
		String tmpStr = str;
		int nameStartPos = tmpStr.indexOf(":");
		if(nameStartPos != -1) {			
			tmpStr = tmpStr.substring(nameStartPos+1, tmpStr.length());			
		}		
		return tmpStr;
	}	

	/**
	 * Doubles single quotes so the value can be placed inside a SQL string literal.
	 */
	private static String escapeSqlLiteral(String value) {
		// For example, O'Brien becomes O''Brien. Null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	/*
	 *  Return:
	 *      1) aclDefnMap
	 *         key: acl id - the policy name without the "ACL_" prefix
	 *         value:  the usm_acl insert statement
	 *      2) resource2AclMap
	 *         key: resourceName	==> e.g.,  Guinode__All
	 *         value: Set of acl ids
	 */
	@SuppressWarnings({ "rawtypes", "unchecked"}) //EIAM API
	private static void fetch_EiamAclPolicies(Map<String,String> aclDefnMap, Map<String,Set<String>> resource2AclMap) throws Exception {
		// Both maps are filled in place and belong to the caller. A SafeException is logged and
		// rethrown, so the maps keep whatever was added before it. Any other Exception, such as a
		// bad filter format or a duplicate id, also reaches the caller.
		if (aclDefnMap == null || resource2AclMap == null) throw new IllegalArgumentException("aclDefnMap or resource2AclMap cannot be null");
		try {
			/*
			 *  Search policies with cn matching "ACL_*"
			 */
			List<SafeFilter> polSearchFilterQ = new ArrayList<SafeFilter>();
			// The trailing "*" selects every policy whose cn starts with "ACL_".
			SafeFilter filter1 = new SafeFilter(1, 1, "cn", 1, 7, EIAM_POLICY_NAME_NEW_PREFIX+"*", 1);
			polSearchFilterQ.add(filter1);
			
			SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();
			List policyList = sc.searchPolicies(polSearchFilterQ);
			log.debug("retrieveAclPolicies - policy  Q size = " + policyList.size());			
			for(int m=0; m<policyList.size(); m++) {
				SafePolicy curPol = (SafePolicy) policyList.get(m);
				String curPolName = curPol.getName();
				String curPolPath = curPol.getPath();
				log.debug("retrieveAclPolicies - Policy name: ["+curPolName+"], Policy path: [" + curPolPath + "]");				
				
				// (a) Skip specials
				if(curPolName.startsWith(EIAM_POL_PREVENT_WILDCARD_MATCH_RESOURCE_PREFIX)) continue;				
				// Both special names get no usm_acl row and add nothing to resource2AclMap.
				if(curPolName.equals(EIAM_POLICY_NAME_NEW_PREFIX + EIAM_POL_SPECIAL_ACL_ALL)) {
					log.debug("Skip 'all'. It's the same as not specifying any entry in usm_security ["+curPolPath+"]");
					continue;
				}
				
				// (b) Skip unsupported and disabled policies
				if(curPol.isExplicitDeny() == true) 	log.debug("explicit denied rule found - deprecated, Policy path: [" + curPolPath + "]");
				
				// Disabled and pre-deployment policies produce neither a usm_acl row nor
				// usm_security rows.
				if(curPol.isDisabled() == true) {
					log.debug("retrieveAclPolicies - Policy path: ["+curPolPath+"] - currently disabled");
					continue;					
				} 
				
				// A pre-deployment policy is in invalid state and needs to be skipped
				if(curPol.isPreDeployment() == true) {
					log.debug("retrieveAclPolicies - Policy path: ["+curPolPath+"] - currently setToPreDeployment");
					continue;
				}
				
				// (c) Fetch info
				String aclId;
                // Stays "" when the policy has no domain filter.
                String domain = ""; 
				
				// acl_id: usm_acl.acl_id <==> Policy name without the "ACL_" prefix
				aclId=convertPolicyNameToAclId(curPolName);
				
				// description: usm_acl.description  <==> NOT allowed to be null  <==> Policy's description
				String description = "";
				
				// roles: usm_acl.roles <==> Policy's filter 'roles'
				String roles = "";	
				
				// (0, 1) for False, True
				int create_permit = 0;
				int delete_permit = 0;
				int modify_permit = 0;
				int read_permit = 0;
				int execute_permit = 0;
				int mod_permit = 0;
				int list_permit = 0;
				// Always written as 0 by this tool.
				int is_system = 0;				
				
				/* 
				 * Fetch description
				 */
				if(curPol.getDescription() != null) description = curPol.getDescription();
				// Explicit-deny policies are still converted; only their description is marked.
				if(curPol.isExplicitDeny() == true && curPol.isExplicitDeny() == true) description = "**DEPRECATED-USE EXPLICIT GRANT INSTEAD** " + description;				
				
				/* 
				 * Fetch roles and domain info from filter
				 */
				List filterQ = curPol.getFilterQ();					
				int filterCount = filterQ.size();
				// At most two filters are accepted. Breaking this rule aborts the whole fetch, not
				// just this policy.
				if(filterCount > 2) {
					log.debug("retrieveAclPolicies -   filterQ.size() = " + filterCount + "; should NEVER be more than 2");
					throw new Exception("USM policy [" + curPolName + "] has wrong filter format.");
				}
				for(int fid=0; fid<filterCount; fid++) {
					SafeFilter filter = (SafeFilter) filterQ.get(fid);
					
					// Each filter column must start with "name:", and a second filter must be
					// joined with AND. Otherwise the fetch fails.
					String filterCol = filter.getCol();
					String filterVal = filter.getVal();
					/*
					 * Only NamedAttribute filter is acceptable						
					 * If col is not prefixed with "name:", fail
					 */
					if(!filterCol.startsWith("name:")) {
						log.info("retrieveAclPolicies -   filterCol is not a NamedAttribute");						
						throw new Exception("USM policy [" + curPolName + "] has wrong filter format.");
					}
					/*
					 * Check if 2nd filter's logic is AND
					 */
					if(fid > 0) {
						// Second filter, if any
						if(!filter.getLogicName().equals("AND")) {
							log.info("retrieveAclPolicies -   filterLogic for the 2nd filter must be AND");
							throw new Exception("USM policy [" + curPolName + "] has wrong filter format.");
						}
					}
					/*
					 * We only care about filter 'domain' and 'roles'
					 */
					log.debug("retrieveAclPolicies -   filter logicName [" + filter.getLogicName());
					log.debug("retrieveAclPolicies -   " + EiamAuthHelper.safeFilter2String(filter));
					
					// Column "name:roles" becomes "roles". Columns other than domain and roles are
					// ignored, and if a column repeats, the last value wins.
					filterCol = stripEiamFilterPrepend(filterCol);							
					if(filterCol.equals(FLD_DOMAIN)) {
						domain = stripEiamFilterPrepend(filterVal);
					} else if (filterCol.equals(FLD_ROLES)) {
						filterVal = stripEiamFilterPrepend(filterVal);
						// Roles are sorted so the same set gives the same string in any order. For
						// example, value "x:b,a" gives "a,b".
						String[] rolesArr = filterVal.split(",");
						List<String> sortedRolesQ = Arrays.asList(rolesArr);
						String sortedRolesStr = sortRoles( sortedRolesQ );
						// An empty result leaves roles as "".
						if(sortedRolesStr.length() > 0) {
							roles = sortedRolesStr;
						}
					}
				}
				
				/* 
				 * Fetch actions
				 */
				List actionQ = curPol.getActionQ();
				// Each known action sets its flag to 1, and unknown actions are ignored. "mod" and
				// "modify" set different columns.
				for(int act=0; act<actionQ.size(); act++) {
					String curAction = (String) actionQ.get(act);
					log.debug("retrieveAclPolicies -   action [" + curAction + "]");
					if(curAction.equals(FLD_CREATE_PERMIT)) {						
						create_permit = 1;
					} else if(curAction.equals(FLD_DELETE_PERMIT)) {
						delete_permit = 1;
					} else if(curAction.equals(FLD_EXECUTE_PERMIT)) {
						execute_permit = 1;
					} else if(curAction.equals(FLD_LIST_PERMIT)) {
						list_permit = 1;
					} else if(curAction.equals(FLD_MOD_PERMIT)) {
						mod_permit = 1;
					} else if(curAction.equals(FLD_MODIFY_PERMIT)) {
						modify_permit = 1;
					} else if(curAction.equals(FLD_READ_PERMIT)) {
						read_permit = 1;
					}
				}
				
				// Print only after done with each policy
				String sql = "insert into " + TBL_NAME_ACL + " (" + FLD_ACL_ID + ", domain, " + 
				"create_permit, delete_permit, modify_permit, read_permit, " + 
				"execute_permit, mod_permit, list_permit, is_system, " + FLD_DESCRIPTION + ", " + FLD_ROLES + ") " +
				"values ('" + escapeSqlLiteral(aclId) + "','" + escapeSqlLiteral(domain) + "',"+ create_permit + "," + delete_permit + "," + modify_permit + "," + read_permit + "," + execute_permit + "," + 
				mod_permit + "," + list_permit + "," + is_system + ",'" + escapeSqlLiteral(description) + "','" + escapeSqlLiteral(roles) + "')\\p\\g";
				
				// Two policies that strip to the same acl id stop the fetch. The first entry stays
				// in the map.
				if(aclDefnMap.get(aclId) != null) throw new Exception("Duplicate acltype definition encountered.");
				aclDefnMap.put(aclId, sql);
				
				// This map is to help generate the Resource2Acl mapping entry, 'security.dat' -> usm_security
				List resourceQ = curPol.getResourceQ();
				Iterator resItr = resourceQ.iterator();
				while(resItr.hasNext()) {
					String curResource = (String) resItr.next();					
					// A TreeSet keeps the acl ids for each resource sorted and free of duplicates,
					// so output order is stable.
					Set<String> aclSet = resource2AclMap.get(curResource);
					if(aclSet == null) {
						aclSet = new TreeSet<String>();
					}
					aclSet.add(aclId);
					resource2AclMap.put(curResource, aclSet);
				}				
			}			
		} catch (SafeException e) {
			// Policies after the failing call are missing from the maps.
			log.error("retrieveAclPolicies - Error...", e);
			throw e;
		}		
		return;
	}	

	/** 
	 * If roles has a single entry, it is returned unmodified
	 * 
	 * @param rolesList
	 * @return The roles string in format: a,b,c,d
	 */
	public static String sortRoles(List<String> rolesList) {
		// A single entry comes back as given, without trim.
		if( rolesList != null && rolesList.size() == 1 ) {
			return rolesList.get(0);
		} 
		
		// This sorts the caller's list in place. Sorting happens before trim, so leading spaces
		// affect the order.
		Collections.sort(rolesList);
			
		StringBuffer tmpRoles = new StringBuffer();
		int count = rolesList.size();		
		for(int m = 0; m < count; m++){
			String tmpRole = rolesList.get(m).trim();
			if(tmpRole.length() > 0)
				tmpRoles.append( tmpRole );
			
			// A comma goes between every pair of positions, even when an entry trimmed to nothing.
			if(m < count-1) {
				tmpRoles.append(",");
			}
		}
		return tmpRoles.toString();		
	}
	
	public static void printAclType(PrintWriter out, Map<String,String> aclEnt_Map, boolean creationScript) {
        // Every statement in the file ends with the same \p\g suffix, between this line and the
        // commit.
        out.println("set journaling\\p\\g");		
		/*
		 *  Fetch key set and sort it for cosmetic purpose.
		 */
        Set<String> keys = aclEnt_Map.keySet();
        // The HashMap's order varies, so keys are copied into a TreeSet to get deterministic
        // output.
        Set<String> sortedAclKeys = new TreeSet<String>(keys);
        Iterator<String> aclKeysItr = sortedAclKeys.iterator();
        while(aclKeysItr.hasNext()) {
        	String curAclKey = aclKeysItr.next();
        	String aclSql = aclEnt_Map.get(curAclKey);
			out.println(aclSql);
        }
        
        out.println("commit\\p\\g");            
	}
	
	public static void printResource2Acl(PrintWriter out, Map<String,Set<String>> security_Map, boolean creationScript) {
        out.println("set journaling\\p\\g");		
        
		/*
		 *  Fetch key set and sort it for cosmetic purpose.
		 */
        Set<String> keys = security_Map.keySet();
        Set<String> sortedResourceKeys = new TreeSet<String>(keys);
        Iterator<String> resourceKeysItr = sortedResourceKeys.iterator();
        while(resourceKeysItr.hasNext()) 
		{
			String curResourceKey = resourceKeysItr.next();
			
			/*
			 * ---------------------------------------------------------------------------
			 * No such entry in the security file
			 * ---------------------------------------------------------------------------
			 */
			if(curResourceKey.startsWith(EIAM_POL_PREVENT_WILDCARD_MATCH_RESOURCE_PREFIX)) continue;
			// These keys are skipped here as well as during the fetch, so files built from other
			// maps obey the same rule.
			if(curResourceKey.equals(EIAM_POLICY_NAME_NEW_PREFIX + EIAM_POL_SPECIAL_ACL_ALL)) continue;
			Set<String> aclSet = security_Map.get(curResourceKey);
			
			// Resource names have the form <resourceType>__<resourceId>
			String separator = "__";
			int separatorPos = -1;

			// The key is split at the first "__". For example, "Guinode__All" gives type "Guinode"
			// and id "All", and "a__b__c" gives "a" and "b__c". A key without "__" gets no rows.
			separatorPos = curResourceKey.indexOf(separator);
			if(separatorPos < 0) {
				log.debug("Error - wrong key format : " + curResourceKey);
				continue;
			}			
			String resourceType = curResourceKey.substring(0, separatorPos);
			String resourceId = curResourceKey.substring(separatorPos+separator.length(), curResourceKey.length());
			
			Iterator<String> aclSetItr = aclSet.iterator();
			while(aclSetItr.hasNext()) {
				// One row is written per (resource, acl id) pair. owner_check is 1 only for types
				// in ownerCheckList, which are listed with their "usm_" prefix.
				int ownerCheck = 0;
				String aclId = aclSetItr.next();		
				
				// owner_check is 1 for resource types in the owner check list
				if( ownerCheckList.contains(resourceType) ) {
					ownerCheck = 1;
				}
				
				String sql = "insert into " + TBL_NAME_SECURITY + " (object_id, object_type, owner_check, acl_id) values('"+
				escapeSqlLiteral(resourceId) + "','" + escapeSqlLiteral(resourceType) + "',"+ ownerCheck + ",'" + escapeSqlLiteral(aclId) + "')\\p\\g";
				out.println(sql);
			}			
		}	
        
        out.println("commit\\p\\g");            
	}
	
	
	/**
	 * Prints the command-line usage.
	 */
	public static void usage() {
		log.info( "java " + ConvertSecurityUtil_Eiam2DBSql.class.getName() + " <targetFolder>" );
		log.info( "E.g., if <targetFolder>=c:/temp" );
		log.info( "      This tool will generate the following 4 files: " );
		log.info( "          c:/temp/add_usm_acl.sql" );
		log.info( "          c:/temp/remove_usm_acl.sql" );
		log.info( "          c:/temp/add_usm_security.sql" );
		log.info( "          c:/temp/remove_usm_security.sql" );
	}
	
	
	/**
	 * @param args the target folder
	 */
	public static void main(String[] args) {
		// Exits with status 1 unless exactly one argument is given.
		if( args.length != 1 ) {
			usage();
			System.exit( 1 );
		}
		
		Map<String,String> aclEnt_Map = new HashMap<String,String>();
		Map<String,Set<String>> security_Map = new HashMap<String,Set<String>>();
		
		try {
			// A failed fetch prints its stack trace and exits with status 1 without writing
			// any files.
			fetch_EiamAclPolicies(aclEnt_Map, security_Map);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		String outFolder = args[0];
		createDBSQL(outFolder, aclEnt_Map, security_Map);
			
		System.exit(0);
	}
}
