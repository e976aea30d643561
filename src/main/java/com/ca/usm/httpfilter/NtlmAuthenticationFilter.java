/*
 * Enforces NTLM/Negotiate single sign-on on HTTP requests when the SSO configuration selects NTLM;
 * setup mode, other SSO types and bypassed nodes pass through. doFilter checks, under a lock on
 * the session, whether the session holds an authenticated identity. Unauthenticated requests
 * without a token get a 401 challenge, and those with a token go to handleNtlmChallenge. That
 * method runs the EIAM digest exchange and keeps partial handshake state between 401 round trips
 * in a session attribute keyed by client host and port. Success stores the security handle and
 * identity; failure either forwards a guest user to a reset-password node or restarts the
 * challenge.
 */
package com.ca.usm.httpfilter;

import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeException;
import com.ca.eiam.SafeSession;
import com.ca.eiam.SafeUtil;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.common.Tenant;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.producer.CLPUtil;
import com.ca.usm.producer.ParamMaskingDispatcherRequestWrapper;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.authentication.AuthenticationHelper;
import com.ca.usm.user.security.authentication.EIAMSecurityHandle;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.user.security.authentication.IAuthenticate;
import com.ca.usm.util.UsmLocale;
import com.ca.usm.util.Util;
import com.ca.usm.util.WebUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.axis.encoding.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A servlet filter that implements NTLM single sign on protocol.<br><br>
 *
 * The init-parameters follow<br><br>
 * <dl>
 * <dt>debug</dt><dd>Enables EIAM SDK debug logging to logs/eiam-sdk.log under usm.home</dd>
 * </dl>
 *
 */
public class NtlmAuthenticationFilter implements Filter
{
   // Private logging instance
    private static final Log   log               = LogFactory.getLog(NtlmAuthenticationFilter.class);
   /**
    * Prefix of the session attribute key that holds a client's unfinished EIAM handshake context;
    * getCurrentThreadEiamContext appends the remote host and port.
    */
   private static final String EIAMCONTEXT = "eiamContext";

   // Various HTTP definitions
   private static final String WWW_AUTHENTICATE = "WWW-Authenticate";
   private static final String AUTHORIZATION    = "Authorization";

   private static final String NTLM             = "NTLM";
   private static final String NTLM_SPACE       = "NTLM ";
    private static final String NEGOTIATE        = "Negotiate";
    private static final String NEGOTIATE_SPACE  = "Negotiate ";
    
    /**
     * Session attribute keys: the security handle and authenticated identity are written on
     * success, while the guest reset-password path also sets the authenticated flag and the
     * terms-accepted marker.
     */
    public static final String SECURITY_HANDLE = "SECURITY_HANDLE";
    public static final String EIAM_AUTHENTICATED_IDENTITY = "EIAM_AUTHENTICATED_IDENTITY";
    public static final String TERMS_ACCEPTED  = "termsaccepted";
    public static final String   HTTPSESSION_AUTHENTICATED = "authenticated";
    
    /**
     * Overwritten from SSOConfiguration on every NTLM-mode request in doFilter and read later in
     * handleNtlmChallenge to decide whether the identity's domain part is stripped.
     */
    private boolean strip_domain = false;

   /**
    * Initalize the filter
    *
    * @param config FilterConfig
    * @exception ServletException
    */
   public void init(FilterConfig config) throws ServletException
   {
      // parseBoolean yields false for a missing init parameter, so SDK debug logging stays off
      // unless the value is "true" in any case.
      if (Boolean.parseBoolean(config.getInitParameter("debug")))
      {
         // For example, with usm.home set to /opt/usm on Unix this resolves to
         // /opt/usm/logs/eiam-sdk.log.
         String debugFilePath = System.getProperty("usm.home") + File.separator + "logs" + File.separator + "eiam-sdk.log";

         SafeUtil.enableDebug();
         SafeUtil.setDebugFile(new File(debugFilePath));
         SafeUtil.setDebugLevel(3);

         if(log.isTraceEnabled()) log.trace("EIAM SDK debug enabled:" + debugFilePath);
      }
   }

