/*
 * Wraps the ITPAM SOAP service behind one manager object. It builds Auth credentials, lazily
 * creates and caches an Axis stub, starts start request forms and follows them to their process
 * instances, aborts or archives those processes, answers asynchronous SOAP waits, and lists
 * process definitions with their input parameters. Most service methods first call
 * getItpamServiceStub and then getAuthObject, so the cached itpamServiceStub and authObj fields
 * are shared across calls on the same instance. Credential and connection failures record a reason
 * in errorCode, and the is40SP1 flag, fixed at construction, decides whether tag ids are used next
 * to numeric interaction ids. testConnection checks one-way reachability and, on request, a round
 * trip in which ITPAM logs back in to the catalog.
 */
package com.ca.usm.webservices;

import com.ca.eiam.SafeContext;
import com.ca.usm.datasource.CADate;
import com.ca.usm.user.security.authentication.EiamConnectionManager;
import com.ca.usm.util.StringEncrypter;
import com.ca.usm.util.Util;
import com.ca.usm.workflow.WorkflowException;
import com.ca.usm.workflow.util.ActionResponse;
import com.ca.usm.workflow.util.ITPAMResponseErrorCode;
import com.ca.www.itpam.Action;
import com.ca.www.itpam.ActionOnInstance;
import com.ca.www.itpam.AsyncSoapResponse;
import com.ca.www.itpam.AsyncSoapResponseResponse;
import com.ca.www.itpam.Auth;
import com.ca.www.itpam.Categories;
import com.ca.www.itpam.CheckFlowResponse;
import com.ca.www.itpam.CheckFlowResult;
import com.ca.www.itpam.CheckServerStatus;
import com.ca.www.itpam.CheckStartRequestStatus;
import com.ca.www.itpam.CheckStartRequestStatusResponse;
import com.ca.www.itpam.ControlInstance;
import com.ca.www.itpam.ControlInstanceResponse;
import com.ca.www.itpam.ControlProcess;
import com.ca.www.itpam.ControlProcessResponse;
import com.ca.www.itpam.Execflow;
import com.ca.www.itpam.ExecuteStartRequest;
import com.ca.www.itpam.ExecuteStartRequestResponse;
import com.ca.www.itpam.GetITPamVersion;
import com.ca.www.itpam.GetProcessLogs;
import com.ca.www.itpam.GetProcessLogsResponse;
import com.ca.www.itpam.GetProcessStatus;
import com.ca.www.itpam.GetStartRequestForm;
import com.ca.www.itpam.GetStartRequestFormResponse;
import com.ca.www.itpam.GetStartRequestForms;
import com.ca.www.itpam.GetStartRequestFormsResponse;
import com.ca.www.itpam.ITPamVersionDetails;
import com.ca.www.itpam.ImportFileParam;
import com.ca.www.itpam.ItpamBoolean;
import com.ca.www.itpam.ItpamDate;
import com.ca.www.itpam.ItpamDouble;
import com.ca.www.itpam.ItpamInt;
import com.ca.www.itpam.ItpamLong;
import com.ca.www.itpam.ItpamService;
import com.ca.www.itpam.ItpamServiceLocator;
import com.ca.www.itpam.ItpamServiceSoap;
import com.ca.www.itpam.ItpamString;
import com.ca.www.itpam.ItpamValue;
import com.ca.www.itpam.Keywords;
import com.ca.www.itpam.LogFilter;
import com.ca.www.itpam.LookUpPath;
import com.ca.www.itpam.ObjLocation;
import com.ca.www.itpam.Options;
import com.ca.www.itpam.Page;
import com.ca.www.itpam.Pages;
import com.ca.www.itpam.Param;
import com.ca.www.itpam.Params;
import com.ca.www.itpam.ProcessLogs;
import com.ca.www.itpam.SearchFilter;
import com.ca.www.itpam.StartRequest;
import com.ca.www.itpam.StartRequestStatus;
import com.ca.www.itpam.StartRequests;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.message.MessageElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Class for managing ITPAM web services
 *
 */
public class ITPAMWebserviceManager extends AbstractWebserviceManager {

    private static final Log log = LogFactory.getLog(ITPAMWebserviceManager.class);
    
    protected static String m_itpam_URL = "http://pam-server.example:9090/itpam/soap";  //ITPAM URL
    /**
     * Message id that executeAsyncSoapResponseNew compares case-insensitively; a match, like an
     * empty id, means no asynchronous response is sent.
     */
    protected static final String ITPAM_SYNC_SOAP_IDENTIFIER = "sync";

	/**
	 * SRF state that terminateSRF requires before it aborts the process behind a start request.
	 */
	private static final String ITPAM_SRF_ST_RUNNING = "Running";
	/**
	 * Start request form run by the round-trip part of testConnection; executeStartRequestForm
	 * splits it at the last slash into the path "/CA SLCM/SRF/" and the name
	 * "CheckSLCMConnectivity".
	 */
	private static final String SLCM_ITPAM_TEST_SRF = "/CA SLCM/SRF/CheckSLCMConnectivity";

	/**
	 * Codes stored in errorCode to tell callers why setup failed; ERROR_ITPAM_CONFIGURATION is the
	 * starting value and is also passed to WorkflowException when no host and port are configured.
	 */
	private static final int ERROR_ITPAM_CONFIGURATION = 0;	
	private static final int EMPTY_PASSWORD = 1;    
	private static final int EMPTY_EEM_CERTFILE_NAME = 2;
	private static final int ITPAM_CONNECTION_FAILURE = 4;
	private static final int EMPTY_USER_NAME = 5; 
	
	/**
	 * Last failure reason, set by the credential builders and by testConnection; no method here
	 * resets it, so getProcessDefinitions may report a code left behind by an earlier call.
	 */
	private int errorCode = ERROR_ITPAM_CONFIGURATION;

	/**
	 * Cached stub, either injected by a constructor or built on first use by getItpamServiceStub;
	 * later calls on this instance reuse it.
	 */
	private ItpamServiceSoap itpamServiceStub = null;
	/**
	 * Cached credentials: getAuthObject reuses them only outside PKI mode, setAuthObject and
	 * testConnection(Auth) replace them, and controlProcess clears them so they are rebuilt for
	 * its call.
	 */
	private Auth authObj = null;
	/**
	 * Set only by the six-argument constructor when a stub is supplied, and cleared by
	 * controlProcess.
	 */
	private SafeContext context=null;
	/**
	 * Copied from isITPAMAfter40Version in every constructor; when true, start requests carry
	 * auto-archive options and tag ids, status lookups accept non-numeric tag ids, and
	 * markProcessInstancesAsArchive does its work.
	 */
	private boolean is40SP1=false;
	private String m_itpamVersion ="";
	/**
	 * Static, so all instances share it: getEiamConnectionManagerInstance looks a group name up
	 * here first, and the six-argument constructor replaces the whole map for every instance when
	 * it is given a non-null stub.
	 */
	public static ConcurrentHashMap<String, EiamConnectionManager> eemInstancesConcurrentHashMap=new ConcurrentHashMap<String, EiamConnectionManager>();
	/**
	 * Lets controlProcess wrap a plain action string such as "abort" in the generated Action type.
	 */
	public class MyAction extends Action
	{
	    protected MyAction(String val)
		{
			super(val);
		}
	}		
	
	/**
	 * Uses product USV, domain INSTALLED_DEFAULT and group itpam for the base class configuration.
	 */
	public ITPAMWebserviceManager() {
		super("USV", "INSTALLED_DEFAULT", "itpam");
		is40SP1 = isITPAMAfter40Version();
	}
	public ITPAMWebserviceManager(String groupName) {
		// An empty group name falls back to itpam, so in that case this matches the no-argument
		// constructor.
		super("USV", "INSTALLED_DEFAULT", Util.isEmpty(groupName)?"itpam":groupName);
		is40SP1 = isITPAMAfter40Version();
	}

	public ITPAMWebserviceManager(String prodCode, String domain, String groupName) {
		super(prodCode, domain, groupName);
		is40SP1 = isITPAMAfter40Version();
	}
	
	/**
	 * A non-null injected stub means getItpamServiceStub never builds one from the configured URL.
	 */
	public ITPAMWebserviceManager(String prodCode, String domain, String groupName, ItpamServiceSoap itpamService) throws WebserviceException {
		super(prodCode, domain, groupName);
		itpamServiceStub = itpamService;
		is40SP1 = isITPAMAfter40Version();
	}
	
	/**
	 * The stub, the shared connection-manager map and the context are taken only when itpamService
	 * is non-null; with a null stub all three arguments are ignored and the stub is built lazily
	 * later.
	 */
	public ITPAMWebserviceManager(String prodCode, String domain, String groupName, ItpamServiceSoap itpamService, ConcurrentHashMap<String, EiamConnectionManager> emanager, SafeContext sfc) throws WebserviceException {
		super(prodCode, domain, groupName);
		if ( itpamService != null ) {
			itpamServiceStub = itpamService;
			eemInstancesConcurrentHashMap=emanager;
			context=sfc;
		}
		is40SP1 = isITPAMAfter40Version();
	}
	public String getITPAMURL() {		
		return m_wsBaseURL + "itpam";
	}

	
	// returns true if current ITPAM is at PKI mode, false if at non-PKI mode
	public boolean isPKIEnabled() {
		return m_loginMethod.equals("pki");
	}

