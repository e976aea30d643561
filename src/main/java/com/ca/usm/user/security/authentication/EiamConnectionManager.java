/*
 * Builds and hands out SafeContext objects for a backend whose host names, application name,
 * certificate paths, locale and certificate password come from SetupConfiguration. Host lists come
 * from getHosts, with the primary host first and then the failover hosts. Most context and token
 * methods try each host in turn, return on the first success and, if every host fails, report the
 * last failure. getContext and getWFContext share one cached context that closeContext clears,
 * while getItpamContext and getCertificate cache a separate context and certificate that
 * getEEMTokenForPAM uses for each new session. Managers are kept per group name in a concurrent
 * map owned by ITPAMWebserviceManager, and the key "itpam" is tied to the static instance.
 */
package com.ca.usm.user.security.authentication;

import com.ca.eiam.SafeBackendServerException;
import com.ca.eiam.SafeCertificate;
import com.ca.eiam.SafeCertificateReader;
import com.ca.eiam.SafeConfigurator;
import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeException;
import com.ca.eiam.SafePasswordException;
import com.ca.eiam.SafeSession;
import com.ca.usm.common.SetupConfiguration;
import com.ca.usm.util.StringEncrypter;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.ITPAMWebserviceManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * EiamConnectionManager.java
 * 
 * Provides <tt>SafeContext</tt> reference for the default domain.
 * 
 * @see SafeContext
 * @see String
 */
public class EiamConnectionManager {
    private static final Log log = LogFactory.getLog(EiamConnectionManager.class);
    /**
     * Created eagerly when the class loads, so SetupConfiguration is read at that point.
     */
    private static EiamConnectionManager instance = new EiamConnectionManager();
    private SetupConfiguration config = null;
    /**
     * Shared by getContext, getWFContext and getEemToken. It is assigned only after a certificate
     * login and attach succeed, so a failed attempt leaves it null and the next call tries every
     * host again.
     */
    private SafeContext context = null;
    /**
     * Has its backend set but is never logged in here. Each getEEMTokenForPAM call opens its own
     * session on it.
     */
    private SafeContext itpamContext = null;
    private SafeCertificate itpamCert = null;
    
    /**
     * Built lazily on the first call. It registers the FIPS provider, initialises SafeConfigurator
     * from usm.home/eiam.config if that has not been done yet, and sets the temp directory, the
     * locale and the first host from getHosts. Later calls return the cached object unchanged
     * until setItpamContext replaces it.
     */
    public SafeContext getItpamContext(String keyfile, String certpassword) throws SafePasswordException,
            SafeBackendServerException, SafeException {

        if (itpamContext == null) {
            // Runs before SafeConfigurator.init. Security.addProvider does nothing when a provider
            // with the same name is already installed, so repeated calls do not stack providers.
            Security.addProvider(new BouncyCastleFipsProvider());
            if (!SafeConfigurator.getInstance().isInitialized()) {
                SafeConfigurator.getInstance().init(System.getProperty("usm.home") + "/" + "eiam.config");
            }

            itpamContext = new SafeContext();
            itpamContext.setSafLocation(System.getProperty("java.io.tmpdir"));
            itpamContext.setLocale(getLocale());
            Collection<String> hosts = this.getHosts();
            // only the first configured host is used as backend
            for (Iterator iterator = hosts.iterator(); iterator.hasNext();) {
                String host = (String) iterator.next();
                itpamContext.setBackend(host);
                return itpamContext;
            }
        }
        return itpamContext;
    }
    
    /**
     * For a name that does not end in .p12, the key path is the certificate path with its .cer or
     * .pem extension replaced by .key, so "/opt/pam.cer" gives "/opt/pam.key". The extension
     * search ignores case, but the stem keeps its own case, so "B.PEM" gives "B.key". The
     * certificate read on the first call is cached, so later arguments take effect only after
     * setItpamCert(null).
     */
    private SafeCertificate getCertificate(String keyfile, String certpassword)throws SafeException {
        if (itpamCert == null) {
            String keyFileName = "";
            if (!isP12CertificateFile(keyfile))
            {
                int index = keyfile.toLowerCase().lastIndexOf(".cer");
                // An index of 0 or -1 both count as not found. When neither extension is found,
                // keyFileName stays empty and the key path becomes just ".key".
                if (index <= 0) {
                    index = keyfile.toLowerCase().lastIndexOf(".pem");
                }
                if (index > 0) {
                     keyFileName = keyfile.substring(0, index);
                }
              itpamCert = SafeCertificateReader.readPEM(keyfile, keyFileName+".key");
            }
            else {
            	itpamCert = SafeCertificateReader.readP12(keyfile.toString(), certpassword);
            }
        }
        return itpamCert;
    }
         
