/*
 * Checked exception that carries a SafeException as its cause, used by security handle export.
 */
package com.ca.usm.user.security.authentication;

import com.ca.eiam.SafeException;

public class SecurityHandleException extends Exception {
    private static final long serialVersionUID = 1L;
    public SecurityHandleException(SafeException e)
    {
        super(e);
    }
}
