package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.ServiceOptionPolicyLink;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.ContentEngine.CCommon;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.model.ServiceOption;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionHelper;
import com.ca.usm.hdt.HierachicalDataTypes;
import com.ca.usm.integration.itam.ITAMIntegrationManager;
import com.ca.usm.ruleEngine.ContentEngine.CRuleAdmin;
import com.ca.usm.ruleEngine.RuleOperations;
import com.ca.usm.user.CatalogContextUser;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import com.ca.usm.util.WebUtil;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("serial")
public class CService extends BillingContentPlugin {
	private static final Log log = LogFactory.getLog(CService.class);
	
	public List<IDataObject> getFormFieldsByFormId(String NspPath, String ObjectId, String formEntityId){
		// found loggedInUser Locale object of loggedInUser
		Locale l = WebUtil.getChosenLocale(getUserObj().getLocaleObject()).getSupportedLanguageLocale();
		String ls = l.toString();
		//Store fields of both query in a map see if there are duplicate entries
		// if duplicate entries found return only the first query entries
		//duplicate entries occur when current request_form is configured for locale other that default
		//for that reason we need to fetch default request_form fields also
		HashMap<String, IDataObject> objMap = new HashMap<String, IDataObject>();
		List<IDataObject> retList = new LinkedList<IDataObject>();
		try {
			CommonDB db = CommonDB.getDB();
			Iterator<?> itr = db.executeQuery("select c.attr_value as form_field_id, c2.attr_value as form_field_display_name, "
					+ "e.form_entity_type as form_field_type from usm_form_entities e, usm_form_component_attributes c, usm_form_component_attributes c2 "
					+ "where (e.form_entity_path like ? or e.form_entity_id = ?) and e.form_entity_type not in (3,4,6,10,11,13,15,16,22) "
					+ "and e.form_entity_id = c.form_comp_id and c.attr_name = '_id' and c.attr_locale = '_system' "
					+ "and c2.form_comp_id = c.form_comp_id and c2.attr_name = 'label' and c2.attr_locale = ? "
					+ "order by e.form_entity_path,e.form_entity_position", Arrays.asList("%/"+formEntityId+"/%", formEntityId, ls));
			while(itr.hasNext()){
				IDataObject obj = (IDataObject)itr.next();
				if (obj.getString("form_field_display_name", null) != null){
					//Form Fields with no field name are considered deleted in the request_form
					//but kept in table so form can restore deleted field
					objMap.put(obj.getString("form_field_id", ""), obj);
				}
			}
			//fetch default request_form entries
			itr = db.executeQuery("select c.attr_value as form_field_id, e.form_entity_name as form_field_display_name, "
					+ "e.form_entity_type as form_field_type from usm_form_entities e, usm_form_component_attributes c "
					+ "where (e.form_entity_path like ? or e.form_entity_id = ?) and e.form_entity_type not in (3,4,6,10,11,13,15,16) "
					+ "and e.form_entity_id = c.form_comp_id and c.attr_name = '_id' and c.attr_locale = '_system' "
					+ "order by e.form_entity_path,e.form_entity_position", Arrays.asList("%/"+formEntityId+"/%", formEntityId));
			while(itr.hasNext()){
				IDataObject obj = (IDataObject)itr.next();
				if (!objMap.containsKey(obj.getString("form_field_id", ""))){
					//there is no local entry with same field id add this field id from default locale
					retList.add(obj);
				}else {
					//there is local entry with same field id, use the localized entry instead
					retList.add(objMap.get(obj.getString("form_field_id", "")));
				}
			}
		} catch (Exception e){
			log.error("Error fetching fields for the form = " + formEntityId);
			log.error(e.getMessage());
		}
		return retList;
	}
	