	public ItpamServiceSoap getItpamServiceStub() throws WebserviceException {
		// Because this is the usual route to the stub, a stub injected through a constructor
		// bypasses the configured URL for every call that goes through here.
		if(itpamServiceStub == null)
			itpamServiceStub = getSoapService();
		return itpamServiceStub;
	}

	public EiamConnectionManager getEiamConnectionManagerInstance(String groupName) {
		// A map entry wins; otherwise EiamConnectionManager.getInstance is asked on every call,
		// and its result is not stored back into the map.
		EiamConnectionManager connManager = eemInstancesConcurrentHashMap.get(groupName);
		if(connManager == null) {
			connManager = EiamConnectionManager.getInstance(groupName);
			
		}
		return connManager;
	}

	/**
	 * Creates a Auth Object for Auth Parameter with given username and password.
	 * 
	 * @param username
	 * @param password				 
	 * @return				Auth instance
	 * @throws Exception
	 */
	public Auth createAuthObjectForUserNamePassword(String username, String password) throws Exception {
		// Both checks set a distinct errorCode but throw the same message, so only errorCode tells
		// an empty user name from an empty password; on success the Auth is also cached in authObj
		// for getAuthObject.
		if (Util.isEmpty(username)){			
			errorCode = EMPTY_USER_NAME;
			throw new WebserviceException("Invalid user/password or token.");
		}
		if (Util.isEmpty(password)){
			errorCode = EMPTY_PASSWORD;
			throw new WebserviceException("Invalid user/password or token.");
		}
		// The first Auth argument is the EEM token; it is left empty for user name and password
		// login, the reverse of the token case in createAuthObjectForEEMToken.
		authObj = new Auth("", username, password);
		return authObj;
	}
	public void setAuthObject(Auth authObject){
		this.authObj=authObject;
	}
	/**
	 * Creates a Auth Object for Auth Parameter with given eemtoken. If 
	 *  eemtoken is null,  it generates new EEMToken using specified certfile and certpassword. 
	 * It throws a WebserviceException if it is unable to generate eemtoken. 
	 * 	 
	 * @param certfile
	 * @param certpassword
	 * @param eemtoken				 
	 * @return				Auth instance
	 * @throws Exception
	 */
	public Auth createAuthObjectForEEMToken(String certfile, String certpassword,String eemtoken) throws Exception {
		EiamConnectionManager emgr=getEiamConnectionManagerInstance(getGroupName());
		// An empty certificate file name is rejected before any token work is attempted.
		if (Util.isEmpty(certfile))
		{
			errorCode = EMPTY_EEM_CERTFILE_NAME;
			throw new WebserviceException("EEM certificate file name required for authentication");
		}
		// && binds tighter than ||, so the token path is taken when PKI mode is on and the file is
		// not P12, or whenever a certificate password is given; for example a P12 file with an
		// empty password falls to the else branch and sets EMPTY_PASSWORD.
		if (!(emgr.isP12CertificateFile(certfile)) && m_loginMethod.equals("pki") // PKI is enabled for CA PAM
			|| !Util.isEmpty(certpassword) 		) // both certificate file name and certificate password provided
		{
			// Only null triggers token generation; a caller-supplied empty token skips it and then
			// fails the emptiness check below.
			if ( eemtoken == null )
				eemtoken = getITPAMEEMToken(certfile,certpassword);

			if (Util.isEmpty(eemtoken))
				throw new WebserviceException("EEM token required for authentication");
			
			authObj = new Auth(eemtoken, "", "");
			return authObj;			
		}
		else
		{
			errorCode = EMPTY_PASSWORD;
			throw new WebserviceException("EEM password name required for authentication");
		}
		
		
	}		
	/**
	 * Returns a Auth Object for already configured ITPAM. In PKI mode it is
	 * built from an EEM token, otherwise from the configured user name and password.
	 * Throws an exception if the Auth Object cannot be created.
	 * 	 
	 * @return			Auth object	 
	 * @throws Exception
	 */
	public Auth getAuthObject() throws Exception {
		
			// In PKI mode a new token is fetched on every call, so PKI credentials are never
			// reused; otherwise the cached authObj, possibly one set through setAuthObject, is
			// reused and is built from m_username and m_password only when absent.
			if(m_loginMethod.equals("pki"))			
				authObj = getAuthObjectForEEM();
			else if (authObj == null)
				authObj = createAuthObjectForUserNamePassword(m_username,m_password);

		return authObj;
	}
	
	// Creates the EEM token based Auth object from the configured certificate file.
	public Auth getAuthObjectForEEM() throws Exception {
		String m_EEMPassword="";
		EiamConnectionManager emgr = getEiamConnectionManagerInstance(getGroupName());
		// For P12 files m_password holds the encrypted certificate password and is decrypted here;
		// other files pass an empty password, which createAuthObjectForEEMToken accepts only in
		// PKI mode.
		if(emgr.isP12CertificateFile(m_keyFilePath)) //CA PAM
			m_EEMPassword = (new StringEncrypter()).decrypt(m_password);
		return createAuthObjectForEEMToken(m_keyFilePath, m_EEMPassword,null);
	}
	
	public String getITPAMEEMTokenUsingUserPassword(String userID, String userPassword) throws Exception {

		// Asks the EEM connection manager for this group to log in with a user name and password;
		// a null token becomes a WebserviceException, so callers get either a non-null token or an
		// exception.
		EiamConnectionManager emgr = getEiamConnectionManagerInstance(getGroupName());
		if(emgr==null)throw new WebserviceException("EEM Configuration not available");
		String eemITPAMToken = null;
		eemITPAMToken = emgr.getEemTokenUsingUserPassword(userID, userPassword);
		if(eemITPAMToken== null) throw new WebserviceException("EEM Safe Context not available");
		return eemITPAMToken;
	}
	
	public String getITPAMEEMToken(String keyfile, String certpassword ) throws Exception {
		
		// Same contract as the user and password variant but authenticates with a certificate file
		// and its password; createAuthObjectForEEMToken calls it when no token was supplied.
		EiamConnectionManager emgr = getEiamConnectionManagerInstance(getGroupName());
		if( emgr==null) throw new WebserviceException("EEM Configuration not available");
		String eemITPAMToken = null;
		
		eemITPAMToken=  emgr.getEEMTokenForPAM(keyfile, certpassword);
				
		if(eemITPAMToken== null) throw new WebserviceException("EEM Safe Context not available");
		
		return eemITPAMToken;
	}
	
	/**
	 * Turns a name-to-value map into ITPAM Params in the map's iteration order; keys and values
	 * must be Strings or the casts throw ClassCastException. A null or empty map yields a Params
	 * with no array set, so the request carries no parameters.
	 */
	public Params getParams(HashMap inputParams){
		Params ps = new Params();
		if (inputParams != null && inputParams.size() > 0) {
			Param[] paramArray = new Param[inputParams.size()];
			Set paramNamesSet = inputParams.keySet();
			Iterator paramNameItr = paramNamesSet.iterator();
			int i=0;
			while (paramNameItr.hasNext()){
				String paramName = (String) paramNameItr.next();
				String paramValue = (String) inputParams.get(paramName);
				Param p = new Param();
				p.setName(paramName);
				p.set_value(paramValue);
				paramArray[i] = p;
				i++;
			}			
			ps.setParam(paramArray);
		}
		return ps;
	}
	
	
	public String importProcessDef(String url) throws WebserviceException {
		String flowState = null;
		try{
			itpamServiceStub = getItpamServiceStub();
			ImportFileParam importFileParam = new ImportFileParam();
			importFileParam.setAuth(new Auth("","itpamadmin","<password>"));
			importFileParam.setImportLocation("Test WF Process.xml");
			importFileParam.setIsSetCurrent(true);
    	    itpamServiceStub.importObject(importFileParam,null);
		} catch (Exception e) {
			e.printStackTrace();
			throw new WebserviceException(e);
		}		
		return flowState;
	}	
	
