/*
 * Imports and exports billing rate plans through the ixReader and ixWriter XML framework, together
 * with their rate items, inheritance and inclusion links, item extensions, keywords, SLA contracts
 * and metrics, and optionally forms. On import, importFile sets up the reader and hands it this
 * plugin, and importData then runs once per rate plan record. importData either sends an older
 * record layout to importOldRatePlan or uses tracking ids, dates and status to add, modify or
 * delete the plan, and then rebuilds its items and links. Instance fields carry state across those
 * calls: itemMap maps exported item ids to new ones so later inherited items can find their base,
 * and the counter names feed the summary. On export, exportFile queries plans with base plans
 * first and nests each plan's items and related records as field and value vector pairs.
 */
package com.ca.usm.ix.billing;

import com.ca.share.formsdesigner.base.dto.FDObject;
import com.ca.share.formsdesigner.base.dto.Form;
import com.ca.share.formsdesigner.base.service.FormExportService;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.ServiceManager;
import com.ca.usm.common.Keyword;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.common.IxExportImportMapping;
import com.ca.usm.ix.common.ixForm;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixTypeUtil;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.metering.SLAMetricInstance;
import com.ca.usm.sla.Contract;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.springframework.context.ApplicationContext;

import wv.Date;

/**
 * Uses inherited members such as report, getFlags, getValidDomain, parseDate and
 * getApplicationContext. One instance keeps its maps and sets for the whole run, so ids mapped by
 * earlier records are visible to later ones.
 */
public class ixRatePlan extends ixPlugin
{
	/**
	 * Maps an item_id as written in the XML to the item_id saved locally, both as strings.
	 * importData and importRateItemLinks read it to remap base_id when no tracking id resolves the
	 * base item, so a base item must be imported before the items inheriting from it.
	 */
	private HashMap itemMap = new  HashMap();
	/**
	 * Filled after each plan is saved, with the plan's old id as key and the new rate_plan_id as
	 * value, both as strings.
	 */
	private HashMap RatePlanMap = new  HashMap();
	
	// Counter names
	private String RATE_PLAN = "rate_plan";
	private String RATE_ITEM = "rate_item";
	private String RATEPLAN_INCLUSION = "rateplan_inclusion";
	/**
	 * Element tags for rate item extensions, SLA metric instances and contracts; the same strings
	 * name the child records on export and are looked up as children on import.
	 */
	private String RATEDEF_EXTENSION  = "usm_rate_def_ext";	
	private String RATEDEF_METRIC  = "usm_metric";	
	private String RATEDEF_CONTRACT    = "usm_contract";	
	private String RATEPLAN_INHERITANCE = "rateplan_inheritance";
	/**
	 * Separate counters for modified and deleted records let importFile report additions, changes
	 * and deletions on their own lines.
	 */
	private String RATE_PLAN_MOD = "rate_plan_mod";
	private String RATE_ITEM_MOD = "rate_item_mod";
	
	private String RATE_PLAN_DEL = "rate_plan_del";
	private String RATE_ITEM_DEL = "rate_item_del";
	
	/**
	 * Ids of metric instances and contracts inserted during this run, so the same id arriving
	 * under several rate items is saved at most once.
	 */
	Set<Integer> importMetricSet = new HashSet<Integer>();
	Set<Integer> importContractSet= new HashSet<Integer>();
	
	//Old Export style flag...
	private boolean OLD_STYLE = false;
	
	/**
	 * Set from the include_forms export option; when true, the form referenced by a type 14 rate
	 * item is written with that item.
	 */
	private Boolean includeForms = false;
	
	/**
	 * Hold the last tracking id read or written and the local id found for it. importData
	 * reassigns objectId for the plan and then for each item, so after the item loop it belongs to
	 * the last item.
	 */
	String trackUUID = "";
	String objectId= "";
	
	/*
	 * The following functions are overwritten from ixPlugin...
	 */
	public Vector getFormats()
	{
		// Adds XML to the formats offered by the base plugin.
		Vector formats = super.getFormats();
		formats.addElement("XML");
		return formats;
	}
	
	public String getParamHelp(int cmd)
	{
		// Command 0 lists the options read on import (domain and -include_incomplete_sub) and
		// command 1 the options read on export (domain, date filter and -include_forms); any other
		// command uses the base help.
		switch (cmd)
		{
		case 0:
	    	return "[-format xml] [-domain id] [-include_incomplete_sub]";

		case 1:
	    	return "[-domain id] [-date_last_modified date] [-include_forms]";

		default:
			return super.getParamHelp(cmd);
		}
	}
	
	/*
	 * The following function is used to import rate plans.
	 */
	public IXUtilReport importFile(Map props)
	throws IXException
	{
		// Turns a date_last_modified string into a parsed date before the reader starts.
		checkParams(props);
		IDataSource db = null;
		ixReader util = null;
		
		try
		{
			props.put("format", "XML");			
			util = new ixReader();
			// The reader must be initialised and Billing confirmed as installed before the billing
			// database is connected. util.importFile receives this plugin so the reader can call
			// importData for each record in the file.
			util.initialize("IXRP0000", props);
			util.checkInstalled("Billing");
			BillingManager.connect(null);
			db = BillingManager.getBillingDB("");			
			util.importFile(props, this);
			// One commit covers whatever importData left uncommitted; importData commits its own
			// steps as it goes.
			db.commit();
			// OLD_STYLE is set by importData once an older-layout record is seen, so such a file
			// gets a single total while newer files get one count per record kind.
			if( OLD_STYLE ){
				util.info("Imported rate plans: " + util.getCount());
			}
			else{
				util.info("--------------------------------");
				util.info("Imported rate plans: " + util.getCount(RATE_PLAN));
				util.info("Imported rate items: " + util.getCount(RATE_ITEM));
				util.info("Imported rateplan inclusion: " + util.getCount(RATEPLAN_INCLUSION));
				util.info("Imported rateplan inheritance: " + util.getCount(RATEPLAN_INHERITANCE));
				util.info("--------------------------------");
				util.info("Imported modified rate plans: " + util.getCount(RATE_PLAN_MOD));
				util.info("Imported modified rate items: " + util.getCount(RATE_ITEM_MOD));
				util.info("--------------------------------");
				util.info("Imported deleted rate plans: " + util.getCount(RATE_PLAN_DEL));
				util.info("Imported deleted rate items: " + util.getCount(RATE_ITEM_DEL));
				util.info("--------------------------------");
			}
			
		}
		catch (Exception ex)
		{
			// Any failure rolls back pending work and nulls the inherited report, so the caller
			// receives null instead of a report.
			ixTypeUtil.trace("Exception occured in ixRatePlan::importFile()", ex);
			if (db != null)
				db.rollback();
			
			report = null;
		}
		finally
		{
			// The reader is released whether or not the import succeeded.
			if (util != null) {
				util.release();
			}
		}		
		return report;
	}
	
	private boolean isExportedSP(String domain, ixReader reader)	
	{
		try
		{
			// A domain with no tenant counts as a service provider too, so importData moves a plan
			// from an unknown domain to the default domain. A lookup error logs a message and
			// counts as not a service provider.
			Tenant tenant = TenantHelper.getTenant(domain);
			if( tenant == null || tenant.isServiceProvider() )	{
				return true;
			}
		}
		catch(Exception e){
			reader.error("Exception occured in ixRatePlan:: isExportedSP");
			return false;
		}
				
		return false;
	}
	