   /**
    * Run the filter
    *
    * @param req ServletRequest
    * @param resp ServletResponse
    * @param chain FilterChain
    * @exception IOException
    * @exception ServletException
    */
   public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
   {
	  log.trace("Entering doFilter()");
      //  Get the HTTP request/response/session
      if (req instanceof HttpServletRequest)
      {
         HttpServletRequest request = (HttpServletRequest) req;
         HttpServletResponse response = (HttpServletResponse) resp;
         
         // Pass the request/response on if the server is in setup mode
         if (Util.isSetupModeActive()) {
            chain.doFilter(request, response);
            return;
         }
         
         SSOConfiguration ssoConfig = SSOConfiguration.getInstance();
         // Read on every request rather than in init, so the flag follows whatever the
         // configuration singleton currently holds.
         strip_domain = ssoConfig.getStripDomain();
         
         if (log.isDebugEnabled()) log.debug("Strip Domain config value" + strip_domain);

         SSOConfiguration.SSOType ssoType = ssoConfig.getSSOType();
         
         // Any other type passes straight through, including a null type when no 'enablesso'
         // option was loaded.
         if (ssoType != SSOConfiguration.SSOType.NTLM) {
            chain.doFilter(request, response);
            return;
         }
         
         // Set before any parameter is read, because the encoding only affects parameters decoded
         // after this call.
         request.setCharacterEncoding("UTF-8");
        String reqNode = "";
         List<String> bypassNodes = ssoConfig.getBypassNodes();
         boolean isMultipart = CLPUtil.isFormDataMultipart(request);
         // For multipart bodies the Node parameter is not read and reqNode stays empty; because
         // SSOConfiguration never keeps empty bypass entries, such requests never take the bypass
         // branch below.
         if(!isMultipart)
         {
        	 reqNode = request.getParameter("Node");
         }
         
         request.setAttribute("AUTHFILTERENABLED", "true");
         
         if (log.isTraceEnabled()) {
            log.trace("Node=" + reqNode);
            // dumpData runs only at trace level and logs parameters except "pass", plus fields
            // decoded from the handshake token.
            dumpData(request);
         }

         // Get the authorization requests header and check for the NTLM/Negotiate scheme prefix
         String authorizationHeader = request.getHeader(AUTHORIZATION);
         // && binds tighter than ||, so this passes when there is no Authorization header and the
         // node is a bypass node, or when the node is icguinode.processlogin whatever the header.
         if (authorizationHeader == null && bypassNodes.contains(reqNode) || "icguinode.processlogin".equals(reqNode))
         {
           chain.doFilter(request, response);
         }
         else{         
        	 log.debug("NTLM -1");
      
        boolean isAuthenticated = false;
        // Creates the session if needed; handleNtlmChallenge later calls getSession(false) and
        // relies on it existing.
        HttpSession session = request.getSession(true);
        // Reset the session timeout each time a request is submitted
              session.setMaxInactiveInterval(SystemInstall.getSystemInstall().getTimeout());
         
        
        log.debug("---------Entering NTLM Sync ---------------");   
        // Decision codes set inside the lock; RET_NULL means the locked block has already produced
        // the response.
        final int RET_NULL = -1;
    	final int RET_4 = 4;
    	final int RET_8 = 8;
    	int ret = RET_NULL;

    	// Locking on the session object serializes concurrent requests of one session while its
    	// authentication state is read and the handshake begins.
    	synchronized (session) {
            	log.debug("NTLM -2");
            	
            	// String.valueOf(null) is "null", so a missing attribute parses to false; only the
            	// string "true" in any case counts.
            	isAuthenticated =  Boolean.parseBoolean(String.valueOf(session.getAttribute(HTTPSESSION_AUTHENTICATED)));
            	log.debug("NTLM -2.5");
	            // Unauthenticated means neither the guest-path flag nor an EIAM identity is
	            // present in the session.
	            if ( !isAuthenticated && (session.getAttribute(EIAM_AUTHENTICATED_IDENTITY) == null)) {
	            	   log.debug("NTLM -6");
	                   // Check there is an authorization header with an NTLM or Negotiate security blob
	                   if (authorizationHeader == null)  { 
	                    log.debug("NTLM -7");
	                    // No token yet: answer with a 401 and the schemes on offer.
	                    startNegotiation(request, response, session);
	                    log.debug("NTLM -7.5");
	                 }else {
	                 	 log.debug("NTLM -8");
	                     // A token is present; the EIAM round trip is deferred until the lock is
	                     // released.
	                     ret = RET_8;
	                  log.debug("NTLM -8.5");
	                 }
	            
	            	 log.debug("NTLM -9");
	            }
	            else {
	            	log.debug("NTLM -3");
	                   // An authenticated session sending no token simply proceeds via RET_4.
	                   if (authorizationHeader == null)   { //logout case
	                	   log.debug("NTLM -4");
	                	   ret = RET_4;
	                	   log.debug("NTLM -4.5");
	                   }else {
	 	            	log.debug("NTLM -5");
	                   // Runs inside the lock; alreadyAuthenticated=true lets a header with an
	                   // unrecognized scheme pass through instead of triggering a new challenge.
	                   handleNtlmChallenge(request, response, chain, true);
		            	log.debug("NTLM -5.5");
	                  }
	            }
	            
	            log.debug("NTLM -10");
    	}
    	
    	// Work that may block runs outside the session lock
    	if (ret == RET_8) {
    		log.debug("SYNC BBLOCK RET code is 8. Calling handleNtlmChallenge");
    		// With alreadyAuthenticated=false, an unrecognized scheme restarts negotiation.
    		handleNtlmChallenge(request, response, chain, false);
    	}
    	else if (ret == RET_4) {
    		log.debug("SYNC BBLOCK RET code is 4. Calling chain.doFilter");
    		chain.doFilter(request, response);
    	}
         
        log.debug("---------Exiting NTLM Sync ---------------");   
        }
      }
      else
      {
         // Non-HTTP requests are not passed down the chain; closing the output stream ends them
         // with an empty response.
         resp.getOutputStream().close();
      }
      
	  log.trace("doFilter() - end");   
   }
   
