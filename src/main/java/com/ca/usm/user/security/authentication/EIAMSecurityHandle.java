/*
 * A serializable security handle that wraps an EIAM SafeSession, or a bare identity when there is
 * no session. The session field is transient, so the session constructor exports its credentials,
 * and readObject uses them to re-authenticate and restore a session after deserialization. Handle
 * ids come from SecurityUtil.generateSecurityHandle.
 */
package com.ca.usm.user.security.authentication;

import com.ca.eiam.SafeException;
import com.ca.eiam.SafeSession;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EIAMSecurityHandle implements SecurityHandle {
	private static final Log log = LogFactory
			.getLog(EIAMSecurityHandle.class);
	private static final long serialVersionUID = 1L;

	private transient SafeSession session;
	private String credentials;
	protected String handle = null;
	private String identity = "";
	
	/**
	 * A null session leaves credentials and handle null, so getHandle then returns an empty
	 * string.
	 */
	public EIAMSecurityHandle(SafeSession session) throws SafeException{
		this.session = session;
		if(session!=null){
			this.credentials = session.exportCredentials();
			this.handle = SecurityUtil.generateSecurityHandle();
		}
	}
	/**
	 * An identity-only handle has no session or credentials: exportSession and exportCredentials
	 * return null, and getIdentity returns the stored identity.
	 */
	public EIAMSecurityHandle(String identity) throws SafeException{
		this.handle = SecurityUtil.generateSecurityHandle();		
		this.identity = identity;
	}
	public String exportSession(String securityServerId) throws SecurityHandleException {
		String artifact=null;
		try {
			if(session!=null)
			artifact = session.exportSession();
		} catch (SafeException e) {
			throw new SecurityHandleException(e);
		}
		return artifact;
	}
	public String exportCredentials() {
		return credentials;
	}
	public  String getIdentity(){
		if (session==null) return identity;
		return session.getIdentity();
	}
	public SafeSession getSession(){
		return session;
	}
	// the session is transient; re-establish it from the stored credentials
	private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Only handles built from a session carry credentials, so identity-only handles come back
        // without a session.
        if(session==null && credentials!=null){
        	try{
	        	IAuthenticate ia = EiamAuthHelper.authenticateUsingCredentials(credentials);
	        	if(ia!=null){
	        		SecurityHandle sh = ia.getSecurityHandle();
	        		// If re-authentication yields no result or no handle, the session stays null.
	        		// A SafeException is rethrown as IOException, which fails deserialization.
	        		if(sh!=null)session = (SafeSession) sh.getSession();	        		
	        	}
        	}catch(SafeException e){
        		throw new IOException(e);
        	}
        }
    }    
    private void writeObject(ObjectOutputStream out)
    throws IOException {        
    	out.defaultWriteObject();
    }	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ca.usm.user.security.authentication.SecurityHandle#getHandle()
	 */
	public String getHandle() {
		if (this.handle == null){ 
			return "";
		}
		return this.handle;
	}

}
