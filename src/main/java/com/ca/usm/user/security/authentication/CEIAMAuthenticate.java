/*
 * An authentication plugin that picks one EIAM path from the request properties, checked in a
 * fixed order: eiamArtifact, then SECURITY_HANDLE, then EIAM_AUTHENTICATED_IDENTITY, then username
 * with pass. The first key found decides the path, and later keys are ignored. The domain property
 * is passed to every path. It returns what AuthenticationHelper produces, or null when none of the
 * keys is present or an exception is caught.
 */
package com.ca.usm.user.security.authentication;

import com.ca.usm.contentInterface.PluginContext;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CEIAMAuthenticate implements IAuthPlugin
{
	private static final Log log = LogFactory.getLog(CEIAMAuthenticate.class);
    protected String	m_userid = null;
    protected String	m_userpwd = null;
    protected boolean	m_auth = false;
    protected boolean   m_changepwd = false;
    protected int       m_acontrol = 0;
    /**
     * Process request introduced in this interface
     * @param props			        additional properties for authentication
     * @return IAuthentication  object encapsulating authentication
     */
    public IAuthenticate processRequest(Properties props) 
    {
        IAuthenticate eiamAuthObj = null;
        SecurityHandle handle = null;
        String eiamArtifact=null;
        String eiamIdentity = null;
        try
        {
        	String domain = props.getProperty("domain");
        	if ((eiamArtifact = props.getProperty("eiamArtifact"))!=null){
        		// The domain is passed along so that the domain check can replace the token
        		// result.
        		eiamAuthObj = AuthenticationHelper.authenticateWithToken(eiamArtifact,domain);
        		return eiamAuthObj;
        	}
        	if ((handle = (SecurityHandle)props.get("SECURITY_HANDLE"))!=null){
        		eiamAuthObj = AuthenticationHelper.authenticateWithSess(handle.getSession(), domain);
        		// The caller's handle is attached to the result, so the result carries the same
        		// session.
        		eiamAuthObj.setSecurityHandle(handle);
        		return eiamAuthObj;         		 
        	} 
        	if ((eiamIdentity=(String)props.get("EIAM_AUTHENTICATED_IDENTITY"))!=null){
        		// BYPASS_AUTH_CHECK is parsed with Boolean.valueOf and defaults to "false", so
        		// only the text "true", in any letter case, turns it on.
        		eiamAuthObj = AuthenticationHelper.authenticateWithSess(eiamIdentity, domain, 
        				Boolean.valueOf(props.getProperty("BYPASS_AUTH_CHECK","false")).booleanValue());
          	}
        	if ((handle = (SecurityHandle)props.get("SECURITY_HANDLE"))!=null){
        		eiamAuthObj.setSecurityHandle(handle);  		 
        	}else if (eiamIdentity!=null){
        		// An identity without a handle gets a new EIAMSecurityHandle, which has a
        		// generated handle id but no session.
        		eiamAuthObj.setSecurityHandle(new EIAMSecurityHandle(eiamIdentity)); 
        	}
        		
        	if(eiamIdentity!=null)return eiamAuthObj;
            		        	
        	String username = props.getProperty("username");
            String pwd = props.getProperty("pass");
            
            if(username != null){
            	eiamAuthObj = AuthenticationHelper.authenticate(username, pwd, domain);
            	return eiamAuthObj;
	        }else{
	        	log.debug("Unable to get UserID:" + username +", domain:" + domain);
	        }
                  
            
        }catch(Exception e){
        	// The exception is logged, not thrown, and the method returns the last result it
        	// assigned, which may be null.
        	log.error(" Exception in Authenticating " + e.toString(), e);
        }
		return eiamAuthObj;        
    }
    /**
     * setContext introduced in this interface
     */
	public void setContext(PluginContext context) {
		
	}
    /**
     * clearContext introduced in this interface
     */
	public void clearContext() {
		
	}

}
