/*
 * Client for the SOAP service behind the generated USD_WebServiceLocator and USD_WebServiceSoap
 * stubs, configured from the servicedesk group of product USV under INSTALLED_DEFAULT. login picks
 * the pki or the user and password path from m_loginMethod. Both paths build a fresh locator and
 * stub aimed at m_wsUrlFullAddress, store them in the public fields and return the session id.
 * isITIL and logout use whichever stub the last login stored, so a login, getSoapService or
 * testConnection call must come first.
 */
package com.ca.usm.webservices;

import com.ca.www.UnicenterServicePlus.ServiceDesk.USD_WebServiceLocator;
import com.ca.www.UnicenterServicePlus.ServiceDesk.USD_WebServiceSoap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.xml.rpc.ServiceException;

import org.apache.axis.encoding.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceDeskWebserviceManager extends AbstractWebserviceManager {

    private static final Log log = LogFactory.getLog(ServiceDeskWebserviceManager.class);
    
    
    protected String usePrimary = "N";
    protected String useITIL = "N";
    public USD_WebServiceLocator wsLocator;
    public USD_WebServiceSoap wsSoap;
    
	public ServiceDeskWebserviceManager() {
		super("USV", "INSTALLED_DEFAULT", "servicedesk");
	}
	
    public String getUsePrimary( )
    {
    	return usePrimary;
    }
    
    public void setUsePrimary( String use_Primary )
    {
    	usePrimary = use_Primary;
    }
    
    public String getUseITIL( )
    {
    	return useITIL;
    }
    
    public void setUseITIL( String use_ITIL )
    {
    	useITIL = use_ITIL;
    }
    
    public native String encryptPolicy(String policyCode, String keyFilePath);
    public native String decryptPolicy(String seed, String iv, String key);
    
	@Override
    public Remote getSoapService() throws WebserviceException {
		// Logs in on every call so the returned stub has just been set. The session from the
		// login is logged out at once.
		try {
			logout(login());
		} catch (Exception e) {
			throw new WebserviceException(e);
		}

		// The stub comes back after its own session has ended, so callers must log in again to get
		// a session id they can use.
		return wsSoap;
    }
	
	private int loginMethodUserPass() throws RemoteException, ServiceException {
		
		log.trace("begin:loginMethodUserPass");
		wsLocator = new USD_WebServiceLocator();
		wsLocator.setUSD_WebServiceSoapEndpointAddress(m_wsUrlFullAddress);
		wsSoap = wsLocator.getUSD_WebServiceSoap();
		int SID = wsSoap.login(m_username, m_password);
		log.trace("The SID is <"+SID+">");
		log.trace("end:loginMethodUserPass");
		return SID;
	}

	
	/**
	 * For example, policy code DEFAULT reads the key under alias servicedesk default, with
	 * password DEFAULT. The policy code bytes are signed with SHA1withRSA and Base64-encoded. Both
	 * are then sent to loginServiceManaged, whose string reply is parsed as the int session id.
	 */
	private int loginMethodPki() 
		throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, 
			CertificateException, FileNotFoundException, IOException, 
			InvalidKeyException, SignatureException, ServiceException 
	{
		
		log.trace("begin:loginMethodPki");
		wsLocator = new USD_WebServiceLocator();
		wsLocator.setUSD_WebServiceSoapEndpointAddress(m_wsUrlFullAddress);
		log.trace("begin:loginMethodPki-2:"+m_wsUrlFullAddress);
		wsSoap = wsLocator.getUSD_WebServiceSoap();
	
		// Load the PKCS12 key store without an integrity password.
		final KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream keyStream = new FileInputStream( m_keyFilePath )) {
			ks.load(keyStream, null);
		}

		// The policy code doubles as the private key password.
		final char[] privateKeyPassword = m_policyCode.toCharArray();
		// Retrieve the private key for the policy.
		final PrivateKey key = (PrivateKey) ks.getKey( "servicedesk "+ m_policyCode.toLowerCase(), privateKeyPassword );
			
		// Sign the token.
		final Signature s = Signature.getInstance( "SHA1withRSA" );
		s.initSign( key );
		// getBytes uses the platform default charset, so the signed bytes depend on it for
		// non-ASCII policy codes.
		s.update( m_policyCode.getBytes() );
		final byte[] sig = s.sign();

		final String encryption = Base64.encode(sig);
        
		String sessionid = wsSoap.loginServiceManaged(m_policyCode, encryption);
		int SID = Integer.parseInt(sessionid);
		log.trace("The SID is <"+SID+">");
		log.trace("end:loginMethodPki");
		return SID;
	}

	@Override
	public int login() throws WebserviceException {
		
		int logged_session_id = WebserviceConstant.LOGIN_FAILED;
		// Every exception from either path is wrapped in a WebserviceException, including key
		// store, signature and number parsing errors.
		try
		{
			// Only the exact value pki takes the key path; any other value uses the username and
			// password.
			if (m_loginMethod.equals("pki"))
			{
				logged_session_id = loginMethodPki();
			}
			
			else
			{
				logged_session_id = loginMethodUserPass();
			}
			
		} catch (Exception e) {
			throw new WebserviceException(e);
		}
		
		return logged_session_id;		
	}
	
	/**
	 * The configuration mode is compared ignoring case, so ITIL or itil gives true. A
	 * RemoteException is traced and gives false.
	 */
	public boolean isITIL(int SID)
	{
		log.trace("begin:getConfigurationMode");
	      try 
	      {
	          final String itilStr = wsSoap.getConfigurationMode(SID);
	          if(itilStr.compareToIgnoreCase("itil") != 0 ) {
	              return false;
	          }else{
	              return true;
	          }
	      } catch ( final RemoteException re ){
	          log.trace(re.getMessage() );
	          if(re.getCause()!=null && re.getCause().toString()!=null)
	        	  log.trace(re.getCause().toString() );
	          log.trace("end:getConfigurationMode");
	      }
	      log.trace("end:getConfigurationMode");
	      return false;
	}
	
	/**
	 * A RemoteException on logout is swallowed, so a failed logout goes unreported.
	 */
	public void logout(int SID)   
	  {
	    try 
	    {
	      wsSoap.logout(SID);
	    } 
	    catch ( final RemoteException re )
	    {
	      re.getMessage();
	    }
	  }

	@Override
	public boolean testConnection(HashMap<String, String> addlnInfo) throws WebserviceException {
		boolean result = false;
	    // login throws on failure, so false only results if the service returns a negative session
	    // id.
	    int session_id = login();
	    if ( session_id >= 0 ){
	      result = true; 
	      logout(session_id);  
	    }
		return result;
	}

}
