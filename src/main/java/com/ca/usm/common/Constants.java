/*
 * Holds shared constant values: common strings and characters, and platform separators read from
 * system properties when the class loads. It also holds database table names, message type and
 * severity strings for system events, user-account association codes and the kinds of request
 * list. The class cannot be instantiated, so everything is reached statically.
 */
package com.ca.usm.common;

import com.ca.usm.util.UsmLocale;

import java.util.Locale;

/**
 * Final, so it cannot be subclassed to inherit or shadow these constants.
 */
public final class Constants {
    
    /****************************************************************************************************************/  
    /*****                       Commonly Used Constants 
    /****************************************************************************************************************/
    
    // Default locale: US
    public static final UsmLocale DEFAULT_LOCALE = UsmLocale.getInstance(Locale.US, Locale.US);
    // Character encoding
    public static final String CHAR_ENCODING_UTF8 = "UTF-8";

    // Line feed 
    public static final String NEW_LINE = System.getProperty("line.separator");
    /**
     * As with NEW_LINE, these come from the running JVM's system properties at class load and
     * differ by platform. For example, "/" and ":" on Unix-like systems, and a backslash and a
     * semicolon on Windows.
     */
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    public static final String PATH_SEPARATOR = System.getProperty("path.separator");
    
    /**
     * Literal marker text of length 7, so unlike EMPTY_STRING it does not match checks for an
     * empty string.
     */
    public static final String NOSTATE = "<empty>"; 
        
    /**
     * String forms of common single characters, plus the empty string, so they can be concatenated
     * into text without char-to-String conversion.
     */
    public static final String EMPTY_STRING = "";
    public static final String SPACE        = " ";
    public static final String PERIOD       = ".";
    public static final String TAB          = "\t";
    public static final String COMMA        = ",";
    public static final String QUOTE        = "'";
    public static final String DOUBLE_QUOTE = "\"";
    public static final String AT_SIGN      = "@";
    public static final String EQUALS       = "=";
    public static final String UNDERSCORE   = "_";
    public static final String HYPHEN       = "-";
    public static final String SEMI_COLON   = ";";

    /**
     * Boxed constants; Integer.valueOf returns cached instances for small values, so these are the
     * same objects that valueOf(0) and valueOf(1) return elsewhere.
     */
    public static final Integer INTEGER_ZERO = Integer.valueOf(0);
    public static final Integer INTEGER_ONE = Integer.valueOf(1);

    /***************************************************************************************************************/  
    /*****                       Common Database Tables
    /***************************************************************************************************************/
    
    // common tables
    public static final String TBL_COM_DB                = "usm_db";
    /**
     * The table names defined here all carry the usm_ prefix.
     */
    public static final String TBL_COM_DST               = "usm_dst";    
    public static final String TBL_COM_LASTID            = "usm_lastid";
    public static final String TBL_COM_LINK_OBJECT_KEYWORD     = "usm_link_object_keyword";
    /**
     * Used as the object type by ConfigurationObject's default constructor and as the query type
     * in getConfigurationByDomain.
     */
    public static final String TY_CONFIGURATION          = "usm_configuration";
    
    // org tables
    public static final String TBL_ORG_TENANT            = "usm_tenant";
    public static final String TBL_ORG_ACCOUNT           = "usm_account";
    public static final String TBL_ORG_LINK_ACCOUNT_USER = "usm_link_account_user";
    
    // cat tables
    public static final String TBL_CAT_LINK_SUBSCRIPTION_ASSET   = "usm_link_subscription_asset";
    public static final String TBL_CAT_LINK_RATEITEM_MODEL        = "usm_link_rateitem_model";
    
    // MR tables
    public static final String TBL_MET_MR_IEVENT_METRIC           = "usm_mr_ievent_metric";
    public static final String TBL_MET_MR_IMETRIC                 = "usm_mr_imetric"; 
    public static final String TBL_MET_MR_IRESULT                 = "usm_mr_iresult"; 
    public static final String TBL_CAT_LINK_APP_METRIC            = "usm_cat_link_app_metric"; 
    public static final String TBL_CAT_APPLICATION                = "usm_cat_application";
    public static final String TBL_CAT_METRIC                     = "usm_cat_metric"; 
    public static final String TBL_CAT_UNITTYPE                   = "usm_cat_unittype"; 
    public static final String TBL_CAT_EVENT_TYPE                 = "usm_cat_event_type"; 
    
