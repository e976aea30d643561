/*
 * Base for SOAP services. It authenticates a caller by user ID and password or by an artifact,
 * builds a LoggedInUser, and stores a WebServiceSession in WebServiceSessionCache under either a
 * random UUID or the artifact. Each later call passes that session ID to validateSession. That
 * method checks idle expiry and installs a ContentInfo for the current thread, built from the
 * proxy user if one is set and from the session user otherwise. The protected getters read user,
 * tenant and time zone from that ContentInfo, so they only make sense after a login or
 * validateSession on the same thread. A daemon thread started when the class is initialized purges
 * idle sessions, and logOut removes one session and clears the thread's DB session and
 * ContentInfo.
 */
package com.ca.usm.soap.services;

import com.ca.usm.common.Account;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.common.Constants;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.soap.axisInterfaces.WebServiceException;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.Permission;
import com.ca.usm.user.security.authentication.AuthenticationHelper;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.user.security.authentication.IAuthenticate;
import com.ca.usm.util.UsmLocale;
import com.ca.usm.util.Util;

import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** This is a common class for exposing web services.
*/
public class CWebService
{

    //  our local logger
    private static final Log log = LogFactory.getLog( CWebService.class );
    /**
     * True only when the configured permission class is DBPermission; the flag is passed to every
     * authenticate call in logIn and logInToken.
     */
    private static boolean useFastAuthenticate = Permission.getPermissionClass().getName().equals(
    		com.ca.usm.user.security.DBPermission.class.getName() ); 

    //Session thread which cleans up expired seesion
    private static Thread cleanupThread = null;

    /**
     * Runs once when the class is initialized and starts the cleanup thread as a daemon, so that
     * thread never keeps the JVM alive on its own.
     */
    static
    {
    	final Object obj = new Object();
        synchronized (obj)
        {
            if( null == cleanupThread)
            {

                log.debug( "Initializing for once the WebServiceSessionCleanupThread");
                cleanupThread = new Thread( new WebServiceSessionCleanupThread(), "WebServiceSessionCleanupThread");
                cleanupThread.setDaemon(true);
                cleanupThread.start();

            }
        }
    }

    /**
     * Loops forever: it purges idle sessions, then sleeps for one timeout period. With a timeout
     * of 1800 seconds the cutoff is 1,800,000 ms in the past and the thread wakes every 30
     * minutes.
     */
    static class WebServiceSessionCleanupThread implements Runnable
    {
        private static final Log log = LogFactory.getLog( WebServiceSessionCleanupThread.class );

        private void removeSessions(  )
        {
            try
            {
                // Passes the cache a cutoff of now minus the idle time. Any exception is logged
                // rather than thrown, so one failed purge does not end the loop.
                WebServiceSessionCache.getInstance().remove( System.currentTimeMillis() - getMaxIdleTimeInMilliSeconds() );
            }
            catch ( Exception e )
            {
                log.error( "Exception while cleaning up WebServiceSessionCache", e );
            }
        }

        public void run(  )
        {
            while ( true )
            {
                removeSessions( );
                try
                {
                    //  sleep for the session idle timeout
                    Thread.sleep( getMaxIdleTimeInMilliSeconds() );
                }
                catch ( Exception e )
                {
                    log.error( "Exception in Thread:" + e.getMessage() );
                }
                finally
                {
                    // Runs after every pass, including one whose sleep was interrupted, so the
                    // thread does not keep a DB session or ContentInfo between passes.
                    ThreadDbSession.endSession(  );
                    Util.clearContentInfo(  );
                }
            }

        }

    }

    private UsmLocale getDefaultMailLocaleInfo()
    {
	// Builds the same Locale for both arguments from a value shaped like "en_us": characters 0–1
	// become the language and characters 3–4 the country. A value shorter than five characters
	// throws StringIndexOutOfBoundsException.
	String mail_locale = getMailLocaleConfig();
    	
    	// create UsmLocale object from the mail locale
        return UsmLocale.getInstance(new Locale(mail_locale.substring(0,2), mail_locale.substring(3,5)), new Locale(mail_locale.substring(0,2), mail_locale.substring(3,5)));
    }
	
