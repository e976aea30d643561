package com.ca.usm.integration.servicepoint.ebl;

import java.io.Serializable;

/**
 * Serializable because it travels as the payload of a JMS ObjectMessage.
 */
public class EBLServiceRequestEvent implements Serializable{
	public static final String OBJECT_CREATED = "OBJECT_CREATED";
	public static final String OBJECT_CHANGED = "OBJECT_CHANGED";
	public static final String OBJECT_DELETED = "OBJECT_DELETED";
	public static final String OBJECT_MODIFIED = "OBJECT_MODIFIED";
	public static final String PUT = "PUT";
	public static final String POST = "POST";
	private String id;
	/**
	 * Stays null until set; the listener uses it as the Elasticsearch document id.
	 */
	private String serviceRequestId;

	private String type;
	private String event;
	private String version;
	private IEBLRequest eblRequest;

	public EBLServiceRequestEvent(String type, String event,IEBLRequest objects){
		this.type = type;
		this.event = event;
		// id and version are each read from the clock separately, so they can differ by a
		// millisecond. Two events created in the same millisecond share an id.
		this.id = String.valueOf(System.currentTimeMillis());
		this.version = String.valueOf(System.currentTimeMillis());
		this.eblRequest = objects;
	}

/**
 * Get the Object type
 * @return String Type 
 */
	public String getType() {
		return type;
	}
/**
 *  Set the Object type
 * @param type Object type
 */
	public void setType(String type) {
		this.type = type;
	}
/**
 * Get the event
 * @return String event
 */
	public String getEvent() {
		return event;
	}
/**
 * Set the Event Type
 * @param event Event Type
 */
	public void setEvent(String event) {
		this.event = event;
	}
/**
 * Get the version
 * @return String Version
 */
	public String getVersion() {
		return version;
	}
/**
 *  Set the version
 * @param version Version
 */
	public void setVersion(String version) {
		this.version = version;
	}

/**
 * Get the Service Request
 * @return IEBLRequest Service Request
 */
	public IEBLRequest getEBLRequest() {
		return eblRequest;
	}
/**
 *  Set the Service Request 
 * @param eblRequest Service Request
 */
	public void setEBLRequest(IEBLRequest eblRequest) {
		this.eblRequest = eblRequest;
	}

	
	public String getServiceRequestId() {
		return serviceRequestId;
	}

	public void setServiceRequestId(String serviceRequestId) {
		this.serviceRequestId = serviceRequestId;
	}
	


}