    // SLM Facility
    public static final String TBL_SLM_SERVICE_CONFIG                = "usm_serviceconfig"; 
    
    // REQUEST_SLA
    public static final String TBL_REQUEST_SLA_INSTANCE                = "usm_sla_instance"; 

    /****************************************************************************************************************/  
    /*****                       System Changes Message Types
    /****************************************************************************************************************/

    //type of messages for the events which are changed in the system
    public static final String USM_SYSTEM_CHANGE_MESSAGE_MODIFIED = "MODIFIED";
    public static final String USM_SYSTEM_CHANGE_MESSAGE_ADDED = "ADDED";
    public static final String USM_SYSTEM_CHANGE_MESSAGE_DELETED = "DELETED";
    
    // Type of messages transported between component. 
    public static final String USM_TYPE_INTERNAL = "USD_INTERNAL";
    /**
     * As with USM_TYPE_INTERNAL, several values differ from their constant names. Compare against
     * the constant rather than a string built from its name.
     */
    public static final String USM_TYPE_OS = "OS";
    public static final String USM_TYPE_NETWORK = "NETWORK";
    public static final String USM_TYPE_STORAGE  = "STORAGE";
    public static final String USM_TYPE_THIRDPARTY = "THIRD_PARTY";
    public static final String USM_TYPE_WORKFLOW = "WORKFLOW";
    /**
     * Most failure types are followed by a matching RETRIED type, for example WFACTION_FAILED with
     * WFACTION_RETRIED. The suspend-process, request e-mail and request submit failures have no
     * retried counterpart.
     */
    public static final String USM_TYPE_WORKFLOW_FAILED = "WFACTION_FAILED";
    public static final String USM_TYPE_WORKFLOW_RETRIED = "WFACTION_RETRIED";
    public static final String USM_TYPE_WORKFLOW_COMPL_ACT_FAILED = "WFCOMPLACT_FAILED";

	public static final String USM_TYPE_WORKFLOW_COMPL_ACT_RETRIED = "WFCOMPLACT_RETRIED";
	public static final String USM_TYPE_WORKFLOW_TERMINATEPROC_ACT_FAILED = "WFTERMINATEPROC_FAILED";
	public static final String USM_TYPE_WORKFLOW_TERMINATEPROC_ACT__RETRIED = "WFTERMINATEPROC_RETRIED";
    public static final String USM_TYPE_WORKFLOW_SUSPENDPROC_ACT_FAILED = "WFSUSPENDPROC_FAILED";
    public static final String USM_TYPE_REQEMAIL_ACT_FAILED = "REQEMAILACTION_FAILED";
    public static final String USM_TYPE_REQSUBMIT_FAILED = "REQSUBMIT_FAILED";
    public static final String USM_TYPE_ITPAM_FAILED = "ITPAMACTION_FAILED";
    public static final String USM_TYPE_ITPAM_QUEUE_FAILURE= "ITPAM_QUEUE_FAILURE";
    /**
     * The retried counterpart of the queue failure type; its constant name lacks the USM_TYPE_
     * prefix, so a search by that prefix misses it.
     */
    public static final String ITPAM_QUEUE_FAILURE_RETRIED = "ITPAM_QUEUE_FAILURE_RETRIED";
    public static final String USM_TYPE_ITPAM_RETRIED = "ITPAMACTION_RETRIED";
    public static final String USM_TYPE_ITPAM_COMPL_ACT_FAILED = "ITPAMCOMPLACT_FAILED";