	/**
	 * Runs one action by reflection on this object: the actionType entry of the first argument map
	 * decides which entries become the invoked method's arguments, and the method must return a
	 * String[] with at least two entries, which become indexes 0 and 1 of the result vector.
	 */
	public ActionResponse<Vector<String>> executeAction(Method method, Object[] argsObj) throws Exception {
		ActionResponse<Vector<String>> out=new ActionResponse<Vector<String>>();
		Vector<String>  retValues = new Vector<String>();
		String[] returnID = null;
		HashMap<?, ?> args = (HashMap<?, ?>) argsObj[0];
		String actiontype = (String) args.get("actionType");
		
		Object[] mArgs = null;		
		// itpamaction passes the process definition name and its input parameters,
		// itpamcompleteaction the work item id and response data, and itpamterminateaction only
		// the process instance id.
		if(actiontype.equals("itpamaction")){	
			mArgs = new Object[2];
			mArgs[0] = args.get("procDefName");
        	mArgs[1] = args.get("inputParameters");   //ParameterObj
		}else if(actiontype.equals("itpamcompleteaction")){
			mArgs = new Object[2];
			mArgs[0] = args.get("workItemID");
			mArgs[1] = args.get("responseData");
		
		} else if (actiontype.equals("itpamterminateaction"))
		{
			mArgs = new Object[1];
			mArgs[0] = args.get("processInstanceID");
		}
		try {
			if (log.isTraceEnabled()) {
				log.trace("method args size()" + mArgs.length);
				for(int i =0; i < mArgs.length; i++) {
					log.trace("method args " + mArgs[i]);
				}
			}
			
			// A failure raised inside the invoked method arrives wrapped in
			// InvocationTargetException, so its target exception is the one mapped to an error
			// code below.
			returnID = (String[]) method.invoke(this, mArgs);
			retValues.add(0,returnID[0]);
			retValues.add(1,returnID[1]);
			out.setReturnVal(retValues);
		}catch(InvocationTargetException e) {
			out.setErrorCode(ITPAMResponseErrorCode.getErrorCode(e.getTargetException(), ITPAMResponseErrorCode.ITPAM_UNKNOWN_EXCEPTION_RETRY_NOT_POSSIBLE));
			throw e;
		} catch (Exception e) {
			out.setErrorCode(ITPAMResponseErrorCode.getErrorCode(e, ITPAMResponseErrorCode.ITPAM_UNKNOWN_EXCEPTION_RETRY_NOT_POSSIBLE));
			throw e;
		}
		
		return out;
	}
	
	@Override
	public Vector<String> retry(Method method, Object[] argsObj) throws Exception {
		Vector<String>  retValues = new Vector<String>();
		String returnID = null;
		HashMap<?, ?> args = (HashMap<?, ?>) argsObj[0];
		String actiontype = (String) args.get("actionType");
		
		String retryAlertID=null;
		
		Object[] mArgs = null;		
		if(actiontype.equals("itpamaction")){	
			mArgs = new Object[2];
			mArgs[0] = args.get("procDefName");
        	mArgs[1] = args.get("inputParameters");   //ParameterObj
		}else if(actiontype.equals("itpamcompleteaction")){
			mArgs = new Object[2];
			mArgs[0] = args.get("workItemID");
			mArgs[1] = args.get("responseData");
			// With no work item id there is nothing to complete, so a vector of two nulls is
			// returned without invoking anything.
			if(mArgs[0] == null ||"".equals((String)mArgs[0] ))
			{
				retValues.add(0,returnID);
				retValues.add(1,retryAlertID);
				return retValues;
			}			 
		} else if (actiontype.equals("itpamterminateaction"))
		{
			mArgs = new Object[1];
			mArgs[0] = args.get("processInstanceID");
		}
		Exception retryException = null;
		// The retry counter lives in the base class and is not reset here. With getRetryInterval()
		// at 1000 and m_wsRetryMaxCount at 3, starting from zero, three failures sleep 1000, 2000
		// and 3000 ms, the counter reaches 3, the loop ends and the last exception is thrown.
		do {
			retryException = null;
			try {
				if(log.isDebugEnabled()) {
					log.debug(" Max Retry count: " + m_wsRetryMaxCount + " Retry attempt: " + getRetryCount() + " interval value "+ getRetryInterval());
				}
				if (log.isTraceEnabled()) {
					log.trace("method args size()" + mArgs.length);
					for(int i =0; i < mArgs.length; i++) {
						log.trace("method args " + mArgs[i]);
					}
				}				
				returnID = (String) method.invoke(this, mArgs);
				retValues.add(0,returnID);
				retValues.add(1,retryAlertID);
			} catch(InvocationTargetException e) {
				log.warn("Failed to invoke ITPAM method. Will retry(attempt: " + (getRetryCount() + 1) + ") after " + m_wsRetryInterval * (getRetryCount()+ 1) + "sec. " + "inputParameters:" + args.get("inputParameters"));
				if(log.isDebugEnabled()) {
					log.debug("Exception while invoking ITPAM", e);
				}
				retryException = e;
			} catch(Exception e) {
				log.warn("Failed to invoke ITPAM method. Will retry (attempt: " + (getRetryCount() + 1) + ") after " + m_wsRetryInterval * (getRetryCount()+ 1) + "sec. " + "inputParameters:" + args.get("inputParameters"));
				if(log.isDebugEnabled()) {
					log.debug("Exception while invoking ITPAM", e);
				}
				retryException = e;
			} finally {
				// The sleep sits in finally so it follows every failed attempt, including the last
				// one just before the exception is rethrown.
				if(retryException != null) {
					incrementRetryCount();
					Thread.sleep((getRetryInterval() * getRetryCount()));
				}
			}
		} while (getRetryCount() < m_wsRetryMaxCount && retryException != null);
		if(retryException != null) {
			throw retryException;
		}
		return retValues;
	}


	/**
	 * Forwards a workflow action alert to Util.logSystemAlertMessage with the process definition
	 * name as its source, the local host name, and the action id, transaction id and input
	 * parameters as the three extra info fields.
	 */
	public static String logWFActionAlert(String alertSeverity, String alertType, String alertMessage,
			String procDefName, String actionID, String transID, String inputParams, Properties eventProps, Properties m_actionProperties, String domain, String userid) {
		String source = procDefName;
		String otherInfo1=actionID;
		String otherInfo2=transID;
		String otherInfo3="";
		otherInfo3=inputParams;
		return Util.logSystemAlertMessage(alertMessage, alertType,source, Util.getHostName(), domain, userid, alertSeverity, otherInfo1, otherInfo2, otherInfo3);
	}


	@Override
	public ItpamServiceSoap getSoapService() throws WebserviceException {
		// Failures are logged and rethrown as a WebserviceException. Because
		// getItpamServiceStub only builds a stub when the field is null, the next call tries
		// again.
		URL itpam_ws_url = null;
		// This local variable hides the field, so the new stub is only returned;
		// getItpamServiceStub is what stores it.
		ItpamServiceSoap itpamServiceStub = null;
		try {
        	itpam_ws_url = new URL(m_wsUrlFullAddress);

            ItpamService service = new ItpamServiceLocator();
            itpamServiceStub = service.getItpamServiceSoap(itpam_ws_url);
        } catch(Exception e) {
        	log.error("Exception getting itpam soap service", e);
        	throw new WebserviceException(e);
        }
        return itpamServiceStub;
	}

	@Override
	public int login() throws WebserviceException {
		return 0;
	}
	
	public ActionResponse<Boolean>  checkITPAMServerStatus()
	{
		boolean retry = false;
		ActionResponse<Boolean> retVal = new ActionResponse<Boolean>();
		retVal.setReturnVal(false);		
		
		int counter = 0;
		do {
			try {
				retVal.setReturnVal(testConnection(new HashMap<String, String>()));
				log.debug("ITPAM checkITPAMServerStatus was successful");
				retry = false;
			} catch (WebserviceException e) {
				counter++;
				log.trace("ITPAM checkITPAMServerStatus failed", e);
				if (counter > m_wsRetryMaxCount) {
					retry = false;
					Throwable cause = null;
					
					// An AxisFault cause is unwrapped one more level so the error code comes from
					// the exception underneath it.
					if (null != e.getCause() && e.getCause() instanceof AxisFault) {
						cause = e.getCause().getCause();
					} else {
						cause = e.getCause();
					}					
					retVal.setErrorCode(ITPAMResponseErrorCode.getErrorCode(cause, ITPAMResponseErrorCode.ITPAM_UNKNOWN_EXCEPTION_RETRY_POSSIBLE));
				} else {
					try {
						retry = true;
						// An interruption during this sleep is swallowed and the next attempt
						// still runs.
						Thread.sleep(getRetryInterval()*counter);
					} catch (InterruptedException e1) {					
					}
				}
			}
		} while (retry);		
		return retVal;
	}
	
