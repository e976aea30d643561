/*
 * Wraps the workflow engine's two SOAP services behind one class: the process-management service
 * (PMService) and the worklist service (WLService). Each instance holds one service stub and one
 * session ID. A constructor picks the service by session type, builds the stub through
 * getSoapService and opens a session through the private retrying login. That session comes either
 * from a default certificate artifact (getSystemSession) or from a user's one-time token. Later
 * calls pass m_sessionID and cast m_soapService to the interface the method needs, so PM methods
 * need a PM_SESSION instance and worklist methods a WL_SESSION one. Replies arrive as XML strings
 * and are turned into Hashtable, HashMap and Vector trees whose empty-string key names the record
 * kind, while retry helpers resend calls the engine answers as busy and raise system alerts
 * between attempts.
 */
package com.ca.usm.webservices;

import com.ca.eiam.SafeException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.ruleEngine.receiver.RuleActionParameterHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.Util;
import com.ca.usm.workflow.WorkflowException;
import com.ca.usm.xmlt.XmltDomImp;
import com.ca.workflow.services.pmservice.PMService;
import com.ca.workflow.services.pmservice.PMServiceException;
import com.ca.workflow.services.pmservice.PmServiceServiceLocator;
import com.ca.workflow.services.wlservice.WLService;
import com.ca.workflow.services.wlservice.WLServiceException;
import com.ca.workflow.services.wlservice.WlServiceServiceLocator;
import com.ejbtech.processengine.Parameter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URL;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.axis.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extends AbstractWebserviceManager, from which it takes the web service base URL (m_wsBaseURL),
 * the default user name (m_username) and the retry settings. Those settings are m_wsRetryInterval,
 * m_wsRetryMaxCount, m_wsRetryCount, getRetryInterval, getRetryCount and incrementRetryCount, and
 * the retry loops below read them. Process definitions, the endpoint string and the logged-in user
 * are static and therefore shared by every instance.
 */
public class WFWebserviceManager extends AbstractWebserviceManager {

    private static final Log log = LogFactory.getLog(WFWebserviceManager.class);
    /**
     * PM_SESSION selects the process-management endpoint and stub, WL_SESSION the worklist one.
     * getSoapService rewrites any value other than PM_SESSION to WL_SESSION, so once a stub is
     * built the field holds one of these two.
     */
    public static final int PM_SESSION = 1;
    public static final int WL_SESSION = 2;
    public static final String DEFAULT_PROCESS_DEFINITION_ID = "-1";
    /**
     * Defaults to PM_SESSION. The constructor taking a String token never changes it, so instances
     * built that way talk to the process-management service.
     */
    protected int m_sessionType = PM_SESSION;
    /**
     * Static, so every instance shares one endpoint string. Each constructor and
     * getUserSession(artifact) overwrite it with the PM or WL path of their own session type, and
     * log messages show whichever instance wrote last. The stub itself is built from the session
     * type, not from this field.
     */
    protected static String m_wf_URL = "http://localhost:8081/pm/services/pmService";
    /**
     * Session ID passed to the remote calls. The constructors set it, getSystemSession refreshes
     * it when a probe fails, and disconnectSession clears it.
     */
    private String m_sessionID = null;
    /**
     * Stub returned by the service locator. It holds a PMService or a WLService, depending on
     * m_sessionType, and each method casts it to the interface it needs.
     */
    Remote m_soapService = null;
    /**
     * Codes returned by getStatus and getStatusCode. ERROR is the starting value kept when the
     * engine's answer matches nothing known. NOT_FOUND is returned when the engine reports the
     * instance missing. CREATED through TERMINATED mirror the engine's numeric codes 0 to 4, and
     * RESUMED comes only from getStatus.
     */
    public static final int PROC_INST_ST_ERROR = -2;
    public static final int PROC_INST_ST_NOT_FOUND = -1;
    public static final int PROC_INST_ST_CREATED = 0;
    public static final int PROC_INST_ST_RUNNING = 1;
    public static final int PROC_INST_ST_COMPLETED = 2;
    public static final int PROC_INST_ST_SUSPENDED = 3;
    public static final int PROC_INST_ST_TERMINATED = 4;
    public static final int PROC_INST_ST_RESUMED = 5;
    public static final String REASSIGNMENT_ACTION_TAKE = "take";
    public static final String REASSIGNMENT_ACTION_RETURN = "return";
    public static final String REASSIGNMENT_ACTION_TRANSFER = "reassign";
    public static final String REASSIGNMENT_ACTION_DELEGATE = "delegate";
    public static boolean errorCode = false;
    /**
     * Static, so the user set by the most recent LoggedInUser constructor is shared by every
     * instance. logWFCompleteActionAlert and logWFTerminateActionAlert read its tenant and user
     * IDs, so it must be set before those helpers run.
     */
    public static LoggedInUser loggedInUsrObj = null;

    /**
     * Uses the default PM_SESSION type: it points the shared m_wf_URL at the PM path, builds the
     * stub and obtains a system session. Because m_sessionID is still null at this point,
     * getSystemSession skips the probe and logs in with a fresh default artifact. Failures are
     * logged and rethrown unchanged.
     */
    public WFWebserviceManager() throws Exception {
        super("USF", "INSTALLED_DEFAULT", "workflowmanagement");
        if (m_sessionType == PM_SESSION) {
            m_wf_URL = m_wsBaseURL + "pm/services/pmService";
        } else {
            m_wf_URL = m_wsBaseURL + "wl/services/wlService";
        }
        log.debug("Inside WFWebserviceManager.URL:" + m_wf_URL);
        try {
            m_soapService = getSoapService();
            m_sessionID = getSystemSession();
        } catch (Exception e) {
            log.error("Exception creating WFWebServiceManager", e);
            throw e;
        }
    }

    /**
     * Same sequence as the no-argument constructor, but for the caller's session type. The type is
     * stored first because getSoapService and login both branch on it, so WL_SESSION yields a
     * worklist stub and a worklist login.
     */
    public WFWebserviceManager(int sessionType) throws Exception {
        super("USF", "INSTALLED_DEFAULT", "workflowmanagement");
        m_sessionType = sessionType;
        if (m_sessionType == PM_SESSION) {
            m_wf_URL = m_wsBaseURL + "pm/services/pmService";
        } else {
            m_wf_URL = m_wsBaseURL + "wl/services/wlService";
        }

        log.debug("Inside WFWebserviceManager.URL:" + m_wf_URL);
        try {
            m_soapService = getSoapService();
            m_sessionID = getSystemSession();
        } catch (Exception e) {
            log.error("Exception creating WFWebServiceManager", e);
            throw e;
        }
        log.trace("In WFWebserviceManager(int) constructor");
    }

    /**
     * Logs in as the given user rather than as the system. The user's one-time token is preferred;
     * when it is empty, a default certificate artifact from EiamAuthHelper is used instead. The
     * user is also stored in the static loggedInUsrObj for the alert helpers.
     */
    public WFWebserviceManager(LoggedInUser loggedInUser, int sessionType) throws Exception {
        super("USF", "INSTALLED_DEFAULT", "workflowmanagement");
        m_sessionType = sessionType;
        loggedInUsrObj = loggedInUser;
        String token = loggedInUser.getOneTimeUseSecurityToken();
        if (Util.isEmpty(token)) {
            token = EiamAuthHelper.createEiamDefaultCertArtifact();
        }
        // No stub has been built yet in this constructor; getUserSession creates it because
        // m_soapService is still null.
        m_sessionID = getUserSession(token);

    }

    /**
     * Logs in with the caller's token through getUserSession, which builds the stub on demand. The
     * sessionType argument is not read, so the instance keeps PM_SESSION.
     */
    public WFWebserviceManager(String oneTimeUseSecurityToken, int sessionType) throws Exception {
        super("USF", "INSTALLED_DEFAULT", "workflowmanagement");
        log.debug("In WFWebserviceManager(loggedInUser) constructor");
        m_sessionID = getUserSession(oneTimeUseSecurityToken);

    }

    // get soap service
    @Override
    public Remote getSoapService() throws WebserviceException {
        // Returns null rather than throwing when no stub can be built. Every exception, including
        // a malformed URL or an interrupted sleep, is logged and swallowed, so callers that need a
        // stub must check the result or m_soapService. On success the stub is also stored in
        // m_soapService.
        Remote soapService = null;
        URL usd_ws_url = null;
        try {

            // The endpoint is built from this instance's session type rather than read from the
            // shared m_wf_URL, which other instances may overwrite.
            usd_ws_url = new URL(m_sessionType == PM_SESSION
                ? m_wsBaseURL + "pm/services/pmService"
                : m_wsBaseURL + "wl/services/wlService");
            // Both locators are created up front; only the one matching m_sessionType is asked for
            // a stub inside the loop.
            PmServiceServiceLocator pmWebserviceLocator = new PmServiceServiceLocator();
            WlServiceServiceLocator wlWebserviceLocator = new WlServiceServiceLocator();
            // Allows up to m_wsRetryMaxCount + 1 attempts, because the counter is compared with <=
            // after it is incremented. With a maximum of 2, the locator is asked three times, and
            // the method sleeps m_wsRetryInterval seconds (multiplied by 1000 to get milliseconds)
            // after each null result.
            int wsCurrentCount = 0;

            do {
                // Storing the stub and normalising the session type together keeps m_soapService
                // and m_sessionType consistent with the stub just built, which the later casts
                // rely on.
                if (m_sessionType == PM_SESSION) {
                    soapService = pmWebserviceLocator.getpmService(usd_ws_url);
                    m_soapService = soapService;
                    m_sessionType = PM_SESSION;
                } else {
                    soapService = wlWebserviceLocator.getwlService(usd_ws_url);
                    m_soapService = soapService;
                    m_sessionType = WL_SESSION;
                }

                if (soapService != null) {
                    return soapService;
                }

                Thread.sleep(m_wsRetryInterval * 1000);
                wsCurrentCount++;
            } while (wsCurrentCount <= m_wsRetryMaxCount);
        } catch (Exception e) {
            log.error("Exception getting WF soap service", e);
        }
        return soapService;
    }

    /**
     * The inherited no-argument login is a no-op that reports 0. Sessions are opened by the
     * constructors through getUserSession and getSystemSession, which use the private login below.
     */
    @Override
    public int login() throws WebserviceException {

        return 0;
    }

    /**
     * Selects which remote login operation the private login method calls; the switch there tests
     * the numeric value. The argument counts differ: Login_usr_pwd_url takes three arguments,
     * LogIn_usr_pwd two (user and password), Login_token_url two, and Login_token one (the token).
     */
    private enum LoginType {

        Login_usr_pwd_url(1),
        LogIn_usr_pwd(2),
        Login_token_url(3),
        Login_token(4);
        int value;