	/*
	 *  The following function is used to import the rate plans exported by old Front Ends
	 */
	public void importOldRatePlan(ixReader util, Properties oldRatePLan ) throws Exception {
		// Handles the older record layout, recognised by a name property. The record's properties
		// fill a RatePlan directly, and each rate_item child becomes a RateItem placed by its row
		// and column in a definition that is saved as a whole.
		IDataSource db = null;
		
		try
		{			
			db = BillingManager.getBillingDB("");			
			RatePlan rp = new RatePlan();
		
			//Populate RatePlan.
			rp.importData(oldRatePLan);

			// If target domain is specified, set the domain do
			// an RP is assumed to be a SP only RP.
			util.skipVerification();
			String domain = util.getDomain();
			// A given domain must belong to a service provider or super tenant. The exception
			// thrown here is caught below, logged and rolled back, so importData still marks the
			// run as OLD_STYLE.
			if ( domain != null && domain.length() > 0 && !isValidDomain(domain))
			{
				util.error("The entered domain is not valid, please enter a valid SP domain");
				throw new Exception("Invalid SP domain, please enter a valid SP domain");
			}	
			
			// If no domain was specified and RatePlan is exported from SP, default domain is SP
			if (domain == null || domain.length() == 0){
				// Without a domain option, the plan goes to the domain getValidDomain chooses for
				// a null argument.
				domain = getValidDomain(null);
			}

			//Set rate plan domain
			rp.setDomain(domain);
			
			if (util.isVerifyOnly()) {
				util.debug("Check rate plan: " + rp.getRatePlanName());
			}
			else {
				util.debug("Import rate plan: " + rp.getRatePlanName());
			}
			
			// Items are added to a definition built from the plan, keyed by row and column, and
			// saved together once every child has been read.
			RatePlanDefinition rpd = new RatePlanDefinition(rp);
			
			Enumeration e = ixReader.getChildData(oldRatePLan, "rate_item");
			while (e != null && e.hasMoreElements())
			{
				Object obj = e.nextElement();
				if (!(obj instanceof Properties))
					continue;
				Properties child = (Properties)obj;
				String type = child.getProperty("item_type");
				if (type == null || type.length() == 0)
					throw new InvalidObjectException("rate_item/item_type not defined");
				
				// An item inherited from another domain has that domain replaced by the target
				// domain, so the reference points into the domain being imported into. A missing
				// or empty domain is left as it is.
				obj = child.get("inherited_from");
				if ( obj != null && (obj instanceof Properties)){
					Properties cProp = (Properties)obj;
					String old_domain = cProp.getProperty("domain");
					if ( old_domain != null && old_domain.length() > 0 )
					{
						cProp.put("domain", domain);
						child.put("inherited_from", cProp);
					}
				}				

			
				String name = child.getProperty("item_text");
				if (name == null) {
					name = "";
				}
			
				if (util.isVerifyOnly()) {
					util.debug("Check rate item: " + name);
				}
				else {
					util.debug("Import rate item: " + name);
				}
				
				// item_type must be an integer. A non-numeric value throws NumberFormatException,
				// and a type with no RateItem returns null; both abort this plan through the catch
				// below.
				RateItem ri = ServiceManager.newRateItem(Integer.parseInt(type));
				if (ri == null)
					throw new InvalidObjectException("Invalid rate_item/item_type: " + type);
				
				ri.importData(child);
				
				//Add rate item into RatePlanDefinition.
				rpd.addRateItem(ri.getRow(), ri.getCol(), ri);
			}
		
			// In verify-only mode nothing is saved or counted, but the commit below still runs.
			if (!util.isVerifyOnly())
			{
				util.debug("Writing rate plan...");	
				//Add RatePlanDefinition to DB.
				rpd.save();
				util.addCount();
			}

			db.commit();
		}
		catch (Exception ex)
		{
			util.error("Error importing rate plans", ex);
			if (db != null)
				db.rollback();
		}		
	}
	
	/*
	 * 
	 * @param Properties - rate plan 's properties represented by XML data in file.
	 * This function 's functionality is import the SLA metrices that are
	 *  associated with contract type 'Incentive', 'Contractual'.
	 * 
	 */
	private void importSLAMetrics(Properties oldRatePLan) throws Exception
	{
		// Each usm_metric child needs a numeric sla_metric_instance_id, contract_id, dm_profile_id
		// and sla_metric_instance_type, or parsing throws out of this method. Metrics already in
		// the database are left untouched and are not added to the set. Only ids created here
		// enter importMetricSet: id 12 saved for one item is skipped when a later item carries it
		// again.
		Enumeration metricEnumeration = ixReader.getChildData(oldRatePLan, RATEDEF_METRIC);
		while (metricEnumeration != null && metricEnumeration.hasMoreElements())
		{
			Object obj = metricEnumeration.nextElement();
			if (!(obj instanceof Properties))
				continue;
			Properties metric = (Properties)obj;
			String id = metric.getProperty("sla_metric_instance_id");
			int metricId = Integer.parseInt(id);
			
			if(!importMetricSet.contains(metricId))
			{
				SLAMetricInstance dbMetricInstance = SLAMetricInstance.getSLAMetrInstanceByID(metricId);
				if(null == dbMetricInstance){
					dbMetricInstance = new SLAMetricInstance();
					dbMetricInstance.setSLAMetricInstanceID(metricId);
					dbMetricInstance.setContractID(Integer.parseInt(metric.getProperty("contract_id")));
					dbMetricInstance.setProfileID(Integer.parseInt(metric.getProperty("dm_profile_id")));
					dbMetricInstance.setSLAMetricInstanceName(metric.getProperty("sla_metric_instance_name"));
					dbMetricInstance.setSLAMetricInstanceType(Integer.parseInt(metric.getProperty("sla_metric_instance_type")));
					dbMetricInstance.save();
					importMetricSet.add(metricId);
				}
			}
		}
	}
	
	/*
	 * 
	 * @param Properties - rate plan 's properties represented by XML data in file.
	 * This function 's functionality is import the contract that are
	 *  associated with contract type 'Incentive', 'Contractual'.
	 * 
	 */
	private void importContract(Properties oldRatePLan) throws Exception
	{
		// Works like importSLAMetrics for usm_contract children. An existing contract is kept
		// unchanged, while a new one is saved once and its id is remembered in importContractSet.
		Enumeration contractEnumeration = ixReader.getChildData(oldRatePLan, RATEDEF_CONTRACT);
		while (contractEnumeration != null && contractEnumeration.hasMoreElements())
		{
			Object obj = contractEnumeration.nextElement();
			if (!(obj instanceof Properties))
				continue;
			Properties contract = (Properties)obj;
			String id = contract.getProperty("contract_id");
			int contractId = Integer.parseInt(id);
			
			if(!importContractSet.contains(contractId))
			{
				Contract dbContract = Contract.getContract(contractId);
				if(null == dbContract){
					dbContract = new Contract();
					dbContract.setContractID(contractId);
					dbContract.setContractParty(contract.getProperty("contract_party"));
					dbContract.setDescription(contract.getProperty("description"));
					String expireDate = contract.getProperty("expiredate");
					String lastUpdate = contract.getProperty("last_update");
					String startDate = contract.getProperty("start_date");
					
				// Blank or missing dates are left unset. The others are parsed with the pattern
				// MM/d/yyyy hh:mm:ss, where hh is the 12-hour field and d allows a one-digit day.
				if((null != expireDate) && (expireDate.trim().length() > 0))
					{
						dbContract.setExpireDate(new CADate(expireDate, 
								"MM/d/yyyy hh:mm:ss"));
					}
				if((null != lastUpdate) && (lastUpdate.trim().length() > 0))
					{
						dbContract.setLastUpdate(new CADate(lastUpdate, 
								"MM/d/yyyy hh:mm:ss"));
					}					
				if((null != startDate) && (startDate.trim().length() > 0))
					{
						dbContract.setStartDate(new CADate(startDate, 
								"MM/d/yyyy hh:mm:ss"));
					}
					
					dbContract.save();
					importContractSet.add(contractId);

				}
			}	
		}
		
	}
	
	/**
	 * Clear a plan's inheritance and inclusion links before they are rebuilt from the XML; the
	 * plan id is the only parameter.
	 */
	private static String DEL_RATEPLANS_INHERITANCE = "delete from usm_rateplan_inheritance where base_id = ?";
	private static String DEL_RATEPLANS_INCLUSION = "delete from usm_rateplan_inclusion where parent_id = ?";
	