	@Override
	public boolean testConnection(HashMap<String, String> addlnInfo) throws WebserviceException {		
		boolean connectionSuccessful = false;
		// At least three polling attempts, and a wait step of m_wsRetryInterval seconds when it
		// lies between 15 and 60, otherwise 15; for example 90 gives 15000 ms and 30 gives 30000
		// ms.
		int maxRetryCount = ((m_wsRetryMaxCount < 3)?3:m_wsRetryMaxCount );
		int maxWaitTime = (m_wsRetryInterval >= 15 && m_wsRetryInterval <= 60?m_wsRetryInterval:15)*1000;  //in milli sec
		log.trace("Max Retry Count : " + maxRetryCount + ", Max Wait Time: " +maxWaitTime);
		// A null map is replaced so the puts below work, but the caller then cannot see the
		// timings or the error code.
		if (addlnInfo == null) addlnInfo = new HashMap<String, String>();   
		Auth authObjInstance = null;
		//One way Connectivity check
		log.trace("Testing: Catalog connection to ITPAM...");
		try {
			long currentTime;
			currentTime = Calendar.getInstance().getTimeInMillis();
			
			itpamServiceStub = getItpamServiceStub();
			
			//here the authobj is according to the authengine mode
			authObjInstance = getAuthObject(); //creates authobj for username/password and EEM token.
			log.trace("auth instance created");
			// Success here only means checkServerStatus returned without throwing.
			CheckServerStatus parameters = new CheckServerStatus(authObjInstance);			
			itpamServiceStub.checkServerStatus(parameters);	
			long connectionTime = Calendar.getInstance().getTimeInMillis() - currentTime;			
			log.trace("Catalog successfully connected to ITPAM. Connection Time: " + String.valueOf(connectionTime) + "ms");
			addlnInfo.put("itpam_time_lag", String.valueOf(connectionTime));
			if((addlnInfo.get("test_roundtrip") == null) || (!addlnInfo.get("test_roundtrip").equals("1"))) {
				//Round trip test not required. All is done. One way connectivity passed.
				log.trace("One way connectivity tested. (CA Service Catalog to CA PAM).");
				return true;
			}			
		} catch (Exception e){
			errorCode = ITPAM_CONNECTION_FAILURE;
			addlnInfo.put("error_code", "ITPAM003");
			log.error("Catalog connection to ITPAM failed.", e);
			throw new WebserviceException(e);
		}
		
		
		log.trace("Testing ITPAM connection to Catalog...(Invoking LogIn process of ITPAM.)");
		// Round trip connectivity check: runs the connectivity SRF in ITPAM, which logs in to Catalog,
		// and then validates the session it created.
        try
        {//start try 
                long currentTime;
                currentTime = Calendar.getInstance().getTimeInMillis();
                long connectionTime = 0;
                String sessionID = null;
                String slcmNode = null;
                HashMap<String, String> params = new HashMap<String, String>();
                // When a node URL is supplied it is passed to the SRF as SLCM_Node, so that
                // particular catalog node is the one tested.
                if (addlnInfo.get("node_url") != null) {
                    slcmNode = addlnInfo.get("node_url").toString();
                log.debug("Testing the current node. SLCM Node: "+slcmNode);
                params.put("SLCM_Node", slcmNode);
                }
                // No tagId is put in params, so the returned id is the numeric interaction id that
                // Long.parseLong reads below.
                String srfROID = executeStartRequestForm(SLCM_ITPAM_TEST_SRF, params);
                log.trace("SRF:["+SLCM_ITPAM_TEST_SRF+"] executed. srfROID: " +srfROID);
                connectionTime = Calendar.getInstance().getTimeInMillis() - currentTime;
                log.trace("SRF executed successfully. " + String.valueOf(connectionTime) + "ms");
                addlnInfo.put("slcm_time_lag", String.valueOf(connectionTime));

                Long procInstID = null;
                //The srf execution is async. Poll for the process ID with growing waits, up to maxRetryCount times.
                int retryCount = 0;
                // The SRF starts asynchronously, so its process id may not exist yet. Sleeps grow
                // as 0, w, 2w and so on, where w is maxWaitTime; with three attempts and w at
                // 15000 ms the waits are 0, 15 s and 30 s. Auth is rebuilt on each pass, which in
                // PKI mode fetches a new token.
                do {
                	CheckStartRequestStatus statusParameters = new CheckStartRequestStatus();
                	Auth auth = getAuthObject(); //method used to generate the auth object. EEM Token
                     log.trace("auth for status obtained");
                	statusParameters.setAuth(auth);
                    
                    statusParameters.setInteractionId(Long.parseLong(srfROID));
                    Thread.sleep(maxWaitTime*retryCount);
                    CheckStartRequestStatusResponse chkSRFRespObj = itpamServiceStub.checkStartRequestStatus(statusParameters);                
                    // A null process id means ITPAM has not started the process yet, which keeps
                    // the loop going.
                    procInstID = (Long)chkSRFRespObj.getStartRequestStatus().getProcessID();
                    retryCount++;
                } while ((null == procInstID) && retryCount < maxRetryCount);

                log.trace("SRF response object created. ProcessID:" + procInstID + ", Retry Count: " + retryCount);
                CheckFlowResponse cfr = null;
                CheckFlowResult cfres = null;

                //Check the status of the process with growing waits, up to maxRetryCount times.
                retryCount = 0;
                log.trace("Fetching the status of the process...");
                // Polls with the same growing waits until the flow reports Completed or the
                // attempts run out; the output parameters are read afterwards whatever the final
                // state is.
                do {
                      Thread.sleep(maxWaitTime*retryCount);
                      GetProcessStatus gpsObj =  new GetProcessStatus();
                      Auth auth = getAuthObject(); //method used to generate the auth object. EEM Token
                       log.trace("auth for status obtained");
                      Execflow flow = new Execflow();
                          flow.setAuth(auth);
                          flow.setAction("check");
                          flow.setROID(String.valueOf(procInstID));
                            gpsObj.setFlow(flow);
                          cfr = itpamServiceStub.getProcessStatus(gpsObj);                
                          cfres = cfr.getCheckFlowResult();
                      retryCount++;
                } while (!cfres.getFlowState().equals("Completed") && retryCount < maxRetryCount);
                log.debug("After Status retry. Status: " + cfres.getFlowState() + ", Retry Count: " + retryCount);            

                // The SRF reports the catalog session it created in the SLCM_SessionID__ output
                // parameter; if that name appears more than once the last value wins.
                Param[] pm = cfres.getParams().getParam();
                for (int i = 0; i < pm.length; i++){
                	Param pmi = pm[i];
                	if (pmi.getName().equals("SLCM_SessionID__")){
                		sessionID = pmi.get_value();
                	}
                }
                log.debug("SLCM_SessionID__: " + (sessionID==null?"":sessionID) + " ");

                // A missing value or the literal "undefined" means ITPAM did not log in; otherwise
                // Util.validateSession must confirm that the session exists.
                if(null != sessionID && !sessionID.equals("undefined")) {                   
                    connectionSuccessful = Util.validateSession(sessionID);
                    if (!connectionSuccessful) {
                          log.error("Session not created in Database.");    
                          throw new Exception("Session not created in Database.");
                    }
                    log.trace("ITPAM connection test successful.");
                } else {
                    log.error("Error in executing SRF. ITPAM not able to login to Catalog.");    
                    throw new Exception("Error in executing SRF. ITPAM not able to login to Catalog.");
                }           
        }//end try
        catch (Exception e)
        {
                // Without a message the failure cannot be classified, so it is reported as the
                // generic ITPAM001.
                if(e.getMessage() == null) {
                    addlnInfo.put("error_code", "ITPAM001");
                    throw new WebserviceException(e);
                }
                // Message fragments that mean the test SRF is absent map to ITPAM002; the three
                // numeric fragments are matched anywhere in the message text.
                if(e.getMessage().contains("The specified object could not be found") || 
                    e.getMessage().contains("Object has already been purged by another user") ||
                    e.getMessage().contains("The object does not exist") ||
                    e.getMessage().contains("It may have been deleted or moved to another location") ||
                    e.getMessage().contains("Another user has already purged (permanently deleted) the specified object") ||
                    e.getMessage().contains("24") ||
                    e.getMessage().contains("130") ||
                    e.getMessage().contains("110")) 
                {
                    log.trace("Unable to find the connection test SRF["+SLCM_ITPAM_TEST_SRF+"]. Catalog processes might not have been loaded.");
                    addlnInfo.put("error_code", "ITPAM002");
                }  
                else
                {                      
                    addlnInfo.put("error_code", "ITPAM001");
                }
                throw new WebserviceException(e);
        }
        return connectionSuccessful;
	}
	
	
	public boolean testConnection2() throws WebserviceException {		
		// One-way check only: succeeds when checkServerStatus returns and, unlike testConnection,
		// records no timings and no errorCode.
		boolean connectionSuccessful = false;
			try {
				itpamServiceStub = getItpamServiceStub();
				//here the authobj is according to the authengine mode
				CheckServerStatus parameters = new CheckServerStatus(getAuthObject());
				itpamServiceStub.checkServerStatus(parameters);
				connectionSuccessful = true;
			} catch (Exception e){
				throw new WebserviceException(e);
			}									
		return connectionSuccessful;
	}	
	
	public Pages getStartRequestForm(String path, String processName) throws RemoteException {
		// Fetches the pages of the start request form named processName under path.
		// WebserviceException escapes through this RemoteException signature, so it is a
		// RemoteException subclass; credential failures are wrapped in it and service faults
		// propagate as thrown.
		GetStartRequestFormResponse gsrfresp;		
		itpamServiceStub = getItpamServiceStub();		
		GetStartRequestForm parameters = new GetStartRequestForm();
		try {
			parameters.setAuth(getAuthObject());
		} catch (Exception e) {			
			e.printStackTrace();
			throw new WebserviceException(e);
		}  
		ObjLocation objLocation = new ObjLocation();
		objLocation.setName(processName);
		objLocation.setPath(path);
		parameters.setObjLocation(objLocation);
		gsrfresp = (GetStartRequestFormResponse) itpamServiceStub.getStartRequestForm(parameters);
		return gsrfresp.getPages();
	}
	
