package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.OfferingsPermission;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.ServiceOptionActionLink;
import com.ca.usm.billing.ServiceManager.ServiceOptionPolicyLink;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.model.ServiceOption;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionHelper;
import com.ca.usm.ruleEngine.RuleOperations;
import com.ca.usm.util.Util;
import com.ca.usm.util.WebUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Content plugin for service option rate definitions, their policy and rule action links, the
 * inheritance between options, and offering lookups; results go back as Vectors and Hashtables for
 * the interface.
 */
public class CService extends BillingContentPlugin {
	private static final Log log = LogFactory.getLog(CService.class);

	/**
	 * In delete mode the row goes and its option loses its links and its place in the inheritance
	 * chain; in update mode the edited row's new option gets the old option's links. On any
	 * exception the work is logged and rolled back, and whatever contentVector holds is returned.
	 */
	public Object updateRateDefWithDependencies(String NspPath,
			String ObjectID, String definition, String serviceOptionRow,
			String mode) {
		Vector<Object> contentVector = new Vector<Object>();
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			// The original option id is resolved before editRateDef changes the row, because links
			// are removed from, or copied from, that option after the edit.
			int serviceOptionId = ServiceOptionHelper
					.findRateItemServiceOptionIdByRow(db, Integer
							.parseInt(ObjectID), Integer
							.parseInt(serviceOptionRow));

			if (mode.equals("delete")) {
				contentVector = (Vector<Object>) editRateDef(NspPath, ObjectID,
						definition, "", false, 0);
				//Remove the links of the deleted service option
				removeOptionLinks(db, serviceOptionId);
				ServiceOption.Dao optionDao = db
						.buildDao(ServiceOption.Dao.class);
				boolean hasAncestor = false;
				boolean hasDescendants = false;
				ServiceOption serviceOption = optionDao.findById(serviceOptionId);
				List<ServiceOption> firstChildren = optionDao.getAllFirstChildren(serviceOptionId);
				List<ServiceOption> descendants = new ArrayList<ServiceOption>();
				ServiceOptionHelper.getAllInheritedServiceOptions(optionDao, descendants, firstChildren);
				if(serviceOption.getBaseOptionId()!=-1){
					hasAncestor = true;
				}
				if(descendants.size()>0){
					hasDescendants=true;
				}
				// Every inherited descendant now names this option as its top base.
				if(hasDescendants){
					for (ServiceOption descendant : descendants) {
						descendant.setTopBaseOptionId(serviceOptionId);
						db.save(descendant);
					}
				}
				// A base id of -1 means no ancestor; clearing both ids detaches this option from
				// the chain above it.
				if(hasAncestor){
					serviceOption.setBaseOptionId(-1);
					serviceOption.setTopBaseOptionId(-1);
					db.save(serviceOption);
				}
			}
			if (mode.equals("update")) {
				contentVector = (Vector<Object>) editRateDef(NspPath, ObjectID,
						definition, serviceOptionRow, false, 0);
				//Copy existing service links into new service option
				int newServiceOptionId = -1;
				// This is -1 when the edit result carries no savedNewItemRow; the check below then
				// skips the copy.
				Integer savedNewItemRow = getAddedRowIndex(contentVector);
				newServiceOptionId = ServiceOptionHelper
						.findRateItemServiceOptionIdByRow(db, Integer
								.parseInt(ObjectID), savedNewItemRow);
				if (newServiceOptionId != -1) {
					copyOptionLinks(db, serviceOptionId, newServiceOptionId);
				}
			}
			db.commit();
		} catch (Exception e) {
			log.error("Error in updating rate defintion dependencies..", e);
			db.rollback();
		}
		return contentVector;
	}

	/**
	 * Copies the local-only flags, policy links and rule action links from parentId to childId.
	 * Links the child already has are skipped, so repeated calls add no duplicates. Commits the
	 * shared data source before returning.
	 */
	private void copyOptionLinks(IDataSource db, int parentId, int childId)
			throws Exception {
		ServiceOption.Dao soDao = db.buildDao(ServiceOption.Dao.class);
		IDataObject useLocalObj = soDao.findLocalPolicyUsageById(parentId);
		// A missing or null flag is read as 0.
		int useLocalPolicyOnly = useLocalObj.getInteger(
				"local_policies_only", 0);
		soDao
				.updateLocalPolicyStatusForServiceOption(useLocalPolicyOnly,
						childId);
		int useLocalActionOnly = useLocalObj.getInteger("local_actions_only",
				0);
		soDao
				.updateLocalActionStatusForServiceOption(useLocalActionOnly,
						childId);

		// Copy Policies

		ServiceOptionPolicyLink.Dao dao = db
				.buildDao(ServiceOptionPolicyLink.Dao.class);
		List<ServiceOptionPolicyLink> policyList = dao
				.getPoliciesForServiceOption(parentId);
		for (int i = 0; i < policyList.size(); i++) {
			ServiceOptionPolicyLink obj = policyList.get(i);
			if (dao.existsServiceOptionPolicy(obj.getPolicyId(), childId)
					.size() == 0) {
				dao.addLinkToOption(childId, obj.getPolicyId());
			}
		}
		//Copy Rule actions
		ServiceOptionActionLink.Dao daoAction = db
				.buildDao(ServiceOptionActionLink.Dao.class);
		List<ServiceOptionActionLink> actionList = daoAction
				.getActionsForServiceOption(parentId);
		RuleOperations ruleOperations = new RuleOperations();
		for (int i = 0; i < actionList.size(); i++) {
			ServiceOptionActionLink obj = actionList.get(i);
			String action = obj.getActionId();
			if (daoAction.existsServiceOptionRuleAction(action, childId).size() == 0) {
				daoAction.addLinkToAction(childId, action);
				// The subscriber is added with a null action status.
				ServiceOptionHelper.addJMSSubscriberToOption(null, db,
						action, childId, ruleOperations);
			}
		}
		db.commit();
	}

	/*
	 * Remove all the Links from the Service Option And Delete the JMS
	 * subscriptions for rule engine
	 */
	private void removeOptionLinks(IDataSource db, int serviceOptionId)
			throws Exception {
		ServiceOptionPolicyLink.Dao dao = db
				.buildDao(ServiceOptionPolicyLink.Dao.class);
		List<ServiceOptionPolicyLink> policyList = dao
				.getPoliciesForServiceOption(serviceOptionId);
		for (int i = 0; i < policyList.size(); i++) {
			ServiceOptionPolicyLink obj = policyList.get(i);
			dao.deleteLinkFromServiceOption(serviceOptionId, obj.getPolicyId());
		}

		//Delete rule actions
		ServiceOptionActionLink.Dao daoAction = db
				.buildDao(ServiceOptionActionLink.Dao.class);
		List<ServiceOptionActionLink> actionList = daoAction
				.getActionsForServiceOption(serviceOptionId);
		RuleOperations ruleOperations = new RuleOperations();
		for (int i = 0; i < actionList.size(); i++) {
			ServiceOptionActionLink obj = actionList.get(i);
			String action = obj.getActionId();
			if (daoAction.existsServiceOptionRuleAction(action, serviceOptionId)
					.size() > 0) {
				daoAction.deleteLinkFromServiceOption(serviceOptionId, action);
				ruleOperations.publishActionMessage((CommonDB) db, action,
						3, String
								.valueOf(serviceOptionId));
			}
		}
		db.commit();
	}

	/**
	 * Expects element 0 to be a Vector whose element 0 is the info Hashtable. Returns -1 when the
	 * vector is null or empty, or when the key is absent.
	 */
	private Integer getAddedRowIndex(Vector<Object> contentVector) {
		Integer savedNewItemRow = new Integer(-1);
		if (contentVector != null && contentVector.size() > 0) {

			Vector<Object> objVector = (Vector<Object>) contentVector.get(0);
			Hashtable<String, Object> infoTable = (Hashtable<String, Object>) objVector
					.get(0);
			if (infoTable.containsKey("savedNewItemRow")) {
				savedNewItemRow = (Integer) infoTable.get("savedNewItemRow");
			}
		}
		return savedNewItemRow;
	}

	/**
	 * One info table is always returned. If the lookup fails, it has no "options" entry.
	 */
	public Object getDependentServiceOptionsForPolicy(String NspPath,
			String ObjectID, String policyId) {
		Vector<Object> content = new Vector<Object>();
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("policyId", policyId);
		Vector<Hashtable<String, String>> soVec = new Vector<Hashtable<String, String>>();
		try {
			IDataSource db = CommonDB.getDB();
			ServiceOptionPolicyLink.Dao dao = db
					.buildDao(ServiceOptionPolicyLink.Dao.class);
			List<ServiceOptionPolicyLink> soLinks = dao
					.getServiceOptionForPolicy(policyId);
			for (int i = 0; i < soLinks.size(); i++) {
				ServiceOptionPolicyLink sopObj = soLinks.get(i);
				Hashtable<String, String> ht = ServiceOptionHelper
						.getServiceOptionInformation(db, sopObj
								.getServiceOptionId());
				soVec.addElement(ht);
			}
			info.put("options", soVec);
			db.commit();
		} catch (Exception e) {
			log.error("Error in retreiving dependent service options", e);
		}
		content.add(info);
		return content;
	}

	public Object updateOptionLinks(String NspPath, String ObjectID,
			String serviceOptionId, String actionStr, String mode,
			String uselocalAction) throws Exception {
		return updateOptionLinks(NspPath, ObjectID, serviceOptionId, actionStr,
				mode, uselocalAction, true);
	}

	/**
	 * actionStr holds entries of the form "actionId|status". mode "add" links each action to the
	 * option and to all its descendants; mode "delete" unlinks them. An empty result table means
	 * success, and errorCode "1" means failure.
	 */
	public Object updateOptionLinks(String NspPath, String ObjectID,
			String serviceOptionId, String actionStr, String mode,
			String uselocalAction, boolean includeSubscriber) throws Exception {
		Vector<String> actionList;
		Hashtable<String, String> ht = new Hashtable<String, String>();

		try {

			CommonDB db = CommonDB.getDB();
			actionList = Util.getArgs(actionStr);
			int soID = Integer.parseInt(serviceOptionId);
			String actionID = null;
			String actionStatus = null;
			int index = -1;
			RuleOperations ruleOperations = new RuleOperations();

			//Update use of local actions only field
			ServiceOption.Dao daoSO = db
					.buildDao(ServiceOption.Dao.class);

			// The local-actions flag is written even when soID is negative and the link handling
			// below is skipped.
			if (!Util.isEmpty(uselocalAction)) {
				daoSO.updateLocalActionStatusForServiceOption(Integer
						.parseInt(uselocalAction), soID);
			}
			
			
			if (soID > -1) {
				ServiceOptionActionLink.Dao dao = db
						.buildDao(ServiceOptionActionLink.Dao.class);
				ServiceOption.Dao optionDao = db
						.buildDao(ServiceOption.Dao.class);
				boolean hasAncestor = false;
				boolean hasDescendants = false;
				ServiceOption serviceOption = optionDao.findById(soID);
				List<ServiceOption> firstChildren = optionDao.getAllFirstChildren(soID);
				List<ServiceOption> descendants = new ArrayList<ServiceOption>();
				ServiceOptionHelper.getAllInheritedServiceOptions(optionDao, descendants, firstChildren);
				if(serviceOption.getBaseOptionId()!=-1){
					hasAncestor = true;
				}
				if(descendants.size()>0){
					hasDescendants=true;
				}
				for (int i = 0; i < actionList.size(); i++) {
					//Separate out the Action and its action status

					String action = actionList.elementAt(i);
					if (!Util.isEmpty(action)) {
						// The entry is split at the first '|': "12|1" gives actionID "12" and
						// status "1".
						index = action.indexOf('|');
						actionID = action.substring(0, index);
						actionStatus = action.substring(index + 1, action
								.length());
						// Descendants get the link only when the option itself lacked it. The
						// option's own subscriber is added in either case when includeSubscriber
						// is set.
						if (mode.equals("add")) {
							if (dao.existsServiceOptionRuleAction(actionID,
									soID).size() == 0) {
								//Add actionlink to parent and child options
								dao.addLinkToAction(soID, actionID);
								if(hasDescendants){
									for (ServiceOption descendant : descendants) {
										int descendantOptionId = descendant.getId();
										dao.addLinkToAction(descendantOptionId, actionID);
										if (includeSubscriber) {
											ServiceOptionHelper
											.addJMSSubscriberToOption(
													actionStatus, db,
													actionID, descendantOptionId,
													ruleOperations);
										}
									}
								}
							}
							if (includeSubscriber) {
								ServiceOptionHelper.addJMSSubscriberToOption(
										actionStatus, db, actionID, soID,
										ruleOperations);
							}
						}
						// Nothing is removed unless the option itself holds the link; the
						// descendants are then unlinked as well.
						if (mode.equals("delete")
								&& dao.existsServiceOptionRuleAction(actionID,
										soID).size() > 0) {
							//Remove actionlink from the parent and JMS subscriptions
							ServiceOptionHelper.removeActionLink(db, dao,
									actionID, soID, ruleOperations,
									includeSubscriber);
							if(hasDescendants){
								for (ServiceOption descendant : descendants) {
									int descendantOptionId = descendant.getId();
									ServiceOptionHelper.removeActionLink(db, dao,
											actionID, descendantOptionId,
											ruleOperations, includeSubscriber);
								}
							}
						}
					}
				}
				// After any link change this option becomes the top base of its descendants and is
				// cut from its own ancestor, as in the delete path above.
				if(hasDescendants){
					for (ServiceOption descendant : descendants) {
						descendant.setTopBaseOptionId(soID);
						db.save(descendant);
					}
				}
				if(hasAncestor){
					serviceOption.setBaseOptionId(-1);
					serviceOption.setTopBaseOptionId(-1);
					db.save(serviceOption);
				}
				db.commit();
			}

		} catch (Exception e) {
			log.error("Error in assocaiting actions to options..", e);
			ht.put("errorCode", "1");
		}
		return ht;
	}

	public Object getDependentServiceOptionsForAction(String NspPath,
			String ObjectID, String actionId) {
		Vector<Object> content = new Vector<Object>();
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("actionId", actionId);
		Vector<Hashtable<String, String>> soVec = new Vector<Hashtable<String, String>>();
		try {
			IDataSource db = CommonDB.getDB();
			ServiceOptionActionLink.Dao dao = db
					.buildDao(ServiceOptionActionLink.Dao.class);
			List<ServiceOptionActionLink> soLinks = dao
					.getServiceOptionForRuleAction(actionId);
			for (int i = 0; i < soLinks.size(); i++) {
				ServiceOptionActionLink sopObj = soLinks.get(i);
				Hashtable<String, String> ht = ServiceOptionHelper
						.getServiceOptionInformation(db, sopObj
								.getServiceOptionId());
				soVec.addElement(ht);
			}
			info.put("options", soVec);
			db.commit();
		} catch (Exception e) {
			log.error("Error in retrieving dependent service options", e);
		}
		content.add(info);
		return content;
	}

	/**
	 * Any failure is swallowed, and the lists gathered up to that point are returned.
	 */
	public Object getDependentInformationForServiceOption(String NspPath,
			String ObjectID, String optionRow) {
		Vector<Object> content = new Vector<Object>();
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		Vector<Hashtable<String, String>> soVec = new Vector<Hashtable<String, String>>();
		Vector dependencies = new Vector();
		try {
			Iterator<IDataObject> iter = ServiceOfferingHelper
					.getAssociatedOfferingInformationByRatePlanIdByOptionRow(
							Integer.valueOf(ObjectID), Integer
									.valueOf(optionRow));
			while (iter.hasNext()) {
				DBObject obj = (DBObject) iter.next();
				Hashtable<String, String> ht = new Hashtable<String, String>();
				// The entry under the empty key names the record kind, as "info" does for the
				// outer table.
				ht.put("", "offering");
				ht.put("name", obj.getString("offering_name"));
				ht.put("status", obj.getString("status"));
				soVec.addElement(ht);
			}
			BillingDB db = BillingManager.getBillingDB("");

			dependencies = getDependencyToAccounts(Integer.parseInt(ObjectID),
					Integer.parseInt(optionRow), db); //Get Account Information

		} catch (Exception e) {
		}
		info.put("offeringdependencies", soVec);

		info.put("accountdependencies", dependencies);
		content.add(info);
		return content;
	}

	/*
	 * Organize the sorted option Row sequence in Rate Plan Definitions
	 */
	public Object organizeRatePlan(String NspPath, String ratePlanId,
			String sortOptions) {
		log.debug("Start: organizeRatePlan ");

		Hashtable<String, Object> info = new Hashtable<String, Object>();
		CommonDB db = null;
		try {
			RatePlan ratePlan = ServiceOptionGroupHelper
					.getRatePlan(ratePlanId);
			if (ratePlan == null || sortOptions == null) {
				info.put("exception", "invalid_parameters");
				log.warn("Invalid parameters exiting the method");
				return info;
			}
			log.info("RateplanId: " + ratePlanId + ", Sort Options: "
					+ sortOptions);

			// Rate plans with status 6 or 7 are refused with "system_offering", and nothing is
			// written.
			if (ratePlan.getStatus() == 6 || ratePlan.getStatus() == 7) {
				info.put("exception", "system_offering");
				log.error("Can't update the System/Content imported offerings.");
				return info;
			}

			// The first argument's value is the sort type. For "custom" the second argument holds
			// oldRow/newRow pairs. Any other type changes nothing.
			Vector<String> options = Util.getArgs(sortOptions);
			String sortType = Util.getArgValue(options.get(0));
			log.trace("Sort type:" + sortType);
			db = CommonDB.getDB();
			RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition();

			if ("custom".equalsIgnoreCase(sortType)) {

				Vector<String> rowPairs = Util.getSubArgs(options.get(1));

				for (String rowPair : rowPairs) {
					String oldRow = Util.getArgName(rowPair);
					String newRow = Util.getArgValue(rowPair);
					log.debug("Old Value:" + oldRow + "; New Row:" + newRow);
					try {
						int oldRowNum = Integer.parseInt(oldRow);
						int newRowNum = Integer.parseInt(newRow);
						ServiceOptionHelper.updateRowNumber(db, rpd,
								oldRowNum, newRowNum);
					} catch (NumberFormatException e) {
						log.error("Invalid input for the row numbers.", e);
						info.put("exception", "invalid_row_parameters");
						if (db != null) {
							db.rollback();
						}
						return info;
					}
				}
			}
			db.commit();
		} catch (Exception e) {
			log.error("Exception occurred while update the option row numbers",
					e);
			if (db != null) {
				db.rollback();
			}
		}
		return info; //Return the Information Hashtable to the Interface
	}

	
	/**
	 * The function returns a list of offerings which has a name matches with the searching query string.
	 * 
	  * @param nspath
	  * @param objectId
	  * @param tenant
	  * @param searchQry
	  * @param offset
	  * @param limit
	  * @return List of offering names
	  */
	public List getOfferingNames(String nspath, String objectId,
			String tenant, String searchQry,String offset,String limit) {
		BillingDB db = null;		
		List<String> offrIdsList =  new ArrayList<String>();
		List<String> offrNames =  new ArrayList<String>();
		HashMap<String,String> matchedOfferings = new HashMap<String,String>();		
		
		// The returned value is not used.
		BillingConfig.getCatalogBusinessUnit(this.getTenantObj(), true);
		Locale l = WebUtil.getChosenLocale(this.getUserObj().getLocaleObject()).getSupportedLanguageLocale();
		// Language "en" and country "US" give "en_US"; a locale with no country gives "en_".
		String locale_code = l.getLanguage()+"_"+l.getCountry();
		
		// A null query gives null, while a failed query gives an empty list.
		if (searchQry == null) {
			return null;
		}

		try {
			db = BillingManager.getBillingDB("");		
		  		List subs = new ArrayList();
		  		// The same pattern is bound twice, once for the base name and once for the
		  		// localized value.
		  		subs.add('%'+searchQry+'%');
		  		subs.add('%'+searchQry+'%');
		  		subs.add(getTenantID());
		  		
		  		String operator = "like";
		  		// For data source type 2 both LIKE comparisons use the database's default
		  		// collation.
		  		if(db.getType() == 2){
		  			operator = "collate database_default " + operator;
		  		}
		  		
		  		Iterator<IDataObject> itr = db.executeQuery("select o.offering_id,o.offering_name,l.attr_localized_value from usm_offering o " +
		  				"left join usm_localization_value l on o.offering_id = l.obj_id AND obj_tbl_id=1 " +
		  				"AND l.attr_name='offering_name' AND l.locale_code = '"+locale_code+"' WHERE (o.offering_name " + operator + " ? OR l.attr_localized_value " + operator + " ? ) " +
		  						"AND o.selection_type = 2 AND (o.status = 1 OR o.status = 6) AND o.domain =?",subs, Integer.parseInt(offset), Integer.parseInt(limit));
		  		while (itr.hasNext()) {
		  			IDataObject obj = itr.next();
		  			offrIdsList.add(obj.get("offering_id").toString());
		  			// The localized name, when present, wins over the base offering name.
		  			if(obj.get("attr_localized_value") != null){
		  				matchedOfferings.put(obj.get("offering_id").toString(), obj.get("attr_localized_value").toString());
		  			}
		  			else{
		  				matchedOfferings.put(obj.get("offering_id").toString(), obj.get("offering_name").toString());
		  			}
		        }
		  		OfferingsPermission offPermission = new OfferingsPermission();
		  		// The HashSet drops duplicate ids but also loses the query order. Only ids the
		  		// user is permitted to see are kept.
		  		offrIdsList = offPermission.getAllowedOfferingIdList(new ArrayList<String>(new HashSet<String>(offrIdsList)), this.getUserObj());
		  		
		  		for(int i=0;i<offrIdsList.size();i++){
		  			// Names follow the order of the permitted id list.
		  			offrNames.add(matchedOfferings.get(offrIdsList.get(i)));
				}
		  	}
		catch (Exception e) {
			e.printStackTrace();
		}
		return offrNames;
	}
	
	
}
