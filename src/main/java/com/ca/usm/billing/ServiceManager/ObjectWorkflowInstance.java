package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <type>ObjectWorkflowInstance</type>
 * <package>com.ca.usm.billing.ServiceManager</package>
 * <class>com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance</class>
 * <parent>
 *      <type>com.ca.usm.billing.BillingObject</type>
 * </parent>
 * <description>
 * This class links billing objects to the workflow
 * process instances started for them.
 * </description>
 */
public class ObjectWorkflowInstance extends BillingObject {
    // Logging
    private static final Log log = LogFactory.getLog(ObjectWorkflowInstance.class);

    // Constants
    public static final int OBJ_TYPE_OFFERING = 1;
    public static final int OBJ_TYPE_REQUEST_ITEM = 2;
    public static final int OBJ_TYPE_REQUEST = 3;
    public static final int STATUS_COMPLETE = 2;

    // field names
    protected static final String FLD_OBJECT_WORKFLOW_INSTANCE_ID = "object_workflow_instance_id";
    protected static final String FLD_OBJECT_ID1 = "object_id1";
    protected static final String FLD_OBJECT_ID2 = "object_id2";
    protected static final String FLD_PROCESS_INSTANCE_ID = "process_instance_id";
    protected static final String FLD_STATUS = "status";
    protected static final String FLD_OBJECT_TYPE = "object_type";
    protected static final String FLD_CREATED_DATE = "created_date";
    protected static final String FLD_MODIFIED_DATE = "modified_date";
    protected static final String FLD_WF_TYPE = "workflow_type";
    protected static final String FLD_OBJECT_INFO = "object_info";
    protected static final String FLD_PROCESS_SERVER_ID = "process_server_id";
    public static final int WF_TY_CA_WF = 1;
    public static final int WF_TY_CA_ITPAM = 2;
    public static final int WF_TY_CA_POLICY_ENGINE = 3;
    // Parameterized query conditions
    private static final String GET_OBJ_BY_TYPE_ID12_WF_ID = "object_id1=? and object_id2 = ? and object_workflow_instance_id = ? and object_type = ?";
    private static final String GET_OBJ_FOR_WF_TYPE = "object_id1=? and object_id2 = ? and workflow_type = ?";
    private static final String GET_OBJ_FOR_REQ_WF_TYPE = "object_id1=? and workflow_type = " + WF_TY_CA_POLICY_ENGINE
            + " and status=0";
    private static final String GET_ACTIVE_OBJ_FOR_REQ_TYPE_POLICY = "object_id1=? and object_id2=? and workflow_type = "
            + WF_TY_CA_POLICY_ENGINE + " and status=0";

    public ObjectWorkflowInstance() {
        super("usm_object_wf_instance_ref");
        try {
            setObjectId1(-1);
            setObjectId2(-1);
            setProcInstId("None");
            setStatus(-1);
            setObjectType(-1);
            setObjectInfo("None");
        } catch (Exception ex) {
        }
    }

    // constructor with parameters
    public ObjectWorkflowInstance(int p_objectID1, int p_objectID2, int p_objectType, String p_procInstId, int p_status) {
        super("usm_object_wf_instance_ref");
        try {
            setObjectId1(p_objectID1);
            setObjectId2(p_objectID2);
            setProcInstId(p_procInstId);
            setStatus(p_status);
            setObjectType(p_objectType);
        } catch (Exception ex) {
        }
    } // constructor with standard parameters

    public ObjectWorkflowInstance(int p_objectID1, int p_objectID2, int p_objectType, String p_procInstId, int p_status,
            int p_wf_type) {
        super("usm_object_wf_instance_ref");
        try {
            setObjectId1(p_objectID1);
            setObjectId2(p_objectID2);
            setProcInstId(p_procInstId);
            setStatus(p_status);
            setObjectType(p_objectType);
            setWFType(p_wf_type);
        } catch (Exception ex) {
            log.trace("Unexpected exception", ex);
        }
    } // constructor with standard parameters