	public static final String USM_TYPE_ITPAM_COMPL_ACT_RETRIED = "ITPAMCOMPLACT_RETRIED";
	public static final String USM_TYPE_ITPAM_TERMINATEPROC_ACT_FAILED = "ITPAMTERMINATEPROC_FAILED";
	public static final String USM_TYPE_ITPAM_TERMINATEPROC_ACT_RETRIED = "ITPAMTERMINATEPROC_RETRIED";
	public static final String USM_TYPE_ITPAM_SUSPENDPROC_ACT_FAILED = "ITPAMSUSPENDPROC_FAILED";
    public static final String ITPAM_ACTION_INVALID_MESSAGE = "ITPAM_ACTION_INVALID_MESSAGE";
    /**
     * Lower-case action type names, a separate set of values from the upper-case FAILED and
     * RETRIED status strings above.
     */
    public static final String USM_TYPE_WORKFLOW_ACTION = "wfaction";
    public static final String USM_TYPE_WORKFLOW_COMPLETE_ACTION = "wfcompleteaction";
    public static final String USM_TYPE_WORKFLOW_TERMINATE_ACTION = "wfterminateaction";
    public static final String USM_TYPE_ITPAM_ACTION = "itpamaction";
    public static final String USM_TYPE_RETRY_QUEUE_ACTION = "itpamqueueretryaction";
	public static final String USM_TYPE_ITPAM_COMPLETE_ACTION = "itpamcompleteaction";
	public static final String USM_TYPE_ITPAM_TERMINATE_ACTION = "itpamterminateaction";
    /**
     * Incident failure types for creation, closing and cancellation, each with a RETRIED
     * counterpart declared below.
     */
    public static final String USM_TYPE_INCIDENT_CREATION_FAILED= "INCIDENT_CREATION_FAILED";
    public static final String USM_TYPE_INCIDENT_CLOSING_FAILED= "INCIDENT_CLOSING_FAILED";
    public static final String USM_TYPE_INCIDENT_CANCELLATION_FAILED= "INCIDENT_CANCELLATION_FAILED";
    public static final String USM_TYPE_INCIDENT_CREATION_RETRIED= "INCIDENT_CREATION_RETRIED";
    public static final String USM_TYPE_INCIDENT_CLOSING_RETRIED= "INCIDENT_CLOSING_RETRIED";
    public static final String	USM_TYPE_INCIDENT_CANCELLATION_RETRIED	= "INCIDENT_CANCELLATION_RETRIED";

    // Severity Level
    public static final String USM_SEVERITY_DOWN = "DOWN";
    /**
     * Plain strings declared from DOWN to INFORMATIONAL; nothing here ranks them, so code that
     * compares severities must define its own order.
     */
    public static final String USM_SEVERITY_CRITICAL = "CRITICAL";
    public static final String USM_SEVERITY_MAJOR = "MAJOR";
    public static final String USM_SEVERITY_MINOR = "MINOR";
    public static final String USM_SEVERITY_NORMAL = "NORMAL";
    public static final String USM_SEVERITY_INFOMATIONAL = "INFORMATIONAL";

    // Importance Level
    public static final String USM_IMPORTANCE_URGENT = "URGENT";
    /**
     * Like the severities, these are plain strings, and the declaration order from URGENT to LEAST
     * carries no ranking in code.
     */
    public static final String USM_IMPORTANCE_HIGH   = "HIGH";
    public static final String USM_IMPORTANCE_MEDIUM = "MEDIUM";
    public static final String USM_IMPORTANCE_LOW    = "LOW";
    public static final String USM_IMPORTANCE_LEAST  = "LEAST";

    // User-account association types
    public static final int TY_ORG_ALL_USER_ACCOUNT_ASSOCIATION     = 0;
    /**
     * Integer codes 0 to 2 for the kinds of user-account association; they are compared as plain
     * ints, so each must stay distinct.
     */
    public static final int TY_ORG_REGULAR_USER_ACCOUNT_ASSOCIATION = 1;
    public static final int TY_ORG_REQUEST_USER_ACCOUNT_ASSOCIATION = 2;   
    

    
    /***************************************************************************************************************/  
    /*****                       Different Type Lists that can be displayed
    /***************************************************************************************************************/
    public static enum RequestListType { OPENREQUESTS, COMPLETEDREQUESTS, PENDINGREQUESTS, REQUESTSEARCH, RECENTREQUESTS};
    

    /**
     * Private so no instance can be created; the class is only a namespace for these constants and
     * the RequestListType enum.
     */
    private Constants() {}
}
