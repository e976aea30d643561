package com.ca.usm.contentpack.util;

/**
 * <p>This enum is used while resolving content pack object <b>invoker</b> methods when selecting object
 * type to be imported by supporting Integration Gateway module
 *
 * <p>Each integration module supports the following object invocation types:
 * <li>IX: imports & overwrites CA Service View specific files such as report, policy, event</li>
 * <li>PAM: imports & overwrites CA Process Automation specific objects such as processes</li>
 * <li>SCRIPT: imports & overwrites file(s) directly (without any modification) on the <i>hard disk</i> depending on CA Service View Sever location</li>
 * <li>FILECOPY: copies file(s) directly without any modification into their resource path on CA Service View server (ie. plugins) </li>
 *
 * </p>
 *
 */
public enum ContentPackObjectInvokerType {
    //Content Pack types
    IX("ix"),
    /**
     * The lowercase string is what getInvocationType returns. ContentPackObjectType ties each
     * object kind to exactly one of these constants.
     */
    PAM("pam"),
    FILECOPY("filecopy"),
    SCRIPT ("script");

    /**
     * The field is neither private nor final, so code in this package can reassign it.
     */
    String invocationType;

    ContentPackObjectInvokerType(String invocationType) {
        this.invocationType = invocationType;
    }

    public String getInvocationType() {
        return invocationType;
    }
}
