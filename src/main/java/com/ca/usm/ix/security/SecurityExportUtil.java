/*
 * Exports the usm_acl and usm_security tables as two XML scripts. One script registers a resource
 * class and adds one policy per ACL, and the other removes those same policies. createSafexXML
 * opens both writers and drives each script through header, body and footer. printAllPolicies
 * builds each body by calling fetch_UsmAcl and then fetch_UsmSecutiry, which groups resource names
 * under the ACL ids read first. main parses a single base-name argument and runs the export.
 */
package com.ca.usm.ix.security;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility to export the security policies from custom security table.
 */
public class SecurityExportUtil {

	private static final Log log = LogFactory.getLog(SecurityExportUtil.class);

	/**
	 * Policy names are this prefix plus the acl_id, so acl_id "12" gives "ACL_12"; the destroy
	 * script uses the same naming to remove what the creation script added.
	 */
	private static final String EIAM_POLICY_NAME_PREFIX = "ACL_";
	/**
	 * Prefixed to each role name to form an Identity entry, so role "ops" becomes "ug:ops".
	 */
	private static final String EIAM_POL_APPUSERGROUP_PREFIX = "ug:";
	/**
	 * ACL ids starting with this prefix are written as disabled policies.
	 */
	private static final String EIAM_SPECIAL_GROUP_PREFIX = "sp-";
	/**
	 * The ACL id "none" yields an explicit-deny policy without the two fixed identities.
	 */
	private static final String EIAM_POL_SPECIAL_ACL_NONE = "none";
	/**
	 * Only the "all" ACL, compared ignoring case, is written without the wildcard-guard resource.
	 */
	private static final String EIAM_POL_SPECIAL_ACL_ALL = "all";
	/**
	 * Joined with the policy name to make a per-policy guard resource, e.g.
	 * "_preventWildcardMatch__ACL_12".
	 */
	private static final String EIAM_POL_PREVENT_WILDCARD_MATCH_RESOURCE_PREFIX = "_preventWildcardMatch__";
	
	
	/**
	 * Writers for the two output scripts; each createSafexXML call opens and closes them.
	 */
	private PrintWriter m_creationPW = null;
	private PrintWriter m_destroyPW = null;

	/**
	 * Opens the Safex document and attaches the USM label; printFooter detaches and closes it, so
	 * the two must bracket every script.
	 */
	void printHeader(PrintWriter out) {
		out.println("	<Attach label=\"USM\"/>".isEmpty() ? "" : "<Safex>");
		out.println("	<Attach label=\"USM\"/>");
	}
	
	void printFooter(PrintWriter out) {
		out.println("	<Detach/>");	
		out.println("</Safex>");
	}

	/**
	 * Registers USM_Resource with best-match evaluation and the seven actions that
	 * printAllPolicies may grant, one per *_permit column it checks; only the creation script
	 * includes this block.
	 */
	void printResourceClassDefn(PrintWriter out) {

		out.println("		<!-- Add new resource class -->");
		out.println("		<ReRegister>");
		out.println("			<ApplicationInstance name=\"CA Service Delivery\" label=\"USM\">");
		out.println("				<ResourceClass name=\"USM_Resource\">");
		out.println("					<Name>USM_Resource</Name>");
		out.println("					<BestMatchEvaluation>true</BestMatchEvaluation>" + "             ");
		out.println("					<Action>create</Action>");
		out.println("					<Action>delete</Action>");
		out.println("					<Action>execute</Action>");
		out.println("					<Action>list</Action>");
		out.println("					<Action>mod</Action>");
		out.println("					<Action>modify</Action>");
		out.println("					<Action>read</Action>");
		out.println("					<NamedAttr>domainName</NamedAttr>");
		out.println("				</ResourceClass>");
		out.println("			</ApplicationInstance>");
		out.println("		</ReRegister>");

	}

