package com.ca.usm.billing.ContentEngine;

import com.ca.share.formsdesigner.base.dao.FormDesignerDao;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.ChargeableRateItem;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RateRateItem;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.integration.reservationmgr.ReservationCreateRequest;
import com.ca.usm.integration.reservationmgr.ReservationManagerOperations;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.JSONWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class CRequest extends CService
{

	private static final org.apache.commons.logging.Log log = org.apache.commons.logging.LogFactory.getLog(CRequest.class);

	/**
	 * Returns an empty map when request is null. Otherwise it holds the header rows, each with
	 * "value" re-put as a string, and the checkout system form id for the request's domain.
	 */
	protected static Map<String, Object> getFDFormData(Offerings offering, LoggedInUser user, Tenant tenant, Request request, boolean includeJSON) throws Exception
	{
		Map<String, Object> fdValues = new HashMap<String, Object>();
		if(request != null)
		{
			Iterator<?> i = (request).getRequestHeaderValues();
			List<DBObject> values = new ArrayList<DBObject>();
			JSONWriter js = new JSONWriter();
			while (i.hasNext())
			{
					DBObject o = (DBObject) i.next();
					o.put("value", o.getString("value"));
					values.add(o);		
			}
			fdValues.put("request_header", values);
			fdValues.put("checkoutForm", getSystemFormId(request.getDomain()));
		}
		return fdValues;
	}
	private String getJSONString(Offerings offeringObj, LoggedInUser loggedInUser, Tenant tenant, Map<Offerings, Object> cache) throws Exception
	{
		// Passes a new Request, so the request entry is always present in the output.
		return CRequest.getJSONString(offeringObj, loggedInUser, tenant, new Request(), cache);
	}
	private String getJSONString(Offerings offeringObj, LoggedInUser loggedInUser, Tenant tenant, Map<Offerings, Object> cache, RateItem riobj) throws Exception
	{
		return CRequest.getJSONString(offeringObj, loggedInUser, tenant, new Request(), cache,riobj);
	}
	/**
	 * Rate-plan JSON is built once per offering and stored in cache under "sog", mapping plan name
	 * to plan JSON. Plans with the same name overwrite each other, and insertion order is kept.
	 */
	private static String getJSONString(Offerings offrObj, LoggedInUser loggedInUser, Tenant tenant, Request reqObj, Map<Offerings, Object> cache, RateItem riobj) throws Exception
	{
		JSONWriter js = new JSONWriter();
		List<Object> jsonObjList = new ArrayList<Object>();
		Map<String, Map> rpJsonMap = null;
		if (offrObj != null)
		{
			rpJsonMap = (Map<String, Map>) cache.get(offrObj);
			if (null == rpJsonMap)
			{
				rpJsonMap = new LinkedHashMap<String, Map>();
				Iterator<?> rpIter = offrObj.queryIncludedRatePlans(true);
				Map<String, Map> rpMap = new LinkedHashMap<String, Map>();
				while (rpIter.hasNext())
				{
					RatePlan rpObj = (RatePlan) rpIter.next();
					rpMap.put(rpObj.getRatePlanName(), rpObj.toJSONMap());
				}
				rpJsonMap.put("sog", rpMap);
				cache.put(offrObj, rpJsonMap);
			}
			// The output list is positional: offering, request, rate-plan map, user, tenant and
			// then the optional rate item. A null offering or request removes its entry, while the
			// rate-plan map is added even when null.
			jsonObjList.add(offrObj);
		}
		if (reqObj != null)
		{
			reqObj.setLoggedInUser(loggedInUser);
			jsonObjList.add(reqObj);
		}
		jsonObjList.add(rpJsonMap);
		jsonObjList.add(loggedInUser);
		jsonObjList.add(tenant);
		
		if (riobj != null){
			jsonObjList.add(riobj);}
		return js.getJSONString(jsonObjList);
	}
	
	private static String getJSONString(Offerings offrObj, LoggedInUser loggedInUser, Tenant tenant, Request reqObj, Map<Offerings, Object> cache) throws Exception
	{
		return CRequest.getJSONString(offrObj, loggedInUser, tenant, reqObj, cache, null);
	}

	/**
	 * Returns -1 when the form lookup throws. The error is logged, not rethrown, so callers must
	 * treat -1 as "no form".
	 */
	public static long getSystemFormId(String tenant)
	{
		FormDesignerDao fdDao = (FormDesignerDao) SpringApplicationContext.getBean("formDesignerDaoImpl");
		Long systemFormId = -1l;
		try
		{
			systemFormId = fdDao.getSystemForm(tenant, Integer.valueOf("18")).getId();
		}
		catch (Exception e)
		{
			log.error("Error while getting system form for tenant:" + tenant, e);
		}
		return systemFormId;
	}
	
	public void setReservationSubscription(int requestID) throws Exception{
		 setReservationSubscription(requestID,null);
	}
	
	public void setReservationSubscription(int requestID, LoggedInUser userObj) throws Exception {
		 int prvGroupId=-1;
	        int prvSdRow=-1;
	        CADate sDate=null;
	        CADate eDate=null;
	        SubscriptionDetails rmFormSd = null;
	        SubscriptionDetails reservationRateSub = null;
	        int resOp = -1;
	        // The request's for-user id is used for every cost lookup in this request.
	        String userId = Request.getRequest(requestID).getReqForUserId();
	        IDataSource db = BillingManager.getBillingDB();
	        // db loads the subscriptions, and db2 serves the resource and cost lookups inside the
	        // loop.
	        IDataSource db2 = BillingManager.getBillingDB();
	        Vector<SubscriptionDetails> sds = SubscriptionDetails.getReservationSubDetailsInCartByRequest(db, requestID);
	        for (SubscriptionDetails sd : sds) {
	        
	            // Rows are handled per (group, row) pair. The reservation form is looked up again
	            // only when either value changes from the previous row, so later rows of the same
	            // pair reuse sDate, eDate and resOp. A pair that reappears after another pair is
	            // looked up again.
	            if(prvGroupId!=sd.getGroupID() || prvSdRow != sd.getSDRow()){
	            	rmFormSd = SubscriptionDetails.getReservationRelatedFormSd(requestID, sd.getOfferingID(), sd.getRatePlanID(), sd.getGroupID(), sd.getSDRow());
	            	// Cleared so a pair without a related form does not keep the previous pair's
	            	// reservation subscription.
	            	reservationRateSub = null;
	                prvGroupId = sd.getGroupID();
	                prvSdRow = sd.getSDRow();
	                if (rmFormSd != null) {
	                	reservationRateSub = SubscriptionDetails.getSubscriptionDetails(rmFormSd.getEnum2());
	                	RateItem riReservation = reservationRateSub.getRateItem();
	                	// resOp is assigned only for item type 15. It selects the case below: 1
	                	// reserve, 2 extend, 3 cancel, 4 modify.
	                	if (riReservation.getItemType() == 15) {
		                	resOp =Integer.parseInt(riReservation.getString("text_3")) ;
	                	}
	                	switch (resOp) {
	                	case 1://reserve
	                		ReservationCreateRequest params = ReservationManagerOperations.buildReservationCreateRequest(rmFormSd);
	                		
	                		// A reserve form must carry a start time, and the whole request fails
	                		// without it. The end time is optional, and when it is absent eDate
	                		// keeps its earlier value.
	                		if(params.getStartTime()==null){	
	                		    log.error("The mandatory field [start_date_time] doesn't exist for a reservation reserve form!");
	                			throw new Exception("The mandatory field [start_date_time] doesn't exist for a reservation reserve form!");
	                		}else if(params.getEndTime()!=null){
	                			eDate = new CADate(params.getEndTime());
	                			log.debug("The mandatory field [end_date_time] doesn't exist for a reservation reserve form!");
	                		}
	                		sDate = new CADate(params.getStartTime());
	                		
	                		break;
	                		
	            		case 2://extend
	            			params = ReservationManagerOperations.buildReservationExtendRequest(rmFormSd);
	            			// For extend, cancel and modify, a missing start or end time falls
	            			// back to a no-argument CADate instead of failing.
	            			if(params.getStartTime()==null){
		            			sDate = new CADate();
	            			}else{
	            				sDate = new CADate(params.getStartTime());
	            			}
	            			
	            			if(params.getEndTime()==null){
		            			eDate = new CADate();
	            			}else{
	            				eDate = new CADate(params.getEndTime());
	            			}
	            			break;
	            			
	            		case 3://cancel
	            			params = ReservationManagerOperations.buildReservationCancelRequest(rmFormSd);
	            			if(params.getStartTime()==null){
		            			sDate = new CADate();
	            			}else{
	            				sDate = new CADate(params.getStartTime());
	            			}
	            			
	            			if(params.getEndTime()==null){
		            			eDate = new CADate();
	            			}else{
	            				eDate = new CADate(params.getEndTime());
	            			}
	            			break;
	            			
	            		case 4://modify
	            			params = ReservationManagerOperations.buildReservationModifyRequest(rmFormSd);
	            			if(params.getStartTime()==null){
		            			sDate = new CADate();
	            			}else{
	            				sDate = new CADate(params.getStartTime());
	            			}
	            			
	            			if(params.getEndTime()==null){
		            			eDate = new CADate();
	            			}else{
	            				eDate = new CADate(params.getEndTime());
	            			}            			
	            			break;
	            		
	            		default:
	            			log.error("ERROR: Not Supported Reservation Operation!");
	            			break;
	            			
	            		}
	            		
	                }
            
	            }
	            
	            
	            // Every subscription date is set from the reservation start, converted with
	            // toWvDateAndGMT. The non-reservation path uses toWvDate instead.
	            Date sdDate = sDate.toWvDateAndGMT();
	            sd.setSubscribedDate(sdDate);
	            sd.setChargeDate(sdDate);
	            sd.setLastChargeDate(sdDate);
	            sd.setTieredLastDate(sdDate);
	            // The unsubscribed date is written only when an end time has been set for this or
	            // an earlier pair.
	            if(eDate!=null){
		            sd.setUnsubscribedDate(eDate.toWvDateAndGMT());
	            }
	            
	     
	            
	            RateItem ri = sd.getRateItem();
	           // Item type 3 is handled as a RateRateItem, and the cast relies on that pairing.
	           if(ri.getItemType()==3){
	        	   RateRateItem rri = (RateRateItem)ri;
		           String resourceTypeId = ri.getString("text_3","");
		           SubscriptionDetails formSd = null;
		           // With quantity type 7, the quantity comes from a form. enum_15 holds the form
		           // id, text_5 the quantity field and text_2 an optional effective-date field.
		           if ( rri.getQuantityType() == 7) {
		               int formId = ri.getInteger("enum_15");
		               String formField = ri.getString("text_5","");
		               String qtyValue = "0";
		               String effectiveByformField = ri.getString("text_2", "");
		               
		               Date effectiveDate = null;

		               formSd = SubscriptionDetails.getRelatedFormSubscription(db, sd.getRequestID(), sd.getGroupID(), sd.getSDRow(), formId, sd.getOfferingID(), sd.getRatePlanID());
		               // Without the related form subscription the quantity cannot be read, so the
		               // whole request fails.
		               if (formSd == null) {
		                   throw new Exception("Can not find the related subcription for the form="
		                           + formId
		                           + ", form field="
		                           + formField);
		               }else{
		                   qtyValue = RequestItemForm.getFormRateItemValue(formSd.getID(), formField);
		                   if(!effectiveByformField.isEmpty()){
		                   	 // A failing effective-date lookup is ignored here, so the charge
		                   	 // dates keep the reservation start. The non-reservation path lets the
		                   	 // same failure propagate.
		                   	 try{
		                	       effectiveDate = RequestItemForm.getFormRateItemDateValue(formSd.getID(), effectiveByformField);
		                           sd.setChargeDate(effectiveDate);
		                           sd.setLastChargeDate(effectiveDate);
		                           sd.setTieredLastDate(effectiveDate);
		                        }catch(Exception e){
		                           //can not find form field with invalid field name specified by value
		                        }
		                   }
		                   try {
		                	   double qty = 1;
		                       // An empty value or the literal "NaN" stores a quantity of 0. The
		                       // initial 1 is never stored. Any other non-numeric text fails with
		                       // the form id, field and raw value.
		                       if(!Util.isEmpty(qtyValue)&&!qtyValue.equals("NaN")){
				                       qty = Double.parseDouble(qtyValue);
				                       sd.setNumeric1(qty);
		                       }else{
		                    	   log.debug("Quantity not specified:"+qtyValue);
		                    	   sd.setNumeric1(0);
		                       }
		                   }catch (Exception e) {
		                       throw new Exception("Form Specified quantity value must be numeric for the form="
		                               + formId
		                               + ", form field="
		                               + formField
		                               + ", qtyValue="
		                               + qtyValue);
		                   }  
		                   
		               }
		           } 
		             
		           // Any failure in this block is replaced by one exception naming only the
		           // resource type id. The original cause is not attached.
		           try {
		        	   if (!resourceTypeId.isEmpty()) {
						   // Quantity and unit cost are recomputed from the reservation only for
						   // extend (2) and cancel (3). Other operations keep the form quantity
						   // set above.
						   if ( resOp == 2 || resOp == 3 ) {//reservation extend or cancel request
							   formSd = SubscriptionDetails.getReservationRelatedFormSd(requestID, sd.getOfferingID(), sd.getRatePlanID(), sd.getGroupID(), sd.getSDRow());
							   if (formSd != null) {
								   SubscriptionDetails details = formSd;
								   boolean isReservationRelatedServiceOption = SubscriptionDetails.isReservationRelatedServiceOption(sd.getRequestID(), sd.getOfferingID(), sd.getRatePlanID(), sd.getGroupID(), sd.getSDRow());
								   if ( isReservationRelatedServiceOption ) {
									   	ChargeableRateItem cri = (ChargeableRateItem)ri;
									    boolean isPeriodic = false;
									    // Billing cycle 2 counts as periodic. Only non-periodic
									    // items get a one-time duration, which is the whole-day
									    // difference between eDate and sDate as a double, e.g. 3
									    // days becomes 3.0.
									    if ( cri.getBillingCycle() == 2 ) {
									    	isPeriodic = true;
									    }
									    double oneTimeDurationInDays = 0.0;
									    double computedCostQty=0.0, computedUnitCost=0.0;
									    
									    if (isPeriodic == false) {
											   int days = eDate.differenceInDays(sDate, true);
											   oneTimeDurationInDays = Double.parseDouble( Integer.toString(days) );
										}
				
										   if ( resOp == 2) { //extend
											   RateItem formRateItem = formSd.getRateItem();
											   String mapedReservationId = formRateItem.getString("text_5", "");
											   // The reservation id is read from the form field
											   // named by the form rate item's text_5. With an
											   // empty id, extend leaves numeric1 and numeric2 as
											   // they were.
											   String reservationIdValue = RequestItemForm.getFormRateItemValue(formSd.getID(), mapedReservationId);	
											   if ( reservationIdValue != null && !reservationIdValue.isEmpty() ) {
												   // The last two flags are: resource not of this exact
												   // type, then compute unit cost (true) or quantity
												   // (false).
												   computedCostQty = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, "", isPeriodic, oneTimeDurationInDays, false, false/*compute quantity*/);
												   sd.setNumeric1(computedCostQty);
												   if (log.isDebugEnabled())
													   log.debug("Computed Quantity:" + computedCostQty);
												   // The unit cost is recomputed only when the rate
												   // item asks for the original reservation's unit
												   // cost. Otherwise numeric2 is left untouched.
												   if ( rri.getUseOriginalReservationUnitCost() ) {
													   computedUnitCost = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, "", isPeriodic, oneTimeDurationInDays, false, true/*compute unit cost*/);
													   sd.setNumeric2(computedUnitCost);
													   if (log.isDebugEnabled()) 
													 	  log.debug("Computed Unit Cost:" + computedUnitCost);
												   }
											   }
										   } else if ( resOp == 3 ) { //cancel
											   RateItem formRateItem = formSd.getRateItem();
											   String mapedReservationId = formRateItem.getString("text_5", "");
											   String reservationIdValue = RequestItemForm.getFormRateItemValue(formSd.getID(), mapedReservationId);
											   
											   // currency_1 names the form field holding the
											   // selected resource. An empty selection means the
											   // whole reservation is cancelled.
											   String mappedResourceId = formRateItem.getString("currency_1", "");
											   String selectedResourceId = RequestItemForm.getFormRateItemValue(formSd.getID(), mappedResourceId);
											   
											   if ( selectedResourceId != null && !selectedResourceId.isEmpty()) {
												   // If the selected resource's type is not an ancestor
												   // of this resource type, both computed values stay
												   // 0.0 and are still written below.
												   boolean childResourceTypeCheck = isChildResourceType(db2, resourceTypeId, selectedResourceId);
												   if ( childResourceTypeCheck ) {
													   boolean selfResourceTypeCheck = isSelfResourceType(db2, resourceTypeId, selectedResourceId);
													   if ( selfResourceTypeCheck ) {
														   computedCostQty = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, selectedResourceId, isPeriodic, oneTimeDurationInDays, false, false);
														   if ( rri.getUseOriginalReservationUnitCost() )
															   computedUnitCost = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, selectedResourceId, isPeriodic, oneTimeDurationInDays, false, true);
														
													   } else {
														   computedCostQty = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, selectedResourceId, isPeriodic, oneTimeDurationInDays, true, false);
														   if ( rri.getUseOriginalReservationUnitCost() )
															   computedUnitCost = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, selectedResourceId, isPeriodic, oneTimeDurationInDays, true, true);														   
													   }
												   }
											   } else {
												   computedCostQty = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, "", isPeriodic, oneTimeDurationInDays, false, false);
												   if ( rri.getUseOriginalReservationUnitCost() )
													   computedUnitCost = findCostQtyOrUnitCostForActiveItems(db2, userId, reservationIdValue, resourceTypeId, "", isPeriodic, oneTimeDurationInDays, false, true);														
											   }
											   // Cancel always overwrites numeric1, even with 0.0
											   // when no branch computed a value.
											   sd.setNumeric1(computedCostQty);
											   if (log.isDebugEnabled())
												   log.debug("Computed Quantity:" + computedCostQty);
											   if ( rri.getUseOriginalReservationUnitCost() ) {
												   sd.setNumeric2(computedUnitCost);
												   if (log.isDebugEnabled())
														   log.debug("Computed Unit Cost:" + computedUnitCost);
											   }
										   }
								   }
							   }
						   }
		        	   }
		           } catch (Exception e) {
						throw new Exception("Error occurred while setting related Qty and Unit Cost for Reservation Resource Type Id:"+resourceTypeId);
					}
		           
	        }
	            
	            // Every row is saved, including rows whose pair had no reservation form.
	            sd.save();
	        }

	    }
	
	 public void processNonReservationFormSubscription(int requestID) throws Exception{
		 processNonReservationFormSubscription(requestID,null);
	 }

	 public void processNonReservationFormSubscription(int requestID,LoggedInUser loggedInUserObj) throws Exception {
		 
		  CADate sDate=null;
		  CADate eDate=null;

		  IDataSource db = BillingManager.getBillingDB();
	
		  Vector<SubscriptionDetails> sds = SubscriptionDetails.getNonReservationFormRelatedSubDetailsInCartByRequest(db, requestID);
	        for (SubscriptionDetails sd : sds) {
	
	            // Each row gets its own new CADate, converted without the GMT step used for
	            // reservations.
	            sDate = new CADate();
	            
	            Date sdDate = sDate.toWvDate();
	            sd.setSubscribedDate(sdDate);
	            sd.setChargeDate(sdDate);
	            sd.setLastChargeDate(sdDate);
	            sd.setTieredLastDate(sdDate);
	            sd.setLoggedInUserObject(loggedInUserObj);
	            RateItem ri = sd.getRateItem();
	           // Only item type 3 with quantity type 7 reads its quantity from a form. Other rows
	           // get just the dates and user set above.
	           if(ri.getItemType()==3 && ((RateRateItem)ri).getQuantityType() == 7){
		                int formId = ri.getInteger("enum_15");
		                String formField = ri.getString("text_5","");
		                String qtyValue = "0";
		                String effectiveByformField = ri.getString("text_2", "");
		                
		                Date effectiveDate = null;

		                SubscriptionDetails formSd = SubscriptionDetails.getRelatedFormSubscription(db, sd.getRequestID(), sd.getGroupID(), sd.getSDRow(), formId, sd.getOfferingID(), sd.getRatePlanID());
		                if (formSd == null) {
		                    throw new Exception("Can not find the related subcription for the form="
		                            + formId
		                            + ", form field="
		                            + formField);
		                }else{
		                    qtyValue = RequestItemForm.getFormRateItemValue(formSd.getID(), formField);

		                    if(!effectiveByformField.isEmpty()){
		                        // Unlike the reservation path, a failing effective-date lookup
		                        // here aborts the request.
		                        effectiveDate = RequestItemForm.getFormRateItemDateValue(formSd.getID(), effectiveByformField);
		                        sd.setChargeDate(effectiveDate);
		                        sd.setLastChargeDate(effectiveDate);
		                        sd.setTieredLastDate(effectiveDate);
		                    }
		                    try {
		                 	   double qty = 1;
		                        // An empty value or "NaN" stores 0. Non-numeric text fails with
		                        // the form id, field and raw value.
		                        if(!Util.isEmpty(qtyValue)&&!qtyValue.equals("NaN")){
				                        qty = Double.parseDouble(qtyValue);
				                        sd.setNumeric1(qty);
		                        }else{
		                     	   log.debug("Quantity not specified:"+qtyValue);
		                     	   sd.setNumeric1(0);
		                        }
		                    }catch (Exception e) {
		                        throw new Exception("Form Specified quantity value must be numeric for the form="
		                                + formId
		                                + ", form field="
		                                + formField
		                                + ", qtyValue="
		                                + qtyValue);
		                    }
		                    
		            }
	            
	            
	            }
		     
	            sd.save();
	        }

	    }
	 
	 /**
	  * True when the type's hdt_path contains the selected item's hdt id followed by a slash. An
	  * item with no row makes the concatenation null, so nothing matches.
	  */
	 private boolean isChildResourceType(IDataSource db, String resourceTypeId, String resourceItemId) throws Exception {
		 boolean ret = false;
		 Iterator<IDataObject> iter=null;
		 
		 // Data source type 1 concatenates with ||, and the other branch uses +. Both queries must
		 // stay logically identical.
		 if(db.getType() == 1) {
			 iter = db.executeQuery("select COUNT(hdt_id) as hdt_child_cnt from usm_hierachical_data_types where hdt_id = ? " +
						  "and hdt_path like '%' || " +
						  "(select resource_item_hdt_id from usm_request_resource_item where resource_item_id = ?) ||'/%'", Arrays.asList(new Object[]{resourceTypeId, resourceItemId}));
		 } else {
			 iter = db.executeQuery("select COUNT(hdt_id) as hdt_child_cnt from usm_hierachical_data_types where hdt_id = ? " +
					  "and hdt_path like '%' + " +
					  "(select resource_item_hdt_id from usm_request_resource_item where resource_item_id = ?) +'/%'", Arrays.asList(new Object[]{resourceTypeId, resourceItemId}));
		 }
		 if (iter != null && iter.hasNext()) {
			 IDataObject obj = iter.next();
			 if (obj.getInteger("hdt_child_cnt",0) > 0) {
				 ret = true;
			 }
		 }
		return ret;
	 }
	 
	 /**
	  * True when the item's own hierarchical type is exactly the given resource type.
	  */
	 private boolean isSelfResourceType(IDataSource db, String resourceTypeId, String resourceItemId) throws Exception {
		 boolean ret = false;
		 Iterator<IDataObject> iter=null;
		 
		 iter =  db.executeQuery("select count(resource_item_id) as self_check_cnt from usm_request_resource_item " +
				 "where resource_item_hdt_id = ? and resource_item_id =  ?",Arrays.asList(new Object[]{resourceTypeId, resourceItemId}));
		
		 if (iter != null && iter.hasNext()) {
			 IDataObject selfobj = iter.next();
			 if (selfobj.getInteger("self_check_cnt",0) > 0) {
				 ret = true;
			 }
		 }
		 
	   return ret;
	 }
	 
	 /**
	  * A root type is a row whose hdt_id equals its own hdt_parent_id.
	  */
	 private boolean isRootResourceType(IDataSource db, String resourceTypeId) throws Exception {
		 boolean ret = false;
		 Iterator<IDataObject> iter=null;
		 
		 iter =  db.executeQuery("SELECT count(hdt_id) as root_type FROM usm_hierachical_data_types WHERE " +
				 "hdt_id = ? and hdt_id = hdt_parent_id",resourceTypeId);
		
		 if (iter != null && iter.hasNext()) {
			 IDataObject selfobj = iter.next();
			 if (selfobj.getInteger("root_type",0) > 0) {
				 ret = true;
			 }
		 }
		 
	   return ret;
	 }
}