    /**
     * Resolution order is the mailserver/mail_locale configuration value if it is non-empty, then
     * the JVM's user.language and user.country joined by '_', then "en_us". The value "00_00",
     * compared ignoring case, is also replaced by "en_us".
     */
    private String getMailLocaleConfig()
    {
    	String mail_locale = null;
        Configuration config = new Configuration();
        ConfigurationObject co = config.getConfigurationObject("USV", "INSTALLED_DEFAULT", "mailserver", "mail_locale");
		
    	if(co != null && !Util.isEmpty(co.getValue()))
        {
        	mail_locale = co.getValue();
        }
        else
            mail_locale = !Util.isEmpty(System.getProperty("user.language")) && !Util.isEmpty(System.getProperty("user.country"))?System.getProperty("user.language") + "_" + System.getProperty("user.country"): "en_us";
		
    	if(mail_locale.equalsIgnoreCase("00_00"))
            mail_locale = "en_us";
		
    	return mail_locale;
    }
    
    private final ContentInfo getContentInfo()
    {
        return Util.getRequestContentInfo();
    }

    /**
     * These getters read fixed slots of the thread's request ContentInfo: 2 user, 5 user ID, 0
     * time zone, 3 tenant, 6 tenant ID and 7 SP ID. That ContentInfo is the one installed through
     * setContent, so call them only after a login or validateSession on the same thread.
     */
    protected LoggedInUser getUserObj()
    {
        return (LoggedInUser)getContentInfo().getParameter(2);
    }

    protected String getUserId()
    {
        return (String)getContentInfo().getParameter(5);
    }

    protected TimeZone getTimeZone()
    {
        return (TimeZone)getContentInfo().getParameter(0);
    }

    protected Tenant getTenantObj()
    {
        return (Tenant)getContentInfo().getParameter(3);
    }

    protected String getTenantId()
    {
        return (String)getContentInfo().getParameter(6);
    }

    protected String getSPId()
    {
        return (String)getContentInfo().getParameter(7);
    }

    protected boolean isSTEnabled()
    {
        //  the logged in tenant is master
        return getTenantObj().isSuperTenant();
    }

    protected boolean isUserSP()
    {
        return getUserObj().isSPAdmin();
    }

    protected boolean isUserST()
    {
        return getUserObj().isSuperAdmin();
    }

    /**
     * Splits each entry on '='. For example, "a=b" maps a to b, and a bare "a" maps a to an empty
     * string. A later entry with the same key overwrites an earlier one, and a null array gives an
     * empty table.
     */
    protected Hashtable<String, String> convertToHashTable(String[ ] properties)
    {
        Hashtable<String, String> hash = new Hashtable<String, String>();
        if (properties != null)
        {
            for (int i=0; i<properties.length; i++)
            {
                String[] temp = properties[i].split("=");
                hash.put(temp[0], temp.length > 1 ? temp[1] : "");
            }
        }
        return hash;
    }
    
    /**
     * Returns false only when catalogsystem/commontenantadministration is exactly "1". A missing
     * entry or any other value leaves the result true.
     */
    protected boolean isCatalogTenantAdministrationEnabled()
    {
    	
    	boolean usmTenantAdministrationEnabled = true;
    	Configuration config = new Configuration();
    	ConfigurationObject commonTenantAdminInfo = config.getConfigurationObject("USV", "INSTALLED_DEFAULT", "catalogsystem", "commontenantadministration");
        
    	if(commonTenantAdminInfo!= null && commonTenantAdminInfo.getValue().equals("1"))
        {
        	usmTenantAdministrationEnabled = false;
        }
       	
    	return usmTenantAdministrationEnabled;
    }

    /**
     * Parses "group=v1,v2" into group → [v1, v2]. Any entry with nothing after '=', such as
     * "group" or "group=", makes the whole result null. A null or empty array gives an empty
     * table.
     */
    protected Hashtable<String, Vector<String>> convertToGroupsHashTable(String[ ] properties)
    {
        Hashtable<String, Vector<String>> hash = new Hashtable<String, Vector<String>>();
        if (properties != null && properties.length > 0)
        {
            for (int i=0; i<properties.length; i++)
            {
            	String[] temp = properties[i].split("=");
            	
            	if(temp.length>1) //check for empty group values
            	{
            		if(temp[0]!=null && temp[1]!= null)
            			hash.put(temp[0], convertToVector(temp[1].split(",")));
            		else
            			return null;
            	}
            	else
            		return null;
            }
        }
        return hash;
    }

    protected Vector<String> convertToVector(String[ ] properties)
    {
        Vector<String> v = new Vector<String>();
        if (properties != null)
        {
            for (int i=0; i<properties.length; i++)
                v.add(properties[i]);
        }
        return v;
    }