	public StartRequest getStartRequestFormObjectForProcessName(String procName) throws Exception{	
		// Lists start request forms under the root path with an empty keyword; unlike
		// getProcessDefinitions it does not set the recursive flag on the lookup path.
		GetStartRequestForms parameters2 = new GetStartRequestForms();
		parameters2.setAuth(getAuthObject());
		SearchFilter filter = new SearchFilter();		
		Keywords keywords = new Keywords();
		String keyword[] = {""};
		keywords.setKeyword(keyword);			
		filter.setKeywords(keywords);		
		LookUpPath lookUpPath = new LookUpPath();
		lookUpPath.set_value("/");
		filter.setLookUpPath(lookUpPath);
		StartRequest sr1=null;		
		parameters2.setFilter(filter);		
		itpamServiceStub = getItpamServiceStub();

		try {			
			GetStartRequestFormsResponse gsrf = itpamServiceStub.getStartRequestForms(parameters2);
			StartRequests sr = gsrf.getStartRequests();
            StartRequest srr[] = sr.getStartRequest();
           
            for (int i = 0; i < srr.length; i++) {
                sr1 = srr[i];
                // A form matches when its reference path plus its name equals procName, for
                // example "/dev/" + "Form" = "/dev/Form". When nothing matches, null is
                // returned. A failed call is rethrown.
                if(sr1.getRefPath().concat(sr1.getName()).equals(procName))
                	return sr1;
                if(log.isTraceEnabled()) {
                	log.trace(sr1.getDescription());
                }                   
            }
		} catch (RemoteException e) {			
			e.printStackTrace();
			throw e;
		}		
		return null;		
	}	
	
	
	public String executeStartRequestForm(String startReqForm, HashMap params) throws Exception {
		// Starts a start request form named by one path string and returns the id used to follow
		// it: the caller's tagId when is40SP1 and one was supplied, otherwise the numeric
		// interaction id as text. The tagId entry is removed from the caller's map so it is not
		// sent as a form parameter.
		ExecuteStartRequestResponse epr;
		String srfROID = null;
		try {
			itpamServiceStub = getItpamServiceStub();
			ExecuteStartRequest parameters = new ExecuteStartRequest();				
			parameters.setAuth(getAuthObject());
			ObjLocation objLocation = new ObjLocation();
			if(Util.isEmpty(startReqForm)) {
				throw new WebserviceException("Start Request Form name cannot be empty");
			}
			// Splitting at the last slash keeps the trailing slash in the path: "/a/b/Form" gives
			// path "/a/b/" and name "Form"; with no slash lastIndex is -1, so the path is empty
			// and the whole string is the name.
			int lastIndex = startReqForm.lastIndexOf('/');
			String srfName = startReqForm.substring(lastIndex+1, startReqForm.length());
			String srfPath = startReqForm.substring(0, lastIndex+1);
			String tagId = (String) params.get("tagId");
			params.remove("tagId");
			objLocation.setName(srfName);
			objLocation.setPath(srfPath);
			parameters.setObjLocation(objLocation);
			parameters.setParams(getParams(params));
		
			// Auto-archive is requested whether or not a tag id is present; the tag id only adds a
			// handle for later status lookups and archiving.
			if(is40SP1){
				Options options= new Options();
				if(tagId==null){
						options.setIsAutoArchive(true);
					}else{
						// tagId is passed along with the auto archive option
						options.setIsAutoArchive(true);
						options.setTagId(tagId);
					}
				parameters.setOptions(options);
			}
			epr = (ExecuteStartRequestResponse) itpamServiceStub.executeStartRequest(parameters);

			if(is40SP1&&tagId!=null)
				srfROID=tagId;
			else
				srfROID = String.valueOf(epr.getStartRequestStatus().getInteractionId());
		}
		catch (WebserviceException webEx) {
			throw webEx;
		}
		catch (Exception e) {
			
			throw e;
		}
		return srfROID;
	}	
	public String[] executeStartRequestFormNew(String startReqForm, HashMap params) throws Exception {
		// Sends the same request as executeStartRequestForm but returns both ids: element 0 is the
		// tag id when is40SP1 and one was supplied, otherwise the interaction id, and element 1 is
		// the interaction id. For example tag "T1" with interaction 42 gives ["T1", "42"], and no
		// tag gives ["42", "42"]; executeAction reads this two-element form.
		ExecuteStartRequestResponse epr;
		String srfROID = null;
		String[] retval= new String[2];
		try {
			itpamServiceStub = getItpamServiceStub();
			ExecuteStartRequest parameters = new ExecuteStartRequest();				
			parameters.setAuth(getAuthObject());
			ObjLocation objLocation = new ObjLocation();			
			if(Util.isEmpty(startReqForm)) {
				throw new WebserviceException("Start Request Form name cannot be empty");
			}
			int lastIndex = startReqForm.lastIndexOf('/');
			String srfName = startReqForm.substring(lastIndex+1, startReqForm.length());
			String srfPath = startReqForm.substring(0, lastIndex+1);
			String tagId = (String) params.get("tagId");
			params.remove("tagId");
			objLocation.setName(srfName);
			objLocation.setPath(srfPath);
			parameters.setObjLocation(objLocation);
			parameters.setParams(getParams(params));
		
			if(is40SP1){
				Options options= new Options();
				if(tagId==null){
						options.setIsAutoArchive(true);
					}else{
						// tagId is passed along with the auto archive option
						options.setIsAutoArchive(true);
						options.setTagId(tagId);
					}
				parameters.setOptions(options);
			}
			epr = (ExecuteStartRequestResponse) itpamServiceStub.executeStartRequest(parameters);

			if(is40SP1&&tagId!=null){
				retval[0]=tagId;
				srfROID= String.valueOf(epr.getStartRequestStatus().getInteractionId());
			}
			else{
				srfROID = String.valueOf(epr.getStartRequestStatus().getInteractionId());
				retval[0]=srfROID;
			}
			retval[1] = srfROID ;
		}
		catch (WebserviceException webEx) {
			throw webEx;
		}
		catch (Exception e) {
			
			throw e;
		}
		return retval;
	}
	public boolean testConnection(Auth authObject) throws WebserviceException {
		// Checks the server with the given credentials and caches them in authObj before the call,
		// so later non-PKI calls use them even when this check fails.
		boolean connectionSuccessful = false;
			try {
				itpamServiceStub = getItpamServiceStub(); 
				authObj = authObject;
				CheckServerStatus parameters = new CheckServerStatus(authObject);
				itpamServiceStub.checkServerStatus(parameters);
				connectionSuccessful = true;
			} catch (Exception e){
				throw new WebserviceException(e);
			}									
		return connectionSuccessful;
	}	
	
	/**
	 * Controls the Processes in ITPAM with the action( abort,
	 * suspend, resume, promote ) specified.
	 * 
	 * @param processID
	 * @param action
	 *            action( abort, suspend, resume, promote )
	 * @return String with the result of the action.
	 */
	private String controlProcess(long processID, String action) throws WebserviceException {
		String actionStatus=null;
		
		 try { 	
			 itpamServiceStub = getItpamServiceStub();
			 // Clearing the cached Auth and context forces getAuthObject to rebuild credentials
			 // for this call; outside PKI mode they come from m_username and m_password, replacing
			 // any Auth set through setAuthObject or testConnection(Auth).
			 this.setAuthObject(null);
			 this.context=null;			 
			 ControlProcess cp = new ControlProcess(processID, new MyAction(action), getAuthObject());		     
			 log.debug("Process ID in Control Process.."+  processID);	
			 ControlProcessResponse cpr = itpamServiceStub.controlProcess(cp);
			 actionStatus = cpr.getActionStatus();
			 log.debug("Action status in Control Process for processID.." + processID + ".."+actionStatus);		
		 }catch(Exception e){
			 log.error("control process error..", e);
			 throw new WebserviceException(e);
		 }
		 return actionStatus;
	}
   

    /**
	 * Terminates the ITPAM Processes
	 * 
	 * @param processIDs
	 * @return HashMap with processID as Key
	 * 	
	 */
	public HashMap terminateProcesses(Vector processIDs) throws WebserviceException {
		HashMap hm = new HashMap();
		String processID = null;
		String actionStatus = null;
        // Aborts in list order; entries must be String numeric ids. A failure whose text contains
        // the already-archived message is tolerated and stored as a null status, while any other
        // failure stops the loop and throws, leaving the earlier aborts done and their statuses
        // unreturned.
        for (int i=0; i<processIDs.size(); i++){
            processID = (String)processIDs.get(i);
            actionStatus = null;
            try{
				actionStatus = controlProcess(Long.valueOf(processID),"abort");
            }catch(Exception e){
				log.error("control process error..", e);
                if(null != e && e.toString().indexOf("The instance does not exist.  It may have been archived.  Please refresh the screen.") < 0) {
                    throw new WebserviceException(e);
                }
            }
            log.info("terminateProcesses - action Status=" + actionStatus);
			hm.put(processID,actionStatus);
		}
        return hm;
	}	
	
	public void getProcessLogs(String procInstID) {
		GetProcessLogsResponse gpr;
		try {
			itpamServiceStub = getItpamServiceStub();
			GetProcessLogs parameters = new GetProcessLogs();				
			parameters.setAuth(getAuthObject());
			LogFilter filter = new LogFilter();
			filter.setLevel("normal");
			
			Categories categories = new Categories();
			String category[] = {"process",""};
			categories.setCategory(category);
			filter.setCategories(categories);
			
			parameters.setFilter(filter);
			parameters.setProcessID(161L);
			gpr = (GetProcessLogsResponse) itpamServiceStub.getProcessLogs(parameters);		
			ProcessLogs pl = gpr.getProcessLogs();
			if(log.isTraceEnabled()) {
				log.trace(pl.getProcesslog());
			}
		}catch (Exception e) {
			e.printStackTrace();
		}  
	}
	