	/*
	 * 
	 * @param util - ixReader object
	 * This function 's functionality is import the rate plans represented by XML data in file.
	 * 
	 */
	public void importData(ixReader util)
	throws Exception
	{
		// Called once per rate plan record. Each main step commits on its own, so a later failure
		// rolls back only the work not yet committed.
		IDataSource db = null;
		boolean SPDomain = false;
		int rate_plan_id = -1;
		// Holds the same text as the RATE_ITEM counter field; here it names the child element,
		// while save uses the field as a counter.
		String RATE_ITEM = "rate_item";
		Enumeration itemEnum = null;
		try
		{
			db = BillingManager.getBillingDB("");
			Properties data = util.getData(null);
			String old_style = data.getProperty("name");
			if( old_style != null && old_style.length() > 0){
				// OLD_STYLE is set only after the older-layout import returns, and processing of
				// this record stops here.
				importOldRatePlan( util, data );
				OLD_STYLE = true;
				return;
			}
			
			String uuidStr = data.getProperty("trackId"); 
			// The tracking id is resolved against the domain written in the XML; a null objectId
			// means this plan has no mapping here yet.
			objectId = IxExportImportMapping.getObjectIdByStringUUID("usm_rate_plan", uuidStr,data.getProperty("domain"));
			
			String statusInXML=data.getProperty("status");
			/*
			 * check the last modified date in DB and XML, if it is 
			 * greater than  the one in xml then no changes.
			 */
			RatePlan ratePlan=null;
			boolean toBeImported = false;
			if(objectId != null){
			ratePlan = ServiceOptionGroupHelper.getRatePlan(Integer.parseInt(objectId),true);
			}
			if(ratePlan != null)
			{
				// An existing plan is processed when one of three cases holds: its local date is
				// null and it is not the system cost elements plan; the XML date is later than the
				// local one; or the local status is 0 and the XML status is not "0". For example,
				// a local date earlier than the XML date with XML status "1" leads to a modify.
				Date dateDB = ratePlan.getLastModified();
				String strDate =data.getProperty("date_last_modified");
				// The XML date uses a 24-hour pattern. When dateXML is null, the date case is
				// false and only the other two cases can select the plan.
				Date dateXML = DateTime.stringToWvDate(strDate,
							"MM/dd/yyyy HH:mm:ss", null);
				/* skip rate plan if date_last_modified in XML is less than or equals to
				in DB. If the date in the database is null, the rate plan is processed
				unless it is the 'System Cost Elements' RP.
				*/				
				if ((dateDB == null && !ratePlan.getRatePlanName().equals("___SYSTEM_COST_ELEMENTS___"))||
					(dateDB != null && dateXML != null && dateXML.greaterThan(dateDB))||
					(ratePlan.getStatus()==0 && !"0".equals(statusInXML))){
							// With -include_incomplete_sub, every selected plan is imported,
							// including the deletion of a subscribed plan. Without it, a
							// subscribed plan whose XML status is "0" is the only case left alone;
							// modifications and deletions of unsubscribed plans go ahead.
							boolean isIncludeDeleted = util.getIsIncludeDeleted();
							boolean isSubscr =  ratePlan.isSubscribed();
							if ( isIncludeDeleted ){
									if ( isSubscr ){
										if("0".equals(statusInXML)){
											util.info("-include_incomplete_sub switch provided, hence subscribed,inherited rate plans will also be deleted.'"
												+ data.getProperty("rate_plan_name")+ "' will be deleted.");
										}else{
											util.info("'"+ data.getProperty("rate_plan_name")+ 
												  "' found in local db and will be modified.");
										}
									}else{
										if("0".equals(statusInXML)){
											util.info("'"+ data.getProperty("rate_plan_name")+ 
													  "' found in local db and will be deleted.");
										}else{
											util.info("'"+ data.getProperty("rate_plan_name")+ 
											  		"' found in local db and will be modified.");
										}
									}
									toBeImported = true;
							}else{
									if ( isSubscr ){
										if("0".equals(statusInXML)){
											util.info("-include_incomplete_sub switch NOT provided, hence subscribed,inherited rate plans will NOT be deleted.'"
												+ data.getProperty("rate_plan_name")+ "' will not be deleted.");
										}else{
											util.info("'"+ data.getProperty("rate_plan_name")+ 
													  "' found in local db and will be modified.");
											toBeImported = true;
										}
									}else{
										if("0".equals(statusInXML)){
											util.info("'"+ data.getProperty("rate_plan_name")+ 
													  "' found in local db and will be deleted.");
										}else{
											util.info("'"+ data.getProperty("rate_plan_name")+ 
													  "' found in local db and will be modified.");
										}
										toBeImported = true;
									}
							}
					}	
								
			}else{
				/* RP not found in local DB and status provided in import is 0,
				 this ix is for deleting RP,since RP is not found in local DB hence
				 no point in importing the RP which declared for deletion
				 There are two cases -> one when RP xml is imported once again
				 and second is during promote operation where RP xml will be
				 imported for a second time if RP modifed during plan conflict. */
				
				if(!"0".equals(statusInXML)){
						util.info("'"+ data.getProperty("rate_plan_name")+ "' not found in local db and will be imported as is.");
						
						toBeImported = true;
				}
				
			}

			/*	
				save rate plan. Process item and links only
				if rate plan is successfully imported. */

			if ( toBeImported  ){
					
					// Items are taken out of the plan's properties before any fields are copied,
					// so populateRatePlanAndItem sees only plan fields. The enumeration is walked
					// after the plan is saved.
					itemEnum = ixReader.getChildData(data, RATE_ITEM);

					if (itemEnum != null) {
						data.remove(RATE_ITEM);
					}
					RatePlan rpObj = new RatePlan();	
					int oldRatePlanId = 0;
					if ( ratePlan != null){
						// Status "0" deletes the local plan. The deleted-item count is columns
						// times rows minus one: 4 columns and 3 rows count 8 items.
						if ("0".equals(statusInXML)){
							RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition();
							int totalRows = rpd.getTotalRows()-1;
							
							for (int i = 0; i < rpd.getTotalCols()*totalRows; i++){
								util.addCount(RATE_ITEM_DEL);
							}

							ratePlan.deleteRatePlan(db);
							util.addCount(RATE_PLAN_DEL);
						}else{
								//rateplan already exists 
								
								oldRatePlanId = Integer.parseInt( data.getProperty("rate_plan_id"));
								boolean isIXutil = true;
								String strDate =data.getProperty("date_last_modified");
								Date dateXML = DateTime.stringToWvDate(strDate,
												"MM/dd/yyyy HH:mm:ss", null);	
								
								int nSelectionType = -1;
								if (data.getProperty("selection_type") != null  &&  data.getProperty("selection_type").length() != 0) {
									nSelectionType = Integer.parseInt( data.getProperty("selection_type"));
								}	
								
								int nRatePlanType = -1;
								if (data.getProperty("rate_plan_type") != null   &&    data.getProperty("rate_plan_type").length() != 0) {
									nRatePlanType = Integer.parseInt( data.getProperty("rate_plan_type"));
								}
									
								int iSortNumber = -1;
								if (data.getProperty("sort_order_no")  != null &&    data.getProperty("sort_order_no").length() != 0) {
									iSortNumber = Integer.parseInt( data.getProperty("sort_order_no"));
								}
									
								try {
									Object [] xtraParams = new Object [] { isIXutil, dateXML };

									rpObj = ServiceOptionGroupHelper.saveRatePlan(null, ratePlan.getRatePlanID(),
											data.getProperty("domain"), 
											data.getProperty("rate_plan_name"), 
											data.getProperty("date_available"), 
											data.getProperty("date_unavailable"), 
											data.getProperty("date_cancelled"), 
											nRatePlanType, 
											nSelectionType, 
											data.getProperty("code"), 
											data.getProperty("description"), iSortNumber, 
											CADate.GMT, xtraParams);
									
									// When a non-empty XML status differs from the saved status,
									// the XML value is written and saved again; saved 0 with XML
									// "1" stores 1.
									if (!Util.isEmpty(statusInXML) &&
											!statusInXML.equals(Integer.toString(rpObj.getStatus()))) {
											rpObj.setStatus(Integer.parseInt(statusInXML));
											db.save(rpObj);
										}
									// A plan without a mapping gets a new tracking record for its
									// local id; an existing mapping only has its last import date
									// updated.
									if(objectId == null){
										IxExportImportMapping.insertObjectIDTrackID("usm_rate_plan",
													Integer.toString(rpObj.getRatePlanID()),uuidStr,true,rpObj.getDomain(),getFlags());
									}else{
										IxExportImportMapping.updateLastExportedImportDate(false,"usm_rate_plan",objectId, uuidStr, getFlags());	
									}	
									util.addCount(RATE_PLAN_MOD);
									util.info("'"+ data.getProperty("rate_plan_name") +"' modified in local db.");
									
								} catch (Exception e) {
									util
											.error(
													"Exception occuredin ixRatePlan::importData(), modifying rate plan ==> "
															+ e.getMessage());
								}						
						}
					
				}else{
						//populate rateplan and item for saving the rate plan as new
						populateRatePlanAndItem(data,rpObj,util);
						//If target domain is specified, set the domain do
						// an RP is assumed to be a SP only RP.
						util.skipVerification();
						String domain = util.getDomain();
						if ( domain != null && domain.length() > 0 &&  !isValidDomain(domain) )	{
							util.error("The entered domain is not valid, please enter a valid SP domain");
							throw new Exception("Invalid SP domain, please enter a valid SP domain");
						}

						//current gmt time will be set as date_last_modified.
						if( data.getProperty("date_last_modified") == null){
							
						    TimeZone tzGMT = CADate.GMT;  //timezon is GMT
						    CADate currentSystemTime = new CADate(tzGMT);
						    Date wvDateLastModified = currentSystemTime.toWvDateAndGMT();
						    rpObj.setLastModified(wvDateLastModified);
						}
						
						// If no domain was specified and RatePlan is exported from SP, default domain is SP
						domain = rpObj.getDomain();
						SPDomain = isExportedSP( domain, util );
						if( SPDomain ){
							domain = getValidDomain(null);	
							rpObj.setDomain(domain);
						}
						// This block will try to save rate plan inforamtion
						// and then item informations.
						oldRatePlanId = rpObj.getRatePlanID();
						rpObj.remove("rate_plan_id");
						try{
							rpObj.save();
							if(objectId == null){
								IxExportImportMapping.insertObjectIDTrackID("usm_rate_plan",
										Integer.toString(rpObj.getRatePlanID()),uuidStr,true,rpObj.getDomain(),getFlags());
							}else{
								IxExportImportMapping.updateLastExportedImportDate(false,"usm_rate_plan",objectId, uuidStr, getFlags());	
							}	
							
							util.addCount(RATE_PLAN);
							util.info("'"+ data.getProperty("rate_plan_name") +"' added in local db.");
						}catch(Exception e){
							// A save failure is not rethrown here; only a message containing
							// Duplicate is reported.
							String msg = e.getMessage();
							if (msg.indexOf("Duplicate") >= 0) {
								ixTypeUtil.message("Duplicate rate plan name = " + rpObj.getRatePlanName() + " is found in target host, Please ignore exception");
							}
				
						}
					}
				
					// The plan is committed before its links are touched, and then the old and new
					// plan id pair is recorded.
					db.commit();
					rate_plan_id = rpObj.getRatePlanID();
					RatePlanMap.put(Integer.toString(oldRatePlanId),Integer.toString(rate_plan_id));
					

					// Items and links are processed only when the plan id is not -1. Inheritance
					// rows where this plan is the base and inclusion rows where it is the parent
					// are deleted and committed first, so rebuilding from the XML does not
					// duplicate them.
					if( rate_plan_id != -1 )
					{
						// As this ix is an ADD in case rate plan is newly created or if
						// it already exists, the existing links have to be cleared out.

					db.executeUpdate(DEL_RATEPLANS_INHERITANCE, rate_plan_id);
					db.executeUpdate(DEL_RATEPLANS_INCLUSION, rate_plan_id);
					db.commit();
					
					util.info("Deleted rateplan inheritance and rateplan inclusion records "
									+ "for rate plan '"+ rpObj.getRatePlanName() +"'");
					util.info("New records will be added from the XML file.");
					
					// formIdProp maps old form ids to the ones created by form imports, and
					// rateRateItemFormSpecified maps each saved item id to its old enum_15 form
					// id. Both are used after the loop to rewrite enum_15.
					Properties formIdProp = new Properties();
					Properties rateRateItemFormSpecified = new Properties();
					while( (itemEnum != null) && itemEnum.hasMoreElements())
					{
						Properties inhProp=null;
						Object obj = itemEnum.nextElement();
						if (!(obj instanceof Properties))
							continue;
						Properties itemProp = (Properties)obj;
						util.info("Properties :" + itemProp);
						String type = itemProp.getProperty("item_type");
						// A missing item_type aborts the rest of this plan's import through the
						// outer catch, after the plan itself has been committed.
						if (type == null || type.length() == 0)
							throw new InvalidObjectException("rate_item/item_type not defined");
						// Contracts and metrics are read from the plan's properties once per item;
						// the id sets keep repeats from being saved again.
						importContract(data);
						importSLAMetrics(data);
						obj = itemProp.get("inheritance");
						if ( obj != null && (obj instanceof Properties))
							inhProp = (Properties)obj;

					    DBObject rateItem = null;
					    // rate_row and rate_col are required integers; they locate the item when
					    // no tracking mapping exists.
					    int rate_row = Integer.parseInt(itemProp.getProperty("rate_row"));
					    int rate_col = Integer.parseInt(itemProp.getProperty("rate_col"));
					    uuidStr = itemProp.getProperty("trackId"); 
					    
					    // objectId now refers to the item. This lookup uses the plan's local
					    // domain, while the fallback search below uses the XML domain.
					    objectId = IxExportImportMapping.getObjectIdByStringUUID("usm_rate_definition", uuidStr,rpObj.getDomain());
						
					    if(objectId != null)
					    {
						   	rateItem= ServiceOptionElementHelper.getRateItem(objectId);
					    }
					    else
					    {
					    	rateItem= ServiceOptionElementHelper.findRateItem(data.getProperty("domain"), rate_plan_id, rate_row, rate_col);
					    }
						/* flag that can be used in saving rate item
						   set to false if rate item in xml doesn't exist in DB*/
						boolean riExistsInDB=true;
						if(rateItem==null)
						{
							riExistsInDB=false;
							//populate rate item for saving the rate item
							String itemStatus=itemProp.getProperty("status");
							// A new item whose XML status is "0" is skipped, since there is
							// nothing to delete locally.
							if("0".equals(itemStatus))
								continue;
							 rateItem = new DBObject("usm_rate_definition");
						}
						populateRatePlanAndItem(itemProp,rateItem,util);

						// An embedded folder is preferred over a form and is imported first.
						// text_1 holds the old form id and is replaced with the id the import
						// created, and the pair is kept for the enum_15 rewrite. The embedded
						// element is then removed from the item's properties.
						if (itemProp.containsKey("form") || itemProp.containsKey("folder")){
							Properties formProp = null;
							String typeOfFormObject = null;
							if (itemProp.containsKey("folder"))
								typeOfFormObject = "folder";
							else
								typeOfFormObject = "form";
							formProp = (Properties) itemProp.get(typeOfFormObject);
							ixForm ixf = new ixForm(getFlags());
							Map<String, String> oldNewIdMap = ixf.importForm(util, formProp, false, false, true);
							String oldId = rateItem.getString("text_1", "");
							//Change this field to the new form id which is newly created on the target server.
							String newId = oldNewIdMap.get(oldId);
							formIdProp.setProperty(oldId, newId);
							rateItem.put("text_1", newId);
							itemProp.remove(typeOfFormObject);

							rateItem.get("text_2").toString();
						}
							
						// Whatever the XML says, the item is attached to the plan just saved.
						rateItem.put("rate_plan_id",rate_plan_id);
						
						/*
						 * reset base_id if a rate item is inherited,
						 * import should be done item by item and 
						 * rateItem should be previously loaded   
						 */

						String oldBaseIdStr =  itemProp.getProperty("base_id");
						// A positive base_id is remapped first through the tracking id in
						// RATEITEM_BASE_INFO, then through itemMap from an earlier item in this
						// run, and otherwise set to -1. For example, XML base 40 imported earlier
						// as 512 gives base_id 512.
						if (oldBaseIdStr != null) 
						{
							int oldBaseId = Integer.parseInt(oldBaseIdStr);
							if (oldBaseId > 0) {
								String baseId = getInheritedBaseId(4, itemProp, rpObj.getDomain(),db, util);
								if (baseId != null) {
									rateItem.put("base_id", baseId);
								} else {
									String newBaseId = (String) itemMap.get(oldBaseIdStr);
									if (newBaseId != null && Integer.parseInt(newBaseId) > 0) {
										rateItem.put("base_id", newBaseId);
									} else {
										rateItem.put("base_id", "-1");
										util.info("ixRatePlan::importData() => Can not find the related base object base_id, reset to -1");
									}
								}
							}
						}
											
						
						//save rateitem in DB
						save(db,rateItem,util,riExistsInDB);
						// After save, item_id holds the new id for a new item or the existing one;
						// an empty value means no id was assigned.
						String newItemId = rateItem.getString("item_id", "");
						if (!newItemId.isEmpty()) {
							String oldItemId =itemProp.getProperty("item_id");
							itemMap.put(oldItemId, newItemId);			
							// Items of type 3 with enum_5 equal to 7 keep their old enum_15 form
							// id for the rewrite after the loop.
							if ((rateItem.getInteger("item_type", -1) == 3)
										&& (rateItem.getInteger("enum_5", -1) == 7)) // RateItem references Form
							{
										rateRateItemFormSpecified.setProperty(newItemId, Integer.toString(rateItem
												.getInteger("enum_15")));
							}
						}
						/* Delete existing rate item extensions for the item_id,
						   then import the rate item extension values from the XML
						 */
						Enumeration vectorExtn = ixReader.getChildData(itemProp, RATEDEF_EXTENSION);
						// All extension rows for the item are deleted before the XML rows are
						// inserted, so the stored set matches the file.
						syncRateItemExt(Integer.parseInt(newItemId), db);
						if (vectorExtn != null) {
							while (vectorExtn.hasMoreElements()) {
								importRateItemExtension(Integer.parseInt(newItemId),vectorExtn.nextElement(), db, util);
							ixTypeUtil.message("rate item extension getting");
							}
						}
						// Mapping for the item: a new tracking record when none existed, otherwise
						// only the last import date is updated.
						if(objectId == null)	
						{	
							IxExportImportMapping.insertObjectIDTrackID("usm_rate_definition",newItemId,uuidStr,true,rpObj.getDomain(),getFlags());
						}
						else
						{
							IxExportImportMapping.updateLastExportedImportDate(false,"usm_rate_definition",objectId, uuidStr, getFlags());		
						}
						// Inheritance and inclusion rows are saved after the item, so they
						// reference its final item_id.
						importRateItemLinks(inhProp, db, rpObj, rateItem, util);
						obj = itemProp.get("keyword");
						if ( obj != null) {
							// The keyword value is expected to be wrapped in one character at each
							// end. For "[a,b]", the split gives "[a" and "b]", which are trimmed
							// to "a" and "b". Each non-empty keyword is passed to
							// Keyword.addKeywords, and every id matching it is linked to the item.
							String[] keywords  = obj.toString().split(",");
							keywords[0] =  keywords[0].substring(1, keywords[0].length());
							keywords[(keywords.length -1)] =  keywords[(keywords.length -1)].substring(0,(keywords[(keywords.length -1)].length()-1));
							
							for(int i=0;i<keywords.length;i++) {
								if(keywords[i].length()>0){
									Keyword.addKeywords(keywords[i]);	
									
									// link the keywords to the rate item
									Vector keywordIDs;
									keywordIDs = Keyword.getKeywordIDs(keywords[i]);
									
									for(int k=0;k<keywordIDs.size();k++){
										Keyword.linkToObjectByID("usm_rate_definition",Integer.valueOf(newItemId),Integer.parseInt(keywordIDs.elementAt(k).toString()));
									}
								}
							}
						}
						
					   }
					// Rewrites enum_15 for form-referencing items using the form ids mapped during
					// the loop: item 501 with old form 12 mapped to 87 gets enum_15 set to 87.
					// Items whose form id was not mapped keep their value.
					if(rateRateItemFormSpecified != null)
					{
						
						Enumeration<Object> riIds = rateRateItemFormSpecified.keys();
						while(riIds.hasMoreElements())
						{
							String riId = (String)riIds.nextElement();
							if (!riId.isEmpty()) {
								String oldFormId = rateRateItemFormSpecified.getProperty(riId, "");
								String newFormId = formIdProp == null ? "" : formIdProp.getProperty(oldFormId, "");
								if(!newFormId.isEmpty())
								{
									db.executeUpdate("update usm_rate_definition set enum_15=? where item_id = ?", 
											Arrays.asList(new Object[]{Integer.parseInt(newFormId), Integer.parseInt(riId)}));
								}
							}
						}
						db.commit();
					}
				 }	
				}	
			}catch (Exception ex){
				// Errors are traced and uncommitted work is rolled back; the exception does not
				// reach the reader.
				ixTypeUtil.trace("Exception occured in ixRatePlan::importData()",ex);
				if (db != null)
					db.rollback();
			}
	}
	
