/*
 * Reads the usm_acl and usm_security tables and writes two Safex XML scripts from them: one that
 * registers the USM_Resource class and adds or modifies one policy per ACL, and one that removes
 * those same policies. fetch_UsmAcl maps each acl_id to its column values, and fetch_UsmSecutiry
 * maps each acl_id to the resource names attached to it. printAllPolicies joins the two maps by
 * acl_id and fetches both tables afresh on each call, so createSafexXML reads the database once
 * per output file. main fetches the tables a further time, only to log their contents, before
 * writing the files.
 */
package com.ca.usm.user.security;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConvertSecurityUtil_DB2EiamSafex
{
    private final static Log   log                = LogFactory.getLog(ConvertSecurityUtil_DB2EiamSafex.class);
    /**
     * Prepended to each acl_id to form the policy name, e.g. acl "admin" becomes policy
     * "ACL_admin".
     */
    private static final String EIAM_POLICY_NAME_PREFIX = "ACL_";
    /**
     * ACL ids starting with this prefix produce policies written with Disabled set to True.
     */
    private static final String EIAM_SPECIAL_GROUP_PREFIX = "sp-";
    /**
     * The one acl id, compared ignoring case, whose policy gets no guard resource.
     */
    private static final String EIAM_POL_SPECIAL_ACL_ALL = "all";
    /**
     * Prefixed to the policy name to form a per-policy guard resource, e.g.
     * "_preventWildcardMatch__ACL_admin".
     */
    private static final String EIAM_POL_PREVENT_WILDCARD_MATCH_RESOURCE_PREFIX = "_preventWildcardMatch__";
    /**
     * Both writers are opened by createSafexXML and closed in its finally block.
     */
    private PrintWriter m_creationPW = null;
    private PrintWriter m_destroyPW = null;
    
    /**
     * Opens the root Safex element; each script must end with printFooter so the Attach is matched
     * by a Detach.
     */
    void printHeader(PrintWriter out)
    {
    	out.println("<Safex>");
    	out.println("\t<Attach label=\"USM\"/>");
    } 

    void printFooter(PrintWriter out)
    {
    	out.println("\t<Detach/>");
    	out.println("</Safex>");
    } 
    
    /**
     * Declares the resource class with seven actions and the domainName and roles attributes; the
     * roles attribute is what each policy's Filter tests. Only the creation script writes it.
     */
    void printResourceClassDefn(PrintWriter out)
    {
    	out.println("\t<!-- Add new resource class -->");
    	out.println("\t<ReRegister>");
    	out.println("\t\t<ApplicationInstance name=\"CA Service Delivery\" label=\"USM\">");
    	out.println("\t\t\t<ResourceClass name=\"USM_Resource\">");
    	out.println("\t\t\t\t<Name>USM_Resource</Name>");
    	out.println("\t\t\t\t<BestMatchEvaluation>true</BestMatchEvaluation>");
    	out.println("\t\t\t\t<Action>create</Action>");
    	out.println("\t\t\t\t<Action>delete</Action>");
    	out.println("\t\t\t\t<Action>execute</Action>");
    	out.println("\t\t\t\t<Action>list</Action>");
    	out.println("\t\t\t\t<Action>mod</Action>");
    	out.println("\t\t\t\t<Action>modify</Action>");
    	out.println("\t\t\t\t<Action>read</Action>");
    	out.println("\t\t\t\t<NamedAttr>domainName</NamedAttr>");
    	out.println("\t\t\t\t<NamedAttr>roles</NamedAttr>");
    	out.println("\t\t\t</ResourceClass>");
    	out.println("\t\t</ApplicationInstance>");
    	out.println("\t</ReRegister>");
    } 
    
    /**
     * Writes outFileName_Create.xml and outFileName_Destroy.xml with auto-flushing writers. An
     * IOException is printed and rethrown unchecked; the finally block closes whichever writers
     * were opened, so the create file is closed even if the destroy file cannot be opened.
     */
    public void createSafexXML(String outFileName)
    {
    	try
    	{
    		// E.g. base name "c:/EIAMPolicies" gives "c:/EIAMPolicies_Create.xml".
    		m_creationPW = new PrintWriter(new BufferedWriter(new FileWriter(outFileName+"_Create.xml")), true);
    		m_destroyPW = new PrintWriter(new BufferedWriter(new FileWriter(outFileName+"_Destroy.xml")), true);
    		
    		printHeader(m_creationPW);
    		printResourceClassDefn(m_creationPW);
    		printAllPolicies(m_creationPW, true);
    		printFooter(m_creationPW);
    		
    		printHeader(m_destroyPW);
    		printAllPolicies(m_destroyPW, false);
    		printFooter(m_destroyPW);
    		
    	} catch (IOException ioex)
    	{
    		ioex.printStackTrace();
    		throw new RuntimeException(ioex);
    	} finally
    	{
    		if (m_creationPW != null)
    			m_creationPW.close();
    		if (m_destroyPW != null)
    			m_destroyPW.close();
    	}
    }    
    
    /**
     * Groups usm_security rows by acl_id, building each resource name as object_type + "__" +
     * object_id, e.g. type "service" and id "42" give "service__42". Lists keep the query order,
     * and an ACL with no rows gets no key. On any exception it rolls back, frees the connection
     * and rethrows unchecked.
     */
    public Map<String, List> fetch_UsmSecutiry() {
    	CommonDB db = null;
    	Map<String, List> aclTree = new HashMap<String, List>();
    	
        try
        {
            db = CommonDB.getDB();
            Iterator securityItr = db.executeQuery("select distinct * from usm_security order by acl_id, object_type, object_id");
            // The commit comes after the query runs and before the rows are walked.
            db.commit();
            int count = 0;
            while (securityItr.hasNext())
            {
            	DBObject securityObj = (DBObject) securityItr.next();
            	count++;
            	String object_id = securityObj.getString("object_id");
            	String object_type = securityObj.getString("object_type");
            	String resourceName = object_type + "__"+object_id;
            	String acl_id = securityObj.getString("acl_id");
            	
            	
            	// The first row seen for an acl_id creates its list; later rows append to it.
            	List<String> resources = aclTree.get(acl_id);
            	if (resources == null){
            		resources = new ArrayList<String>();
            		resources.add(resourceName);
            		aclTree.put(acl_id, resources);
            	} else{
            		resources.add(resourceName);
            	}
            	         	
            }
            log.debug("usm_security entries count = "+count);    
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (db != null)
                db.rollback();
            CommonDB.freeDB();
            throw new RuntimeException(e);
        }
        
    	return aclTree;
    }    
    
    /**
     * Builds one property map per usm_acl row, keyed by acl_id, with every field stored as a
     * string except roles. If two rows share an acl_id, the later row replaces the earlier one.
     */
    public Map<String, Map<String, Object>> fetch_UsmAcl() {
    	CommonDB db = null;
    	Map<String, Map<String, Object>> aclTree = new HashMap<String, Map<String, Object>>();
    	
        try
        {
            db = CommonDB.getDB();
            Iterator aclItr = db.queryObjects("usm_acl","*");
            db.commit();
            int count = 0;
            while (aclItr.hasNext())
            {
            	DBObject aclObj = (DBObject) aclItr.next();
            	count++;
            	String acl_id = aclObj.getString("acl_id");
            	
            	Map<String, Object> prop = new HashMap<String, Object>();
            	
            	Iterator fieldsItr = aclObj.fields();
            	while (fieldsItr.hasNext()) {
            		String fieldName = (String)fieldsItr.next();
					// Roles are split on commas with no trimming, e.g. "admin,user" gives
					// ["admin","user"] and "a, b" gives ["a"," b"]. A blank or whitespace-only
					// value gives an empty array.
					if (fieldName.equals("roles")) {
						String[] rolesArr = new String[0];
						String rolesStr = aclObj.getString(fieldName);
						if (rolesStr.trim().length() > 0)
							rolesArr = rolesStr.split(",");
						prop.put(fieldName, rolesArr);
					} else
						prop.put(fieldName, aclObj.getString(fieldName));
            	}       

            	aclTree.put(acl_id, prop);
            }
            log.debug("acl entries count = "+count);    
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (db != null)
                db.rollback();
            CommonDB.freeDB();
            throw new RuntimeException(e);
        }
        
    	return aclTree;
    } 
    
    /**
     * With creationScript true, each policy is written in full inside AddOrModify; with false,
     * only its name is written inside Remove. The keys pass through a TreeSet, so both scripts
     * list the policies in the same sorted order.
     */
    public void printAllPolicies(PrintWriter out, boolean creationScript) {
        Map aclMap = fetch_UsmAcl();
        Map securityMap = fetch_UsmSecutiry();
        Set keys = aclMap.keySet(); 
        Set sortedAclKeys = new TreeSet(keys); 
        // Remove is written even when there are no ACLs, while AddOrModify is written only when at
        // least one exists.
        if (!creationScript)
        {
        	out.println("\t<Remove>");
        }
        else
        {
            if (sortedAclKeys.size()>0)
            {
            	out.println("\t<AddOrModify>");
            }        	
        }

    	// gets each individual entry
        Iterator aclKeysItr = sortedAclKeys.iterator();
        while (aclKeysItr.hasNext()){
        	String curAclKey = (String)aclKeysItr.next();
	        Map curAclEntry = (Map) aclMap.get(curAclKey);
	        String fullPolicyName = EIAM_POLICY_NAME_PREFIX+curAclKey;
	        // For the destroy script, a self-closing element naming the folder and policy is
	        // enough to remove it.
	        if (!creationScript)
	        {
	        	out.println("\t\t<Policy folder=\"/default/Policies\" name=\""+fullPolicyName+"\"/>");
	            continue;
	        }
	        else
	        {
	        	out.println("\t\t<Policy folder=\"/default/Policies\" name=\""+fullPolicyName+"\">");	        	
	        	out.println("\t\t\t<Description>Policy for acl: " + fullPolicyName + "</Description>");
	        	out.println("\t\t\t<ResourceClassName>USM_Resource</ResourceClassName>");
	        	// Only ids starting with "sp-" are disabled; every other policy is enabled.
	        	if (!curAclKey.startsWith(EIAM_SPECIAL_GROUP_PREFIX))
	        		out.println("\t\t\t<Disabled>False</Disabled>");
	        	else
	        		out.println("\t\t\t<Disabled>True</Disabled>");		
	        	// Only the special acl "none" is written as an explicit-deny policy.
	        	if (curAclKey.equals("none"))
	        		out.println("\t\t\t<ExplicitDeny>True</ExplicitDeny>");
	        	else
	        		out.println("\t\t\t<ExplicitDeny>False</ExplicitDeny>");
				// An action is granted only when its permit column holds exactly "1". Each of the
				// seven columns must be present, because equals is called on the fetched value.
				if ( ((String)curAclEntry.get("create_permit")).equals("1"))
		        	out.println("\t\t\t<Action>create</Action>");
				if ( ((String)curAclEntry.get("delete_permit")).equals("1"))
		        	out.println("\t\t\t<Action>delete</Action>");
				if ( ((String)curAclEntry.get("execute_permit")).equals("1"))
		        	out.println("\t\t\t<Action>execute</Action>");
				if ( ((String)curAclEntry.get("list_permit")).equals("1"))
		        	out.println("\t\t\t<Action>list</Action>");
				if ( ((String)curAclEntry.get("mod_permit")).equals("1"))
		        	out.println("\t\t\t<Action>mod</Action>");
				if ( ((String)curAclEntry.get("modify_permit")).equals("1"))
		        	out.println("\t\t\t<Action>modify</Action>");
				if ( ((String)curAclEntry.get("read_permit")).equals("1"))
		        	out.println("\t\t\t<Action>read</Action>");
				
			       // This is an exact match and not a prefix test: "All" gets no guard resource,
			       // but "allUsers" does.
			       if (!curAclKey.equalsIgnoreCase(EIAM_POL_SPECIAL_ACL_ALL)){  // note not starting scenario!!!
			    	   out.println("\t\t\t<Resource>"+EIAM_POL_PREVENT_WILDCARD_MATCH_RESOURCE_PREFIX+fullPolicyName+"</Resource>");
			       }
			       
			       // An ACL with no usm_security rows ends up with only its guard resource, or
			       // with no resources at all if it is "all".
			       List curResources = (List) securityMap.get(curAclKey);
			       if (curResources!=null){
				       int curResourcesCnt = curResources.size();
				       log.debug("acl_id = " + fullPolicyName + " , resourceCount = "+curResourcesCnt);
				       for (int m=0; m<curResourcesCnt; m++){
				      	 out.println("\t\t\t<Resource>" + (String) curResources.get(m) + "</Resource>");
				       }
			       }
	 
				   // The Filter is written only when roles is non-empty, e.g. ["admin","user"]
				   // gives val="val:admin,user".
				   String curRole, rolesArr[] = (String[]) curAclEntry.get("roles");
				   if (rolesArr.length>0)
					   out.print("\t\t\t<Filter logic=\"nologic\" lparens=\"0\" col=\"name:roles\" optype=\"STRING\" oper=\"WITHINSET\" val=\"val:");
			       for (int m=0; m<rolesArr.length; m++) {
			    	   curRole = rolesArr[m];
			       	   if (curRole != null) {
			       		   // The separator goes before every role after the first, so the list
			       		   // never starts with a comma.
			       		   if (m > 0) out.print(",");
			       		   out.print(curRole);
			       	   }
			       } 
			       if (rolesArr.length > 0)
			    	   out.println("\" rparens=\"0\"/>");
				
				out.println("\t\t</Policy>");
	        }
        }

        if (!creationScript)
        {
        	out.println("\t</Remove>");
        }
        else
        {
            if (sortedAclKeys.size()>0)
            {
            	out.println("\t</AddOrModify>");
            }        	        	
        }        
    }
    
    /**
     * The usage text is logged at debug level, so it appears only if that level is enabled.
     */
    public static void usage() {
    	log.debug("java SecurityExportUtil <targetSafexFullPathBaseFilename>");
    	log.debug("E.g., if <targetSafexFullPathBaseFilename>=c:/EIAMPolicies");
    	log.debug("      This tool will generate the following two files: ");
    	log.debug("          c:/EIAMPolicies_Create.xml");
    	log.debug("          c:/EIAMPolicies_Destroy.xml");
    }


    /**
     * Exits with status 1 unless exactly one argument is given. It then logs both maps and writes
     * the two files, and exits with status 0.
     */
    public static void main(String args[])
    {
    	if (args.length != 1){
    		usage();
    		System.exit(1);
    	}
    			
    	ConvertSecurityUtil_DB2EiamSafex secExpObj = new ConvertSecurityUtil_DB2EiamSafex();
    	Map<String, Map<String, Object>> aclEnt_Map = secExpObj.fetch_UsmAcl();
    	Map<String, List> security_Map = secExpObj.fetch_UsmSecutiry();

    	log.debug("usm_acl Map:");
    	Iterator<String> i = aclEnt_Map.keySet().iterator(); 
        while (i.hasNext()) 
        { 
           String key = i.next(); 
           log.debug("acl_id = " + key); 
           log.debug("    "+ aclEnt_Map.get(key)); 
        } 
        
    	log.debug("usm_security Map:");
        Set keys = security_Map.keySet(); 
        Set sortedKeys = new TreeSet(keys); 
  
        // gets each individual entry 
        Iterator keysItr = sortedKeys.iterator();
        while (keysItr.hasNext()){
        	String curKey = (String)keysItr.next();
	        List res = security_Map.get(curKey); 
	        log.debug("acl_Id = " + curKey+", resources count = "+res.size()); 
	        // Sorts main's own lists in place only for logging; printAllPolicies fetches its own
	        // maps, so file order still follows the query.
	        Collections.sort(res);
	        
	        Iterator resItr = res.iterator();
	        while (resItr.hasNext()){
	        	log.debug("    "+ (String) resItr.next()); 
	        }
        }
        String targetSafexBaseFilename = args[0];
        secExpObj.createSafexXML(targetSafexBaseFilename);

        System.exit(0);
    }
}