    /**
     * Replaces the cached certificate. Passing null makes getCertificate read the file again on
     * the next call.
     */
    public void setItpamCert(SafeCertificate itpamCert) {
        this.itpamCert = itpamCert;
    }
    

    /**
     * Replaces the cached PAM context. Passing null makes getItpamContext build a new one on the
     * next call.
     */
    public void setItpamContext(SafeContext itpamContext) {
        this.itpamContext = itpamContext;
    }

   
    /**
     * It's a private construtor to avoid creating multiple istances of the class
     * <tt> EiamConnectionManager </tt> from outside of this CLASS'S CODE
     */
    private EiamConnectionManager() {
        config = SetupConfiguration.getInstance();
    }

    /**
     * Provides the singleton object of the class <tt>EiamConnectionManager</tt>
     * @return instance of <tt>EiamConnectionManager</tt> class
     */
    public static EiamConnectionManager getInstance() {
        // Stores the static instance under "itpam" only if that key is absent. This method always
        // returns the static instance, whatever the map holds for that key.
        ITPAMWebserviceManager.eemInstancesConcurrentHashMap.putIfAbsent("itpam", instance) ;      
         return instance;
    }
    public static EiamConnectionManager getInstance(String groupName) {
    	// A new manager, which reads the configuration, is built on every call. putIfAbsent keeps
    	// only the first one for a group, and get returns that stored manager, so all callers for
    	// one group share it.
    	ITPAMWebserviceManager.eemInstancesConcurrentHashMap.putIfAbsent(groupName, new EiamConnectionManager()) ;  
    	return ITPAMWebserviceManager.eemInstancesConcurrentHashMap.get(groupName);      	      

    }
    /**
     * Provides <tt>SafeContext</tt> object.
     * @return try <tt>SafeContext</tt> object, otherwise returns null.
     * @see SafeContext
     * @see SafePasswordException
     * @see SafeBackendServerException
     * @see SafeException
     */
    public SafeContext getContext() throws SafePasswordException, SafeBackendServerException, SafeException {
        if (context == null) {

            	Security.addProvider(new BouncyCastleFipsProvider());
                if (!SafeConfigurator.getInstance().isInitialized()) {
                    SafeConfigurator.getInstance().init(System.getProperty("usm.home") + "/" + "eiam.config");
                }
                // This local variable shadows the field. The field is set only after this context
                // logs in and attaches successfully.
                SafeContext context = new SafeContext();
                context.setSafLocation(System.getProperty("java.io.tmpdir"));
                context.setLocale(getLocale());
                Collection<String> hosts = this.getHosts();
                // Tries each host in order and re-reads the PEM certificate and key for every
                // attempt. A SafeException moves on to the next host and is rethrown only when no
                // host is left.
                for (Iterator iterator = hosts.iterator(); iterator.hasNext();) {
                    String host = (String) iterator.next();

                    try {
                        context.setBackend(host);
                        SafeCertificate cert = SafeCertificateReader.readPEM(getCertificateFilePath(), getKeyFilePath());          
                        SafeSession session = context.authenticateWithCertificate(cert);
                        // Binds the certificate session to the application named by
                        // eiam.application.
                        context.attach(getApplicationName(), session);
                        this.context = context;                        
                        return context; 
                    }
                    catch (SafeException e) {                     	
                    	if (!iterator.hasNext()) throw e;
                    }
                }
            }        
        return context;        
    }
    
    
    /**
     * Works like getContext, but reads usm.home/Usmcertfile.p12 with the decrypted
     * eiam.cert.password. It does not register the provider or initialise SafeConfigurator itself.
     * Because it shares the context field with getContext, whichever of the two succeeds first is
     * returned by both until closeContext runs.
     */
    public SafeContext getWFContext() throws SafePasswordException, SafeBackendServerException, SafeException
    {
        if (context == null) {

                SafeContext context = new SafeContext();
                context.setSafLocation(System.getProperty("java.io.tmpdir"));
                context.setLocale(getLocale());
                Collection<String> hosts = this.getHosts();
                SafeException exception = null;
                for (String host : hosts) {

                    try {
                        context.setBackend(host);
                        context.isFipsMode();
                        SafeCertificate cert = SafeCertificateReader.readP12(System.getProperty("usm.home") + "/" + "Usmcertfile.p12", decryptPassword(getCertificatePassword()));

                        SafeSession session = context.authenticateWithCertificate(cert);
                        context.attach(getApplicationName(), session);
                        this.context = context;                        
                        return context; 
                    }
                    catch (SafeException e) {                        
                    	exception = e;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        // Errors from reading the certificate or decrypting its password are
                        // wrapped as a SafeException with code 5. The host loop then keeps one
                        // exception type, and the last failure is the one thrown after the loop.
                        exception = new SafeException(5, "cannot read certificate: " + e);
                    }
                    catch (GeneralSecurityException e) {
                        e.printStackTrace();
                        exception = new SafeException(5, "cannot read certificate: " + e);
                    }              
                }
                if (exception != null) throw exception;
            }        
        return context;
    }

    
    /**
     * Returns the global context. The context is for performing operations to
     * global context without switching context.
     * 
     * @return global context
     * @throws SafeException
     */
    public SafeContext getGlobalContext(String user, String password) throws SafeException {
    	SafeContext context = new SafeContext();
        context.setSafLocation(System.getProperty("java.io.tmpdir"));
        context.setLocale(getLocale());
        Collection<String> hosts = this.getHosts();
        SafeException exception = null;
        for (String host : hosts) {
            try {
                context.setBackend(host);
                SafeSession pwdSess = context.authenticateWithPassword(user, password);
                context.attach(null, pwdSess);
                return context;
            } catch (SafeException e) {
                exception = e;
                continue;
            }
        }        
        log.error("Failed to contruct global safe context.");
        EiamAuthHelper.showException(exception);
        throw exception;
    }
    