	public Hashtable getProcessStatus(String srfROID) {		
		// Resolves an SRF id to its process instance and flattens that instance's state into a
		// Hashtable of display fields. Exceptions are logged rather than thrown; when nothing was
		// gathered, the table holds only placeholder keys marking the instance as unknown.
		Hashtable hm = new Hashtable();
		CheckFlowResponse cfr;
		CheckFlowResult cfres;
		
		// An empty id returns an empty table, bypassing the unknown placeholder added at the end.
		if(Util.isEmpty(srfROID)){
			log.debug("Empty hashtable returned because srfROID is null or emtpy");
			return hm;
		}
	
			GetProcessStatus gpsObj = new GetProcessStatus();
			try {
				itpamServiceStub = getItpamServiceStub();
				CheckStartRequestStatus parameters = new CheckStartRequestStatus();				
				parameters.setAuth(getAuthObject());
				boolean retryReady= false;
				// a non-numeric ID is a tag id
				if (is40SP1 && !srfROID.matches("\\d+")) {
						retryReady = true;
						parameters.setTagId(srfROID);
				}else{
				parameters.setInteractionId(Long.parseLong(srfROID));		
				}
				
				CheckStartRequestStatusResponse chkSRFRespObj = null;
				try {
					chkSRFRespObj = (CheckStartRequestStatusResponse) itpamServiceStub.checkStartRequestStatus(parameters);
				} catch (Exception e) {
					if (retryReady) {
							parameters.setTagId(null);
							parameters.setInteractionId(Long.parseLong(srfROID));
							chkSRFRespObj = (CheckStartRequestStatusResponse) itpamServiceStub.checkStartRequestStatus(parameters);
					} else {
						throw e;
					}
						
				}
				String procInstID = String.valueOf(chkSRFRespObj.getStartRequestStatus().getProcessID());

				Execflow flow = new Execflow();				
				flow.setAuth(getAuthObject());
				flow.setAction("check");
				flow.setROID(procInstID);
				gpsObj.setFlow(flow);
				
				cfr = (CheckFlowResponse) itpamServiceStub.getProcessStatus(gpsObj);
				cfres = cfr.getCheckFlowResult();			
				Param[] pm = cfres.getParams().getParam();
	       	
				String startdate="", completedDate = "";
				String prodDefName = "";
				String flowState = cfres.getFlowState();
				// ITPAM's Inactive state is reported as Running.
				if(flowState.trim().equalsIgnoreCase("Inactive")) {
					flowState = "Running";
				}
				for (int i = 0; i < pm.length; i++){
					Param pmi = pm[i];
					if (pmi.getName().equals("StartDate"))
						startdate=pmi.get_value();
					if (pmi.getName().equals("DisplayName"))
						prodDefName=pmi.get_value();
					if (pmi.getName().equals("EndDate")){
						completedDate=pmi.get_value();
					}
				}			
				hm.put("proc_inst_id", cfres.getROID());
				hm.put("name", prodDefName);
				hm.put("status", flowState);
				hm.put("complete_time", completedDate);
				// The empty-string key carries the record type, as in getProcDef and
				// getProcessDefInputParamList.
				hm.put("", "proc_inst");
				hm.put("description", "");
				hm.put("workflow_type", 2);
				hm.put("unknown", "false");
				long started =0;
				long completed = 0;
				CADate startCADate = new CADate();
				CADate completeCADate = new CADate();			
				// Dates from ITPAM are parsed with this pattern in the JVM's default time zone; a
				// value in another format throws ParseException, which the generic catch only
				// logs, keeping the fields stored so far.
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				if("".equals(startdate)) {
					hm.put("start_time", "");
					hm.put("start_time_millisec", "");
					started = 0;
					
				}else {
					// The parsed time is stored both reformatted month first for start_time and as
					// milliseconds for start_time_millisec.
					Date date = formatter.parse(startdate);
					Date startDate = new Date(date.getTime());
					Calendar startCalDate = Calendar.getInstance();
					startCalDate.setTime(startDate);
					startCADate = new CADate(startCalDate);
					hm.put("start_time", startCADate.toString("MM/dd/yyyy HH:mm:ss"));
					hm.put("start_time_millisec", date.getTime());
					started = date.getTime();
					
				}
				if("".equals(completedDate)) {
					// With no end date the duration runs to the current time, so an unfinished
					// process shows its age so far.
					Date completeDate = new Date();
					completeCADate = new CADate();				
					hm.put("complete_time", "");
					hm.put("complete_time_millisec", "");
					completed = completeDate.getTime();
				}else {
					Date date = formatter.parse(completedDate);
					Date completeDate = new Date(date.getTime());
					Calendar completeCalDate = Calendar.getInstance();
					completeCalDate.setTime(completeDate);
					completeCADate = new CADate(completeCalDate);
					
					hm.put("complete_time", completeCADate.toString("MM/dd/yyyy HH:mm:ss"));
					hm.put("complete_time_millisec", date.getTime());
					completed = date.getTime();
				}
			long duration = (completed - started); //millisec
			// No start date leaves started at 0, so all three duration fields are empty strings.
			if(started == 0) {
				hm.put("duration_days", "");
				hm.put("duration_time", "");
				hm.put("duration_millisec", "");
			}else {
				// Whole days come from CADate.differenceInDays and the rest is split into
				// zero-padded hours, minutes and seconds. If differenceInDays gives 1 for a
				// duration of 90,061,000 ms, 3,661,000 ms remain, which is 1 h, 1 min and 1 s, so
				// duration_time becomes "01:01:01".
				int diffDays = completeCADate.differenceInDays(startCADate, true);			
				long remainingMS = duration - (diffDays * 24L * 60 * 60 * 1000);
				long remainingHH = remainingMS / (1000 * 60 * 60);
				remainingMS = remainingMS % (1000 * 60 * 60);
				long remainingMM = remainingMS / (1000 * 60);
				remainingMS = remainingMS % (1000 * 60);
				long remainingSS = remainingMS / 1000;			
				String remHHString = "";
				String remMMString = "";
				String remSSString = "";			
				if(remainingHH < 10) {
					remHHString = "0"+Long.toString(remainingHH);
				}else{
					remHHString = Long.toString(remainingHH);
				}
				if(remainingMM < 10) {
					remMMString = "0"+ Long.toString(remainingMM);
				} else{
					remMMString = Long.toString(remainingMM);
					
				}
				if(remainingSS < 10) {
					remSSString = "0" + Long.toString(remainingSS);
				}else{
					remSSString = Long.toString(remainingSS);
				}			
				hm.put("duration_days", Integer.toString(diffDays));
				hm.put("duration_time", remHHString + ":" + remMMString + ":" + remSSString);
				hm.put("duration_millisec", Long.toString(duration));
			}
			}catch(RemoteException e) {
				// When a remote call failed before anything was stored, the instance is reported
				// as both unknown and archived.
				log.error("Exception while fetching status", e);
				if(hm.isEmpty()) {
					hm.put("unknown", "true");
					hm.put("archived", "true");
					hm.put("proc_inst_id", srfROID);
					hm.put("", "proc_inst");
					hm.put("workflow_type", 2);
				}
			}catch (Exception ee) {
				log.error("Exception while fetching status", ee);
			}
	
		// Any other failure before a field was stored gets the unknown placeholder without the
		// archived flag.
		if(hm.isEmpty()) {
			hm.put("proc_inst_id", srfROID);
			hm.put("unknown", "true");
			hm.put("", "proc_inst");
			hm.put("workflow_type", 2);
		}		
		return hm;
	}
	public void terminateSRF(String srfROID) throws WebserviceException {
		
		try {
			log.info("terminateSRF - ID:" + srfROID);
			itpamServiceStub = getItpamServiceStub();
			CheckStartRequestStatus parameters = new CheckStartRequestStatus();				
			parameters.setAuth(getAuthObject());
			if(is40SP1&&(!srfROID.matches("\\d+"))){
				parameters.setTagId(srfROID);
			}
			else
				parameters.setInteractionId(Long.parseLong(srfROID));
			CheckStartRequestStatusResponse chkSRFRespObj = (CheckStartRequestStatusResponse) itpamServiceStub.checkStartRequestStatus(parameters);				
			StartRequestStatus srfStatusObj = chkSRFRespObj.getStartRequestStatus();
			
			// Only an SRF in the Running state gets its process aborted; any other state returns
			// without action.
			if(srfStatusObj.getState().equals(ITPAM_SRF_ST_RUNNING)) {			
				String procInstID = String.valueOf(srfStatusObj.getProcessID());			
				if(!Util.isEmpty(procInstID)) {
					String returnStatus = controlProcess(Long.valueOf(procInstID),"abort");
					log.info("Action status in Control Process for processID.."+procInstID + ".." + returnStatus);
				}
			}		
		}catch (Exception e) {
		    log.error("terminateProcess process error..", e);
		    if(null != e && e.toString().indexOf("The instance does not exist.  It may have been archived.  Please refresh the screen.") < 0) {
		         throw new WebserviceException(e);
		    }
		}
	}
	
