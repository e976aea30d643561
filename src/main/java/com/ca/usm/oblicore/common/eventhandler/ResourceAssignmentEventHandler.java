package com.ca.usm.oblicore.common.eventhandler;

import com.ca.usm.base.services.RequestService;
import com.ca.usm.oblicore.common.Event;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.system.SpringApplicationContext;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents the business logic for Resource Assignment 
 */
public class ResourceAssignmentEventHandler extends Event {
    private static final Log LOG = LogFactory.getLog(ResourceAssignmentEventHandler.class);
    /**
     * evntData order is request id, resource name, contract id. Index 0 and index 2 must parse as
     * int, or a NumberFormatException is thrown.
     */
    private static final int REQUESTIDINDEX = 0;
    private static final int RESOURCENAMEINDEX = 1;
    private static final int CONTRACTIDINDEX = 2;

    
    /**
     * This function represents the method call to resource assignment
     * @param evntData stores values required for the specific transaction
     * @param usr user which calls the transaction
     * @param dt current date
     */
    public String assignResource(List<String> evntData, String usr, Date dt) throws ItemNotFoundException, NumberFormatException, 
                                              Exception
    {
        LOG.trace("In ResourceAssignmentEventHandler assignResource behaviour");
        LOG.trace(usr);
        LOG.trace(evntData);
        LOG.trace(dt);

        int requestId = Integer.parseInt(evntData.get(REQUESTIDINDEX));
        String resourceName = evntData.get(RESOURCENAMEINDEX);
        int contractId = Integer.parseInt(evntData.get(CONTRACTIDINDEX));
                
        // The service is looked up by bean name on every call.
        RequestService requestService = 
                        (RequestService) SpringApplicationContext.getBean("requestServiceImpl");
           
        // The service config is updated before the request status.
        requestService.updateServiceConfig(requestId, resourceName, contractId);
        requestService.updateRequestStatus(requestId);
        // This message is never empty, so handleEvent returns true whenever no exception is
        // thrown.
        return (resourceName+" is assigned to "+contractId);

    }
    
    /**
     * This function represents the business logic to do resource assignment
     * @param evntData stores values required for the specific transaction
     * @param usr user which calls the transaction
     * @param dt current date
     */
	@Override
	public boolean handleEvent(List<String> evntData, String usr, Date dt) throws ItemNotFoundException,
			NumberFormatException, Exception {
		
		// Any exception from assignResource propagates, so false is never returned.
		String returnMsg=assignResource(evntData, usr, dt);
		if(returnMsg.length()>0){
			return true;
		}
		else{
			return false;
		}
	}
}
