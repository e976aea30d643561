package com.ca.usm.events;

import com.ca.usm.datasource.CADate;
import com.ca.usm.util.Util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import wv.UUID;

/**
 * Contains a single event to be posted to the JMS queue.
 * 
 */
public class EventObject {

    // Transaction ID
    private String m_id = null;

    // Transaction Component ( Logical/Physical )
    private String m_component = null;

    // Object ID
    private String m_objectID = null;

    // Logged ID of the User
    private String m_userID = null;

    // Cell domains
    private String m_domain = null;

    // Description of the Transaction
    private String m_tranDesc = null;

    // Unique Space-Path
    private String m_nspPath = null;

    // Event Name
    private String m_tranName = null;

    // Trans_Level
    private String m_tranType = null;

    // Event Type
    private String m_tranEventType = null;

    // Transaction Date
    private String m_tranDate = null;

    // Host details
    private String m_tranHost = null;

    // Event Save Level
    private int m_saveLevel = SaveLevel.NO_DETAILS.value();

    // Event KEY FOR UNIQUE IDENTIFICATION OF EVENT TYPE
    private String eventKey = null;

    /**
     * Field values are stored under the field name and previous values under name + "_old". Values
     * can be Strings, Vectors, or whatever objects the caller's Properties held. Properties is a
     * Hashtable, so a null value cannot be stored.
     */
    private Properties m_event_props = new Properties();

    /** Read by getEventType; nothing in this class fills it. */
    private Properties m_props = new Properties();

    /**
     * EventObject constructor.
     * 
     */
    EventObject(String id) {
        // Sets only the id. Every other field stays null, the save level stays NO_DETAILS and
        // there is no event key.
        m_id = id;
    }

    /**
     * EventObject constructor.
     * 
     * @param _userID
     *            - User ID
     * @param _domain
     *            - Domain
     * @param _component
     *            - Component Name
     * @param _nsppath
     *            - NSP path
     * @param _action
     *            - Action (transaction) Name
     * @param _event
     *            - Event type
     * @param _trans_level
     *            - Transaction level
     * @param _actionDesc
     *            - Action description
     * @param _objectID
     *            - Object ID
     */
    public EventObject(String _userID, String _domain, String _component, String _nsppath, String _action, String _event,
            String _trans_level, String _actionDesc, String _objectID) {
        // Every event built here gets a fresh UUID as its transaction id, which is sent as
        // event_id.
        m_id = new UUID().toString();
        m_userID = _userID;
        m_domain = _domain;
        m_component = _component;
        m_tranName = _action;
        m_objectID = _objectID;
        m_nspPath = _nsppath;
        m_tranEventType = _event;
        m_tranType = _trans_level;
        m_tranDesc = _actionDesc;

        // Getting the Transaction Date and Host
        m_tranDate = new CADate().toGMTString();
        m_tranHost = Util.getHostName();

        // Obtaining the Event Save Level
        int detail = SaveLevel.SYSTEM.value();

        // Get the save details
        if (_action != null && _event != null) {
            // If the action or the event is null, eventKey stays null and the save level lookup
            // below gets a null key.
            eventKey = EventManager.getEventKey(_action, _event);
        }

        String saveLevel = EventManager.getSaveLevel(eventKey);

        /*
         * If no save level is known for the event key, fall back to the event
         * key built with ADDED/MODIFIED/DELETED as the case might be.
         * 
         * If this also results in a null save level, the Total Details save
         * level is used.
         */
        if (saveLevel == null && _event != null) {
            // get save details for the fallback event keys.
            if (_event.trim().equals("OBJECT_CREATED")) {
                // The event name is compared trimmed, so surrounding blanks still match. For names
                // not listed, eventKey keeps its value and the second lookup repeats the first.
                // A null _event skips the fallback and leaves the save level null.
                eventKey = EventManager.getEventKey(_action, "ADDED");
            } else if (_event.trim().equals("OBJECT_MODIFIED") || _event.trim().equals("OBJECT_CHANGED")) {
                eventKey = EventManager.getEventKey(_action, "MODIFIED");
            } else if (_event.trim().equals("OBJECT_DELETED")) {
                eventKey = EventManager.getEventKey(_action, "DELETED");
            }

            saveLevel = EventManager.getSaveLevel(eventKey);
        }

        // Get the Save level
        SaveLevel level = SaveLevel.get(saveLevel);

        // If level is not null then get the detail details
        if (level != null && level != SaveLevel.SYSTEM) {
            // SYSTEM, an unknown level and a null level all become TOTAL_DETAILS. So the SYSTEM
            // value assigned above is always overwritten.
            detail = level.value();
        } else {
            // Else takes the Total Details
            detail = SaveLevel.TOTAL_DETAILS.value();
        }

        m_saveLevel = detail;

        // If Object is LOGICAL then change the Transaction Type as LOGICAL
        if (m_component != null && m_component.equalsIgnoreCase("LOGICAL")) {
            // A LOGICAL component (any case) replaces the passed _trans_level.
            m_tranType = "LOGICAL";
        }
    }

    // ****************************** Getters ******************************** //

    /**
     * Gets the transactionID attribute of the EventObject object
     * 
     * @return The transactionID value
     */
    public String getTransactionID() {
        return m_id;
    }