    public ObjectWorkflowInstance(int p_objectID1, int p_objectID2, int p_objectType, String p_procInstId, int p_status,
            int p_wf_type, Object objectInfo) {
        super("usm_object_wf_instance_ref");
        try {
            setObjectId1(p_objectID1);
            setObjectId2(p_objectID2);
            setProcInstId(p_procInstId);
            setStatus(p_status);
            setObjectType(p_objectType);
            setWFType(p_wf_type);
            setObjectInfo(convertObjectToString(objectInfo));
        } catch (Exception ex) {
            log.trace("Unexpected exception", ex);
        }
    } // constructor with standard parameters with object Info

    @Override
    public String[] getPrimaryKeys() {
        // Assign the primary key (there is only one) for this instance
        String[] keys = { FLD_OBJECT_WORKFLOW_INSTANCE_ID };
        return keys;
    }

    /**
     * <method>setObjectId1</method> <description>Sets the first object id for the ObjectWorkflowInstance object to the implied value.</description>
     * <param><name>objectId1</name><type>int</type><description>indicating the new first object id for the ObjectWorkflowInstance object.</description></param><return><type>None</type><description><none/></description></return>
     */
    public void setObjectId1(int objectId1) {
        put(FLD_OBJECT_ID1, objectId1);
    }

    /**
     * <method>setObjectId2</method> <description>Sets the second object id for the ObjectWorkflowInstance object to the implied value.</description>
     * <param><name>objectId2</name><type>int</type><description>indicating the new second object id for the ObjectWorkflowInstance object.</description></param><return><type>None</type><description><none/></description></return>
     */
    public void setObjectId2(int objectId2) {
        put(FLD_OBJECT_ID2, objectId2);
    }

    /**
     * <method>setProcInstId</method> <description>Sets the procInstId for the ObjectWorkflowInstance object to the implied value.</description>
     * <param><name>procInstId</name><type>String</type><description>indicating the new process instance id for the ObjectWorkflowInstance object.</description></param><return><type>None</type><description><none/></description></return>
     */
    public void setProcInstId(String procInstId) {
        put(FLD_PROCESS_INSTANCE_ID, procInstId);
    }

    /**
     * <method>setStatus</method> <description>Sets the status for the ObjectWorkflowInstance object to the implied value.</description>
     * <param><name>status</name><type>int</type><description>indicating the new status for the ObjectWorkflowInstance object.</description></param><return><type>None</type><description><none/></description></return>
     */
    public void setStatus(int status) {
        put(FLD_STATUS, status);
    }

    /**
     * <method>setObjectType</method> <description>Sets the object type for the ObjectWorkflowInstance object to the implied value.</description>
     * <param><name>objectType</name><type>int</type><description>indicating the new object type for the ObjectWorkflowInstance object.</description></param><return><type>None</type><description><none/></description></return>
     */
    public void setObjectType(int objectType) {
        put(FLD_OBJECT_TYPE, objectType);
    }

    /**
     * <method>setCreatedDate</method> <description>Sets the created date for the ObjectWorkflowInstance object to the implied value.</description>
     * <param><name>createdDate</name><type>CADate</type><description>indicating the new created date for the ObjectWorkflowInstance object.</description></param><return><type>None</type><description><none/></description></return>
     */
    private void setCreatedDate(CADate createdDate) {
        put(FLD_CREATED_DATE, createdDate);
    }

    /**
     * <method>setModifiedDate</method> <description>Sets the modified date for the ObjectWorkflowInstance object to the implied value.</description>
     * <param><name>modifiedDate</name><type>CADate</type><description>indicating the new modified date for the ObjectWorkflowInstance object.</description></param><return><type>None</type><description><none/></description></return>
     */
    private void setModifiedDate(CADate modifiedDate) {
        put(FLD_MODIFIED_DATE, modifiedDate);
    }

