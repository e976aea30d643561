/*
 * Rule action that marks returned reservation resources as completed and ends the reservation once
 * nothing active remains. run reads the tracking id and selected resource ids from the related
 * form, then compares the selection with the reservation's active items, fetched via
 * UpdateReservationResourceStatus.HelperDao. It writes the end date when the selection covers all
 * active items, and batch-updates the selected items to COMPLETED. All writes share one
 * transaction. The form lookups run before the try, so their exceptions leave run.
 */
package com.ca.usm.integration.reservationmgr.actions;

import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.integration.reservationmgr.ReservationManagerOperations;
import com.ca.usm.integration.reservationmgr.data.Reservation;
import com.ca.usm.request.resource.RequestResource;
import com.ca.usm.request.resource.RequestResourceHelper;
import com.ca.usm.ruleEngine.action.AbstractRuleAction;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * {@link ReturnReservationResourceAction} marks the returned reservation resources as completed.
 *
 */
public class ReturnReservationResourceAction extends AbstractRuleAction {

	private static final Log log = LogFactory.getLog(ReturnReservationResourceAction.class);
	
	@Override
	public void run(Properties properties) throws Exception {

		int reservationSdId = Integer.parseInt((String)properties.get("id"));

		SubscriptionDetails resSdObj = SubscriptionDetails.getSubscriptionDetails(reservationSdId);
		SubscriptionDetails formSdObj = SubscriptionDetails.getReservationRelatedFormSd(resSdObj.getRequestID(), 
				resSdObj.getOfferingID(), resSdObj.getRatePlanID(), resSdObj.getGroupID(), resSdObj.getSDRow());
		// Form fields are read with argument 3 here, giving both tracking_resource_id and
		// tracking_id.
		Map<String, String> dynamicReservationFieldValues = ReservationManagerOperations.getDynamicReservationFieldValues(formSdObj, 3);
		String resourceIdValues = dynamicReservationFieldValues.get("tracking_resource_id");
		String reservationId = dynamicReservationFieldValues.get("tracking_id");
		CommonDB db = null;
        try
        {
        	db = CommonDB.getDB();
        	List<String> allActiveResources = getAllActiveReservationResources(db, reservationId);
        	List<String> selectedResources = new ArrayList<String>();
        	
        	// The resource field is used only when it contains a '|'. The comma-separated ids
        	// before the first '|' form the selection, so "r1,r2|x" selects r1 and r2. An empty
        	// field, or one without '|', counts every active resource as returned.
        	if (!Util.isEmpty(resourceIdValues) && resourceIdValues.contains("|")) {
	        	selectedResources = com.ca.usm.util.Util.convertStringToVector(',', resourceIdValues.substring(0,resourceIdValues.indexOf("|")));
	        	// The selection is replaced by whatever getResourceHierarchy returns for it.
	        	selectedResources = (new RequestResourceHelper()).getResourceHierarchy(db, selectedResources);
        	} else {
        		selectedResources.addAll(allActiveResources);
        	}

        	// After this call, allActiveResources holds only the active items not being returned.
        	// This changes the list built by getAllActiveReservationResources.
        	allActiveResources.removeAll(selectedResources);

        	// All active resources are returned, so the reservation ends now
        	if (allActiveResources.isEmpty()) {
        		Reservation.Dao rsrvDao = db.buildDao(Reservation.Dao.class);
        		// The end date is the form detail's subscribed date, and the last-modified date is
        		// the current GMT time.
        		CADate endDate = CADate.convert(formSdObj.getSubscribedDate());
        		rsrvDao.updateEndDate(endDate, new CADate(CADate.GMT), reservationId);
        		
        	}
        
        	if(log.isDebugEnabled())
        		log.debug("Changing status of resources to completed on return:" + selectedResources);

        	// Each substitution row is [status, id], matching the order of the two placeholders in
        	// the update statement.
        	List []  substitutions = new List[selectedResources.size()];
        	int i=0;
        	for (String resourceItemId: selectedResources) {
        		List<Object> subs = new ArrayList<Object>(2);
        		subs.add(RequestResource.Status.COMPLETED); 
        		subs.add(resourceItemId);
        		substitutions[i++] = subs;
        	}
        
		    // An empty selection skips the batch but still commits, so an end-date change made
		    // above is kept.
		    if (!selectedResources.isEmpty()) {
		        db.executeBatchUpdate(
		            "update usm_request_resource_item set resource_item_status"+
		            "=? where resource_item_id=?", substitutions);
		    }
		    db.commit();
		}
		catch(Exception ex) 
		{
			if(db != null) db.rollback();
			log.error("Error executing ReturnReservationResourceAction" ,ex);
		}
	}
	
	/**
	 * Runs HelperDao's active-resource query for the reservation id and turns each result row into
	 * its resource_item_id string, keeping the row order.
	 */
	public List<String> getAllActiveReservationResources(CommonDB db, String reservationId) {
		UpdateReservationResourceStatus.HelperDao dao = db.buildDao(UpdateReservationResourceStatus.HelperDao.class);
		
		List<IDataObject> activeResources = dao.getAllActiveReservationResources(reservationId);
		List<String> resourceIds = new ArrayList<String>(activeResources.size());
		for (IDataObject r: activeResources) {
			resourceIds.add((String)r.get("resource_item_id"));
		}
		return resourceIds;
	}

}