	private void syncRateItemExt(int itemId, IDataSource db) 
		throws Exception
	 {
		// With no connection given, the shared CommonDB is used and committed here; with a
		// caller's connection, committing is left to the caller.
		boolean localDB = false;
		if (null == db)
		{
			db = CommonDB.getDB();
			localDB = true;
		}
		List list = new ArrayList();	
		list.add(itemId);
		db.executeUpdate("delete from usm_rate_def_ext where item_id = ?",list);
		if (localDB)
			db.commit();
	 }
	
	private void importRateItemExtension(int item_id, Object extVector,IDataSource db, ixReader reader) 
		throws Exception
	{
		boolean localDB = false;
		if (null == db) 
		{
			db = CommonDB.getDB();
			localDB = true;
		}
		// Each extension row gets a fresh UUID as its id and is tied to the new item id; only
		// ext_key and ext_value come from the XML.
		DBObject extDB = new DBObject("usm_rate_def_ext");
		Properties extProp = (Properties) extVector;
		extDB.put("ext_key", extProp.getProperty("ext_key"));
		extDB.put("ext_value", extProp.getProperty("ext_value"));
		extDB.put("item_id", item_id);
		extDB.put("id", Util.getUUID());
		db.save(extDB);
		if (localDB) 
			db.commit();
	}
	/*
	 * The following method will save XML data into rate Item with help of DBObject
	 */
	private void save (IDataSource db,DBObject Obj,ixReader reader,boolean riExistsInDB)
		throws Exception
	{
		// New rows take their id from the table's next object id, and the table name decides
		// whether it is written as rate_plan_id or item_id. The connection must be a CommonDB. An
		// id of 0 or less saves and counts nothing, and errors are logged rather than thrown.
		if(!riExistsInDB){
			int id = -1;
			String tblName = null;
			try
			{
				CommonDB cdb = (CommonDB)db;
				tblName = Obj.getDataClass();
				id = cdb.getNextObjectID(tblName);
				reader.info("saving item: "+"id = " +id);
				if ( id > 0)
				{
					if(tblName.equalsIgnoreCase("usm_rate_plan"))
						Obj.put("rate_plan_id",id);
					else
						Obj.put("item_id",id);
					db.save(Obj);
					db.commit();
					reader.addCount(RATE_ITEM);
				}
			}
			catch(Exception e){
				reader.error("Exception occuredin ixRatePlan::saveItem(), adding rate item ==> " + e.getMessage());
			}
		}else{
			try
			{
				reader.info("modifying item: "+"id = " +Obj.getDataID());
				db.save(Obj);
				db.commit();
				// An existing item saved with status "0" counts as a deletion, otherwise as a
				// modification.
				if("0".equals(Obj.getString("status"))){
					reader.addCount(RATE_ITEM_DEL);
				}else{
					reader.addCount(RATE_ITEM_MOD);
				}	
			}catch(Exception e){
				reader.error("Exception occuredin ixRatePlan::saveItem(), modifying rate item ==> " + e.getMessage());
			}
			
		}
	}
	
