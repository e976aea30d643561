package com.ca.usm.producer;

import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeSession;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.events.EventManager;
import com.ca.usm.producer.branding.BrandingManager;
import com.ca.usm.producer.branding.BrandingVariable;
import com.ca.usm.producer.cache.CacheManager;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.authentication.AuthenticationHelper;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.user.security.authentication.IAuthenticate;
import com.ca.usm.util.StringEncoder;
import com.ca.usm.util.UsmLocale;
import com.ca.usm.util.Util;
import com.ca.usm.util.ViewManager;
import com.ca.usm.util.WebUtil;
import com.ca.usm.xmlt.XmltDomImp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

import wv.Collection;
import wv.INamedItem;
import wv.IParamList;
import wv.ItemNotFoundException;
import wv.Jasmine;
import wv.Variant;

public class WPFEngine
{

    /** * Logger instance */
    private static final Log log = LogFactory.getLog(WPFEngine.class);

    /** * default session timeout in seconds */
   public static final int DEFAULT_SESSION_TIMEOUT_IN_SECONDS = 60 * 60;

    /** * Attribute in the session that will hold the branding variables mapping */
   public static final String BRANDING_VARIABLES_ATTR = "brandingVariables";

    /** Whether the security handle is appended to secured nodes. */
    public static boolean securityEnabled = false;

    /** The security handle param. */
    public static String securityHandleParam = "sh";

    /** The sh pattern. */
    public static final String shParamPattern = new StringBuffer("&").append( securityHandleParam ).append( "=" ).toString();


    /* CacheManager instance */
    CacheManager m_cacheMgr = null;

    /* EventManager to publish events */
    private EventManager m_eventMgr;

    /* web root location */
    public String m_webroot = ".";
    public String m_servletName = "wpf";

    SystemInstall m_system = null;   //system install

    /* singleton object of WPFEngine  */
    private static WPFEngine instance= new WPFEngine();

    /**
     * This method gets singleton object of WPFEngine
     *
     * @return The instance of WPFEngine.
     */
    public static WPFEngine getInstance()
    {
        return instance;
    }