    /**
     * <method>setWFType</method> <description>Sets the workflow type for the ObjectWorkflowInstance object to the implied value.</description>
     * <param><name>wf_type</name><type>int</type><description>indicating the new workflow type for the ObjectWorkflowInstance object.</description></param><return><type>None</type><description><none/></description></return>
     */
    public void setWFType(int wf_type) {
        put(FLD_WF_TYPE, wf_type);
    }

    /**
     * <method>setObjectInfo</method> <description>Sets the serialized object info for the ObjectWorkflowInstance object to the implied value.</description>
     * <param><name>objectInfo</name><type>String</type><description>indicating the new object info for the ObjectWorkflowInstance object.</description></param><return><type>None</type><description><none/></description></return>
     */
    public void setObjectInfo(String objectInfo) {
        put(FLD_OBJECT_INFO, objectInfo);
    }

    public void setProcessServerID(String processServerId) {
        put(FLD_PROCESS_SERVER_ID, processServerId);
    }

    // Getters
    public int getWFType() {
        return (getInteger(FLD_WF_TYPE));
    }

    public int getObjectWFInstId() {
        return (getInteger(FLD_OBJECT_WORKFLOW_INSTANCE_ID));
    }

    public int getObjectId1() {
        return (getInteger(FLD_OBJECT_ID1));
    }

    public int getObjectId2() {
        return (getInteger(FLD_OBJECT_ID2));
    }

    public String getProcInstId() {
        return (getString(FLD_PROCESS_INSTANCE_ID));
    }

    public int getStatus() {
        return (getInteger(FLD_STATUS));
    }

    public int getObjectType() {
        return (getInteger(FLD_OBJECT_TYPE));
    }

    public String getCreatedDate() {
        return (getString(FLD_CREATED_DATE));
    }

    public Object getObjectInfo() {
        return (convertStringToObject(getString(FLD_OBJECT_INFO)));
    }

    public String getObjectInfoNew() {
        return (getString(FLD_OBJECT_INFO));
    }

    public String getProcessServerID() {
        return (getString(FLD_PROCESS_SERVER_ID));
    }

    /**
     * <method>getObjectWorkflowInstances</method> <description>Gets an iterator of the workflow instances for the given object type and first object id.</description>
     * <param><name>p_objectType</name><type>int</type><description>The object type, or -1 for any.</description></param>
     * <param><name>p_objectID1</name><type>int</type><description>The first object id.</description></param>
     * <return><type>Iterator</type><description>iterator of ObjectWorkflowInstance objects</description></return>
     * <exception><type>Exception</type><description>Thrown when an unexpected exceptional case occurs within the code</description></exception>
     */
    public static Iterator<?> getObjectWorkflowInstances(int p_objectType, int p_objectID1) throws Exception {
        return getObjectWorkflowInstances(p_objectType, p_objectID1, -1);
    } // getObjectWorkflowInstances

    /**
     * <method>getObjectWorkflowInstances</method> <description>Gets an iterator of the workflow instances for the given object type and object ids.</description>
     * <param><name>p_objectType</name><type>int</type><description>The object type, or -1 for any.</description></param>
     * <param><name>p_objectID1</name><type>int</type><description>The first object id.</description></param>
     * <param><name>p_objectID2</name><type>int</type><description>The second object id, or -1 for any.</description></param>
     * <return><type>Iterator</type><description>iterator of ObjectWorkflowInstance objects</description></return>
     * <exception><type>Exception</type><description>Thrown when an unexpected exceptional case occurs within the code</description></exception>
     */
    public static Iterator<?> getObjectWorkflowInstances(int p_objectType, int p_objectID1, int p_objectID2) throws Exception {
        log.trace("In ObjectWorkflowInstance.getObjectWorkflowInstances");

        IDataSource db = null;
        String sql = null;
        Iterator<?> itrQueryResults = null;

        // get the database reference
        try {
            sql = FLD_OBJECT_ID1 + "=" + p_objectID1;
            if (p_objectID2 != -1) {
                sql += " and " + FLD_OBJECT_ID2 + " = " + p_objectID2;
            } // if
            if (p_objectType != -1) {
                sql += " and " + FLD_OBJECT_TYPE + " = " + p_objectType;
            } // if
            db = BillingManager.getBillingDB("");
            itrQueryResults = db.queryObjects("usm_object_wf_instance_ref", sql);
            db.commit();
            log.debug("Selected record for p_objectID1, p_objectID2, p_objectType: " + p_objectID1 + ", " + p_objectID2 + ", "
                    + p_objectType);
        } // try
        catch (Exception ex) {
            log.error("WFINST0102", ex);
            if (db != null)
                db.rollback();
            throw ex;
        } // catch
        log.trace("Done ObjectWorkflowInstance.getObjectWorkflowInstances");
        // return the results
        if (itrQueryResults == null) {
            itrQueryResults = (new Vector<Object>(1)).iterator();
        } /* if */
        return (itrQueryResults);
    } // getObjectWorkflowInstances