    /**
     * Maps account labels to account IDs, keeping first-seen order and dropping duplicates. A
     * single unknown label makes the whole result null, and a non-String element makes the cast
     * throw ClassCastException.
     */
    protected Vector<String> convertToAccountVector( Vector<?> accounts )
    {

        Vector<String> accountIds = new Vector<String>();

        for (int i=0; i<accounts.size(); i++)
        {
            Account act = Account.getAccountByLabel((String)accounts.get(i));
            if ( act == null ) return null;
            if ( !(accountIds.contains ( act.getAccountID() )) )
                accountIds.add( act.getAccountID()  );

        }

        return accountIds;
    }




    /**
     * Installs a ContentInfo built from the user as the current thread's content, which the
     * getters above read back. Any exception raised while building it is discarded.
     */
    private void setContent( LoggedInUser userObj )
    {
        try
        {
            ContentInfo ci = new ContentInfo();
            ci.initialize( userObj );
            Util.setContentInfo( ci );

        }
        catch ( Exception e )
        {
        }
    }

    //  User id and password should be valid
    protected String logIn( String userID, String password, String domain ) throws WebServiceException
    {
        String sessionID = null;
        //  try to authenticate 
        IAuthenticate auth = null;
        LoggedInUser loggedInUser = null;
        String actualDomain = domain; 
        
        // If the domain resolves as a tenant login, it is replaced by that tenant's ID; otherwise
        // the caller's value is kept.
        Tenant tenant = TenantHelper.getTenantByLogin( domain);
        if(tenant == null){
        	domain = actualDomain;
		}else{
			domain = tenant.getTenantID();
		}
        try
        {
        	// A null or empty domain uses the authenticate overload that takes no domain.
        	if(domain!=null && domain.length()!=0)
        	{
        		auth = AuthenticationHelper.authenticate(userID, password, domain, useFastAuthenticate );
        	}
        	else
        	{
        		auth = AuthenticationHelper.authenticate(userID, password,useFastAuthenticate );
        	}
        		
        }
        catch ( Exception e )
        {
            log.error( "Authentication failed" );
            // Every authentication error is reported with the same fixed message, whatever its
            // cause.
            throw new WebServiceException( "Authentication failed" );
        }
        
        //  can we get user details
        if ( auth.isAuthenticated() )
        {
            try
            {
                User regUser = ContactHelper.getUser( userID );
               
                // When no domain was supplied, the LoggedInUser is created with the user's default
                // domain.
                if(domain == null || domain.trim().length() == 0){
                	domain = regUser.getDefaultDomain();
                }                
                loggedInUser = LoggedInUser.createInstance( regUser, domain, getDefaultMailLocaleInfo(), auth.getSecurityHandle() );

                // User must have read access to web services
                if (!Permission.checkAccess(new WebServicesDataObject(), loggedInUser, Permission.AccessType.READ_ACCESS))
                {
                    log.warn("User does not have permission to read web services");
                    throw new WebServiceException("User does not have access to read web services");
                }

                //A unique id represents this session
                sessionID = createSession( null, false, loggedInUser);
                return sessionID;
            }
            catch ( Exception e )
            {
                log.error( "Exception while logging in with username/password", e );
                // Every failure in this block, including the permission WebServiceException above,
                // is rethrown as a new WebServiceException that carries only the message.
                throw new WebServiceException( e.getMessage() );
            }

        }
        else
        {
            log.warn( "User could not be authenticated" );
            throw new WebServiceException( "username/password are invalid" );
        }

    }
    
    /**
     * The user ID comes from the authentication result, and the domain is always the user's
     * default domain. With useArtifactAsSessionId set, the artifact itself becomes the session
     * key; validateSession depends on this when it treats an unknown session ID as an artifact.
     */
    protected String logInToken( String artifact, boolean useArtifactAsSessionId ) throws WebServiceException
    {

        String sessionID = null;
        String domain    = null;
        IAuthenticate auth = null;
        LoggedInUser loggedInUser = null;
        try
        {
            auth = EiamAuthHelper.authenticateUsingArtifact(artifact, useFastAuthenticate);
        }
        catch ( Exception e )
        {
            log.error( "Session authentication failed" );
            throw new WebServiceException( "Session is invalid" );
        }

        //  can we get user details
        if ( auth.isAuthenticated() )
        {
            try
            {
                User user = ContactHelper.getUser( auth.getUserID() );
                domain = user.getDefaultDomain();
                loggedInUser = LoggedInUser.createInstance( user, domain, getDefaultMailLocaleInfo(), auth.getSecurityHandle() );

                // User must have read access to web services
                if (!Permission.checkAccess(new WebServicesDataObject(), loggedInUser, Permission.AccessType.READ_ACCESS))
                {
                    log.warn("User does not have permission to read web services");
                    throw new WebServiceException("User does not have access to read web services");
                }

                //A unique id represents this session
                sessionID = createSession( artifact, useArtifactAsSessionId, loggedInUser);
                return sessionID;
            }
            catch ( Exception e )
            {
                log.error( "Exception while logging in with artifact", e );
                throw new WebServiceException( e.getMessage() );
            }

        }
        else
        {
            log.warn( "Artifact is not authentic" );
            throw new WebServiceException( "Artifact Session is invalid" );
        }

    }