	public List<IDataObject> getResourceTypes(String NspPath, String ObjectId){
		List<IDataObject> retList = new LinkedList<IDataObject>();
		
		String tenantId = getTenantObj().getTenantID();
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			HierachicalDataTypes.Dao hDao = db.buildDao(HierachicalDataTypes.Dao.class);
			List<HierachicalDataTypes> types = hDao.findAllActiveTypes(tenantId, 1);
			
			//set the first entry as null so user can choose nothing.
			IDataObject obj = new DBObject("usm_hierachical_data_types");
			obj.put("hdt_id", "");
			obj.put("hdt_name", "");
			retList.add(obj);
			retList.addAll(types);
		} catch (Exception e){
			log.error("Error fetching Resource Types!");
			log.error(e.getMessage());
		}finally{
			if (db !=null)
				db.disconnect();
		}
		return retList;
	}

  public HashMap<String, String> postHttpRequest(String NspPath, String ObjectId, String url, String data) throws Exception {
	URL postUrl = new URL(url);
	URL allowedUrl = new URL(ITAMIntegrationManager.getITAMWebserviceGetObectInformationURL());
	// if the url provided by the user does not match the host of the configured ITAM web service URL it throws
	// contentAccessDeniedException preventing users to access other services represented by URLs.
	if (url == null || !postUrl.getHost().equals(allowedUrl.getHost())) {
		throw new contentAccessDeniedException();
	}
	HashMap<String, String> response = new HashMap<String, String>();
    HttpClient client = new DefaultHttpClient();
    HttpPost method = new HttpPost(url);
		
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    for(String param : Util.getArgs(data)){
		String name = Util.getArgName(param);
		String val = Util.getArgValue(param);
    	params.add(new BasicNameValuePair(name, val));
    }
    method.setEntity(new UrlEncodedFormEntity(params));
		
	try {
		HttpResponse httpResponse = client.execute(method);
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_IMPLEMENTED) {
			log.error("The Post method is not implemented by URI: " + url);
		}			
		String resp =  EntityUtils.toString(httpResponse.getEntity());
		response.put("response", resp);
	} catch (Exception e) {
		log.error("", e);
		response.put("error", "");
	}		
	return response;
  	
  }
	
 
	public Object saveOffering(String NspPath, String ObjectID, String offeringName, String status, String dateAvailable, 
       String dateUnavailable, String dateCreated, String dateCancelled, String description, String infoLink, String selectionType, 
       String imageFile, String code, String approvalLevel, String approvalProcess, String version, String sortType, String sortNumber,  
       String sortOrder, byte[] image, String isLeaf, String aclInfo, String type, String defaultOnApprovalStatus, String showSubFolderInBrowseCatalog,
       String businessHourId, String calendarId, String mobileenabled, String rateplanheaderdisplay) {
		// saves the offering
		Object ret = editOffering(NspPath, ObjectID, offeringName, status,
				dateAvailable, dateUnavailable, dateCreated, dateCancelled,
				description, infoLink, selectionType, imageFile, code,
				approvalLevel, approvalProcess, version, sortType, sortNumber,
				sortOrder, image, isLeaf, aclInfo, type, defaultOnApprovalStatus, showSubFolderInBrowseCatalog, 
	            businessHourId, calendarId, mobileenabled,rateplanheaderdisplay);
		// get the latest information from server.
		Vector<Object> offeringObj = (Vector<Object>) getOffering(NspPath, ObjectID);
		// add flag for the UI
		Hashtable<String, Object> ht = new Hashtable<String, Object>();
		ht.put("offeringSaved", "1");

		offeringObj.addElement(ht);
		if (ret instanceof Offerings
				&& ((Offerings) ret).getString("brokeInheritance") != null) {
			ht.put("brokeInheritance", "true");
		}
		return offeringObj;
	}