    public Iterator<?> getObjectWorkflowInstancesByWFInstID(int p_objectID1, String p_objectID2, String id) throws Exception {
        log.debug("In ObjectWorkflowInstance.getObjectWorkflowInstances :" + p_objectID2);
        IDataSource db = null;
        String sql = null;
        Iterator<?> itrQueryResults = null;
        try {
            sql = FLD_OBJECT_ID1 + "=?";
            sql += " and " + FLD_OBJECT_ID2 + " = ?";
            sql += " and " + FLD_OBJECT_WORKFLOW_INSTANCE_ID + " = ?";

            // First, get the database reference
            db = BillingManager.getBillingDB("");
            itrQueryResults = db.queryObjects("usm_object_wf_instance_ref", sql,
                    Arrays.asList(p_objectID1, p_objectID2, id));
            db.commit();
            log.debug("Selected record for p_objectID1, p_objectID2, p_objectType: " + p_objectID1 + ", " + p_objectID2);
        } // try
        catch (Exception ex) {
            // handle the database error
            log.error("WFINST0102", ex);

            // rollback any changes made to the database
            if (db != null)
                db.rollback();
            throw ex;
        } // catch
        log.debug("Done ObjectWorkflowInstance.getObjectWorkflowInstances");
        // return the results
        if (itrQueryResults == null) {
            itrQueryResults = (new Vector<Object>(1)).iterator();
        } /* if */
        return (itrQueryResults);
    } // getObjectWorkflowInstancesByWFInstID

    public Iterator<?> getObjectWorkflowInstances(int p_objectType, int p_objectID1, String p_objectID2, String id)
            throws Exception {
        return query(GET_OBJ_BY_TYPE_ID12_WF_ID, Arrays.asList(p_objectID1, p_objectID2, id, p_objectType));
    }