	public void terminateProcess(String processID) throws WebserviceException {
		// Aborts a single process by numeric id with the same tolerance for the already-archived
		// message as terminateProcesses; a non-numeric id fails in Long.valueOf and is rethrown
		// wrapped.
		try{
			log.info("terminateProcess - ProcessID" + processID);
			String returnStatus = controlProcess(Long.valueOf(processID),"abort");
			log.info("Action status in Control Process for processID.."+processID + ".." + returnStatus);
		}catch (Exception e) {
			log.error("terminateProcess process error..", e);
			if(null != e && e.toString().indexOf("The instance does not exist.  It may have been archived.  Please refresh the screen.") < 0) {
				throw new WebserviceException(e);
			}
		}
	}
	
	public String[] executeAsyncSoapResponseNew(String messageID, Map<String, String> responseData) throws WebserviceException {
		// Uses this manager for the connection check that follows a failure.
		return this.executeAsyncSoapResponseNew(messageID, responseData, this);
	}
	
	public String[] executeAsyncSoapResponseNew(String messageID, Map<String, String> responseData, ITPAMWebserviceManager itpamws ) throws WebserviceException {
		// Sends responseData to the ITPAM asynchronous SOAP wait identified by messageID and
		// returns a two-element array whose first entry is the reply status; the second entry is
		// not set in this method. An empty id or sync skips the call and returns two nulls.
		String[] retval= new String[2];
		boolean testConnectionStatus = true;
		try {
			itpamServiceStub = getItpamServiceStub();		
			if(log.isTraceEnabled()) {
				log.trace("MessageID (or Workitem_id)="+messageID);
			}		

			if(!"".equals(messageID) && !messageID.equalsIgnoreCase(ITPAM_SYNC_SOAP_IDENTIFIER)) {
				MessageElement[] obj=null;
				if(responseData != null && responseData.size() > 0) {
					// Each map key becomes the local name of an element in the ITPAM namespace
					// carrying its value; with no data the element array stays null.
					obj = new MessageElement[responseData.size()];
					int index = 0;
					Iterator<String> responseIterator = responseData.keySet().iterator();
					while(responseIterator.hasNext()) {
						MessageElement msgElement = new MessageElement();
						String key = responseIterator.next();
						String value = responseData.get(key);					
						msgElement.setValue(value);
						QName qName = new QName("http://www.ca.com/itpam", key);
						msgElement.setQName(qName);
						obj[index++] = msgElement;
					}			
				}
				AsyncSoapResponse asr = new AsyncSoapResponse(messageID, obj);
				AsyncSoapResponseResponse test = itpamServiceStub.asyncSoapResponse(asr);		
				retval[0] = test.getStatus();
			} else {
				log.warn("Message ID is either empty or set with value SYNC. No need to panic. MessageID or Workitem_id from usm_request_pending_actiontable can be empty if ASYNC SOAP Operator is NOT used from PAM for assigning pending action, instead normalSOAP operator has been used, hence there is no need to execute AsyncSoapResponse, returning.");
			}
			return retval;
		} catch (Exception e) {
			log.error("Error occurred in executeAsyncSoapResponse: " + e.getMessage(), e);
			
			// On any failure the connection is tested with an empty map, a one-way check, to
			// decide between reporting a connection failure and wrapping the original error.
			testConnectionStatus = itpamws.testConnection(new HashMap<String, String>());			
			if (!testConnectionStatus) {			
				throw new WebserviceException("Connection to ITPAM failed");
			} else {
				throw new WebserviceException (e);
			}
		}
	}
	public String executeAsyncSoapResponse(String messageID, Map<String, String> responseData) throws WebserviceException {
		return this.executeAsyncSoapResponse(messageID, responseData, this);
	}
	
	
	public String executeAsyncSoapResponse(String messageID, Map<String, String> responseData, ITPAMWebserviceManager itpamws ) throws WebserviceException {
		// Single-status variant of executeAsyncSoapResponseNew; an empty id is rejected rather
		// than skipped, and that rejection also passes through the catch below, so it too triggers
		// a connection test before being wrapped.
		String responseStatus = null;
		boolean testConnectionStatus = true;
		try {
			itpamServiceStub = getItpamServiceStub();
			if("".equals(messageID)) {
				throw new WebserviceException("Message ID cannot be empty");
			}
			MessageElement[] obj=null;
			if(responseData != null && responseData.size() > 0) {
				obj = new MessageElement[responseData.size()];
				int index = 0;
				Iterator<String> responseIterator = responseData.keySet().iterator();
				while(responseIterator.hasNext()) {
					MessageElement msgElement = new MessageElement();
					String key = responseIterator.next();
					String value = responseData.get(key);					
					msgElement.setValue(value);
					QName qName = new QName("http://www.ca.com/itpam", key);
					msgElement.setQName(qName);
					obj[index++] = msgElement;
				}			
			}
			AsyncSoapResponse asr = new AsyncSoapResponse(messageID, obj);
			AsyncSoapResponseResponse test = itpamServiceStub.asyncSoapResponse(asr);		
			responseStatus = test.getStatus();
			return responseStatus; 
		} catch (Exception e) {
			log.error("Error occurred in executeAsyncSoapResponse: " + e.getMessage(), e);
			
			testConnectionStatus = itpamws.testConnection(new HashMap<String, String>());			
			if (!testConnectionStatus) {			
				throw new WebserviceException("Connection to ITPAM failed");
			} else {
				throw new WebserviceException (e);
			}
		}
	}	
	
	public Vector<Hashtable<String, Object>>getProcessInstance(String procInstIDs,String objectTypes) throws Exception {		
		// Splits the id and type lists with Util.getArgs and returns one getProcessStatus table
		// per id in order; the type list is read in step and only logged, so it needs at least as
		// many entries as the id list.
		Vector<Hashtable<String, Object>> wfContent = new Vector<Hashtable<String, Object>>();
		
		String procInstId = "";
		String objectType = "";
		Vector<String> procids = Util.getArgs(procInstIDs);
		Vector<String> objecttypes = Util.getArgs(objectTypes);
		if(log.isDebugEnabled()) {
			log.debug("In ITPAMWebserviceManager.getProcessInstance():procInstIDs="+procInstIDs);
            log.debug("objectTypes="+objecttypes);
		}
		
		for (Enumeration<String> enumProcIds = procids.elements(), enumObjectTypes = objecttypes.elements() ; enumProcIds.hasMoreElements();) {
			procInstId = enumProcIds.nextElement();
			objectType = enumObjectTypes.nextElement();
			if(log.isTraceEnabled()) {
				log.trace("procInstID="+procInstId);                
				log.trace("objectType="+objectType);
			}
			try {
				Hashtable<String, Object> procInstNC = getProcessStatus(procInstId);
				wfContent.add(procInstNC);
			}catch (Exception ex){
            	log.error("Error occurred in getProcessInstance: " + ex.getMessage(), ex);
				throw new WorkflowException(ex);
			}
		}
		log.trace("Done WFWebserviceManager.getProcessInstance():procInstIDs="+procInstIDs);
		
		return wfContent;
	}
	
	public Map<String,Map<String,Object>> getProcessDefinitions() throws Exception {
		// Lists every start request form below the root, recursively, as definition maps keyed by
		// position, "0", "1" and so on. Missing host and port raise a WorkflowException with
		// ERROR_ITPAM_CONFIGURATION, which the catch wraps again with the current errorCode.
		HashMap<String,Map<String,Object>> processDefinitions = new HashMap<String, Map<String,Object>>();
		try {
			log.trace("In WFWebserviceManager.getProcessDefinitionList()");
			GetStartRequestForms parameters2 = new GetStartRequestForms();
			if(!isHostAndPortProvided()) {
				throw new WorkflowException(ERROR_ITPAM_CONFIGURATION);
			}
			parameters2.setAuth(getAuthObject());
			SearchFilter filter = new SearchFilter();
			Keywords keywords = new Keywords();
			String keyword[] = {""};
			keywords.setKeyword(keyword);
			filter.setKeywords(keywords);
			LookUpPath lookUpPath = new LookUpPath();
			lookUpPath.set_value("/");
			lookUpPath.setIsRecursive(true);
			filter.setLookUpPath(lookUpPath);
			parameters2.setFilter(filter);
			
			itpamServiceStub = getItpamServiceStub();
			GetStartRequestFormsResponse gsrf = itpamServiceStub.getStartRequestForms(parameters2);
			StartRequests sr = gsrf.getStartRequests();
            StartRequest srr[] = sr.getStartRequest();
 
            for (int i = 0; i < srr.length; i++) {	
            	Map<String, Object> processDefinition = getProcDef(srr[i]);
            	processDefinitions.put(String.valueOf(i), processDefinition);
            }
		} catch(Exception ex){
			log.error("Error occurred in getProcessDefinitionList: " + ex.getMessage(), ex);
			throw new WorkflowException(ex,errorCode);
		}
            	
		return processDefinitions;
	}
	
