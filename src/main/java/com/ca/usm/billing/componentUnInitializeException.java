package com.ca.usm.billing;

/**
 *  Exception thrown when components can not be uninitialized.
 *
 */
public class componentUnInitializeException extends Exception {
    /**
     * This form leaves the message null; use the String form to describe the failure.
     */
    public componentUnInitializeException() {
        super();
    }

    public componentUnInitializeException(String str) {
        super(str);
    }
}