    /**
     * <method>getObjectWorkflowInstancesForWFType</method>
     * <description>
     * Gets an iterator of the workflow instances for the given object type,
     * object ids and workflow type, ordered by instance id.
     * </description>
     * <param>
     * <name>p_objectType</name>
     * <type>int</type>
     * <description>The object type, or -1 for any.</description>
     * </param>
     * <param>
     * <name>p_objectID1</name>
     * <type>int</type>
     * <description>The first object id.</description>
     * </param>
     * <param>
     * <name>p_objectID2</name>
     * <type>String</type>
     * <description>The second object id, or null to match a missing one.</description>
     * </param>
     * <param>
     * <name>p_wfType</name>
     * <type>int</type>
     * <description>The workflow type; for CA workflow, records without a type match too.</description>
     * </param>
     * 
     * <return>
     * <type>Iterator</type>
     * <description>iterator of ObjectWorkflowInstance objects</description>
     * </return>
     * 
     * <exception>
     * <type>Exception</type>
     * <description>Thrown when an unexpected exceptional case occurs within the code</description>
     * </exception>
     */
    public static Iterator<?> getObjectWorkflowInstancesForWFType(int p_objectType, int p_objectID1, String p_objectID2,
            int p_wfType) throws Exception {
        log.debug("In ObjectWorkflowInstance.getObjectWorkflowInstances :" + p_objectID2);
        // declarations
        String sql = null;
        IDataSource db = null;
        Iterator<?> itrQueryResults = null;
        List<Object> substitutions = new ArrayList<Object>();
        // get the database reference
        try {
            sql = FLD_OBJECT_ID1 + "=?";
            substitutions.add(p_objectID1);
            if (p_objectID2 == null) {
                sql += " and " + FLD_OBJECT_ID2 + " is null";
            } // if
            else {
                sql += " and " + FLD_OBJECT_ID2 + " = ?";
                substitutions.add(p_objectID2);
            }
            if (p_objectType != -1) {
                sql += " and " + FLD_OBJECT_TYPE + " = " + p_objectType;
            } // if
            if (p_wfType == WF_TY_CA_WF) {

                sql += " and (" + FLD_WF_TYPE + " = " + p_wfType + " or " + FLD_WF_TYPE + " is null)";
            }

            else {
                sql += " and " + FLD_WF_TYPE + " = " + p_wfType;
            }
            sql += " order by object_workflow_instance_id asc";

            db = BillingManager.getBillingDB("");
            itrQueryResults = db.queryObjects("usm_object_wf_instance_ref", sql, substitutions);
            db.commit();
            log.debug("Selected record for p_objectID1, p_objectID2, p_objectType,p_wfType: " + p_objectID1 + ", " + p_objectID2
                    + ", " + p_objectType + ", " + p_wfType);
        } // try
        catch (Exception ex) {
            // handle the database error
            log.error("WFINST0102", ex);

            // rollback any changes made to the database
            if (db != null)
                db.rollback();
            throw ex;
        } // catch
        log.debug("Done ObjectWorkflowInstance.getObjectWorkflowInstances");
        // return the results
        if (itrQueryResults == null) {
            itrQueryResults = (new Vector<Object>(1)).iterator();
        } /* if */
        return (itrQueryResults);
    } // getObjectWorkflowInstancesForWFType

    public static Iterator<?> getObjectWorkflowInstancesForWFTypeWithOnlyRequestId(int p_objectID1, int p_wfType)
            throws Exception {
        log.debug("In ObjectWorkflowInstance.getObjectWorkflowInstances :" + p_objectID1);
        // declarations
        IDataSource db = null;
        String sql = null;
        Iterator<?> itrQueryResults = null;
        // get the database reference
        try {
            sql = FLD_OBJECT_ID1 + "=" + p_objectID1;
            if (p_wfType == WF_TY_CA_WF) {

                sql += " and (" + FLD_WF_TYPE + " = " + p_wfType + " or " + FLD_WF_TYPE + " is null)";
            }
            // -1 matches every known workflow type as well as records without one
            else if (p_wfType == -1) {
                sql += " and (workflow_type in (" + WF_TY_CA_ITPAM + "," + WF_TY_CA_POLICY_ENGINE + "," + WF_TY_CA_WF
                        + ") or workflow_type is null)";
            }

            else {
                sql += " and " + FLD_WF_TYPE + " = " + p_wfType;
            }

            db = BillingManager.getBillingDB("");
            itrQueryResults = db.queryObjects("usm_object_wf_instance_ref", sql);
            db.commit();
            log.debug("Selected record for p_objectID1, p_objectType,p_wfType: " + p_objectID1 + ", " + p_wfType);
        } // try
        catch (Exception ex) {
            // handle the database error
            log.error("WFINST0102", ex);

            // rollback any changes made to the database
            if (db != null)
                db.rollback();
            throw ex;
        } // catch
        log.debug("Done ObjectWorkflowInstance.getObjectWorkflowInstances");
        // return the results
        if (itrQueryResults == null) {
            itrQueryResults = (new Vector<Object>(1)).iterator();
        } /* if */
        return (itrQueryResults);
    } // getObjectWorkflowInstancesForWFTypeWithOnlyRequestId