    /**
     * Returns the exported token of a password session. The context is neither attached nor
     * cached. Any exception from a host moves on to the next host, and the last one is thrown.
     */
    public String getEemTokenUsingUserPassword(String userID,String userPassword) throws Exception
    {    	
    	 SafeContext context = new SafeContext();
    	 context.setSafLocation(System.getProperty("java.io.tmpdir"));
    	 context.setLocale(getLocale());
         Collection<String> eemHosts = this.getHosts();
         Exception exp = null;
         for (String host : eemHosts) {
        	 try {  
	    	 context.setBackend(host);
        	 SafeSession SFSess = context.authenticateWithPassword(userID, userPassword);
	    	 return SFSess.exportSession();
        	 }
        	 catch(SafeBackendServerException e) { 
              exp = e;
        	 }
             catch (Exception e) {
              exp = e;
        	 }    
         }
         throw exp;
    }
     /**
      * Synchronized on this manager, so concurrent PAM token requests on the same manager do not
      * race while getItpamContext and getCertificate set up their cached fields. Errors from those
      * two calls propagate directly. Only login errors pass through the catch blocks, and backend
      * errors are also logged there.
      */
     public synchronized String getEEMTokenForPAM(String keyfile, String certpassword) throws Exception {
      	Exception exp = null;
      	SafeContext context = getItpamContext(keyfile, certpassword);
      	SafeCertificate cert =  getCertificate(keyfile, certpassword);
    	try {  
        	SafeSession SFSess = context.authenticateWithCertificate(cert);
       	    return SFSess.exportSession();  
    	}
    	catch(SafeBackendServerException e) { 
    		log.error("SafeBackendServerException in getEEMTokenForPAM:"+e.getMessage());
    		exp = e;
    	}
        catch (Exception e) {
         exp = e;
    	}
    	throw exp;
    }

     
    /**
     * Provides eeToken of the SafeSession.
     * @return String eeToken
     * @ SafeBackendServerException
     * @ SafeCertificateException
     * @ SafePasswordException
     * @ SafeException
     */
    public String getEemToken() throws Exception {   	
        // Goes through getContext, so the first call performs the certificate login. Later calls
        // export the session of the cached context.
        return(getContext().getSession().exportSession());   
    }