        LoginType(int val) {
            value = val;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Calls the login operation chosen by loginType on the current stub and returns the session
     * ID, retrying failed calls with a growing pause. If m_sessionType is neither PM_SESSION nor
     * WL_SESSION, no remote call is made and null is returned. The args array must hold as many
     * entries as the chosen operation reads.
     */
    private String login(LoginType loginType, String... args) throws Exception {
        String sessionID = null;
        Exception remoteExp = null;

        // counter numbers the attempt that follows a failure. With m_wsRetryMaxCount of 3 there
        // are at most three calls: attempt 1, attempt 2 after sleeping getRetryInterval() * 2, and
        // attempt 3 after getRetryInterval() * 3. After the third failure counter reaches 4 and
        // the last exception is thrown.
        int counter = 1;
        while (true) {
            try {
                // Cleared at the start of each attempt, so a success after earlier failures
                // returns the session ID instead of rethrowing the old exception.
                remoteExp = null;
                switch (loginType.getValue()) {
                    case 1: {
                        if (m_sessionType == PM_SESSION) {
                            sessionID = ((PMService) m_soapService).logIn(args[0], args[1], args[2]);
                        } else if (m_sessionType == WL_SESSION) {
                            sessionID = ((WLService) m_soapService)
                                .logIn(args[0], args[1], args[2]);
                        }
                        break;
                    }
                    case 2: {
                        if (m_sessionType == PM_SESSION) {
                            sessionID = ((PMService) m_soapService).logInPM(args[0], args[1]);
                        } else if (m_sessionType == WL_SESSION) {
                            sessionID = ((WLService) m_soapService).logInWL(args[0], args[1]);
                        }
                        break;
                    }
                    case 3: {
                        if (m_sessionType == PM_SESSION) {
                            sessionID = ((PMService) m_soapService).logInToken(args[0], args[1]);
                        } else if (m_sessionType == WL_SESSION) {
                            sessionID = ((WLService) m_soapService).logInToken(args[0], args[1]);
                        }
                        break;
                    }
                    case 4: {
                        if (m_sessionType == PM_SESSION) {
                            sessionID = ((PMService) m_soapService).logInTokenPM(args[0]);
                        } else if (m_sessionType == WL_SESSION) {
                            sessionID = ((WLService) m_soapService).logInTokenWL(args[0]);
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                // PM and WL service faults are rewrapped as RemoteException carrying the fault
                // string, so callers get the same type for both services. Any other exception is
                // kept as it is and gets an empty error ID.
                final String faultMessage;
                final String errorID;
                if (e instanceof PMServiceException) {
                    PMServiceException exp = (PMServiceException) e;
                    faultMessage = exp.getFaultString();
                    errorID = exp.getErrorID();
                    remoteExp = new RemoteException(faultMessage, e);
                } else if (e instanceof WLServiceException) {
                    WLServiceException exp = (WLServiceException) e;
                    faultMessage = exp.getFaultString();
                    errorID = exp.getErrorID();
                    remoteExp = new RemoteException(faultMessage, e);
                } else {
                    faultMessage = e.getMessage();
                    errorID = "";
                    remoteExp = e;
                }

                // Error ID 302 is never retried: the wrapped exception is logged and thrown on the
                // first occurrence.
                if ("302".equals(errorID) || "302".equals(errorID)) {
                    log.error("Failed to login workflow : " + remoteExp.getMessage());
                    throw remoteExp;
                }
                // The increment sits inside the condition, so counter advances once per failure
                // whether or not another attempt follows.
                if (++counter <= this.m_wsRetryMaxCount) {
                    log.warn(
                        "Failed to connect the workflow, Retrying attempt ("
                            + (counter)
                            + ") ["
                            + faultMessage
                            + "]");
                    Thread.sleep(this.getRetryInterval() * counter);
                }
                // While attempts remain, the loop restarts. Otherwise control falls through to the
                // throw below, since remoteExp is set.
                if (counter <= this.m_wsRetryMaxCount) {
                    continue;
                }
            }
            // remoteExp is non-null here only when the retry budget is spent; a successful attempt
            // leaves it null and returns.
            if (remoteExp != null) {
                log.error(
                    "Failed to connect workflow even after "
                        + this.m_wsRetryMaxCount
                        + " attempt(s). "
                        + remoteExp.getMessage());
                throw remoteExp;
            }

            // May be null if the remote operation itself returned null; no check is made here.
            return sessionID;
        }
    }

    /**
     * Probes the connection with a cheap call on the current session: isLoggingEnabled for PM,
     * isEIAMEnabled for WL. Any failure, including an expired session or a null stub, is wrapped
     * in WebserviceException, so the method never returns false. The addlnInfo argument is not
     * read.
     */
    @Override
    public boolean testConnection(HashMap<String, String> addlnInfo) throws WebserviceException {

        boolean connectionSuccessful = false;
        try {

            if (m_sessionType == PM_SESSION) {
                ((PMService) m_soapService).isLoggingEnabled(m_sessionID);
            } else if (m_sessionType == WL_SESSION) {
                ((WLService) m_soapService).isEIAMEnabled(m_sessionID);
            }
        } catch (Exception e) {
            throw new WebserviceException(e);
        }
        connectionSuccessful = true;

        return connectionSuccessful;
    }

    /**
     * @return The WL URL from webservice base url.
     */
    public String getWLURL() {
        return m_wsBaseURL + "wl/";
    }

    /**
     * @return The PM URL from webservice base url.
     */
    public String getPMURL() {
        return m_wsBaseURL + "pm/";
    }

    /**
     * Log the system alert message in case of WF Action retry
     *
     * @param alertParametersMap
     * @param count
     * @return the ID of the logged alert
     *
     */
    private String logWFActionAlert(HashMap<?, ?> alertParametersMap, int count) {
        // Builds the retry alert for a "wfaction" request and passes it to the static
        // logWFActionAlert overload with INFORMATIONAL severity. The map must hold requestID
        // (lower-case r), procDefName, source, transactionID and inputParams as Strings, plus
        // eventProperties and eventActionValues as Properties. count appears only in the message
        // text.
        String alertMsg =
            "Catalog Engine will wait "
                + m_wsRetryInterval
                + " ms before retrying for request "
                + alertParametersMap.get("requestID")
                + ".. Max retry count:"
                + m_wsRetryMaxCount
                + "Current retry count:"
                + count;
        String retryAlertID =
            logWFActionAlert(
                "INFORMATIONAL",
                "WFACTION_RETRY",
                alertMsg,
                (String) alertParametersMap.get("procDefName"),
                (String) alertParametersMap.get("source"),
                (String) alertParametersMap.get("transactionID"),
                (String) alertParametersMap.get("inputParams"),
                (Properties) alertParametersMap.get("eventProperties"),
                (Properties) alertParametersMap.get("eventActionValues"));

        return retryAlertID;
    }

    /**
     * Log the system alert message in case of Workflow CompleteActivity retry
     *
     * @param alertParametersMap
     * @param count
     * @return the ID of the logged alert
     *
     */
    private String logWFCompleteActionAlert(HashMap<?, ?> alertParametersMap, int count) {
        // Logs a MAJOR WFCOMPLETEACTION_RETRY system alert for a retried work-item completion.
        // Unlike the wfaction variant, it reads RequestID with a capital R and takes the tenant
        // and user from the static loggedInUsrObj. Example: request 42, offering 7, group 3 and
        // item 9 are packed as "RequestID:42!OfferingID:7!GroupID:3!ItemID:9". That string is
        // followed by the process instance and work item IDs as separate alert fields.
        String alertMsg =
            "Catalog Engine will wait "
                + m_wsRetryInterval
                + " ms before retrying for request "
                + (String) alertParametersMap.get("RequestID")
                + ".. Max retry count:"
                + m_wsRetryMaxCount
                + "Current retry count:"
                + count;
        String retryAlertID =
            Util.logSystemAlertMessage(
                alertMsg,
                "WFCOMPLETEACTION_RETRY",
                (String) alertParametersMap.get("source"),
                Util.getHostName(),
                loggedInUsrObj.getLoggedInTenantID(),
                loggedInUsrObj.getUserID(),
                "MAJOR",
                "RequestID:"
                    + (String) alertParametersMap.get("RequestID")
                    + "!OfferingID:"
                    + (String) alertParametersMap.get("offeringID")
                    + "!GroupID:"
                    + (String) alertParametersMap.get("groupID")
                    + "!ItemID:"
                    + (String) alertParametersMap.get("itemID"),
                (String) alertParametersMap.get("processInstanceID"),
                (String) alertParametersMap.get("workItemID"));

        return retryAlertID;
    }

    /**
     * Log the system alert message in case of Workflow TerminateInstance retry
     *
     * @param alertParametersMap
     * @param count
     * @return the ID of the logged alert
     *
     */
    private String logWFTerminateActionAlert(HashMap<?, ?> alertParametersMap, int count) {
        // Same layout as the completion alert, but typed WFTERMINATEACTION_RETRY, for retries of
        // an instance termination. It reads the same map keys and likewise needs loggedInUsrObj to
        // be set.
        String alertMsg =
            "Catalog Engine will wait "
                + m_wsRetryInterval
                + " ms before retrying for request "
                + (String) alertParametersMap.get("RequestID")
                + ".. Max retry count:"
                + m_wsRetryMaxCount
                + "Current retry count:"
                + count;
        String retryAlertID =
            Util.logSystemAlertMessage(
                alertMsg,
                "WFTERMINATEACTION_RETRY",
                (String) alertParametersMap.get("source"),
                Util.getHostName(),
                loggedInUsrObj.getLoggedInTenantID(),
                loggedInUsrObj.getUserID(),
                "MAJOR",
                "RequestID:"
                    + (String) alertParametersMap.get("RequestID")
                    + "!OfferingID:"
                    + (String) alertParametersMap.get("offeringID")
                    + "!GroupID:"
                    + (String) alertParametersMap.get("groupID")
                    + "!ItemID:"
                    + (String) alertParametersMap.get("itemID"),
                (String) alertParametersMap.get("processInstanceID"),
                (String) alertParametersMap.get("workItemID"));

        return retryAlertID;
    }

    /**
     * Calls method reflectively on this instance with arguments taken from the HashMap in
     * argsObj[0], repeating while the result is null or equals the busy code for the action type.
     * It returns three Strings in fixed positions: the last returned ID, the ID of the last retry
     * alert (null if the first call succeeded), and "true" or "false" for whether any attempt
     * threw. If the attempt that ends the loop threw, that exception is rethrown instead of
     * returning.
     */
    public Vector<String> retryTemp(Method method, Object[] argsObj) throws Exception {
        // Initialize the Vector where the values are to be filled
        Vector<String> retValues = new Vector<String>();
        String returnID = null;
        boolean exceptionOccured = false;
        String sInputParams = null;

        // Convert the Arguments passed into the HashMap to iterate through the values
        final HashMap<?, ?> args = (HashMap<?, ?>) argsObj[0];
        // actionType picks both the argument layout and the busy code. "wfaction" passes procDefID
        // and inputParams with busy code "113"; "wfcompleteaction" passes workItemID with "119";
        // "wfterminateaction" passes processInstanceID with "113". createProcessInstance returns
        // "113" and completeActivity returns "119" when the engine reports busy, matching these
        // codes.
        String actiontype = (String) args.get("actionType");

        // Initialize the variable that needs alert information
        String retryAlertID = null;

        Object[] mArgs = null;
        String busyStatus = null;

        // Process different types of input variables based on the actiontype
        if (actiontype.equals("wfaction")) {
            String procDefID = (String) args.get("procDefID");
            sInputParams = (String) args.get("inputParams");
            mArgs = new String[2];
            mArgs[0] = procDefID;
            mArgs[1] = sInputParams;
            busyStatus = "113";
        } else if (actiontype.equals("wfcompleteaction")) {
            mArgs = new String[1];
            mArgs[0] = args.get("workItemID");
            busyStatus = "119";
        } else if (actiontype.equals("wfterminateaction")) {
            mArgs = new Object[1];
            mArgs[0] = args.get("processInstanceID");
            busyStatus = "113";
        }

        // The loop is bounded by the inherited retry counter, which this method increments but
        // never resets. A second call on the same instance therefore starts counting from where
        // the previous call stopped.
        do {
            // Declared inside the loop, so only the exception from the latest attempt survives. An
            // earlier failure followed by a success returns normally, although exceptionOccured
            // stays true.
            Exception retryExcep = null;
            try {
                if (log.isDebugEnabled()) {
                    log.debug(
                        " Max Retry count: "
                            + m_wsRetryMaxCount
                            + " Retry attempt: "
                            + getRetryCount()
                            + " interval value "
                            + getRetryInterval());
                }

                if (log.isTraceEnabled()) {
                    log.trace("method args size()" + mArgs.length);
                    for (int i = 0; i < mArgs.length; i++) {
                        log.trace("method args " + mArgs[i]);
                    }
                }
                // returnID is declared outside the loop, so if this invocation throws, the value
                // from the previous attempt stays in place and decides whether to retry.
                returnID = (String) method.invoke(this, mArgs);
            } catch (Exception e) {
                log.warn(
                    "Failed to invoke CA Workflow method. Will retry(attempt: "
                        + (getRetryCount() + 1)
                        + ") after "
                        + m_wsRetryInterval * (getRetryCount() + 1)
                        + "sec");
                if (log.isDebugEnabled()) {
                    log.debug("Exception while invoking CA Workflow", e);
                }
                retryExcep = e;
                exceptionOccured = true;
            } finally {
                // A missing or busy return ID counts as a failed attempt
                if (returnID == null || returnID.equals(busyStatus)) {
                    // Each failed attempt replaces the previous retry alert: the old alert is
                    // deleted before the new one is logged, so one call leaves at most one retry
                    // alert behind. The pause then grows with the attempt number: 1×, 2×, 3×
                    // getRetryInterval() milliseconds and so on. It is taken even after the final
                    // attempt, before the loop decides to stop.
                    incrementRetryCount();
                    if (retryAlertID != null) {
                        Util.deleteSystemAlert(retryAlertID);
                    }

                    if (actiontype.equals("wfaction")) {
                        retryAlertID = logWFActionAlert(args, getRetryCount());
                    } else if (actiontype.equals("wfcompleteaction")) {
                        retryAlertID = logWFCompleteActionAlert(args, getRetryCount());
                    } else if (actiontype.equals("wfterminateaction")) {
                        retryAlertID = logWFTerminateActionAlert(args, getRetryCount());
                    }

                    Thread.sleep(getRetryInterval() * getRetryCount());
                }
            }
            // Stops once a usable ID arrives or the counter reaches m_wsRetryMaxCount. A busy or
            // null ID at that point is still returned in the Vector, so the caller must inspect
            // position 0.
            if ((returnID == null || returnID.equals(busyStatus)) && getRetryCount() < m_wsRetryMaxCount) {
                continue;
            } else {
                retValues.add(0, returnID);
                retValues.add(1, retryAlertID);
                retValues.add(2, String.valueOf(exceptionOccured));
                if (retryExcep != null) {
                    throw (retryExcep);
                } else {
                    return retValues;
                }
            }

        } while (true);
    }

    /**
     * Logs a system alert for a failed workflow action under the request's domain and the fixed
     * user "spadmin". procDefName becomes the alert source, actionID and transID the first two
     * extra fields, and the input parameters the third. When inputParams is null or empty,
     * m_propVar must be non-null, because the third field is then rebuilt from it.
     */
    public static String logWFFailedActionAlert(
        String alertSeverity,
        String alertType,
        String alertMessage,
        String procDefName,
        String actionID,
        String transID,
        String inputParams,
        Properties eventProps,
        Properties m_propVar) {

        String source = procDefName;
        String otherInfo1 = actionID;
        String otherInfo2 = transID;
        String otherInfo3 = "";
        String finalValue;
        String name; //This stores the name of the parameter

        // Example of the rebuilt field: m_propVar {a=1, b=2}, with nothing to replace, yields
        // "a:1!b:2". The order follows the Properties key set, not insertion. With a null
        // inputParams and an empty m_propVar the field becomes null, and with "" it stays "".
        if ((inputParams != null) && (inputParams.length() > 0)) {
            otherInfo3 = inputParams;
        } else {
            if (!m_propVar.isEmpty()) {
                if (inputParams == null) {
                    inputParams = "";
                }
                Iterator iter = m_propVar.keySet().iterator();

                while (iter.hasNext()) {
                    name = (String) iter.next();
                    inputParams += (name + ":");
                    String value = m_propVar.getProperty(name);

                    // Replace all the tokens in the value
                    finalValue = RuleActionParameterHelper.replaceTokens(value, eventProps);
                    inputParams += finalValue;

                    // Add the delimiter between entries
                    if (iter.hasNext()) {
                        inputParams += "!";
                    }
                }
            }
            otherInfo3 = inputParams;
        }

        // Unlike the static logWFActionAlert overload, which sends an empty domain and user, this
        // one records the domain returned by Util.getRequestDomainID.
        String domainID = Util.getRequestDomainID();
        return Util.logSystemAlertMessage(
            alertMessage,
            alertType,
            source,
            Util.getHostName(),
            domainID,
            "spadmin",
            alertSeverity,
            otherInfo1,
            otherInfo2,
            otherInfo3);
    }

    /**
     * Delete the system alerts created
     *
     * @param alertID
     *
     */
    public static void deleteWFFailedActionAlert(String alertID) {
        Util.deleteSystemAlert(alertID);
    }

    /**
     * @param artifact one time security artifact
     * @return session ID if successful
     */
    public String getUserSession(String artifact) throws Exception {
        // Opens a session from a one-time artifact using the single-argument token login. Any
        // failure, including the login retries running out, comes back wrapped in
        // WorkflowException.
        log.debug("In getUserSession with artifact");

        try {
            if (m_sessionType == PM_SESSION) {
                // Refreshing the shared endpoint string first keeps log output in step with this
                // instance's service type, since another instance may have overwritten it.
                m_wf_URL = m_wsBaseURL + "pm/services/pmService";
            } else {
                m_wf_URL = m_wsBaseURL + "wl/services/wlService";
            }
            // The stub is built only when missing, so a session refresh reuses the existing
            // connection.
            if (m_soapService == null) {
                getSoapService();
            }
            return login(LoginType.Login_token, artifact);
        } catch (Exception e) {
            log.error("Exception2: " + e.getMessage());
            throw new WorkflowException(e);
        }
    }

    /**
     * @param userID user ID
     * @param password password
     * @return session ID if successful
     */
    public String getUserSession(String userID, String password) throws Exception {
        // Password login through the two-argument login operation. A null userID falls back to the
        // inherited m_username; the password is passed through as given. Errors are wrapped in
        // WorkflowException.
        log.debug("In getUserSession with ID/password: " + userID);
        try {
            if (m_soapService == null) {
                getSoapService();
            }
            if (userID == null) {
                userID = m_username;
            }
            log.debug("Workflow user session:" + userID);
            return login(LoginType.LogIn_usr_pwd, userID, password);
        } catch (Exception e) {
            throw new WorkflowException(e);
        }
    }

    /**
     * @return session ID if successful
     */
    public synchronized String getSystemSession() throws Exception {
        // Returns a usable system session, reusing m_sessionID while a probe call on it still
        // succeeds. The method is synchronized, so two callers on one instance cannot both log in
        // and overwrite each other's session ID.
        log.debug("In getSystemSession with Session_ID: " + m_sessionID);
        try {
            if (m_sessionID != null) {
                // A session ID with no stub cannot be probed, so this case is reported as a
                // connection failure instead of silently logging in again.
                if (m_soapService == null) {
                    log.debug("Unable to connect to WF PM server at: " + m_wf_URL);
                    throw new WorkflowException("Unable to connect to WF PM server at: " + m_wf_URL);
                }

                try {
                    // Check if session ID for pm = 1 is still good
                    log.debug("Using PM isLoggingEnabled");
                    ((PMService) m_soapService).isLoggingEnabled(m_sessionID);
                    log.debug("Session ID still good: " + m_sessionID);
                    return m_sessionID; // existing session still good
                } catch (Exception ex) {
                    log.debug("Session ID expired, get new session ID");
                }
            }
        } catch (Exception ex) {
            throw new WorkflowException(ex);
        }

        // No usable session ID, get one
        String artifact;
        // A new default certificate artifact is created for each fresh login. Its SafeException is
        // wrapped, so callers see only WorkflowException.
        try {
            log.trace("Calling createEiamDefaultCertArtifact to get new session ID");
            artifact = EiamAuthHelper.createEiamDefaultCertArtifact();
        } catch (SafeException ex) {
            throw new WorkflowException(ex);
        }

        // Good session ID, save for reuse
        m_sessionID = getUserSession(artifact);
        log.debug("Have new session ID: " + m_sessionID);
        return m_sessionID;
    }

    /** Disconnects the session */
    public void disconnectSession(String sessionID) throws Exception {
        // Logs out the given session through the stub of this instance's type, then clears
        // m_sessionID whether or not the given ID was the stored one. The next getSystemSession
        // call then logs in anew.
        try {
            if (m_sessionType == PM_SESSION) {
                ((PMService) m_soapService).logOut(sessionID);
            } else {
                ((WLService) m_soapService).logOut(sessionID);
            }

            m_sessionID = null;
            log.debug("Workflow worklist logout sessionID:" + sessionID);
        } catch (com.ca.workflow.services.wlservice.WLServiceException e) {
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            throw new WorkflowException(ex);
        }

    }

    // end session
    public void uninitialize() throws Exception {
        // Logs out only when a session is held. A WorkflowException from the disconnect is wrapped
        // once more before being rethrown.
        try {
            log.trace("In WFWebserviceManager.uninitialize()");
            if (m_sessionID != null) {
                disconnectSession(m_sessionID);
            }

        } catch (Exception ex) {
            log.error("Error occurred in uninitialize: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
    }

    // Cached process definitions, keyed by process definition name
    static volatile Map<String, Map<String, Object>> processDefinitions = null;

    /**
     * Passing true drops the shared cache, so this call refetches every definition from the
     * server; every instance then sees the new map.
     */
    public Map<String, Map<String, Object>> getProcessDefinitions(boolean reset)
        throws ConnectException, WorkflowException {
        if (reset) {
            processDefinitions = null;
        }

        return getProcessDefinitions();
    }

    /**
     * Guards the one-time load of processDefinitions; it is static, so loads started by different
     * instances run one at a time.
     */
    private static Object lock = new Object();

    /**
     * Parameterised updates of stuck_status: the first form targets one line item of a request,
     * the second every row of the request. updateStuckStatus builds the same statements inline.
     */
    private static final String UPDATE_STUCK_STATUS_SQL1 = "update usm_subscription_detail set stuck_status=? where request_ID=? and id =?";
    private static final String UPDATE_STUCK_STATUS_SQL2 = "update usm_subscription_detail set stuck_status=? where request_ID=?";

    /**
     * Returns the cached definition map keyed by name, loading it once under lock. A second null
     * check inside the lock makes concurrent first callers trigger a single remote fetch. The map
     * is filled in a local HashMap and only then published through the volatile field, so no
     * reader sees it half built.
     */
    public Map<String, Map<String, Object>> getProcessDefinitions() throws ConnectException, WorkflowException {
        if (processDefinitions != null) {
            return processDefinitions;
        }

        synchronized (lock) {
            if (processDefinitions != null) {
                return processDefinitions;
            }

            HashMap<String, Map<String, Object>> temp = new HashMap<String, Map<String, Object>>();
            try {
                log.trace("In WFWebserviceManager.getProcessDefinitionList()");
                // Casts the stub to PMService, so this method needs a PM_SESSION instance.
                String[] arrayOutput = ((PMService) m_soapService).getDefinitions(m_sessionID);
                if (arrayOutput != null) {
                    log.debug("Number of process definitions: " + arrayOutput.length);
                    XmltDomImp xmlt = new XmltDomImp();
                    Map<String, Object> processDefinition;
                    for (int i = 0; i < arrayOutput.length; i++) {
                        // Each string in the array is a separate XML document, and only its first
                        // processdefinitiondescriptor element is read.
                        Document doc = xmlt.processDOM(arrayOutput[i]);
                        NodeList subNodes = doc.getElementsByTagName("processdefinitiondescriptor");
                        Node subNode = subNodes.item(0);
                        processDefinition = getProcDef(subNode);
                        // String.valueOf turns a missing name into the key "null" instead of
                        // failing. When two definitions share a name, the one later in the array
                        // replaces the earlier one.
                        temp.put(String.valueOf(processDefinition.get("name")), processDefinition);
                    }
                } else {
                    log.trace("Number of process definitions: 0");
                }
            } catch (PMServiceException e) {
                throw new WorkflowException(e);
            } catch (AxisFault e) {
                // A refused connection arrives as an AxisFault whose detail is a ConnectException.
                // Unwrapping it lets callers tell an unreachable server from other workflow
                // errors. In every failure path the cache stays unset, so the next call tries
                // again.
                if (e.detail instanceof ConnectException) {
                    throw (ConnectException) e.detail;
                } else {
                    throw new WorkflowException(e);
                }
            } catch (Exception ex) {
                throw new WorkflowException(ex);
            }

            processDefinitions = temp;
            return processDefinitions;
        }
    }

    /**
     * @param procDefID
     * @return Hashtable with one key/value pair: key = "input_parms", value = Vector of Hashtable.
     *         Each Hashtable in the Vector is represented by the following key/value pairs: key =
     *         "", value = "input_parm" key = "name", value = parameter name key = "type", value =
     *         parameter type string key = "description", value = parameter description
     */
    public Hashtable<String, Object> getProcessDefInputParamList(String procDefID) throws Exception {
        // Queries a definition's input parameters. Each returned string is its own XML document
        // whose first attribute element holds name, type and description children. Tag names are
        // matched case-insensitively but stored under the spelling used in the XML. Parse errors
        // or a missing attribute element surface as WorkflowException.
        Hashtable<String, Object> inputParams = new Hashtable<String, Object>();
        Vector<Map<String, String>> params = new Vector<Map<String, String>>();
        try {
            log.debug("In WFWebserviceManager.getProcessDefInputParamList(): procDefID=" + procDefID);
            String[] arrayOutput = ((PMService) m_soapService).getInputParametersArray(m_sessionID, procDefID);
            if (arrayOutput != null) {
                log.trace("Total input parameters for " + procDefID + ": " + arrayOutput.length);
                XmltDomImp xmlt = new XmltDomImp();
                for (int i = 0; i < arrayOutput.length; i++) {
                    Hashtable<String, String> paramHash = new Hashtable<String, String>();
                    // The empty-string key marks each entry's record kind, "input_parm", as in the
                    // other record maps of this class.
                    paramHash.put("", "input_parm");

                    Document inputParamDoc = xmlt.processDOM(arrayOutput[i]);
                    NodeList inputParamNodes = inputParamDoc.getElementsByTagName("attribute");
                    Node inputParam = inputParamNodes.item(0);
                    NodeList inputParamProp = inputParam.getChildNodes();
                    int numOfProps = inputParamProp.getLength();
                    for (int j = 0; j < numOfProps; j++) {
                        Node prop = inputParamProp.item(j);
                        if (prop.getNodeType() != Node.TEXT_NODE) {
                            if (prop.getNodeName().equalsIgnoreCase("name")
                                || prop.getNodeName().equalsIgnoreCase("type")
                                || prop.getNodeName().equalsIgnoreCase("description")) {
                                Node propChild = prop.getFirstChild();
                                String propValue = "";
                                if (propChild != null) {
                                    propValue = propChild.getNodeValue();
                                }

                                // Numeric type codes are turned into names through getTypeString,
                                // so "3" becomes "integer". The == "" test only matches the
                                // literal assigned above when the element has no child, so an
                                // empty type element reads as "0", that is "string". Non-numeric
                                // text fails parsing.
                                if (prop.getNodeName().equalsIgnoreCase("type")) {
                                    if (propValue == "")
                                        propValue = "0";

                                    int type = Integer.parseInt(propValue);
                                    String typeStr = getTypeString(type);
                                    propValue = typeStr;
                                }

                                paramHash.put(prop.getNodeName(), propValue);

                                log.trace(
                                    "Input parameter property for "
                                        + procDefID
                                        + ": "
                                        + prop.getNodeName()
                                        + " "
                                        + propValue);
                            }
                        }
                    }

                    // Every attribute document produces an entry, even one with none of the three
                    // properties, in which case it holds only the kind marker.
                    params.add(paramHash);
                }
            } else {
                log.trace("Number of input parameters: 0");
            }
        } catch (PMServiceException e) {
            log.error("Error occurred in getProcessDefInputParamList: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in getProcessDefInputParamList: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }

        inputParams.put("input_parms", params);
        return inputParams;
    }

    /**
     * Maps the engine's numeric attribute type codes to names: 0 to 11 for simple types, 100 and
     * 101 for complex and array. Any other code, such as 12 or -1, gives "unknown".
     */
    public String getTypeString(int type) {
        String typeStr = null;
        switch (type) {
            case (0):
                typeStr = "string";
                break;
            case (1):
                typeStr = "byte";
                break;
            case (2):
                typeStr = "short";
                break;
            case (3):
                typeStr = "integer";
                break;
            case (4):
                typeStr = "long";
                break;
            case (5):
                typeStr = "float";
                break;
            case (6):
                typeStr = "double";
                break;
            case (7):
                typeStr = "boolean";
                break;
            case (8):
                typeStr = "XML";
                break;
            case (9):
                typeStr = "list";
                break;
            case (10):
                typeStr = "decimal";
                break;
            case (11):
                typeStr = "dateTime";
                break;
            case (100):
                typeStr = "complex";
                break;
            case (101):
                typeStr = "array";
                break;
            default:
                typeStr = "unknown";
                break;
        }

        return typeStr;
    }

    /**
     * @param procDefID
     */
    public void lockDefinition(String procDefID) throws Exception {
        // Locks a definition on the server. A null or empty ID is rejected before any remote call;
        // that WorkflowException is caught by the general handler and wrapped once more.
        try {
            log.debug("In WFWebserviceManager.lockDefinition():procDefID=" + procDefID);

            if ((procDefID == null) || (procDefID.equals(""))) {
                throw new WorkflowException("Invalid Process definition ID.");
            }

            ((PMService) m_soapService).lock(m_sessionID, procDefID);
        } catch (PMServiceException e) {
            log.error("Error occurred in lockDefinition: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in lockDefinition: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
    }

    /**
     * @param procDefID
     */
    public void unlockDefinition(String procDefID) throws Exception {
        // Counterpart of lockDefinition, with the same ID check and error wrapping.
        try {
            log.debug("In WFWebserviceManager.unlockDefinition():procDefID=" + procDefID);

            if ((procDefID == null) || (procDefID.equals(""))) {
                throw new WorkflowException("Invalid Process definition ID.");
            }

            ((PMService) m_soapService).unlock(m_sessionID, procDefID);
        } catch (PMServiceException e) {
            log.error("Error occurred in unlockDefinition: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in unlockDefinition: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
    }

    /**
     * @param procDefID
     */
    public void deleteDefinition(String procDefID) throws Exception {
        // Deletes a definition on the server. It does not touch the static processDefinitions
        // cache, so getProcessDefinitions(true) is needed before lookups stop finding it.
        try {
            log.debug("In WFWebserviceManager.deleteDefinition():procDefID=" + procDefID);

            if ((procDefID == null) || (procDefID.equals(""))) {
                throw new WorkflowException("Invalid Process definition ID.");
            }

            ((PMService) m_soapService).deleteDefinition(m_sessionID, procDefID);
        } catch (PMServiceException e) {
            log.error("Error occurred in deleteDefinition: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in deleteDefinition: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
    }

    /**
     * @param procInstId
     * @return String containing the process definition name for the given process instance ID.
     */
    public String getProcessInstanceDefinitionName(String procInstId) throws Exception {
        // Fetches the instance XML and returns the name getProcInstDesc reads from its first
        // processinstance element. It returns null when that element has no name child. Because
        // getProcInstDesc also parses the status, a non-numeric status fails this lookup too.
        String processInstanceDefinitionName = null;
        String processInfo = null;
        try {
            log.debug("In WFWebserviceManager.getProcessInstanceInfo():procDefID=" + procInstId);

            if ((procInstId == null) || (procInstId.equals(""))) {
                throw new WorkflowException("Invalid Process Instance ID.");
            }

            processInfo = ((PMService) m_soapService).getInstance(m_sessionID, procInstId);

            XmltDomImp xmlt = new XmltDomImp();
            Document doc = xmlt.processDOM(processInfo);
            NodeList subNodes = doc.getElementsByTagName("processinstance");
            Node subNode = subNodes.item(0);
            Hashtable procInfo = getProcInstDesc(subNode);
            processInstanceDefinitionName = (String) procInfo.get("name");
        } catch (PMServiceException e) {
            log.error("Error occurred in getProcessInstanceInfo: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in getProcessInstanceInfo: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }

        return processInstanceDefinitionName;
    }

    /**
     * Converts one processdefinitiondescriptor element into a map. The key "" marks the kind
     * "proc_def", and proc_def_id comes from the id attribute, matched case-insensitively with the
     * last match winning. Child elements fill name, short_name, description, in_use, last_modified
     * and a versions Vector. Each version is a Hashtable holding its id, the raw active flag,
     * formatted effective and expiration dates, and a computed version-valid flag.
     */
    private static Map<String, Object> getProcDef(Node node) {
        NamedNodeMap nnm = node.getAttributes();
        String id = "";
        if (nnm != null) {
            int len = nnm.getLength();
            for (int i = 0; i < len; i++) {
                Attr attr = (Attr) nnm.item(i);
                if (attr.getNodeName().equalsIgnoreCase("id")) {
                    id = attr.getNodeValue();
                }
            }
        }

        HashMap<String, Object> nc = new HashMap<String, Object>();
        Vector vers = new Vector();
        // Epoch milliseconds at the moment of parsing; every version of this definition is checked
        // against this single instant.
        Date date = new Date();
        long todayGMT = date.getTime();
        boolean validVersion;
        nc.put("", "proc_def");
        nc.put("proc_def_id", id);
        NodeList nodeProp = node.getChildNodes();
        int numOfProps = nodeProp.getLength();
        for (int j = 0; j < numOfProps; j++) {
            Node prop = nodeProp.item(j);
            if (prop.getNodeType() != Node.TEXT_NODE) {
                Node propChild = prop.getFirstChild();
                String propValue = "";
                if (propChild != null) {
                    propValue = propChild.getNodeValue();
                }

                if (prop.getNodeName().equalsIgnoreCase("name")) {
                    nc.put("name", propValue);
                }

                if (prop.getNodeName().equalsIgnoreCase("shortname")) {
                    nc.put("short_name", propValue);
                }

                if (prop.getNodeName().equalsIgnoreCase("description")) {
                    nc.put("description", propValue);
                }

                if (prop.getNodeName().equalsIgnoreCase("inuse")) {
                    // The literal text "null" from the server is stored as an empty string.
                    if (propValue.equalsIgnoreCase("null")) {
                        nc.put("in_use", "");
                    } else {
                        nc.put("in_use", propValue);
                    }
                }

                if (prop.getNodeName().equalsIgnoreCase("modified")) {
                    // The identity test matches only when the element had no text child. A stamp
                    // of "0" or a negative one still parses, and formatDate turns it into "".
                    if (propValue == "") {
                        nc.put("last_modified", "");
                    } else {
                        nc.put("last_modified", convertLongToDate(Long.parseLong(propValue)));
                    }
                }

                if (prop.getNodeName().equalsIgnoreCase("version")) {
                    Hashtable versionNC = new Hashtable();
                    versionNC.put("", "version_info");

                    NamedNodeMap nnmVersion = prop.getAttributes();
                    String idVersion = "";
                    if (nnmVersion != null) {
                        int lenVersion = nnmVersion.getLength();
                        for (int i = 0; i < lenVersion; i++) {
                            Attr attrVersion = (Attr) nnmVersion.item(i);
                            if (attrVersion.getNodeName().equalsIgnoreCase("id")) {
                                idVersion = attrVersion.getNodeValue();
                            }
                        }
                    }

                    versionNC.put("version-id", idVersion);
                    // A version is valid unless its active flag is "N", its effective time lies in
                    // the future, or its expiration time has passed; an expiration of 0 means it
                    // never expires. With now at 1,000: effective 500, expiration 0 and active "Y"
                    // is valid, while expiration 900 makes it invalid. Empty or non-numeric date
                    // text throws NumberFormatException.
                    validVersion = true;
                    NodeList nodeVersion = prop.getChildNodes();
                    int numOfVersionProps = nodeVersion.getLength();
                    for (int k = 0; k < numOfVersionProps; k++) {
                        Node versionProp = nodeVersion.item(k);
                        if (versionProp.getNodeType() != Node.TEXT_NODE) {
                            Node propVersionChild = versionProp.getFirstChild();
                            String propVersionValue = "";
                            if (propVersionChild != null) {
                                propVersionValue = propVersionChild.getNodeValue();
                            }

                            if (versionProp.getNodeName().equalsIgnoreCase("version-active")) {
                                if (propVersionValue.equalsIgnoreCase("N")) {
                                    validVersion = false;
                                }

                                versionNC.put("version-active", propVersionValue);
                            }

                            if (versionProp.getNodeName().equalsIgnoreCase("version-effective")) {
                                if (Long.parseLong(propVersionValue) > todayGMT) {
                                    validVersion = false;
                                }

                                versionNC.put(
                                    "version-effective",
                                    convertLongToDate(Long.parseLong(propVersionValue)));
                            }

                            if (versionProp.getNodeName().equalsIgnoreCase("version-expiration")) {
                                if ((Long.parseLong(propVersionValue) < todayGMT)
                                    && (Long.parseLong(propVersionValue) != 0)) {
                                    validVersion = false;
                                }

                                versionNC.put(
                                    "version-expiration",
                                    convertLongToDate(Long.parseLong(propVersionValue)));
                            }
                        }
                    }

                    if (validVersion) {
                        versionNC.put("version-valid", "Y");
                    } else {
                        versionNC.put("version-valid", "N");
                    }

                    vers.add(versionNC);
                }
            }
        }

        // The versions key is always present; a definition without version elements gets an empty
        // Vector.
        nc.put("versions", vers);
        return nc;
    }

    /**
     * Converts a processinstance element into a Hashtable tagged with the caller's objectType. It
     * holds formatted start and completion times, their raw milliseconds, and a duration split
     * into days and HH:mm:ss. workflow_type 1 and unknown "false" set these records apart from
     * getUnknownProcInst placeholders.
     */
    public Hashtable<String, Object> getProcInst(Node node, String objectType) {
        NamedNodeMap nnm = node.getAttributes();
        String id = "";
        if (nnm != null) {
            int len = nnm.getLength();
            for (int i = 0; i < len; i++) {
                Attr attr = (Attr) nnm.item(i);
                if (attr.getNodeName().equalsIgnoreCase("id")) {
                    id = attr.getNodeValue();
                }
            }
        }

        Hashtable<String, Object> nc = new Hashtable<String, Object>();

        long started = 0;
        long duration = 0;

        CADate completeCADate;
        // Both dates start as default CADate objects and are replaced only when the matching
        // element carries a time.
        CADate startCADate = new CADate();
        completeCADate = new CADate();
        int diffDays;
        long remainingMS, remainingHH, remainingMM, remainingSS;

        nc.put("", "proc_inst");
        nc.put("proc_inst_id", id);
        nc.put("object_type", objectType);
        NodeList nodeProp = node.getChildNodes();
        int numOfProps = nodeProp.getLength();
        for (int j = 0; j < numOfProps; j++) {
            Node prop = nodeProp.item(j);
            if (prop.getNodeType() != Node.TEXT_NODE) {
                Node propChild = prop.getFirstChild();
                String propValue = "";
                if (propChild != null) {
                    propValue = propChild.getNodeValue();
                }

                if (prop.getNodeName().equalsIgnoreCase("name")) {
                    nc.put("name", propValue);
                }

                if (prop.getNodeName().equalsIgnoreCase("description")) {
                    nc.put("description", propValue);
                }

                if (prop.getNodeName().equalsIgnoreCase("status")) {
                    nc.put("status", propValue);
                }

                // The start time is kept both formatted and as raw milliseconds; started records
                // whether a duration can be derived at all.
                if (prop.getNodeName().equalsIgnoreCase("started")) {
                    if (propValue == "") {
                        nc.put("start_time", "");
                        nc.put("start_time_millisec", "");
                        started = 0;
                    } else {
                        Date startDate = new Date(Long.parseLong(propValue));
                        Calendar startCalDate = Calendar.getInstance();
                        startCalDate.setTime(startDate);
                        startCADate = new CADate(startCalDate);
                        nc.put("start_time", startCADate.toString("MM/dd/yyyy HH:mm:ss"));
                        nc.put("start_time_millisec", propValue);
                        started = Long.parseLong(propValue);
                    }
                }

                if (prop.getNodeName().equalsIgnoreCase("completed")) {
                    if (propValue == "") {
                        completeCADate = new CADate();
                        nc.put("complete_time", "");
                        nc.put("complete_time_millisec", "");
                    } else {
                        Date completeDate = new Date(Long.parseLong(propValue));
                        Calendar completeCalDate = Calendar.getInstance();
                        completeCalDate.setTime(completeDate);
                        completeCADate = new CADate(completeCalDate);

                        nc.put("complete_time", completeCADate.toString("MM/dd/yyyy HH:mm:ss"));
                        nc.put("complete_time_millisec", propValue);
                    }
                }
            }
        }

        // Without a start time no duration is derived, and the three duration keys are empty
        // strings.
        if (started == 0) {
            nc.put("duration_days", "");
            nc.put("duration_time", "");
            nc.put("duration_millisec", "");
        } else {
            // The day count comes from CADate.differenceInDays, and the rest is split from the
            // remaining milliseconds. Example: a span of 90,061,000 ms with a day difference of 1
            // leaves 3,661,000 ms. That gives 1 hour, then 61,000 ms giving 1 minute, then 1,000
            // ms giving 1 second, stored as "01:01:01" with duration_days "1".
            duration = completeCADate.getTimeInMillis() - startCADate.getTimeInMillis();
            diffDays = completeCADate.differenceInDays(startCADate, true);
            remainingMS = duration - (diffDays * 86400000L);
            remainingHH = remainingMS / 3600000;
            remainingMS %= 3600000;
            remainingMM = remainingMS / 60000;
            remainingMS %= 60000;
            remainingSS = remainingMS / 1000;
            String remHHString = "";
            String remMMString = "";
            String remSSString = "";
            // Pads each part to two digits; values of 10 or more are used as they are.
            if (remainingHH < 10) {
                remHHString = "0" + Long.toString(remainingHH);
            } else {
                remHHString = Long.toString(remainingHH);
            }

            if (remainingMM < 10) {
                remMMString = "0" + Long.toString(remainingMM);
            } else {
                remMMString = Long.toString(remainingMM);
            }

            if (remainingSS < 10) {
                remSSString = "0" + Long.toString(remainingSS);
            } else {
                remSSString = Long.toString(remainingSS);
            }

            nc.put("duration_days", Integer.toString(diffDays));
            nc.put(
                "duration_time",
                remHHString
                    + ":"
                    + remMMString
                    + ":"
                    + remSSString);
            nc.put("duration_millisec", Long.toString(duration));
        }

        nc.put("workflow_type", 1);
        nc.put("unknown", "false");
        return nc;
    }

    /**
     * Placeholder record for an instance that could not be read. It has the same kind, ID, object
     * type and workflow_type keys as getProcInst, but unknown is "true" and there are no times.
     */
    public Hashtable<String, Object> getUnknownProcInst(String id, String objectType) {
        Hashtable<String, Object> nc = new Hashtable<String, Object>();

        nc.put("unknown", "true");
        nc.put("", "proc_inst");
        nc.put("proc_inst_id", id);
        nc.put("object_type", objectType);
        nc.put("workflow_type", 1);

        return nc;
    }

    /**
     * Like getProcInst, but values of two or more characters are trimmed, the numeric status also
     * gets a status_string, and the inuse flag is kept. The externals element becomes an
     * "attributes" Vector of Hashtables with name, mapped type, input, output, external, value and
     * description. No object_type, workflow_type or unknown keys are set.
     */
    public Hashtable getProcInstDesc(Node node) {
        NamedNodeMap nnm = node.getAttributes();
        String id = "";
        if (nnm != null) {
            int len = nnm.getLength();
            for (int i = 0; i < len; i++) {
                Attr attr = (Attr) nnm.item(i);
                if (attr.getNodeName().equalsIgnoreCase("id")) {
                    id = attr.getNodeValue();
                }
            }
        }

        Hashtable nc = new Hashtable();
        Vector extAttrs = new Vector();

        long started = 0;
        long completed = 0;
        long duration = 0;

        CADate completeCADate;
        CADate startCADate = new CADate();
        completeCADate = new CADate();
        int diffDays;
        long remainingMS, remainingHH, remainingMM, remainingSS;

        nc.put("", "proc_inst");
        nc.put("proc_inst_id", id);
        NodeList nodeProp = node.getChildNodes();
        int numOfProps = nodeProp.getLength();
        for (int j = 0; j < numOfProps; j++) {
            Node prop = nodeProp.item(j);
            if (prop.getNodeType() != Node.TEXT_NODE) {
                Node propChild = prop.getFirstChild();
                String propValue = "";
                if (propChild != null) {
                    propValue = propChild.getNodeValue();
                }

                // Text padded with line breaks around a number is trimmed here, so the numeric
                // parses below accept it.
                if (propValue.length() > 1) {
                    propValue = propChild.getNodeValue().trim();
                }

                if (prop.getNodeName().equalsIgnoreCase("name")) {
                    nc.put("name", propValue);
                }

                if (prop.getNodeName().equalsIgnoreCase("description")) {
                    nc.put("description", propValue);
                }

                if (prop.getNodeName().equalsIgnoreCase("status")) {
                    nc.put("status", propValue);
                }

                if (prop.getNodeName().equalsIgnoreCase("started")) {
                    if (propValue == "") {
                        nc.put("start_time", "");
                        nc.put("start_time_millisec", "");
                        started = 0;
                    } else {
                        Date startDate = new Date(Long.parseLong(propValue));
                        Calendar startCalDate = Calendar.getInstance();
                        startCalDate.setTime(startDate);
                        startCADate = new CADate(startCalDate);
                        nc.put("start_time", startCADate.toString("MM/dd/yyyy HH:mm:ss"));
                        nc.put("start_time_millisec", propValue);
                        started = Long.parseLong(propValue);
                    }
                }

                if (prop.getNodeName().equalsIgnoreCase("completed")) {
                    if (propValue == "") {
                        // An instance without a completion time uses the current moment as its
                        // end, so the duration shows time elapsed so far.
                        Date completeDate = new Date();
                        completeCADate = new CADate();
                        nc.put("complete_time", "");
                        nc.put("complete_time_millisec", "");
                        completed = completeDate.getTime();
                    } else {
                        Date completeDate = new Date(Long.parseLong(propValue));
                        Calendar completeCalDate = Calendar.getInstance();
                        completeCalDate.setTime(completeDate);
                        completeCADate = new CADate(completeCalDate);

                        nc.put("complete_time", completeCADate.toString("MM/dd/yyyy HH:mm:ss"));
                        nc.put("complete_time_millisec", propValue);
                        completed = Long.parseLong(propValue);
                    }
                }

                if (prop.getNodeName().equalsIgnoreCase("inuse")) {
                    if (propValue.equalsIgnoreCase("null")) {
                        nc.put("inUse", "");
                    } else {
                        nc.put("inUse", propValue);
                    }
                }

                // The status must be numeric: 0 to 4 map to labels and other numbers to
                // "UNAVAILABLE", while non-numeric text throws NumberFormatException out of this
                // method.
                if (prop.getNodeName().equalsIgnoreCase("status")) {
                    nc.put("status", propValue);
                    int statusInt = Integer.parseInt(propValue);
                    String statusStr = null;
                    switch (statusInt) {
                        case (0):
                            statusStr = "STATUS CREATED";
                            break;
                        case (1):
                            statusStr = "STATUS RUNNING";
                            break;
                        case (2):
                            statusStr = "STATUS COMPLETED";
                            break;
                        case (3):
                            statusStr = "STATUS SUSPENDED";
                            break;
                        case (4):
                            statusStr = "STATUS TERMINATED";
                            break;
                        default:
                            statusStr = "UNAVAILABLE";
                            break;
                    }

                    nc.put("status_string", statusStr);
                }

                // Each element child of externals becomes one entry. Children not named attribute
                // still get an entry, only without the "" kind marker.
                if (prop.getNodeName().equalsIgnoreCase("externals")) {
                    NodeList nodeAttrs = prop.getChildNodes();
                    int numOfAttrs = nodeAttrs.getLength();
                    for (int k = 0; k < numOfAttrs; k++) {
                        Hashtable extAttr = new Hashtable();
                        Node attr = nodeAttrs.item(k);
                        if (attr.getNodeType() == Node.TEXT_NODE) {
                            continue;
                        }
                        if (attr.getNodeName().equalsIgnoreCase("attribute")) {
                            extAttr.put("", "attribute");
                        }

                        NodeList nodeAttrProps = attr.getChildNodes();
                        int numOfAttrProps = nodeAttrProps.getLength();

                        for (int l = 0; l < numOfAttrProps; l++) {
                            Node nodeAttrProp = nodeAttrProps.item(l);
                            if (nodeAttrProp.getNodeType() != Node.TEXT_NODE) {
                                Node nodeAttrPropChild = nodeAttrProp.getFirstChild();
                                String attrPropValue = "";
                                if (nodeAttrPropChild != null) {
                                    attrPropValue = nodeAttrPropChild.getNodeValue();
                                }

                                if (nodeAttrProp.getNodeName().equalsIgnoreCase("name")) {
                                    extAttr.put("name", attrPropValue);
                                }

                                // The raw code is stored first and then replaced by its name from
                                // getTypeString, so the entry ends with a name such as "integer"
                                // for "3".
                                if (nodeAttrProp.getNodeName().equalsIgnoreCase("type")) {
                                    extAttr.put("type", attrPropValue);
                                    int type = Integer.parseInt(attrPropValue);
                                    String typeStr = getTypeString(type);
                                    extAttr.put("type", typeStr);
                                }

                                if (nodeAttrProp.getNodeName().equalsIgnoreCase("isInput")) {
                                    extAttr.put("input", attrPropValue);
                                }

                                if (nodeAttrProp.getNodeName().equalsIgnoreCase("isOutput")) {
                                    extAttr.put("output", attrPropValue);
                                }

                                if (nodeAttrProp.getNodeName().equalsIgnoreCase("isExternal")) {
                                    extAttr.put("external", attrPropValue);
                                }

                                if (nodeAttrProp.getNodeName().equalsIgnoreCase("value")) {
                                    extAttr.put("value", attrPropValue);
                                }

                                if (nodeAttrProp.getNodeName().equalsIgnoreCase("description")) {
                                    extAttr.put("description", attrPropValue);
                                }
                            }
                        }

                        extAttrs.add(extAttr);
                    }
                }
            }
        }

        // Here the duration comes from the raw milliseconds, with completed set to now for open
        // instances. getProcInst instead subtracts the CADate values.
        duration = completed - started;
        if (started == 0) {
            nc.put("duration_days", "");
            nc.put("duration_time", "");
            nc.put("duration_millisec", "");
        } else {
            diffDays = completeCADate.differenceInDays(startCADate, true);
            remainingMS = duration - (diffDays * 86400000L);
            remainingHH = remainingMS / 3600000;
            remainingMS %= 3600000;
            remainingMM = remainingMS / 60000;
            remainingMS %= 60000;
            remainingSS = remainingMS / 1000;
            String remHHString = "";
            String remMMString = "";
            String remSSString = "";
            if (remainingHH < 10) {
                remHHString = "0" + Long.toString(remainingHH);
            } else {
                remHHString = Long.toString(remainingHH);
            }

            if (remainingMM < 10) {
                remMMString = "0" + Long.toString(remainingMM);
            } else {
                remMMString = Long.toString(remainingMM);
            }

            if (remainingSS < 10) {
                remSSString = "0" + Long.toString(remainingSS);
            } else {
                remSSString = Long.toString(remainingSS);
            }

            nc.put("duration_days", Integer.toString(diffDays));
            nc.put(
                "duration_time",
                remHHString
                    + ":"
                    + remMMString
                    + ":"
                    + remSSString);
            nc.put("duration_millisec", Long.toString(duration));
        }

        // The attributes key is always set, holding an empty Vector when there is no externals
        // element.
        nc.put("attributes", extAttrs);
        return nc;
    }

    /**
     * @param definitionId
     * @return return proc_inst_id as String
     */
    public String createProcessInstance(String definitionId) throws Exception {
        // Starts an instance with no input parameters; the busy and error handling are those of
        // the two-argument form.
        return createProcessInstance(definitionId, null);
    }

    /**
     * Starts an instance of definitionId with parameters parsed from paramString and returns the
     * new instance ID. An engine-busy fault (error ID "113") is not thrown; the ID "113" is
     * returned in place of an instance ID, which is what retryTemp's "wfaction" path waits out.
     * Every other failure, including an empty definitionId, becomes WorkflowException.
     */
    public String createProcessInstance(String definitionId, String paramString)
        throws Exception {
        String procInstID = DEFAULT_PROCESS_DEFINITION_ID;

        try {
            log.trace(
                "In WFWebserviceManager.createProcessInstance(): procDefID="
                    + definitionId
                    + ", input parms="
                    + paramString);

            if ((definitionId == null) || (definitionId.equals(""))) {
                throw new WorkflowException("Process definition ID cannot be null.");
            }

            Parameter[] parameters = getParameters(paramString);
            if (parameters == null) {
                parameters = new Parameter[0];
            }

            // Casts the stub to PMService, so this call needs a PM_SESSION instance.
            procInstID = ((PMService) m_soapService).start(m_sessionID, definitionId, parameters);
            log.debug("Process instance created: procInstID=" + procInstID);
        } catch (PMServiceException e) {
            String errID = e.getErrorID();
            if (errID.equals("113")) {
                // Engine busy: the error ID is returned so the caller can retry
                procInstID = errID;
                log.info("Engine Busy error occurred in createProcessInstance: Error ID:" + errID + ", Error Message: " + e.getMessage());
            } else {
                log.error("Error occurred in createProcessInstance: " + e.getMessage(), e);
                throw new WorkflowException(e.getMessage());
            }
        } catch (Exception ex) {
            log.error("Error occurred in createProcessInstance: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
        return procInstID;
    }

    /**
     * Looks up instances for parallel lists of IDs and object types, both split by Util.getArgs.
     * The n-th type is paired with the n-th ID, so the type list must be at least as long as the
     * ID list, or nextElement throws. Remote and parse failures are logged per ID and not thrown,
     * so one bad ID does not stop the rest.
     */
    public Vector<Hashtable<String, Object>> getProcessInstance(
        String procInstIDs,
        String objectTypes)
        throws Exception {
        String procInstId = "";
        String objectType = "";
        Vector<Hashtable<String, Object>> wfContent = new Vector<Hashtable<String, Object>>();

        Vector<String> procids = Util.getArgs(procInstIDs);
        Vector<String> objecttypes = Util.getArgs(objectTypes);

        if (log.isDebugEnabled()) {
            log.debug("In WFWebserviceManager.getProcessInstance():procInstIDs=" + procInstIDs);
            log.debug("objectTypes=" + objecttypes);
        }

        Enumeration<String> enumProcIds = procids.elements();
        Enumeration<String> enumObjectTypes = objecttypes.elements();

        while (enumProcIds.hasMoreElements()) {
            Hashtable<String, Object> procInstNC = null;
            procInstId = enumProcIds.nextElement();
            objectType = enumObjectTypes.nextElement();
            if (log.isTraceEnabled()) {
                log.trace("procInstID=" + procInstId);
                log.trace("objectType=" + objectType);
            }

            try {
                String procInst = ((PMService) m_soapService).getInstance(m_sessionID, procInstId);
                XmltDomImp xmlt = new XmltDomImp();
                Document doc = xmlt.processDOM(procInst);
                NodeList subNodes = doc.getElementsByTagName("processinstance");
                Node subNode = subNodes.item(0);
                // Only the first processinstance element of each reply is converted.
                procInstNC = getProcInst(subNode, objectType);
                wfContent.add(procInstNC);
            } catch (PMServiceException e) {
                String execMsg = e.getMessage();
                // A "No permission" message is logged as a missing instance at warn level, and
                // other faults at error level. Both fall through to the placeholder check below.
                if (!Util.isEmpty(execMsg) && (execMsg.equalsIgnoreCase("No permission"))) {
                    log.warn("Process instance not found: " + procInstId);
                } else {
                    log.error(
                        "Error occurred in getProcessInstance: " + e.getMessage(),
                        e);
                }

            } catch (Exception ex) {
                log.error("Error occurred in getProcessInstance: " + ex.getMessage(), ex);
            }

            // An unreadable instance is still represented by a getUnknownProcInst placeholder,
            // provided both its ID and its type are non-empty. Otherwise it is left out, so the
            // result can be shorter than the ID list.
            if ((procInstNC == null || procInstNC.isEmpty())
                && (!Util.isEmpty(procInstId))
                && (!Util.isEmpty(objectType))) {
                procInstNC = getUnknownProcInst(procInstId, objectType);
                wfContent.add(procInstNC);
            }
        }

        log.trace("Done WFWebserviceManager.getProcessInstance():procInstIDs=" + procInstIDs);
        return wfContent;
    }

    /**
     * Lists a definition's instances, passing -1 and the current time as the range arguments, as
     * getProcInstDesc maps. Each reply string is its own document, read through its first
     * processinstancedescriptor element.
     */
    public Vector getProcessInstanceList(String procDefId) throws Exception {
        Vector wfContent = new Vector();
        try {
            log.debug("In WFWebserviceManager.getProcessInstanceList():procDefID=" + procDefId);
            String[] arrayOutput = ((PMService) m_soapService).getInstances(m_sessionID, procDefId, -1L, System.currentTimeMillis());
            if (arrayOutput != null) {
                log.debug("Number of process instances: " + arrayOutput.length);
                int numOfEntries = arrayOutput.length;
                XmltDomImp xmlt = new XmltDomImp();
                for (int i = 0; i < numOfEntries; i++) {
                    Document doc = xmlt.processDOM(arrayOutput[i]);
                    NodeList subNodes =
                        doc.getElementsByTagName("processinstancedescriptor");
                    Node subNode = subNodes.item(0);
                    wfContent.add(getProcInstDesc(subNode));
                }
            } else {
                log.trace("Number of process instances: 0");
            }
        } catch (PMServiceException e) {
            log.error("Error occurred in getProcessInstanceList: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in getProcessInstanceList: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }

        return wfContent;
    }

    /**
     * Returns one history_record Hashtable per element child of the first instancehistory element.
     * A reply without that element fails on the null node and surfaces as WorkflowException.
     */
    public Vector getInstanceHistory(String procInstId) throws Exception {
        Vector historyVec = new Vector();
        try {
            log.debug("In WFWebserviceManager.getInstanceHistory():procInstId=" + procInstId);
            String procInst = ((PMService) m_soapService).getInstanceHistory(m_sessionID, procInstId);
            log.trace("InstanceHistory XML: " + procInst);

            Hashtable instHist = new Hashtable();
            instHist.put("", "instance_history");
            instHist.put("proc_inst_id", procInstId);

            XmltDomImp xmlt = new XmltDomImp();
            Document doc = xmlt.processDOM(procInst);
            NodeList subNodes = doc.getElementsByTagName("instancehistory");
            Node subNode = subNodes.item(0);
            NodeList nodeProp = subNode.getChildNodes();
            int numOfProps = nodeProp.getLength();

            if (log.isTraceEnabled()) {
                log.trace("Node name: " + doc.getNodeName());
                log.trace("Node type (9=doc): " + doc.getNodeType());
                log.trace("instancehistory subNodes nodelist: " + subNodes.toString());
                log.trace("subNode (0) node: " + subNode.toString());
                log.trace("subNode (0) name: " + subNode.getNodeName());
                log.trace("nodeProp nodelist: " + nodeProp.toString());
                log.trace("numOfProps: " + numOfProps);
            }

            for (int j = 0; j < numOfProps; j++) {
                Node prop = nodeProp.item(j);

                // Text nodes between elements carry only whitespace and are skipped; each element
                // child is one history entry.
                if (prop.getNodeType() != Node.TEXT_NODE) {
                    Node propChild = prop.getFirstChild();
                    String propValue = "";

                    if (propChild != null) {
                        propValue = propChild.getNodeValue();
                    }

                    if (log.isTraceEnabled()) {
                        log.trace("prop node: " + prop.toString());
                        log.trace("prop nodetype: " + prop.getNodeType());
                        log.trace(
                            "Property "
                                + j
                                + " node type: "
                                + prop.getNodeType()
                                + " name=value: "
                                + prop.getNodeName()
                                + "="
                                + propValue);
                        log.trace("Calling getHistoryRec...");
                    }

                    historyVec.add(getHistoryRec(prop));
                }
            }
        } catch (Exception ex) {
            log.error("Error occurred in getInstanceHistory: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }

        return historyVec;
    }

    /**
     * Copies known history fields into a Hashtable. Element names are matched case-insensitively
     * and stored under fixed lower-case keys, while unknown elements are ignored.
     */
    private static Hashtable getHistoryRec(Node node) {
        Hashtable instHist = new Hashtable();

        String propName = "";
        String propValue = "";

        instHist.put("", "history_record");
        NodeList nodeProp = node.getChildNodes();
        int numOfProps = nodeProp.getLength();
        log.trace("Number of subNodes: " + nodeProp.getLength());

        for (int j = 0; j < numOfProps; j++) {
            Node prop = nodeProp.item(j);

            if (prop.getNodeType() != Node.TEXT_NODE) {
                propName = prop.getNodeName();
                Node propChild = prop.getFirstChild();
                propValue = "";

                if (propChild != null) {
                    propValue = propChild.getNodeValue();
                    // A first child with a null value, such as a nested element, is stored as ""
                    // rather than null.
                    if (propValue == null) {
                        log.trace(" propValue is null");
                        propValue = "";
                    }
                }

                log.trace("node name=value: " + prop.getNodeName() + "=" + propValue);

                if (propName.equalsIgnoreCase("type")) {
                    instHist.put("type", propValue);
                }

                if (propName.equalsIgnoreCase("typestring")) {
                    instHist.put("typestring", propValue);
                }

                if (propName.equalsIgnoreCase("typepresentation")) {
                    instHist.put("typepresentation", propValue);
                }

                if (propName.equalsIgnoreCase("actorname")) {
                    instHist.put("actorname", propValue);
                }

                if (propName.equalsIgnoreCase("workitemid")) {
                    instHist.put("workitemid", propValue);
                }

                if (propName.equalsIgnoreCase("workiteminfo")) {
                    instHist.put("workiteminfo", propValue);
                }

                if (propName.equalsIgnoreCase("nodename")) {
                    instHist.put("nodename", propValue);
                }

                if (propName.equalsIgnoreCase("nodeid")) {
                    instHist.put("nodeid", propValue);
                }

                // The timestamp must be numeric milliseconds. It is stored both as MM/dd/yyyy
                // HH:mm:ss text and raw, and empty text throws NumberFormatException, which
                // getInstanceHistory wraps.
                if (propName.equalsIgnoreCase("timestamp")) {
                    Date tsDate = new Date(Long.parseLong(propValue));
                    Calendar tsCalDate = Calendar.getInstance();
                    tsCalDate.setTime(tsDate);
                    CADate tsCADate = new CADate(tsCalDate);
                    instHist.put("timestamp", tsCADate.toString("MM/dd/yyyy HH:mm:ss"));
                    instHist.put("timestamp_millisec", propValue);
                }
            }
        }

        return instHist;
    }

    /**
     * Starts an instance without parameters and discards its ID.
     */
    public void doStartProcInst(String procDefID) throws Exception {
        doStartProcInst(procDefID, null);
    }

    /**
     * Unlike createProcessInstance, a busy fault is an error here: every PMServiceException is
     * rethrown as WorkflowException carrying its message.
     */
    public void doStartProcInst(String procDefID, String paramString) throws Exception {
        try {
            log.debug("In doStartProcInst for procDefID:" + procDefID);
            Parameter[] params = getParameters(paramString);
            if (params == null) {
                params = new Parameter[0];
            }

            ((PMService) m_soapService).start(m_sessionID, procDefID, params);
        } catch (PMServiceException e) {
            log.error("Error occurred in doStartProcInst: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in doStartProcInst: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
    }

    /**
     * Resumes a suspended instance; faults are wrapped in WorkflowException.
     */
    public void doResumeProcInst(String procInstID) throws Exception {
        try {
            log.debug("In doResumeProcInst for procInstID:" + procInstID);
            ((PMService) m_soapService).resumeInstance(m_sessionID, procInstID);
        } catch (PMServiceException e) {
            log.error("Error occurred in doResumeProcInst: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in doResumeProcInst: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
    }

    /**
     * Suspends an instance, retrying while the engine answers busy (error IDs 113 or 119). It
     * returns "" on success, the error ID for 19, 6, 25 or 401, which are logged as warnings, or
     * the last busy ID when retries run out. Any other fault, and any non-PM exception, becomes
     * WorkflowException.
     */
    public String doSuspendProcInst(String procInstID) throws WorkflowException {
        boolean wfEngineBusy = false;
        String errID = "";
        int wfCurrentCount = 0;
        try {
            log.debug("In doSuspendProcInst for procInstID:" + procInstID);
            // Allows up to m_wsRetryCount + 1 calls, a different inherited setting from the
            // m_wsRetryMaxCount used by retryTemp. With m_wsRetryCount 2 the counter reads 1, 2
            // and 3 on the three calls; after the third, 3 <= 2 fails and the busy ID is returned.
            do {
                wfEngineBusy = false;
                // Reset on each pass, so a retry that succeeds returns "" rather than the earlier
                // busy ID.
                errID = "";
                try {

                    if (wfCurrentCount > 0) {
                        // m_wsRetryInterval goes straight to Thread.sleep, so here it counts
                        // milliseconds and the pause does not grow between attempts.
                        Thread.sleep(m_wsRetryInterval);
                        log.info(
                            "Waited for "
                                + m_wsRetryInterval
                                + " ms. Retrying SuspendInstance now. Current retry count:"
                                + wfCurrentCount
                                + ". Max Retry Count:"
                                + m_wsRetryCount);
                    }
                    wfCurrentCount++;
                    log.debug("Suspending procInstID:" + procInstID + ", Session ID=" + m_sessionID);
                    ((PMService) m_soapService).suspendInstance(m_sessionID, procInstID);
                } catch (com.ca.workflow.services.pmservice.PMServiceException e) {
                    e.printStackTrace();
                    errID = e.getErrorID();
                    if (errID.equals("19")
                        || errID.equals("6")
                        || errID.equals("25")
                        || errID.equals("401")) {
                        log.info("Warning in doSuspendProcInst. Error ID:" + errID + ", Error Message: " + e.getMessage());

                    } else if (errID.equals("113") || errID.equals("119")) {
                        wfEngineBusy = true;
                        log.info("Engine Busy error occurred in suspendProcessInstance. Error ID:" + errID + ", Error Message: " + e.getMessage());
                    } else {
                        log.error("Error occurred in doSuspendProcInst: " + e.getMessage(), e);
                        throw new Exception(e);
                    }
                }
            } while (wfEngineBusy && wfCurrentCount <= m_wsRetryCount);

            return errID;
        } catch (Exception ex) {
            log.error("Error occurred in doSuspendProcInst: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
    }

    /**
     * Suspends each ID through the given manager, which may be a different instance, and returns
     * one HashMap per ID with processInstanceID, exceptionFlag and, on trouble, exception. A
     * returned error ID that matches a WorkflowErrorConstants field value becomes a
     * WorkflowException named after that field. A thrown WorkflowException is stored as it is, and
     * the loop goes on with the next ID.
     */
    public Vector doSuspendProcInst(Vector procInstID, WFWebserviceManager WFWebserviceManagerPMObj)
        throws Exception {
        int i = 0;
        String currentProcessInstanceID = null;
        Vector retProcessList = new Vector();
        boolean exceptionFlag = false;

        if (log.isDebugEnabled()) {
            log.debug("procInstID size: " + procInstID.size());
            log.debug("procInstID vector: " + procInstID);
        }

        for (; i < procInstID.size(); i++) {
            HashMap retValue = new HashMap();
            try {

                currentProcessInstanceID = (String) procInstID.get(i);
                retValue.put("processInstanceID", currentProcessInstanceID);
                // exceptionFlag is not reset per ID, so once one ID fails, every later entry also
                // starts out reporting true.
                retValue.put("exceptionFlag", exceptionFlag);

                String errID = WFWebserviceManagerPMObj.doSuspendProcInst((String) procInstID.get(i));

                // The constant map is rebuilt by reflection for each ID. An empty error ID matches
                // only if some constant holds the empty string.
                HashMap workflowErrorConstants = getWorkflowErrorConstants();
                if (workflowErrorConstants.containsKey(errID)) {
                    WorkflowException wx = new WorkflowException(workflowErrorConstants.get(errID).toString());
                    retValue.put("exception", wx);
                }
            } catch (WorkflowException ex) {
                log.trace("Exception occured");
                exceptionFlag = true;
                retValue.put("exceptionFlag", exceptionFlag);
                retValue.put("exception", ex);
            }
            retProcessList.add(retValue);
        }

        log.debug("Terminated all the work flow Process Instances");
        return retProcessList;
    }

    /**
     * Same retry scheme and return values as doSuspendProcInst(String), but calls
     * terminateInstance.
     */
    public String doTerminateProcInst(String procInstID) throws WorkflowException {
        boolean  wfEngineBusy = false;
        String errID = "";
        int wfCurrentCount = 0;
        try {
            log.debug("In doTerminateProcInst for procInstID:" + procInstID);

            do {
                wfEngineBusy = false;
                errID = "";
                try {

                    if (wfCurrentCount > 0) {
                        Thread.sleep(m_wsRetryInterval);
                        log.info(
                            "Waited for "
                                + m_wsRetryInterval
                                + " ms. Retrying terminateInstance now. Current retry count:"
                                + wfCurrentCount
                                + ". Max Retry Count:"
                                + m_wsRetryCount);
                    }
                    wfCurrentCount++;
                    log.debug("Terminating procInstID:" + procInstID + ", Session ID=" + m_sessionID);
                    ((PMService) m_soapService).terminateInstance(m_sessionID, procInstID);
                } catch (com.ca.workflow.services.pmservice.PMServiceException e) {
                    e.printStackTrace();
                    errID = e.getErrorID();
                    if (errID.equals("19")
                        || errID.equals("6")
                        || errID.equals("25")
                        || errID.equals("401")) {
                        log.info("Warning in doTerminateProcInst. Error ID:" + errID + ", Error Message: " + e.getMessage());

                    } else if (errID.equals("113") || errID.equals("119")) {
                        wfEngineBusy = true;
                        log.info("Engine Busy error occurred in terminateProcessInstance. Error ID:" + errID + ", Error Message: " + e.getMessage());
                    } else {
                        log.error("Error occurred in doTerminateProcInst: " + e.getMessage(), e);
                        throw new Exception(e);
                    }
                }
            } while (wfEngineBusy && wfCurrentCount <= m_wsRetryCount);
            return errID;
        } catch (Exception ex) {
            log.error("Error occurred in doTerminateProcInst: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
    }

    /**
     * Terminating counterpart of doSuspendProcInst(Vector, ...), with the same per-ID result maps
     * and the same sticky exceptionFlag.
     */
    public Vector doTerminateProcInst(Vector procInstID, WFWebserviceManager WFWebserviceManagerPMObj)
        throws Exception {
        int i = 0;
        String currentProcessInstanceID = null;
        Vector retProcessList = new Vector();
        boolean exceptionFlag = false;

        if (log.isDebugEnabled()) {
            log.debug("procInstID size: " + procInstID.size());
            log.debug("procInstID vector: " + procInstID);
        }

        for (; i < procInstID.size(); i++) {
            HashMap retValue = new HashMap();
            try {

                currentProcessInstanceID = (String) procInstID.get(i);
                retValue.put("processInstanceID", currentProcessInstanceID);
                retValue.put("exceptionFlag", exceptionFlag);

                String errID = WFWebserviceManagerPMObj.doTerminateProcInst((String) procInstID.get(i));

                HashMap workflowErrorConstants = getWorkflowErrorConstants();
                if (workflowErrorConstants.containsKey(errID)) {
                    WorkflowException wx = new WorkflowException(workflowErrorConstants.get(errID).toString());
                    retValue.put("exception", wx);
                }
            } catch (WorkflowException ex) {
                log.trace("Exception occured");
                exceptionFlag = true;
                retValue.put("exceptionFlag", exceptionFlag);
                retValue.put("exception", ex);
            }
            retProcessList.add(retValue);
        }

        log.debug("Terminated all the work flow Process Instances");
        return retProcessList;
    }

    /**
     * @param procInstID
     */
    public void doDeleteProcInst(String procInstID) throws Exception {
        // Deletes one instance; faults become WorkflowException.
        try {
            log.debug("In doDeleteProcInst for procInstID:" + procInstID);
            ((PMService) m_soapService).deleteInstance(m_sessionID, procInstID);
        } catch (PMServiceException e) {
            log.error("Error occurred in doDeleteProcInst: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in doDeleteProcInst: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
    }

    /**
     * @param definitionId
     * @param from
     * @param to
     */
    public void purgeProcessInstances(String definitionId, long from, long to) throws Exception {
        // Purges a definition's instances, passing from and to through to the service unchanged.
        try {
            log.debug("In purgeProcessInstances for procDefID:" + definitionId);
            ((PMService) m_soapService).purgeInstances(m_sessionID, definitionId, from, to);
        } catch (PMServiceException e) {
            log.error("Error occurred in purgeProcessInstances: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in purgeProcessInstances: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
    }

    /**
     * @param processId
     * @param vars
     */
    public void saveRelevantData(String processId, Properties vars) throws Exception {
        // Writes the Properties as the instance's external variables in one call; an empty set
        // makes no remote call. Names and values are copied into two arrays, so index i of one
        // matches index i of the other.
        try {
            if (log.isDebugEnabled()) {
                log.debug("In saveRelevantData():processId=" + processId);
                log.debug("In saveRelevantData():vars=" + vars.toString());
            }

            if (vars.size() == 0) {
                return;
            }

            String[] propNamesArray = new String[vars.size()];
            String[] propValuesArray = new String[vars.size()];
            Enumeration propNames = vars.propertyNames();
            String propName;
            String propValue;
            int i = 0;

            // The arrays are filled in the order propertyNames yields, which follows the
            // Properties key order, not insertion.
            while (propNames.hasMoreElements()) {
                propName = (String) propNames.nextElement();
                propValue = vars.getProperty(propName);
                propNamesArray[i] = propName;
                propValuesArray[i] = propValue;
                i++;
            }

            ((PMService) m_soapService)
                .setExternalVariables(m_sessionID, processId, propNamesArray, propValuesArray);
        } catch (PMServiceException e) {
            log.error("Error occurred in saveRelevantData: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in saveRelevantData: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
    }

    /**
     * @param workItemID
     * @return completion time as String.
     */
    public String completeActivity(String workItemID) throws Exception {
        // Completes a work item on the worklist service and returns its completion time formatted
        // by convertLongToDate, or "" for a time of 0 or less. Worklist faults do not throw.
        // Warning IDs 19, 6, 25 and 401 and the busy ID 119 are returned in place of a time, and
        // any other fault returns "". Only non-worklist exceptions become WorkflowException.
        String retCode = "";
        try {

            if (log.isDebugEnabled()) {
                log.debug("In completeActivity(): workItemID=" + workItemID);
                log.debug("In completeActivity(): connecting to WL web service" + m_wf_URL);
                log.debug("In completeActivity(): calling completeActivity web service for workItemID: " + workItemID + ", Session ID=" + m_sessionID);
            }

            // Casts the stub to WLService, so this needs a WL_SESSION instance; an empty string is
            // sent as the variables argument.
            long tstamp = ((WLService) m_soapService).completeActivity(m_sessionID, "", workItemID);
            if (log.isDebugEnabled()) {
                log.debug("In completeActivity():complete time=" + tstamp + ", formatted=" + convertLongToDate(tstamp));
                log.debug("Done completeActivity(): workItemID=" + workItemID);
            }
            retCode = convertLongToDate(tstamp);

        } catch (WLServiceException e) {
            if (e.getErrorID().equals("19") || e.getErrorID().equals("6") || e.getErrorID().equals("25") || e.getErrorID().equals("401")) {
                retCode = e.getErrorID();
                log.debug("Warning in completeActivity: " + retCode + " - " + e.getMessage());
            } else if (e.getErrorID().equals("119")) {
                retCode = e.getErrorID();
                log.error("WL Engine Busy error occurred in completeActivity: " + retCode);
            } else {
                log.error("Error occurred in completeActivity: " + e.getMessage(), e);
                retCode = "";
            }

        } catch (Exception ex) {
            log.error("Unexpected error occurred in completeActivity: " + ex.getMessage(), ex);
            retCode = "";
            throw new WorkflowException(ex);
        }

        return retCode;
    }

    /**
     * @param workItemID
     * @param vars
     * @return completion time as String.
     */
    public String completeActivity(String workItemID, String vars) throws Exception {
        // Completes a work item and passes vars to the service. Unlike the one-argument form,
        // every worklist fault is thrown as WorkflowException.
        try {

            if (log.isDebugEnabled()) {
                log.debug("In completeActivity(): workItemID=" + workItemID + ", vars=" + vars);
                log.debug("In completeActivity(): connecting to WL web service");
                log.debug("In completeActivity(): calling completeActivity web service for workItemID: " + workItemID + ", Session ID=" + m_sessionID);
            }

            long tstamp = ((WLService) m_soapService).completeActivity(m_sessionID, vars, workItemID);
            log.debug("In completeActivity():complete time=" + tstamp + ", formatted=" + convertLongToDate(tstamp));
            log.debug("Done completeActivity(): workItemID=" + workItemID);
            return convertLongToDate(tstamp);

        } catch (WLServiceException e) {
            log.error("Error occurred in completeActivity: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in completeActivity: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
    }

    /**
     * @param userID
     * @return Vector of Hashtables, one per work item of the given user. Each Hashtable holds
     *         key = "", value = "work_item" and one entry per work item property.
     */
    public Vector getTaskList(String userID) throws Exception {
        // Fetches all work items visible to the session and keeps those under actor elements whose
        // first attribute equals userID, ignoring case. It returns a Vector of work_item
        // Hashtables built by walkWorkItem and needs a WL_SESSION instance.
        try {
            log.debug("In getTaskList() for:" + userID);
            String workItemsXML = ((WLService) m_soapService).getWorkItems(m_sessionID);
            log.debug("workItemsXML:" + workItemsXML);
            XmltDomImp xmlt = new XmltDomImp();
            Document workItemDoc = xmlt.processDOM(workItemsXML);

            // get all actors and their workItems
            NodeList actors = workItemDoc.getElementsByTagName("actor");
            int numOfActors = actors.getLength();
            Vector workItems = new Vector();
            for (int i = 0; i < numOfActors; i++) {
                Node actor = actors.item(i);
                this.walkActor(userID, workItems, actor);
            }

            return workItems;
        } catch (WLServiceException e) {
            log.error("Error occurred in getTaskList: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in getTaskList: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
    }

    /**
     * Takes the actor's name from its first attribute, whatever that attribute is called. An actor
     * with no attributes has an empty name and matches only an empty userID.
     */
    private void walkActor(String userID, Vector workItems, Node actorNode)
        throws Exception {
        NodeList workItemList = actorNode.getChildNodes();

        NamedNodeMap attrs = actorNode.getAttributes();
        Node actorAttrNode = attrs.item(0);
        String actorName = "";
        if (actorAttrNode != null) {
            actorName = actorAttrNode.getNodeValue();
        }

        // Items of other actors are skipped entirely; only element children of a matching actor
        // become work items.
        if (actorName.equalsIgnoreCase(userID)) {
            int numOfWIs = workItemList.getLength();
            for (int i = 0; i < numOfWIs; i++) {
                Node workItem = workItemList.item(i);
                if (workItem.getNodeType() != Node.TEXT_NODE) {
                    workItems.add(walkWorkItem(workItem));
                }
            }
        }
    }

    /**
     * Copies each element child of a work item into a Hashtable under its own tag name.
     * inputparameters and outputparameters become Vectors of parameter Hashtables keyed by child
     * tag names. activated and completed are converted from milliseconds to dates, with empty text
     * giving "".
     */
    private static Hashtable walkWorkItem(Node workItem) throws Exception {
        Hashtable wi = new Hashtable();

        NodeList wiProps = workItem.getChildNodes();
        int numOfProps = wiProps.getLength();
        // The "" kind marker is set only when the work item has child nodes; an empty element
        // yields an empty Hashtable.
        if (numOfProps > 0) {
            wi.put("", "work_item");
        }

        for (int i = 0; i < numOfProps; i++) {
            Node wiProp = wiProps.item(i);
            String propName = wiProp.getNodeName();

            if (wiProp.getNodeType() != Node.TEXT_NODE) {
                // input and output parameters hold a list of "parameter" nodes
                if (propName.equalsIgnoreCase("inputparameters")
                    || propName.equalsIgnoreCase("outputparameters")) {
                    Vector paramVec = new Vector();
                    NodeList paramList = wiProp.getChildNodes();
                    int numOfParams = paramList.getLength();
                    for (int j = 0; j < numOfParams; j++) {
                        Hashtable paramEntry = new Hashtable();
                        Node param = paramList.item(j);
                        if (param.getNodeType() == Node.TEXT_NODE) {
                            continue;
                        }
                        NodeList paramProps = param.getChildNodes();
                        int numOfParamProps = paramProps.getLength();
                        // As with work items, the "parameter" marker appears only when the
                        // parameter has children, but the entry is added either way.
                        if (numOfParamProps > 0) {
                            paramEntry.put("", "parameter");
                        }

                        for (int k = 0; k < numOfParamProps; k++) {
                            Node paramProp = paramProps.item(k);
                            if ((paramProp != null) && (paramProp.getNodeType() != Node.TEXT_NODE)) {
                                String paramName = paramProp.getNodeName();
                                Node paramPropChild = paramProp.getFirstChild();
                                String paramValue = "";
                                if (paramPropChild != null) {
                                    paramValue = paramPropChild.getNodeValue();
                                }

                                paramEntry.put(paramName, paramValue);
                            }
                        }

                        paramVec.add(paramEntry);
                    }

                    wi.put(propName, paramVec);
                } else {
                    // "activated" and "completed" hold time stamps that are formatted as dates
                    if (
                        propName.equalsIgnoreCase("activated")
                            || propName.equalsIgnoreCase("completed")) {
                        Node wiPropChild = wiProp.getFirstChild();
                        String propValue = "";
                        if (wiPropChild != null) {
                            propValue = wiPropChild.getNodeValue();
                        }

                        if (propValue == null) {
                            propValue = "";
                        } else {
                            propValue = convertLongStrToDate(propValue);
                        }

                        wi.put(propName, propValue);
                    } else {
                        Node wiPropChild = wiProp.getFirstChild();
                        String propValue = "";
                        if (wiPropChild != null) {
                            propValue = wiPropChild.getNodeValue();
                        }

                        if (propValue == null) {
                            propValue = "";
                        }

                        wi.put(propName, propValue);
                    }
                }
            }
        }

        return wi;
    }

    /** Perform Assignment */
    public String makeAssignment(String action,
        String selectedWIs,
        String selectedWINames,
        String selectedUsersTo,
        String selectedTaskOwners,
        String assignedby,
        String completedbefore,
        String dFormat) throws Exception {
        // Forwards the reassignment request unchanged to the worklist service and returns its
        // code. The selected lists and dates are passed exactly as the caller formatted them, with
        // dFormat describing the date format.
        try {

            if (log.isTraceEnabled()) {
                StringBuffer traceStatement = new StringBuffer();
                traceStatement.append("In makeAssignment():assignmentAction:").append(action).append(" with parameters:- ");
                traceStatement.append("[selectedWIs:").append(selectedWIs).append("],");
                traceStatement.append("[selectedWINames:").append(selectedWINames).append("],");
                traceStatement.append("[selectedUsersTo:").append(selectedUsersTo).append("],");
                traceStatement.append("[selectedTaskOwners:").append(selectedTaskOwners).append("],");
                traceStatement.append("[assignedby:").append(assignedby).append("],");
                traceStatement.append("[completedbefore:").append(completedbefore).append("],");
                traceStatement.append("[dFormat:").append(dFormat).append("]");
                log.trace(traceStatement.toString());

            }

            String retCode =
                ((WLService) m_soapService).makeAssignment(
                    m_sessionID,
                    action,
                    selectedWIs,
                    selectedWINames,
                    selectedUsersTo,
                    selectedTaskOwners,
                    assignedby,
                    completedbefore,
                    dFormat);
            log.debug("makeAssignment: return code=" + retCode);
            return retCode;
        } catch (WLServiceException e) {
            log.error("Error occurred in makeAssignment: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in makeAssignment: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }
    }

    /**
     * Maps the engine's status text to the PROC_INST_ST_* codes, ignoring case; text that matches
     * none leaves PROC_INST_ST_ERROR. A fault whose message is "Internal error" is read as a
     * missing instance and returns PROC_INST_ST_NOT_FOUND. This is the only method that can return
     * PROC_INST_ST_RESUMED.
     */
    public int getStatus(String procInstID) throws Exception {
        int statusInt = PROC_INST_ST_ERROR;
        String statusText = "";
        try {
            log.debug("In WFWebserviceManager.getStatus(procInstID):procInstID=" + procInstID);
            if ((procInstID == null) || (procInstID.equals(""))) {
                throw new WorkflowException("Invalid Process Instance ID.");
            }

            statusText = ((PMService) m_soapService).getStatus(m_sessionID, procInstID);
            if (statusText.equalsIgnoreCase("Process Created")) {
                statusInt = PROC_INST_ST_CREATED;
            }

            if (statusText.equalsIgnoreCase("Process Running")) {
                statusInt = PROC_INST_ST_RUNNING;
            }

            if (statusText.equalsIgnoreCase("Process Completed")) {
                statusInt = PROC_INST_ST_COMPLETED;
            }

            if (statusText.equalsIgnoreCase("Process Suspended")) {
                statusInt = PROC_INST_ST_SUSPENDED;
            }

            if (statusText.equalsIgnoreCase("Process Terminated")) {
                statusInt = PROC_INST_ST_TERMINATED;
            }

            if (statusText.equalsIgnoreCase("Process Resumed")) {
                statusInt = PROC_INST_ST_RESUMED;
            }

        } catch (PMServiceException e) {

            if (e.getMessage().equalsIgnoreCase("Internal error")) {
                log.info("Process instance not found: " + procInstID);
                statusInt = PROC_INST_ST_NOT_FOUND;
            } else {
                log.error("Error occurred in getStatus: " + e.getMessage(), e);
                throw new WorkflowException(e.getMessage());
            }
        } catch (Exception ex) {
            log.error("Error occurred in getStatus: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }

        return statusInt;
    }

    /**
     * Like getStatus, but reads the numeric status code "0" to "4" and sorts faults by error ID.
     * "200" means not found and returns PROC_INST_ST_NOT_FOUND. "102", logged as a connection
     * failure, wraps the whole exception rather than only its message.
     */
    public int getStatusCode(String procInstID) throws Exception {
        int statusInt = PROC_INST_ST_ERROR;
        String statusText = "";
        try {
            if (log.isDebugEnabled()) {
                log.debug("PM Session ID" + m_sessionID);
                log.debug("In WFWebserviceManager.getStatus(procInstID):procInstID=" + procInstID);
            }
            if ((procInstID == null) || (procInstID.equals(""))) {
                throw new WorkflowException("Invalid Process Instance ID.");
            }

            statusText = ((PMService) m_soapService).getStatusCode(m_sessionID, procInstID);
            if (statusText.equalsIgnoreCase("0")) {
                statusInt = PROC_INST_ST_CREATED;
            }

            if (statusText.equalsIgnoreCase("1")) {
                statusInt = PROC_INST_ST_RUNNING;
            }

            if (statusText.equalsIgnoreCase("2")) {
                statusInt = PROC_INST_ST_COMPLETED;
            }

            if (statusText.equalsIgnoreCase("3")) {
                statusInt = PROC_INST_ST_SUSPENDED;
            }

            if (statusText.equalsIgnoreCase("4")) {
                statusInt = PROC_INST_ST_TERMINATED;
            }

        } catch (PMServiceException e) {

            if (e.getErrorID().equalsIgnoreCase("200")) {
                log.info("Process instance not found: " + procInstID);
                statusInt = PROC_INST_ST_NOT_FOUND;
            } else if (e.getErrorID().equalsIgnoreCase("102")) {
                log.info("cannot connect to Workflow ");
                throw new WorkflowException(e);
            } else {
                log.info("Error occurred in getStatus: " + e.getMessage(), e);
                throw new WorkflowException(e.getMessage());
            }
        } catch (Exception ex) {
            log.error("Error occurred in getStatus: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }

        return statusInt;
    }

    /**
     * Returns every variable of the work item, with no name filter.
     */
    public Properties getVariables(String workItemID) throws Exception {
        return getVariables(workItemID, null);
    }

    /**
     * Parses the attribute string "name,type,value;name,type,value" from the worklist service,
     * dropping the type. Only names starting with filter are kept, or all names when filter is
     * null. Example: "a1,0,x;b1,3,7" with filter "a" gives {a1=x}. A missing token throws
     * NoSuchElementException, which ends up as WorkflowException.
     */
    public Properties getVariables(String workItemID, String filter) throws Exception {
        try {
            log.debug("In getWorkitemData():workItemID=" + workItemID);
            Properties attrs = new Properties();

            String attrString = ((WLService) m_soapService).getProcessAttributes(m_sessionID, workItemID);
            StringTokenizer tokens = new StringTokenizer(attrString, ";", false);
            while (tokens.hasMoreTokens()) {
                String attr = tokens.nextToken();
                StringTokenizer attrTokens = new StringTokenizer(attr, ",", false);
                while (attrTokens.hasMoreTokens()) {
                    String name = attrTokens.nextToken();
                    // skip the attribute type
                    attrTokens.nextToken();
                    String value = attrTokens.nextToken();
                    if ((filter == null) || (name.startsWith(filter))) {
                        attrs.put(name, value);
                    }
                }
            }

            return attrs;
        } catch (WLServiceException e) {
            log.error("Error occurred in getVariables: " + e.getMessage(), e);
            throw new WorkflowException(e.getMessage());
        } catch (Exception ex) {
            log.error("Error occurred in getVariables: " + ex.getMessage(), ex);
            throw new WorkflowException(ex);
        }

    }

    /**
     * Returns null both when the variable is absent and when reading the variables fails; the
     * failure is only logged.
     */
    public String getValue(String workItemID, String variable) {
        try {
            Properties props = getVariables(workItemID);
            return props.getProperty(variable);
        } catch (Exception ex) {
            log.error("Error occurred in getValue: " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Splits a comma-separated variable value into a Vector, so "r1,r2" gives [r1, r2]. For a
     * missing variable the tokenizer fails on the null value; the exception is caught and logged,
     * leaving an empty Vector.
     */
    public Vector getAclVariables(String workItemID, String varName) {
        Vector v = new Vector();
        try {
            String s, value = getValue(workItemID, varName);
            StringTokenizer st = new StringTokenizer(value, ",", false);
            while (st.hasMoreTokens()) {
                s = st.nextToken();
                v.addElement(s);
            }
        } catch (Exception e) {
            log.error("Error occurred in getAclVariables: " + e.getMessage(), e);
        }

        return v;
    }

    /**
     * Same splitting for a value the caller already holds; a null value yields an empty Vector
     * after logging.
     */
    public Vector getAclVariables(String value) {
        Vector v = new Vector();
        try {
            String s;
            StringTokenizer st = new StringTokenizer(value, ",", false);
            while (st.hasMoreTokens()) {
                s = st.nextToken();
                v.addElement(s);
            }
        } catch (Exception e) {
            log.error("Error occurred in getAclVariables: " + e.getMessage(), e);
        }

        return v;
    }

    /**
     * Turns paramString into engine Parameter objects. Util.getArgs splits it into arguments,
     * Util.getArgName and getArgValue separate each name from its value, and Util.unescapeArg
     * unescapes both. When getArgs yields no arguments, the array is empty.
     */
    private Parameter[] getParameters(String paramString) throws Exception {
        Vector paramArgs = Util.getArgs(paramString);
        int n = paramArgs.size();

        if (n >= 0) {
            com.ejbtech.processengine.Parameter[] params = new com.ejbtech.processengine.Parameter[n];

            for (int i = 0; i < n; i++) {
                String name = Util.getArgName((String) paramArgs.get(i));
                String value = Util.getArgValue((String) paramArgs.get(i));
                com.ejbtech.processengine.Parameter param = new com.ejbtech.processengine.Parameter();

                name = Util.unescapeArg(name);
                param.setName(name);
                value = Util.unescapeArg(value);
                param.setValue(value);
                params[i] = param;
            }

            return params;
        }

        return null;
    }

    /**
     * Formats an epoch-millisecond time stamp through formatDate.
     */
    private static String convertLongToDate(long ts) {
        return formatDate(ts);
    }

    /**
     * Null or empty text gives "". Other text must be a number of milliseconds, or
     * NumberFormatException is thrown.
     */
    private static String convertLongStrToDate(String ts) {
        if ((ts == null) || (ts.equals(""))) {
            return "";
        } else {
            return formatDate(Long.parseLong(ts));
        }
    }

    // Formats the time stamp as a medium date/time string in local time
    private static String formatDate(long ts) {
        // Zero and negative values count as unset, so 0 prints as "" rather than as the epoch
        // date.
        if (ts <= 0) {
            // date not specified
            return "";
        }

        // DateFormat keeps mutable state, so a fresh instance per call avoids sharing one between
        // threads; output follows the JVM's default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(ts));
    }

    /**
     * Looks a definition ID up by name in the shared cache, reloading the cache once on a miss.
     * Returns null if the name is still unknown after the reload.
     */
    public String getProcessDefinitionID(String procDefName) throws Exception {
        String processDefinitionId = null;

        Map<String, Map<String, Object>> processDefinitions = getProcessDefinitions();

        Map<String, Object> processDefinition = processDefinitions.get(procDefName);

        // If null try resetting the cache once. Most likely that cache is out of date and will contain
        // process definition after reset
        if (processDefinition == null) {
            log.debug("Resetting process definition cache");
            processDefinitions = getProcessDefinitions(true);
            processDefinition = processDefinitions.get(procDefName);
        }

        if (processDefinition != null) {
            // String.valueOf yields the text "null" if the entry lacks proc_def_id.
            processDefinitionId = String.valueOf(processDefinition.get("proc_def_id"));
            log.debug("Found Process Defintion ID:" + processDefinitionId + ", for: " + procDefName);
        }

        return processDefinitionId;
    }

    /**
     * Times 1000 getStatusCode calls with a null ID. Each throws WorkflowException at the ID
     * check, before any remote call, and is ignored, so the printed difference measures that local
     * path only. CommonDB is constructed first; the constructor of this class then builds the stub
     * and logs in.
     */
    public static void main(String[] arg) {
        try {
            new CommonDB();
            WFWebserviceManager wfPMObj = new WFWebserviceManager(PM_SESSION);
            long time = System.currentTimeMillis();
            for (int i = 0; i < 1000; i++) {
                try {
                    wfPMObj.getStatusCode(null);
                } catch (Exception e) {
                }
            }

            long time2 = System.currentTimeMillis();
            System.out.println("Time difference" + (time2 - time));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Updates the stuck status of a request, or of a single line item of it.
     */
    public void updateStuckStatus(String requestID, String lineItemID, boolean isStuck) {
        // Sets stuck_status to 1 or 0 for a whole request or, when lineItemID is given, for that
        // one line item, then commits. Failures are logged at debug level and swallowed, so
        // callers get no sign that the update did not happen.
        try {
            CommonDB db = CommonDB.getDB();
            String sql = null;
            int stuckStatus = 0;
            if (isStuck) {
                stuckStatus = 1;
            } else {
                stuckStatus = 0;
            }

            log.debug("requestID in updateStuckStatus " + requestID + " and itemID in updateStuckStatus " + lineItemID);
            List<Object> subs;
            if (lineItemID != null) {
                subs = Arrays.asList(new Object[]{stuckStatus, requestID, lineItemID});
                sql = "update usm_subscription_detail set stuck_status=? where request_ID=? and id =?";
            } else {
                subs = Arrays.asList(new Object[]{stuckStatus, requestID});
                sql = "update usm_subscription_detail set stuck_status=? where request_ID=?";
            }

            // The values list follows the order of the placeholders: status, request ID, then line
            // item ID when present.
            db.executeUpdate(sql, subs);
            db.commit();
        } catch (Exception e) {
            log.debug("Exception in updating stuck status:" + e.getMessage());
        }

    }

    /**
     * Creates or updates a workflow actor. If getActor succeeds, the actor exists and is updated
     * in place. A fault with error ID "203" is taken to mean the actor is absent, and the XML is
     * sent through putActors. Any other fault is rethrown, and remote errors from the update
     * itself propagate unwrapped.
     */
    public void updateActor(String actorXML, String actorName) throws PMServiceException, RemoteException {
        PMService pmService = (PMService) m_soapService;
        boolean actorExists = false;
        try {
            pmService.getActor(m_sessionID, actorName);
            actorExists = true;
        } catch (PMServiceException e) {
            if (!e.getErrorID().equals("203")) {
                log.error("Exception while updating actor:" + actorName);
                throw e;
            }
        }

        if (actorExists) {
            pmService.updateActor(m_sessionID, actorXML, actorName);
        } else {
            pmService.putActors(m_sessionID, actorXML);
        }

        log.info("Workflow actor updated:" + actorName);
    }

    /**
     * Same alert building as logWFFailedActionAlert, including the "name:value" entries joined by
     * "!" from m_propVar when inputParams is empty. The alert is logged with empty domain and user
     * fields. The private retry helper calls it with INFORMATIONAL severity.
     */
    public static String logWFActionAlert(
        String alertSeverity,
        String alertType,
        String alertMessage,
        String procDefName,
        String actionID,
        String transID,
        String inputParams,
        Properties eventProps,
        Properties m_propVar) {

        String source = procDefName;
        String otherInfo1 = actionID;
        String otherInfo2 = transID;
        String otherInfo3 = "";
        String finalValue;
        String name; //This stores the name of the parameter

        if ((inputParams != null) && (inputParams.length() > 0)) {
            otherInfo3 = inputParams;
        } else {
            if (!m_propVar.isEmpty()) {
                if (inputParams == null) {
                    inputParams = "";
                }
                Iterator<?> iter = m_propVar.keySet().iterator();
                while (iter.hasNext()) {
                    name = (String) iter.next();
                    inputParams += (name + ":");
                    String value = m_propVar.getProperty(name);

                    // Replace all the tokens in the value
                    finalValue = RuleActionParameterHelper.replaceTokens(value, eventProps);
                    inputParams += finalValue;

                    // Add the delimiter between entries
                    if (iter.hasNext()) {
                        inputParams += "!";
                    }
                }
            }

            otherInfo3 = inputParams;
        }

        return Util.logSystemAlertMessage(
            alertMessage,
            alertType,
            source,
            Util.getHostName(),
            "",
            "",
            alertSeverity,
            otherInfo1,
            otherInfo2,
            otherInfo3);
    }

    /**
     * Instance-level counterpart of the static deleteWFFailedActionAlert; both delegate to
     * Util.deleteSystemAlert.
     */
    public void deleteWFActionAlert(String alertID) {
        Util.deleteSystemAlert(alertID);
    }

    /*
     * Parses the "name:value" arguments sent from the request web service into a map */
    public static HashMap parseRequestMessageAttributes(String otherInfo1) {
        // Reads the arguments RequestID, OfferingID, GroupID and RequestItemID or ItemID into
        // requestID, offeringID, groupID and itemID; requestID is the key
        // logWFActionAlert(HashMap, int) reads. Each argument is split at every ":" and only the
        // second part is kept, so "RequestID:42" gives requestID=42, but a value containing ":" is
        // cut there. Unrecognised names are ignored.
        HashMap attributes = new HashMap();
        Vector argsVec = Util.getArgs(otherInfo1);
        for (int i = 0; i < argsVec.size(); i++) {
            String argsValue = argsVec.elementAt(i).toString();
            String[] temp = argsValue.split(":");
            // A recognised name with no ":" has no second part, and indexing it throws
            // ArrayIndexOutOfBoundsException out of this method.
            if (temp[0].equals("RequestID")) {
                attributes.put("requestID", temp[1]);
            }

            if (temp[0].equals("OfferingID")) {
                attributes.put("offeringID", temp[1]);
            }

            if (temp[0].equals("GroupID")) {
                attributes.put("groupID", temp[1]);
            }

            if (temp[0].equals("RequestItemID") || temp[0].equals("ItemID")) {
                attributes.put("itemID", temp[1]);
            }

        }

        return attributes;
    }

    /**
     * Maps each declared field value of WorkflowErrorConstants to the field's name, so the batch
     * suspend and terminate methods can look up a returned error ID and get a constant name. If
     * the class cannot be loaded, the map is empty.
     */
    public static HashMap getWorkflowErrorConstants() {

        HashMap errorConstants = new HashMap();

        try {
            Class cl =  Class.forName("com.ca.usm.workflow.WorkflowErrorConstants");
            Field[] f = cl.getDeclaredFields();
            for (int i = 0; i < f.length; i++) {
                // Field.get ignores its argument for static fields, so passing the Class object
                // works for those. A field that cannot be read, such as a private or instance
                // field, throws and stops the loop, and the map keeps the entries read so far.
                errorConstants.put(f[i].get(cl), f[i].getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorConstants;
    }
}