   //  Cleanup method called when the filter instance is removed/destroyed
   public void destroy() 
   {
	  log.trace("destroy()");
   }

   private SafeContext getSafeContext() throws SafeException
   {     
      // The guest fallback in handleNtlmChallenge fetches this same default context directly from
      // EiamAuthHelper.
      return EiamAuthHelper.getEiamDefaultSafeCtx();
   }

   private static void showException(SafeException ee) {

      // Logs the exception text, the sponsor error text when its code is nonzero, and each
      // debug-queue entry at debug level, then prints the stack trace to standard error.
      log.debug("Exception [" + ee.getExceptionString() + "]");

      if (ee.getSponsorError() != 0) {
           log.debug("Sponsor Error: ["
                    + ee.getSponsorErrorString() + "]");
      }

      for (Object dbgq : ee.getErrorDebugQ()) {
         log.debug("Debug: ["
               + dbgq + "]");
      }
        ee.printStackTrace();
   }

   private int getoffset(int offset)
   {
      int newoff;
      // Non-negative values come back unchanged, while a negative one is shifted up by 254; for
      // example, -2 becomes 252.
      if (offset >= 0)
      {
         newoff = offset;
      }
      else
      {
         newoff = 127+offset+127;
      }

      return newoff;
   }

   private void dumpData(HttpServletRequest request) throws IOException, ServletException
   {
      // Logs each parameter with all its values, skipping the one named "pass" so it never reaches
      // the log.
      for (Enumeration e = request.getParameterNames() ; e.hasMoreElements() ;)
      {
         String param = (String)e.nextElement();
         if (!param.equals("pass"))
        	 if(log.isTraceEnabled()) log.trace("dumpData() - param=" + param + ", value=" + Arrays.asList(request.getParameterValues(param)));
      }

      if (request.getParameterMap().isEmpty())
    	  if(log.isTraceEnabled()) log.trace("dumpData() - no params found");


      String auth = request.getHeader(AUTHORIZATION);
      if (auth != null && (auth.startsWith(NTLM_SPACE) || auth.startsWith(NEGOTIATE_SPACE)))
      {
         // Both prefixes include the trailing space, so the substring starts right at the Base64
         // token.
         String authType = (auth.startsWith(NTLM_SPACE))?NTLM_SPACE:NEGOTIATE_SPACE;
         byte[] msg = Base64.decode(auth.substring(authType.length()));
         int off = 0;
         if (log.isTraceEnabled())
            log.trace("msg = " + new String(msg, "ISO-8859-1"));
         // Byte 8 follows the eight-byte NTLM signature and holds the message type; the length
         // checks keep the indexed reads inside the array, since the type 3 branch reads up to
         // index 49.
         if (msg.length > 8 && msg[8] == 1)
         {
        	if(log.isTraceEnabled()) log.trace("========== Type 1 Message Received ==========");
         } else if (msg.length >= 50 && msg[8] == 3) {
        	 if(log.isTraceEnabled()) log.trace("========== Type 3 Message Received ==========");

            off = 30;
            // Each field is a little-endian 16-bit value built as high byte times 256 plus low
            // byte; for example, 0x48 at off+16 and 0x00 at off+17 give length 72. The String then
            // takes that many bytes from the offset using the platform charset.
            int length = (msg[off+17] & 0xff)*256 + (msg[off+16] & 0xff);
            int offset = getoffset((msg[off+19] & 0xff)*256 + (msg[off+18] & 0xff));
            if(log.isTraceEnabled()) log.trace("RemoteHost:" + new String(msg,offset,length));

            // Domain uses the byte pairs at off+0/off+1 for length and off+2/off+3 for offset, and
            // username uses the pairs at off+8 through off+11.
            length = (msg[off+1] & 0xff)*256 + (msg[off+0] & 0xff);
            offset = getoffset((msg[off+3] & 0xff)*256 + (msg[off+2] & 0xff));
            if(log.isTraceEnabled()) log.trace("Domain:" + new String(msg,offset,length));

            length = (msg[off+9] & 0xff)*256 + (msg[off+8] & 0xff);
            offset = getoffset((msg[off+11] & 0xff)*256 + (msg[off+10] & 0xff));
            if(log.isTraceEnabled()) log.trace("Username:" + new String(msg,offset,length));
         }
      }
   }

