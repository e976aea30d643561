/*
 * Holds workflow and process manager error codes as decimal strings, grouped in bands. Codes 0 to
 * 25 cover workflow processes, work items and actors; 100 to 127 cover the process manager; 203 is
 * a process manager actor lookup; 300 to 304 are shared by both; and 401 to 406 cover DO actions.
 * Several names share one value, so a code alone does not always tell which side raised it.
 */
package com.ca.usm.workflow;

/**
 * Class to hold workflow and process manager error code.
 * 
 */
public final class WorkflowErrorConstants {

    // workflow error page redirection constants
    public static final String WL_PROCESS_SUSPENDED = "25";

    /**
     * This is the only code in the 200 band.
     */
    public static final String PM_ACTOR_NOT_FOUND = "203";

    /**
     * The codes are strings, so compare them with equals rather than ==.
     */
    public static final String PROCESS_TERMINATED = "0";
    public static final String PROCESS_NOTCREATED = "1";
    public static final String PROCESS_NOINPUT = "2";
    public static final String PROCESS_NOTRUNNING = "3";
    public static final String PROCESS_NOTSUSPENDED = "4";
    public static final String NODE_NOTFOUND = "5";
    public static final String PROCESS_COMPLETE = "6";
    /**
     * No constant uses 7; the numbering skips from 6 to 8.
     */
    public static final String WORKITEM_NOTFOUND = "8";
    public static final String ATTRIBUTE_NOTFOUND = "9";
    public static final String OPERATION_NOTSET = "10";
    public static final String ACTOR_NOTFOUND = "11";
    public static final String ROLE_NOTFOUND = "12";
    public static final String ROLE_NOACTOR = "13";
    public static final String OBJECT_NOTFOUND = "14";
    public static final String OBJECT_WORKITEM = "15";
    public static final String ACTOR_WORKITEM = "16";
    public static final String TYPE_CONVERSION = "17";
    public static final String WORKITEM_INVALID = "18";
    public static final String WORKITEM_COMPLETE = "19";
    public static final String PROCESS_NOTCOMPLETED = "20";
    public static final String PDNAME_LENGTH_EXCEEDED = "21";
    public static final String PDSHORTNAME_LENGTH_EXCEEDED = "22";
    public static final String PDDESCRIPTION_LENGTH_EXCEEDED = "23";

    // Process Manager constants
    public static final String PM_COMMUNICATION_ERROR = "100";
    public static final String PM_PROCESS_NOTEFFECTIVE = "101";
    public static final String PM_INTERNAL = "102";
    public static final String PM_INSTANCE_SAVE = "103";
    public static final String PM_INSTANCE_READ = "104";
    public static final String PM_LOCKED = "105";
    public static final String PM_INSTANCE_DELETE = "106";
    public static final String PM_PDID_NOT_FOUND = "107";
    public static final String PM_PDID_NULL = "108";
    public static final String PM_INSTANCE_NOT_FOUND = "109";
    /**
     * No constant uses 110; the numbering resumes at 111.
     */
    public static final String PM_DEFINITION_DELETE = "111";
    public static final String PM_DEFINITION_DELETE_RUNNING = "112";
    public static final String PM_PROCESS_ENGINES_BUSY = "113";
    public static final String PM_LOCKED_INSTANCE = "114";
    public static final String PM_LOCKED_DEFINITION = "115";
    public static final String PM_PDNAME_DUPLICATE = "116";
    public static final String PM_PDNAME_BLANK = "117";
    public static final String PM_REPORTS_DISABLED = "118";
    public static final String PM_INSTANCE_ENGINE_BUSY = "119";
    public static final String PM_PDNAME_INVALID_CHAR = "120";
    public static final String PM_GETINSTANCEIMAGE_INSTANCEID_MISSING = "121";
    public static final String PM_GETINSTANCEIMAGE_IMAGETYPE_MISSING = "122";
    public static final String PM_INSTANCE_IMAGE_NULL = "123";
    public static final String PM_BACKGROUND_CLASS_NOT_FOUND = "124";
    public static final String PM_BACKGROUND_GET_IMAGE_METHOD_REFERENCE_FAILED = "125";
    public static final String PM_BACKGROUND_GET_IMAGE_CALL_FAILED = "126";
    public static final String PM_PD_XML_INVALID = "127";
    // Following contstants are same in Process Manager and Workflow
    public static final String PM_SESSION_TIMEOUT_EXCEPTION = "300";
    public static final String PM_PARAMETER_NULL = "301";
    public static final String PM_LOGIN_FAILED = "302";
    /**
     * No constant uses 303.
     */
    public static final String PM_MESSAGE_CONTEXT_MISSING = "304";

    // WorkFlow constants has the same values
    public static final String WL_SESSION_TIMEOUT = "300";
    /**
     * This has the same value as PM_LOGIN_FAILED, just as WL_SESSION_TIMEOUT matches
     * PM_SESSION_TIMEOUT_EXCEPTION at 300.
     */
    public static final String WL_LOGIN_FAILED = "302";

    // DO constants
    public static final String WL_INTERNAL_ERROR = "102";

    /**
     * WL_INTERNAL_ERROR above reuses PM_INTERNAL's 102. The DO-specific codes start at 401, and
     * 403 and 404 have no constant.
     */
    public static final String WL_NO_WORKITEM = "401";
    public static final String WL_ARRAY_LENGTH = "402";
    public static final String WL_INVALID_ACTION = "405";
    public static final String WL_INVALID_ARG_WI_ASSIGN = "406";

}
