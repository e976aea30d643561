/*
 * Rule action that moves every active resource item of a reservation to a final status derived
 * from the reservation's status. run reads reservation_id and a numeric status, picks CANCELLED
 * for a cancelled reservation and COMPLETED otherwise, and collects item ids via fetchResourceIds.
 * It sets them all in one batch update before committing. HelperDao also serves
 * ReturnReservationResourceAction for finding active items.
 */
package com.ca.usm.integration.reservationmgr.actions;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBSelect;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.integration.reservationmgr.data.Reservation;
import com.ca.usm.request.resource.RequestResource;
import com.ca.usm.ruleEngine.action.AbstractRuleAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * {@link UpdateReservationResourceStatus} changes the status of the resource items related to a reservation.
 *
 */
public class UpdateReservationResourceStatus extends AbstractRuleAction {

	private static final Log log = LogFactory.getLog(UpdateReservationResourceStatus.class);

	
	@Override
	public void run(Properties properties) throws Exception {
		
		String reservationId = properties.getProperty("reservation_id");
		// Both properties are read before the try, so a missing or non-numeric status throws out
		// of run instead of being logged.
		Reservation.Status reservationStatus = Reservation.Status.get(Integer.parseInt(properties.getProperty("status")));

		CommonDB db = null;
        try
        {
    	    db = CommonDB.getDB();
            RequestResource.Status status = RequestResource.Status.COMPLETED;
            // Any reservation status other than CANCELLED leads to COMPLETED.
            if (reservationStatus == Reservation.Status.CANCELLED) status = RequestResource.Status.CANCELLED;
    	    List<String> resourceIds = fetchResourceIds(db, reservationId);
    	    if(log.isDebugEnabled())
    	    	log.debug("Changing the status of resource items to cancelled:" + resourceIds);
    	    // Each row is [status, id], in the order of the two placeholders. The list is
    	    // converted to a List array for executeBatchUpdate.
    	    List<List<Object>> substitutions = new ArrayList<List<Object>>(resourceIds.size());
    	    for (String resourceItemId: resourceIds) {
    	        List<Object> subs = new ArrayList<Object>(2);
    	        subs.add(status); 
    	        subs.add(resourceItemId);
                substitutions.add(subs);
    	    }
    	    // Unlike ReturnReservationResourceAction, this batch call runs even when resourceIds
    	    // is empty.
    	    db.executeBatchUpdate(
    	            "update usm_request_resource_item set resource_item_status"+
    	            "=? where resource_item_id=?", substitutions.toArray(new List[substitutions.size()]));
    	    db.commit();
        }
		catch(Exception ex) 
		{
			if(db != null) db.rollback();
			log.error("Error executing CancelReservationResourceStatus:", ex);
		}
	}
	
	/**
	 * Runs HelperDao's query for the reservation and maps each result row to its resource_item_id
	 * string.
	 */
	private List<String> fetchResourceIds(CommonDB db, String reservationId) {
		HelperDao dao = db.buildDao(HelperDao.class);
		List<IDataObject> resources = dao.getAllActiveReservationResources(reservationId);
		List<String> resourceIds = new ArrayList<String>(resources.size());
		for (IDataObject r: resources) {
			resourceIds.add((String)r.get("resource_item_id"));
		}
		return resourceIds;
	}
	
	@DBTable("usm_request_resource_item")
	public interface HelperDao extends DBObjectDao {

		/**
		 * Joins link rows to resource items on the reservation sub-detail id and keeps items whose
		 * status is 100 or 200. It returns one row per distinct resource_item_id.
		 */
		@DBSelect("SELECT DISTINCT b.resource_item_id FROM usm_link_request_reservation a, usm_request_resource_item b "+
				  "WHERE a.reservation_id=? AND a.reservation_sub_detail_id=b.resource_item_sub_detail_id "+
				  "AND b.resource_item_status IN (100,200)")
		List<IDataObject> getAllActiveReservationResources(String reservationId);
	}
}