    /**
     * Artifact login whose session ID is always a fresh UUID.
     */
    protected String logInToken( String artifact ) throws WebServiceException
    {
    	return logInToken( artifact, false );
    }

    /**
     * Marks the user as logged in through web services, installs its ContentInfo on the current
     * thread, and caches the session with the current time as its last access. Because the
     * ContentInfo is set here, validateSession does not set it again for a session it has just
     * created.
     */
    private String createSession( String artifact, boolean useArtifactAsSessionId, LoggedInUser loggedInUser ) throws Exception
    {
        String sessionID;
        if ( useArtifactAsSessionId )
            sessionID = artifact;
        else
            sessionID = UUID.randomUUID().toString();

        loggedInUser.setLoggedInDevice ( LoggedInUser.LoggedInDevice.WEBSERVICE.getValue() );

        setContent( loggedInUser );
        WebServiceSession session = new WebServiceSession( sessionID, loggedInUser, System.currentTimeMillis() );
        WebServiceSessionCache.getInstance().put( CommonDB.getDB(), session );

        return sessionID;
    }

    //  End the session
    protected void logOut( String sessionID )
    {
        // Cache errors are only logged; the thread's DB session and ContentInfo are cleared in
        // every case.
        try
        {
            WebServiceSessionCache.getInstance().remove( CommonDB.getDB(), sessionID );
        }
        catch ( Exception e )
        {
            log.error( "Exception in removing session " + e.toString() );
        }
        //  remove the db session
        ThreadDbSession.endSession(  );
        Util.clearContentInfo();
    }

    // Sets the user id to proxy user id
    protected void setProxyUser(String sessionId, String proxyUserId, String proxyDomainId) throws ContentAccessDeniedException, ItemNotFoundException, Exception
    {
        // The proxy is built with the user's default domain, the default locale and no security
        // handle. Its logged-in tenant is then switched to proxyDomainId, which defaults to the
        // user's default domain, but only if the user holds a role there. Otherwise
        // ContentAccessDeniedException is thrown and the cache is not touched.
        WebServiceSessionCache sessionCache = WebServiceSessionCache.getInstance();


        // get user by proxy user id
        com.ca.usm.user.User u = com.ca.usm.domain.user.service.ContactHelper.getUser(proxyUserId);

        // A null result from the lookup means the user ID is unknown.
        if (u == null)
            throw new ItemNotFoundException("Cannot find user:" + proxyUserId);


        if (proxyDomainId == null)
            proxyDomainId = u.getDefaultDomain();


        LoggedInUser proxyUser = LoggedInUser.createInstance( u,
                u.getDefaultDomain(),
                Constants.DEFAULT_LOCALE, null );


        //  check if this user has access to tenant
        if ( proxyUser.getRoleInDomain( proxyDomainId ) != null )
        {
            proxyUser.setLoggedInTenantID( proxyDomainId );
            sessionCache.setProxyUser(CommonDB.getDB(), sessionId, proxyUser);
        }
        else
            throw new ContentAccessDeniedException("user does not have access to this domain");

    }

    // unsets the proxy user
    protected void unsetProxyUser(String sessionId) throws Exception
    {
        WebServiceSessionCache sessionCache = WebServiceSessionCache.getInstance();
        sessionCache.unsetProxyUser(CommonDB.getDB(), sessionId);

    }

