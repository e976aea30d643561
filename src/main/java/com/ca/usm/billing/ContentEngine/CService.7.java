package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Planning.CostElement;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.ServiceManager;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.model.ServiceOption;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOfferingSelectionHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.integration.itam.ITAMIntegrationManager;
import com.ca.usm.metering.Application;
import com.ca.usm.metering.CatMetric;
import com.ca.usm.oblicore.openapi.framework.Oblicore;
import com.ca.usm.oblicore.openapi.framework.ServiceDefinitionInBrief;
import com.ca.usm.sla.SLAInstance;
import com.ca.usm.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Content plugin for rate plan definitions, metering applications and metrics, and SLA packages.
 * Each public method logs failures and returns whatever content it built so far rather than
 * throwing.
 */
public class CService extends BillingContentPlugin {
	
	static private final Log log = LogFactory.getLog(CService.class);
	
	/**
	 * Returns a Vector holding the rate plan, the billing config objects, the definition rows, the
	 * rate item plugin list and the info Hashtable, which is always last. With an empty ObjectID,
	 * or with byOption and an empty row, only the plugin list and info are returned.
	 */
	private Object getRatePlanDef(
			String	NspPath
			,String	ObjectID
			,String serviceOptionRow
			,boolean byOption
			,boolean displayL10nStrings
			)
	{
		if(log.isDebugEnabled()) log.debug("getting definition for rate plan: "+ObjectID);
        Vector content = new Vector();
        IDataSource db = null;
        Hashtable info = new Hashtable();
        info.put("","INFO");
        int iOptionRow = -1;
        if (byOption) {
            info.put("option_row", serviceOptionRow);
            if (!Util.isEmpty(serviceOptionRow)){
                // This parse runs outside the try, so a non-numeric row is thrown to the caller
                // instead of being logged.
                iOptionRow = Integer.parseInt(serviceOptionRow);
            }
        }
        info.put("is_uapm_installed", ITAMIntegrationManager.isITAMInstalled());
        if (!Util.isEmpty(ObjectID)){
	        try {
				db=BillingManager.getBillingDB("");
				RatePlan ratePlan = getRatePlan(db, ObjectID, false);
                int iRatePlanId = ratePlan.getRatePlanID();
				ratePlan.setDispalyL10n(displayL10nStrings);
				RatePlanDefinition rpd=null;
                int optionId = -1;
                if (byOption) {
					if (!Util.isEmpty(serviceOptionRow)) {
                        rpd=ratePlan.queryRatePlanDefinition(iOptionRow);
                        optionId = ServiceOptionHelper.findRateItemServiceOptionIdByRow(db, iRatePlanId, iOptionRow);
						info.put("service_option_id", optionId);
					}
                }
                else {
					rpd=ratePlan.queryRatePlanDefinition();
                }

                List<String> relatedOfferingIds = null;
                List<String> relatedOfferingNames = null;
                if (rpd!=null){
                    if (byOption) {
                        // An option id of -1 means the row has no service option, so offerings are
                        // looked up for the whole plan.
                        if (optionId == -1){
                            relatedOfferingIds = ServiceOfferingHelper.getAssociatedOfferingIds(iRatePlanId);
                            relatedOfferingNames = ServiceOfferingHelper.getAssociatedOfferingNamesByRatePlanId(iRatePlanId);
                        }
                        else {
                            relatedOfferingIds = ServiceOfferingHelper.getAssociatedOfferingIdsByOptionRow(iRatePlanId, iOptionRow);
                            relatedOfferingNames = ServiceOfferingHelper.getAssociatedOfferingNamesByRatePlanIdByOptionRow(iRatePlanId, iOptionRow);
                            CommonDB cdb = CommonDB.getDB();
                            ServiceOption.Dao dao = cdb.buildDao(ServiceOption.Dao.class);
                            ServiceOption option = (ServiceOption) dao.findById(optionId);
                            int baseOptionId = option.getBaseOptionId();
                            info.put("base_option_id", baseOptionId);
                            info.put("top_base_option_id", option.getTopBaseOptionId());
                            // A base option id of -1 means there is no base option and no
                            // base_option_* entries are added.
                            if (baseOptionId != -1){
                                Hashtable<String, String> baseServiceOptionInfo = ServiceOptionHelper.getServiceOptionInformation(cdb, baseOptionId);
                                info.put("base_option_name", baseServiceOptionInfo.get("optionName"));
                                info.put("base_option_row", baseServiceOptionInfo.get("optionRow"));
                                info.put("base_option_rp_id", baseServiceOptionInfo.get("rateplanId"));
                                info.put("base_option_rp_tenant_id", baseServiceOptionInfo.get("rateplanDomain"));
                                info.put("base_option_rp_tenant_name", TenantHelper.getTenant(baseServiceOptionInfo.get("rateplanDomain")).getTenantName());
                            }
                        }
                    }
                    else {
                        relatedOfferingIds = ServiceOfferingHelper.getAssociatedOfferingIds(iRatePlanId);
                        relatedOfferingNames = ServiceOfferingHelper.getAssociatedOfferingNamesByRatePlanId(iRatePlanId);
                    }

                    info.put("associated_offerings_count", relatedOfferingIds.size());
                    info.put("associated_offerings_ids", relatedOfferingIds.toString());

                    Vector offeringNames = new Vector();
                    // At most the first three offering names are kept.
                    if (relatedOfferingIds.size() > 0){
                        int count = 1;
                        for (String offeringName : relatedOfferingNames) {
                            if (count>3)
                                break;
                            offeringNames.add(offeringName);
                            count++;
                        }
                    }

                    // The list is padded with empty strings to at least two entries. For example,
                    // 0 names gives ["",""], 1 name gives [name,""], and 5 names give the first
                    // three.
                    int nameListSize = offeringNames.size();
                    if (nameListSize < 2)
                        for (int i = nameListSize; i < 2; i++){
                            offeringNames.add("");
                        }
                    info.put("associated_offerings_names", offeringNames.iterator());

                    Vector existingRIVector  = rpd.getExistingRateItems();
                    int rows = existingRIVector.size();
                    Map<Integer,RateItem> oblicoreMap = new HashMap<Integer,RateItem>();

                    // Collects item type 5 rate items, with extensions loaded, keyed by item ID.
                    // getOblicoreDateVoilatedRateItems uses this map to resolve base items for the
                    // same item type.
                    for (int i=0; i<rows; i++) {				// get all rows
                        Vector colList = (Vector)(existingRIVector.elementAt(i));
                        int cols = colList==null ? 0 : colList.size();
                        for (int j=0; j<cols; j++) {			// get a row
                            if (colList.elementAt(j)!=null) {
                                RateItem ri = (RateItem)(colList.elementAt(j));
                                if (ri.getItemType()==5) {
									ri.loadExtensions();
						             oblicoreMap.put(ri.getItemID(), ri);
                                }
                            }
                        }
                    }	    		

                    content.addElement(ratePlan);
                    db.commit();
                    // A non-empty result is a comma-separated list of items whose contract dates
                    // do not cover the plan dates.
                    StringBuffer itemName = getOblicoreDateVoilatedRateItems(ObjectID,oblicoreMap,db,rpd);

                    if(null != itemName && itemName.length()>0)
                    {
                        log.warn("Warning! Contract dates do not match with the Rate Plan dates."); 
                        info.put("warn", true); 
                        info.put("item_name", itemName.toString()); 
                    }else{
                        info.put("warn", false);
                    }

                    BillingConfig bc = new BillingConfig();
                    Vector cfgGroups = new Vector();
                    cfgGroups.addElement("general");
                    cfgGroups.addElement("catalog");
                    cfgGroups.addElement("planning");
                    content.addAll(bc.queryBillingConfigObjects(ratePlan.getDomain(), cfgGroups).values());
                    db.commit();
                    // This must run after the config objects are added, because the currency is
                    // read from content.
                    String toCurrency = getCurrency(content, ratePlan.getDomain());
                    // Marks where the definition rows added by addRatePlanDef begin, so the
                    // subscription count loop scans only those rows. It must be taken after the
                    // config objects and before addRatePlanDef.
                    int size = content.size();
                    addRatePlanDef(db, content, rpd, null, toCurrency, true);
                    db.commit();

                    // Counts subscription details per item of this plan whose status is 2, 5 or 6,
                    // or lies from 10001 to 19999 inclusive.
                    StringBuffer sql=new StringBuffer();
                    sql.append("select item_id, count(*) from ");
                    sql.append("usm_subscription_detail");
                    sql.append(" where rate_plan_id=").append(iRatePlanId);
                    sql.append(" and ( status in (")
                        .append(2)
                        .append(",").append(6)
                        .append(",").append(5)
                        .append(")");
                    sql.append(" or status between ")
                        .append(10001)
                        .append(" and ")
                        .append(19999)
                        .append(" )");
                    sql.append(" group by item_id");
                    Iterator i=db.executeQuery(sql.toString());
                    while (i.hasNext()) {
                        Iterator vi=((IDataObject)(i.next())).values();
                        Object ID=vi.next();
                        // Rows grouped under a null item_id are skipped.
                        if (ID!=null) {
                            int itemID=((Number)ID).intValue();
                            int sdCount=((Number)(vi.next())).intValue();
                            // Only the first RateItem with a matching ID gets the count. Setting
                            // row to content.size() together with break ends both loops.
                            for (int row=size; row<content.size(); row++) {
                                Object cols=content.elementAt(row);
                                if (cols instanceof Vector) {
                                    for (int col=0; col<((Vector)cols).size(); col++) {
                                        Object item=((Vector)cols).elementAt(col);
                                        if (item!=null && item instanceof RateItem) {
                                            RateItem ri=(RateItem)item;
                                            if (ri.getItemID()==itemID) {
                                                ri.put("subscription_count",sdCount);
                                                row=content.size();
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    db.commit();
				}
            } catch (Exception ex) {
				log.error("CSRV0112",ex);
                if(db!=null) db.rollback();
            }

        }

        // The plugin list is built even when the rate plan part was skipped or failed.
        try {
            Hashtable h=ServiceManager.getRateItemPlugins();
            if (h!=null) {
                IDataObject list=new DBObject("icrateitemplugins");
                // Keys and values are walked in parallel, which relies on both views of one
                // unmodified Hashtable iterating in the same order.
                Iterator ki=h.keySet().iterator();
                Iterator vi=h.values().iterator();
                while (ki.hasNext()) {
                    Integer type=(Integer)(ki.next());
                    String name=((Class)(vi.next())).getName();
                    // The plugin class name is reduced to its simple name with the last "RateItem"
                    // and anything after it removed. For example, com.x.FlatRateItem becomes Flat.
                    int n=name.lastIndexOf(".");
                    if (n>=0) name=name.substring(n+1);
                    n=name.lastIndexOf("RateItem");
                    if (n>=0) name=name.substring(0,n);
                    list.put(name,type);
                }
                content.addElement(list);
            }
        } catch (Exception ex) {
				log.error("CSRV0112",ex);
        }

        // info is always the last element, so callers can find it at the end.
        content.add(info);

		return content;
	}

    /**
     * Returns the names of active type 5 items whose contract does not cover the plan's
     * availability window. To pass, the contract must start on or before date_available and expire
     * on or after date_unavailable. A plan with no date_unavailable always flags its items. The
     * base item's name is used when base_id is not -1. On error the names gathered so far are
     * returned.
     */
    private StringBuffer getOblicoreDateVoilatedRateItems(String ratePlanId, Map<Integer,RateItem> map,IDataSource db, RatePlanDefinition rpd)
    {
        boolean flag = true;    
        StringBuffer itemName = new StringBuffer();
        try
        {
            StringBuilder sql= new StringBuilder();
            sql.append("select b.item_text base_item_name, rd.item_text item_text, rd.item_id, rd.base_id, up.date_available,up.date_unavailable,uc.expiredate,uc.start_date ");
            sql.append(" from usm_rate_plan up,usm_rate_definition rd, usm_rate_definition b, usm_contract uc ");
            sql.append(" where rd.item_type = 5 ");
            sql.append(" and rd.rate_plan_id=up.rate_plan_id ");
            sql.append(" and uc.contract_id=rd.text_2 ");
            sql.append(" and up.rate_plan_id=? ");
            sql.append(" and rd.status = 1");
            sql.append(" and rd.base_id = b.item_id");

            List<Integer> rpList=new ArrayList<Integer>();
            rpList.add(Integer.parseInt(ratePlanId));
            Iterator<IDataObject> slos= db.executeQuery(sql.toString(), rpList);
            while(slos.hasNext())
            {
                DBObject obj=(DBObject)slos.next();
                CADate rpAvailableDate = (CADate)(obj.getDate("date_available"));
                CADate rpUnAvailableDate =(CADate)obj.getDate("date_unavailable");
                CADate contractFromDate=(CADate)obj.getDate("start_date");
                CADate contractToDate =(CADate)obj.getDate("expiredate");
                String itemText = obj.getString("item_text");
                obj.getString("base_item_name");
                int itemId = obj.getInteger("item_id");
                int baseId=obj.getInteger("base_id");
                int checkContractStDtValidity = -1;
                int checkContractEndDtValidity =-1;
                if(rpUnAvailableDate !=null)
                {
                    checkContractStDtValidity=rpAvailableDate.compareTo(contractFromDate);
                    checkContractEndDtValidity = contractToDate.compareTo(rpUnAvailableDate);
                }
                if(!(checkContractStDtValidity>=0 && checkContractEndDtValidity>=0 && rpUnAvailableDate !=null))
                {
                    // flag is true until the first name, so ", " goes only between names.
                    if(flag)
                    {
                        flag=false;
                    }else {
                        itemName.append(", ");
                    }
                    if(-1 != baseId)
                    {
                        RateItem baseRI = rpd.queryBaseRateItem(map.get(itemId));
                        if(null !=baseRI)
                            itemName.append(baseRI.get("item_text"));
                    }
                    else
                        itemName.append(itemText);
                }

            }
        }
        catch (Exception e) {

            log.error("CSRV0113", e);
            if(db!=null) db.rollback();
        }
        return itemName;
    }

    /** 
	 *  takes definition data about a service option/rate plan and updates the database.
	 */
	public Object editRateDefServiceOption(
		String	NspPath
		,String	ObjectID
		,String	definition
		,String	serviceOptionRow
		,String updateExistingService
		)
	{
		//flag for update service instances
		boolean flagUpdate = false;	
		//option for update service instances.
		int	updateOption	=	0;	
		// Matching is case-insensitive. ADD-UPDATE gives option 1 and EDIT-UPDATE gives option 2.
		// Any other value, or null, means no update of existing services and option 0.
		if( updateExistingService != null )
		{
			if(updateExistingService.equalsIgnoreCase("ADD-UPDATE"))
			{
				flagUpdate=true;
				updateOption=1;
			}
			else if(updateExistingService.equalsIgnoreCase("EDIT-UPDATE"))
			{
				flagUpdate=true;
				updateOption=2;					
			}
		}
		Vector<Object> contentVector = (Vector) editRateDef(NspPath, ObjectID, definition, serviceOptionRow, flagUpdate, updateOption);
		// After saving, the definition is reloaded for the row reported as newly added.
		Integer savedNewItemRow = getAddedRowIndex(contentVector);
		Object content = getRatePlanDef(NspPath, ObjectID, savedNewItemRow.toString());
		return content;
	}
	
	/** 
	 *  takes definition data about a rate plan and updates the database.
	 */
	public Object editRateDef(
		String	NspPath
		,String	ObjectID
		,String	definition	
		)
	{
		// An empty row string selects the whole-plan path of the private overload.
		return editRateDef(NspPath, ObjectID, definition,"", false, 0);
	}
	/** 
	 *  takes definition data about a rate plan and updates the database.
	 *  editRateDefServiceOption is calling this function
	 */
	private Object editRateDef(
		String	NspPath
		,String	ObjectID
		,String	definition
		,String serviceOptionRow
		,boolean updateExistingService
		,int	updateOption
		)
	{
		log.debug("editing/adding definition for rate plan: "+ObjectID +", Sevice Option Row: " + serviceOptionRow);
		Vector<Object> content=new Vector<Object>();
		Hashtable<String, Object> info1 = new Hashtable<String, Object>();

		IDataSource db=null;
		try {
			db=BillingManager.getBillingDB("");
			RatePlan ratePlan=ServiceOptionGroupHelper.getRatePlan(ObjectID);
			RatePlanDefinition rpd= null ;
			// serviceOptionRow must be non-null. Empty means the whole plan, and otherwise it must
			// be a numeric row.
			if( serviceOptionRow.isEmpty() ){
				rpd=ratePlan.queryRatePlanDefinition(); // by rate plan Id
			}else{
				rpd=ratePlan.queryRatePlanDefinition(Integer.parseInt(serviceOptionRow));// by rate plan id and serviceOptionRow
			}
			db.commit();
			ContentInfo info = getContext();
			rpd.parse(definition,info);

			// An option row save also passes the update flag and option for existing services.
			if( serviceOptionRow.isEmpty() )
			{
				content.add(rpd.save());
			}else{
				content.add(rpd.save(true, updateExistingService, updateOption));
			}
			db.commit();

			// update the row header fields of all rows of the definition
			rpd.updateAllRowsWithRowHeaderFields(ratePlan.getRatePlanID());

			if (ratePlan.isCostElement()) {
				CostElement.addToOffering(db,ratePlan);
			}
            // The parsed number is discarded. The parse only rejects a non-integer prefix before
            // ":acct" by throwing, and by then the save has already been committed.
            String[] tokens = definition.split(":acct");
			if (tokens.length >1)
            {
				Integer.parseInt(tokens[0]);
				Vector<RateItem> vRateItems = rpd.getRateItems();				
				ServiceOfferingSelectionHelper.includeByRatePlan(ratePlan, vRateItems);
            }
			// The rate plan itself is returned only for whole-plan edits.
			if( serviceOptionRow.isEmpty() ){
				content.add(ratePlan);
			}
		} catch (Exception ex) {
			log.error("CSRV0123",ex);
			if(db!=null) db.rollback();

			// A trimmed message of exactly one character is stored as an Integer, so "7" becomes
			// 7. A longer message stores the String "-1". A null message adds no key.
			if (ex.getMessage() != null) {
				if(ex.getMessage().trim().length() == 1) {
					info1.put("exception",(Integer.parseInt(ex.getMessage())));
				}
				else {
					info1.put("exception","-1");	
				}	
			}

		}
		// info1 is always last and stays empty when no error occurred.
		content.add(info1);

		return content;
	}
	
	public Object getConfiguredApps(
			String	NspPath
		,	String	ObjectID
		)
	{
		log.trace("Getting configured applications.");
		Object content=null;
		try {
			content = Application.getAllApplications();
		} catch (Exception ex) {
			log.error("CSRV0127",ex);
		}
		return content;
	}

	/**
	 * Returns the metrics for the numeric appConfigID, then the unit types. A non-numeric ID is
	 * logged and leaves the Vector empty.
	 */
	public Object getMetrics(
			String	NspPath
		,	String	ObjectID
		,	String appConfigID
		)
	{
		log.trace("Getting metrics.");
		Vector content=new Vector();
		try {
			content.addElement(CatMetric.getMetricsByAppID(Integer.parseInt(appConfigID)));
			content.addElement(ServiceManager.getSMUnitTypes());
		} catch (Exception ex) {
			log.error("CSRV0131",ex);
		}
		return content;
	}

	/**
	 * Returns an iterator over one DBObject per service definition, or the empty Vector when SLA
	 * is not installed or an error occurs. As a side effect, an active usm_sla_instance row is
	 * created and committed for each definition that lacks one.
	 */
	public Object getSLAPackages(
			String	NspPath
			,	String	ObjectID
			)
	{	
		log.trace("Getting SLA Packages.");
		Object content=new Vector();
		try {
			if ( BillingManager.isSLAInstalled()) {
				// The tenant stays null unless the catalog domain is used for SLA.
				String domain = useCatalogDomainForSLA() ? myCatalogDomain(getTenantObj(), false) : null;
				CommonDB db = CommonDB.getDB();
				List retList;
				retList = new ArrayList<IDataObject>();
				Oblicore oblicore = new Oblicore();
				List<ServiceDefinitionInBrief> serviceDefinitions = oblicore.getAllServiceDefinitions();
				Iterator<IDataObject> slas = null;
				IDataObject data;
				Vector usmslainstances=new Vector();
				slas = db.executeQuery("select * from usm_sla_instance where status = 1");
				while (slas.hasNext()) {
					// IDs are stored as Long so that contains matches the boxed definition id.
					usmslainstances.add(Long.parseLong(slas.next().get("sla_instance_id").toString()));
				}
				for (ServiceDefinitionInBrief serviceDefinitionInBrief : serviceDefinitions) 
				{
					data = new DBObject("usm_sla_instance");
					data.put("sla_instance_id", serviceDefinitionInBrief.getId());
					data.put("text_slo", "");
					data.put("aggregation_type", "SLA");
					data.put("tenant_id", domain);
					data.put("description", serviceDefinitionInBrief.getName());
					data.put("status", 1);
					data.put("package_type", "SLA");
					data.put("schema_id", 1020);
					data.put("last_update", 1234);
					retList.add(data);
					if(!usmslainstances.contains(serviceDefinitionInBrief.getId()))
					{
						SLAInstance sla= new SLAInstance();
						sla.setAggregationType("SLA");
						sla.setDescription(serviceDefinitionInBrief.getName());
						sla.setPackageType("SLA");
						// The id is narrowed to int, so values outside the int range would wrap.
						sla.setSLAInstaneID((int) serviceDefinitionInBrief.getId());
						sla.setTenantID(domain);
						sla.setStatus(1);
						sla.save();
						db.commit();
						System.out.println("commit done for "+serviceDefinitionInBrief.toString());
						log.trace("New row has been added to usm_sla_instance"+serviceDefinitionInBrief.toString());					
					}
				}
				content=retList.iterator();
			} else { 
				log.debug("Cannot get SLA packages because SLA is not installed...");
			}
		} catch (Exception ex) {		
			log.error("CSRV0135",ex);
		}
		return content;
	}
	/**
	 * Builds a single package entry from the first usm_sla_instance row whose id equals contract.
	 * Failures are logged and return the empty Vector.
	 */
	public Object getSLAPackages(
			String	NspPath
			,	String	ObjectID
			,	String contract
			)
	{	
		List retList = new ArrayList<IDataObject>();
		Object content = new Vector();
		String domain = useCatalogDomainForSLA() ? myCatalogDomain(getTenantObj(), false) : null;
		try{
			CommonDB db = CommonDB.getDB();			
			Iterator<IDataObject> slas=db.executeQuery("select * from usm_sla_instance where sla_instance_id = ?",contract);
			IDataObject element=slas.next();
			IDataObject data=new DBObject("usm_sla_instance");
			data.put("sla_instance_id", Integer.parseInt( element.get("sla_instance_id").toString()));
			data.put("text_slo", "");
			data.put("aggregation_type", "SLA");
			data.put("tenant_id", domain);
			data.put("description", element.get("description").toString());
			data.put("status", 1);
			data.put("package_type", "SLA");
			data.put("schema_id", 1020);
			data.put("last_update", 1234);
			retList.add(data);
			content=retList.iterator();
			db.commit();
		}
		catch (Exception e) {
			log.error("CSRV0135",e);
			e.printStackTrace();
		}
		return content;
	}

}
