package com.ca.usm.integration.servicepoint.ebl;

import java.io.Serializable;

/**
 * Serializable because it travels as the body of a JMS ObjectMessage. The wrapped offering object
 * is serialized with it.
 */
public class EBLServiceOfferingEvent implements Serializable {

   
    public final static String OBJECT_CREATED = "OBJECT_CREATED";
    public final static String OBJECT_CHANGED = "OBJECT_CHANGED";
    public final static String OBJECT_DELETED = "OBJECT_DELETED";
    public final static String OBJECT_MODIFIED = "OBJECT_MODIFIED";
    public final static String PUT = "PUT";
    public final static String POST = "POST";
    
    private String id;
    private String serviceOfferingId;
    private String type;
    private String event;
    private String version;
    private EBLServiceOfferingObject eblServiceOffering;
    
    public EBLServiceOfferingEvent(final String type, final String event, final EBLServiceOfferingObject eblServiceOffering){
        this.type = type;
        this.event = event;
        // id and version are both the creation time in milliseconds, so two events built in the
        // same millisecond share them. serviceOfferingId stays null until its setter is called.
        this.id = String.valueOf(System.currentTimeMillis());
        this.version = String.valueOf(System.currentTimeMillis());
        this.eblServiceOffering = eblServiceOffering;
    }
    
    /**
     * Get type
     * @return type
     */
    public String getType() {
        return this.type;
    }
    
    /**
     * Set Type
     * @param type the type
     */
    public void setType(final String type) {
        this.type = type;
    }

    
    /**
     * Get event
     * @return event
     */
    public String getEvent() {
        return this.event;
    }
    
    /**
     * Set Event
     * @param event the event
     */
    public void setEvent(final String event) {
        this.event = event;
    }
    
    /**
     * Get version
     * @return version
     */
    public String getVersion() {
        return this.version;
    }
    
    /**
     * Set version
     * @param version the version
     */
    public void setVersion(final String version) {
        this.version = version;
    }
    
    /**
     * Get Service Offering ID
     * @return serviceOfferingId
     */
    public String getServiceOfferingId() {
        return this.serviceOfferingId;
    }
    
    /**
     * Set Service Offering ID
     * @param serviceOfferingId the serviceOfferingId
     */
    public void setServiceOfferingId(final String serviceOfferingId) {
        this.serviceOfferingId = serviceOfferingId;
    }

    /**
     * Get EBL Service Offering
     * @return eblServiceOffering
     */
    public EBLServiceOfferingObject getEblServiceOffering() {
        return this.eblServiceOffering;
    }
    
    /**
     * Set EBL Service Offering
     * @param eblServiceOffering the EBL Service Offering
     */
    public void setEblServiceOffering(final EBLServiceOfferingObject eblServiceOffering) {
        this.eblServiceOffering = eblServiceOffering;
    }
}