    //validates session - also sets the content info from the proxy user if there is one, else from the session user
    protected boolean validateSession(String sessionId) throws WebServiceException
    {
        boolean validSession = false, newSession = false;

        WebServiceSessionCache sessionCache = WebServiceSessionCache.getInstance();
        try
        {
            if( Util.isEmpty( sessionId ) )
                throw new WebServiceException( "SessionID cannot be NULL." );

            CommonDB db = CommonDB.getDB();
            // A cached session is checked for idle expiry. An unknown ID is tried as an artifact,
            // and a successful artifact login caches a session under that same ID.
            WebServiceSession session = sessionCache.get(db, sessionId );

            if( session == null )
            {
                //maybe the session is Artifact
                logInToken( sessionId, true);
                newSession = true;
                session    = sessionCache.get(db, sessionId );
            }
            else
            {
                //  check for expiration
                long expirationTime = ( System.currentTimeMillis() - getMaxIdleTimeInMilliSeconds() );
                // For example, with an 1800-second timeout, a session last used more than
                // 1,800,000 ms ago is removed from the cache and rejected.
                if ( session.getLastAccessTime() < expirationTime )
                {
                    log.warn( "Session has expired" );
                    session = null;
                    sessionCache.remove( db, sessionId );
                    throw new WebServiceException( "Session is invalid" );
                }
            }

            if( session != null )
            {
                // A session created just now already has its ContentInfo from createSession. An
                // existing session gets it here, with the proxy user taking precedence, and is
                // then written back through update.
                if (!newSession){
                    setContent( (session.getProxyUser() == null )?session.getUser(): session.getProxyUser());
                    sessionCache.update(db, session );
                }                

                validSession = true;
            }

            // Returns false only if an artifact login succeeded but the cache holds no session
            // under that ID; every other failure throws.
            return validSession;
        }
        catch (WebServiceException e )
        {
            // A WebServiceException passes through unchanged; any other exception is logged and
            // wrapped with its message.
            throw e;
        }
        catch ( Exception e )
        {
        	log.error( "Exception while validating session", e );
            throw new WebServiceException( e.getMessage() );
        }
    }

    public static long getMaxIdleTimeInMilliSeconds()
    {
        // The install timeout is treated as seconds, so 1800 becomes 1,800,000 ms. The L suffix
        // makes the product long, which keeps large timeouts from overflowing int.
        return SystemInstall.getSystemInstall().getTimeout() * 1000L;
    }

    /**
     * Checks only the first whitespace-separated token, read as year/month/day separated by '/'.
     * It passes a month from 0 to 12, a day from 0 to 31 and a four-digit year. Fewer than three
     * parts returns false, a non-numeric part throws NumberFormatException, and an empty or blank
     * string throws NoSuchElementException.
     */
    protected boolean validateDateFormat( String openeddate)
    {
        StringTokenizer tokenizer = new StringTokenizer(openeddate);
        String[] temp = tokenizer.nextToken().split("/");
        if ( temp.length >= 3 )
        {
            int year = Integer.parseInt( temp[0] );
            int month = Integer.parseInt( temp[1] );
            int day = Integer.parseInt( temp[2] );

            if ( month < 0 ||  month > 12 )
                return false;
            else if ( day < 0 ||  day > 31 )
                return false;
            else if ( year < 1000 ||  year > 9999 )
                return false;
            return true;
        }
        else
            return false;
    }

    protected wv.Date parsewvDate( String strDate ) throws Exception
    {
        // A null or empty string yields null instead of a date.
        if ( strDate != null && strDate.length() != 0 )
        {
            // Strings of up to 11 characters are treated as a date alone and given midnight, so
            // that a "MM/dd/yyyy" value matches the full pattern.
            if( strDate.length() <= 11 )
            {
                strDate +=  " 00:00:00" ;
            }
            // Parsed in the time zone from the thread's ContentInfo, then converted to GMT.
            CADate dt = new CADate( strDate, "MM/dd/yyyy HH:mm:ss", getTimeZone() );
            return  dt.toGMT().toWvDate();
        }
        else
            return null;
    }
    
    /**
     * SP admins may access any business unit. Other users need their logged-in tenant to exist.
     * Super admins may also access their own tenant or any unit whose path contains
     * "/<tenantId>/": tenant T1 reaches a unit with path "/T0/T1/B2/" but not one with "/T0/B2/".
     * Everyone else may access only their own tenant ID.
     */
    protected boolean hasAccess( String businessUnitId )
    {

        if ( !isUserSP() )
        {
            
            Tenant loggedinTenant = TenantHelper.getTenant( getTenantId() );
            if ( loggedinTenant == null )
                return false;
            
            if ( isUserST() )
            {
                //  can access tenant from tree .. check the path
                Tenant businessUnit = TenantHelper.getTenant( businessUnitId );
                if ( businessUnit == null )
                    return false;
                String path = businessUnit.getPath();
                
                if ( !businessUnitId.equals( getTenantId() ) && ( path == null || path.indexOf( "/" + getTenantId() + "/" ) == -1 ) )
                    //  does not belong to the st tree
                    return false;
            }
            else
            {
                //  should be the same id
                if ( !businessUnitId.equals( getTenantId() ) )
                    return false;
            }
        }

        return true;

    }	


}