	/*
	 * @param prop -  rate plan and rate item properties	 	
	 * @param Obj -  rate plan and rate item DBObject to save properties		
	 * @param reader -  used to log messages
	 * 
	 */

	private void populateRatePlanAndItem(Properties prop,DBObject Obj,ixReader reader)
	throws Exception
	{
			//Populate RatePlan with attributes.
			Enumeration keyEnum = null;
			// Copies the XML properties onto the object with types chosen by getFieldType, and
			// removes trackId from the caller's properties. A non-numeric value for an integer
			// field throws inside the loop; the catch logs it and the remaining fields are not
			// copied.
			String fieldName = null;
			String fieldValue = null;
			// These codes must match the ones getFieldType returns.
			final int VARCHAR = -3;final int DATE = -4;final int FLAOT = -5;
			try{
				if ( prop.getProperty("trackId") != null)
				prop.remove("trackId");
				keyEnum = prop.keys();
				while(keyEnum.hasMoreElements())
				{
					fieldName = (String)keyEnum.nextElement();
					if(fieldName.equals("keyword"))
						continue;
					fieldValue = prop.getProperty(fieldName);		
					
					if((fieldValue != null) && (fieldValue.length() != 0)){
						
						/* The rate plan id and item id from the XML are not copied,
						 * so the rate item belongs to the rate plan it is imported into.
						 */
							
						if ( "rate_plan_id".equals(fieldName) || "item_id".equals(fieldName) )
						{
							continue;
						}
						
						int typeValue = getFieldType(fieldName,fieldValue,reader);

						if(typeValue == VARCHAR)
						{
							Obj.put(fieldName,fieldValue);
						}
						else if( typeValue == DATE)
						{
							Obj.put(fieldName,fieldValue);
						}
						else if( typeValue == FLAOT)
						{	
							// numeric_1 and numeric_2 are stored as doubles, so "2.5" becomes 2.5;
							// date fields stay as strings.
							Obj.put(fieldName,Double.parseDouble(fieldValue));
						}
						else
						{	
							// For any other field, getFieldType returns the parsed integer itself,
							// and that value is stored.
							Obj.put(fieldName,typeValue);
						}
					}
				}
					
			}catch (Exception e){
				reader.error("Exception occured in ixRatePlan::populateRatePlanAndItem() ==> " + e.getMessage() );
			}
	}	
	
