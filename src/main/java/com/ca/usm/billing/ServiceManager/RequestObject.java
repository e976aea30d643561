/*
 * Carries the state of one request operation between callers as a plain serializable bean. The
 * constructor takes the cart changes (added and removed offerings and items, as strings), the form
 * data and its type, the account, the logged-in user, the plugin context, two Request references,
 * the request ID, a prior status and an object type, and stores each one as given. Every stored
 * value except the type has a getter and a setter, so callers can replace any of them after
 * construction; the type is only read, through getType.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.common.Account;
import com.ca.usm.contentInterface.PluginContext;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.user.LoggedInUser;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestObject implements Serializable{

    /**
     * Public codes 1 to 3. The constructor stores its objectType argument without checking that it
     * is one of these values.
     */
    public static final int NEW_REQ_OBJ = 1;
    public static final int COPY_REQ_OBJ = 2;
    public static final int REJECT_REQ_OBJ = 3;

	/**
	 * A fixed serial version keeps serialized instances readable after compatible changes to the
	 * class. Because the class is Serializable, each non-transient field must hold a serializable
	 * value, or writeObject throws NotSerializableException.
	 */
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(RequestObject.class);

	private String NspPath;

	private String p_addedItems;
	private String p_removedOfferings;
	private String p_addedOfferings;
	private String p_removedItems;
	/**
	 * This Request and webStoreRequest are two separate fields, filled from the webStrReqObj and
	 * webstoreRequest constructor arguments; the class never links or compares them.
	 */
	private Request webStrReqObj;
	private Account acctObj2;
	private LoggedInUser usrObj;
	private String ObjectID;
	private String p_RequestFormData;
	private int requestID;
	private int oldStatus;
	private boolean ignoreCartItems;
	private String p_RequestFormDataType;
	private boolean p_submitRequest;
	private IDataSource db;
	private PluginContext context;
	private Request webStoreRequest;
	
	private int objectType;


    /**
     * The parameter order differs from the field order: added offerings come first, then removed
     * offerings, added items and removed items. All four are Strings, so swapping two of them
     * still compiles without warning. No argument is checked for null or range.
     */
    public RequestObject(String p_addedOfferings, String p_removedOfferings, String p_addedItems,
							String p_removedItems, String nspPath, String objectID,
							Account account,
							Request webStrReqObj, LoggedInUser usrObj,
							int requestID, String p_RequestFormData,
							String p_RequestFormDataType,
							boolean ignoreCartItems, boolean p_submitRequest,
							PluginContext context,
							Request webstoreRequest,int oldStatus,int objectType)
	{

		this.NspPath = nspPath;
		this.p_addedItems = p_addedItems;
		this.p_removedOfferings = p_removedOfferings;
		this.p_addedOfferings = p_addedOfferings;
		this.p_removedItems = p_removedItems;
		this.webStrReqObj = webStrReqObj;
		// The account argument is stored in acctObj2 and returned by getAcctObj2.
		this.acctObj2 = account;
		this.usrObj = usrObj;
		this.ObjectID = objectID;
		this.p_RequestFormData = p_RequestFormData;
		this.requestID = requestID;
		this.ignoreCartItems = ignoreCartItems;
		this.p_RequestFormDataType = p_RequestFormDataType;
		this.p_submitRequest = p_submitRequest;
		this.context = context;
		this.webStoreRequest=webstoreRequest;
		this.oldStatus=oldStatus;
		this.objectType=objectType;
	}
	public String getP_addedItems() {
		return p_addedItems;
	}
	public void setP_addedItems(String p_addedItems) {
		this.p_addedItems = p_addedItems;
	}
	public String getP_removedOfferings() {
		return p_removedOfferings;
	}
	public void setP_removedOfferings(String p_removedOfferings) {
		this.p_removedOfferings = p_removedOfferings;
	}
	public String getP_addedOfferings() {
		return p_addedOfferings;
	}
	public void setP_addedOfferings(String p_addedOfferings) {
		this.p_addedOfferings = p_addedOfferings;
	}
	public String getP_removedItems() {
		return p_removedItems;
	}
	public void setP_removedItems(String p_removedItems) {
		this.p_removedItems = p_removedItems;
	}
	public Request getWebStrReqObj() {
		return webStrReqObj;
	}
	public void setWebStrReqObj(Request webStrReqObj) {
		this.webStrReqObj = webStrReqObj;
	}

	public Account getAcctObj2() {
		return acctObj2;
	}
	public void setAcctObj2(Account acctObj2) {
		this.acctObj2 = acctObj2;
	}
	public LoggedInUser getUsrObj() {
		return usrObj;
	}
	public void setUsrObj(LoggedInUser usrObj) {
		this.usrObj = usrObj;
	}

	public String getObjectID() {
		return ObjectID;
	}
	public void setObjectID(String objectID) {
		ObjectID = objectID;
	}
	public String getP_RequestFormData() {
		return p_RequestFormData;
	}
	public void setP_RequestFormData(String requestFormData) {
		p_RequestFormData = requestFormData;
	}
	public int getRequestID() {
		return requestID;
	}
	public void setRequestID(int requestID) {
		this.requestID = requestID;
	}
	public boolean isIgnoreCartItems() {
		return ignoreCartItems;
	}
	public void setIgnoreCartItems(boolean ignoreCartItems) {
		this.ignoreCartItems = ignoreCartItems;
	}
	public String getP_RequestFormDataType() {
		return p_RequestFormDataType;
	}
	public void setP_RequestFormDataType(String requestFormDataType) {
		p_RequestFormDataType = requestFormDataType;
	}
	public boolean isP_submitRequest() {
		return p_submitRequest;
	}
	public void setP_submitRequest(boolean submitRequest) {
		p_submitRequest = submitRequest;
	}
	public PluginContext getContext() {
		return context;
	}
	public void setContext(PluginContext context) {
		this.context = context;
	}
	public Request getWebStoreRequest() {
		return webStoreRequest;
	}
	public void setWebStoreRequest(Request webStoreRequest) {
		this.webStoreRequest = webStoreRequest;
	}
	public String getNspPath() {
		return NspPath;
	}
	public void setNspPath(String nspPath) {
		NspPath = nspPath;
	}
	public int getOldStatus() {
		return oldStatus;
	}
	public void setOldStatus(int status) {
		oldStatus = status;
	}

    /**
     * return the type of this object
     */
    public int getType ()
    {
    	// objectType is assigned only in the constructor and has no setter, so the type stays
    	// fixed for the life of the object.
    	return objectType;
    }


}