    private static Iterator<?> query(String query, List<Object> substitutions) throws Exception {
        IDataSource db = null;
        Iterator<?> itrQueryResults = null;
        db = BillingManager.getBillingDB("");
        itrQueryResults = db.queryObjects("usm_object_wf_instance_ref", query, substitutions);
        db.commit();
        if (itrQueryResults == null) {
            itrQueryResults = (new ArrayList<Object>()).iterator();
        } /* if */
        return itrQueryResults;
    }

    public static Iterator<?> getObjectWorkflowInstancesForWFType(int p_objectID1, String p_objectID2, int p_wfType)
            throws Exception {
        return query(GET_OBJ_FOR_WF_TYPE, Arrays.asList(p_objectID1, p_objectID2, p_wfType));
    }

    /**
     * Returns a collection of all active policy application instances for the given request.
     * 
     * @param requestId
     * @return
     * @throws Exception
     */
    public static Iterator<?> getActivePoliciesForRequest(int requestId) throws Exception {
        return query(GET_OBJ_FOR_REQ_WF_TYPE, Arrays.asList(requestId));
    }

    public static Iterator<?> getActivePolicyAppInstancesForReqAndSD(int requestId, int subDetailId) throws Exception {
        return query(GET_ACTIVE_OBJ_FOR_REQ_TYPE_POLICY, Arrays.asList(requestId, subDetailId));
    }

    /**
     * This method updates the status of ObjectWFInstance object
     * 
     * @param objectWFInstId
     *            of type Int
     * @param status
     *            of type int
     */
    public void updateStatus(int objectWFInstId, int status) throws Exception {

        IDataSource db = null;
        // First, get the database reference
        db = BillingManager.getBillingDB("");
        ObjectWorkflowInstance o = (ObjectWorkflowInstance) db.getObject("usm_object_wf_instance_ref",
                objectWFInstId);
        o.setStatus(status);
        o.save();
    }// updateStatus

    /**
     * <method>save</method>
     * <description>
     * Saves an ObjectWorkflowInstance object to the data store; nothing is saved
     * when the first object id is not set.
     * </description>
     * 
     * <param>
     * <name>None.</name>
     * </param>
     * 
     * <return>
     * <type>None.</type>
     * <description><none/></description>
     * </return>
     * 
     * <exception>
     * <type>Exception</type>
     * <description>Thrown to indicate errors in the operation attempted.</description>
     * </exception>
     */
    @Override
    public void save() throws Exception {
        // we must have the object1id set
        if (getObjectId1() == 0) {
            return;
        } /* if */
        // default an unset second object id to -1
        if (getObjectId2() == 0) {
            setObjectId2(-1);
        } // if

        if (log.isDebugEnabled()) {
            log.debug("Object1Id: " + getObjectId1() + " Object2Id: " + getObjectId2() + " ObjectWFInstId: "
                    + getObjectWFInstId());
        } // if
        try {
            // stamp the created date on new records and the modified date always
            CADate today = CADate.getGMT();
            if (isNew()) {
                setCreatedDate(today);
            } // if
            setModifiedDate(today);

            super.save();
        } // try
        catch (Exception ex) {
            log.error("Could not save usm_object_wf_instance_ref record for: " + getObjectId1() + ", " + getObjectId2()
                    + ", " + getProcInstId(), ex);
            throw new Exception(ex.getMessage());
        }
        log.trace("Done ObjectWorkflowInstance.save");
    } // save

    public String convertObjectToString(Object obj) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XMLEncoder xmlEncoder = new XMLEncoder(baos);
        xmlEncoder.writeObject(obj);
        xmlEncoder.close();
        String str = "";
        str = baos.toString();// conversion of object to string

        return str;
    } // convertObjectToString

    public Object convertStringToObject(String serializedString) {
        XMLDecoder xmlDecoder = new XMLDecoder(new ByteArrayInputStream(serializedString.getBytes()));
        return xmlDecoder.readObject();
    } // convertStringToObject
} // ObjectWorkflowInstance