    /**
     * private constructor initializes the event manager and cache manager.
     */
    private WPFEngine()
    {
    	// The constructor runs during static initialisation of the singleton. log is declared
    	// before it, so it is already assigned here.
    	log.info("Initializing WPF Engine...");

        // initialize environment
        setEnv();

        // get the event manager instance
        m_eventMgr = EventManager.getEventManager();

        // get the cache manager
        m_cacheMgr = new CacheManager(this);

        //Default uncaught exception handler to log the exception
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            // This handler is JVM-wide and replaces any default handler set earlier. Every thread
            // without its own handler logs through this class.
            public void uncaughtException(Thread t, Throwable e)
            {
            	log.warn("Uncaught Exception from thread:" + t.getName() + ". " +e.getMessage(), e);
            }
        });
        
        log.info("Initialized WPF Engine successfully" );
    }

    /**
     * This method gets called when the wpfengine is shutting down.
     */
    public void uninitialize()
    {

        try
        {
            // unintialize the event manager
        	log.info("Uninitializing WPF Engine...");

            if (m_eventMgr != null)
            {
                m_eventMgr.uninitialize();
            }

            EiamAuthHelper.uninitialize();
            
            
            log.info("WPF Engine uninitialized successfully!!");

        }
        catch (Exception ex)
        {
        	log.error("Exception occured while un-initializing...",ex);
        }
    }

    /**
     * This method performs environment intialization.
     */
    private void setEnv()
    {
        m_system = SystemInstall.getSystemInstall();
        m_webroot = SystemInstall.getWebRoot();

        // Falls back to the current directory when no web root is configured.
        if (m_webroot == null)
        	m_webroot = ".";

    }

    /**
     * This method gets web root location.
     *
     * @return The web root location of the application
     */
    public String getWebrootLocation()
    {
        return m_webroot;
    }

    /**
     * This method authenticates the user.
     *
     * @param request The HttpServletRequest Object
     *
     * @param session The HttpSession Object
     *
     * @return Returns true if user is authenticated else returns false.
     */
    public boolean authenticateUser(HttpServletRequest request, HttpSession session)
    {
    	log.trace("Authenticating the user");
        boolean noValidation = false; // check to see if we are bypassing
        boolean usingValidSecurityCert=false;
        String id = null; // user's id, derived from request
        // Check whether we are running over https and userid is available from cert
        String isMultipart;
        // certificate for the user
        if (request.isSecure())
        {
            X509Certificate cert = (X509Certificate) request.getAttribute("javax.servlet.request.X509Certificate");
            if (cert != null)
            {
                Principal userPrincipal = cert.getSubjectDN();
                if (userPrincipal != null)
                {
                    id = userPrincipal.toString();
                }
            }
        }
        // The certificate subject DN is used only to mark the request as certificate-based. id is
        // replaced later by the authenticated user ID.
        if (id != null) usingValidSecurityCert = true;
        
        try
        {
            boolean isValidUser = false; // valid user
            if (usingValidSecurityCert)
            {
                // skip validation if userid can be derived from user's cert.
                noValidation = true;
            }
            // Populate the parameter list based on whether the request is of type multipart or not
            Properties authProps = new Properties();
            // The "multipartdata" attribute must hold the already-parsed body when "multipart" is
            // "true". If it is absent, copying it throws and the outer catch returns false. It is
            // copied, as the request parameters are below, because authentication writes its own
            // ID and CT into the properties it gets, and the page is built from the parsed body.
            isMultipart = (String) request.getAttribute("multipart");
            if ((isMultipart != null) && (isMultipart.equalsIgnoreCase("true")))
            {
             // All the post body parameters have been parsed at this point as the request type was Multipart. Get all the parameters.
                authProps.putAll((Properties) request.getAttribute("multipartdata"));
            }
            else
            {
                Enumeration<?> e = request.getParameterNames();
                while (e.hasMoreElements())
                {
                    String param = (String) e.nextElement();
                    // getParameter returns only the first value of a multi-valued parameter.
                    authProps.put(param, request.getParameter(param));
                }
            }
            
    		// A GET carrying a password is rejected here, before any user lookup or authentication
    		// is attempted.
    		if (!isLoginAllowed(request, authProps)) {
    			return false;
    		}

            // Stored as a non-String value, so getProperty("HttpServletRequest") returns null and
            // callers must use get(). It is added after isLoginAllowed, which therefore sees only
            // request parameters.
            authProps.put("HttpServletRequest", request);
            if (request.getLocale()!=null)
            	log.debug("** wpfengine request  ***"+request.getLocale().toString());           

            // A session already authenticated through EIAM overrides any username sent in the
            // request. BYPASS_AUTH_CHECK becomes "true" whenever the session attribute exists,
            // whatever its value.
            String eiamIdentity = (String) session.getAttribute("EIAM_AUTHENTICATED_IDENTITY");
            if (eiamIdentity != null)
            {
                //this is to indicate that it's already authenticated.
                // So we always allow the access. (even when its a public user)
                authProps.setProperty("username", eiamIdentity);
                authProps.put("EIAM_AUTHENTICATED_IDENTITY",eiamIdentity);
                authProps.put("BYPASS_AUTH_CHECK", session.getAttribute("BYPASS_AUTH_CHECK")==null?"false":"true");
                Object securityHandle = session.getAttribute("SECURITY_HANDLE");
                if (securityHandle!=null)
                    authProps.put("SECURITY_HANDLE", securityHandle);
            }
        
            User regUser=null;
            if(authProps.getProperty("username")!=null)
                ContactHelper.clearUser(authProps.getProperty("username"));
            
            IAuthenticate auth = null;
            Tenant tenant = null;
            // Without an EIAM artifact, the domain is resolved before authentication. With an
            // artifact, it is resolved after authentication from the returned user ID, further
            // below.
            if (authProps.getProperty("eiamArtifact") == null)
            {
                log.debug("EIAM Artifact is not passed in the request");

                // An empty username is accepted only for the reset-password node. There a session
                // exported from the default EIAM context is used to authenticate, and because auth
                // is then non-null the ViewManager call below is skipped.
                if (Util.isEmpty(authProps.getProperty("username")))
                {
                    // check for protected login here.
                    if (!"icguinode.resetpassword".equals(authProps.getProperty("Node"))) {
                        // Invalid username can be used only when protected login is invoked.
                        return false;
                    }

                    // Authenticate to retrieve a security handle in this scenario
                    SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();
                    
                    SafeSession session1 = sc.getSession();
                    String eemToken = session1.exportSession();
                    auth = AuthenticationHelper.authenticateWithToken(eemToken);
                    String userid = auth.getUserID();
                    // Derives the guest username from the text after the first hyphen of the
                    // token's user ID. "abc-123" becomes "GUEST-123". An ID with no hyphen, or
                    // with one only at index 0, leaves username unset.
                    if (userid.indexOf("-")>0)
                        authProps.put("username", "GUEST" + userid.substring(userid.indexOf("-")));
                }

                String domain = authProps.getProperty("domain");
                if (Util.isEmpty(domain))
                {
                    // Case-sensitivity of the user ID lookup follows the
                    // userdefaults/useridcasesensitive setting. An unknown user fails the login.
                    regUser = ContactHelper.getUser(authProps.getProperty("username"),true,Configuration.isConfigurationEnabled("userdefaults","useridcasesensitive"));
                    if (regUser == null) { //found = false if user not found
                        return false;
                    }
                // sets default domain                    
                    authProps.setProperty("domain", regUser.getDefaultDomain());
                }
                else
                { //Url valid Tenant check
                    // A domain that matches neither a login domain nor a tenant ID is dropped
                    // rather than rejected. Authentication then proceeds without a domain.
                    tenant =getTenant(domain);
                    if(tenant!=null)
                        authProps.setProperty("domain", tenant.getTenantID());
                    else
                        authProps.remove("domain");
                }
            }

            ViewManager viewManager = new ViewManager();
            if (null == auth) {
                auth = viewManager.processAuthenticationRequest(authProps);
            }            

            if (auth == null)
            {
                log.info("** The authentication control is null ***");
                return false;
            }
            if (!auth.isAuthenticated() )
            {
                log.info("** Authentication failed **");
                // The account control value is stored in the session on both failure and success,
                // so a failed attempt still leaves it readable.
                String control = Integer.valueOf(auth.getUserAccountControl()).toString();
                session.setAttribute("icuseraccountcontrol", control);
                return false;
            }
            else
            { 
                id = auth.getUserID();
                if (id == null)
                  return false;
                isValidUser = auth.isAuthenticated();
                String control = Integer.valueOf(auth.getUserAccountControl()).toString();
                session.setAttribute("icuseraccountcontrol", control);
                log.debug("Auth Controls :- Authenticated: "+ isValidUser+ " Control: "+ control+ " Userid: "+ id);
            }
            if (noValidation || isValidUser)
            {
                if (authProps.getProperty("eiamArtifact") != null)
                {
                    log.debug("EIAM Artifact is passed in the request");

                    String domain = authProps.getProperty("domain");
                    authProps.setProperty("username", id);

                    if (domain != null && domain.length() != 0)
                    {
                        tenant = getTenant(domain);
                        if (tenant != null)
                        {
                            authProps.setProperty("domain", tenant.getTenantID());
                        }
                        else
                        {
                            //if we get here, then a user passed in invalid domain.
                            log.debug("No tenant was found with passed in domain value: "+domain);
                            authProps.remove("domain");
                        }
                    }
                    else
                    {
                        // sets default domain
                        regUser = ContactHelper.getUser(id);
                        if (regUser == null)
                        { //found = false if user not found
                            return false;
                        }

                        authProps.setProperty("domain", regUser.getDefaultDomain());
                    }
                }
           // Negotiate the locale for this user
                UsmLocale usmLocale = WebUtil.negotiateLocale(request, session);
                if (log.isDebugEnabled()) log.debug("WPF Engine USMLocale is " + usmLocale);  
                if (log.isDebugEnabled()) log.debug("Locale is " + request.getLocale() + ".." + session.getAttribute("locale") + ".." + session.getAttribute("negotiatedLocale"));            
                // autheticated        
                if(regUser==null)
                    regUser = ContactHelper.getUser(auth.getUserID());

                LoggedInUser user = LoggedInUser.createInstance(regUser, authProps.getProperty("domain"), usmLocale, auth.getSecurityHandle());
                LoggedInUser.LoggedInDevice device=null;
                try {
                    // A missing "device" parameter throws NullPointerException and defaults to
                    // DESKTOP. An unrecognised value is only logged, so device stays null and no
                    // device is set on the user.
                    device = LoggedInUser.LoggedInDevice.valueOf(request.getParameter("device").toUpperCase());
                }
                catch (IllegalArgumentException e) {
                    log.error("Unknown device " + request.getParameter("device"));
                    
                } //unknown incoming device id.
                catch (NullPointerException e){
                    device = LoggedInUser.LoggedInDevice.DESKTOP;
                }
                if(null!=device)
                    user.setLoggedInDevice(device.getValue());
                
                log.debug("WPF Engine user getLocale()"+ user.getLocale());
                // Keep the authentication domain prefix of the username (up to and including the last backslash)
                String authDomain = "";
                // Keeps everything up to and including the last backslash of the username as the
                // auth domain. "CORP\jsmith" gives "CORP\" and "A\B\c" gives "A\B\". A name with
                // no backslash, or with one only at index 0, gives "".
                if (authProps.getProperty("username").indexOf("\\")>0) {
                    authDomain = authProps.getProperty("username").substring(0, authProps.getProperty("username").lastIndexOf("\\")+1);
                } 
                user.setAuthDomain(authDomain);
                
                // Add the user to the session
                session.setAttribute("authenticated", "true");

                // Cache the user objects
                session.setAttribute("cachedUserObj", user);                                
                session.setAttribute("username", user.getUserID());
                session.setAttribute("domain", user.getLoggedInTenantID());
                // "$TENANT$" mirrors "domain"; changeDomainInCurrentSession updates both together.
                session.setAttribute("$TENANT$", user.getLoggedInTenantID());                

                // A tenant resolved earlier is cached as is. Otherwise it is looked up from the
                // user's logged-in tenant ID, and only then is it set on the user.
                if (tenant == null) {
                    tenant = TenantHelper.getTenant(user.getLoggedInTenantID());
                    user.setLoggedInTenant(tenant);
                }
                session.setAttribute("cachedTenantObj", tenant);
                log.debug("authenticateUser - Setting theme to EMPTY");
                // Resets any theme left in the session before the branding variables are loaded.
                session.setAttribute("theme", "");                
                processEnvVariables(user, user.getUserID(),user.getLoggedInTenantID(), authProps.getProperty("pass"), session, request);
                // successfull authentication.
                return true;
            }
            else {//if user is not authenticated or is not authorized
                log.debug("Invalid user or User does not have authorization.");
                return false;
            }
        // catch exception and return false
        }catch (Exception ex)
        {
            log.error("Exception occurred while getting user credentials..",ex);
            return false;
        }
    }

    private Tenant getTenant(String domain){
        
        log.debug("The passed in domain value is: "+domain);
        // The value is matched first as a login domain and only then as a tenant ID. A login
        // domain equal to another tenant's ID therefore wins.
        Tenant tenant = TenantHelper.getTenantByLogin(domain);
        if (tenant == null)  {
            log.debug("The passed in domain is not the loginDomain value. Checking if it's the tenantId...");
            tenant = TenantHelper.getTenant(domain); 
        }
        
        return tenant;
        
    }
    
    private boolean isLoginAllowed(HttpServletRequest request, Properties authProps) {
	    	  	
		// Only GET requests that include "pass" are restricted. GET without a password and every
		// other method are always allowed.
		if (request.getMethod().equalsIgnoreCase("GET")  && authProps.get("pass") !=null) {
			//check for settings for GET request
			if (!Configuration.isConfigurationEnabled("ssoauthentication", "allow_login_with_get") ) {
			     log.warn("Passwords in GET method is not allowed. Hence Authentication Failed");
                    return false;		
			}
		}		
		
		return true;
	}
	  
   /**
     * This method processes the environment variables needed for the user.
     *
     * @param user Instance of cached user object.
     *
     * @param username The username.
     *
     * @param domainname The name of the domain.
     *
     * @param pwd The password.
     *
     * @param session The HttpSession Object
     *
     * @param request The HttpServletRequest object.
     */
    private void processEnvVariables(LoggedInUser user, String username, String domainname, String pwd, HttpSession session, HttpServletRequest request)
    {
    	log.trace("Processing Env variables for:" + domainname);
    	

        // create in-line hash for use in view prune mappings.
        Hashtable<String, String> inlineHash = new Hashtable<String, String>();
        // Hashtable rejects null keys and values. A null domain, username or user ID throws here,
        // outside the try, and authenticateUser then returns false. The password is added only
        // when present.
        inlineHash.put("$DOMAIN$", domainname);
        inlineHash.put("$USER$", username);

        if (pwd != null)
        {
            inlineHash.put("$PASSWORD$", pwd);
        }

        inlineHash.put("$TENANT$", domainname);

        // put auth values into in-line hash
        String userID = user.getUserID();

        inlineHash.put("$USERID$", userID);
        inlineHash.put("$UID$", userID);
        
        try
        {
        	String brandingDomain = "genericDomain"; //branding inheritance info
            // cache inline hash and branding variables in session
            session.setAttribute("cachedInlineHash", inlineHash);
            // get and cache any branding variables for this user
            session.setAttribute(BRANDING_VARIABLES_ATTR, getVariables(user, session, domainname));
           
            // getVariables runs first and may set PASS1_PATH from a PASS1_PATH branding variable.
            // "genericDomain" is used only when the session has no PASS1_PATH, or an empty one,
            // after that.
            String passPath = (String) session.getAttribute("PASS1_PATH");

            // set inheritance if id has been provided but there is no explicit PASS1_PATH
            if (((passPath == null) || (passPath.length() == 0)) && brandingDomain != null)
            {
                log.debug("Branding inheritance for this user: " + passPath);
                session.setAttribute("PASS1_PATH", brandingDomain);
            }
        }
        catch (Exception e)
        {
        	log.error("Error in processing Environment variables: " + e.getMessage(), e);
        }
    }

    /**
     * Hash map used to cache branding variables per domain and set of user roles.
     */
    private Map<String, Map<String, Map<String, Object>>> brandingVarsCache = Collections.synchronizedMap(new HashMap<String, Map<String, Map<String, Object>>>());

    /**
     * Hash map used to cache the PASS1_PATH branding value per domain and set of user roles.
     */
    private Map<String, String> pass1PathCache = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * This method gets the branding variables from database
     * and keeps in cache.
     *
     * @param user Instance of cached user object.
     *
     * @param session The instance of HttpSession Object.
     *
     * @param domain The domain whose branding variables are read.
     *
     * @return A map of branding variables.
     */
    private Map<String, Map<String, Object>> getVariables(LoggedInUser user, HttpSession session, String domain)
    {
        // is this in the cache?
        String cacheKey = domain + "|" + user.getRoles();
        if (brandingVarsCache.containsKey(cacheKey))
        {
            String pass1Path = pass1PathCache.get(cacheKey);
            if (pass1Path != null)
                session.setAttribute("PASS1_PATH", pass1Path);
            return brandingVarsCache.get(cacheKey);
        }

        // lookup variables in the database
        Map<String, Map<String, Object>> brandingVars = new HashMap<String, Map<String, Object>>();
        try
        {
            CommonDB db = CommonDB.getDB();
            BrandingManager manager = new BrandingManager();
            String templateId = manager.getTenantTheme(domain);
            List<BrandingVariable> variables = manager.getVariables(db, templateId);
            // user's groups as defined in USM
            List<String> groups = user.getRoles();
            // // loop through list of all branding variables for a tenant
            // template
            for (BrandingVariable variable : variables)
            {
                String varId = variable.getId();
                String varValue = variable.getValue();
                brandingVars.put(varId, variable.toMap());                
                switch (variable.getBrandingTemplateType())
                {                    
                    case PASS1_PATH:
                        if (varValue != null)
                        {
                        session.setAttribute("PASS1_PATH", varValue);
                        pass1PathCache.put(cacheKey, varValue);
                        }
                        break;
                    case PASS2_PATH:
                        // branding variable is based on a role
                        if (varId.endsWith("_ROLE"))
                        {
                            // // loop through users set of groups
                            for (String group : groups)
                            {
                                // found
                                if (varId.equalsIgnoreCase(group + "_ROLE"))
                                {
                                    // Marks a role-based variable when one of the user's roles
                                    // matches "<role>_ROLE" case-insensitively. For example, role
                                    // "Admin" matches the ID "ADMIN_ROLE".
                                    brandingVars.get(varId).put("", "icrole");
                                }
                            }
                        }
                        break;
                }// switch end
            }// for end
            // Reached only when every lookup succeeded. After an exception the partial map is
            // returned but not cached, so the next call for that domain reads the database again.
            brandingVarsCache.put(cacheKey, brandingVars);
        }
        catch (Exception e)
        {   
            log.error("Error in processing Environment variables." + e.getMessage(), e);
        }
        finally
        {
        	// Paired with CommonDB.getDB above, and runs whether or not the lookup threw.
        	CommonDB.freeDB();
        }

        return brandingVars;
    }

    /**
     * Simple utility method for adding a Name/Value pair into a Collection.
     *
     * @param coll The instance of Collection Object.
     *
     * @param name The name to check.
     *
     * @param value the value to be added.
     *
     */
    public void addNamedItem(Collection coll, String name, String value)
    {
        addNamedItem(coll, name, value, false);
    }

    /**
     * Simple utility method for adding a Name/Value pair into a
     * Collection.
     *
     * @param coll
     *            -Instance of wv.Collection Object
     * @param name
     *            -The name to check
     * @param value
     *            -The value to add
     * @param isAdd
     *            -A flag to indicate if to add even when the name is present (true)
     *            or to skip adding when it is already present (false)
     */
    public void addNamedItem(Collection coll, String name, String value,
  		  boolean isAdd)
    {
    	// find throws ItemNotFoundException when the name is absent; finding the name returns
    	// without adding. With isAdd true, the item is added even if the name already exists.
    	if(!isAdd)
    	{
    		try
    		{
    			//Locate if the collection already has the name
    			//If it has the name, dont add it
    			coll.find(name);
      			return;
    		}
    		catch (ItemNotFoundException e)
    		{
			  // not present, add it below
		  }
	  }

      	// Each item gets its own parameter list, used only to create the named item.
      	IParamList params = Jasmine.createParamList();
      	INamedItem item = params.create(name);
      	item.setValue(new Variant(value));
      	coll.add(new Variant(item));
    }

    /**
     * This method generates a error page.
     *
     * @return A DOM Object.
     */
    public Document generateErrorPage()
    {
   	 // Returns null if building the document fails.
   	 log.trace("Generating an error page...");
        Document doc = null;

        try
        {
            // create x-pipe
            XmltDomImp xmlt = new XmltDomImp();
            xmlt.setIncludeCData(true);
            xmlt.setIncludeType(false);
            xmlt.setIncludeLabel(false);
            xmlt.setIncludeLiteral(true);

            // create variant object for translation
            Variant var = new Variant("Error occurred while processing the request.");

            // translate the data
            doc = xmlt.translateToValidXMLDoc(var, null);
        }
        catch (Exception e)
        {
       	 log.error("Exception occurred processing default DOM.",e);
        }

        return doc;
    }

	/**
	 * Gets the node if security is enabled.
	 * 
	 * @param node
	 *            the node
	 * @param handle
	 *            the handle
	 * @return the node if security enabled
	 */
	public String getNodeIfSecurityEnabled(final String node, final String handle) {
		String retNode=node;
		// With security disabled or an empty node, the node is returned unchanged.
		if(securityEnabled && !Util.isEmpty(node)){
			try {
				String normalizedAccessReq =node;
				// If this node is secured we append the q string with the security handle. if
				// not we skip adding the security handle to avoid security app to give
				// individual permission for every node in Entitlements.
				normalizedAccessReq = StringEncoder
						.canonicalize(normalizedAccessReq);
				// Only the node name before the first '&' is looked up in the cache, so
				// "icguinode.x&a=1" is checked as "icguinode.x". The canonicalized form is used
				// for the lookup, but the returned string is built from the original node.
				int index = normalizedAccessReq.indexOf("&");
				if (index > 0) {
					normalizedAccessReq = normalizedAccessReq.substring(0, index);
				}
				if (isNodeSecured(normalizedAccessReq)) {
					// Appends "&" + securityHandleParam + "=" and the UTF-8 URL-encoded handle.
					// The pattern is fixed when the class loads, so later changes to
					// securityHandleParam do not affect it.
					retNode = retNode.concat(shParamPattern).concat(URLEncoder.encode(handle, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				// Falls back to the raw handle, so the appended value is not URL-encoded on this
				// path.
				log.warn("Expection raised at percentage encoding the security handle");
				// fallback to append the security handle to the node without
				// encoding the security handle
				retNode = retNode.concat(shParamPattern).concat(handle);
			}
		}
		return retNode;
	}

	/**
	 * Checks if is node secured.
	 * 
	 * @param node
	 *            the node
	 * @return true, if is node secured
	 */
	public boolean isNodeSecured(String node) {
		// A node missing from the cache counts as not secured, so no handle is appended for it.
		GuiNode nodeObj = (GuiNode) m_cacheMgr.getNode("icguinode", node);
		return nodeObj == null ? false : nodeObj.getIsSecured();
	}
    /**
     * This method changes the domain.
     *
     * @param session The HttpSession object.
     *
     * @param args The Vector of arguments to change domain.
     *
     * @throws Exception
     */
    public void changeDomainInCurrentSession(HttpSession session, Vector args) throws Exception {
        // The first argument is the target domain. An empty vector throws
        // ArrayIndexOutOfBoundsException.
        String domain = (String) args.elementAt(0);
        Tenant tenant = TenantHelper.getTenant(domain);
        if (tenant != null) {
            // Requires "cachedUserObj", which authenticateUser sets on a successful login.
            LoggedInUser loggedInUser = (LoggedInUser)session.getAttribute("cachedUserObj");
            if (loggedInUser.getRoleInDomain(domain) != null) {
                //change domain in session
                session.setAttribute("domain", domain);
                session.setAttribute("$TENANT$", domain);
                // The cached tenant is replaced only if one was already in the session.
                if (session.getAttribute("cachedTenantObj") != null) {
                    session.setAttribute("cachedTenantObj", tenant); 
                }
                // The hash is updated in place and set again so the session sees the change.
                Hashtable<String, String> inlineHash = (Hashtable<String, String>) session.getAttribute("cachedInlineHash");
                if (inlineHash != null) {
                    inlineHash.put("$DOMAIN$", domain);
                    inlineHash.put("$TENANT$", domain);
                    session.setAttribute("cachedInlineHash", inlineHash);
                }
            } else {
                throw (new Exception("Logged in User does not have role in domain : " + domain));
            }
        } else {
            throw (new Exception("Tenant passed in url does not exist : " + domain));
        }
    }
}