	/**
	 * Writes <base>_Create.xml and <base>_Destroy.xml, with writers that autoflush on println.
	 * Because printAllPolicies queries the database itself, the tables are read once per script,
	 * twice per call. An IOException is printed and rethrown unchecked. The finally block closes
	 * whichever writers were opened, including the first one when the second file cannot be
	 * created.
	 */
	public void createSafexXML(String outFileName) {

		try {
			m_creationPW = new PrintWriter(new BufferedWriter(new FileWriter(outFileName + "_Create.xml")), true);
			m_destroyPW = new PrintWriter(new BufferedWriter(new FileWriter(outFileName + "_Destroy.xml")), true);

			printHeader(m_creationPW);
			printResourceClassDefn(m_creationPW);
			printAllPolicies(m_creationPW, true);
			printFooter(m_creationPW);

			
			printHeader(m_destroyPW);
			printAllPolicies(m_destroyPW, false);
			printFooter(m_destroyPW);					

		} catch (IOException ioex) {
			ioex.printStackTrace();
			throw new RuntimeException(ioex);
		} finally {
			if (m_creationPW != null) {
				m_creationPW.close();
			}
			if (m_destroyPW != null) {
				m_destroyPW.close();
			}
		}

	}

	/**
	 * Maps each acl_id to the list of resource names it covers. Every key from aclTree is seeded
	 * with null first, so an ACL without rows stays present with a null list. Rows whose acl_id is
	 * not in aclTree are added as well. On failure the transaction is rolled back, the DB released
	 * and the error rethrown unchecked.
	 */
	public Map fetch_UsmSecutiry(Map aclTree) {
		
		CommonDB db = null;		
		HashMap securityTree = new HashMap();
		
		//Insert all the acl_ids as the keys in the map
		Iterator aclTreeItr = aclTree.keySet().iterator();
		while(aclTreeItr.hasNext()) {
			securityTree.put(aclTreeItr.next(), null);	//Initialize the ACL entries
		}

		try {			
			db = CommonDB.getDB();
			String ORDER_BY = "order by acl_id, object_type, object_id";
			// The ORDER BY keeps each list sorted by object_type, then object_id, which fixes the
			// order of Resource lines in the output.
			Iterator securityItr = db.executeQuery("select distinct * from usm_security " + ORDER_BY);
			db.commit();
			int count = 0;
			while (securityItr.hasNext()) {
				DBObject securityObj = (DBObject) securityItr.next();
				count++;
				
				String object_id 	= securityObj.getString("object_id");

				String object_type 	= securityObj.getString("object_type");
				// For example, object_type "svc" with object_id "42" becomes "svc__42".
				String resourceName = object_type + "__" + object_id;
				
				String acl_id = securityObj.getString("acl_id");								
				// A null entry means either a seeded ACL meeting its first row or an unknown
				// acl_id; both get a new list.
				List resources = (List) securityTree.get(acl_id);
				if(resources == null) {
					resources = new ArrayList();
					resources.add(resourceName);
				 	securityTree.put(acl_id, resources);					
				} else {
					resources.add(resourceName);
				}				
			}
			log.debug("usm_security entries count = " + count);
		} catch (Exception e) {
			log.error("Exceptione while fetching from usm_security", e);
			if (db != null) {
				db.rollback();
			}
			CommonDB.freeDB();
			throw new RuntimeException(e);
		}		
		return securityTree;
	}
	
	
	/**
	 * Reads all usm_acl entries, keyed by acl_id.
	 */
	public Map fetch_UsmAcl() {
		
		CommonDB db = null;
		HashMap aclTree = new HashMap();
		
		try {
			db = CommonDB.getDB();
			Iterator aclItr = db.queryObjects("usm_acl", "*");
			db.commit();
			int count = 0;
			
			while (aclItr.hasNext()) {
				DBObject aclObj = (DBObject) aclItr.next();
				count++;
				
				String acl_id = aclObj.getString("acl_id");			
				
				//Copy the acl fields; roles are split into an array
				Map prop = new HashMap();
				// Every column is copied as a string under its own name, which is where
				// printAllPolicies later looks up the *_permit flags.
				Iterator fieldsItr = aclObj.fields();
				while(fieldsItr.hasNext()) {
					String fieldName = (String) fieldsItr.next();
					if(fieldName.equals("roles")) {
						String []rolesArr = new String[0];
						String rolesStr = aclObj.getString(fieldName);
						// A blank roles value becomes an empty array rather than one empty role.
						// Otherwise the value is split on commas without trimming, so "admin, ops"
						// gives "admin" and " ops".
						if(rolesStr.trim().length() > 0) {
							rolesArr = rolesStr.split(",");
						}							
						prop.put(fieldName, rolesArr);	
					} else {
						prop.put(fieldName, aclObj.getString(fieldName));
					}					
				}
				// A repeated acl_id replaces the map from the earlier row.
				aclTree.put(acl_id, prop);								
			}
			
			log.debug("acl entries count = " + count);
			
		} catch (Exception e) {
			log.error("Exeption while fetching USM ACLs", e);
			if (db != null) {
				db.rollback();
			}
			CommonDB.freeDB();
			throw new RuntimeException(e);
			
		}		
		
		return aclTree;
	}

	
	/**
	 * Writes the policy section of one script. For the destroy script each ACL becomes a bare
	 * Policy element inside Remove, and Remove is written even when there are no ACLs. For the
	 * creation script the AddOrModify wrapper appears only when at least one ACL exists.
	 */
	public void printAllPolicies(PrintWriter out, boolean creationScript){
		
		Map aclMap 			= fetch_UsmAcl();		
		Map securityMap 	= fetch_UsmSecutiry(aclMap); // aclMap is used in order to put individual acl entries in the map
		
		Set keys 			= aclMap.keySet();
		// TreeSet sorts acl_ids as strings, so "10" precedes "9", and both scripts list policies
		// in the same order.
		Set sortedAclKeys 	= new TreeSet(keys);				//Sort on keys
		
		
		if(!creationScript) {
			out.println("		<Remove>");
		} else {
			if (sortedAclKeys.size() > 0) {		
				out.println("		<AddOrModify>");
			}
		}
		
		int acl_id_counter = 0;			
		for (Iterator aclKeysItr = sortedAclKeys.iterator(); aclKeysItr.hasNext();) {
			
			String curAclKey 	= (String) aclKeysItr.next();
			Map curAclEntry		= (Map) aclMap.get(curAclKey);
			String fullPolicyName = EIAM_POLICY_NAME_PREFIX + curAclKey;
			
			if(!creationScript) { // while destroying remove using the following syntax
				out.println("			<Policy folder=\"/default/Policies\" name=\""+fullPolicyName+"\"/>");
				continue;
			}
			
			out.println("			<Policy folder=\"/default/Policies\" name=\""+fullPolicyName+"\">");
			out.println("				<Description>Policy for acl: "
							+ fullPolicyName + "</Description>");
			
			if(!curAclKey.startsWith(EIAM_SPECIAL_GROUP_PREFIX)) {
				out.println("				<Disabled>False</Disabled>");
			} else {
				out.println("				<Disabled>True</Disabled>");
			}
		
			// Exact, case-sensitive match on "none" sets ExplicitDeny.
			if(curAclKey.equals(EIAM_POL_SPECIAL_ACL_NONE)) {
				out.println("				<ExplicitDeny>True</ExplicitDeny>");
			} else {
				out.println("				<ExplicitDeny>False</ExplicitDeny>");
			}
			out.println("				<ResourceClassName>USM_Resource</ResourceClassName>");
			// The two fixed identities go into every policy except "none", matched ignoring case.
			if(!curAclKey.equalsIgnoreCase(EIAM_POL_SPECIAL_ACL_NONE)) {
				out.println("				<Identity>EiamAdmin</Identity>");
				out.println("				<Identity>CERT-USM</Identity>");
			}
				
			
			// roles holds an array here because fetch_UsmAcl converts that field.
			String []rolesArr = (String []) curAclEntry.get("roles");
			for (int m = 0; m < rolesArr.length; m++) {
				String curRole = rolesArr[m];
				if(curRole != null) {
					out.println("				<Identity>"+EIAM_POL_APPUSERGROUP_PREFIX+curRole+"</Identity>");
				}
			}
			
			//print the actions
			if(curAclEntry.get("create_permit").equals("1")) {
				// Each action is granted only when its permit column is exactly "1"; any other
				// value leaves it out.
				out.println("				<Action>create</Action>");
			}
			if(curAclEntry.get("delete_permit").equals("1")) {
				out.println("				<Action>delete</Action>");
			}
			if(curAclEntry.get("execute_permit").equals("1")) {
				out.println("				<Action>execute</Action>");
			}
			if(curAclEntry.get("list_permit").equals("1")) {
				out.println("				<Action>list</Action>");
			}
			if(curAclEntry.get("mod_permit").equals("1")) {
				out.println("				<Action>mod</Action>");
			}
			if(curAclEntry.get("modify_permit").equals("1")) {
				out.println("				<Action>modify</Action>");
			}
			if(curAclEntry.get("read_permit").equals("1")) {
				out.println("				<Action>read</Action>");
			}
			
			//----------------------------------------------------
			//Take care of special acl policies			
			 if(!curAclKey.equalsIgnoreCase(EIAM_POL_SPECIAL_ACL_ALL)) {
				 // Every policy except "all" gets its own guard resource ahead of its real
				 // resources.
				 String policyForSavingRevisions = EIAM_POL_PREVENT_WILDCARD_MATCH_RESOURCE_PREFIX + fullPolicyName;
				 out.println("                <Resource>" + policyForSavingRevisions + "</Resource>");
			 }			
			//----------------------------------------------------		
			 
			 List curResources = (List) securityMap.get(curAclKey);
			 // A null list means the ACL has no usm_security rows, so the policy carries only its
			 // guard resource, if any.
			 if(curResources != null) {
				int curResourcesCnt = curResources.size();
				log.debug("acl_id[" + acl_id_counter + "]= " + fullPolicyName + " , resourceCount = " + curResourcesCnt);
				
				for (int m = 0; m < curResourcesCnt; m++) {
					out.println("                <Resource>" + (String) curResources.get(m) + "</Resource>");	
				}	
				// acl_id_counter only numbers the debug log lines.
				acl_id_counter++;
			} else {
				log.debug("acl_id[" + acl_id_counter + "]= " + fullPolicyName + " , resourceCount = " + 0);
				acl_id_counter++;
			}			
			
			out.println("			</Policy>");	
		}
		
		if(!creationScript) {
			out.println("		</Remove>");
		} else {
			if (sortedAclKeys.size() > 0) {					
				out.println("		</AddOrModify>");
			}
		}
		
	}
	
