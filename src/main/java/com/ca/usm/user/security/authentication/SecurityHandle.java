package com.ca.usm.user.security.authentication;

import java.io.Serializable;

public interface SecurityHandle extends Serializable {
    
    /**
     * Returns the identity of the user authenticated against this instance
     * Note: This may be different to IAuthenticate identity
     * @return user's identity
     */
    public String   getIdentity();
    
    /**
     * Returns a base64 encoded string represent the current security handle.
     * @param eemSvr - encrypting enterprise manager for AES encryption, null if no encryption
     * @return base64 encoded string representation of the handle (may be null for simple handles)
     * @throw SecurityHandleException if encryption should fail with a valid eemSvr
     */
    public String   exportSession(String eemSvr) throws SecurityHandleException;
    
    /**
     * Exports the current credentials into a base64 encoded string representing the identity and credentials
     * @return based64 credentials or null
     */
    public String   exportCredentials();
    
    /**
     * Returns the actual underlying SafeSession (if any) 
     * @return the underlying SafeSession or null
     */
    public Object   getSession();

    /**
     * Returns the current handle (eg Token for EIAM or encrypted user/password for simple.
     */
    public String   getHandle();
}
