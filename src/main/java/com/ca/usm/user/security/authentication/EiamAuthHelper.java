/*
 * Authenticates users against an EIAM backend by password, credentials, artifact or an already
 * known identity, and fills an EIAMAuthenticate result whose authenticated flag and
 * account-control code come from one shared status check. Each authenticate method gets the
 * default SafeContext from EiamConnectionManager, tries the backend call, then passes the user id
 * to checkUserStatus. That method picks the outcome from certificate users, the external-directory
 * setting, or the user's suspended and change-password attributes. Other helpers resolve user ids
 * to principal names or active contacts, list users and groups, and copy directory profile data
 * into a map. Whether an external directory or SiteMinder is configured, and the default
 * certificate identity, are computed once and kept in static fields; uninitialize closes the
 * context of every registered connection manager.
 */
package com.ca.usm.user.security.authentication;

import com.ca.eiam.SafeBackendServerException;
import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeException;
import com.ca.eiam.SafeFilter;
import com.ca.eiam.SafeGlobalUser;
import com.ca.eiam.SafeGlobalUserGroup;
import com.ca.eiam.SafePasswordException;
import com.ca.eiam.SafeSession;
import com.ca.eiam.SafeStoredObject;
import com.ca.eiam.SafeUser;
import com.ca.eiam.SafeUserGroup;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.ITPAMWebserviceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EiamAuthHelper {

    private static final Log log = LogFactory.getLog(EiamAuthHelper.class);

    public static final String EIAM_GROUP_WF_ADMIN = "Workflow Admin";
    public static final String EIAM_GROUP_WF_SUPERUSER = "Workflow SuperUser";
    public static final String APPUSERS_FOLDER_ROOT_PATH = "/custom/Users/";

    /**
     * Marker user id set on the result when an artifact or credential login yields no identity, so
     * callers can tell a failed lookup from a real user.
     */
    public static final String INVALID_ARTIFACT_STR = "InvalidEiamArtifact";
    public static boolean isADUser = false;


    /***********************************************************************
     * Helper method used by authenticate() methods to check user status.
     *
     * @param userid
     * @param authObj
     * @param isAuthenticated
     * @throws SafeException
     ***********************************************************************/
    private static void checkUserStatus(String userid, EIAMAuthenticate authObj,
            boolean isAuthenticated) throws SafeException{
    	// Delegates with isAdUser false, so a failed login here is reported as invalid credentials
    	// rather than an expired password.
    	checkUserStatus(userid, authObj, isAuthenticated, false);
    }

    /***********************************************************************
     * Helper method used by authenticate() methods to check user status.
     *
     * @param userid
     * @param authObj
     * @param isAuthenticated
     * @param isAdUser
     * @throws SafeException
     ***********************************************************************/
    private static void checkUserStatus(String userid, EIAMAuthenticate authObj,
            boolean isAuthenticated, boolean isAdUser) throws SafeException{

    	log.trace("checkUserStatus() - userid: " + userid);
        // Both flags start true, but each branch below either overwrites them or throws, so the
        // defaults only matter if neither attribute source is reached.
        boolean suspended = true;
        boolean changePasswordNextLogin = true;

        // Certificate users short-circuit all directory checks: the id must start with "cert" in
        // any case, for example "CERT_X", and ContactHelper must also confirm it before it is
        // accepted as OK.
        if (isAuthenticated && userid != null && userid.toLowerCase().startsWith("cert") && ContactHelper.isCertUser(userid)) {
            authObj.setAuthenticated(true);
            authObj.setUserAccountContol(IAuthenticate.USER_CONTROL_OK);
        } else if (isExternalDirectory()) {
        	if(isAuthenticated) {
        		authObj.setAuthenticated(true);
        		authObj.setUserAccountContol(IAuthenticate.USER_CONTROL_OK);
        	} else if (isAdUser){
        		authObj.setAuthenticated(false);
        		authObj.setUserAccountContol(IAuthenticate.USER_CONTROL_PW_EXPIRED);
        	} else {
        		authObj.setAuthenticated(false);
        		authObj.setUserAccountContol(IAuthenticate.USER_CONTROL_INVALID_CREDENTIAL);
        	}
        } else {
            // Prefer attributes from the live session, which only exists for non-fast logins; each
            // attribute list's first value is turned into a Boolean through its string form, so
            // anything other than "true" in any case reads as false.
            if(authObj.getSecurityHandle() != null && authObj.getSecurityHandle().getSession() != null){
                SafeSession session = (SafeSession)authObj.getSecurityHandle().getSession();
                List<?> suspendedValues = session.getAttr("gu:Suspended");
                suspended = Boolean.valueOf(String.valueOf(suspendedValues.get(0)));
                List<?> changePasswordValues = session.getAttr("gu:ChangePasswordNextLogin");
                changePasswordNextLogin = Boolean.valueOf(String.valueOf(changePasswordValues.get(0)));
            } else{
                // No session means a fast login, a session-id login or a failed login, so the user
                // is looked up in the directory by principal name first and then by plain name.
                try{
                    SafeGlobalUser user = new SafeGlobalUser();
                    SafeContext safeContext = EiamAuthHelper.getEiamDefaultSafeCtx();
                    user.setContext(safeContext);
                    try{user.soRetrieveByPrincipalName(userid);}catch(Exception e){user.soRetrieveByName(userid);}

                    if (null != user) {
                      suspended = user.isSuspended();
                      changePasswordNextLogin = user.isChangePasswordNextLogin();
                    } else {
                    	log.debug("checkUserStatus() - user doesn't exist: " + userid);
                    }
                } catch(SafeException e) {
                    // Lookup failure marks the result as invalid credentials before rethrowing, so
                    // a caller that catches the exception still sees a rejected login.
                    authObj.setAuthenticated(false);
                    authObj.setUserAccountContol(IAuthenticate.USER_CONTROL_INVALID_CREDENTIAL);
                    log.error("checkUserStatus() - unexpected exception thrown. userid: " + userid);
                    throw e;
                }
            }

           // Suspension wins over every other state, even for a correct password. The
           // password-change state only applies after a successful login. When the login failed
           // and the account is not suspended, none of these branches runs and the result keeps
           // whatever it already held.
           if (suspended) {
               log.debug("checkUserStatus() - USER ACCOUNT SUSPENDED/LOCKED - userid: " + userid);
               authObj.setAuthenticated(false);
               authObj.setUserAccountContol(IAuthenticate.USER_CONTROL_LOCKOUT);
           } else if (changePasswordNextLogin && isAuthenticated) {
               log.debug("checkUserStatus() - PASSWORD NEEDS TO BE CHANGE - userid: " + userid);
               authObj.setAuthenticated(true);
               authObj.setUserAccountContol(IAuthenticate.USER_CONTROL_CHANGEPWD);
           } else if (isAuthenticated) {
               authObj.setAuthenticated(true);
               authObj.setUserAccountContol(IAuthenticate.USER_CONTROL_OK);
           }
        }
    }


    /***********************************************************************
     * Authenticate using CA EIAM userid and password.
     *
     * @param credentials
     * @return EIMAuthenticate object
     * @throws SafeException
     ***********************************************************************/
    public static IAuthenticate authenticateUsingCredentials(String credentials) throws SafeException {
        // Credential login: on success the session is wrapped in a security handle and its
        // identity goes through the status check; on any SafeException the result only carries
        // INVALID_ARTIFACT_STR as user id.
        EIAMAuthenticate eiamAuth = new EIAMAuthenticate();
        SafeSession session = null;

        try {
            session = EiamAuthHelper.getEiamDefaultSafeCtx().authenticateWithCredentials(credentials);
        }catch(SafeException e) {
            session = null;
        }

        if (session != null) {
            eiamAuth.setSecurityHandle(new EIAMSecurityHandle(session));
            checkUserStatus(session.getIdentity(),eiamAuth, true);
        }
        else
            eiamAuth.setUserID(EiamAuthHelper.INVALID_ARTIFACT_STR);

        return eiamAuth;
    }


    /***********************************************************************
     * Authenticate using CA EIAM artifact.
     *
     * @param artifact
     * @return EIMAuthenticate object
     * @throws Exception
     ***********************************************************************/
    public static IAuthenticate authenticateUsingArtifact(String artifact) throws Exception{
    	// Uses the full artifact login that creates a session, so the status check can read the
    	// session's attributes.
    	return authenticateUsingArtifact(artifact,false);
    }


    /*
     *  method obtains and returns principal name when userid is
     *  email format or name format (as oposed to principal name)
     */
    public static String  getUserPrincipalName(String userID){
    	// Resolves an id given as an email address, a name or a principal name to the directory
    	// principal name, returning null when neither lookup finds the user or the context cannot
    	// be obtained.
    	if(log.isDebugEnabled())
    		log.debug("getUserPrincipalName -" + userID);
        SafeGlobalUser user = new SafeGlobalUser();
        try{
	        SafeContext safeContext = getEiamDefaultSafeCtx();
	        user.setContext(safeContext);
	        try {
	        	if(log.isDebugEnabled())
	        		log.debug("getUserPrincipalName - Retrieving user:"+ userID + " by principal name");
	        	// Principal-name lookup is tried first; any failure falls through to a lookup by
	        	// name on the same user object.
	        	user.soRetrieveByPrincipalName(userID);
	        	if(log.isDebugEnabled())
	        		log.debug("getUserPrincipalName - Successfully Retrieved user by principal name:" + user.getPrincipalName() );
	        }catch(Exception e) {
	        	log.warn("getUserPrincipalName - Could NOT be retrieved  by principal name, trying to retrieve by Name");
	        		
	        	try {
	        		if(log.isDebugEnabled())
	        			log.debug("getUserPrincipalName - Retrieving user:"+ userID + " by Name");
	        		user.soRetrieveByName(userID);
	        		if(log.isDebugEnabled())
	        			log.debug("getUserPrincipalName - Successfully Retrieved user by Name:" + user.getPrincipalName() );
			    }catch(Exception ee) {
			    	log.warn("getUserPrincipalName - Could NOT be retrieved  by name, returning NULL");
			    	return null;
			    }
	        }
	        if(log.isDebugEnabled())
	        	log.debug("getUserPrincipalName -" + "Email="+user.getEmailAddress()+" Principal Name="+user.getPrincipalName()+" Domain="+user.getDomain());
        }catch(Exception eee){
        	log.warn("getUserPrincipalName - Principal Name could be determined. OUTER LOOP Exception:"+ userID);
        	return null;
        }
        
        // Reached only after one of the two lookups succeeded, so the user object has been filled
        // from the directory.
        return user.getPrincipalName();
    }


    /*
     *  method obtains and returns userid from service view,
     *  when userid is email format or Name format (or principal name)
     */
    private static String getValidUserID(String userID) {
    	// Maps a login id to an id that matches an active contact, trying in order: the id itself,
    	// then the directory user's email address, principal name, and principal name with its
    	// domain removed. Returns null when nothing matches or any step throws.
    	log.info("getValidUserID-"+userID);
    	
    	String newuserid = null;
    	try{
    		// An id that already names an active contact is returned as is, without touching the
    		// directory.
    		if(ContactHelper.getActiveUser(userID) != null) {
    			newuserid = userID;
    			
    		}else{
    	        SafeGlobalUser user = new SafeGlobalUser();
    	        SafeContext safeContext = getEiamDefaultSafeCtx();
    	        user.setContext(safeContext);
    	        try{user.soRetrieveByPrincipalName(userID);}catch(Exception e){user.soRetrieveByName(userID);}

            	log.info("getValidUserID-"+"Email="+user.getEmailAddress()+" Principal Name="+user.getPrincipalName()+" Domain="+user.getDomain());

    	        if(ContactHelper.getActiveUser(user.getEmailAddress()) != null) {
    				log.info("Valid contact found that matches LDAP User Object's Email Address:"+user.getEmailAddress());
    	        	newuserid = user.getEmailAddress();

    	        } else if(ContactHelper.getActiveUser(user.getPrincipalName()) != null) {
    				log.info("Valid contact found that matches LDAP User Object's Principal Name:"+user.getPrincipalName());
    	       		newuserid = user.getPrincipalName();

    	        } else if(!Util.isEmpty(user.getDomain()) && ((user.getPrincipalName()).indexOf("\\") > 0) && ContactHelper.getActiveUser(((user.getPrincipalName()).substring((user.getPrincipalName()).indexOf("\\")+1))) != null) {
    				log.info("Valid contact found that matches LDAP User Object's Principal Name stripped off domain:"+user.getPrincipalName());
    	       		newuserid = (user.getPrincipalName()).substring((user.getPrincipalName()).indexOf("\\")+1);
    	       	} else {
    	            log.error("No Valid contact found that matches userid, nor email nor principalname. UserID passed ="+userID);
    	        }
    		}
    	}catch(Exception e) {
    		// Any failure, including a missing user in both lookups, is logged and ends in a null
    		// id rather than an exception.
    		log.error(e.getMessage());
    		newuserid = null;
    	}
    	return newuserid;
    }


    /***********************************************************************
     * Authenticate using CA EIAM artifact.
     *
     * @param artifact
     * @param useFastAuthenticate
     * @return EIMAuthenticate object
     * @throws Exception
     ***********************************************************************/
    public static IAuthenticate authenticateUsingArtifact(String artifact,boolean useFastAuthenticate) throws Exception {
    	// Artifact login. The fast path returns only an identity and no session, so the security
    	// handle wraps a null session and the status check falls back to a directory lookup. The
    	// full path yields a session whose attributes the status check reads.
    	log.trace("authenticateUsingArtifact()");

        EIAMAuthenticate eiamAuth = new EIAMAuthenticate();
        SafeSession session = null;
        boolean authenticated = false;
        String userid = null;
        try {
        	try{
	            if (useFastAuthenticate) {
	            	userid = EiamAuthHelper.getEiamDefaultSafeCtx().fastAuthenticateWithArtifact(artifact);
	            } else {
	            	session = EiamAuthHelper.getEiamDefaultSafeCtx().authenticateWithArtifact(artifact);
	            	userid = session.getIdentity();
	            }
	            // Reached only when the backend call did not throw, so authenticated is set only
	            // for an accepted artifact.
	            eiamAuth.setSecurityHandle(new EIAMSecurityHandle(session));
	            authenticated = true;
	            eiamAuth.setUserID(userid);
        	} catch(SafeException e){
        		authenticated = false;
	        	if(log.isDebugEnabled())
	        		showException(e);
        	}

        	// No identity means the status check is skipped entirely; the result stays
        	// unauthenticated with INVALID_ARTIFACT_STR as its user id.
        	if(userid == null){
        		userid = INVALID_ARTIFACT_STR;
        		eiamAuth.setUserID(userid);
        	} else {
        		// The status check runs with the backend's raw identity; only afterwards is the
        		// stored user id replaced by the contact-matching id, which may be null when no
        		// contact matches.
        		checkUserStatus(userid,eiamAuth,authenticated);

        		/* check userid exists in ServiceView else get alternate userid to log */
        		eiamAuth.setUserID(getValidUserID(userid));
        	}
        }catch(Exception e){
        	log.error("Exception in Authentication",e);
        	throw e;
        }
        log.trace("authenticateUsingArtifact() - Authenticated=" + eiamAuth.isAuthenticated());
        return eiamAuth;
    }


    /***********************************************************************
	 * Authenticate using CA EIAM userid and password.
	 *
	 * @param userid
	 * @param pwd
	 * @param useFastAuthenticate
	 * @return EIMAuthenticate object
	 * @throws Exception
	 ***********************************************************************/
    public static IAuthenticate authenticate(String userid, String pwd,boolean useFastAuthenticate) throws Exception {

        // Password login. The status check always runs afterwards, whatever the backend said, so
        // suspension and password-change rules apply even to a failed attempt.
        EIAMAuthenticate eiamAuth = new EIAMAuthenticate();
        SafeSession session = null;
        boolean authenticated = false;
        boolean isADUser = false;
        try {
        	try{
	            // The id is stored before any backend call so the result names the user even when
	            // authentication fails.
	            eiamAuth.setUserID(userid);

	            // If the backend does not answer the ping, nothing is attempted, no handle is set
	            // and the user is checked as unauthenticated.
	            if(EiamAuthHelper.getEiamDefaultSafeCtx().pingBackend()) {
	                if (useFastAuthenticate) {
	                	EiamAuthHelper.getEiamDefaultSafeCtx().fastAuthenticateWithPassword(userid, pwd);
	                } else {
	                    session = EiamAuthHelper.getEiamDefaultSafeCtx().authenticateWithPassword(userid, pwd);
	                }
	                // For the fast path session is still null here, so the handle carries no
	                // session and the status check looks the user up in the directory.
	                eiamAuth.setSecurityHandle(new EIAMSecurityHandle(session));
	                authenticated = true;
	            }
	        } catch(SafePasswordException e){
	        	log.error("Error occurred while authenticate:" + e.getMessage());

	        	if(log.isDebugEnabled())
	        		showException(e);

	        	// A password exception with code 27 is handled differently by directory type: with
	        	// the internal store it still counts as a successful login, so the change-password
	        	// state can be applied; with an external directory it sets the flag that makes
	        	// checkUserStatus report USER_CONTROL_PW_EXPIRED.
	        	if(e.getException() == 27){
	        		if(!isExternalDirectory()){
	        			authenticated = true;
	        		} else {
	        			isADUser = true;
	        		}

	        	}

	        } catch(SafeException e){
	        	// Any other backend error is treated as a failed login and left to the status
	        	// check.
	        	authenticated = false;
	        	log.error("Error occurred while authenticate:" + e.getMessage());
	        	if(log.isDebugEnabled())
	        		showException(e);
	        }

            // This local flag is distinct from the static isADUser field, so the AD condition seen
            // here is passed only through this call.
            checkUserStatus(userid,eiamAuth,authenticated, isADUser);
            isADUser = false;

        }catch(Exception e){
        	log.error("Exception in Authentication",e);
        	throw e;
        }
        return eiamAuth;
    }


    /**************************************************************************
     * Authenticate using CA EIAM using Siteminder Sess ID.
     *
     * @param identity
     * @param bypassStatusCheck
     * @return EIMAuthenticate object
     * @throws Exception
     **************************************************************************/
    @SuppressWarnings("deprecation")
	public static IAuthenticate authenticateUsingSess(String identity,boolean bypassStatusCheck) throws Exception{
        // Login by an identity already established elsewhere, with no password or artifact checked
        // here; the id is trusted as given and only the account status is checked.
        log.trace("authenticateUsingSess() - " + identity);

        EIAMAuthenticate eiamAuth = new EIAMAuthenticate();
        try {
            String userid = identity;
            eiamAuth.setUserID(userid);
            // When bypassStatusCheck is true the result is marked OK without any directory lookup,
            // so even a suspended account passes.
            if(bypassStatusCheck){
            	eiamAuth.setAuthenticated(true);
            	eiamAuth.setUserAccountContol(IAuthenticate.USER_CONTROL_OK);
            } else
            	checkUserStatus(userid,eiamAuth,true);
        }catch(Exception e){
        	log.error("Exception in Authentication",e);
        	throw e;
        }
        log.trace("authenticateUsingSess() - Authenticated=" + eiamAuth.isAuthenticated());
        return eiamAuth;
    }


    /***********************************
     * Helper method to show exception.
     *
     * @param ee
     **********************************/
    public static void showException(SafeException ee)
    {
    	// Writes every diagnostic the exception carries: its text, the sponsor error only when its
    	// code is non-zero, each entry of the debug queue, and finally the stack trace.
    	log.error("Exception [" + ee.getExceptionString() + "]");
    	if (ee.getSponsorError() != 0)
    	{
    		log.error("Sponsor Error: [" +  ee.getSponsorErrorString() + "]");
    	}
    	List<?> dbgq = ee.getErrorDebugQ();
    	int count = dbgq.size();
    	for (int i=0; i < count; i++)
    	{
    		log.error("Debug: [" + dbgq.get(i) + "]");
    	}
        log.error("EiamAuthHelper exception", ee);
    }


    /*****************************************************************
     * Creating default CA EIAM context using session & app name.
     *
     * @param session
     * @return SafeContext
     * @throws SafeBackendServerException
     * @throws SafeException
     ****************************************************************/
	public static SafeContext getEiamContext(SafeSession session) throws SafeBackendServerException, SafeException {

		// Builds a fresh context on each call rather than using the shared default one, pointing
		// it at the JVM temp directory, the configured backend and locale, and attaching the given
		// session under the configured application name.
		SafeContext context = new SafeContext();
        context.setSafLocation(System.getProperty("java.io.tmpdir"));
        context.setBackend(EiamAuthHelper.getEiamDefaultBackend());
        context.setLocale(EiamAuthHelper.getEiamDefaultLocale());
        context.attach(EiamAuthHelper.getEiamDefaultAppName(), session);

        return context;
    }


	/*******************************************
	 * Getting default CA EIAM SafeContext.
	 *
	 * @return SafeContext
	 * @throws SafeException
	 ******************************************/
    public static SafeContext getEiamDefaultSafeCtx() throws SafeException {
    	// The context comes from the connection manager singleton; the expiry check below costs a
    	// session read, so it only runs when trace logging is on.
    	SafeContext context = EiamConnectionManager.getInstance().getContext();

    	if(log.isTraceEnabled())
    		logIfCertSessionExpires(context, null);

        return context;
    }


    /******************************************
	 * Getting CA EIAM SafeContext.
	 *
	 * @param user
	 * @param password
	 * @return SafeContext
	 * @throws SafeException
	 *****************************************/
    public static SafeContext getEiamGlobalSafeCtx(String user,String password) throws SafeException {
        // Context bound to the given user and password, supplied by the connection manager.
        return  EiamConnectionManager.getInstance().getGlobalContext(user, password);
    }


    /**************************************
     * Logging to check valid CA EIAM state.
     *
     * @param ctx
     * @param sess
     * @return boolean
     *************************************/
    private static boolean logIfCertSessionExpires(SafeContext ctx, SafeSession sess) {
    	// A non-null context overrides the session argument with its own session, so the argument
    	// is only used when ctx is null.
    	if(ctx != null)
    		sess = ctx.getSession();

    	log.trace("logIfCertSessionExpires()- Ctx=" + ctx  + ", Sess = " + sess);
    	// Reports expiry when the session's expire time is already past the local clock; it only
    	// logs and returns true, and never renews the session.
    	if(sess != null && sess.getExpireTime().before(new Date())) {
    		log.info("logIfCertSessionExpires() - ERROR - Default attached Cert SafeSession expired. Ctx=" + ctx  + ", Sess = " + sess + " (If EIAM Server and Service View are on different machines with different times, this expiration message may be wrong).");
    		return true;
    	}
    	return false;
    }


    /********************************************
	 * Getting default CA EIAM SafeSession.
	 *
	 * @return SafeSession
	 * @throws SafeException
	 *******************************************/
    public static SafeSession getEiamDefaultCertSess() throws SafeException {
    	// Session attached to the default context; its identity and export form the default
    	// certificate name and artifact below.
    	return EiamAuthHelper.getEiamDefaultSafeCtx().getSession();
    }


    /********************************************
	 * Get application name from EiamConfiguration.
	 *
	 * @return String
	 *******************************************/
    public static String getEiamDefaultAppName() {
         return EiamConnectionManager.getInstance().getApplicationName();
    }


    /********************************************
	 * Get global user folder path from EiamConfiguration.
	 *
	 * @return String
	 *******************************************/
    public static String getEiamGlobalUsersFolderPath()  {
         return EiamConnectionManager.getInstance().getGlobalUsersFolderPath();
    }


    /********************************************
	 * Get locale from EiamConfiguration.
	 *
	 * @return Locale object
	 *******************************************/
    public static Locale getEiamDefaultLocale() {
        return EiamConnectionManager.getInstance().getLocale();
    }


    /********************************************
	 * Get CA EIAM backend host.
	 *
	 * @return String
	 *******************************************/
    public static String getEiamDefaultBackend() {
        return EiamConnectionManager.getInstance().getHost();
    }


    /********************************************
	 * Getting CA EIAM Session Artifact.
	 *
	 * @return String
	 * @throws SafeException
	 *******************************************/
    public static String createEiamDefaultCertArtifact() throws SafeException {
        // Exports the default session into a string artifact, the same kind of value
        // authenticateUsingArtifact accepts.
        return getEiamDefaultCertSess().exportSession();
    }

    
	/**
	 * Get Global User Ids
	 *
	 * @param sc
	 * @param filtersList
	 * @return
	 * @throws SafeException
	 */
	@SuppressWarnings("unchecked")
	public static String[] getGlbUserIds(SafeContext sc, List<SafeFilter> filtersList) throws SafeException {
        // Runs the filters as a global-user search and returns one id per match, in the order the
        // search returned them.
        log.trace("getGlbUserIds()");

        SafeGlobalUser glbUser = null;
        ArrayList<String> useridsV = new ArrayList<String>();

        try {
            List<SafeGlobalUser> userQ = sc.searchGlobalUsers(filtersList);
            int count = userQ.size();

            for (int m=0; m < count; m++) {
                glbUser = userQ.get(m);
                log.trace("getGlbUserIds()" + glbUser.getPath());
                // Principal name is preferred for each user; if reading it throws, that user's
                // plain user name is used instead, so one array can mix both forms.
                try{
                    useridsV.add(glbUser.getPrincipalName());
                }catch(Exception e){
                    useridsV.add(glbUser.getUserName());
                }
            }
        } catch(SafeException e) {
            // Search failures are logged in full through showException and rethrown to the caller.
            log.error("getGlbUserIds() - Error...");
            showException(e);
            throw e;
        }

        String[] strArr = useridsV.toArray(new String[useridsV.size()]);
        if (strArr == null) {
        	strArr = new String[0];
        }

        return strArr;
    }


	/**
	 * Get Application User Ids
	 *
	 * @param sc
	 * @param filtersList
	 * @return
	 * @throws SafeException
	 */
	@SuppressWarnings("unchecked")
	public static String[] getAppUserIds(SafeContext sc, List<SafeFilter> filtersList) throws SafeException {
		// Same pattern as getGlbUserIds but over application users, returning each user's name.
		log.trace("getAppUserIds()");

		SafeUser appUser = null;
		ArrayList<String> useridsV = new ArrayList<String>();

		try {
			List<SafeUser> userQ = sc.searchUsers(filtersList);
			int count = userQ.size();

			for (int m = 0; m < count; m++) {
				appUser = userQ.get(m);
				log.trace("getAppUserIds()" + appUser.getPath());
				String appUserId = appUser.getName();
				useridsV.add(appUserId);
			}
		} catch (SafeException e) {
			log.error("getAppUserIds() - Error...");
			showException(e);
			throw e;
		}

		String[] strArr = useridsV.toArray(new String[useridsV.size()]);
		if (strArr == null) {
			strArr = new String[0];
		}

		return strArr;
	}


    /***********************************************
	 * Check if global group exists in CA EIAM. 
	 *
	 * @param groupId
	 * @return boolean
	 **********************************************/
    public static boolean isGlobalGroupExists(String groupId){
    	// Uses the default context; if it cannot be obtained the group is reported as absent
    	// instead of throwing.
    	SafeContext sc = null;
    	try{
    		sc = EiamAuthHelper.getEiamDefaultSafeCtx();
    	}catch(SafeException e){
    		log.error("isGlobalGroupExists() - cannot get default context", e);
    		return false;
    	}
    	return EiamAuthHelper.isGlobalGroupExists(sc, groupId);
    }


    /***********************************************
	 * Check if global group exists in CA EIAM. 
	 *
	 * @param sc
	 * @param groupId
	 * @return boolean
	 **********************************************/
    public static boolean isGlobalGroupExists(SafeContext sc, String groupId){
        log.trace("isGlobalGroupExists(), groupid=" + groupId);

        // Existence is tested by trying to load the global group by principal name; any
        // SafeException, whether not found or a backend error, reads as false.
        try{
            SafeGlobalUserGroup globalGroup = new SafeGlobalUserGroup();
            globalGroup.setContext(sc);
            globalGroup.soRetrieveByPrincipalName(groupId);
            return true;
        }catch(SafeException e){
            return false;
        }
    }


    /**************************************************
	 * Check if application group exists in CA EIAM. 
	 *
	 * @param groupId
	 * @return boolean
	 *************************************************/
    public static boolean isAppGroupExists(String groupId){
    	// Default-context variant; a context failure is logged and reported as no group.
    	SafeContext sc = null;
    	try{
    		sc = EiamAuthHelper.getEiamDefaultSafeCtx();
    	}catch(SafeException e){
    		log.error("isAppGroupExists() - cannot get default context", e);
    		return false;
    	}
        return EiamAuthHelper.isAppGroupExists(sc,groupId);
    }


    /**************************************************
	 * Check if application group exists in CA EIAM. 
	 *
	 * @param sc
	 * @param groupId
	 * @return boolean
	 *************************************************/
    public static boolean isAppGroupExists(SafeContext sc, String groupId){
        log.trace("isAppGroupExists(), groupid=" + groupId);

        // Application groups are loaded by name, not principal name; any SafeException reads as
        // false.
        try{
            SafeUserGroup appGroup = new SafeUserGroup();
            appGroup.setContext(sc);
            appGroup.soRetrieveByName(groupId);
            return true;
        }catch(SafeException e){
            return false;
        }
    }


    /**********************************************************************************
	 * Get user's application group names from CA EIAM.
	 *
	 * @param session
	 * @param userid
	 * @param includeAppGroups
	 * @param includeGlobalGroups
	 * @param includeDynamicGroups
	 * @return Vector<String>
	 * @throws SafeException
	 *********************************************************************************/
    public static Vector<String> getGroupNamesForUser(SafeSession session, String userid, boolean includeAppGroups, boolean includeGlobalGroups, boolean includeDynamicGroups) throws SafeException {
    	// Merges selected group lists from the two-argument overload, whose array positions are 0
    	// for application, 1 for global and 2 for dynamic groups. With only includeAppGroups true,
    	// just list 0 is added; null lists are skipped.
    	Vector<String> allGroups = new Vector<String>();

    	 List<String>[] groupsListArr = getGroupNamesForUser(session,userid);
         for(int j=0; null != groupsListArr && j< groupsListArr.length; j++) {
         	if(((j==0 && includeAppGroups) || (j==1 && includeGlobalGroups) || (j==2 && includeDynamicGroups)) && groupsListArr[j] != null)
 				allGroups.addAll(groupsListArr[j]);
         }

         return allGroups;
    }


    /**********************************************************************************
	 * Get user's application group names from CA EIAM.
	 *
	 * @param session
	 * @param userid
	 * @return List<String>[]
	 * @throws SafeException
	 *********************************************************************************/
    public static List<String>[] getGroupNamesForUser(SafeSession session, String userid) throws SafeException
    {

    	// Array of three lists in the fixed order application, global, dynamic; all three entries
    	// stay null if userid is empty.
    	List<String>[] groupsListArr = new List[3];

    	if(session != null && session.isAuthenticated() && userid.indexOf("\\") == -1)
		{
			groupsListArr[0] = session.getUserGroupQ();
			groupsListArr[1] = session.getGlobalUserGroupQ();
			groupsListArr[2] = session.getDynamicUserGroupQ();

			log.debug("In getAppGroupNamesForUser(), groupsListArr[0] size = " +  (groupsListArr != null && groupsListArr[0] != null ? groupsListArr[0].size() : 0));
			log.debug("In getAppGroupNamesForUser(), groupsListArr[1] size = " +  (groupsListArr != null && groupsListArr[1] != null ? groupsListArr[1].size() : 0));
			log.debug("In getAppGroupNamesForUser(), groupsListArr[2] size = " +  (groupsListArr != null && groupsListArr[2] != null ? groupsListArr[2].size() : 0));


		} else {

			// Without a session path there is nothing to look up for an empty id, so the array of
			// nulls is returned.
			if(Util.isEmpty(userid)) {
				return groupsListArr;
			}

			SafeContext sc = getEiamDefaultSafeCtx();
			List<String> userGroups = null;

			// An id containing "@" is taken as an email address and first resolved to a principal
			// name, which may be null if the user is not found.
			if(userid.indexOf("@") != -1)
				groupsListArr = sc.obtainGroupsByIdentity(getUserPrincipalName(userid));
			else
				groupsListArr = sc.obtainGroupsByIdentity(userid);

			log.debug("In getAppGroupNamesForUser(), Application GRoups size = " +  (groupsListArr != null && groupsListArr[0] != null ? groupsListArr[0].size() : 0));
			log.debug("In getAppGroupNamesForUser(), Global Groups size = " +  (groupsListArr != null && groupsListArr[1] != null ? groupsListArr[1].size() : 0));
		}

		return groupsListArr;
    }


	/**********************************************************************************************************************************
     * Searches CA EIAM for groups based on the given filter.
     * @param searchFilter
     * @param session SafeSession to use to login.  If null, then the default context will be used.
     * @param includeGlobal true=search global groups, false exclude global groups
     * @param includeLocal true=search local groups, false exclude local groups
     * @return Map containing the global and local groups.  The local groups are in key "ug" and the global groups are in key "gug".  If includeGlobal
     * is true, then the SafeStoredObjects found are returned in List with key "gug".  If includeLocal is true, then the SafeStoredObjects found
     * are returned in List with key "ug".
     * @throws SafeException if error occurs.
     **********************************************************************************************************************************/
    public static Map<String,List<SafeStoredObject>> findGroups(String searchFilter, SafeSession session, boolean includeGlobal, boolean includeLocal) throws SafeException
    {

    	// Returns a map with key "gug" for global groups and "ug" for local groups, each present
    	// only when its flag is set; with both flags false the map is empty.
    	Map<String,List<SafeStoredObject>> appUserGroups = new HashMap<String,List<SafeStoredObject>>();

    	if(!includeGlobal && !includeLocal){
    		return appUserGroups;
    	}

    	final String ATTR_NAME = "cn";
        String searchQry = searchFilter;

    	// The query is wrapped in wildcards so it matches anywhere in the group name: "abc" and
    	// "*abc" both become "*abc*", and an empty filter becomes "*", matching every group.
    	if(Util.isEmpty(searchQry))
    		searchQry = "*";
    	else {
	    	if(!searchQry.startsWith("*"))
	    		searchQry = "*" + searchQry;
	    	if(!searchQry.endsWith("*"))
	    		searchQry = searchQry + "*";
    	}

		SafeFilter sFilter = null;
		// One filter on the cn attribute carrying the wildcard query; the same filter list is used
		// for both the global and the local search.
		sFilter = new SafeFilter(0, 1
				, ATTR_NAME, 1
				, 7, searchQry, 1);

		SafeContext safeContext = null;
    	List<SafeFilter> searchFilterQ = new ArrayList<SafeFilter>();
    	searchFilterQ.add(sFilter);

    	// A caller's session gets its own context through getEiamContext so the search runs with
    	// that session's rights; otherwise the shared default context is used.
    	if(session != null)
    		safeContext = getEiamContext(session);
    	else
    		safeContext = getEiamDefaultSafeCtx();

    	if(includeGlobal){ //search for global groups
    		appUserGroups.put("gug", (List<SafeStoredObject>)safeContext.searchGlobalUserGroups(searchFilterQ));
    	}

    	if(includeLocal){ //search for local groups
    		appUserGroups.put("ug", (List<SafeStoredObject>)safeContext.searchUserGroups(searchFilterQ));
    	}
    	return appUserGroups;

    }


    
	/**
	 * Synchronize Object cache in Service View cache.
	 *
	 * @param sc
	 * @throws SafeException the caught exception
	 */
	public static void sync(SafeContext sc) throws SafeException {
        // Asks the context to synchronize its object cache; failures are logged and rethrown.
        log.debug("sync in");

        try {
            sc.synchronize();
            log.debug("Eiam - cache is synchornized");
        } catch(SafeException e) {
            log.error("In sync() - Error occurred...");
            log.error(e.getMessage());
            throw e;
        }

        log.debug("Sync out");
    }


    /******************************************************************************
	 * Convert safe filter to string.
	 *
	 * @param filter
	 * @return String
	 *****************************************************************************/
    public static String safeFilter2String(SafeFilter filter)
    {
        // Renders a filter as readable text: logic name, one " (" per left parenthesis, then
        // column, operator type, operator and value, then one ")" per right parenthesis. A filter
        // with logic "nologic", one paren on each side and column cn yields "NONE ( cn[type] oper
        // value)" with the filter's own type, operator and value.
        StringBuffer tmpStr = new StringBuffer(128);
        String logic = filter.getLogicName();
        if (logic.equals("nologic"))
            logic = "NONE";
        tmpStr.append(logic);
        int lparen = filter.getLparens();
        for (int m = 0; m < lparen; m++)
            tmpStr.append(" (");

        tmpStr.append(" ").append(filter.getCol()).append("[")
              .append(filter.getOpTypeName()).append("] ")
              .append(filter.getOperName()).append(" ")
              .append(filter.getVal());

        int rparen = filter.getRparens();
        for (int m = 0; m < rparen; m++)
            tmpStr.append(")");

        return tmpStr.toString();
    }


    /**************************************************************
	 * Fetch global user(shared contact of serviceview) info. 
	 *
	 * @param userID
	 * @return Object
	 *************************************************************/
    public static Object fetchUserInfo(String userID) {
        // Returns a map of trimmed profile fields for the user, or a map with a single "error"
        // entry when the lookup or any field read throws a SafeException.
        try {
            SafeGlobalUser gUser = new SafeGlobalUser();
            SafeContext safeContext = EiamAuthHelper.getEiamDefaultSafeCtx();
            userID = userID.replaceAll("\\\\\\\\","\\\\");
            gUser.setContext(safeContext);
            try{
            	gUser.soRetrieveByPrincipalName(userID);
            }catch(Exception e){
            	gUser.soRetrieveByName(userID);
            }

            if (null != gUser) {
                HashMap<String, Object> userMap = new HashMap<String, Object>();

                // Every address line is trimmed and collected into a Vector stored under
                // "address".
                Iterator<?> itr = gUser.getAddressQ().iterator();

                Vector<String> trimedAddress = new Vector<String>();

                while(itr.hasNext()){
                    trimedAddress.add(itr.next().toString().trim());
                }

                userMap.put("address", trimedAddress);
                userMap.put("alias", gUser.getAlias().trim());
                userMap.put("city", gUser.getCity().trim());
                userMap.put("country", gUser.getCountry().trim());
                userMap.put("description", gUser.getDescription().trim());
                userMap.put("email", gUser.getEmailAddress().trim());
                userMap.put("fax", gUser.getFaxPhoneNumber().trim());
                userMap.put("first_name", gUser.getFirstName().trim());
                userMap.put("pri_phone", gUser.getWorkPhoneNumber().trim());
                userMap.put("job_title", gUser.getJobTitle().trim());
                userMap.put("last_name", gUser.getLastName().trim());
                userMap.put("middle_name", gUser.getMiddleName().trim());
                userMap.put("mobile", gUser.getMobilePhoneNumber().trim());
                userMap.put("zip", gUser.getPostalCode().trim());
                userMap.put("state", gUser.getState().trim());
                userMap.put("sec_phone", gUser.getHomePhoneNumber().trim());
                // The user name is stored first as a fallback; the principal name then replaces it
                // under the same key when it can be read.
                userMap.put("userid", gUser.getUserName().trim());

                try {
                    userMap.put("userid", gUser.getPrincipalName().trim());
                }catch (Exception e){
                      log.warn("Exception occured while trying to fetch principal name of user: " + userID);
                }

                return userMap;

            } else {
                log.warn("fetchUserInfo(): cannot find user: " + userID);
            }
        } catch (SafeException e) {
            log.error("fetchUserInfo(): error when fetching user: " + userID);
            showException(e);
        }

        HashMap<String, String> error = new HashMap<String, String>();
        error.put("error", "user " + userID + " not found");

    	return error;
    }


    /**
     * Cached result of isExternalDirectory; null means not yet computed, and once set it is not
     * recomputed by this class.
     */
    static Boolean isExternalDirectory = null;


    /**************************************************************************
	 * Check if external directory is configured.
	 *
	 * @return boolean
	 * @throws SafeException the caught exception
	 *************************************************************************/
    public static boolean isExternalDirectory() throws SafeException {
    	// First call asks the default context, and if that says no, falls back to the server-info
    	// check; later calls return the cached value.
    	if(isExternalDirectory == null) {
	    	SafeContext context = EiamAuthHelper.getEiamDefaultSafeCtx();
	    	isExternalDirectory = context.isExternalDirectory();
	    	if(!isExternalDirectory) {
	    		isExternalDirectory = isExternalDirectoryOrIsSiteMinder(context);
	    	}
    	}
    	return isExternalDirectory;
    }


    /**
     * Cached result of isSiteMinder; null means not yet computed.
     */
    static Boolean isSiteMinder = null;


    /*************************************************************************
	 * Check if site minder is configured in CA EIAM.
	 *
	 * @return boolean
	 * @throws SafeException the caught exception
	 ************************************************************************/
    public static boolean isSiteMinder() throws SafeException {
    	// Same lazy pattern as isExternalDirectory, with the same server-info fallback. As a
    	// result, a non-internal user store makes both checks return true.
    	if(isSiteMinder == null) {
	    	SafeContext context = EiamAuthHelper.getEiamDefaultSafeCtx();
	    	isSiteMinder = context.isSiteMinder();
	    	if(!isSiteMinder) {
	    		isSiteMinder = isExternalDirectoryOrIsSiteMinder(context);
	    	}
    	}
    	return isSiteMinder;
    }


    /***************************************************************************
	 * Check if external directory or site minder is configued.
	 *
	 * @param context
	 * @return boolean
	 * @throws SafeException the caught exception
	 **************************************************************************/
    public static boolean isExternalDirectoryOrIsSiteMinder(SafeContext context) throws SafeException {
    	// pozInfo fills four parallel lists, where index i of each describes one entry; only the
    	// first entry whose category is "server info" is examined.
    	boolean isSiteMinderOrisExternalDirectory = false;
		List categoryq = new ArrayList();
		List nameq = new ArrayList();
    	List fieldq = new ArrayList();
    	List valueq = new ArrayList();
		context.pozInfo(categoryq, nameq, fieldq, valueq);

		String result = null;

    		for(int i=0;i<categoryq.size();i++){
    			String category = (String)categoryq.get(i);
    			if("server info".equalsIgnoreCase(category.toLowerCase())){
    				result = (String)valueq.get(i);
    				// The value is lowercased and searched for the internal user store element, so
    				// any user store configuration without it counts as external or SiteMinder.
    				// When no server-info entry exists the method returns false.
    				if(!result.toLowerCase().contains("<userstore name=\"internaluserstore\">"))
    					isSiteMinderOrisExternalDirectory = true; //xml has got user-store for other than InternalUserStore
    				else
    					isSiteMinderOrisExternalDirectory = false;
    				break;
    			}
    		}
		return isSiteMinderOrisExternalDirectory;
    }

    /**
     * Cached identity of the default certificate session, filled on first request and kept
     * afterwards.
     */
    public static String defaultCertName = null;


    /*************************************************************
	 * Get default EIAM cert name.
	 *
	 * @return String
	 * @throws SafeException the caught exception
	 ************************************************************/
    public static String getEiamDefaultCertName() throws SafeException {
    	// Read once from the default session's identity; later sessions do not change the cached
    	// name.
    	if(null == defaultCertName)
    		defaultCertName = EiamAuthHelper.getEiamDefaultCertSess().getIdentity();

    	return defaultCertName;
    }


    /**
	 * Un-initializing all the variables
	 */
	public static void uninitialize() {
        // Closes the context of each connection manager held by the web service manager's map.
        log.debug("uninitialize()");
		// The try encloses the whole loop, so a SafeException from one manager is logged and ends
		// the loop, and the managers after it are not closed.
		try{
	        for(EiamConnectionManager connManager : ITPAMWebserviceManager.eemInstancesConcurrentHashMap.values())
	        	connManager.closeContext();
		}catch(SafeException se){
			log.error("EIAMAUTHHLP9450",se);
		}
	}
}