   private static void startNegotiation(HttpServletRequest request, HttpServletResponse response,
                                        HttpSession session) throws IOException {
	  log.trace("Sending initial challenge");

      // Drops any unfinished handshake context for this client connection, so the next token
      // starts a fresh EIAM exchange.
      session.removeAttribute(getCurrentThreadEiamContext(request));
         
      response.addHeader(WWW_AUTHENTICATE, NTLM);
      // NTLM is always offered. Negotiate is added only when a User-Agent header exists and,
      // lowercased, does not contain "chrome/", so a request without a User-Agent gets NTLM only.
      if ((request.getHeader("User-Agent") != null) &&
          ! request.getHeader("User-Agent").toLowerCase().contains("chrome/"))
         
          response.addHeader(WWW_AUTHENTICATE, NEGOTIATE);
         
    // Send a 401 Authentication Required response to the client 
     response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
   }

   private static void sendType2Message(HttpServletRequest request, HttpServletResponse response,
                                         HttpSession session, String authType, String outDigest,
                                         StringBuffer eiamContext) throws IOException {
	  log.trace("Sending type 2 message");

     // authType already ends in a space, so "NTLM " plus token "abc" gives "NTLM abc"; trim
     // removes the trailing space when outDigest is empty.
     StringBuffer msg = new StringBuffer(authType).append(outDigest);

      // Saves the context EIAM filled this round under the client's host:port key, so the next
      // request from the same connection continues it.
      session.setAttribute(getCurrentThreadEiamContext(request), eiamContext);
     // setHeader replaces any earlier WWW-Authenticate value, so only this one challenge goes out.
     response.setHeader(WWW_AUTHENTICATE, msg.toString().trim());

     // Send a 401 Authentication Required response to the client 
     response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
   }