public Object setOfferingPermissions(String NspPath, String ObjectID,
			String offeringID, String aclInfo) {

		// Commit to the database
		List saveOfferingPermissions = new ArrayList();
		try {
			CommonDB db = CommonDB.getDB();
			Offerings offeringObj = ServiceOfferingHelper.getOffering(offeringID);
			offeringObj.setPermission(aclInfo, true);
			db.save(offeringObj);
			// get the latest information from server.
			CCommon commonObj = new CCommon();
			saveOfferingPermissions = commonObj.getUserGroups("usm_offering", offeringID);
	
		} catch (Exception e) {
			log.error("Error in saving and returning  offering permission", e);
		}
		return saveOfferingPermissions;
	}
	
	

	/**
	 * Gets all offering attributes and details for inputs on the offering titled div.
	 */
	public Object getOfferingDefinition(String NspPath, String ObjectID, String offeringID) throws Exception {
		Vector content = new Vector();
		LoggedInUser loggedInUsrObj = getUserObj();
		Hashtable info = new Hashtable();
		IDataSource db = null;
		try {
			log.debug("In getOfferingDefinition... ");
			Offerings offering = ServiceOfferingHelper.getOffering(offeringID, true);
			Tenant tenantObj = getTenantObj();
			String catalogBU = BillingConfig.getCatalogBusinessUnit(tenantObj, true);
			validateOfferingAccess(loggedInUsrObj, info, offering, catalogBU, false);
			String domain = offering.getDomain();
			String currency = getCurrency(content, domain);
			db = BillingManager.getBillingDB("");
		
			Vector<Object> rpList = getIncludedRatePlans(db, offering, currency);
			db.commit();
			
			content.addElement(rpList);
			content.addElement(offering);

		} catch (Exception ex) {
			log.error("CSRV0017", ex);
			if(db != null) db.rollback();
			info.put("result", 0);
			info.put("result_msg", ex.getMessage());
		}
		return content;
	}

	protected void validateOfferingAccess(LoggedInUser loggedInUsrObj, Hashtable<String, Object> info,
			Offerings offering, String catalogBU, boolean isRequestMode) throws Exception, CommonException {
		if ((isRequestMode && !offering.getDomain().equals(catalogBU)) || (!offering.hasPermission(CatalogContextUser.getContextUser(loggedInUsrObj)))) {
			info.put("error_code", 1);
			throw new CommonException(1, "User doesn't have permission to offering.");
		}
		if (offering.getStatus() == 0
				|| (offering.getStatus() == 2 && isRequestMode)
				|| (offering.getStatus() == 7 && isRequestMode)
				|| offering.getStatus() == 4) {
			info
					.put("error_code", 2);
			throw new CommonException(2,
					"Offering has either been deleted, cancelled or is no longer available");
		}

	}


	/**
	 * Creates the list of included rate plans and rate plan definitions.
	 */
	protected Vector<Object> getIncludedRatePlans(IDataSource db, Offerings offering, String currency)
			throws Exception {
		return getIncludedRatePlans(db, offering, currency, false);
	}

	protected Vector<Object> getIncludedRatePlans(IDataSource db,
			Offerings offering, String currency, Boolean flag)
			throws Exception {
		log.debug("getting included rate plans... ");
		// get the top base offering in case this offering has one.
		Offerings topOffering = offering.getTopBaseOffering();
		Iterator<?> iter = topOffering.queryIncludedRatePlans(true);
		Vector<Object> vIncludedRatePlans = new Vector<Object>();
		while (iter.hasNext()) {
			vIncludedRatePlans.add(iter.next());
		}

		vIncludedRatePlans = topOffering.sortRatePlans(vIncludedRatePlans);
		iter = vIncludedRatePlans.iterator();
		log.trace("looping thru included rate plans... ");
		Vector<Object> rpList = new Vector<Object>();
		while (iter.hasNext()) {
			RatePlan ratePlan = (RatePlan) iter.next();
			// when flag is true, rate plans are not filtered by the user's permission
			if (flag || ratePlan.hasPermission(ratePlan.getRatePlanID(), CatalogContextUser.getContextUser(getUserObj()), offering.getOfferingID())) {
				RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition(offering);
				Vector<Object> defList = new Vector<Object>();
				addRatePlanDef(CatalogContextUser.getContextUser(getUserObj()), db, defList, rpd, null, currency, false);
				// If defList is empty, don't show the rate plan since no active rate items
				if (defList.size() > 0) {
                    Vector<Object> rpCol = new Vector<Object>();
                    rpCol.addElement(ratePlan);
                    rpCol.addElement(defList);
                    rpList.addElement(rpCol);
				}
			}
		}
		return rpList;
	}
	
	public Object updateOverviewText(String NspPath, String ObjectID, String offeringId, String overviewText)
			throws Exception {
		Vector content = new Vector();
		Hashtable info = new Hashtable();
		info.put("", "info");
		Offerings offering = null;
		try {
			offering = ServiceOfferingHelper.getOffering(offeringId);
			offering.setOverviewText(overviewText);
			offering.setLastModified(Util.getTodayAsGMT());
			offering.save();
			info.put("result", 1);
		} catch (Exception ex) {
			log.error("CSRV0017", ex);
			info.put("result", 0);
		}

		content.add(info);
		return content;
	}

	public Object getDependenciesForServiceOption(String NspPath, String ObjectID,
			String optionRow) {
		
		IDataSource db = null;
		Vector<Object> content = new Vector<Object>();
		
		try {
			db = CommonDB.getDB();
			RuleOperations ruleOperations = new RuleOperations();
			int serviceOptionId = ServiceOptionHelper.findRateItemServiceOptionIdByRow(db, Integer.parseInt(ObjectID), Integer.parseInt(optionRow));
			
			Hashtable<String, Object> info = new Hashtable<String, Object>();
			info.put("rate_plan_id", ObjectID);
			info.put("rate_row", optionRow);
			
			if(serviceOptionId > -1) {
				IDataObject uselocal = null;
				ServiceOption.Dao dao = db.buildDao(ServiceOption.Dao.class);
				uselocal = dao.findLocalPolicyUsageById(serviceOptionId);
				
				info.put("use_local_policy", uselocal.getInteger("local_policies_only", 0));
				info.put("use_local_action", uselocal.getInteger("local_actions_only", 0));
				info.put("serviceoptionId", serviceOptionId);
				
				Hashtable<String,TreeMap<String, Integer>> policyListHT = ServiceOptionHelper.getPolicyNameStatusforServiceOptionID(db, serviceOptionId);
				Iterator iterator = policyListHT.keySet().iterator();
				Vector<Hashtable<String, Object>> policyVec = new Vector<Hashtable<String, Object>>();
				
				while (iterator.hasNext()) {
					String policyId = iterator.next().toString();
					TreeMap<String, Integer> policyValues = policyListHT.get(policyId);
					Hashtable<String, Object> policyHT = new Hashtable<String, Object>();
					policyHT.put("", "POLICY");
					policyHT.put("policy_id", policyId);
					policyHT.put("policy_name", policyValues.firstKey());
					policyHT.put("policy_status", policyValues.firstEntry().getValue());
					policyVec.addElement(policyHT);
				}	
				
				info.put("policies", policyVec);
				
				Hashtable<String,String> actionListHT = ServiceOptionHelper.getActionForServiceOptionID(db, serviceOptionId);
				iterator = actionListHT.keySet().iterator();
				Vector<Hashtable<String, Object>> actionVec  = new Vector<Hashtable<String, Object>>();
				while(iterator.hasNext()) {
					String actionId = iterator.next().toString();
					String actionName = actionListHT.get(actionId).toString();
					Hashtable<String, Object> actionHT = new  Hashtable<String, Object>();
					actionHT.put("", "action");
					actionHT.put("action_id", actionId);
					actionHT.put("action_status", ruleOperations.isRuleActionEnabled(actionId) ? "1" : "0");
					actionHT.put("action_name", actionName);
					actionHT.put("rule_id", ruleOperations.getAction((CommonDB)db,actionId).getString("rule_id", ""));			
					actionVec.addElement(actionHT);
				}
				
				info.put("actions", actionVec);			
			}
			
			content.add(CRuleAdmin.getPAMConfigurationsInfo());
			content.add(info);
			db.commit();
		} catch(Exception e) {
			log.error("Error in retreiving dependencies", e);
			db.rollback();
		}
				
		return content;
	}
	
	public Object updatePoliciesToServiceOption(String NspPath, String ObjectID,
			String optionRow, String policies, String uselocalpolicy, String uselocalaction) {
		Vector<Object> content = new Vector<Object>();
		Hashtable<String, String> info = new Hashtable<String, String>();
		int addErrorCode = -1;
		int delErrorCode = -1;
		
		try {
			CommonDB db = CommonDB.getDB();	
			int serviceOptionId = ServiceOptionHelper.findRateItemServiceOptionIdByRow(db, Integer.parseInt(ObjectID), Integer.parseInt(optionRow));
			
			if(serviceOptionId != -1) {
				ServiceOption.Dao dao = db.buildDao(ServiceOption.Dao.class);
				dao.updateLocalPolicyStatusForServiceOption(Integer.parseInt(uselocalpolicy),serviceOptionId);
				dao.updateLocalActionStatusForServiceOption(Integer.parseInt(uselocalaction), serviceOptionId);
			
				// Policy list from UI has deletions in one part and additions in another, separated by !
				if(!Util.isEmpty(policies)) {				
					String[] policyLists  = policies.split("!");
					
					//run delete operations on service_option_policy_link
			  		String removedPolicies = policyLists[0];	  		
					delErrorCode = updatePolicyOptionLinks(db, serviceOptionId, removedPolicies);
										
					//run addition operations on service_option_policy_link
					String addedPolicies = policyLists[1];
					addErrorCode = updatePolicyOptionLinks(db, serviceOptionId, addedPolicies);
				}
				 
				 db.commit();
				 info.put("addErrorCode", String.valueOf(addErrorCode));
				 info.put("delErrorCode", String.valueOf(delErrorCode));
			}
		}catch (Exception e) {
			log.error("Error while updating the policies to service option", e);
			info.put("exception", "1");
		}
			   
		content.add(info);
		return content;
	}
	 
	public int updatePolicyOptionLinks(CommonDB db, int serviceOptionId, String policyStr) throws Exception {
		
		String []policyTemp = policyStr.split(":");
		String action="", policies="";
		if(policyTemp.length == 2) {
			action = policyTemp[0];
			policies = policyTemp[1];			
		}
		
		int errorCode = -1;
		Vector<String> policyList = Util.getSubArgs(policies);	
		
		if(serviceOptionId > -1) {
			ServiceOptionPolicyLink.Dao dao = db.buildDao(ServiceOptionPolicyLink.Dao.class);
			ServiceOption.Dao optionDao = db.buildDao(ServiceOption.Dao.class);
			
			//populate all descendants and ancestor service option for the 'serviceOptionID'
			boolean hasAncestor	 = false;
			boolean hasDescendants = false;
			ServiceOption serviceOption = optionDao.findById(serviceOptionId);
			List<ServiceOption> firstChildren = optionDao.getAllFirstChildren(serviceOptionId);				
			List<ServiceOption> descendants = new ArrayList<ServiceOption>();
			descendants	= ServiceOptionHelper.getAllInheritedServiceOptions(optionDao, descendants, firstChildren);
			
			if(serviceOption.getBaseOptionId() != -1) {
				hasAncestor = true;
			}
			
			if(descendants.size() > 0) {
				hasDescendants = true;
			}
						
			for(String policy: policyList) {
				//add
				if(action.equals("add") && dao.existsServiceOptionPolicy(policy, serviceOptionId).size() == 0) {
					dao.addLinkToOption(serviceOptionId, policy);
					
					if(hasDescendants) {
						for(ServiceOption descendant : descendants) {
							dao.addLinkToOption(descendant.getId(), policy);
							descendant.setTopBaseOptionId(serviceOptionId);
							db.save(descendant);
						}
					}
				}
				
				//delete
				if(action.equals("delete") && dao.existsServiceOptionPolicy(policy, serviceOptionId).size() > 0) {
					dao.deleteLinkFromServiceOption(serviceOptionId, policy);
					
					if(hasDescendants) {
						for(ServiceOption descendant : descendants) {
							dao.deleteLinkFromServiceOption(descendant.getId(), policy);
							descendant.setTopBaseOptionId(serviceOptionId);
							db.save(descendant);
						}
					}
				}
			}
							
			//break the inheritance from the ancestor service option
			if(hasAncestor) {
				serviceOption.setBaseOptionId(-1);
				serviceOption.setTopBaseOptionId(-1);
				db.save(serviceOption);
			}
		}
		return errorCode;
	}
	
}
