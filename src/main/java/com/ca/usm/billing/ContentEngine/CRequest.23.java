package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.ServiceRequestDelegation;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Search;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.oblicore.SLAReportData;
import com.ca.usm.sla.gui.NewPackage;
import com.ca.usm.user.CatalogContextUser;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.webservices.OblicoreWebserviceManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class CRequest extends CService
{
	
    private static final Log log = LogFactory.getLog( CRequest.class );

	
	
	
	/**
	 * Returns either the summed cost qty of the active resource items, or, when
	 * isUnitCostCalculation is true, their unit cost averaged with each group's cost qty as its
	 * weight. Status 100 and 200 count as active. resourceItemId must not be null, since isEmpty()
	 * is called on it.
	 */
	private double findCostQtyOrUnitCostForActiveItems(IDataSource db, String userId, String usmReservationId, String resourceTypeId, String resourceItemId,  boolean isPeriodic, double oneTimeDurationInDays, boolean isReturnChildRT, boolean isUnitCostCalculation) throws Exception
	{
		
        Iterator<IDataObject> itrActive = null;		           

        
        boolean isRootType = isRootResourceType(db, resourceTypeId);
        
        StringBuilder sb = null;      
        boolean isUsedByActiveCntBy = false;//if ActiveCntBy is done on one of the child resource types of a parent/root resource type.
        if(resourceItemId.isEmpty())
        {
        	//resourceTypeId is either a parent or a child.
        	if(isRootType)
        	{
			    //resourceTypeId is a root resource type. Count all active resourceItems of the resource type.
			    itrActive = (Iterator<IDataObject>)db.executeQuery(
						    "select c.request_id, " +
				           "c.reservation_sub_detail_id, " +
				           "c.reservation_form_sub_detail_id, " +
				           "count(c.reservation_sub_detail_id) as recource_item_count " +
				           "from usm_vw_request_access b, " +
				           "usm_link_request_reservation c, "  +
				           "usm_request_resource_item d " +
				           "where c.reservation_id = ? " +
				           "and c.reservation_sub_detail_id = d.resource_item_sub_detail_id " +
				           "and d.resource_item_status in (100,200) " +
				           "and b.user_id=? " + 
			               "and b.request_id=c.request_id " + 
				           "and d.resource_item_hdt_id = ? " +
				           "group by c.request_id, " +
				           "c.reservation_sub_detail_id, "+
				           "c.reservation_form_sub_detail_id",
				         Arrays.asList(usmReservationId, userId, resourceTypeId)
				    );
        	}
        	else
        	{
		        //resourceTypeId is a child. Count all active child resourceItems of the resource type under a request.
		        itrActive = (Iterator<IDataObject>)db.executeQuery(                    
		                    "select resource_item_sub_detail_id, count(resource_item_sub_detail_id) as recource_item_count from usm_request_resource_item where resource_item_parent_id in ( " +
		                    "select d.resource_item_id " +
		                    "from usm_vw_request_access b, " +
		                    "usm_link_request_reservation c, " +
				            "usm_request_resource_item d " +
				            "where c.reservation_id = ? " +
				            "and c.reservation_sub_detail_id = d.resource_item_sub_detail_id " +
				            "and d.resource_item_status in (100,200) " +
				            "and b.user_id=? " +
				            "and b.request_id=c.request_id  " +
				            "and d.resource_item_hdt_id in " +
				            "(select h.hdt_parent_id from usm_hierachical_data_types h where h.hdt_id = ?) " +
				            ") " +
				            "and resource_item_hdt_id = ? " +
				            "and resource_item_status in (100,200) " +
                            "group by resource_item_sub_detail_id",                                           										
					    Arrays.asList(usmReservationId, userId, resourceTypeId, resourceTypeId)            		    
			    );
		        // Only the child branch without a resource item sets this flag. That query returns
		        // resource_item_sub_detail_id rather than reservation_sub_detail_id, so the rate
		        // lookup below must use that column.
		        isUsedByActiveCntBy = true;
        	}
        }
        else  if(isReturnChildRT)
        {
        	//isReturnChildRT true indicates resourceTypeId is the child resource type (ActiveCntBy) and resourceItemId is its parent resource item.
            itrActive = (Iterator<IDataObject>)db.executeQuery(
		             "select c.request_id, " +
		             "c.reservation_sub_detail_id, " +
		             "c.reservation_form_sub_detail_id, " +
		             "count(c.reservation_sub_detail_id) as recource_item_count " +
		             "from usm_vw_request_access b, " +
		             "usm_link_request_reservation c, " +
		             "usm_request_resource_item d " +
		             "where c.reservation_id = ? " +
		             " and c.reservation_sub_detail_id = d.resource_item_sub_detail_id " +
		             "and d.resource_item_status in (100,200) "+
		             "and b.user_id=? " +
		             "and b.request_id=c.request_id " +
		             "and d.resource_item_hdt_id = ? " +
		             "and d.resource_item_parent_id = ? " + //parent i.e. resourceItemId
		             " group by c.request_id, " +
		             "c.reservation_sub_detail_id, " +
		             "c.reservation_form_sub_detail_id",
              Arrays.asList(usmReservationId, userId, resourceTypeId, resourceItemId)
            );
        }
        else
        {
	        //resourceItemId not empty hence it is a child.
	        //Count all active child resourceItems of the resource type under a request.
	        itrActive = (Iterator<IDataObject>)db.executeQuery(
	             "select c.request_id, " +
	             "c.reservation_sub_detail_id, " +
	             "c.reservation_form_sub_detail_id, " +
	             "count(c.reservation_sub_detail_id) as recource_item_count " +
	             "from usm_vw_request_access b, " +
	             "usm_link_request_reservation c, " +
	             "usm_request_resource_item d " +
	             "where c.reservation_id = ? " +
	             "and c.reservation_sub_detail_id = d.resource_item_sub_detail_id " +
	             "and d.resource_item_status in (100,200) "+
	             "and b.user_id=? " +
	             "and b.request_id=c.request_id " +
	             "and d.resource_item_hdt_id = ? " +
	             "and d.resource_item_id = ? " +
	             "group by c.request_id, " +
	             "c.reservation_sub_detail_id, " +
	             "c.reservation_form_sub_detail_id",
	        	Arrays.asList(usmReservationId, userId, resourceTypeId, resourceItemId)
	        );
        }

        
        LinkedList<Double[]> activeResourceItemGroups = new LinkedList<Double[]>();        
        
        while(itrActive.hasNext())
        {   
        	double cacluatedCostQty = 0.0;
        	double activeResourceItemCnt = 0.0;
        	double totalResourceItemCnt = 0.0;
        	
        	IDataObject obj = itrActive.next(); 
        	activeResourceItemCnt = obj.getDouble("recource_item_count", 0.0);
        	        	
	        // Each query returns only one of the two sub detail columns, so the other falls back
	        // to -99999. The branches below pick the column that was actually selected.
	        int subDetailId = obj.getInteger("reservation_sub_detail_id", -99999);			        	        
	        int subTypeSubDetailId = obj.getInteger("resource_item_sub_detail_id", -99999);		        	
	        
    	    Iterator<IDataObject> itrTotalResourceItem = null;

    	    //Total count of resource items of the resource type, in any status.
    	    itrTotalResourceItem = (Iterator<IDataObject>)db.executeQuery(
        			"select c.request_id, " +
        			"c.reservation_sub_detail_id, " +
        			"c.reservation_form_sub_detail_id, " +
        			"count(c.reservation_sub_detail_id) as recource_item_count " +
        			"from usm_vw_request_access b, " +
        			"usm_link_request_reservation c, " +
        			"usm_request_resource_item d " +
        			"where c.reservation_id = ? " +
        			"and c.reservation_sub_detail_id = d.resource_item_sub_detail_id " +
        			" and  b.user_id=? ".substring(1) +
        			"and b.request_id=c.request_id " +
        			"and d.resource_item_hdt_id = ? " +
        			"group by c.request_id, " +
        			"c.reservation_sub_detail_id, "+
        			"c.reservation_form_sub_detail_id",
        			Arrays.asList(usmReservationId, userId, resourceTypeId)
        		);
    			
    			       
		// Only the first returned group's count is used. With no rows the total stays 0, and line
		// 239 then leaves the cost qty at 0.
		if(itrTotalResourceItem.hasNext())
	    {
		    obj = (IDataObject)itrTotalResourceItem.next();	
		    totalResourceItemCnt = obj.getDouble("recource_item_count", 0.0);	
	    }		
		
		
		// Groups with no active items add nothing to either the sum or the weighted average.
		if(activeResourceItemCnt > 0)
		{
	        //get the resourceArgument rate properties 
						
			List<Object> subs = new ArrayList<>();
			if(isRootType)
			{
				subs.add(subDetailId);
			}
			else
			{
				if(isUsedByActiveCntBy)
				{
					//ActiveCntBy is done on one of the child resource types of a parent/root resource type.
					subs.add(subTypeSubDetailId);
				}
				else
				{
					subs.add(subDetailId);
				}
			}
		    subs.add(resourceTypeId);

		    // Parameter order must match the placeholders: the sub detail id first, then the
		    // resource type id matched against text_3. Only the first matching rate row is read.
		    Iterator<IDataObject> itrNumeric = (Iterator<IDataObject>)db.executeQuery(			    
		    			"select e.numeric_1, e.numeric_2, e.subscribed_date, e.unsubscribed_date from usm_subscription_detail s, usm_subscription_detail e, usm_rate_definition d " +
		    			"where s.id = ? and s.account_no = e.account_no and s.offering_id = e.offering_id and s.rate_plan_id = e.rate_plan_id and s.request_id = e.request_id and e.rate_plan_id = d.rate_plan_id and e.item_id = d.item_id and d.item_type = 3 and d.text_3 = ?",
	    		        subs);
		    
		    
		            			
			double qty = 0.0;
			double unitCost = 0.0;
			
			if(itrNumeric.hasNext())
			{
			    DBObject dataObj = (DBObject)itrNumeric.next();	
			    qty = dataObj.getDouble("numeric_1", 0.0);
			    unitCost = dataObj.getDouble("numeric_2", 0.0);
			    if(totalResourceItemCnt > 0.0)
			    {
			    	if(isPeriodic)
			    	{
						// Periodic charges are prorated by the active share only. For example, qty
						// 10 with 3 active out of 4 items gives 7.5.
						cacluatedCostQty = qty * ((double)activeResourceItemCnt / totalResourceItemCnt);
			    	}
			    	else
			    	{          
               
			    		CADate subDate = dataObj.getDate("subscribed_date");
			    		CADate unSubDate = dataObj.getDate("unsubscribed_date");
               
			    		    // get the difference in days
			    		    int iDiffDays = unSubDate.differenceInDays( subDate, true );
			    		    // Gives the same value as a plain cast of iDiffDays to double.
			    		    double dDiffDays = Double.parseDouble(Integer.toString(iDiffDays));

			    		    // A span of zero or fewer days leaves the cost qty at 0 and avoids
			    		    // dividing by zero.
			    		    if(dDiffDays > 0)
			    		    {
			    		    	// One-time charges are prorated by duration and by active share.
			    		    	// For example, qty 10, oneTimeDurationInDays 15, a 30 day
			    		    	// subscription span, 3 active out of 4 gives 10 * 0.5 * 0.75 =
			    		    	// 3.75.
			    		    	cacluatedCostQty = qty * (oneTimeDurationInDays/dDiffDays) * ((double)activeResourceItemCnt / (double)totalResourceItemCnt);
			    		    }
			    		    else
			    		    {
			    		    	//the value of cacluatedCostQty will already be 0.0 here.
			    		    }          				        	
			    	}
			    }
			}

			// A group is added even when no rate row was found, as (0, 0). It adds nothing to the
			// sum and has no weight in the average.
			activeResourceItemGroups.add(new Double[]{cacluatedCostQty, unitCost});//group consists of two values, cacluated cost qty and UnitCost	
			
		}//activeResourceItemCnt > 0
	}
		
        
    double cacluatedTotalValue = 0.0;
		
		if(isUnitCostCalculation)
		{
			//Unit cost is the average of the groups' unit costs weighted by their cost qty.
			double calcTotalCostQty = 0.0;
			for(Double [] linkObj: activeResourceItemGroups)
			{
				cacluatedTotalValue += (linkObj[0].doubleValue()*linkObj[1].doubleValue());
				calcTotalCostQty += linkObj[0];
			}
			
			// With no cost qty in any group the result is 0, not NaN from 0/0.
			if(calcTotalCostQty == 0.0)
			{
				cacluatedTotalValue = 0.0;
			}
			else
			{
				cacluatedTotalValue = (cacluatedTotalValue/calcTotalCostQty);
			}
		}
		else
		{
			for(Double [] linkObj: activeResourceItemGroups)
			{
				cacluatedTotalValue += linkObj[0];
			}
		}
		
		return cacluatedTotalValue;
	}



    
    
        
    /**
     * Set Effective for Subscriptions with date field
     */
    public void setFormSpecifiedSubscriptionByFormFieldEffective(int requestID) throws Exception
    {
    	// Delegates with no logged-in user object.
    	setFormSpecifiedSubscriptionByFormFieldEffective(requestID, null);
    }
    
    
    /**
     * Set Effective for Subscriptions with date field
     */
    public void setFormSpecifiedSubscriptionByFormFieldEffective(int requestID, LoggedInUser loggedInUserObj) throws Exception
    {
    	IDataSource db = BillingManager.getBillingDB();
    	Vector<SubscriptionDetails> sds = SubscriptionDetails.getFormSpecifiedSubscriptionDetailsInCartByRequest(db, requestID);
    	for (SubscriptionDetails sd : sds)
    	{
    		String sEffective = sd.getString("effective_form_field_value","");
    
    		// The stored field value must parse as a long. An empty or non-numeric value throws,
    		// which ends the loop before the commit at line 340.
    		CADate dateValue = new CADate(Long.parseLong(sEffective), true);
    		Date effectiveDate = dateValue.toWvDateAndGMT();

    		// The charge, last charge and tiered last dates all start from the same effective
    		// date.
    		sd.setChargeDate(effectiveDate);
    		sd.setLastChargeDate(effectiveDate);
    		sd.setTieredLastDate(effectiveDate);
    		sd.setLoggedInUserObject(loggedInUserObj);
    		sd.remove("effective_form_field_value");
    		sd.save();
    	}
    	// A single commit covers every subscription saved in the loop.
    	db.commit();
    }

    //This method is used to set context flag if context switching is needed and enable the gui option to open request in summary or catalog based on serReqDelegation mechanism
    private void addServiceRequestDelegationInfoAndChangeContext(Hashtable info, Request reqObj, boolean changeContext)
            throws Exception
    {
        LoggedInUser  loggedInUserObj = getUserObj();
        boolean isenabled = ServiceRequestDelegation.isEnabled(loggedInUserObj.getLoggedInTenant());
        ArrayList<String> delegators = loggedInUserObj.getSerReqDelegators(loggedInUserObj.getLoggedInTenantID());
        // The warning is "-1" unless a request below sets it. It becomes "1" when delegation is
        // enabled but the requested-for user is not a delegator or context change is not allowed,
        // and "0" when delegation is disabled.
        info.put("Ser_Req_Delegation_Warning", "-1");
        if (reqObj != null)
        {
            int status = reqObj.getStatus();
            // Statuses from 100 up to, but not including, 200 count as not yet submitted.
            boolean isNotSubmitted = status >= 100 && status < 200;
            boolean needToChangeContext = false;
            // Warnings and context changes apply only to the requester's own unsubmitted request.
            if (loggedInUserObj.getUserID().equals(reqObj.getReqByUserId()) && isNotSubmitted)
            {
                if (reqObj.getContextType().equals("1"))
                {
                    if (!reqObj.getReqByUserId().equals(reqObj.getReqForUserId()))
                    {
                        if (isenabled)
                        {
                            if (!delegators.contains(reqObj.getReqForUserId()) || !changeContext)
                            {
                                info.put("Ser_Req_Delegation_Warning", "1");
                            }
                            else
                            {
                                if (!CatalogContextUser.getContextUserId(loggedInUserObj).equals(reqObj.getReqForUserId()))
                                {
                                    needToChangeContext = true;
                                    // The change_context key is only ever put with the value
                                    // "true". Its absence means no context change.
                                    info.put("change_context", Boolean.valueOf(needToChangeContext).toString());
                                }
                            }
                        }
                        else
                        {
                            info.put("Ser_Req_Delegation_Warning", "0");
                        }
                    }
                }
                else
                {
                    if (isenabled && delegators.size() > 0)
                    {
                        if (!CatalogContextUser.getContextUserId(loggedInUserObj).equals(reqObj.getReqForUserId()))
                        {
                            if (changeContext)
                            {
                                needToChangeContext = true;
                                info.put("change_context",String.valueOf(needToChangeContext));
                            }
                        }
                    }
                }
            }    
        }
        if (isenabled)
        {
            // The delegator count is stored as an Integer, and only when delegation is enabled.
            info.put("SER_REQ_DEL_USER_COUNT", (delegators.size()));
        }
    }

    public Object getSLAPerformanceData(String NspPath, String ObjectID)
    {           

        String contractualMetricQuery = "select c.description, c.contract_party, metric.sla_metric_instance_name, r.text_2, r.text_3 from " +
        		"usm_rate_definition r, usm_contract c, usm_rate_def_ext u, usm_sla_metric_instance metric where r.item_id = ? and r.item_id = u.item_id and ext_key = 'contractual_metric' " +
        		"and u.ext_value=metric.sla_metric_instance_id and r.text_2 = c.contract_id";
        
        String slaDurationQuery = "select u.ext_value, u.ext_key from usm_rate_definition r, usm_rate_def_ext u where r.item_id = ? and r.item_id = u.item_id and ext_key ='sla_duration'";
        
        Vector content = null;                
        String contractName = null;                
        String contractParty = null;
        String duration = null;
        String contractId = null;
        String svrComp = null;
        List<String> conMetrics = new ArrayList<String>();    
        try
        {
            CommonDB commonDb = CommonDB.getDB();
            List list = new ArrayList();
            // A non-numeric ObjectID throws here. The catch below logs it, and the method returns
            // null.
            list.add(Integer.parseInt(ObjectID));
            
            /* Get Contract Metric */
            Iterator itr = commonDb.executeQuery(contractualMetricQuery, list);                    
            // When several rows match, the last row's contract, party, contract id and component
            // win, while every row's metric name is kept.
            while(itr.hasNext()){
            
                DBObject object =(DBObject) itr.next();
                contractName = object.getString("description");                        
                contractParty = object.getString("contract_party");
                conMetrics.add( object.getString("sla_metric_instance_name"));
                contractId = object.getString("text_2");
                svrComp = object.getString("text_3");
            }
            
            /* Get SLA Duration */
            itr = commonDb.executeQuery(slaDurationQuery, list);                    
            while(itr.hasNext()){
            
                DBObject object =(DBObject) itr.next();
                duration = object.getString("ext_value");                                              
            }
            
            // With no contractual metrics, no report is fetched and the method returns null.
            if(!conMetrics.isEmpty())
            {                
                if(null == duration || duration.trim().length() <= 0)
                {
                    // A missing duration is an error only when there are metrics to report. The
                    // catch below logs it and returns null.
                    throw new Exception("Time range can not be empty");
                }
                
                SLAReportData data =  getSLAData(contractName,contractParty,duration);            
                NewPackage pkg = new NewPackage();
                Vector args = new Vector();
                args.add(contractId);
                args.add(svrComp);
                Vector metricDetails = pkg.viewServiceComponentMetrics(args);
                content = addDataInVector(data, conMetrics, metricDetails,duration);
            }
        }
        catch(Exception e)
        {
            log.error("Exception Occured during getting SLA performance data for service. The reason is: "+e.getMessage());
        }   
        
        return content;
    }
    
    private Vector addDataInVector(SLAReportData data, List<String> conMetrics, Vector metricDetails, String duration) throws Exception
    {
        Vector content = new Vector();                
        HashMap<String, String> returnMap = null;
        Map<String, HashMap<String, String>> map = null;
        
        Map<String, Float> slaMap = data.getSLADetails();
        Map<String, Integer> voilationMap = data.getViolationDetails();
        
        for(String metric : conMetrics)
        {
            returnMap = new HashMap<String, String>();
            returnMap.put("metric_name", metric);
            
            // sla and voilation are put only when the report has a value for the metric.
            if(slaMap.containsKey(metric))
            {
                returnMap.put("sla", slaMap.get(metric).toString());
            }
            if(voilationMap.containsKey(metric))
            {
                returnMap.put("voilation", voilationMap.get(metric).toString());
            }
            
            if(null != metricDetails && !metricDetails.isEmpty())
            {
                // Only the first detail row whose metric_name matches is copied.
                for(Object obj : metricDetails)
                {
                    DBObject dbObj = (DBObject) obj;
                    if(dbObj.get("metric_name").equals(metric))
                    {
                        returnMap.put("target", (String) dbObj.get("target"));
                        returnMap.put("domain_category", (String) dbObj.get("domain_category"));
                        returnMap.put("tracking_period", (String) dbObj.get("tracking_period"));
                        returnMap.put("objective_statement", (String) dbObj.get("objective_statement"));
                        break;
                    }
                }
            }
            if(null != duration && duration.trim().length() > 0)
            {
                // token[0] is always stored as the time unit. time_value is set only for two or
                // three tokens, with the second and third tokens joined by a space.
                String[] token = duration.split("_");
                returnMap.put("time_unit", token[0]);
                if(token.length==2)
                {
                    returnMap.put("time_value", token[1]);
                }
                else if(token.length == 3)
                {
                    returnMap.put("time_value", token[1]+" "+token[2]);
                }
            }
            
            // Each metric gets its own map under the key "metric", so content holds one
            // single-entry map per metric, in conMetrics order.
            map = new HashMap<String, HashMap<String, String>>();
            map.put("metric", returnMap);
            content.add(map);
        }        
        
        return content;
    }
    
    private SLAReportData getSLAData(String contractName, String contractParty, String duration) throws Exception
    {
        // A duration with two underscore-separated tokens uses the from-time-range call. Any other
        // count uses the last-time-range call, which needs at least three tokens. A single token
        // throws ArrayIndexOutOfBoundsException.
        String[] token = duration.split("_");
        OblicoreWebserviceManager manager = new OblicoreWebserviceManager();
        SLAReportData data = null;
        if(token.length==2)
        {
            data = manager.getReportDataAndExportByFromTimeRange(contractParty, contractName, token[1]);
        }
        else
        {
            data = manager.getReportDataAndExportByLastTimeRange(contractParty, contractName, token[1], token[2]);
        }
        
        return data;
    }
    
    
    
    /**
     * PreContent for Request Search
    **/
    public Object preRequestSearch(String NspPath, String ObjectID) throws contentAccessDeniedException {
        
      // Defaults to bucket number "0" with empty bucket size, query string and search type.
      return preRequestSearch(NspPath,ObjectID,"0","","","");
    }

    public Object preRequestSearch(String NspPath, String ObjectID, String bktNum, String bktSize, String queryString, String searchType) throws contentAccessDeniedException
    {
        
        log.trace("In preRequestSearch method");
        try
        {
                // The result always holds, in this order: the Search, an empty info table, the
                // additional info table, the count, and the list page column config.
                Vector result = new Vector();
                Hashtable info = new Hashtable();
                Hashtable aInfo = new Hashtable();
                BillingConfig bc = new BillingConfig();
                BillingConfigObject billCfgObj = bc.getBillingConfigObject(TenantHelper.getServiceProviderID(), "system", "enable_request_search");
                boolean defaultEnableAdvancesearch = true;                
                // enable_advance_search is put only when the config object exists. Otherwise the
                // key is absent, and the local default of true is never stored.
                if(billCfgObj != null){
                    defaultEnableAdvancesearch = billCfgObj.getValueAsBoolean();
                    aInfo.put("enable_advance_search",defaultEnableAdvancesearch);
                }
                        
                Search s = Search.getSearch("request");              
                        
                        
                result.add(s);                        
                        
                result.add(info);
                aInfo.put("","AdditionalInfo");
                aInfo.put("domainid",getUserObj().getLoggedInTenantID());
                aInfo.put("matchedCount", "-1");                
                result.add(aInfo);            
                result.addElement(getCount(NspPath, ObjectID));
                result.add(Request.getListPageColumnsConfig(getUserObj(),TenantHelper.getServiceProviderID(),"search_request",bktNum,bktSize,queryString,searchType));
        
                Iterator rParams = s.getParametersAndTypes().keySet().iterator();
                if(rParams!=null)  
                {
                    // aInfo was added to result above, so entries put here still show up in the
                    // returned vector.
                    aInfo.put("return_params",rParams);
                }

                // Commits before returning the result.
                dbHandle().commit();
                log.trace("Done preRequestSearch...");
                return result;
        }
		catch(contentAccessDeniedException ax)
		{
			// Rethrown as a new exception that carries only the original message.
			throw new contentAccessDeniedException(ax.getMessage());
		}

        catch(Exception ex)
        {
            log.error("Exception occured in getting preRequestSearch"+ex.getMessage(), ex);
            // Other failures are logged, and the caller gets the string "Error" instead of a
            // vector.
            return "Error";            
        }
    }
    
    //passing id and labelname to vector
    public Vector<Hashtable<String,Object>> getFormFieldsIdsAndLabels(Iterator<?> itr)
  		{
  			Vector<Hashtable<String,Object>> formFieldsVec = new Vector<Hashtable<String,Object>>();
  			while (itr.hasNext())
  			{
  				Map.Entry<?, ?> labelMapEntry =null;
  				Map<String,String> labelsMap = new HashMap<String,String>();
  				Hashtable<String,Object>fieldHT = new Hashtable<String,Object>(); 
  				// Each entry's key and value must be Strings. Any other type throws
  				// ClassCastException.
  				labelMapEntry = (Map.Entry)itr.next();

  				labelsMap.put("id", (String)labelMapEntry.getKey());
  				labelsMap.put("label", (String)labelMapEntry.getValue());
  				// Each field ends up as {"field": {"id": key, "label": value}}.
  				fieldHT.put("field", labelsMap);
  				formFieldsVec.addElement(fieldHT);
  			}
  			return formFieldsVec;
  		}
    
    public Object saveFeaturedOfferings(String NspPath, String ObjectID, String featuredInOffrID, String nvPairsFeaturedOffr, String sortOrderType, String sortOrder) throws Exception {
    	// Saves first, then returns the reloaded featured content, with ObjectID passed for both
    	// of the last two arguments.
    	saveFeaturedOffering(NspPath, ObjectID, featuredInOffrID, nvPairsFeaturedOffr, sortOrderType, sortOrder);
        return preFeaturedContent(NspPath, ObjectID, ObjectID);
    }
}
