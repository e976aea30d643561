package com.ca.usm.oblicore.common.eventhandler;

import com.ca.usm.oblicore.common.Event;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents the business logic for Update Contract Status 
 */
public class UpdateContractStatusEventHandler extends Event {
	private static final Log LOG = LogFactory.getLog(UpdateContractStatusEventHandler.class);
	
	/**
     * This function represents the method call to Update Contract Status
     * @param evntData stores values required for the specific transaction
     * @param usr user which calls the transaction
     * @param dt current date
     */
	public String updateContractStatus(List<String> evntData, String usr, Date dt){
		
		LOG.trace("This message is from UpdateContractStatusEventHandler updateContractStatus");
		LOG.trace(usr);
		LOG.trace(evntData);
		LOG.trace(dt);
		
		// This is fixed, non-empty text. evntData, usr and dt are only logged.
		return "from UpdateContractStatusEventHandler updateContractStatus";
	}
	
	/**
     * This function represents the business logic to Update Contract Status
     * @param evntData stores values required for the specific transaction
     * @param usr user which calls the transaction
     * @param dt current date
     */
	@Override
	public boolean handleEvent(List<String> evntData, String usr, Date dt){
		
		// The result is always true because the message is never empty. Unlike the base signature,
		// this declares no checked exceptions.
		String returnMsg=updateContractStatus(evntData, usr, dt);
		if(returnMsg.length()>0){
			return true;
		}
		else{
			return false;
		}
	}
}
