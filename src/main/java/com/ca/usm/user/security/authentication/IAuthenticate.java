package com.ca.usm.user.security.authentication;

public interface IAuthenticate {

    public static final int     USER_CONTROL_OK = 0;
    public static final int     USER_CONTROL_CHANGEPWD = 1;
    public static final int     USER_CONTROL_LOCKOUT = 2;
    public static final int     USER_CONTROL_INVALID_BU = 3;
    public static final int     USER_CONTROL_INVALID_CREDENTIAL = 4;
    public static final int     USER_CONTROL_INACTIVE = 5;
    public static final int     USER_CONTROL_PW_EXPIRED = 6;
    
    /**
     * Flag to indicate if user has been authenticated
     * @return true if user has been authenticated
     */
    public boolean  isAuthenticated();
    
    
    /**
     * User Account control for lockout, change password etc. 
     * @return control flag
     */
    public int      getUserAccountControl();
    
    /**
     * Unique identifier for user. Either userid or user attribute value AMUser=true
     * @return userid string
     */
    public String   getUserID();
    
    /**
     * Security Handle object representing the authentication token/session
     * If no object has been assigned then SecurityHandle.getSession() will return null;
     * Use SecurityHandle.getHandle() to extract the session.
     * @return SecurityHandle object
     */
    public SecurityHandle getSecurityHandle();
    
    /**
     * Sets the authenticated flag
     * @param authenticated - true if authenticated, otherwise false (default)
     */
    public void     setAuthenticated(boolean authenticated);
    
    /**
     * Sets the userid for the authenticated user
     * @param userID
     */
    public void     setUserID(String userID);
    
    /**
     * Set user account status control
     * @param control
     */
    public void     setUserAccountContol(int control);
    
    /**
     * Set the security handle representing the session (typically SafeSession)
     * @param handle
     */
    public void     setSecurityHandle(SecurityHandle handle);
}