    /**
     * Gets the component attribute of the EventObject object
     * 
     * @return The component value
     */
    public String getComponent() {
        return m_component;
    }

    /**
     * Gets the transactionName attribute of the EventObject object
     * 
     * @return The transactionName value
     */
    public String getTransactionName() {
        return m_tranName;
    }

    /**
     * Gets the objectID attribute of the EventObject object
     * 
     * @return The objectID value
     */
    public String getObjectID() {
        return m_objectID;
    }

    /**
     * Gets the userID attribute of the EventObject object
     * 
     * @return The userID value
     */
    public String getUserID() {
        return m_userID;
    }

    /**
     * Gets the eventParameters attribute of the EventObject object
     * 
     * @return The eventParameters value
     */
    public Properties getEventParameters() {
        // Returns the live map, not a copy. The addDetail methods write into it and the
        // transformer reads it.
        return m_event_props;
    }

    /**
     * Gets the domain attribute of the EventObject object
     * 
     * @return The domain value
     */
    public String getDomain() {
        return m_domain;
    }

    /**
     * Gets the transactionDesc attribute of the EventObject object
     * 
     * @return The transactionDesc value
     */
    public String getTransactionDesc() {
        return m_tranDesc;
    }

    /**
     * Gets the nspPath attribute of the EventObject object
     * 
     * @return The nspPath value
     */
    public String getNspPath() {
        return m_nspPath;
    }

    /**
     * Gets the transactionType attribute of the EventObject object
     * 
     * @return The transactionType value
     */
    public String getTransactionType() {
        return m_tranType;
    }

    /**
     * Gets the transactionEventType attribute of the EventObject object
     * 
     * @return The transactionEventType value
     */
    public String getTransactionEventType() {
        return m_tranEventType;
    }

    /**
     * Gets the transactionDate attribute of the EventObject object
     * 
     * @return The transactionDate value
     */
    public String getTransactionDate() {
        return m_tranDate;
    }

    /**
     * Gets the transactionHost attribute of the EventObject object
     * 
     * @return The transactionHost value
     */
    public String getTransactionHost() {
        return m_tranHost;
    }

    /**
     * Gets the saveLevel attribute of the EventObject object
     * 
     * @return The saveLevel value
     */
    public int getSaveLevel() {
        return m_saveLevel;
    }

    /**
     * Gets the eventKey attribute of the EventObject object
     * 
     * @return The eventKey value
     */
    public String getEventKey() {
        return eventKey;
    }

    /**
     * @return the event_type_id property, or an empty string
     */
    public String getEventType() {
        return m_props.getProperty("event_type_id", "");
    }

    // ****************************** Setters ******************************** //

    /**
     * Adds a field with its new and old value to the event parameters. Null
     * values are stored as "NIL".
     * 
     * @param name
     *            The field name
     * @param type
     *            The field type
     * @param oldvalue
     *            The old value
     * @param newvalue
     *            The new value
     */
    public void addDetailForce(String name, String type, String oldvalue, String newvalue) {
        // type is not used. A repeated name overwrites the earlier pair.
        m_event_props.put(name, newvalue == null ? "NIL" : newvalue);

        m_event_props.put(name + "_old", oldvalue == null ? "NIL" : oldvalue);
    }

    /**
     * Like the String overload, null is stored as "NIL", since Hashtable.put throws
     * NullPointerException for a null value.
     */
    public void addDetailForce(String name, String type, Vector<?> oldvalue, Vector<?> newvalue) {
        m_event_props.put(name, newvalue == null ? "NIL" : newvalue);
        m_event_props.put(name + "_old", oldvalue == null ? "NIL" : oldvalue);
    }

    /**
     * Adds the new and old values of every key of the new properties to the
     * event parameters.
     * 
     * @param oldObject
     *            The old values
     * @param newObject
     *            The new values
     */
    public void addDetail(Properties oldObject, Properties newObject) throws IllegalArgumentException {
        addDetailForceImpl(oldObject, newObject);
    }

    // Iterates through ALL the keys of the "new" Properties and stores the new
    // value under the field name and the old value under field name + "_old"
    // in the event parameters. Missing values are stored as "NIL".
    private void addDetailForceImpl(Properties oldObject, Properties newObject) throws IllegalArgumentException {
        // With no old object, every "_old" entry becomes "NIL".
        if (oldObject == null) {
            oldObject = new Properties();
        }

        // newObject must be non-null. Only its keys are visited, so keys found only in oldObject
        // are ignored. propertyNames also lists defaults, but get below does not see them, so a
        // default-only key is stored as "NIL".
        Enumeration<?> newObjProps = newObject.propertyNames();

        while (newObjProps.hasMoreElements()) {
            String key = (String) newObjProps.nextElement();
            Vector<String> field = Util.getArgs(key);

            // Only the first element from Util.getArgs becomes the field name. Keys with an empty
            // first element are skipped. Two keys with the same first element overwrite each other
            // in enumeration order.
            String fieldName = field.elementAt(0);

            if (Util.isEmpty(fieldName)) {
                continue;
            }

            // Values are looked up by the full key, not by the field name.
            Object oldValue = oldObject.get(key);
            Object newValue = newObject.get(key);

            m_event_props.put(fieldName, newValue == null ? "NIL" : newValue);
            m_event_props.put(fieldName + "_old", oldValue == null ? "NIL" : oldValue);
        }
    }
}
