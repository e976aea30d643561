/*
 * Links billing offerings to CMDB configuration items (CIs) and serves the screens that list,
 * associate and inspect them. Public instance entry points take raw strings from the UI, parse
 * delimited lists or one-based bucket numbers, and hand off to static methods that work on the
 * billing table usm_link_offering_ci and the CMDB webservice manager. Results go back as Vectors
 * of maps: the "" key carries a tag name, ELEMENT1, ELEMENT2, ... carry rows, and a paging-count
 * table often follows. Saving associations first finds which CIs lose their last link and which
 * are new. It then calls the webservice to switch mappings and rewrites each offering's link rows
 * in one transaction.
 */
package com.ca.usm.integration.ContentEngine;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ContentEngine.BillingContentPlugin;
import com.ca.usm.billing.ContentEngine.CService;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.cmdb.CMDBCIClassNotFoundException;
import com.ca.usm.cmdb.util.CMDBUtil;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.common.Search;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.CMDBWebserviceManager;
import com.ca.usm.webservices.WebserviceException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CCMDB extends BillingContentPlugin {

	private static final Log log = LogFactory.getLog(CCMDB.class);
	
	/**
	 * Element names of the attribute pairs in webservice result documents. The i-th AttrName node
	 * is read together with the i-th AttrValue node, so the two lists must stay the same length
	 * and in step.
	 */
	private static final String ATTRIBUTE_NAME = "AttrName";
	private static final String ATTRIBUTE_VALUE = "AttrValue";
	/**
	 * Attribute names matched case-insensitively in those documents; the same strings are reused
	 * as keys in the maps returned to the UI.
	 */
	private static final String ID = "id";
	private static final String CI_NAME = "name";
	private static final String CI_INACTIVE = "delete_flag";

	
	/**
	 * Pages by an explicit start offset: the end index is start plus page size minus one, so start
	 * 20 with 10 per page asks for 20 to 29. The bucket number is passed through unchanged, and
	 * the query and search type are empty, so every CI is listed. A non-numeric argument throws
	 * NumberFormatException from Integer.parseInt.
	 */
	public Object getCIList (String dummy1, String dummy2,
			  String sBucketNum,
			  String sStart,
			  String sResultsPerPage) throws Exception {
		
		// Fetches the CI list from the CMDB webservice, starting at sStart, without any search query.
		
		log.trace("In CCMDB.getCIList...");
		
		LoggedInUser loggedInUsrObj = getUserObj();
				
		int iBucketNum   = Integer.parseInt(sBucketNum);
		int iResultsPerPage = Integer.parseInt(sResultsPerPage);
		
		int iStart = Integer.parseInt(sStart);
		int iEnd = iStart + iResultsPerPage -1;
		
		log.trace("Done CCMDB.getCIList");
		
		//Empty query and search type
		return getCIList(iStart, iEnd, iBucketNum, iResultsPerPage, "", "", loggedInUsrObj);
	}
	
	
	/**
	 * Pages by bucket rather than offset. Example: bucket "3" with size "10" becomes zero-based
	 * bucket 2, start 20 and end 29. The zero-based bucket is handed on, and the static method
	 * adds one back when it fills the Search object.
	 */
	public Object getCIList (String objTypeL, String domainID, 
			  String dummy1, 
			  String dummy2,
			  String bucketSize, String sBucketNum,
			  String searchType, String queryStr,
			  String countFlag,
			  String isMultiLevel,
			  String returnParent
	) throws NumberFormatException, Exception {
		
		log.trace("In CCMDB.getCIList...");
		
		LoggedInUser loggedInUsrObj = getUserObj();
				
		int iBucketNum   = Integer.parseInt(sBucketNum) - 1; //bucket number arrives one-based
		int iBucketSize = Integer.parseInt(bucketSize);
		
		int iStart = iBucketNum * iBucketSize;
		int iEnd = iStart + iBucketSize -1;
		
		// A query of exactly "name|", one digit and "|", with nothing after the last bar, names a
		// field and operator but no value. It is blanked, so the static method sees zero queries
		// and lists every CI; any other query is passed on as is.
		if(queryStr.matches("name\\|\\d\\|")){
			queryStr = ""; //Show All records
		}
		
		log.trace("Done CCMDB.getCIList");
		return getCIList(iStart, iEnd, iBucketNum, iBucketSize, queryStr, searchType, loggedInUsrObj);
	}
	
	public Object createCI1(String NspPath, String ObjectID) throws Exception{
		
		log.debug("getting offering: " + ObjectID);
		IDataSource db = null;
		
		Vector content = new Vector();
				
		try{
			db = BillingManager.getBillingDB(null);
			
			DBObject offrObj = (DBObject) db.getObject("usm_offering", Integer.parseInt(ObjectID));
			offrObj.setTimeZoneConversion(0);
			db.commit();
			
			Map mOffrDetails = new HashMap();
		
			Iterator iterKeys   = offrObj.fields();
			Iterator iterValues = offrObj.values();

			Object oKey, oValue;
			
			while(iterKeys.hasNext()){	
				oKey   = iterKeys.next();
				oValue = iterValues.next();
				if(oValue != null)
					mOffrDetails.put(oKey, oValue);
			}
			
			
		}catch(Exception ex){
			log.error("CSRV0015", ex);
			if(db != null)
				db.rollback();
		}
		
		
		return content;
		
	}
	
	/**
	 * Accepts a comma-separated list of offering IDs and trims and parses each token, so "12, 15"
	 * gives {12, 15}. StringTokenizer skips empty tokens, so "12,,15" gives two IDs, and
	 * countTokens sizes the array to match. A non-numeric token throws before any offering is
	 * read, and no user object is passed on.
	 */
	public Object createCI(String NspPath, String ObjectID) throws Exception{
		
		log.debug("getting offering: " + ObjectID);
		StringTokenizer st = new StringTokenizer(ObjectID, ",");
		String sOffrId ="";
		int[] iOffrIds = new int[st.countTokens()];
		int i = 0;
		
		while(st.hasMoreTokens()){
			sOffrId = st.nextToken();
			iOffrIds[i] = Integer.parseInt(sOffrId.trim());
			i++;
		}
				
		return createCI(iOffrIds, null);	
	}
	
	
	/**
	 * Parses two encoded strings and saves the associations they describe. nvPairsOffrs lists
	 * offering IDs separated by '!' and only chooses which offerings to report afterwards.
	 * nvPairCIs holds '^'-separated entries of the form offeringId:CIs, with CI IDs split on
	 * either '~' or '$'. For example "5:a~b^7:" gives {5=[a,b], 7=[]} and the CI set {a,b};
	 * offering 7, with an empty list, loses all its links when saved.
	 */
	public Object associateCISelections(String NspPath, String ObjectID, String nvPairsOffrs, String nvPairCIs) throws Exception{
		
		StringTokenizer stOffrList = new StringTokenizer(nvPairsOffrs, "!");
		List<String> lOffrIds = new ArrayList<String>();
		while(stOffrList.hasMoreTokens()){
			lOffrIds.add(stOffrList.nextToken());
		}//while ends
		
		StringTokenizer stCIAssociationList = new StringTokenizer(nvPairCIs, "^");
		// The TreeSet collapses CI IDs that appear under several offerings, so each CI is checked
		// once against the database. The per-offering lists keep duplicates, which are dropped at
		// insert time.
		Set<String> lCIIds = new TreeSet<String>();
		Map<String, ArrayList<String>> mAssociations = new HashMap<String, ArrayList<String>>();
		
		while(stCIAssociationList.hasMoreTokens()){
			
			String sOffrCIAssociation = stCIAssociationList.nextToken();
			
			// An entry with no ':' makes indexOf return -1, and substring(0, -1) then throws
			// StringIndexOutOfBoundsException, which ends the whole call before anything is saved.
			String sOffrId = sOffrCIAssociation.substring(0, sOffrCIAssociation.indexOf(":"));
			String sCIDetails = sOffrCIAssociation.substring(sOffrCIAssociation.indexOf(":")+1);
			
			StringTokenizer stCIDetails = new StringTokenizer(sCIDetails, "~$");
			
			// A second entry for an offering already seen appends its CIs to that offering's list.
			// A later entry with no CIs replaces the gathered list with an empty one, because the
			// else branch puts a fresh list.
			if(stCIDetails.hasMoreTokens()){
				
				while(stCIDetails.hasMoreTokens()){
					String sCIRecord = stCIDetails.nextToken();
					
					if(mAssociations.containsKey(sOffrId)){
						ArrayList<String> temp = mAssociations.get(sOffrId);
						temp.add(sCIRecord);
					}else{
						ArrayList<String> temp = new ArrayList<String>();
						temp.add(sCIRecord);
						mAssociations.put(sOffrId, temp);
					}
					
					lCIIds.add(sCIRecord);
				}//while ends
				
			}else
				mAssociations.put(sOffrId, new ArrayList<String>());
			
		}//while ends
		
		
		// Saving happens before the report is built, so the returned details show the links just
		// written. Exceptions from the save propagate, and then no report is returned.
		associateCISelections(lCIIds, mAssociations, getUserObj());
		
		return getCIDetails(ObjectID, lOffrIds);
		
	}
	
	
	/**
	 * Builds the same report as associateCISelections for the '!'-separated offering IDs without
	 * changing any links.
	 */
	public Object extractOfferingsDetails(String NspPath, String ObjectID, String nvPairsOffr) throws RemoteException{
		
		StringTokenizer stOffrList = new StringTokenizer(nvPairsOffr, "!");
		
		List lOffrIds = new ArrayList();
		while(stOffrList.hasMoreTokens()){
			lOffrIds.add(stOffrList.nextToken());
		}//while ends
		
		
		return getCIDetails(ObjectID, lOffrIds);
	}
	
	
	public Object getCIListForOffering(String NspPath, String ObjectID, String sOfferingID) throws Exception
	{
		return getCIListForOffering(sOfferingID);
	}
	
	/**
	 * Removes every CI in the '!'-separated sCIList from the single offering ObjectID, then
	 * returns that offering's refreshed CI list. Errors during removal are logged inside
	 * removeCIAssociationSelections, so the refreshed list is returned either way.
	 */
	public Object removeCIAssociation(String NspPath, String ObjectID, String sCIList){
		
		HashMap<String, ArrayList<String>> hAssociations = new HashMap<String, ArrayList<String>>();
		StringTokenizer stCIIDs = new StringTokenizer(sCIList, "!");
		
		ArrayList<String> alCIs = new ArrayList<String>();
		while(stCIIDs.hasMoreTokens()){
			alCIs.add(stCIIDs.nextToken());
		}
		hAssociations.put(ObjectID, alCIs);
		
		removeCIAssociationSelections(hAssociations, null);
				
		return getCIListForOffering(ObjectID);
	}
	
	
	/**
	 * Returns a one-element vector holding a hashtable tagged "info" with no data rows.
	 */
	public Object getAllOfferingsForACI(String NspPath, String ObjectID,
			String sCIList){
		
		
		log.trace("getAllOfferingsForACI... ");
		
		Vector content = new Vector();
		Hashtable info = new Hashtable();
		
		info.put("", "info");
		
		content.addElement(info);
		
		return content;
	}
	
	
	/**************************************************************************************************
	 * getOfferingDetails method is used to display the offering details that are subscribed
	 * to the specif CI.
	 **************************************************************************************************
	 */
	public Object getOfferingDetails(String dummy1,
			String dummy2,
			String uuid,
			String p_BktNum,
			String p_BktSize
			) throws Exception {
		
		LoggedInUser loggedInUsrObj = getUserObj();
		Tenant tenant = getTenantObj();
		// The offering list is limited by the parent tenant of the current tenant, while the
		// per-offering counts inside the static method use the logged-in tenant ID.
		String parentTenantId = tenant.getParentTenantID();
		return getOfferingDetails(uuid, p_BktNum, p_BktSize, parentTenantId, loggedInUsrObj);
	}


	/**************************************************************************************************
	 * getRequestDetails method is used to display the request details that are subscribed to the 
	 * speceically selected offering for a specif CI.
	 **************************************************************************************************
	 */
	public Object getRequestDetails(String dummy1,
			String dummy2,
			String uuid,
			String offeringID,
			String p_BktNum,
			String p_BktSize
			) throws Exception {
		
		LoggedInUser loggedInUsrObj = getUserObj();
		// The static overload takes the offering ID before the CI UUID, the reverse of this
		// method's parameter order; the account and BU wrappers below do the same.
		return getRequestDetails(offeringID, uuid, p_BktNum, p_BktSize, loggedInUsrObj);
	}
	
	
	
	/**************************************************************************************************
	 * getAccountDetails method is used to display accounts of request, Bu and offering details
	 * for a selected CI.
	 **************************************************************************************************
	 */
	public Object getAccountDetails(String dummy1,
			String dummy2,
			String uuid,
			String offeringID,
			String p_BktNum,
			String p_BktSize
			) throws Exception {
		
		LoggedInUser loggedInUsrObj = getUserObj();
		return getAccountDetails(offeringID, uuid, p_BktNum, p_BktSize, loggedInUsrObj);
	}
	
	
	

	/**************************************************************************************************
	 * getBUDetails method is used to display BUs of the requested offering for a 
	 * selected CI.
	 **************************************************************************************************
	 */
	public Object getBUDetails(String dummy1,
			String dummy2,
			String uuid,
			String offeringID,
			String p_BktNum,
			String p_BktSize
			) throws Exception {
		
		LoggedInUser loggedInUsrObj = getUserObj();
		return getBUDetails(offeringID, uuid, p_BktNum, p_BktSize, loggedInUsrObj);
	}
	


	public Object getCMDBURL(String dummy1, String dummy2) throws Exception{
		
		return getCMDBURL();
	}
	
	/**
	 * Method called from getUserList for the PreSearch.
	 */
	public Object preCISearch(String dummy, String Dummy, String args) throws contentAccessDeniedException {
		log.trace("In preUserSearch method");
		try {
			Vector result = new Vector();
			
			// The result holds, in order, the "cmdbci" Search, a hashtable of extra search
			// settings and, when the user has accessible roles, a map tagged usm_role that lists
			// them under role_id.
			Search s = Search.getSearch("cmdbci");
			result.add(s);
			
			Hashtable aInfo = new Hashtable();
			aInfo.put("", "AdditionalInfo");
			aInfo.put("domainid", "ca.com");
	        aInfo.put("matchedCount", "-1");
	        aInfo.put("searchtype", "standard");
	        result.add(aInfo);
	        
	        // The search's parameter names are handed over as an Iterator under return_params, so
	        // a consumer can walk them only once.
	        Iterator rParams = s.getParametersAndTypes().keySet().iterator();
	        
	        if (rParams != null) {
	            aInfo.put("return_params", rParams);
	        }
	        
	        //show only the groups that the current user has access to
	        List accessibleGrpsStrArr = getUserObj().getAccessibleRoles(getTenantObj());
	        if (accessibleGrpsStrArr.size() > 0) {
	            HashMap aGrpsHM = new HashMap();
	            aGrpsHM.put("", "usm_role");
	            Vector aGrps = new Vector();
	            for(Iterator i = accessibleGrpsStrArr.iterator(); i.hasNext(); ) {
	               aGrps.add(i.next());
	            }
	            aGrpsHM.put("role_id", aGrps);
	            result.addElement(aGrpsHM);
	        }
	        
	        
	        dbHandle().commit();
	        log.trace("Done getPreUser...");
	        return result;
		}catch(contentAccessDeniedException ax){
			throw new contentAccessDeniedException(ax.getMessage());	
		}catch(Exception ex) {
			log.error("Exception occured in getting getPreUser" + ex.getMessage(), ex);
			
			return "Error";
		}
	}
	
	/**************************************************************************************************
	 * associateCISelections method.
	 **************************************************************************************************
	 */
	public static void associateCISelections(Document listDoc) throws Exception  {
		
		// Collects offering-to-CI pairs from every <association> element and saves them with no
		// user object. Offerings repeated across elements gather all their CIs, and the CI set
		// feeds the same save path as the string entry point.
		HashMap associations = new HashMap();
		Element listRootElement = listDoc.getDocumentElement();
		
		Set sCIList = new TreeSet();
		NodeList AttrNames = listRootElement.getElementsByTagName("association");
		String offeringID = "";
		String ciUUID = "";
		
		for(int i = 0; i < AttrNames.getLength();i++){
			Node AssociationNode = AttrNames.item(i);
			
			// The offering is the node after the element's first child and the CI is the node
			// before its last child. This fits a layout with whitespace text around exactly two
			// child elements: newline, offering element, newline, CI element, newline. Markup
			// without those whitespace nodes makes other nodes be read.
			Node OfferingNode = AssociationNode.getFirstChild().getNextSibling();
			Node CINode = AssociationNode.getLastChild().getPreviousSibling();
			
			offeringID = OfferingNode.getFirstChild().getNodeValue();
			ciUUID = CINode.getFirstChild().getNodeValue();
			
			if (associations.containsKey(offeringID)) {
				ArrayList alCIs = (ArrayList)associations.get(offeringID);
				alCIs.add(ciUUID);
				
			} else {
				ArrayList alCIs = new ArrayList();
				alCIs.add(ciUUID);
				
				associations.put(offeringID, alCIs);
			}
			sCIList.add(ciUUID);
			
			System.out.println(offeringID + " ->  " + ciUUID);
		}
		
		associateCISelections(sCIList, associations, null);
	}
	
	/**
	 * Removes from ciList, in place, every CI that already has a row in usm_link_offering_ci for
	 * any offering, so only CIs the table has not linked yet remain. Example: {a, b}, where a is
	 * linked to offering 3, leaves {b}. Null or empty input returns at once. A database error is
	 * logged as a warning, and the set may be left unfiltered or partly filtered.
	 */
	public static void filterDuplicateAssociations(Set<String> ciList){
		
			if(ciList == null || ciList.isEmpty())
				return;
			
			try{
				
				IDataSource db = null;
				
				db = BillingManager.getBillingDB("");
				
		
				StringBuilder sb = new StringBuilder("select ci_uuid from usm_link_offering_ci where ci_uuid in ");
				String[] ciArray = ciList.toArray(new String[ciList.size()]);
				
				// Util.buildInQuery supplies the IN list, and the CI values are bound as UUID
				// bytes, the same form in which ci_uuid is read back below.
				sb.append(Util.buildInQuery(ciArray));
				
				byte[][] ciUuids = new byte[ciArray.length][16];
				for(int i=0; i<ciArray.length; i++){
					ciUuids[i] = Util.getUuiDBytes(ciArray[i]);
				}
				
				Iterator<IDataObject> iterCIs = db.executeQuery(sb.toString(), Arrays.asList(ciUuids));
				
				IDataObject obj = null;
				byte[] sCIId = null;
	
				while(iterCIs.hasNext()){
					
					obj = iterCIs.next();

					sCIId = (byte[]) obj.get("ci_uuid");
					// The row's bytes are turned back into text. Removal only happens when that
					// text equals the form in which the caller put the UUID into the set.
					ciList.remove(Util.convertBytesToString(sCIId));	
				}
				
				db = null;
			
			}catch (Exception ee){
				log.warn("Exception while filtering duplication associations", ee);
			}
		
		
	}
	
	

	/**
	 * For each CI, counts how many of the given offerings link it now but do not keep it in
	 * mpNewAssociations. Example: CI x linked to offerings 1 and 2, with a new map of {1=[],
	 * 2=[x]}, gives {x=1}. Offerings with no current links are skipped. On a database error the
	 * read is rolled back and the error is rethrown as a RuntimeException.
	 */
	public static Map<String, Integer> getRemovedAssociations(Map<String, ArrayList<String>> mpNewAssociations){

		log.debug("Entering  getRemovedAssociations");
		
		IDataSource db = null;
		
		Map<String, List<String>> mpExistingAssociations = new HashMap<String, List<String>>();
		Map<String, Integer> mpRemovedAssociations = new HashMap<String, Integer>();
		
		Set<String> offeringsSet = mpNewAssociations.keySet();
		
		try{
			// With no offerings there is nothing to read, and the result is an empty map.
			if(!offeringsSet.isEmpty()){
			
				db = BillingManager.getBillingDB("");
			
				//get existing CIs associated to offerings
				String[] offeringsArray = offeringsSet.toArray(new String[offeringsSet.size()]);
				StringBuilder exSql = new StringBuilder("select offering_id,ci_uuid from ");
				exSql.append("usm_link_offering_ci where offering_id in ")
						.append(Util.buildInQuery(offeringsArray));
					
				// Offering IDs are bound as strings, one per IN placeholder. The rows are then
				// grouped into a map from offering ID to its list of current CI UUID strings.
				Iterator iterOffCIs = db.executeQuery(exSql.toString(), Arrays.asList(offeringsArray));
				
				while(iterOffCIs.hasNext()){
					
					DBObject offObj =  (DBObject) iterOffCIs.next();
					
					String sOfferingId = offObj.getString("offering_id");
					
					if(mpExistingAssociations.containsKey(sOfferingId)){
						List<String> lCIList = mpExistingAssociations.get(sOfferingId);
						
						byte[] sCIId = (byte[]) offObj.get("ci_uuid");
						String sCIUUID = Util.convertBytesToString(sCIId);
						
						lCIList.add(sCIUUID);
					}else{
						List<String> lCIList = new ArrayList<String>();
						
						byte[] sCIId = (byte[]) offObj.get("ci_uuid");
						String sCIUUID = Util.convertBytesToString(sCIId);

						lCIList.add(sCIUUID);
						mpExistingAssociations.put(sOfferingId, lCIList);
					}
	
					
				}//while ends
				// The read is committed and the handle dropped before the comparison, which needs
				// only the in-memory maps.
				db.commit();
				
				db = null;
			}
		}catch(Exception e){
			if(db != null)
				db.rollback();
			
			log.error("Exception getting removed associations", e);
			throw new RuntimeException(e);
		}
		
		log.debug(mpExistingAssociations.toString());

		/*Now compare removed associations and the count to be updated*/
		Iterator<String> itrOffrIDs = offeringsSet.iterator();
		
		while(itrOffrIDs.hasNext()){
			
			String sOffrID = itrOffrIDs.next();
			List<String> alOldAssociations = mpExistingAssociations.get(sOffrID);
			List<String> alNewAssociations = mpNewAssociations.get(sOffrID);
			
			if(alOldAssociations == null)
				continue;
			
			// removeAll edits the list held in mpExistingAssociations, leaving only the CIs the
			// offering loses. An offering whose new list is null counts all its current CIs as
			// removed.
			if(alNewAssociations != null)
				alOldAssociations.removeAll(alNewAssociations);
			
			//count how many offerings each CI was removed from
			for(String oa : alOldAssociations){
				
				if(mpRemovedAssociations.containsKey(oa)){
					int count = mpRemovedAssociations.get(oa);
					count++;
					mpRemovedAssociations.put(oa, count);
				}else{
					mpRemovedAssociations.put(oa, 1);
				}
				
			}
		}
		
		log.debug(mpRemovedAssociations.toString());
		
		log.debug("Exiting  getRemovedAssociations");
		
		return mpRemovedAssociations;
	}
	

	/**
	 * Makes each offering in newAssociations link exactly the CIs in its list, replacing its
	 * previous links. Callers pass in newCIList every CI named in those lists, and the sparing
	 * step below depends on it. The steps run in this order: find CIs that lose links, keep only
	 * those losing their last link, spare any CI still in newCIList, narrow newCIList to CIs not
	 * yet linked, tell the webservice, then rewrite the rows.
	 */
	public static void associateCISelections(Set<String> newCIList, Map<String, ArrayList<String>> newAssociations, LoggedInUser usrObj) throws Exception  {
		
		IDataSource db = null;
		db = BillingManager.getBillingDB("");
		
		// An empty map returns here, after the handle is obtained but before any read or write.
		if (newAssociations.keySet().isEmpty())
			return;
		
		// Both the removal count and filterZeroAssociationCIList read the link rows as they stand
		// before the delete further down. For example, x linked to offerings 1 and 2 with new map
		// {1=[], 2=[x]} gives removed {x=1}; x has 2 current links, and 2 is greater than 1, so x
		// is dropped from the removed map.
		String sOffrID;
		
		List<String> lCIIDs = null;
		
		
		/**get CIs which have been removed ***
		if length of removed CI list is 0 && CI is not present in new CI list
		then add to removed CI list 
		*/
		Map<String, Integer> mpRemovedCIs = getRemovedAssociations(newAssociations);
		
		
		//keep only the CIs that are left without any association
		if(mpRemovedCIs.size() > 0)
			filterZeroAssociationCIList(mpRemovedCIs);
		
		
		/*Remove mappings of those CIs from Removed list which are present in newCI list*/
		for(String strCIId : newCIList){
			// This has to run before filterDuplicateAssociations narrows newCIList. Example: x is
			// linked only to offering 1 and the new map is {1=[], 2=[x]}. x stays in the removed
			// map with count 1 and is spared here because it is in newCIList. After narrowing, x,
			// already linked, would be missing from the set and would be deactivated while linked
			// to 2.
			if(mpRemovedCIs.containsKey(strCIId))
				mpRemovedCIs.remove(strCIId);
		}
		
		
		/** get CIs which have been added***
		 * check in database if entry already present = if present, skip
		 */
		
		if(newCIList.size() > 0)
			filterDuplicateAssociations(newCIList);
		//Now we have newCIList which is fresh set of CIs to be associated to CMDB containing only fresh CIs and their associations

		log.debug(mpRemovedCIs.toString());

		//activate MDR mappings for new CIs, deactivate them for CIs left without associations
		addMDRMappingForOffering(newCIList, mpRemovedCIs.keySet());

		// Database changes start only after the webservice call. A rollback below does not reach
		// that call, whose own errors were only logged.
		try{
			
			Set<String> offeringsSet = newAssociations.keySet();
			
			String[] offeringsArray = offeringsSet.toArray(new String[offeringsSet.size()]);
			// All current links of every listed offering are deleted first. Each list is therefore
			// the offering's complete new set, not a delta, and an empty list leaves the offering
			// with no links.
			StringBuffer sql = new StringBuffer("delete from ");
			sql.append("usm_link_offering_ci where offering_id in ")
				.append(Util.buildInQuery(offeringsArray));
			
			db.executeUpdate(sql.toString(), Arrays.asList(offeringsArray));
			
			for(Map.Entry<String, ArrayList<String>> e : newAssociations.entrySet()){
				
				sOffrID = e.getKey();
				lCIIDs = e.getValue();
				// A HashSet drops CI IDs repeated within one offering's list, so the same pair is
				// not inserted twice.
				Set ciSet = new HashSet(lCIIDs);
				Iterator itrCIs = ciSet.iterator();
				
				while(itrCIs.hasNext()){
					String sCIId = (String)itrCIs.next();
					
					byte[] bCIId = Util.getUuiDBytes(sCIId);
					
					// Rows are inserted as offering ID, CI UUID bytes and a literal 0 in the third
					// column.
					db.executeUpdate("insert into usm_link_offering_ci values(?,?,0)", Arrays.asList(new Object[]{sOffrID, bCIId}));
				}//while ends
				
				// Each rewritten offering also has its last-modified date updated.
				Offerings Off = ServiceOfferingHelper.getOffering(sOffrID);
				Off.updateDateLastModified();

				
			}
			// One commit covers the delete and all inserts, so a failure part way rolls back to
			// the old links. The original exception is rethrown after logging.
			db.commit();
			
			
			db = null;
			
		}catch(Exception e){
			if(db != null)
				db.rollback();

			log.error("Exception associating CI selections", e);
			throw e;
		}
		

		
	}
	
	/**
	 * Removes from the map every CI whose current link count is greater than the number of
	 * offerings it is being removed from, so only CIs left with no links stay. Example: {x=1} with
	 * x linked three times drops x; with one link, x stays. A CI with no rows returns no group and
	 * stays. Null or empty input returns at once, and a database error is logged as a warning,
	 * possibly leaving the map partly filtered.
	 */
	public static void filterZeroAssociationCIList(Map<String, Integer>  mpRemovedCIList ){
		
		if(mpRemovedCIList == null || mpRemovedCIList.isEmpty())
			return;
		
		try{
			
			IDataSource db = BillingManager.getBillingDB("");
			
			
			StringBuilder sql = new StringBuilder("select count(ci_uuid) count_val, ci_uuid from ");
			sql.append("usm_link_offering_ci where ci_uuid in ");
			
			Set<String> ciList = mpRemovedCIList.keySet();
			String[] ciArray = ciList.toArray(new String[ciList.size()]);
			
			byte[][] ciUuids = new byte[ciArray.length][16];
			for(int i=0; i<ciArray.length; i++){
				ciUuids[i] = Util.getUuiDBytes(ciArray[i]);
			}
			sql.append(Util.buildInQuery(ciArray));
			
			// Grouping by ci_uuid gives one row per CI, with its link count in count_val.
			sql.append(" group by ci_uuid");
			Iterator iterCIs = db.executeQuery(sql.toString(), Arrays.asList(ciUuids));
			
		
			DBObject offObj;
			
			while(iterCIs.hasNext()){
				offObj =  (DBObject) iterCIs.next();
				
				byte[] sCIId = (byte[]) offObj.get("ci_uuid");
				String sCIUUID = Util.convertBytesToString(sCIId);
				
				int count = offObj.getInteger("count_val");
				
				if(mpRemovedCIList.containsKey(sCIUUID)){
					int delCount = mpRemovedCIList.get(sCIUUID);
					if(count > delCount){
						mpRemovedCIList.remove(sCIUUID);
					}
				}
			}
			
			db = null;
			
		}catch (Exception ee){
			log.warn("Exception in filterZeroAssociationCIList", ee);
		}
		
	}
	
	/**
	 * Passes the CIs to activate and the CIs left without links to the CMDB webservice manager.
	 * Any exception is logged and swallowed, so callers go on to change the database even when
	 * this call fails.
	 */
	public static void addMDRMappingForOffering(Set stCIList, Set<String> stZeroAssociationCIList){
		
		try{
			CMDBWebserviceManager oWSManager = new CMDBWebserviceManager();
			oWSManager.activateMDRMappings(stCIList, stZeroAssociationCIList);
		
		}catch(Exception e){
			log.error("Exception while adding MDR mapping for offering", e);
		}
	
	}
	
	/**
	 * Deletes the listed CI links for each offering key. Each CI's count is the number of
	 * offerings it is listed under, so {1=[x], 2=[x, y]} gives {x=2, y=1}. CIs that end with no
	 * links are sent for deactivation with an empty activation set. Deletion errors roll back all
	 * offerings, are logged and are not thrown.
	 */
	public static void removeCIAssociationSelections(HashMap<String, ArrayList<String>> associations, LoggedInUser usrObj) {
		
		IDataSource db = null;
		
		//count how many offerings each CI is removed from
		Map<String, Integer> mRemovedCIList = new HashMap<String, Integer>();
		Iterator associationsKeys = associations.entrySet().iterator();
		
		while(associationsKeys.hasNext()){
			Map.Entry pair = (Map.Entry)associationsKeys.next();
			ArrayList<String> alCIs = (ArrayList<String>)pair.getValue();
			
			Iterator<String> itrCIs = alCIs.iterator();
			
			while (itrCIs.hasNext()) {
				String sCIID = itrCIs.next();
				
				if(mRemovedCIList.containsKey(sCIID)){
					int count = mRemovedCIList.get(sCIID);
					count++;
					mRemovedCIList.put(sCIID, count);
				}else{
					mRemovedCIList.put(sCIID, 1);
				}
				
			}//while ends
		}
		
		// This must run while the rows still exist, because it compares the removal counts with
		// the current link counts.
		filterZeroAssociationCIList(mRemovedCIList);
		
		//deactivate MDR mappings for CIs left without associations
		addMDRMappingForOffering(new TreeSet(), mRemovedCIList.keySet());
		
		try {
		    db = BillingManager.getBillingDB("");
		    
			Iterator associationsKeys1 = associations.entrySet().iterator();
			
			while(associationsKeys1.hasNext()){
				Map.Entry pair = (Map.Entry)associationsKeys1.next();
				
				String sOffrID =(String)pair.getKey();  // get offering ID
		
				ArrayList alCIs = (ArrayList)pair.getValue();
				
				Iterator itrCIIDs = alCIs.iterator();
				CMDBUtil.commaSeparatedList(itrCIIDs, db.getType());
				
				StringBuffer sql = new StringBuffer("delete from ");
				sql.append("usm_link_offering_ci where offering_id=? and ci_uuid in ")
					.append(Util.buildInQuery(alCIs.toArray()));
				
				// Parameters follow placeholder order: the offering ID for offering_id=?, then one
				// UUID byte array per CI for the IN list.
				ArrayList<Object> subs = new ArrayList<Object>();
				subs.add(sOffrID);
				
				for(Object ci : alCIs){
					subs.add(Util.getUuiDBytes(String.valueOf(ci)));
				}
				
				db.executeUpdate(sql.toString(), subs);
			}
		
			// A single commit after the loop applies every offering's deletions together.
			db.commit();
			db = null;
		}
		catch (Exception e) {
			if (db != null) {
				db.rollback();
			}
			
			log.error("Exception while removing CI associations", e);	
		}
		
	}
	
	/**
	 * Reads each offering row by ID into a map of its non-null columns and asks the CMDB
	 * webservice manager to create CIs from that list. It then builds one result map whose
	 * ELEMENT1, ELEMENT2, ... entries follow the order of iOffrIds. An unknown CI class gives a
	 * single ELEMENT1 with isError "true"; any other exception is logged and an empty vector is
	 * returned.
	 */
	public static Vector createCI(int[] iOffrIds, LoggedInUser usrObj){
		
		log.trace("Entering  createCI");

		IDataSource db = null;
		Vector content = new Vector();
		HashMap info   = new HashMap();
		
		try{
			db = BillingManager.getBillingDB(null);
			ArrayList alOffrDetailsList = new ArrayList();
			
			int iLength = iOffrIds.length;
			
			for(int i=0;i<iLength;i++){
				DBObject offrObj = (DBObject) db.getObject("usm_offering", iOffrIds[i]);
				offrObj.setTimeZoneConversion(0);
				
				Map mOffrDetails = new HashMap();
			
				Iterator iterKeys   = offrObj.fields();
				Iterator iterValues = offrObj.values();

				Object oKey, oValue;
				while(iterKeys.hasNext()){	
					oKey   = iterKeys.next();
					oValue = iterValues.next();
					if(oValue != null)
						mOffrDetails.put(oKey, oValue);
				}
				
				alOffrDetailsList.add(mOffrDetails);
			}
			
			// The same maps are read again after this call for isExisting, ci_id, class, family
			// and delete_flag, so values the call places in them reach the result. A key that is
			// absent gives null.
			CMDBWebserviceManager oWSManager = new CMDBWebserviceManager();

			oWSManager.createCI(alOffrDetailsList);

			HashMap hmNewCIList = new HashMap();
			Iterator itrOffrList = alOffrDetailsList.iterator();
			int i=1;
			
			while(itrOffrList.hasNext()){
				HashMap hmCIDetails = new HashMap(2);
				Map mOffr = (Map)itrOffrList.next();
				String sIsExisting = (String)mOffr.get("isExisting");
				String sOffrName = (String)mOffr.get("offering_name");
				
				// offering_id is read as an Integer; if it is null, toString throws, and the
				// general catch turns that into an empty result.
				Integer sServiceId = (Integer)mOffr.get("offering_id");
				String sUUID = (String)mOffr.get("ci_id");
				String sClass = (String)mOffr.get("class");
				String sFamily = (String)mOffr.get("family");
				String sCIStatus = (String)mOffr.get("delete_flag");
				
				
				hmCIDetails.put("isExisting", sIsExisting);
				hmCIDetails.put("offering_id", sServiceId.toString());
				hmCIDetails.put("ci_id", sUUID);
				hmCIDetails.put("class", sClass);
				hmCIDetails.put("family", sFamily);				
				hmCIDetails.put("delete_flag", sCIStatus);
				// The name field of each result row carries the offering name.
				hmCIDetails.put(CI_NAME, sOffrName);
				
				
				// The post-increment gives ELEMENT1 for the first offering, ELEMENT2 for the
				// second, and so on.
				hmNewCIList.put("ELEMENT"+ i++, hmCIDetails);
			}
			
			info.put("CMDB_CI_DETAILS", hmNewCIList);
			content.add(hmNewCIList);

			log.trace("Exiting  createCI");
			
		
		}catch(CMDBCIClassNotFoundException ci){
	
				HashMap hmCIDetails = new HashMap(2);
				hmCIDetails.put("isError", "true");
				HashMap hmNewCIList = new HashMap();
				hmNewCIList.put("ELEMENT"+ 1, hmCIDetails);
				content.add(hmNewCIList);
			log.error("CI class type is not existing", ci);
		
		}catch(Exception e){
			log.error("Exception while creating CI", e);
		}
		
		return content;
	}
	
	/**************************************************************************************
	 * Method to fetch BU details for the given offering 
	 * @param offeringID
	 * @param uuid
	 * @param p_BktNum
	 * @param p_BktSize
	 * @param loggedInUsrObj
	 * @return
	 **************************************************************************************/
	
	private static Object getBUDetails(String offeringID, String uuid,
			String p_BktNum, String p_BktSize, LoggedInUser loggedInUsrObj) {

		// Lists, one bucket at a time, the tenants (BUs) holding live subscriptions to the
		// offering. The result is a BU_DETAILS map with ELEMENT rows of bu_id and bu_name,
		// followed by a paging-count table tagged iccount.
		Vector content = new Vector();
		HashMap info   = new HashMap();
		String tenantId = loggedInUsrObj.getLoggedInTenantID();
		
		int count = 1;
		
		info.put("", "BU_DETAILS");

		info.put("offering_id", offeringID);
		info.put("ci_uuid", uuid);
		
		log.trace("Entering  getBUDetails");
		
		// The bucket number is zero-based and defaults to -1 when empty, and negatives are not
		// raised to 0 here. With both defaults, the window is rows 2 to 1, so no row is kept,
		// though the total is still counted and bucketno comes back as 0.
		int bktNum = -1;
		if(!Util.isEmpty(p_BktNum)) {
			bktNum = Integer.parseInt(p_BktNum);
		}

        int bktSize = -1;
		if(!Util.isEmpty(p_BktSize)) {
			bktSize = Integer.parseInt(p_BktSize);
		}
 
        if (log.isTraceEnabled()) {
            log.trace("Entering  getAccountDetails");
            log.trace("p_BktNum:" + p_BktNum);
            log.trace("p_BktSize:" + p_BktSize);
        }

		IDataSource db = null;
		try {
			db = BillingManager.getBillingDB("");
			StringBuffer sql = new StringBuffer();
			List<Object> params = new ArrayList<Object>();
			
			// The role decides the scope. An admin who is neither SP admin nor super admin sees
			// only the logged-in tenant, and SP and super admins see every tenant whose path
			// contains the logged-in tenant ID. Any other user leaves sql empty, and that empty
			// statement is what gets executed. Subscription rows with status 101 are excluded, and
			// the offering ID is bound.
			if(!loggedInUsrObj.isSPAdmin() && !loggedInUsrObj.isSuperAdmin()) {
				if(loggedInUsrObj.isAdmin()) {
					sql.append("select distinct t.tenant_id ,t.tenant_name from usm_tenant t where tenant_id in (");
					sql.append(" select tenant_id from usm_tenant where tenant_id='").append(tenantId)
					.append("' and status =").append(1).append(")and ");
					sql.append("tenant_id in (select distinct domain from usm_subscription_detail where offering_id=")
					.append("?").append(" and status<>").append(101).append(")");
					params.add(offeringID);
				}
			} else {
				sql.append("select distinct t.tenant_id ,t.tenant_name from usm_tenant t where tenant_id in (");
				sql.append(" select tenant_id from usm_tenant where path like '%").append(tenantId)
				.append("%' and status =").append(1).append(")and ");
				sql.append("tenant_id in (select distinct domain from usm_subscription_detail where offering_id=")
				.append("?").append(" and status<>").append(101).append(")");
				params.add(offeringID);
			}

			Iterator iterBU = db.executeQuery(sql.toString(), params);
			// Rows are numbered from 1 and kept when they fall inside the bucket window; bucket 1
			// with size 10 keeps rows 11 to 20. startcount and endcount record the first and last
			// kept row and stay -1 when none falls inside.
			int tmpStartCount = (bktNum*bktSize)+1;
			int tmpEndCount   = (tmpStartCount+ bktSize); 
			int startcount = -1;
			int endcount = -1;
			
			int nodeCount = 1;
			
			while (iterBU.hasNext()) {
				DBObject obj =  (DBObject)iterBU.next();
				
				HashMap BUDetails = new HashMap();
				
				if ((count >= tmpStartCount ) && (count < tmpEndCount)){
					if(startcount == -1){
						startcount = count;
						log.trace("startcount= "+startcount);
					}
					
					String BUId = obj.getString("tenant_id");
					String BUName = obj.getString("tenant_name");
					
					BUDetails.put("bu_id", BUId);
			        BUDetails.put("bu_name", BUName);
					info.put("ELEMENT"+nodeCount, BUDetails);
					endcount = count;
					nodeCount++;
				}
				count++;
			}

			content.add(info);
			log.trace("Exiting  getBUetails"); 
			Hashtable countHT = new Hashtable();
			// Every row is counted, even outside the window, so totalcount is the full match
			// count. totalbuckets rounds up: 23 rows with size 10 give 2 remainder 3, so 3
			// buckets; with a size of 0 or less it is 0.
			int totalCount = (count-1);
			int bucketCount=0;    //no. of buckets to be displayed in next and prev elements.
			int bucketRemainder = 0;
			if(bktSize > 0) {
				bucketCount = totalCount/bktSize;
				bucketRemainder = totalCount % bktSize;
			}
			
			if(bucketRemainder > 0) {
				bucketCount++;
			}
			
			countHT.put("", "iccount");
			countHT.put("totalbuckets", Integer.toString(bucketCount));
			// bucketno goes back one-based, and bucketsize echoes the raw string argument.
			countHT.put("bucketno", Integer.toString(bktNum + 1));
			countHT.put("endcount", Integer.toString(endcount));
			countHT.put("totalcount", Integer.toString(totalCount));
			countHT.put("startcount", Integer.toString(startcount));
			countHT.put("bucketsize", p_BktSize);
			
			content.add(countHT);
		} catch (Exception e) {
			// On failure, whatever content was built so far is returned, which may lack the count
			// table or be empty.
			if (db != null){
				db.rollback();
			}
			log.error("Exception getting BU details", e);
		}
		
		return content;
	}
	
	
	/**************************************************************************************
	 * Method to fetch account details for the given offering 
	 * @param offeringID
	 * @param uuid
	 * @param p_BktNum
	 * @param p_BktSize
	 * @param loggedInUsrObj
	 * @return
	 **************************************************************************************/
	
	public static Object getAccountDetails(String offeringID, String uuid,
			String p_BktNum, String p_BktSize, LoggedInUser loggedInUsrObj) {

		// Lists, one bucket at a time, the accounts subscribed to the offering, each with ID,
		// name, opened date and status, followed by the same iccount paging table as the BU
		// listing.
		Vector content = new Vector();
		HashMap info   = new HashMap();
		String tenantId = loggedInUsrObj.getLoggedInTenantID();
		
		int count = 1;
		
		info.put("", "ACCOUNT_DETAILS");

		info.put("offering_id", offeringID);
		info.put("ci_uuid", uuid);

		int bktNum = -1;
		if(!Util.isEmpty(p_BktNum)) {
			bktNum = Integer.parseInt(p_BktNum);
		}

        int bktSize = -1;
		if(!Util.isEmpty(p_BktSize)) {
			bktSize = Integer.parseInt(p_BktSize);
		}
 
        
        log.trace("Entering  getAccountDetails");
        log.trace("p_BktNum:" + p_BktNum);
        log.trace("p_BktSize:" + p_BktSize);
        // Negative or missing bucket values become 0. With a size of 0 the window is rows 1 to 0,
        // so no rows are returned, though totalcount is still filled.
        if(bktNum < 0)
            		bktNum = 0;
        if(bktSize < 0)
            				bktSize = 0;

		IDataSource db = null;
		try {
			db = BillingManager.getBillingDB("");
			StringBuffer sql = new StringBuffer();
			List<Object> params = new ArrayList<Object>();
			
			// The role scoping matches the BU listing: an admin who is neither SP admin nor super
			// admin is limited to the logged-in tenant, and SP and super admins to tenants whose
			// path contains it. Accounts must have a status other than 0 and a subscription to the
			// offering whose status is not 101.
			if(!loggedInUsrObj.isSPAdmin() && !loggedInUsrObj.isSuperAdmin()) {
				if(loggedInUsrObj.isAdmin()) {
					sql.append("select distinct usm_account.account_id,usm_account.name, usm_account.tenant_id, t.tenant_name, usm_account.status, usm_account.opened_date, usm_account.label, usm_account.email from ");
					sql.append("usm_account,usm_tenant t,usm_subscription_detail s ");
					sql.append("where (usm_account.status <>").append(0).append(" and usm_account.tenant_id = t.tenant_id) and (usm_account.status <>").append(0).append(" and usm_account.tenant_id = t.tenant_id) and ");
					sql.append("(usm_account.tenant_id in ( select tenant_id from usm_tenant where tenant_id='").append(tenantId).append("'");
					sql.append("and status = 1 ))and account_id in ( select distinct account_no from usm_subscription_detail where offering_id=").append("?").append(" and status<>").append(101).append(")");
					params.add(offeringID);
				}
			} else {
				sql.append("select distinct usm_account.account_id,usm_account.name, usm_account.tenant_id, t.tenant_name, usm_account.status, usm_account.opened_date, usm_account.label, usm_account.email from ");
				sql.append("usm_account,usm_tenant t,usm_subscription_detail s ");
				sql.append("where (usm_account.status <>").append(0).append(" and usm_account.tenant_id = t.tenant_id) and (usm_account.status <>").append(0).append(" and usm_account.tenant_id = t.tenant_id) and ");
				sql.append("(usm_account.tenant_id in ( select tenant_id from usm_tenant where path like '%").append(tenantId).append("%'");
				sql.append("and status = 1 ))and account_id in ( select distinct account_no from usm_subscription_detail where offering_id=").append("?").append(" and status<>").append(101).append(")"); 
				params.add(offeringID);
			}

			Iterator iterAccount = db.executeQuery(sql.toString(), params);
			int tmpStartCount = (bktNum*bktSize)+1;
			int tmpEndCount   = (tmpStartCount+ bktSize); 
			int startcount = -1;
			int endcount = -1;
			
			int nodeCount = 1;
			
			while (iterAccount.hasNext()) {
				DBObject obj =  (DBObject)iterAccount.next();
				
				HashMap accountDetails = new HashMap();
				
				// This is the same 1-based window as the BU listing: bucket 0 with size 5 keeps
				// rows 1 to 5.
				if ((count >= tmpStartCount ) && (count < tmpEndCount)){
					if(startcount == -1){
						startcount = count;
						log.trace("startcount= "+startcount);
					}
					
					String accountID = obj.getString("account_id");
					String accountName = obj.getString("name");
					String openedDate = obj.getString("opened_date");
					// The opened date is converted to the logged-in user's time zone before it is
					// returned.
					openedDate = DateTime.toLocal(openedDate, loggedInUsrObj.getTimeZone());
					String status = obj.getString("status");

					accountDetails.put("account_id", accountID);
					accountDetails.put("account_name", accountName);
					accountDetails.put("opened_date", openedDate);
					accountDetails.put("status", status);
					
					info.put("ELEMENT"+nodeCount, accountDetails);
					nodeCount++;
					endcount = count;
				}
				count++;
			}

			content.add(info);
			log.trace("Exiting  getAccountDetails"); 
			Hashtable countHT = new Hashtable();
			int totalCount = (count-1);
			int bucketCount=0;    //no. of buckets to be displayed in next and prev elements.
			int bucketRemainder = 0;
			if(bktSize > 0) {
				bucketCount = totalCount/bktSize;
				bucketRemainder = totalCount % bktSize;
			}
			
			if(bucketRemainder > 0) {
				bucketCount++;
			}
			
			countHT.put("", "iccount");
			countHT.put("totalbuckets", Integer.toString(bucketCount));
			countHT.put("bucketno", Integer.toString(bktNum + 1));
			countHT.put("endcount", Integer.toString(endcount));
			countHT.put("totalcount", Integer.toString(totalCount));
			countHT.put("startcount", Integer.toString(startcount));
			countHT.put("bucketsize", p_BktSize);
			
			content.add(countHT);
		} catch (Exception e) {
			if (db != null){
				db.rollback();
			}
			log.error("Exception getting account details", e);
		}
		
		return content;
	}

	
	
	/**************************************************************************************
	 * Method to fetch request details for the given offering 
	 * @param offeringID
	 * @param uuid
	 * @param p_BktNum
	 * @param p_BktSize
	 * @param loggedInUsrObj
	 * @return
	 **************************************************************************************/
	
	public static Object getRequestDetails(String offeringID, String uuid,
			String p_BktNum, String p_BktSize, LoggedInUser loggedInUsrObj) {

		Vector content = new Vector();
		String tenantId = loggedInUsrObj.getLoggedInTenantID();
		HashMap info   = new HashMap();
		
		int count = 1;
		
		info.put("", "REQUEST_DETAILS");

		info.put("offering_id", offeringID);
		info.put("ci_uuid", uuid);

		int bktNum = -1;
		if(!Util.isEmpty(p_BktNum)) {
			bktNum = Integer.parseInt(p_BktNum);
		}

        int bktSize = -1;
		if(!Util.isEmpty(p_BktSize)) {
			bktSize = Integer.parseInt(p_BktSize);
		}

       
        log.trace("Entering  getRequestDetails");
        log.trace("p_BktNum:" + p_BktNum);
        log.trace("p_BktSize:" + p_BktSize);
        if(bktNum < 0)
            bktNum = 0;

        if(bktSize < 0)
            bktSize = 0;

		IDataSource db = null;
		try {
			db = BillingManager.getBillingDB("");
			StringBuffer sql = new StringBuffer();
			List<Object> params = new ArrayList<Object>();
			
			// Catalog admins get the same wide scope as SP and super admins here. The admin branch
			// and the wide branch build the same statement: requests on the offering whose domain
			// is a tenant whose path contains the logged-in tenant ID and whose status is neither
			// 101 nor 0.
			if(!loggedInUsrObj.isSPAdmin() && !loggedInUsrObj.isSuperAdmin() && !loggedInUsrObj.isCatAdmin()) {
				if(loggedInUsrObj.isAdmin()) {
					sql.append("select distinct  req.request_id,req.name,req.created_date,req.modified_date,req.status, req.req_by_user_id,req.req_for_user_id,req.priority  from  ");
					sql.append("usm_request req, ");
					sql.append("usm_subscription_detail s ").append(" where req.request_id=s.request_id and s.offering_id =");
										
					if(offeringID!=null){
						sql.append("?").append(" and req.request_id in (select distinct req.request_id from ");
						params.add(offeringID);
					}
					sql.append("usm_request where req.status not in ( ")
					.append(101).append(",").append(0).append(")").append("and req.domain in ( select tenant_id from usm_tenant");
					sql.append(" where path like '%").append(tenantId).append("%'))");
				}
			} else {
				sql.append("select distinct  req.request_id,req.name,req.created_date,req.modified_date,req.status, req.req_by_user_id,req.req_for_user_id,req.priority  from  ");
				sql.append("usm_request req, ");
				sql.append("usm_subscription_detail s ").append(" where req.request_id=s.request_id and s.offering_id =");
									
				if(offeringID!=null){
					sql.append("?").append(" and req.request_id in (select distinct req.request_id from ");
					params.add(offeringID);
				}
				sql.append("usm_request where req.status not in ( ")
				.append(101).append(",").append(0).append(")").append("and req.domain in ( select tenant_id from usm_tenant");
				sql.append(" where path like '%").append(tenantId).append("%'))");
			}
			
			Iterator iterRequest = db.executeQuery(sql.toString(), params);
			int tmpStartCount = (bktNum*bktSize)+1;
			int tmpEndCount   = (tmpStartCount+ bktSize); 
			int startcount = -1;
			int endcount = -1;
			
			int nodeCount = 1;
			
			while (iterRequest.hasNext()) {
				DBObject obj =  (DBObject)iterRequest.next();
				
				HashMap requestDetails = new HashMap();
				
				if ((count >= tmpStartCount ) && (count < tmpEndCount)){
					if(startcount == -1){
						startcount = count;
						log.trace("startcount= "+startcount);
					}
					
					String requestID = obj.getString("request_id");
					String requestName = obj.getString("name");
					String requestedByUser = obj.getString("req_by_user_id");
					String requestByUser_cn = "";
					
					// User common names are looked up only for rows inside the bucket window, one
					// ContactHelper call per non-empty user ID.
					if(!Util.isEmpty(requestedByUser)) {
						requestByUser_cn = ContactHelper.getUser(requestedByUser).getCommonName();
					}

					String requestedForUser = obj.getString("req_for_user_id");
					String requestForUser_cn = "";

					if(!Util.isEmpty(requestedForUser)){	
							requestForUser_cn = ContactHelper.getUser(requestedForUser).getCommonName();
					}

					String createdDate = obj.getString("created_date");
					String modifiedDate = obj.getString("modified_date");
					// Both dates are converted to the logged-in user's time zone.
					createdDate = DateTime.toLocal(createdDate, loggedInUsrObj.getTimeZone());
					modifiedDate = DateTime.toLocal(modifiedDate, loggedInUsrObj.getTimeZone());
					String priority = obj.getString("priority");					
					String status = obj.getString("status");

					requestDetails.put("request_id", requestID);
					requestDetails.put("request_name", requestName);
					requestDetails.put("requested_by_cn", requestByUser_cn);
					requestDetails.put("requested_by", requestedByUser);
					requestDetails.put("requested_for_cn", requestForUser_cn);
					requestDetails.put("requested_for", requestedForUser);
					requestDetails.put("created_date", createdDate);
					requestDetails.put("modified_date", modifiedDate);
					requestDetails.put("priority", priority);
					requestDetails.put("status", status);


					info.put("ELEMENT"+nodeCount, requestDetails);
					nodeCount++;
					endcount = count;
				}
				count++;
			}

			content.add(info);
			log.trace("Exiting  getAccountDetails"); 
			Hashtable countHT = new Hashtable();
			int totalCount = (count-1);
			int bucketCount=0;    //no. of buckets to be displayed in next and prev elements.
			int bucketRemainder = 0;
			if(bktSize > 0) {
				bucketCount = totalCount/bktSize;
				bucketRemainder = totalCount % bktSize;
			}
			
			if(bucketRemainder > 0) {
				bucketCount++;
			}
			
			countHT.put("", "iccount");
			countHT.put("totalbuckets", Integer.toString(bucketCount));
			countHT.put("bucketno", Integer.toString(bktNum + 1));
			countHT.put("endcount", Integer.toString(endcount));
			countHT.put("totalcount", Integer.toString(totalCount));
			countHT.put("startcount", Integer.toString(startcount));
			countHT.put("bucketsize", p_BktSize);
			
			content.add(countHT);
		} catch (Exception e) {
			if (db != null){
				db.rollback();
			}
			log.error("Exception while getting request details", e);
		}
		
		return content;
	}
	
	/***
	 * 
	 * @param sCIID
	 * @param p_BktNum
	 * @param p_BktSize
	 * @param parentTenantId
	 * @param loggedInUsrObj
	 * @return
	 */
	public static Object getOfferingDetails(String sCIID, String p_BktNum, String p_BktSize, String parentTenantId, LoggedInUser loggedInUsrObj) {

		// Lists the offerings linked to one CI, one bucket at a time. For each kept offering it
		// adds counts of requests and subscriptions and, unless the user is a catalog admin, of
		// accounts and BUs. Each ELEMENT is a vector of small maps in that order: ID, name, then
		// the counts.
		Vector content = new Vector();
		String tenantId = loggedInUsrObj.getLoggedInTenantID();
		String LoggedInUserRole = loggedInUsrObj.getDefaultRole();
		
		int count = 1;
		
		
		HashMap h   = new HashMap();
		h.put("", "OFFERING_DETAILS");
		h.put("logged_in_user_role", LoggedInUserRole);

		int bktNum = -1;
		if(!Util.isEmpty(p_BktNum)) {
			bktNum = Integer.parseInt(p_BktNum);
		}

        int bktSize = -1;
		if(!Util.isEmpty(p_BktSize)) {
			bktSize = Integer.parseInt(p_BktSize);
		}

       
  
        log.trace("Entering  getOfferingDetails");
        log.trace("p_BktNum:" + p_BktNum);
        log.trace("p_BktSize:" + p_BktSize);  
        
        if(bktNum < 0)
            bktNum = 0;
  
        if(bktSize < 0)
            bktSize = 0;


		IDataSource db = null;
		try {
			db = BillingManager.getBillingDB("");
			int dbType = db.getType();
			StringBuffer sql = new StringBuffer();
			List<Object> params = new ArrayList<Object>();
			List lCIIDs = new ArrayList(1);
			lCIIDs.add(sCIID);
			
			// The CI name comes from the CMDB webservice. If the CI is not in the reply,
			// sCIDetails is null and indexing it throws, so the catch leaves the content empty.
			Map mpCIDetails = getCIDetails(lCIIDs.iterator());
			String[] sCIDetails = (String[])mpCIDetails.get(sCIID);
				
			h.put("ci_uuid", sCIID);
			h.put("ci_name", sCIDetails[0]);

			
			// The offering scope uses the parent tenant. An admin without wider roles sees
			// offerings in that tenant only, while SP, super and catalog admins see offerings in
			// tenants whose path contains it. The CI UUID is bound as bytes.
			if(!loggedInUsrObj.isSPAdmin() && !loggedInUsrObj.isSuperAdmin() && !loggedInUsrObj.isCatAdmin() ) {
				if(loggedInUsrObj.isAdmin()) { 
					sql.append("select offering_name,offering_id from usm_offering o where offering_id in(");
					sql.append("select offering_id from usm_link_offering_ci");
					sql.append(" where ci_uuid=?)");
					params.add(Util.getUuiDBytes(sCIID));
					sql.append(" and domain in  ( select tenant_id from usm_tenant");
					sql.append(" where tenant_id='").append(parentTenantId).append("')");
				}
			} else {
				sql.append("select offering_name,offering_id from usm_offering o where offering_id in(");
				sql.append("select offering_id from usm_link_offering_ci");
				sql.append(" where ci_uuid=?)");
				params.add(Util.getUuiDBytes(sCIID));
				sql.append(" and domain in  ( select tenant_id from usm_tenant");
				sql.append(" where path like '%").append(parentTenantId).append("%')");
			}

	
			Iterator iterOfferings = db.executeQuery(sql.toString(), params);
			int nodeCount = 1;
			int tmpStartCount = (bktNum*bktSize)+1;
			int tmpEndCount   = (tmpStartCount+ bktSize); 
			int startcount = -1;
			int endcount = -1;
			
			while (iterOfferings.hasNext()) {
				DBObject obj =  (DBObject)iterOfferings.next();
			
				Vector offeringDetails = new Vector();
				HashMap hOfferingID = new HashMap();
				HashMap hOfferingName = new HashMap();
				HashMap hReqDetails = new HashMap();
				HashMap hSubDetails = new HashMap();
				HashMap hAccDetails = new HashMap();
				HashMap hBUDetails = new HashMap();
				
				
				// This is the same 1-based bucket window as the other detail methods, and the
				// count queries below run only for offerings kept in the window.
				if ((count >= tmpStartCount ) && (count < tmpEndCount)){
					if(startcount == -1){
						startcount = count;
						log.trace("startcount= "+startcount);
					}
					
					String offeringId = obj.getString("offering_id");
					String offeringName = obj.getString("offering_name");
					
					hOfferingID.put("offering_id", offeringId);
					hOfferingName.put("offering_name", offeringName);
					
					offeringDetails.add(hOfferingID);
					offeringDetails.add(hOfferingName);

					StringBuffer sql1 = new StringBuffer();
					
					//Displaying requests associated to offerings from BU of that tenant
					
					if(!loggedInUsrObj.isSPAdmin() && !loggedInUsrObj.isSuperAdmin() && !loggedInUsrObj.isCatAdmin()) {
						if(loggedInUsrObj.isAdmin()) {
							// In the count queries the offering ID and tenant ID are written into
							// the SQL text. Each count map stays empty when its query returns no
							// row.
							sql1.append("select count(distinct s.request_id)as request_count from usm_request req, usm_subscription_detail");
							sql1.append(" s ").append(" where req.request_id=s.request_id and s.offering_id =");
							if(offeringId!=null){
								sql1.append("'").append(offeringId).append("'").append(" and req.request_id in (select distinct req.request_id from ");
							}
							sql1.append("usm_request where req.status not in ( ")
							.append(101).append(",").append(0).append(")").append("and req.domain in ( select tenant_id from usm_tenant");
							sql1.append(" where tenant_id='").append(tenantId).append("'))");
						}
					} else {
						sql1.append("select count(distinct s.request_id)as request_count from usm_request req, usm_subscription_detail");
						sql1.append(" s ").append(" where req.request_id=s.request_id and s.offering_id =");
						if(offeringId!=null){
							sql1.append("'").append(offeringId).append("'").append(" and req.request_id in (select distinct req.request_id from ");
						}
						sql1.append("usm_request where req.status not in ( ")
						.append(101).append(",").append(0).append(")").append("and req.domain in ( select tenant_id from usm_tenant");
						sql1.append(" where path like '%").append(tenantId).append("%'))");
					}
					 

					Iterator iterReqs = db.executeQuery(sql1.toString());
					int iReqCount = 0;

					if (iterReqs.hasNext()) {
						DBObject obj1 =  (DBObject)iterReqs.next();
						
						iReqCount = obj1.getInteger("request_count");
						hReqDetails.put("request_count", iReqCount);	
	
					}
					offeringDetails.add(hReqDetails);	
					
					StringBuffer sql2 = new StringBuffer();
					
					//Displaying subscriptions associated to offerings from BU of that tenant
					if(!loggedInUsrObj.isSPAdmin() && !loggedInUsrObj.isSuperAdmin() && !loggedInUsrObj.isCatAdmin()) {
						if(loggedInUsrObj.isAdmin()) {
							// The subscription count is the number of distinct subscribed_date
							// values among rows with no request ID.
							sql2.append("select count(distinct subscribed_date)as subscription_count from usm_subscription_detail");
							sql2.append(" where request_id is null and offering_id =");
							if(offeringId!=null){
								sql2.append("'").append(offeringId).append("'").append(" and domain in  (select tenant_id from ");
							}
							sql2.append("usm_tenant where tenant_id='").append(tenantId).append("' and status=").append(1).append(")");
						}
					} else {
						sql2.append("select count(distinct subscribed_date)as subscription_count from usm_subscription_detail");
						sql2.append(" where request_id is null and offering_id =");
						if(offeringId!=null){
							sql2.append("'").append(offeringId).append("'").append(" and domain in  (select tenant_id from ");
						}
						sql2.append("usm_tenant where path like '%").append(tenantId).append("%' and status=").append(1).append(")");						
					}

					int iSubCount = 0;
					Iterator iterSubs = db.executeQuery(sql2.toString());
					if (iterSubs.hasNext()) {
						DBObject obj1 =  (DBObject)iterSubs.next();
						iSubCount = obj1.getInteger("subscription_count");
						hSubDetails.put("subscription_count", iSubCount);
									
	
					}					
					offeringDetails.add(hSubDetails);
					
					
					// Catalog admins get only the request and subscription counts; the account and
					// BU queries are skipped.
					if(!loggedInUsrObj.isCatAdmin()) {
						StringBuffer sql3 = new StringBuffer();
					
						//Displaying accounts associated to offerings from BU of that tenant
						if(!loggedInUsrObj.isSPAdmin() && !loggedInUsrObj.isSuperAdmin()) {
							if(loggedInUsrObj.isAdmin()) {
								sql3.append("select count(distinct usm_account.account_id) as account_count from ");
								sql3.append("usm_account,usm_tenant t,usm_subscription_detail s ");
								sql3.append("where (usm_account.status <>").append(0).append(" and usm_account.tenant_id = t.tenant_id) and (usm_account.status <>").append(0).append(" and usm_account.tenant_id = t.tenant_id) and ");
								sql3.append("(usm_account.tenant_id in ( select tenant_id from usm_tenant where tenant_id='").append(tenantId).append("'");
								sql3.append("and status = 1 ))and account_id in ( select distinct account_no from usm_subscription_detail where offering_id=").append(offeringId).append(" and status<>").append(101).append(")");
							}
						} else {
							sql3.append("select count(distinct usm_account.account_id) as account_count from ");
							sql3.append("usm_account,usm_tenant t,usm_subscription_detail s ");
							sql3.append("where (usm_account.status <>").append(0).append(" and usm_account.tenant_id = t.tenant_id) and (usm_account.status <>").append(0).append(" and usm_account.tenant_id = t.tenant_id) and ");
							sql3.append("(usm_account.tenant_id in ( select tenant_id from usm_tenant where path like '%").append(tenantId).append("%'");
							sql3.append("and status = 1 ))and account_id in ( select distinct account_no from usm_subscription_detail where offering_id=").append(offeringId).append(" and status<>").append(101).append(")"); 
						}
					
						int iAccCount = 0;
						
						Iterator iterAccs = db.executeQuery(sql3.toString());
						if (iterAccs.hasNext()) {
							DBObject obj1 =  (DBObject)iterAccs.next();
							
							iAccCount = obj1.getInteger("account_count");
							hAccDetails.put("account_count", iAccCount);
								
		
						}		
					
						offeringDetails.add(hAccDetails);
				
						StringBuffer sql4 = new StringBuffer();
					
						//Displaying BUs associated to offerings from BU of that tenant
						if(!loggedInUsrObj.isSPAdmin() && !loggedInUsrObj.isSuperAdmin()) {
							if(loggedInUsrObj.isAdmin()) {
								sql4.append("select count(distinct t.tenant_id) as bu_count from usm_tenant t where tenant_id in (");
								sql4.append(" select tenant_id from usm_tenant where tenant_id='").append(tenantId).append("' and status = 1 )and ");
								sql4.append("tenant_id in (select distinct domain from usm_subscription_detail where offering_id=").append(offeringId).append(" and status<>").append(101).append(")");
							}
						} else {
							sql4.append("select count(distinct t.tenant_id) as bu_count from usm_tenant t where tenant_id in (");
							sql4.append(" select tenant_id from usm_tenant where path like '%").append(tenantId).append("%' and status = 1 )and ");
							sql4.append("tenant_id in (select distinct domain from usm_subscription_detail where offering_id=").append(offeringId).append(" and status<>").append(101).append(")");
						}
						
						int iBUCount = 0;
						
						Iterator iterBUs = db.executeQuery(sql4.toString());
						if (iterBUs.hasNext()) {
							DBObject obj1 =  (DBObject)iterBUs.next();
							
							iBUCount = obj1.getInteger("bu_count");
							hBUDetails.put("bu_count", iBUCount);
								
		
						}		
					
						offeringDetails.add(hBUDetails);					
					}
				
					h.put("ELEMENT" + nodeCount, offeringDetails);
					nodeCount++;
					endcount = count;
				}
				count ++;
			}
			
			content.add(h);
			log.trace("Exiting  getOfferingDetails"); 
			Hashtable countHT = new Hashtable();
			int totalCount = (count-1);
			int bucketCount=0;    //no. of buckets to be displayed in next and prev elements.
			int bucketRemainder = 0;
			if(bktSize > 0) {
				bucketCount = totalCount/bktSize;
				bucketRemainder = totalCount % bktSize;
			}
			
			if(bucketRemainder > 0) {
				bucketCount++;
			}
			
			countHT.put("", "iccount");
			countHT.put("totalbuckets", Integer.toString(bucketCount));
			countHT.put("bucketno", Integer.toString(bktNum + 1));
			countHT.put("endcount", Integer.toString(endcount));
			countHT.put("totalcount", Integer.toString(totalCount));
			countHT.put("startcount", Integer.toString(startcount));
			countHT.put("bucketsize", p_BktSize);

			content.add(countHT);

		} catch (Exception e) {
			if (db != null){
				db.rollback();
			}	
			log.error("Exception getting offering details", e);	
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Asks the CMDB webservice for the CIs in iterCIs and returns a map from UUID to {name, class,
	 * family, delete_flag}. The reply is a flat run of attribute pairs whose values build up in
	 * locals, and a record is stored each time a family attribute is met. Each CI's family must
	 * therefore come after its id, name, class and delete_flag. The locals are not reset, so a CI
	 * missing an attribute carries the previous CI's value.
	 */
	public static Map<String, String[]> getCIDetails(Iterator<String> iterCIs) throws Exception{
		
		String sUUIDs = CMDBUtil.commaSeparatedList(iterCIs, -1);
		CMDBWebserviceManager oWSManager = new CMDBWebserviceManager();
		
		HashMap hResultSet = oWSManager.getCIListForOffering(sUUIDs);

		HashMap<String, String[]> hCMDBRecod = new HashMap<String, String[]>();

		Document listDoc = (Document)hResultSet.get("data");
		Element listRootElement = listDoc.getDocumentElement();
		
		NodeList AttrNames = listRootElement.getElementsByTagName(ATTRIBUTE_NAME);
		NodeList AttrValues = listRootElement.getElementsByTagName(ATTRIBUTE_VALUE);
		
		String sID = "";

		String sName = "";
		String sCIClass = "";
		String sCIFamily = "";
		String sUUID = "";
		String sCMDBVisualizerURL = "";
		String sActiveFlag = "";
		String sCIStatus = "";
		
		int counter=1;
		for(int i = 0; i < AttrNames.getLength();i++){
			Node AttrName = AttrNames.item(i).getFirstChild();
			Node AttrValue = AttrValues.item(i).getFirstChild();
			
			sID = AttrName.getNodeValue(); 
			
			if(AttrValue != null){
				
				if(sID.equalsIgnoreCase(ID)){ 
					sUUID = AttrValue.getNodeValue();
				}else if(sID.equalsIgnoreCase(CI_INACTIVE)){
					sCIStatus = AttrValue.getNodeValue();
				}else if(sID.equalsIgnoreCase(CI_NAME)){
					sName = AttrValue.getNodeValue();
				}else if(sID.equalsIgnoreCase("class")){
					sCIClass = AttrValue.getNodeValue();
					// Class and family codes are mapped to display text through the webservice
					// manager's static tables, and a code missing from them gives null.
					sCIClass = CMDBWebserviceManager.hClassDetails.get(sCIClass);
				}else if(sID.equalsIgnoreCase("family")){ 
					sCIFamily = AttrValue.getNodeValue();
					sCIFamily = CMDBWebserviceManager.hFamilyDetails.get(sCIFamily);
					
					//Store the CI details
					String[] sCIDetails = new String[]{sName, sCIClass, sCIFamily, sCIStatus};
					hCMDBRecod.put(sUUID, sCIDetails);
				}
			}
			// A family with a value is stored twice under the same key, the second put replacing
			// the first with equal contents. A family without a value still stores the record,
			// with the family left from the previous CI.
			if(sID.equalsIgnoreCase("family")){
				//Store the CI details also when the family attribute has no value
				String[] sCIDetails = new String[]{sName, sCIClass, sCIFamily, sCIStatus};
				hCMDBRecod.put(sUUID, sCIDetails);
			}
		}
		
		return  hCMDBRecod;
	}
	
	
	/**
	 * Lists the CIs linked to one offering with CMDB details and visualizer links, plus a status
	 * code for the visualizer server. The finally block appends the CMDB server status whether the
	 * body succeeds, fails or returns early, so an offering with no links yields a vector holding
	 * only that status.
	 */
	public static Vector getCIListForOffering(String sOfferingID) {

		log.trace("Entering  getCIListForOffering");
		
		Vector content = new Vector();
		IDataSource db = null;
		
		try {	

			db = BillingManager.getBillingDB("");

			Iterator itrCIIDs = db.executeQuery("select CI_UUID from usm_link_offering_ci where offering_id= ?", sOfferingID);
			
			DBObject obj = null;
			List lCIIds = new ArrayList();
			
			while(itrCIIDs.hasNext()){
				obj = (DBObject)itrCIIDs.next();
				
				byte[] sCIId = (byte[])obj.get("ci_uuid");
				
				lCIIds.add(Util.convertBytesToString(sCIId));
			}
			
			String sUUIDs = CMDBUtil.commaSeparatedList(lCIIds.iterator(), -1);
				
			if(Util.isEmpty(sUUIDs))
				return content;
			
			CMDBWebserviceManager oWSManager = new CMDBWebserviceManager();
			
			String sCMDBVisualizerBaseURL = getVisualizerURL();
			
			HashMap hResultSet = oWSManager.getCIListForOffering(sUUIDs);
			Document listDoc = (Document)hResultSet.get("data");
			int iSid = (Integer)hResultSet.get("sid");
						
			HashMap info = new HashMap();
			
			info.put("", "CMDB_CI_DETAILS");
				
			/* Checking validity of CMDB Visualizer host and port*/
			
			try{
				   
				// The visualizer status is "2" when no hostname is configured, the URL is
				// malformed or the reply is not 200. It is "200" on a 200 reply, "4" for an
				// unknown host and "8" on a ConnectException; other I/O errors leave it unset.
				// These failures are logged and do not stop the listing.
				Configuration config = new Configuration();
				String vis_hostname = config.getConfigurationObject("USV", "INSTALLED_DEFAULT", "cmdbvisualizer", "hostname").getValue();				
				if(vis_hostname.isEmpty())
					info.put("cmdbvisualizerserverstatus","2");
				else{
					URL url = new URL(sCMDBVisualizerBaseURL);
					URLConnection connection = url.openConnection();
					HttpURLConnection http = (HttpURLConnection)connection;
					http.connect();
					try {
						if (http.getResponseCode() == 200) 
							info.put("cmdbvisualizerserverstatus","200");
						else
							info.put("cmdbvisualizerserverstatus","2");
					} finally {
						http.disconnect();
					}
				}
			}catch (MalformedURLException e){
				if(e.getClass().toString().contains("java.net.MalformedURLException")){
					info.put("cmdbvisualizerserverstatus","2");
				}
				log.warn("CMDB not configured", e);
			}catch (IOException e){
				if(e.getClass().toString().contains("java.net.UnknownHostException")){
					info.put("cmdbvisualizerserverstatus","4");
				}
				if(e.getClass().toString().contains("java.net.ConnectException")){
					info.put("cmdbvisualizerserverstatus","8");
				}
				log.error("Cannot get CI list for offering because host is unknown or server is down", e);
			}
			
			Element listRootElement = listDoc.getDocumentElement();
			
			NodeList AttrNames = listRootElement.getElementsByTagName(ATTRIBUTE_NAME);
			NodeList AttrValues = listRootElement.getElementsByTagName(ATTRIBUTE_VALUE);
			
			String sID = "";

			String sName = null;
			String sUUID = null;
			String sCIClass = null;
			String sCIFamily = null;

			String sCMDBVisualizerURL = "";
			String sActiveFlag = null;
			
			int counter=1;
			for(int i = 0; i < AttrNames.getLength();i++){
								
				Node AttrName = AttrNames.item(i).getFirstChild();
				Node AttrValue = AttrValues.item(i).getFirstChild();
				
				sID = AttrName.getNodeValue(); 
				
				// Here a record is emitted once id, delete_flag, name, class and family are all
				// non-null, and the locals are then reset. Attribute order within a CI is free,
				// except that id must come before name, because the visualizer link is built when
				// the name is seen.
				if(sID.equalsIgnoreCase(ID) && AttrValue != null){
					sUUID = AttrValue.getNodeValue();
				}else if(sID.equalsIgnoreCase(CI_INACTIVE) && AttrValue != null){
					sActiveFlag = AttrValue.getNodeValue();
				}else if(sID.equalsIgnoreCase(CI_NAME)){
					if(AttrValue != null)
						sName = AttrValue.getNodeValue();
					sCMDBVisualizerURL = sCMDBVisualizerBaseURL+"?sid="+iSid+"&uuid="+sUUID;
				}else if(sID.equalsIgnoreCase("class") && AttrValue != null){
					sCIClass = AttrValue.getNodeValue();
					// A class or family code missing from the lookup tables leaves the value null
					// and holds the record back.
					sCIClass = CMDBWebserviceManager.hClassDetails.get(sCIClass);
				}else if(sID.equalsIgnoreCase("family") && AttrValue != null){ 
					sCIFamily = AttrValue.getNodeValue();
					sCIFamily = CMDBWebserviceManager.hFamilyDetails.get(sCIFamily);
				}
			
				if(sUUID != null && sActiveFlag != null && sName != null && sCIClass != null && sCIFamily != null){
					// The impact-analysis link is relative and carries the UUID with the fixed
					// arguments 0 and 10.
					String strImpactAnalysisURL ="?Node=icguinode.ciofferingdetails&Args="+sUUID+"&Args=0&Args=10";
					HashMap<String , String> hCMDBRecod = new HashMap<String , String>();
					hCMDBRecod.put(ID, sUUID);
					hCMDBRecod.put("status", sActiveFlag);
					hCMDBRecod.put(CI_NAME, sName);
					hCMDBRecod.put("class", sCIClass);
					hCMDBRecod.put("family", sCIFamily);				
					hCMDBRecod.put("url", sCMDBVisualizerURL);
					hCMDBRecod.put("impact_analysis_url", strImpactAnalysisURL);
					
					info.put("ELEMENT" +counter, hCMDBRecod);
					counter++;
					

					sCIFamily = null;
					sCIClass = null;
					sName = null;
					sActiveFlag = null;
					sUUID = null;
				}
			} //for ENds
			
			content.addElement(info);
			
		}catch (Exception e) {
			// On failure, any partly built info map is dropped; only the server status added in
			// finally is returned.
			if (db != null)
				db.rollback();
			
			log.error("Exception while getting CI list for offeering", e);
			
		}finally{
			content.add(CService.getCMDBServerStatus());
		}
		
		return content;
	}

	
	/**
	 * Builds the association report for the given offering IDs in list order. Offerings with links
	 * take their name and CI rows from getCIListForOffering. Offerings without links are loaded
	 * through ServiceOfferingHelper for their name and get an empty association map. The report
	 * also carries the CMDB URL, the visualizer base URL ending in "?uuid=", and ObjectID as
	 * tenant_id.
	 */
	public static Object getCIDetails(String ObjectID, List lOffrIds) throws RemoteException{
		
		
		HashMap<String, String[]> hOffrDetails = new HashMap<String, String[]>();
		// The call fills hOffrDetails with offering ID to name, but only for offerings that have
		// links, which is what the branch below tests.
		Map hOffrCiDetails = getCIListForOffering(lOffrIds, hOffrDetails);
		
		Vector<HashMap> content = new Vector<HashMap>();
		HashMap info = new HashMap();
		
		Vector<HashMap> hmOfferingDetails = new Vector<HashMap>();
		
		Iterator iOffrIds = lOffrIds.iterator();
		
		while(iOffrIds.hasNext()){
			String sOffrId = (String)iOffrIds.next();
			HashMap hmOffrRecord = new HashMap(4);
			
			if(hOffrDetails.containsKey(sOffrId)){
				hmOffrRecord.put("", "ELEMENT");
				hmOffrRecord.put("id", sOffrId);
				hmOffrRecord.put("name", hOffrDetails.get(sOffrId));
				hmOffrRecord.put("association", hOffrCiDetails.get(sOffrId));
				
				hmOfferingDetails.add(hmOffrRecord);
			}else{
				
				Offerings offrObj = ServiceOfferingHelper.getOffering(sOffrId);
				
				hmOffrRecord.put("", "ELEMENT");
				hmOffrRecord.put("id", sOffrId);
				hmOffrRecord.put("name", offrObj.getOfferingName());
				hmOffrRecord.put("association", new HashMap());
				
				hmOfferingDetails.add(hmOffrRecord);
			}
			
		}
		
		info.put("OFFERING_DETAILS", hmOfferingDetails);
		info.put("CMDB_URL", getCMDBURL());
		info.put("VISUALIZER_URL", getVisualizerURL()+"?uuid=");
		info.put("tenant_id", ObjectID);
		
		content.add(info);
		
		return content;
	
	}
	
	public static String getCMDBURL() throws RemoteException{
		
		CMDBWebserviceManager oWSManager = new CMDBWebserviceManager();
		return oWSManager.getCMDBURL();
	}
	
	private static String getVisualizerURL(){
		
		String sVisProtocol = "";
		String sVisHostname = "";
		String sVisPortNo = "";
		String sProduct = "cmdbvisualizer";
		
		Configuration c = new Configuration();
		Hashtable cfg = c.queryConfigurationObjects("USV", "INSTALLED_DEFAULT", sProduct);
		
		Enumeration enu = cfg.keys();
		while (enu.hasMoreElements()) {
		    String skey = (String) enu.nextElement();
		    // A key with fewer than two dots leaves an index at -1, and substring then throws,
		    // ending the lookup.
		    int n1 = skey.indexOf(".");
		    int n2 = skey.indexOf(".", n1+1);
		    String[] stkey = new String[3];
		    stkey[0] = skey.substring(0, n1);
		    stkey[1] = skey.substring(n1+1,n2);
		    stkey[2] = skey.substring(n2+1);
		    
		    ConfigurationObject obj = (ConfigurationObject) cfg.get(skey);
		    String svalue = obj.getValue();
		    if (stkey[2].equalsIgnoreCase("hostname"))
		    	sVisHostname = svalue;
		    else if (stkey[2].equalsIgnoreCase("portno")) 
				sVisPortNo = svalue;
		    else if (stkey[2].equalsIgnoreCase("enablehttps")) {
				if (svalue.equalsIgnoreCase("0")) {
					sVisProtocol = "http";
				} else {
					sVisProtocol = "https";
				} 
		    }
		}

		return sVisProtocol+"://"+sVisHostname+":"+sVisPortNo+"/CMDBVisualizer/";
	}
	
	
	
	/**
	 * Runs a CMDB CI search and shapes the page for the UI as a pageno map, the Search and a
	 * CMDB_CI_DETAILS map. A page size of -1 returns that shape at once, with no webservice call,
	 * a bucket size of 20 and pageno set to iEnd.
	 */
	public static Object getCIList (int iStart, int iEnd, int iBucketNum, int iResultsPerPage,
									String queryStr, String searchType, LoggedInUser loggedInUsrObj) throws Exception {
	   
		
		if (iResultsPerPage == -1) {
			Vector content = new Vector();
			HashMap info   = new HashMap();
		
			info.put("", "CMDB_CI_DETAILS");

			Search hSearch = Search.getSearch("cmdb_ci_search");
			hSearch.setBucketSize(20);
			hSearch.setBucketNum(iBucketNum);
			hSearch.put("icguinode", "usermanagementpre");
		    HashMap hPageNo = new HashMap();
			
			hPageNo.put("pageno", iEnd);

			content.addElement(hPageNo);
			content.addElement(hSearch);
			content.addElement(info);
			
			return content;
		}
		

		Vector content = new Vector();
		
		// queryStr holds '!'-separated queries of the form field|operator|value. For example
		// "name|op|web!class|op|" gives fields [name, class], operators [op, op] and values [web,
		// ""], because split drops the trailing empty token. A query with only one part throws
		// ArrayIndexOutOfBoundsException, and an empty queryStr means zero queries.
		String[] queries = queryStr.split("\\!") ;
		int iNoOfQueries = queries.length;
		int count = 0;
		if("".equals(queryStr)){
			iNoOfQueries = 0;
		}
		
		String[] sSearchItem = new String[iNoOfQueries];
		String[] operation = new String[iNoOfQueries];	
		String[] sSearchStr = new String[iNoOfQueries];
		
 		while(count < iNoOfQueries) {
 			
			String[] tokens = queries[count].split("\\|");
			if(!"".equals(queryStr)){

			    if(tokens.length < 3) {
			    	sSearchItem[count] = tokens[0];
			    	operation[count] = tokens[1];
			    	sSearchStr[count] = "";
			    }
			    else{
			    	sSearchItem[count] = tokens[0];
			    	operation[count] = tokens[1];
			    	sSearchStr[count] = tokens[2];		    	
			    }
			}
			
		    count++;
		}
		
		try {
			
			// Only WebserviceException is caught here; it is printed and an empty vector is
			// returned. Other exceptions propagate to the caller.
			CMDBWebserviceManager oWSManager = new CMDBWebserviceManager(loggedInUsrObj);
			HashMap hResultSet = oWSManager.getAllCIList(iStart, iEnd, iBucketNum, iResultsPerPage, sSearchStr, operation, sSearchItem);
			
			int length = (Integer)hResultSet.get("count");
			
			HashMap info   = new HashMap();
			info.put("","CMDB_CI_DETAILS");
			
			if(length>0){
				
				Document listDoc = (Document)hResultSet.get("data");
				String sCMDBBaseURL = (String)hResultSet.get("CMDBURL");
				String sCMDBVisualizerBaseURL = getVisualizerURL();		
				int iSid = (Integer)hResultSet.get("sid");
				
				Element listRootElement = listDoc.getDocumentElement();
				NodeList AttrNames = listRootElement.getElementsByTagName(ATTRIBUTE_NAME);
				NodeList AttrValues = listRootElement.getElementsByTagName(ATTRIBUTE_VALUE);
				
				String id = "";
				String name = "";
				String uuid = "";
				String sCIClass = "";
				String sCIFamily = "";
				String sDeleteFlag = "";			
				String  CMDBVisualizerURL = "";
				// Each row's cmdburl is the CMDB base URL from the reply with a fixed page path
				// appended.
				String sCMDBCICreateURL = sCMDBBaseURL+"CAisd/pdmweb.exe?";
				
				int counter=1;
				for(int i = 0; i < AttrNames.getLength();i++){
					Node AttrName = AttrNames.item(i).getFirstChild();
					Node AttrValue = AttrValues.item(i).getFirstChild();
					
					id = AttrName.getNodeValue(); 
					if(id.equalsIgnoreCase(ID) && AttrValue != null){
						uuid = AttrValue.getNodeValue();
					}else if(id.equalsIgnoreCase(CI_NAME)){
						if(AttrValue != null)
							name = AttrValue.getNodeValue();
						// The visualizer link uses the session id from the reply and the UUID seen
						// before the name.
						CMDBVisualizerURL = sCMDBVisualizerBaseURL+"?sid="+iSid+"&uuid="+uuid;
					}else if(id.equalsIgnoreCase("class") && AttrValue != null){
						sCIClass = AttrValue.getNodeValue();
						sCIClass = CMDBWebserviceManager.hClassDetails.get(sCIClass);
					}else if(id.equalsIgnoreCase("family") && AttrValue != null){ 
						sCIFamily = AttrValue.getNodeValue();
						sCIFamily = CMDBWebserviceManager.hFamilyDetails.get(sCIFamily);
					}else if(id.equalsIgnoreCase(CI_INACTIVE)){
						
						// A row is emitted on each delete_flag attribute, so delete_flag must
						// close each CI's attributes. The locals are not reset, so a CI missing an
						// attribute shows the value from the CI before it.
						if(AttrValue != null)
							sDeleteFlag = AttrValue.getNodeValue();
					
						HashMap<String , String> hCMDBRecod = new HashMap<String , String>();
						hCMDBRecod.put(CI_NAME, name);
						hCMDBRecod.put(ID, uuid);
						hCMDBRecod.put("class", sCIClass);
						hCMDBRecod.put("family", sCIFamily);
						hCMDBRecod.put(CI_INACTIVE, sDeleteFlag);				
						hCMDBRecod.put("cmdburl", sCMDBCICreateURL);
						hCMDBRecod.put("visualizerurl", CMDBVisualizerURL);
						
						info.put("ELEMENT" +counter, hCMDBRecod);
						counter++;
					}
				
				}//for ENds

				// iEnd is clamped to the last index, so start 20, end 29 and 25 matches give 24.
				if(iEnd >= length)
					iEnd = length-1;
			}
			
			Search hSearch = Search.getSearch("cmdb_ci_search");
			hSearch.setBucketSize(iResultsPerPage);
			// The Search gets iBucketNum plus one. For the bucket-based entry point this restores
			// the one-based number it was given.
			hSearch.setBucketNum(iBucketNum+1);
			hSearch.setTotalCount(length);
			hSearch.setSql(queryStr);
			hSearch.setFilter(Util.getArgs(queryStr));
			hSearch.put("searchtype", searchType);
            hSearch.put("query", queryStr);
		    HashMap hPageNo = new HashMap();
			
			hPageNo.put("pageno", iEnd);

			content.addElement(hPageNo);
			content.addElement(hSearch);
			content.addElement(info);
					
		} 
		catch (WebserviceException e) {
			e.printStackTrace();
		}
		
		return content;
	}
	
	
	/**
	 * Returns a map from offering ID to a list of CI maps (id, name, class, family, delete_flag)
	 * for the given offerings, and fills hOffrDetails with offering ID to name as an output. An
	 * empty map comes back when none of the offerings has links. On any exception the work is
	 * rolled back and logged, and null is returned.
	 */
	public static HashMap getCIListForOffering(List lOffrIds, HashMap hOffrDetails) {

		log.trace("Entering  getCIListForOffering");
		IDataSource db = null;
		
		try {	
			//lOffrIds contains Offering ids

			db = BillingManager.getBillingDB("");

			CMDBUtil.commaSeparatedList(lOffrIds.iterator(), -2);			
			HashMap hmOffrRecord = new HashMap();
			
			// Offering IDs are bound one per IN placeholder. This first query only gathers the CI
			// UUIDs, so CMDB details can be fetched once for all of them.
			Iterator iterCIIds = db.executeQuery("select CI_UUID from usm_link_offering_ci UO where UO.OFFERING_ID IN "+Util.buildInQuery(lOffrIds.toArray()), lOffrIds);
			
			List lCIIds = new ArrayList();
			DBObject obj = null;
			byte[] sCIId;
			
			while(iterCIIds.hasNext()){
				obj = (DBObject)iterCIIds.next();
				
				sCIId = (byte[])obj.get("ci_uuid");
				
				lCIIds.add(Util.convertBytesToString(sCIId));
			}
			
			if(lCIIds.size() <= 0)
				return hmOffrRecord;
			
			/*CI details (name, class, family, status) keyed by CI UUID*/
			Map<String, String[]> hCMDBRecod = getCIDetails(lCIIds.iterator());
			
			// The second query joins usm_offering for the names. A CI absent from the webservice
			// reply leaves sCIDetails null, and indexing it throws, which ends in the null return.
			Iterator iterCIs = db.executeQuery("select UO.OFFERING_ID,CI_UUID,OFFERING_NAME from usm_link_offering_ci UO,usm_offering UCM where UO.OFFERING_ID=UCM.OFFERING_ID AND UO.OFFERING_ID IN "+Util.buildInQuery(lOffrIds.toArray()), lOffrIds);

			while (iterCIs.hasNext()) {
				
				obj = (DBObject)iterCIs.next();
				String sOfferId = obj.getString("offering_id");
				String sOfferName = obj.getString("offering_name");
				
				
				sCIId = (byte[]) obj.get("ci_uuid");

				String sUUID = Util.convertBytesToString(sCIId);
				
				String[] sCIDetails = hCMDBRecod.get(sUUID);
				
				// The first row of each offering creates its list and records its name; later rows
				// append to that list.
				if(hmOffrRecord.containsKey(sOfferId)){
					List lOffr = (List)hmOffrRecord.get(sOfferId);
					HashMap hmCIInfo =  new HashMap();

					hmCIInfo.put("", "ELEMENT");
					hmCIInfo.put(ID, sUUID);
					hmCIInfo.put(CI_NAME, sCIDetails[0]);
					hmCIInfo.put("class", sCIDetails[1]);
					hmCIInfo.put("family", sCIDetails[2]);
					hmCIInfo.put(CI_INACTIVE, sCIDetails[3]);
					
					lOffr.add(hmCIInfo);
				}else{
					List lOffr = new ArrayList();
					HashMap hmCIInfo =  new HashMap();

					hmCIInfo.put("", "ELEMENT");
					hmCIInfo.put(ID, sUUID);
					hmCIInfo.put(CI_NAME, sCIDetails[0]);
					hmCIInfo.put("class", sCIDetails[1]);
					hmCIInfo.put("family", sCIDetails[2]);
					hmCIInfo.put(CI_INACTIVE, sCIDetails[3]);
					
					lOffr.add(hmCIInfo);
					
					hmOffrRecord.put(sOfferId, lOffr);
					hOffrDetails.put(sOfferId, sOfferName);
				}
							
			}
			
			return hmOffrRecord;
			
		}catch(Exception e){
			if (db != null)
				db.rollback();
			
			log.error("Exception getting CI list for offering", e);
		}
		
		return null;
	}
}