	private static Map<String, Object> getProcDef(StartRequest srObj) {
	    // The form name serves as both id and display name, and its reference path as the
	    // location.
	    HashMap<String, Object> nc = new HashMap<String, Object>();
        nc.put("", "proc_def");
        nc.put("proc_def_id", srObj.getName());
        nc.put("name", srObj.getName());
        nc.put("location", srObj.getRefPath());
        nc.put("description", srObj.getDescription());        
        return nc;
	}
	
	public Hashtable<String, Object> getProcessDefInputParamList(String path, String processName) throws Exception {
		// Collects input fields from every form page except the one named System into maps with
		// the empty key set to input_parm plus name, type and description; within a page they are
		// grouped by type in the order boolean, datetime, double, integer, long, password, string.
		// The list is returned under input_parms, and any failure becomes a WorkflowException.
		Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
		Vector<Map<String, String>> params = new Vector<Map<String, String>>();
		try {			
			Page[] pageArray = (Page[]) getStartRequestForm(path, processName).getPage();			
			for (int j = 0; j < pageArray.length; j++) {
				Page page = pageArray[j];
				
				if (!page.getName().contentEquals("System")) {
													
					ItpamBoolean[] booleanParams = page.getItpamBoolean();
					if (booleanParams != null) {
						for (int i = 0; i < booleanParams.length; i++) {
							Hashtable<String, String> paramHash = new Hashtable<String, String>();
							paramHash.put("", "input_parm");
							ItpamBoolean inputParam = booleanParams[i];
							paramHash.put("name", inputParam.getName());
							paramHash.put("type", "boolean");
							paramHash.put("description", inputParam.getDescription());
							params.add(paramHash);
						}
					}
					ItpamDate[] dateParams = page.getItpamDate();
					if (dateParams != null) {
						for (int i = 0; i < dateParams.length; i++) {
							Hashtable<String, String> paramHash = new Hashtable<String, String>();
							paramHash.put("", "input_parm");
							ItpamDate inputParam = dateParams[i];
							paramHash.put("name", inputParam.getName());
							paramHash.put("type", "datetime");
							paramHash.put("description", inputParam.getDescription());
							params.add(paramHash);
						}
					}
					ItpamDouble[] doubleParams = page.getItpamDouble();
					if (doubleParams != null) {
						for (int i = 0; i < doubleParams.length; i++) {
							Hashtable<String, String> paramHash = new Hashtable<String, String>();
							paramHash.put("", "input_parm");
							ItpamDouble inputParam = doubleParams[i];
							paramHash.put("name", inputParam.getName());
							paramHash.put("type", "double");
							paramHash.put("description", inputParam.getDescription());
							params.add(paramHash);
						}
					}
					ItpamInt[] intParams = page.getItpamInt();
					if (intParams != null) {
						for (int i = 0; i < intParams.length; i++) {
							Hashtable<String, String> paramHash = new Hashtable<String, String>();
							paramHash.put("", "input_parm");
							ItpamInt inputParam = intParams[i];
							paramHash.put("name", inputParam.getName());
							paramHash.put("type", "integer");
							paramHash.put("description", inputParam.getDescription());
							params.add(paramHash);
						}
					}
					ItpamLong[] longParams = page.getItpamLong();
					if (longParams != null) {
						for (int i = 0; i < longParams.length; i++) {
							Hashtable<String, String> paramHash = new Hashtable<String, String>();
							paramHash.put("", "input_parm");
							ItpamLong inputParam = longParams[i];
							paramHash.put("name", inputParam.getName());
							paramHash.put("type", "long");
							paramHash.put("description", inputParam.getDescription());	
							params.add(paramHash);
						}
					}
					ItpamValue[] passwordParams = page.getItpamPassword();
					if (passwordParams != null) {
						for (int i = 0; i < passwordParams.length; i++) {
							Hashtable<String, String> paramHash = new Hashtable<String, String>();
							paramHash.put("", "input_parm");
							ItpamValue inputParam = passwordParams[i];
							paramHash.put("name", inputParam.getName());
							paramHash.put("type", "password");
							paramHash.put("description", inputParam.getDescription());	
							params.add(paramHash);
						}
					}
					ItpamString[] stringparams = page.getItpamString();
					if (stringparams != null) {
						for (int i = 0; i < stringparams.length; i++) {
							Hashtable<String, String> paramHash = new Hashtable<String, String>();
							paramHash.put("", "input_parm");
							ItpamString inputParam = stringparams[i];
							paramHash.put("name", inputParam.getName());
							paramHash.put("type", "string");
							paramHash.put("description", inputParam.getDescription());
							params.add(paramHash);
						}
					}
				}
			}			
		}catch(Exception ex) {
			log.error("Error occurred in getProcessDefInputParamList: " + ex.getMessage(), ex);
			throw new WorkflowException(ex);
		}
		inputParams.put("input_parms", params);
		return inputParams;
	}

	// Archives the PAM process instances identified by the given tag ids.
	public void markProcessInstancesAsArchive(String[] tagIds) {
		// Archives each non-empty tag id through ControlInstance, and only when is40SP1; a null or
		// empty array does nothing. A failed call is retried once after 10 seconds and a second
		// failure is only logged, so errors never reach the caller.
		if(is40SP1){
			if(tagIds==null||tagIds.length<1) {
				if(log.isTraceEnabled())
					log.trace("tagIds array is null or empty");
				return;
			}
			
			ControlInstance control;
			ControlInstanceResponse cir;
			String tagId=null;
			if(log.isTraceEnabled())
				log.trace("PAM Archive action about to be set as PAM verison supports archive-control");
			
			for(int i=0;i<tagIds.length;i++){
				if(!Util.isEmpty(tagIds[i])){
					control = new ControlInstance();
					try{
						if(log.isTraceEnabled())
							log.trace("Tag id="+tagIds[i]);
						control.setTagId(tagIds[i]);
						control.setAction(ActionOnInstance.archive);
						tagId=tagIds[i];
						//setting the security parameters for the method invocation
						control.setAuth(getAuthObject());
						// The stub is built here through getSoapService directly, with the same
						// effect of caching it in the field.
						if(itpamServiceStub==null)
							itpamServiceStub=getSoapService();
						cir = itpamServiceStub.controlInstance(control);
						if(log.isTraceEnabled())
							log.trace("CIR of tag"+tagId+"="+cir.getActionStatus());
						
					}catch(Exception e){
						e.printStackTrace();
						log.info("Exception raised while calling control instance() web method with tagId: "+tagId,e);
						//retry once and then give up.
						log.info("Retrying Failed attempt AFTER 10 Seconds to ARCHIVE PAM Process with TAG ID:"+tagId);
						try{
							// The retry reuses the same request object, including the Auth
							// obtained for the first attempt.
							Thread.sleep(10*1000);
							cir = itpamServiceStub.controlInstance(control);
							if(log.isTraceEnabled())
								log.trace("ControlInstanceResponse of tagID:"+tagId+"="+cir.getActionStatus());
						}catch(Exception f){
							log.info("Exception occured while reattempting PAM Process Archive:"+f.getMessage());
						}
					}
				}
			}
		}else{
			log.debug("PAM Archive action not applicable since this version of PAM does not support archive-control");
		}
		
	}

	private String[] getITPAMVersion() throws WebserviceException{
		// Asks the server for its version and returns major and minor, plus the service pack as a
		// third entry when the server reports one; a null details object and any other failure
		// become a WebserviceException.
		String[] version = null;
		try{
			itpamServiceStub = getItpamServiceStub();
			log.debug("Get ITPAM version");
			GetITPamVersion itpamVersion = new GetITPamVersion();				
			itpamVersion.setAuth(getAuthObject());
			ITPamVersionDetails versionDetails = itpamServiceStub.getITPamVersionInfo(itpamVersion);
			if(versionDetails == null) {
				throw new WebserviceException("Got null value for ITPamVersionDetails object");
			}
			            
            String major = versionDetails.getMajorVersion();  
            log.debug("Got the major version as: "+major);
            String minor = versionDetails.getMinorVersion();  
            log.debug("Got the minor version as: "+minor);
            String servicePack = versionDetails.getServicePack();
            log.debug("Got the service pack as: "+servicePack);
            if(null != servicePack)  {
            	version = new String[3];
            	version[0] = major;
        		version[1] = minor;
        		version[2] = servicePack;
            } else {
            	version = new String[2];
            	version[0] = major;
        		version[1] = minor;
            }
		}catch(Exception e) {
			throw new WebserviceException(e);
		}
		return version;
	}
	
	public String getITPAMVersionValue() {
		return m_itpamVersion;
	}
	
	public boolean isITPAMAfter40Version() { 
		// Constructors copy this result into is40SP1, so it decides tag-id handling and archiving
		// for the object's lifetime.
		return true;
	}
	
	public static void main(String[] args) {
		try {
			ITPAMWebserviceManager itpamws = new ITPAMWebserviceManager();
			itpamws.setAuthObject(new Auth("", "itpamadmin", "<password>"));
			if(log.isTraceEnabled()) {
				log.trace(itpamws.getProcessDefInputParamList(" /dev/", "Res_Fulfillment_SRF2"));
			}
		} catch (Exception e) {
			System.out.println("Error in test connection"+e.getMessage());
			e.printStackTrace();
		}
	}
}
