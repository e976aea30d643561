package com.ca.usm.oblicore.common;

import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;

import java.util.Date;
import java.util.List;

/*
 * This class is common for handling the events 
 */
public abstract class Event {
	/**
	 * Returns true when handled. Each subclass sets the order of evntData.
	 */
	public abstract boolean handleEvent(List<String> evntData, String usr, Date dt) throws ItemNotFoundException, NumberFormatException, Exception;
}