   private void handleNtlmChallenge(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain, boolean alreadyAuthenticated) throws IOException, ServletException {
      // getSession(false) creates nothing; the session exists because doFilter created it.
      HttpSession session = request.getSession(false);
      String authorizationHeader = request.getHeader(AUTHORIZATION); 

      if (authorizationHeader != null) {
          if(log.isTraceEnabled()) log.trace("doFilter() - process digest.  authorizationHeader = " + authorizationHeader);

          // Decode the type 3 message
          String authstr = null;
          String authtype = null;

          // Negotiate is tested first, and the chosen prefix is later echoed back in the type 2
          // reply.
          if (authorizationHeader.startsWith(NEGOTIATE_SPACE)) {
             authtype = NEGOTIATE_SPACE;
          } else if (authorizationHeader.startsWith(NTLM_SPACE)) {
             authtype = NTLM_SPACE;
          }

          if (authtype != null) {
              authstr = authorizationHeader.substring(authtype.length());
          } else {
              // A header with an unknown scheme lets an authenticated session continue; otherwise
              // the client is challenged again.
              if (alreadyAuthenticated) {
                  chain.doFilter(request, response);
              } else {
                  startNegotiation(request, response, session);
              }
              return;
          }

          StringBuffer eiamContext =
             (StringBuffer)session.getAttribute(getCurrentThreadEiamContext(request));

          // First round for this connection: start with an empty context buffer.
          if (eiamContext == null) {
             eiamContext = new StringBuffer();
          }

          StringBuffer outDigest = new StringBuffer();

          try {
             SafeContext ctx = getSafeContext();
             SafeSession eiamSession  = null;
             LoggedInUser user = (LoggedInUser) session.getAttribute("cachedUserObj");
             
             log.info("^^^^^^^^^^ Before authenticateWithDigest ^^^^^^^^^");
             // On exception code 16 the catch sends outDigest back and saves eiamContext, so the
             // next round continues this same exchange.
             eiamSession  = ctx.authenticateWithDigest(eiamContext, new StringBuffer(authstr), outDigest);
             log.info("^^^^^^^^^^ After authenticateWithDigest ^^^^^^^^^");

            
            String identity = eiamSession.getIdentity();
            // Stripping is delegated to SsoAuthFilter.getUserID; otherwise the identity is stored
            // exactly as EIAM returned it.
            if(strip_domain == true) {
            	identity = SsoAuthFilter.getUserID(identity);
            	if (log.isDebugEnabled()) log.debug("Identity after stripping domain:"+identity);
            }
            
            // These two attributes are what doFilter checks on later requests to skip the
            // handshake.
            session.setAttribute(SECURITY_HANDLE, new EIAMSecurityHandle(eiamSession));
            session.setAttribute(EIAM_AUTHENTICATED_IDENTITY, identity);

            // The completed context is removed so it is not reused for this connection.
            session.removeAttribute(getCurrentThreadEiamContext(request));
            
            chain.doFilter(request, response);
          } catch (SafeException e) {
             // 16: EIAM asks for another round trip, reply with the type 2 message
             if (e.getException() == 16) {
                sendType2Message(request,response,session,authtype,outDigest.toString(),eiamContext);
             } else {
            	 log.debug("**** NTLM AUTHENTICATION FAILED ****");
            	// Failure path: reads the 'offeringid' value of the 'ca_cc_reset_config_form'
            	// catalog configuration for the service-provider tenant.
            	String domain = TenantHelper.getServiceProvider().getTenantID();
            	ConfigurationManager confManager = (ConfigurationManager) SpringApplicationContext
                        .getBean("configManager");
                Object offeringid = confManager.getCatalogConfigValue("ca_cc_reset_config_form", domain, "offeringid");
                
                String requestNode = request.getParameter("Node");
                // The guest fallback runs only when an offering id is set and the request has a
                // Node parameter other than icguinode.logout; this reads Node even for multipart
                // requests.
                if (null != offeringid && !Util.isEmpty(offeringid.toString()) && null != requestNode && !requestNode.equals("icguinode.logout")) {
                	try {
                		Tenant tenant = null;              		
                    	SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();
                    	SafeSession safeSession = sc.getSession();
                    	// The default context's session is exported as a token and authenticated
                    	// again to obtain the security handle passed to LoggedInUser below.
                    	String eemToken = safeSession.exportSession();                    		
                    	IAuthenticate auth = AuthenticationHelper
                                .authenticateWithToken(eemToken);
                    	auth.getUserID();
                    	String identity = safeSession.getIdentity();
                    	// Keeps everything from the first hyphen, so "svc-42" becomes "GUEST-42";
                    	// an identity without a hyphen makes substring(-1) throw, and the catch
                    	// below handles it.
                    	identity = "GUEST" + identity.substring(identity.indexOf("-"));
                    	UsmLocale usmLocale = WebUtil.negotiateLocale(request, session);
                    	User regUser = ContactHelper.getUser(identity);
                    	// Builds the user with the contact's default domain, the negotiated locale
                    	// and the token-derived security handle.
                    	LoggedInUser user = LoggedInUser.createInstance(regUser, 
                    			regUser.getDefaultDomain(), usmLocale, 
								                    			auth.getSecurityHandle());
                        
						// Populates the session attributes doFilter checks, so later requests in
						// this session skip the handshake.
						session.setAttribute(SECURITY_HANDLE, new EIAMSecurityHandle(safeSession));
						session.setAttribute(EIAM_AUTHENTICATED_IDENTITY, identity);
						session.setAttribute(HTTPSESSION_AUTHENTICATED, "true");
						session.setAttribute("cachedUserObj", user);
						session.setAttribute("username", user.getUserID());
						session.setAttribute("domain", user.getLoggedInTenantID());
						session.setAttribute("$TENANT$", user.getLoggedInTenantID());
						if (tenant == null) {
		        			// Looks up the tenant by the logged-in tenant id, attaches it to the
		        			// user, and caches it in the session.
		        			tenant = TenantHelper.getTenant(user.getLoggedInTenantID());
		        			user.setLoggedInTenant(tenant);
		    			}
                    	session.setAttribute("cachedTenantObj", tenant);
						session.setAttribute(TERMS_ACCEPTED, "true");
                        session.removeAttribute(getCurrentThreadEiamContext(request));
                        
                        // For multi-part requests
                        HttpServletRequest maskedRequest = new ParamMaskingDispatcherRequestWrapper(request);
                        if(maskedRequest.getAttribute("multipart") != null && 
                        		((String) maskedRequest.getAttribute("multipart")).equals("true"))
				        	maskedRequest.setAttribute("multipart", "false");
				        // Forwards to the WPF servlet with the icguinode.resetpassword node and
				        // the configured offering id as query parameters.
				        maskedRequest.getRequestDispatcher(WPFEngine.getInstance().m_servletName +
                        	    "?Node=" +  "icguinode.resetpassword" +
                        	    "&offeringid=" + offeringid).forward(maskedRequest, response);
					} catch (Exception exception) {
						log.error(exception);
						// Clears the attributes doFilter treats as authenticated, so a partly
						// completed fallback does not let later requests skip the handshake.
						session.removeAttribute(SECURITY_HANDLE);
						session.removeAttribute(EIAM_AUTHENTICATED_IDENTITY);
						session.removeAttribute(HTTPSESSION_AUTHENTICATED);
						// A new challenge is sent only when nothing has been committed, because
						// sendError on a committed response throws IllegalStateException.
						if (!response.isCommitted()) {
							startNegotiation(request, response, session);
						}
					}
            	}
            	else {
            		// Other EIAM errors are logged at debug level and answered with a fresh 401
            		// challenge.
            		showException(e);
            		startNegotiation(request, response, session);
            	}
            	
               
             }
          }    
      } else { //Just pass through the request if no Authorization header  
    	  log.trace("Test-b4calling chain.doFilter(request, response)"); 
		  
        // Without an Authorization header the request continues down the chain unchanged.
        chain.doFilter(request, response);
      }

   }

   private static String getCurrentThreadEiamContext(HttpServletRequest request) {
       // The key is per client connection; host "hostA" and port 51234 give
       // "eiamContext_hostA:51234". A handshake therefore continues only when the client returns
       // from the same host and port.
       String remoteHost = request.getRemoteHost();
       int remotePort = request.getRemotePort();

       return EIAMCONTEXT + "_" + remoteHost + ":" + remotePort;
   }   
   
}
