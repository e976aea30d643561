/*
 * Builds, checks and sends request notification emails, and records each send attempt as an event.
 * getRequestData and getMailData fill a string map whose keys sendRequestEmail later reads.
 * getFromConfiguration supplies a missing sender, postValidate passes each recipient list through
 * emailValidate, and getEmailMessage renders the request as the HTML body. emailValidate turns
 * user ids, addresses, groups and "last, first" contact names into addresses. getRequestEmail
 * separately loads the request email settings and expands $Table.property$ placeholders through
 * parseString. The state shared between calls is the static server URL set by Initialize, plus the
 * time zone and date format that getSPTimeZone caches on each instance.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.AccountManager.SendException;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.events.EventManager;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class EmailRequest {

    //Variables and constants
    private static final Log log = LogFactory.getLog(EmailRequest.class);

    /**
     * Static, so every instance shares it; Initialize overwrites it on each call, and in this
     * class it is only logged.
     */
    private static String m_url = null;

    /**
     * Both fields stay null until getSPTimeZone loads them; while either is still null, every
     * later call tries the lookup again.
     */
    private String m_dtFormat = null;
    private java.util.TimeZone m_sTz = null; //Service providers time zone

    //Constants for Request Email Event
    public static final String EMAIL_REQUEST_ID = "request_id";
    public static final String EMAIL_REQUEST_NAME = "request_name";
    public static final String EMAIL_FROM_ADDRESS = "email_option_1_from_address";
    public static final String EMAIL_FROM_NAME = "email_option_1_from_name";
    public static final String EMAIL_FROM_USER_ID = "emailFromUserID";
    public static final String EMAIL_TO = "email_option_2_to";
    public static final String EMAIL_BCC = "email_option_4_bcc";
    public static final String EMAIL_CC = "email_option_3_cc";
    public static final String EMAIL_SUBJECT = "email_option_6_msg";
    public static final String EMAIL_MESSAGE = "email_option_5_body";
    public static final String EMAIL_MIME_TYPE = "mime_type";
    public static final String EIAM_GROUP_SEARCH = "eiamGroupSearch";
    public static final String SNAPSHOT = "snapshot";

    /**
     * Detail names attached to the event posted by sendRequestEmail. FROM_USER_ID, MESSAGE,
     * MIME_TYPE and GROUP_SEARCH hold the same strings as the matching map-key constants above.
     */
    public static final String REQUEST_ID = "RequestID";
    public static final String REQUEST_NAME = "RequestName";
    public static final String FROM_ADDRESS = "EmailFromAddress";
    public static final String FROM_USER_ID = "emailFromUserID";
    public static final String FROM_NAME = "EmailFromName";
    public static final String TO = "EmailToAddress";
    public static final String BCC = "EmailBccAddress";
    public static final String CC = "EmailCCAdress";
    public static final String SUBJECT = "EmailSubject";
    public static final String MESSAGE = "email_option_5_body";
    public static final String MIME_TYPE = "mime_type";
    public static final String GROUP_SEARCH = "eiamGroupSearch";
    public static final String INCLUDE_SNAPSHOT = "IncludeRequestSnapshot";
    public static final String ERROR_DESCRIPTION = "ErrorDescription";
    public static final String INVALID_ADDRESS = "InvalidAddress";
    public static final String STATUS = "Status";
    public static final String STRING = "String";
    public static final String INTEGER = "Integer";

    /**
     * Read once, when the class is initialised; fixImagePath appends it to the server base URL.
     */
    static String contextPath = Util.getContextPath();

    /*
    * Loads the service provider time zone and the server URL
    */
    private boolean Initialize() {
        // Returns false only when the server URL lookup throws. Errors in getSPTimeZone are logged
        // inside it and do not fail initialization.
        log.trace("Initializing EmailRequest plugin... ");
        getSPTimeZone();
        try {
            EmailRequest.m_url = Util.getServerURL();
            log.debug("URL=" + EmailRequest.m_url);

        } catch (Exception e) {
            log.error("Error Getting URL parameters from icSystemInstall: ", e);
            return false;
        }
        return true;
    }

    public void Uninitialize() {
    }

    /**
     * Takes the time zone from the active user with id "spadmin" and the date format from the
     * service provider tenant. The short day-month pattern is mapped to a zero-padded one with
     * time, e.g. "d-M-yyyy" becomes "dd-MM-yyyy HH:mm:ss". A null or unrecognised format becomes
     * "MM/dd/yyyy HH:mm:ss".
     */
    private void getSPTimeZone() {
        try {
            // The lookup runs only while a field is missing. If it throws after the time zone is
            // set, the format stays null, and the next call repeats the whole lookup.
            if (this.m_sTz == null || this.m_dtFormat == null) {
                com.ca.usm.common.Tenant spObj = com.ca.usm.billing.BillingManager.getServiceProvider();
                String userID = "spadmin";
                this.m_sTz = com.ca.usm.domain.user.service.ContactHelper.getActiveUser(userID).getTimeZone();

                this.m_dtFormat = spObj.getDateFormat();
                if (this.m_dtFormat == null) {
                    this.m_dtFormat = "MM/dd/yyyy HH:mm:ss";
                }
                if (EmailRequest.this.m_dtFormat.equals("M/d/yyyy")) {
                    this.m_dtFormat = "MM/dd/yyyy HH:mm:ss";
                } else if (EmailRequest.this.m_dtFormat.equals("M-d-yyyy")) {
                    this.m_dtFormat = "MM-dd-yyyy HH:mm:ss";
                } else if (EmailRequest.this.m_dtFormat.equals("d/M/yyyy")) {
                    this.m_dtFormat = "dd/MM/yyyy HH:mm:ss";
                } else if (EmailRequest.this.m_dtFormat.equals("d-M-yyyy")) {
                    this.m_dtFormat = "dd-MM-yyyy HH:mm:ss";
                } else if (EmailRequest.this.m_dtFormat.equals("yyyy/M/d")) {
                    this.m_dtFormat = "yyyy/MM/dd HH:mm:ss";
                } else if (EmailRequest.this.m_dtFormat.equals("yyyy-M-d")) {
                    this.m_dtFormat = "yyyy-MM-dd HH:mm:ss";
                } else {
                    this.m_dtFormat = "MM/dd/yyyy HH:mm:ss";
                }
            }
        } catch (Exception e) {
            log.error("Error Getting timezone and date format", e);
        }
    }

    /**
     * Tokenizes with the delimiters returned as tokens, so a placeholder is the token between two
     * delimiters. With delim "$", "Ticket $Request.name$ done" gives "Ticket ", "$",
     * "Request.name", "$", " done". The middle token is replaced by the name property of the
     * "Request" entry in tableObjIDs, and both delimiters are dropped.
     */
    private String parseString(String delim, String stringToParse, Properties tableObjIDs) {

        StringTokenizer st = new StringTokenizer(stringToParse, delim, true);
        String newString = "";

        // Makes sure the time zone and format are loaded before any date value is formatted below.
        getSPTimeZone();

        try {
            while (st.hasMoreElements()) {
                String tblName;
                String propName;
                String value = st.nextToken();
                // An opening delimiter: the next token is the placeholder text, and the token
                // after that is taken to be the closing delimiter.
                if (value.equals(delim)) {
                    value = st.nextToken();
                    int index = value.indexOf(".");
                    // index > 0 needs a non-empty table name before the dot. Text such as "$x$" or
                    // "$.name$" is copied without its delimiters, e.g. "x".
                    if (index > 0) {
                        tblName = value.substring(0, index);
                        propName = value.substring(index + 1);
                        log.debug("tblName=" + tblName);
                        log.debug("propName=" + propName);
                        //Get table object from hashtable
                        Object propValue = null;
                        // Properties lookup is case-sensitive, while the priority and status
                        // checks below ignore case. "$request.status$" finds no object here, yet
                        // still goes through ParseXML with a null value.
                        IDataObject obj = (IDataObject) tableObjIDs.get(tblName);
                        log.debug("obj=" + obj);
                        if (obj != null) {
                            propValue = obj.get(propName);
                        }
                        log.debug("propValue=" + propValue);
                        //if the property is request and priority then calling prase the xml to get their Names.
                        if( (tblName.equalsIgnoreCase("Request")) && (propName.equalsIgnoreCase("priority")) )
                        {
                          ParseXML prase = new ParseXML();
                          propValue = prase.getReqValue("priority", propValue );
                        }
                        //if the property is request and status then calling prase the xml to get their Names.
                        if( (tblName.equalsIgnoreCase("Request")) && (propName.equalsIgnoreCase("status")) )
                        {
                           ParseXML prase = new ParseXML();
                           propValue = prase.getReqValue("status", propValue );
                        }

                        //check to see if we need to format the date if its a date
                        if (propValue != null && propValue instanceof Date) {

                            CADate dt = CADate.convert((Date) propValue);
                            dt.setTimeZone(this.m_sTz);
                            propValue = dt.toString(this.m_dtFormat);
                        }

                        // A missing table or a null property leaves the placeholder text in place
                        // without its delimiters, e.g. "Request.name".
                        newString = newString + ((propValue == null) ? value : propValue);

                    } else {
                        newString = newString + value;
                    }
                    //for the token set after "$"
                    value = st.nextToken();
                } else {
                    newString = newString + value;
                }
            }
        } catch (NoSuchElementException ignore) {
            log.error("There is a mismatch in the deliminators " +
                    " specified in the subject", ignore);
        } catch (Exception ex) {
            log.error("EMAILREQEX0011", ex);
        }
        return newString;


    }

    /**
     * Collects the mail server host and the request email settings into a Hashtable: host_name,
     * from, from_name, to, cc, bcc, msg and subject. Settings come from the catalog business unit
     * of the logged-in user's tenant. Every failure inside the try is only logged at debug level,
     * and the table is returned with the keys stored so far. Hashtable rejects null values, so a
     * null setting also ends filling at that point.
     */
    public Object getRequestEmail(Request reqObj, com.ca.usm.user.LoggedInUser loggedInUsrObj) throws SendException {

        com.ca.usm.billing.BillingConfig bc = new com.ca.usm.billing.BillingConfig();
        Hashtable<String, String> requestConfig = new Hashtable<String, String>();
        String frCtgQry = "select name , value from usm_configuration where group_name = 'request'";
        IDataSource db = null;
        // This runs outside the try, so any exception from it reaches the caller instead of the
        // debug logging.
        String loggedInUserCatalogBU = BillingConfig.getCatalogBusinessUnit(loggedInUsrObj.getLoggedInTenant(), true);
        try {
            db = com.ca.usm.billing.BillingManager.getBillingDB(loggedInUserCatalogBU);
            db.executeQuery(frCtgQry);
            String host = com.ca.usm.common.Configuration.getConfigurationValue("mailserver", "host_name");
            if (com.ca.usm.util.Util.isEmpty(host)) {
                // A missing host is turned into UnknownHostException so that it reaches its own
                // catch branch below and leaves the table empty.
                throw new java.net.UnknownHostException("No mail server is configured");
            }
            requestConfig.put("host_name", host);

            com.ca.usm.billing.BillingConfigObject bcObj =
                    bc.getBillingConfigObject(loggedInUserCatalogBU, "request", "email_option_1_from_address");
            String from = bcObj.getValue();
            // The sentinel "SERVICE_PROVIDER" means the sender is the service provider tenant's
            // email. from_name is set as "first,last" only when both contact names are non-null.
            if (from.equalsIgnoreCase("SERVICE_PROVIDER")) {
                com.ca.usm.common.Tenant spObj = null;
                try {
                    spObj = com.ca.usm.domain.tenant.service.TenantHelper.getServiceProvider();
                    from = spObj.getEmail();
                    // The inner catch swallows this SendException as well. It is the length check
                    // after the if/else that then ends processing, through the outer SendException
                    // branch.
                    if (from.length() <= 0) {
                        throw new SendException("\n From email address is null... cannot send notification...");
                    }
                    spObj.getContactFirstName();
                    spObj.getContactLastName();
                    requestConfig.put("from", from);
                    if (spObj.getContactFirstName() != null &&
                            spObj.getContactLastName() != null) {
                        requestConfig.put("from_name", spObj.getContactFirstName() + "," + spObj.getContactLastName());
                    }
                } //end of try
                catch (Exception ignore) {
                    log.error("Email0000 Tenant Exception", ignore);
                }//end of catch
            }//end of if
            else {
                requestConfig.put("from", from);
            }//end of else

            if (from.length() <= 0) {
                throw new SendException("From email address is null... cannot send notification...");
            }
            bcObj =
                    bc.getBillingConfigObject(loggedInUserCatalogBU, "request", "email_option_2_to");
            String to = bcObj.getValue();
            requestConfig.put("to", to);

            //Get the CC address
            bcObj =
                    bc.getBillingConfigObject(loggedInUserCatalogBU, "request", "email_option_3_cc");
            String cc = bcObj.getValue();
            requestConfig.put("cc", cc);

            //Get the BCC address
            bcObj =
                    bc.getBillingConfigObject(loggedInUserCatalogBU, "request", "email_option_4_bcc");
            String bcc = bcObj.getValue();
            requestConfig.put("bcc", bcc);

            //Get subject and parse it
            bcObj =
                    bc.getBillingConfigObject(loggedInUserCatalogBU, "request", "email_option_6_msg");
            // The value read from email_option_6_msg is expanded and stored under key "msg". The
            // value from email_option_5_body is stored under key "subject" further down.
            String msg = bcObj.getValue();
            Properties tableObjIDs = new Properties();
            // "Request" is the only table registered, so placeholders in these settings can only
            // read properties of the request, e.g. $Request.name$.
            tableObjIDs.put("Request", reqObj);
            msg = parseString("$", msg, tableObjIDs);
            requestConfig.put("msg", msg);

            //Cleanup
            tableObjIDs = null;

            //Get body and parse it
            bcObj =
                    bc.getBillingConfigObject(loggedInUserCatalogBU, "request", "email_option_5_body");
            String subject = bcObj.getValue();
            tableObjIDs = new Properties();
            tableObjIDs.put("Request", reqObj);
            subject = parseString("$", subject, tableObjIDs);
            requestConfig.put("subject", subject);


        }
        catch (SendException ex) {
            log.debug("From eamil address is not Configured properly: " + ex.getMessage());

        } catch (java.net.UnknownHostException ex) {
            log.debug("Mail server is not Configured properly: " + ex.getMessage());

        } catch (Exception ex) {
            log.debug("" + ex);
        }
        return requestConfig;

    }

    /**
     * Sends the request email described by the given map and posts the email send event.
     *
     * @param reqMap
     */

    public void sendRequestEmail(Map<String, String> reqMap)
            throws javax.mail.internet.AddressException, IOException,
            MessagingException, SendFailedException, Exception {

        // Initialize runs on every call, refreshing the static server URL and the time zone cache.
        // If it fails, no event is posted.
        if (!Initialize()) {
            throw new Exception("EmailRequest configuration not initialized");
        }
        // One event is built before sending and posted once on each path. On success it gets
        // Status "0"; on a failure it gets Status "1" plus an ErrorDescription.
        EventManager evtMgr = EventManager.getEventManager();
        String emailCC = null;
        //Create the event
        com.ca.usm.events.EventObject evtObj =
                new com.ca.usm.events.EventObject(com.ca.usm.util.Util.getRequestUserID(),
                        reqMap.get("domain"),
                        "LOGICAL",
                        null,
                        "CAT_REQ_EMAIL_CREATE",
                        "OBJECT_CREATED",
                        "LOGICAL",
                        "LOGICAL: OBJECT_CREATED for Email Send Event",
                        reqMap.get("request_id"));
        evtObj.addDetailForce(this.FROM_ADDRESS, this.STRING, null, reqMap.get("email_option_1_from_address"));
        evtObj.addDetailForce(this.FROM_NAME, this.STRING, null, reqMap.get("email_option_1_from_name"));
        evtObj.addDetailForce(this.FROM_USER_ID, this.STRING, null, reqMap.get("emailFromUserID"));
        evtObj.addDetailForce(this.TO, this.STRING, null, replacecolon(reqMap.get("email_option_2_to")));
        // The map must hold the cc key, or this throws NullPointerException. A leading ';' is
        // removed only from the CC value recorded in the event.
        if ((reqMap.get("email_option_3_cc")).startsWith(";")) {
            emailCC = reqMap.get("email_option_3_cc").substring(1);
        } else {
            emailCC = reqMap.get("email_option_3_cc");
        }
        evtObj.addDetailForce(this.CC, this.STRING, null, replacecolon(emailCC));
        evtObj.addDetailForce(this.BCC, this.STRING, null, replacecolon(reqMap.get("email_option_4_bcc")));
        evtObj.addDetailForce(this.SUBJECT, this.STRING, null, reqMap.get("email_option_6_msg"));
        evtObj.addDetailForce(this.REQUEST_ID, this.STRING, null, reqMap.get("request_id"));
        evtObj.addDetailForce(this.INCLUDE_SNAPSHOT, this.STRING, null, reqMap.get("snapshot"));
        // The map must hold an "emailMessage" value; a missing one throws NullPointerException
        // before anything is sent.
        evtObj.addDetailForce("emailMessage", this.STRING, null, reqMap.get("emailMessage").toString());
        // request_name takes precedence over name; if neither key is present, the event records an
        // empty name.
        String requestName = "";
        if (reqMap.containsKey("request_name")) {
            requestName = reqMap.get("request_name");
        } else if (reqMap.containsKey("name")) {
            requestName = reqMap.get("name");
        }
        evtObj.addDetailForce(this.REQUEST_NAME, this.STRING, null, requestName);

        String msgFrom = reqMap.get("email_option_1_from_address");
        String msgFromName = reqMap.get("email_option_1_from_name");
        // The subject is taken from the email_option_6_msg entry and the body from
        // email_option_5_body.
        String msgSubject = reqMap.get("email_option_6_msg");
        String msgBody = reqMap.get("email_option_5_body");

        // Each recipient list is split on ';' by Util.stringToList and converted to an array for
        // the builder.
        java.util.Collection<?> list = com.ca.usm.util.Util.stringToList(reqMap.get("email_option_2_to"), ';');
        String[] msgTo = list.toArray(new String[list.size()]);

        //Get the CC address
        list = com.ca.usm.util.Util.stringToList(reqMap.get("email_option_3_cc"), ';');
        String[] msgCc = list.toArray(new String[list.size()]);

        //Get the BCC address
        list = com.ca.usm.util.Util.stringToList(reqMap.get("email_option_4_bcc"), ';');
        String[] msgBcc = list.toArray(new String[list.size()]);



        com.ca.usm.util.mail.EmailMessage em = new com.ca.usm.util.mail.EmailMessage.Builder()
                .from(msgFrom, msgFromName).to(msgTo).cc(msgCc).bcc(msgBcc).subject(msgSubject).body(msgBody).build();

        try {

            com.ca.usm.util.mail.EmailSender m_mail = com.ca.usm.util.mail.EmailSender.getInstance();

            m_mail.sendEmail(em);

        } catch (SendFailedException se) {
            log.error("SendFailedException " + se.getMessage());
            StringBuffer invalidEmails = new StringBuffer();
            if (se.getInvalidAddresses() != null) {
                for (int i = 0; i < se.getInvalidAddresses().length; i++) {
                    invalidEmails.append(se.getInvalidAddresses()[i].toString());
                    invalidEmails.append(",");
                }
            }
            if (invalidEmails.lastIndexOf(",") != -1) {
                invalidEmails.deleteCharAt(invalidEmails.lastIndexOf(","));
            }
            //add invalidEmails event detail to the request
            evtObj.addDetailForce(this.INVALID_ADDRESS, this.STRING, null, invalidEmails.toString());
            evtObj.addDetailForce(this.ERROR_DESCRIPTION, this.STRING, null, se.getMessage());
            evtObj.addDetailForce(this.STATUS, this.INTEGER, null, "1");
            evtMgr.postEvent(evtObj);
            // The new exception carries only the message, not the cause or the invalid address
            // list; the event keeps that list.
            throw new SendFailedException(se.getMessage());
        } catch (IOException ie) {
            log.error("IO Exception " + ie);
            evtObj.addDetailForce(this.ERROR_DESCRIPTION, this.STRING, null, ie.getMessage());
            evtObj.addDetailForce(this.STATUS, this.INTEGER, null, "1");
            evtMgr.postEvent(evtObj);
            throw new IOException(ie.getMessage());
        } catch (javax.mail.internet.AddressException ae) {
            log.error("Address Exception " + ae);
            evtObj.addDetailForce(this.ERROR_DESCRIPTION, this.STRING, null, ae.getMessage());
            evtObj.addDetailForce(this.STATUS, this.INTEGER, null, "1");
            evtMgr.postEvent(evtObj);
            throw new javax.mail.internet.AddressException(ae.getMessage());
        } catch (MessagingException me) {
            log.error("Messaging Exception " + me.getMessage());
            evtObj.addDetailForce(this.ERROR_DESCRIPTION, this.STRING, null, me.getMessage());
            evtObj.addDetailForce(this.STATUS, this.INTEGER, null, "1");
            evtMgr.postEvent(evtObj);
            throw new MessagingException(me.getMessage());
        } catch (Exception ex) {
            log.error("Exception " + ex.getMessage());
            evtObj.addDetailForce(this.ERROR_DESCRIPTION, this.STRING, null, ex.getMessage());
            evtObj.addDetailForce(this.STATUS, this.INTEGER, null, "1");
            evtMgr.postEvent(evtObj);
            throw new Exception();
        }

        // Reached only after sendEmail returns normally.
        evtObj.addDetailForce(this.STATUS, this.INTEGER, null, "0");
        evtMgr.postEvent(evtObj);
    }

    public static boolean checkEmail(String email) throws Exception {

        boolean ret = true;
        Pattern emailPattern = Pattern.compile("^.+@[^\\.].*\\.[a-zA-Z]{2,}$");
        Matcher m = emailPattern.matcher(email);
        if (!m.lookingAt()) {
            ret = false;
        }
        return ret;
    }


    /**
     * Reads one request setting from the catalog business unit of the tenant found for domain. For
     * the from-address setting, the sentinel "SERVICE_PROVIDER" is replaced by the email of the
     * tenant found for domain. Any exception is logged and null is returned.
     */
    public String getFromConfiguration(String domain, String paramName) {
        try {

            com.ca.usm.common.Tenant reqBU = com.ca.usm.domain.tenant.service.TenantHelper.getTenant(domain);
            String catalogConfigBU = BillingConfig.getCatalogBusinessUnit(reqBU, true);
            BillingConfig bc = new BillingConfig();
            BillingConfigObject bcObj =
                    bc.getBillingConfigObject(catalogConfigBU, "request", paramName);
            String fromValue = bcObj.getValue();
            if (fromValue.equalsIgnoreCase("SERVICE_PROVIDER") &&
                    paramName.equalsIgnoreCase("email_option_1_from_address")) {
                com.ca.usm.common.Tenant spObj = com.ca.usm.domain.tenant.service.TenantHelper.getTenant(domain);
                return spObj.getEmail();
            }
            return fromValue;

        }
        //end of try
        catch (Exception ignore) {
            log.error("EMAILREQEX00010", ignore);
        }//end of catch
        return null;

    }


    /**
     * Resolves each ';'-separated entry to addresses, trying in this order: user id, plain
     * address, application group, global group, and contact name. The result is the addresses
     * joined by ';' without a trailing one. Unknown contact names cause an AddressException whose
     * message lists them with commas. Entries that resolve but have no address cause a
     * SendFailedException; the unknown-name check runs first. An entry whose lookup throws is
     * logged and skipped, so it is neither returned nor reported.
     */
    public static String emailValidate(String email) throws
            AddressException, SendFailedException {

        StringTokenizer tokens = new StringTokenizer(email, ";", false);
        String emailIDs = "";
        String InvalidUsers = "";
        String InvalidEmailUsers = "";
        String tempInvalidUser = "";
        String groupEmail = "";
        int eiamGrpSearch = 0;

        com.ca.usm.datasource.IDataSource db = null;

        try {
            db = com.ca.usm.billing.BillingManager.getBillingDB(com.ca.usm.billing.BillingManager.getDomain());
            while (tokens.hasMoreTokens()) {

                String attr = tokens.nextToken();
                // Only leading spaces are removed; trailing spaces stay, so "Smith " differs from
                // "Smith" in lookups that do not trim.
                attr = attr.replaceFirst("^ *", "");
                if (attr.length() > 0) {
                    try {
                        tempInvalidUser = attr;
                        // Read again for every entry. A non-numeric setting throws
                        // NumberFormatException, and the per-entry catch then skips that entry.
                        eiamGrpSearch = Integer.valueOf(com.ca.usm.common.Configuration.getConfigurationValue("userdefaults",
                                                                                                              "eiamGroupSearch")).intValue();
                        // "John Smith (jsmith)" is reduced to "jsmith". lastIndexOf("(") > 0 means
                        // an entry that starts with '(' is left as it is.
                        if ((attr.lastIndexOf("(") > 0) && (attr.lastIndexOf(")") > attr.lastIndexOf("("))) {
                            attr = attr.substring(attr.lastIndexOf("(") + 1, attr.lastIndexOf(")"));
                            attr = attr.replaceFirst("^ *", "");
                        }


                        // A known user id is resolved first. Case-sensitivity of the lookup
                        // follows the useridcasesensitive setting. A user with an empty address is
                        // reported as an invalid email user.
                        if (com.ca.usm.domain.user.service.ContactHelper.verifyUserId(attr)) {
                            com.ca.usm.user.User user = com.ca.usm.domain.user.service.ContactHelper.getUser(null,
                                    attr, true, com.ca.usm.common.Configuration.isConfigurationEnabled("userdefaults",
                                                                                                       "useridcasesensitive"));
                            if (!user.getEmail().equalsIgnoreCase("")) {
                                emailIDs = emailIDs + user.getEmail() + ";";
                                log.debug("User :" + attr + " Email :" + user.getEmail());
                            } else {
                                log.debug("Email id of the User :" + attr + " is not present");
                                InvalidEmailUsers = InvalidEmailUsers + attr + ",";
                            }
                        } else if (checkEmail(attr.trim())) {
                            emailIDs = emailIDs + attr.trim() + ";";
                        }
                        // Loop for checking whether the user name a group
                        else {
                            // For a group, a group address stored in the database is preferred;
                            // only when it is missing or empty are the members searched.
                            if (EiamAuthHelper.isAppGroupExists(attr)) {
                                groupEmail = com.ca.usm.domain.user.service.ContactHelper.getGroupMailFromDb(attr);
                                if (groupEmail != null && !groupEmail.equals("")) {
                                    emailIDs = emailIDs + groupEmail + ";";
                                } else {
                                    com.ca.eiam.SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();


                                    com.ca.eiam.SafeFilter userFilter = new com.ca.eiam.SafeFilter(0,
                                            1, "A:GroupMembership", 1, 1, attr,
                                            1);
                                    java.util.ArrayList<com.ca.eiam.SafeFilter> filtersList = new java.util.ArrayList();


                                    // The member search is capped at the eiamGroupSearch value
                                    // read for this entry.
                                    sc.setMaxSearchSize(eiamGrpSearch);
                                    filtersList.add(userFilter);

                                    // Records the length before members are added. If it has not
                                    // grown afterwards, no member had a usable address, and the
                                    // group is listed as an invalid email user.
                                    int emailIDsLength = emailIDs.length();
                                    String[] userIds = EiamAuthHelper.getAppUserIds(sc,
                                            filtersList);
                                    for (int j = 0; j < userIds.length; j++) {

                                        HashMap<?,?> userinfo = (HashMap) EiamAuthHelper.fetchUserInfo(userIds[j]);

                                        String email1 = (String) userinfo.get("email");
                                        // Each member address must be non-empty and pass
                                        // checkEmail; the others are skipped silently.
                                        if (email1 != null && email1.length() > 0 &&
                                                checkEmail(email1)) {
                                            emailIDs = emailIDs + userinfo.get("email") + ";";
                                        }
                                    }


                                    if (emailIDs.length() == emailIDsLength) {
                                        InvalidEmailUsers = InvalidEmailUsers + attr + ",";

                                    }
                                }
                            } // EiamAuthHelper.isAppGroupExists(attr)
                            else if (EiamAuthHelper.isGlobalGroupExists(attr)) {
                                groupEmail = com.ca.usm.domain.user.service.ContactHelper.getGroupMailFromDb(attr);
                                if (groupEmail != null && !groupEmail.equals("")) {
                                    emailIDs = emailIDs + groupEmail + ";";
                                } else {

                                    com.ca.eiam.SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();


                                    com.ca.eiam.SafeFilter userFilter = new com.ca.eiam.SafeFilter(0,
                                            1, "A:GroupMembership", 1, 1, attr,
                                            1);

                                    sc.setMaxSearchSize(eiamGrpSearch);


                                    java.util.ArrayList<com.ca.eiam.SafeFilter> filtersList = new java.util.ArrayList();

                                    //For an external directory the filters use the complete DN of the group

                                    if (sc.isExternalDirectory() || EiamAuthHelper.isExternalDirectoryOrIsSiteMinder(sc)) {

                                        // For an external directory, the group's full DN is looked
                                        // up by principal name, and members are matched by the
                                        // memberOf and isMemberOf attributes on that DN. Otherwise
                                        // the GroupMembership filter built above on the group name
                                        // is used.
                                        com.ca.eiam.SafeGlobalUserGroup globalGroup = new com.ca.eiam.SafeGlobalUserGroup();

                                        globalGroup.setContext(sc);

                                        globalGroup.soRetrieveByPrincipalName(attr);

                                        String completeDN = globalGroup.getLink();

                                        log.info("Complete group name  " + completeDN);
                                        com.ca.eiam.SafeFilter groupFilter = new com.ca.eiam.SafeFilter(0,
                                                1, "memberOf", 1, 1, completeDN,
                                                1);
                                        com.ca.eiam.SafeFilter groupFilterSunONE = new com.ca.eiam.SafeFilter(2,
                                                1,
                                                "isMemberOf",
                                                1, 1, completeDN,
                                                1);

                                        filtersList.add(groupFilter);
                                        filtersList.add(groupFilterSunONE);
                                    } else {
                                        filtersList.add(userFilter);
                                    }


                                    //Will search only for single group
                                    int emailIDsLength = emailIDs.length();
                                    String[] userIds = EiamAuthHelper.getGlbUserIds(sc,
                                            filtersList);
                                    for (int j = 0; j < userIds.length; j++) {

                                        HashMap<?,?> userinfo = (HashMap) EiamAuthHelper.fetchUserInfo(userIds[j]);

                                        String email1 = (String) userinfo.get("email");
                                        if (email1 != null && email1.length() > 0 && checkEmail(email1)) {
                                            emailIDs = emailIDs + userinfo.get("email") + ";";
                                        }
                                    }


                                    if (emailIDs.length() == emailIDsLength) {
                                        InvalidEmailUsers = InvalidEmailUsers + attr + ",";
                                    }
                                }
                            } else {
                                // The last case treats the entry as a contact name. "Smith, John"
                                // gives last_name 'Smith' and first_name 'John'. "Smith," and
                                // "Smith" both need first_name to be null. Spaces before the comma
                                // are kept in the last name.
                                String last_name = null;
                                String first_name = null;
                                StringBuffer query = new StringBuffer();
                                int attr_last_lenght = 0;

                                //Look up the contact by "last, first" name; quotes are doubled for the SQL literal
                                query.append("select email_address from ca_contact");
                                query.append(" where last_name = '");
                                if (attr.indexOf(",") > 0) {
                                    attr_last_lenght = attr.indexOf(",");
                                    last_name = attr.substring(0, attr_last_lenght);
                                    last_name = last_name.replaceFirst("^ *", "");
                                    first_name = attr.substring(attr.indexOf(",") + 1,
                                            attr.length());
                                    first_name = first_name.replaceFirst("^ *", "");
                                    if (first_name.length() > 0) {
                                        // Single quotes are doubled for the SQL literal, so
                                        // "O'Neil" becomes 'O''Neil'.
                                        query.append(last_name.replace("'", "''")).append("' and first_name = '")
                                                .append(first_name.replace("'", "''")).
                                                append("'");

                                    } else {
                                        query.append(last_name.replace("'", "''")).
                                                append("' and first_name is null");
                                    }
                                } else {
                                    attr_last_lenght = attr.length();
                                    last_name = attr.substring(0, attr_last_lenght);
                                    query.append(last_name.replace("'", "''")).append("' and first_name is null");
                                }

                                Iterator<?> iter = db.executeQuery(query.toString());

                                String email_address = null;
                                com.ca.usm.datasource.DBObject dbObj = null;

                                // Only the first matching row is used. A row with an empty address
                                // reports the name as an invalid email user.
                                if (iter.hasNext()) {
                                    dbObj = (com.ca.usm.datasource.DBObject) iter.next();
                                    email_address = dbObj.getString("email_address");
                                    if (email_address != null && !email_address.equalsIgnoreCase("")) {
                                        emailIDs = emailIDs + email_address + ";";
                                    } else {
                                        InvalidEmailUsers = InvalidEmailUsers + attr + ",";
                                    }
                                } else {
                                    // No matching contact: the entry as written, before any text
                                    // in parentheses was extracted, is listed as an unknown user.
                                    InvalidUsers = InvalidUsers + tempInvalidUser + ",";
                                }
                            }
                        }
                        if (EmailRequest.log.isDebugEnabled()) {
                            EmailRequest.log.debug(" Valid emailIDs   :" + emailIDs);
                            EmailRequest.log.debug(" InValid Users email List :" + InvalidEmailUsers);
                            EmailRequest.log.debug(" InValid Users List :" + InvalidUsers);
                        }
                    } catch (Exception ex) {
                        EmailRequest.log.error("Exception in UserEmail Validation" + ex);
                    }
                }

            }
            // These throws are caught by the two branches just below. Those branches rethrow with
            // the collected names as the message.
            if (InvalidUsers.length() > 0) {
                throw new AddressException();

            }

            if (InvalidEmailUsers.length() > 0) {
                throw new SendFailedException();

            }

        } catch (SendFailedException EmailUserEx) {
            // Drops the trailing comma, so "bob,ann," becomes the message "bob,ann".
            throw new SendFailedException(InvalidEmailUsers.substring(0, InvalidEmailUsers.length() - 1));
        } catch (AddressException addressEx) {
            throw new AddressException(InvalidUsers.substring(0, InvalidUsers.length() - 1));
        } catch (Exception ex) {
            // Any other failure, e.g. from getBillingDB, is only logged, and the addresses
            // collected so far are returned.
            EmailRequest.log.error("Exception in UserEamil Validation" + ex);
        }
        return emailIDs.length() > 0 ? emailIDs.substring(0, emailIDs.length() - 1) : emailIDs;
    }

    public String replacecolon(String email) {
        // replaceAll takes a regex, but ';' has no special meaning in one, so every semicolon
        // becomes a comma. A null argument throws NullPointerException.
        return email.replaceAll(";", ",");
    }


    /**
     * Fills the request-side keys that sendRequestEmail reads: request_id, request_name, domain
     * and snapshot. request_item_id is stored as well.
     */
    public Map<String, String> getRequestData(Request reqObj, int requestItemId,
                                                    boolean includeRequestDetails)
            throws SendException, Exception, AddressException, SendFailedException {

        Map<String, String> reqMap = new HashMap<String, String>();
        reqMap.put("request_id", String.valueOf(reqObj.getRequestID()));
        reqMap.put("request_name", reqObj.getName());
        reqMap.put("request_item_id", String.valueOf(requestItemId));
        String reqBuId = reqObj.getDomain();
        reqMap.put("domain", reqBuId);

        if (includeRequestDetails) {
            // The snapshot flag is the string "yes" or "No", with exactly this case, and it is
            // recorded as the IncludeRequestSnapshot detail.
            reqMap.put("snapshot", "yes");
        } else {
            reqMap.put("snapshot", "No");
        }

        return reqMap;
    }

    /**
     * Builds the mail data map, filling the sender from the configuration when it is not given
     * @param reqObj
     * @param emailFromAddress
     * @param emailFromName
     * @param emailFromUserId
     * @param emailTo
     * @param emailCC
     * @param emailBCC
     * @param emailSubject
     * @param emailMessage
     * @return
     * @throws SendException
     * @throws Exception
     * @throws AddressException
     * @throws SendFailedException
     */
    public Map<String, String> getMailData(Request reqObj, String emailFromAddress,
                                                 String emailFromName, String emailFromUserId, String emailTo, String emailCC, String emailBCC,
                                                 String emailSubject, String emailMessage)
            throws SendException, Exception, AddressException, SendFailedException {
        // An empty or null sender falls back to the request domain's configuration. If that is
        // also empty, a SendException stops the build.
        if (emailFromAddress == null || "".equalsIgnoreCase(emailFromAddress)) {
            emailFromAddress = getFromConfiguration(reqObj.getDomain(),
                    this.EMAIL_FROM_ADDRESS);
            if (emailFromAddress == null || emailFromAddress.length() <= 0) {
                throw new SendException("From email address is null... cannot send notification.. contact your administrator");
            }
        }

        if (emailFromName == null || "".equalsIgnoreCase(emailFromName)) {
            emailFromName = getFromConfiguration(reqObj.getDomain(),
                    this.EMAIL_FROM_NAME);
            if (emailFromName == null || emailFromName.equalsIgnoreCase("")) {
                emailFromName = emailFromAddress.substring(0, emailFromAddress.indexOf("@"));
            }
        }

        // trim maps null to "", so an absent list reaches preValidate as an empty string and is
        // caught by its empty-string check.
        emailTo = trim(emailTo);
        emailCC = trim(emailCC);
        emailBCC = trim(emailBCC);
        emailSubject = trim(emailSubject);

        // Pre Validating email ids
        preValidate(emailFromAddress, emailTo, emailCC, emailBCC);

        //Remove the leading spaces
        if (emailFromAddress != null && (emailFromAddress).length() > 0) {
            // checkEmail accepts leading spaces, so they are removed only after validation, before
            // the address is stored.
            emailFromAddress = emailFromAddress.replaceFirst("^ *", "");
        }

        Map<String, String> mailData = new HashMap<String, String>();
        mailData.put(EMAIL_FROM_ADDRESS, emailFromAddress);
        // The sender is stored under both keys, and the message under both email_option_5_body and
        // emailMessage, so readers of either key see the same value.
        mailData.put("email_from", emailFromAddress);
        mailData.put(EMAIL_FROM_NAME, emailFromName);
        mailData.put(EMAIL_TO, emailTo);
        mailData.put(EMAIL_CC, emailCC);
        mailData.put(EMAIL_BCC, emailBCC);
        mailData.put(EMAIL_SUBJECT, emailSubject);
        mailData.put(EMAIL_MESSAGE, emailMessage);
        mailData.put(EMAIL_FROM_USER_ID, emailFromUserId);
        mailData.put("emailMessage", emailMessage);

        return mailData;
    }

    /**
     * Null becomes "", anything else is trimmed at both ends.
     */
    private String trim(String str) {
        if (str == null) {
            str = "";
        }
        else {
            str = str.trim();
        }
        return str;
    }

    private void preValidate(String emailFromAddress, String emailTo,
                             String emailCC,
                             String emailBCC) throws Exception, SendException {
        // The sender is checked before recipient emptiness, so an invalid sender is reported even
        // when all three lists are empty.
        if ((emailTo == null) && (emailCC == null) && (emailBCC == null)) {
            throw new Exception(" Please specify atleast one email id");
        }
        if (!checkEmail(emailFromAddress)) {
            throw new SendException("Please enter a valid emailFrom id :" + emailFromAddress);
        }
        if ("".equalsIgnoreCase(emailTo) && "".equalsIgnoreCase(emailCC) &&
                "".equalsIgnoreCase(emailBCC)) {
            throw new Exception(" Please specify atleast one email id");
        }

    }

    public Map<String, String> postValidate(Map<String, String> mailData) throws Exception {
        String InvalidEmailUsers = "";
        String emailTo = mailData.get("email_option_2_to");
        String emailCC = mailData.get("email_option_3_cc");
        String emailBCC = mailData.get("email_option_4_bcc");
        if (!"".equalsIgnoreCase(emailTo)) {
            emailTo = emailValidate(emailTo);
        }
        if (emailTo.indexOf("||") > 0) {
            InvalidEmailUsers = emailTo.substring(emailTo.indexOf("||") + 2, emailTo.length());
            emailTo = emailTo.substring(0, emailTo.indexOf("||") - 1);
        }
        if (!"".equalsIgnoreCase(emailCC)) {
            emailCC = emailValidate(emailCC);
        }
        if (emailCC.indexOf("||") > 0) {
            InvalidEmailUsers = InvalidEmailUsers + "," + emailCC.substring(emailCC.indexOf("||") + 2, emailCC.length());
            emailCC = emailCC.substring(0, emailCC.indexOf("||") - 1);
        }
        if (!"".equalsIgnoreCase(emailBCC)) {
            emailBCC = emailValidate(emailBCC);
        }
        if (emailBCC.indexOf("||") > 0) {
            InvalidEmailUsers = InvalidEmailUsers + "," + emailBCC.substring(emailBCC.indexOf("||") + 2, emailBCC.length());
            emailBCC = emailBCC.substring(0, emailBCC.indexOf("||") - 1);
        }
        mailData.put("email_option_2_to", emailTo);
        mailData.put("email_option_3_cc", emailCC);
        mailData.put("email_option_4_bcc", emailBCC);
        return mailData;
    }

    /**
     * Gets the email body with the request details (formatted request).
     *
     * @param reqObj
     * @param includeRequestDetails
     * @return
     * @throws Exception
     * @throws java.net.MalformedURLException
     */
    public String getEmailMessage(Request reqObj, int requestItemId,
                                        boolean includeRequestDetails, String emailMessage)
            throws Exception, java.net.MalformedURLException {

        // Renders the request with the requestemailprofile template as XML output, then places the
        // escaped user message into it. A null message is treated as empty.
        int requestId = reqObj.getRequestID();
        log.debug("getEmailMessage - Email MESSAGE:" +
                emailMessage);

        if(emailMessage == null) {emailMessage = "";}

        // The locale is the JVM's user.language property, not the requesting user's language. When
        // it is unset or empty, the overload without a locale is used.
        String locale = System.getProperty("user.language");
        String formattedOutput;
        if (locale != null && !"".equalsIgnoreCase(locale)) {
            formattedOutput = reqObj.getFormattedRequest("icguinode.requestemailprofile",
                                                               "", String.valueOf(requestItemId), reqObj.getDomain(), Integer.toString(requestId), "true", "xml", locale,
                    String.valueOf(includeRequestDetails));
        } else {
            formattedOutput = reqObj.getFormattedRequest("icguinode.requestemailprofile",
                                                               "", String.valueOf(requestItemId), reqObj.getDomain(), Integer.toString(requestId), "true", "xml",
                    String.valueOf(includeRequestDetails));
        }

        // Makes the hidden message span visible. Only this exact attribute text is matched.
        formattedOutput = formattedOutput.replace("<span class=\"msg\" style=\"display:none\">",
                "<span class=\"msg\">");
        // The message is HTML-escaped before it replaces the ##msg## marker, so markup typed by
        // the user shows as text.
        emailMessage = formattedOutput.replace("##msg##", escapeHtml(emailMessage));

        log.debug("getEmailMessage - Formatted emailMessage:" + emailMessage);


        //Replace image preview paths with the full URL including the context path.
        emailMessage = fixImagePath(emailMessage);

        return emailMessage;
    }

    /**
     * Escapes the five HTML-special characters, e.g. "a<b & 'c'" becomes "a&lt;b &amp;
     * &#39;c&#39;".
     */
    private static String escapeHtml(String text) {
        // A null text throws NullPointerException. The builder starts at the input length and
        // grows as escapes are added.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the email message after fixing the http/https image preview paths.
     * @param emailMessage
     * @return
     * @throws Exception
     */
    private String fixImagePath(String emailMessage) throws Exception{
        java.net.URL url = com.ca.usm.util.Util.getServerURLInformation();
        String viewURL = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + contextPath;
        //This part added to handle the image tag src with https://localhost:port
        String localhostURL = url.getProtocol() + "://localhost:"+ url.getPort() + contextPath;
        String splitString= "img src=\"";
        // Splitting on the exact text img src=" makes every piece after the first begin with an
        // image source; other spellings of the tag are not touched.
        String[] result = emailMessage.split(splitString);
        StringBuilder modifiedEmailMessage = new StringBuilder(result[0]);
        for (int x = 1; x < result.length; x++) {
            String part = result[x];
            //Server URLs and other valid URLs stay; relative paths get the server URL prepended.
            if(part.startsWith(viewURL) || part.startsWith(localhostURL)) {
                modifiedEmailMessage.append(splitString).append(part);
            }else if (new com.ca.usm.util.Util().isValidURL(part.substring(0,part.indexOf("\"")))) {
                modifiedEmailMessage.append(splitString).append(part);
            }
            else {
                modifiedEmailMessage.append(splitString).append(viewURL).append("/").append(part);
            }
        }

        return modifiedEmailMessage.toString();
    }

}
