/*
 * Defines the fixed set of content pack error conditions. Each constant pairs a short code with a
 * user-facing message, and ContentPackException copies both values from whichever constant it is
 * built with.
 */
package com.ca.usm.contentpack.util;

/**
 * Enumerator class for error codes and messages
 *
 */
public enum ContentPackEnum {
    //Content Pack messages
    DENIED_OBJECTS("CP001", "Importing script(s) is not supported from graphical user interface. " +
            "Remove scripts and try importing again. If importing scripts is necessary, try importing from command line interface."),
    INCORRECT_COMMAND("CP002", "Incorrect command tried to be invoked."),
    PAM_IMPROPER_INTEGRATION("CP003", "CA Process Automation is not successfully integrated. Ensure integration " +
            "is successful and try importing again."),
    PLUGINS_EXIST_RESTART_REQUIRED("CP004", "To access imported plugin(s) under Administration->Tools->Plug-ins section, CA Service View needs to be restarted");

    /**
     * Both values are fixed for each constant when it is declared. For example, INCORRECT_COMMAND
     * always yields code CP002 and its matching text.
     */
    private final String code;
    private final String message;
    ContentPackEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
