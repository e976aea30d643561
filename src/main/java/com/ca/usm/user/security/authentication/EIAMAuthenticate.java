package com.ca.usm.user.security.authentication;

/**
 * 
 * The <code>EIAMAuthenticate</code> wraps the user authentication based on the EIAM API.
 *  
 *
 */

public class EIAMAuthenticate implements IAuthenticate
{
    protected String	m_userid = null;
    protected String	m_userpwd = null;
    protected boolean	m_auth = false;
    protected boolean   m_changepwd = false;
    /**
     * Starts at 4 until set. The helpers test for 2 (lockout event) and set 5 for inactive users.
     */
    protected int       m_acontrol = 4;
    private SecurityHandle m_eiamSess = null;
    /**
     * This method is used to determine whether authentication was successful.
     * @return true if authentication succeeeded, false if otherwise.
     */
	public boolean isAuthenticated() 
	{
		return m_auth;
	}
	/**
     * Gets the user account control associated with an object. 
     * @return the user account control object.
	 */
	public int getUserAccountControl() 
	{
		return m_acontrol;
	}
	/**
	 * Retrieves the user id.
	 */
	public String getUserID() 
	{
		return m_userid;
	}
	/**
     * This method is not supported and will throw a RuntimeException
     */
	public String getPassword()
	{
		// No password is held, so callers must not read it from this type.
		throw new RuntimeException("EIAMAuthenticate.getPassword() - feature not supported.");		
	}
	/**
	 * @see com.ca.usm.user.security.authentication.IAuthenticate#setAuthenticated(boolean)
	 */
	public void setAuthenticated(boolean auth) 
	{
		m_auth = auth;
	}

	public void setUserID(String userID) 
	{
		m_userid = userID;
	}

	public void setUserAccountContol(int control) 
	{
		m_acontrol = control;
	}
	/**
     * This method is not supported and will throw a RuntimeException
	 */
	public void setPassword(String pwd) 
	{
		throw new RuntimeException("EIAMAuthenticate.setPassword() - feature not supported.");				
	}

	/**
	 * AuthenticationHelper casts this handle's session to SafeSession.
	 */
	public void setSecurityHandle(SecurityHandle secHandle){
		m_eiamSess = secHandle;
	}
	public SecurityHandle getSecurityHandle(){
		return m_eiamSess;
	}

}