	private void importRateItemLinks(Properties prop, IDataSource db, RatePlan rpObj, DBObject item, ixReader reader)
		throws Exception
		{
			// prop is the item's inheritance element. When it is present, an inheritance row links
			// plan, item and base plan, with the base found through the tracking id in
			// RATEPLAN_BASE_INFO, then through itemMap, and otherwise -1. An inclusion row joining
			// plan and item is always written. One commit covers both, and errors are logged, not
			// thrown.
			DBObject inhObj = null;
			DBObject rpInObj = null;
			int itemId =-1; int ratePlanId = -1; int iBaseId = -1;
			try{
				itemId =  item.getInteger("item_id");
				ratePlanId = rpObj.getRatePlanID();
				if ( prop != null ){
					String oldBaseId = prop.getProperty("base_id", "-1");
					if ( Integer.parseInt(oldBaseId) > 0 )
					{
						String baseId = getInheritedBaseId(3, prop, rpObj.getDomain(),db,reader);
						if(baseId != null){
							iBaseId = Integer.parseInt(baseId);
						}else{
									// Falls back to itemMap keyed by the old base id; a missing
									// entry becomes "-1".
									String newBaseIdStr = (String)itemMap.get(oldBaseId);
									if(newBaseIdStr==null)
										newBaseIdStr="-1";
										Integer newBaseId = Integer.valueOf(newBaseIdStr);
										if(newBaseId != null && newBaseId.intValue() > 0){
										iBaseId = newBaseId.intValue();
									}else{
										iBaseId = -1;
										reader.info("ixRatePlan::importRPInheritance() => Can not find the related base object base_id, reset to -1");
									}
							}
					}
					inhObj = new DBObject("usm_rateplan_inheritance");
					inhObj.put("derived_id",ratePlanId);
					inhObj.put("item_id",itemId);
					inhObj.put("base_id",iBaseId);
							
					db.save(inhObj);
					reader.info("Imported the rateplan inheritance for rate plan '"+rpObj.getRatePlanName()+"'");
					reader.addCount(RATEPLAN_INHERITANCE);
				}
					
				rpInObj =  new DBObject("usm_rateplan_inclusion");
		
				rpInObj.put("parent_id",ratePlanId);
				rpInObj.put("child_id",itemId);
					
				db.save(rpInObj);
				reader.info("Imported the rateplan inclusions for rate plan '"+rpObj.getRatePlanName()+"'");
				reader.addCount(RATEPLAN_INCLUSION);
				db.commit();
					
			}
			catch (Exception e){
				reader.error("Exception occured in ixRatePlan::importRateItemLinks() ==> " + e.getMessage());
			}
		}	
	