    /**
     * Closes the <tt>SafeContext</tt>.
     * @see SafeContext
     */
    public void closeContext() throws SafeException {
        if (context != null) {
            SafeSession session = context.getSession();
            context.detach();
            if (session != null) {
                context.removeSession(session);
            }
            // Clearing the field makes the next getContext or getWFContext call build and log in a
            // fresh context.
            context = null;
        }
        if (itpamContext != null) {
            SafeSession session = itpamContext.getSession();
            itpamContext.detach();
            if (session != null) {
                itpamContext.removeSession(session);
            }
        }   
    }

    /**
     * Provides EIAM application name form configuration file
     * @return application String eiam application name  
     */
    public String getApplicationName() {
        return config.getProperty("eiam.application");
    }

    /**
     * Provides EIAM certificate file from configuration file.
     * @return certificate String eiam certificate
     */
    public String getCertificateFilePath() {	
        return config.getProperty("eiam.cert.filename");
    }
    
    /**
     * Provides EIAM certificate file password form configuration file.
     * @return eiam certificate password in encrypted form.
     * @see StringEncrypter
     */
    private String getCertificatePassword() {
        String cipherText = config.getProperty("eiam.cert.password");      
        return cipherText;
    }

    private String getKeyFilePath() {
    	return config.getProperty("eiam.key.file");
    }
    
    /**
     * Provides EIAM backend host from given configuration file.
     * @return host String EIAM backend host string
     */
    public String getHost() {
        String eiamHost = config.getProperty("eiam.backend");
        String hosts[] = eiamHost.split(",");
        for (String host : hosts) {
            try {
            	if (context.pingEiam(host, 100, 3))
            		return host;
            }
            catch(SafeException e) {
                log.error("SafeBackendServerException :" + e.getMessage());
            }  
        }
        return hosts[0];
    }
    
    /**
     * Provides EIAM backend hosts from given configuration file.
     * @return hosts collection of EIAM backend host strings
     */
    private Collection<String> getHosts() {
    	LinkedList<String> hosts = new LinkedList<String>();
        hosts.add(config.getProperty("eiam.backend"));
        String failoverBackends = config.getProperty("eiam.failover.backends", "");
        // failoverBackends can be a comma seperated list of names
        String failoverHosts[] = failoverBackends.split(",");
        for (String failoverHost : failoverHosts) {
            if (failoverHost != null && failoverHost.length() > 0)
                hosts.add(failoverHost);
       }
        return hosts;
    }
    
    /**
     * Provides EIAM locals name from given configuration file.
     * @return locale String EIAM locale name
     */
    private String getLocaleString() {
        return config.getProperty("eiam.locale");
    }
    
    /**
     * Provides global folder path from configuration file.
     * @return global folder path
     */
    public String getGlobalUsersFolderPath() {
    	return config.getProperty("eiam.global.users.folder.path");
    }
    
    /**
     * Method decrypts the cipher password.
     * @param cipherText encrypted cipher text of password
     * @return plainText decrypted string representing password
     */
    @SuppressWarnings("static-access")
	private String decryptPassword(String cipherText) throws IOException,
            GeneralSecurityException {
        StringEncrypter encrypter = new StringEncrypter();
        String plainText = encrypter.decrypt(cipherText);
        return plainText;
    }

    /**
     * Method to return Locale
     */
    public Locale getLocale() {
        String localeString = getLocaleString();
        Locale locale = Locale.getDefault();
        if (localeString != null) {
            String codes[] = localeString.split("_");
            switch (codes.length) {
            case 1:
                locale = new Locale(codes[0]);
                break;
            case 2:
                locale = new Locale(codes[0], codes[1]);
                break;
            case 3:
                locale = new Locale(codes[0], codes[1], codes[2]);
                break;
            }
        }
        return locale;        
    }
    
    /**
     * return true if given certificate is in .p12 format.
     * else will return false.
     */
    public boolean isP12CertificateFile(String keyfile) {
        if (!Util.isEmpty(keyfile) && keyfile.toLowerCase().endsWith(".p12")) {
            return true;
        } else {
            return false;
        }
    }
   
}