	private static void usage() {
		log.debug("Usage  : java SecurityExportUtil -safexBaseName=<basename>");
		log.debug("         This will generate <basename>_Create.xml and <basename>_Destroy.xml");
		log.debug("Example: java SecurityExportUtil -safexBaseName=O:/temp/PureEIAMPolicies");
		log.debug("         This will generate O:/temp/PureEIAMPolicies_Create.xml and O:/temp/PureEIAMPolicies_Destroy.xml");
	}
	
	/**
	 * Expects one argument of the form -safexBaseName=<base>. With no arguments it exits with
	 * status 1, while a malformed or empty value logs usage and returns normally.
	 */
	public static void main(String[] args) {
		
		if(args.length == 0) {
			usage();
			System.exit(1);
		} 
		
		String targetSafexBaseFilename = "";
		if(args[0] != null && args[0].length() > 0) {
			String baseFileNameParam = "-safexBaseName=";
			if(args[0].startsWith(baseFileNameParam)) {
				// The index of "=" in the prefix plus one is the prefix length, 15, so
				// "-safexBaseName=/tmp/P" yields "/tmp/P".
				targetSafexBaseFilename = args[0].substring(baseFileNameParam.lastIndexOf("=")+1);
				
				if(targetSafexBaseFilename != null && targetSafexBaseFilename.length() > 0) {
					
					SecurityExportUtil secExpObj = new SecurityExportUtil();
					
										
					secExpObj.createSafexXML(targetSafexBaseFilename);					
	
					return;	
				}				
			} 
		}
		usage();
	}
}