	/*
	 * @param Field - rate plan and rate item Field
	 * @param value -  rate plan and rate item value
	 * 
	 * Returns the Field type  
	 */
	private int getFieldType(String field,String value, ixReader reader)
	{
		// Decides how a field's text is stored. Date names give -4, numeric_1 and numeric_2 give
		// -5, and names in this list give -3. Any other field's value is parsed and returned as an
		// integer, so rate_row "2" returns 2.
		String[] Type = {"item_text","code","info_link","currency_1", "currency_2",
						 "text_1", "text_2", "text_3", "text_4", "text_5",
						 "external_id", "description", "domain", "folder", "rate_plan_name"};
		final int VARCHAR = -3;
		final int DATE = -4;
	    final int FLOAT = -5;
		reader.info(" field = " + field + " *** value = " + value);
		
		if(isDate(field))
		{
			return DATE;
		}
		else if(!(field.equalsIgnoreCase("numeric_1")|| field.equalsIgnoreCase("numeric_2")))
		{
			for(int i=0; i< Type.length;i++)
			{
				if(field.equalsIgnoreCase(Type[i]))
				{
					return VARCHAR;
				}
			}
			return Integer.parseInt(value);
		}
		else
		{
			return FLOAT;
		}
	}	
	
	
	private boolean isDate(String fieldName)
	{
		// Names of the fields kept as date strings; matching ignores case.
		String[] date = {"date_available","date_unavailable","date_created","date_cancelled","date_1","date_2","date_last_modified"};
		
		for(int i=0;i< date.length;i++)
		{
			if(fieldName.equalsIgnoreCase(date[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * Check if the domain name is the name of a service provider domain
	 */
	private boolean isValidDomain(String domain)
	throws Exception
	{
		// Both service-provider and super-tenant domains pass, while an unknown domain fails.
		Tenant tenant = TenantHelper.getTenant(domain);

		if (tenant == null)
			return false;
		else if (tenant.isServiceProvider())
			return true;
		else if (tenant.isSuperTenant())
			return true;
		else
			return false;
	}
	
	private boolean isExportDomainExist(String domain, IDataSource db, ixWriter wrt)throws Exception{
		// Single quotes in the domain are doubled before it goes into the condition, so a'b
		// becomes 'a''b'. The domain is accepted when at least one rate plan uses it, and a query
		// error is reported and treated as not found.
		String whereSql = "domain = '" + domain.replace("'", "''") + "'";
		
		try{
			Iterator itr = db.queryObjects("usm_rate_plan",whereSql);
			if(!itr.hasNext()){
				return false;
			}
			else{
				return true;
			}
		}catch(Exception e){
			wrt.critical("Error in ixRateplan::isExportDomainExist()",e);
		}
		return false;
	}
	
	
	/*
	 * The following function is used to export rate plans.
	 */
	public IXUtilReport exportFile(Map props)
	{		
		// Writes one rate_plan record per matching plan, with its items nested inside. An optional
		// export record holding the total count is saved at the end, and on failure the work is
		// rolled back and report is set to null.
		IDataSource db = null;
		ixWriter util = null;
		ArrayList ListOfItems = null;
		
		try
		{	
			// For export, default format is XML
			props.put("format", "XML");
			util = new ixWriter();
			util.initialize("IXRP0000", props);
			util.checkInstalled("Billing");
			String domain = (String)props.get("domain");
			BillingManager.connect(domain);
			db = BillingManager.getBillingDB("");
			// A domain with no rate plans ends the export with null, and the finally block still
			// releases the writer.
			if(domain != null && domain.length() > 0 && !isExportDomainExist(domain, db, util)){
				util.error("The entered domain is not valid, please enter SP domain");
				return null;
			}
			// build the query
			String query = "rate_plan_id!=-1 AND rate_plan_name != '___SYSTEM_COST_ELEMENTS___'";
			Date LMD = (Date)props.get("date_last_modified");			
			// When the rendered date is null or the text "null", no date filter is added.
			String lastModifiedDate = db.getQueryExpr(LMD);
			if(lastModifiedDate != null && !"null".equals(lastModifiedDate))
				query += " AND date_last_modified >= " + lastModifiedDate ;
			
			if ( domain != null && domain.length() > 0 ) {
					query = query + " AND domain='" + domain.replace("'", "''") + "'" ;
			}
			
			/* Export should first return all native rate plans, followed
			  by the inherited rate plans. A non-native inherited RP may be
			  forward referencing a native rate plan - resulting in a foreign
			  key violation upon import into a database from which the native
			  RP is not yet present.
			*/
			query += " order by is_inherited";
			Iterator ratePlanItr =  db.queryObjects("usm_rate_plan", query);
			// include_forms must be a Boolean when present; when absent it means false.
			includeForms = (Boolean) props.get("include_forms");
			if ( includeForms ==  null )
				includeForms = false;
			while(ratePlanItr.hasNext()){
				RatePlan rpObj = (RatePlan)ratePlanItr.next();
				Vector fields = getExportFields(rpObj); 
				Vector values = getExportValues(rpObj);
				// A tracking id is fetched for the plan and appended as trackId, which import uses
				// to find the plan again.
				trackUUID = IxExportImportMapping.getTrackingUUID("usm_rate_plan",
						Integer.toString(rpObj.getRatePlanID()),rpObj.getDomain(),true,getFlags());
				setTrackingId(values,trackUUID,fields);
				// Get the items and links
				ListOfItems = exportRateItemAndLinks(rpObj,db, util);	
				
				// Each item becomes a rate_item child of the plan record before the record is
				// written.
				addExportElements( ListOfItems, fields, values, "rate_item", util );
				util.put(fields, values);
				util.export("rate_plan");
				util.addCount(RATE_PLAN);
			}
			
			db.commit();
			
			// ix.getExportRecord decides from the options whether an export record is kept; when
			// it returns one, the total count is stored in it.
			DBObject exportObj = ix.getExportRecord(props);
			if (exportObj != null) {
				util.debug("Create export record.");
				exportObj.put("num_records", util.getCount());
				db.save(exportObj);
				db.commit();
			}
			
		}
		catch (Exception ex)
		{
			util.critical("Error exporting rate plans:", ex);
			if (db != null)
				db.rollback();
			
			report = null;
		}
		finally
		{
			if (util != null) {
				util.release();
			}
		}
		util.info("Exported rate plans: " + util.getCount(RATE_PLAN));
		util.info("Exported rate Items: " + util.getCount(RATE_ITEM));
		util.info("Exported rateplan inheritance: " + util.getCount(RATEPLAN_INHERITANCE));
		
		return report;		
	}
	
	private void setTrackingId(Vector values,String trackUUID, Vector fields)
	{
		// fields and values are parallel lists, so the name and the value are appended together.
		fields.addElement("trackId");
		values.addElement(trackUUID);
	}
	
	private static String SELECT_ALL_RATEITEMS_BY_RATEPLAN = 
		"select * from usm_rate_definition where rate_plan_id = ?";
	
	private ArrayList exportRateItemAndLinks(RatePlan rpObj, IDataSource db, ixWriter writer)
	throws Exception
	{	 
		// Builds one field and value vector pair per item of the plan. Each item gets its trackId
		// and inheritance rows; a type 5 item also gets its extensions and the contract and SLA
		// metrics they reference. Every item gets its keywords, a type 14 item gets its form when
		// include_forms is set, and an inherited item gets its base item's tracking info. An error
		// stops the loop and returns the items collected so far.
		Vector itemFields = null; Vector itemValues = null; 
		Vector[] itemVec = null; RateItem itemObj = null; 
		int rpId = -1; 
		ArrayList itemList = null;
		
		try{
			rpId = rpObj.getRatePlanID();
			Iterator itr = db.executeQuery(SELECT_ALL_RATEITEMS_BY_RATEPLAN, rpId);
			itemList = new ArrayList();
			while(itr.hasNext()){
				itemObj = (RateItem) itr.next();
				itemFields = getExportFields(itemObj);
				itemValues = getExportValues(itemObj);
				trackUUID = IxExportImportMapping.getTrackingUUID("usm_rate_definition",
						Integer.toString(itemObj.getItemID()),rpObj.getDomain(),true,getFlags());
				setTrackingId(itemValues,trackUUID,itemFields);
				//Export Inheritance if it is inherited from base
				exportRPInheritance(itemObj, rpId, db, writer, rpObj.getDomain(), itemFields, itemValues, "inheritance");
				
				// In case the rate item is a cost
				// component check the extension key for incentive and contact metric ids.
				// include those metric ids, retrieve their contract ids and write all those
				// contracts into the XML
				
				if(itemObj.getItemType()==5)
				{
					// The metric ids found in the extension rows select which SLA metric instances
					// are exported, and text_2 holds the contract id.
					List<Integer> metricList = exportRateItemExtension(itemFields,
							itemValues, itemObj.getItemID(), db);
					exportContract(itemFields,itemValues,itemObj.getInteger("text_2"), db);
					exportSLAMetrics(itemFields,itemValues,metricList, db);
				}

				//export link 
				ArrayList list = new ArrayList();
				String keyword = Keyword.getKeywordList("usm_rate_definition",itemObj.getInteger("item_id"));
				// An item without keywords still gets a keyword element, holding an empty list.
				if(keyword.length()>0){
					list.add(keyword);
				}
				addExportElements(list,itemFields,itemValues, "keyword", writer);

				if(Integer.parseInt(itemObj.get("item_type").toString())==14 && includeForms) {
					//Get all forms
					ApplicationContext context = getApplicationContext();
					FormExportService frmRenServ = (FormExportService) context
							.getBean("FormExportService");
					Long formId = Long.parseLong(itemObj.get("text_1").toString());
					// The form id in text_1 is looked up. The form is exported under folder when
					// it has parent folders and under form otherwise, matching the tags importData
					// checks.
					List<Form> fList = frmRenServ.getForms(new Long[] { formId });
					if (fList.size() > 0)
					{
						FDObject fdObject = fList.get(0);
						List<FDObject> listOfParents =  frmRenServ.getAllParentFolders(fdObject.getId());
						ixForm ixf = new ixForm(getFlags());
						Vector form[] = ixf.exportRatePlanForm(writer, fdObject, listOfParents);
						
						if(listOfParents != null && !listOfParents.isEmpty()){
							itemFields.addElement("folder");
						} 
						else {
							itemFields.addElement("form");
						} 
						itemValues.addElement(form);
					}
				}
				
				// export base
				Vector[] baseVec = null;
				if (itemObj.isInherited()) {
					// An inherited item carries its base item's id, domain and tracking id, which
					// getInheritedBaseId reads on import.
					baseVec = getExportRelatedBaseObjInfo(4, itemObj.getInheritedID(),rpObj.getDomain());
					if (baseVec != null) {
						itemFields.addElement(RATEITEM_BASE_INFO);
						itemValues.addElement(baseVec);
						baseVec = null;
					}
				}
				itemVec = new Vector[2];
				itemVec[0] = itemFields;
				itemVec[1] = itemValues;
				itemList.add(itemVec);
				writer.addCount(RATE_ITEM);	
				writer.info("Exported Rate Item:"+itemObj.getItemID());
			}
		}
		catch(Exception e){
			writer.error("Exception occured in ixRatePlan::exportRateItemAndLinks() ==> " + e.getMessage());
		}
		
		return itemList;

	}
	
	/*
	 * 
	 * @param itemFields
	 * @param itemValues
	 * @param contractId
	 * @param db
	 * 
	 * This function 's functionality is used to export contract type
	 * 'Incentive', 'Contractual'.
	 * 
	 */
	private void exportContract(Vector itemFields, 
			Vector itemValues, int contractId,  IDataSource db)
	{
		// Appends each usm_contract row for the id as a usm_contract child of the item; errors are
		// traced and rolled back, and the item is left without it.
		Iterator itr = null;Vector inField = null;Vector inValue = null;
		Vector[] vec = null;
		try{
			String query = "select * from usm_contract where contract_id = ?";
			List list = new ArrayList();
			list.add(contractId);
			itr = db.executeQuery(query, list);
			db.commit();
			while( itr.hasNext() )	{
				DBObject obj = (DBObject) itr.next();
				inField = getExportFields(obj);
				inValue = getExportValues(obj);
				vec = new Vector[2];
				vec[0] = inField;vec[1] = inValue;
				itemFields.addElement( RATEDEF_CONTRACT );
				itemValues.addElement(vec);			
			}
		}
		catch(Exception e){
			if(db != null){
				db.rollback();
			}
			ixTypeUtil.trace("Exception occured in ixOfferingRatePlan::exportContract()", e);
		}
	}
	
	/*
	 * 
	 * @param itemFields
	 * @param itemValues
	 * @param metrics
	 * @param db
	 * 
	 * This function 's functionality is used to export metrics that it belongs
	 * to contract type 'Incentive', 'Contractual'.
	 * 
	 */
	private void exportSLAMetrics(Vector itemFields,Vector itemValues, 
			List<Integer> metrics, IDataSource db)
	{
		Iterator itr = null;Vector incFields = null;Vector incValues = null;
		Vector[] incVec = null; 
		try
		{
			// One placeholder is added per metric id, so ids 4 and 9 give "in (?, ?)" with both
			// values bound in order.
			StringBuffer buff = new StringBuffer();
			buff.append("select * from usm_sla_metric_instance where sla_metric_instance_id in (");
			List<Integer> metricList = new ArrayList<Integer>();
			boolean flag = true;
			for( Integer metricId : metrics){
				if( flag ){
					buff.append("?");flag = false;
				}else{
					buff.append(", ?");
				}
				metricList.add(metricId);
			}
			buff.append(")");
			itr = db.executeQuery(buff.toString(), metricList);
			db.commit();
			while( itr.hasNext() ){
				DBObject obj = (DBObject) itr.next();
				incFields = getExportFields(obj);
				incValues = getExportValues(obj);
				
				incVec = new Vector[2];
				incVec[0] = incFields;incVec[1] = incValues;
				itemFields.addElement( RATEDEF_METRIC);
				itemValues.addElement(incVec);
			}
		}
		catch(Exception e)
		{
			if(db != null){
				db.rollback();
			}
			ixTypeUtil.trace("Exception occured in ixOfferingRatePlan::exportSLAMetrics()",
					e);
		}
	}
	
	/*
	 * 
	 * @param itemFields
	 * @param itemValues
	 * @param itemId
	 * @param db
	 * @return List<Integer>
	 * @throws Exception
	 * 
	 * This function 's functionality is used to export records from
	 * usm_rate_def_ext table.
	 * 
	 */
	private List exportRateItemExtension(Vector itemFields,Vector itemValues, 
			int itemId, IDataSource db) throws Exception
	{
		// Every extension row of the item is exported; rows keyed contractual_metric or
		// incentive_metric also add their numeric value to the returned list.
		Iterator itr = null;Vector inField = null;Vector inValue = null;
		Vector[] vec = null;List<Integer> metricList = new ArrayList<Integer>();
		try
		{
			String query = "select * from usm_rate_def_ext where item_id = ?";
			List list = new ArrayList();list.add(itemId);
			itr = db.executeQuery(query, list);
			db.commit();
			while( itr.hasNext() ){
				DBObject obj = (DBObject) itr.next();
				String key = obj.getString("ext_key");
				if ("contractual_metric".equalsIgnoreCase(key)
						|| "incentive_metric".equalsIgnoreCase(key)) {
					metricList.add(Integer.parseInt(obj.getString("ext_value")));
				}
				inField = getExportFields(obj);
				inValue = getExportValues(obj);
				vec = new Vector[2];
				vec[0] = inField;vec[1] = inValue;
				itemFields.addElement( RATEDEF_EXTENSION );
				itemValues.addElement(vec);			
			}
		}
		catch(Exception e)
		{
			if(db != null){
				db.rollback();
			}
			ixTypeUtil.trace("Exception occured in ixOfferingRatePlan::exportRateItemExtension()",
					e);
		}
		return metricList;
	}
	
	
	/*
	 * @param prop -  ArrayList contains export elements 	
	 * @param fields-  Export element Field
	 * @param values -  rate plan and rate item property values
	 * @param tagName - Export elements tag name
	 * @param writer -  used to log messages
	 * 
	 */

	private void addExportElements( ArrayList list, Vector fields, Vector values, String tagName, ixWriter writer )
	{
		try{
			// Keywords are added as one element holding the whole list, while for other tags each
			// Vector pair in the list becomes its own element.
			if(tagName.equals("keyword")){
				fields.addElement(tagName);
				values.addElement(list);
			}else{
				for( int i=0;  i < list.size() ; i++){
					Vector vec[] = (Vector [])list.get(i);
					fields.addElement(tagName);
					values.addElement(vec);
				}
			}
		}catch (Exception e){
			writer.error("Exception occured in ixRatePlan::addExportElements() ==> " + e.getMessage() );
		}
	}	
	
	/**
	 * Field names under which base plan and base item info travel between export and import.
	 */
	private final static String RATEITEM_BASE_INFO = "RATEITEM_BASE_INFO";
	private final static String RATEPLAN_BASE_INFO = "RATEPLAN_BASE_INFO";
	
	/**
	 * Only type codes 3 and 4 are handled by getExportRelatedBaseObjInfo and getInheritedBaseId.
	 */
	final static int TYPE_BASE_OFF_INFO 		= 1;
	final static int TYPE_TOP_BASE_OFF_INFO 	= 2;
	final static int TYPE_RATEPLAN_BASE_INFO 	= 3;
	final static int TYPE_RATEITEM_BASE_INFO 	= 4;
		
	//Get the Base object fields and values into the vectors ex: rate plan
	private Vector[] getExportRelatedBaseObjInfo(int type,int objId, String domainId)
	throws Exception
	{
		// Builds an id and domain pair for a base plan (type 3) or a base item (type 4), plus its
		// tracking id when one exists. Any other type leaves the field and table names null.
		String objFieldName = null;	String objName = null;
		switch (type)
		{
	    	case 3:
	    		objFieldName = "rate_plan_id";
	    		objName = "usm_rate_plan";
	    		break;
	    	case 4:
	    		objFieldName = "item_id";
	    		objName = "usm_rate_definition";
	    		break;
	    	default:
	    		break;
		}

		Vector field = null; Vector value = null; Vector vec[] = null;
		try{
			field = new Vector();
			value = new Vector();
			field.addElement(objFieldName);
			field.addElement("domain");
		
			value.addElement(Integer.toString(objId));
			value.addElement(domainId);
			
			String objTrackId = IxExportImportMapping.getTrackingUUID(objName,
	    			Integer.toString(objId),  domainId, true, getFlags());
			
			if(!objTrackId.isEmpty())
				setTrackingId(value,objTrackId, field);
			
			vec = new Vector[2];  vec[0] = field; vec[1] = value; 
		}catch(Exception e){
			ixTypeUtil.trace("Error occured in ixRatePlan:: getExportRelatedBaseObjInfo()", e);
		}
		return vec;
	}
	
	private String getInheritedBaseId(int type, Properties data, String domain, IDataSource db, ixReader reader)
		throws Exception
	{	
		// Resolves the base object's local id from the tracking id in its base info. Returns null
		// when the info is absent, the tracking id is unmapped, or the mapped id is not positive.
		String mappedBaseId = null;	Object propObj = null;
		String objFieldName = null;	String objName = null;
		
		switch (type) {
    		case 3:
    			propObj = data.get(RATEPLAN_BASE_INFO);
    			objFieldName = "rate_plan_id";
    			objName = "usm_rate_plan";
    			break;
    		case 4:
    			propObj = data.get(RATEITEM_BASE_INFO);
    			objFieldName = "item_id";
    			objName = "usm_rate_definition";
    			break;
    		default:
    			break;
    	}
		if (propObj != null && (propObj instanceof Properties)){
			Properties prop = (Properties)propObj;
			String trackingId = prop.getProperty("trackId");
			String baseId = IxExportImportMapping.getObjectIdByStringUUID(objName,
    				trackingId,domain);
			if(baseId==null){
				reader.info("["+objFieldName+"] can't find its base id by its track id");
			}else{
				if(Integer.parseInt(baseId)>0){
					mappedBaseId = baseId;
					reader.info("Related Base Id = "+ baseId );
				}
			}
		}
		return mappedBaseId;
	}
	
	private static String SELECT_RATEPLAN_INHERITANCE = 
		"select base_id from usm_rateplan_inheritance where item_id = ? and derived_id = ?";

	private void exportRPInheritance(DBObject itemObj, int rpId, 
			IDataSource db, ixWriter writer,String domainId, 
			Vector fields , Vector values,String tagName )
	throws Exception{
		
		try{
			// Each inheritance row of the item in this plan with a base_id other than -1 is
			// exported under tagName, with the base plan's info attached when it could be built.
			int itemId = itemObj.getInteger("item_id");
			Iterator inhItr = db.executeQuery(SELECT_RATEPLAN_INHERITANCE,
					Arrays.asList(new Object[]{itemId,rpId}));
			while( inhItr.hasNext() ){
				DBObject obj = (DBObject) inhItr.next();
				Vector inhFields = getExportFields(obj);
				Vector inhValues = getExportValues(obj);
				if (inhFields == null || inhValues == null){
					//No inheritance for exported rate item, dont add to xml
				}else{
					int rpBaseId = obj.getInteger("base_id", -1);
					Vector[] baseVec = null;
					if ( rpBaseId != -1 ){
						baseVec = getExportRelatedBaseObjInfo(3 , rpBaseId, domainId);
						if (baseVec != null) {
							inhFields.addElement(RATEPLAN_BASE_INFO);
							inhValues.addElement(baseVec);
						}
						Vector[] inheVec = new Vector[2];
						inheVec[0] = inhFields; inheVec[1] = inhValues;
						fields.addElement( tagName );
						values.addElement(inheVec);
						writer.addCount(RATEPLAN_INHERITANCE);
					}
				}
			}
		}
		catch(Exception e){
			writer.error("Exception occured in ixRatePlan::getInheritance() ==> " + e.getMessage() );
		}	
	}
	
	/*
	 * @param Obj -  rate plan and rate item DBObject 
	 * returns the field names
	 * 
	 */		
	private Vector getExportFields(DBObject Obj)
	{
		// Field names and values are read in separate passes and paired by position by the
		// callers, so the name at index i belongs to the value at index i.
		Iterator fldItr = null;
		/* array to get Fields names */
		Vector fieldsVec = new Vector();
		fldItr = Obj.fields();
		while(fldItr.hasNext())
		{
			fieldsVec.addElement(fldItr.next());	
		}
		return fieldsVec;
	}
	
	/*
	 * @param Obj -  rate plan and rate item DBObject 
	 * Returns the properties values
	 * 
	 */		
	private Vector getExportValues(DBObject Obj)
	{
		Iterator valuesItr = null;
		/* array to get values */
		Vector valuesVec = new Vector();
		valuesItr = Obj.values();
		while(valuesItr.hasNext())
		{
			valuesVec.addElement(valuesItr.next());	
		}
		return valuesVec;
	}
	
	public boolean checkParams(Map params)
	throws IXException
	{
		try
		{
			// The date string in the map is replaced by the value parseDate returns for the
			// domain, which exportFile reads back as a Date. Any failure prints a message and
			// returns false without running the base checks.
			ixReader reader = new ixReader();
			String domain = (String)params.get("domain");
			String date_last_modified = (String)params.get("date_last_modified");
			if (date_last_modified != null) {
				reader.info(" date_last_modified = " + date_last_modified );
				params.put("date_last_modified", parseDate(date_last_modified, true, domain));
			}
		}
		catch (Throwable th)
		{
			System.err.println("Invalid date format!");
			return false;
		}
		return super.checkParams(params);
	}
	

	@Override
	public boolean checkObjectSpecificParam(String parameterName) {
		// Accepts date_last_modified as a parameter of this plugin, in addition to those the base
		// accepts.
		return "date_last_modified".equals(parameterName) || super.checkObjectSpecificParam(parameterName);
	}
}
