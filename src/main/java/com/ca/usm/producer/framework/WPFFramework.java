/*
 * Runs one producer request without a servlet container. It checks the call's arguments and packs
 * them into a Properties object, wraps that in an HttpServletRequestImpl with a fresh session,
 * authenticates through the shared WPFEngine, and renders through a DomProcessor. The result goes
 * to a file when outFile is given, or otherwise comes back as a UTF-8 string. Any failure after
 * the argument checks is rethrown as a ProducerException carrying only the message.
 */
package com.ca.usm.producer.framework;

import com.ca.usm.common.SystemInstall;
import com.ca.usm.common.Tenant;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.producer.DomProcessor;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.user.LoggedInUser;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WPFFramework {

	private static final Log log = LogFactory.getLog(WPFFramework.class);

	/**
	 * One engine instance, fetched when the class loads, is shared by every call.
	 */
	private static WPFEngine m_ican = WPFEngine.getInstance();

	public WPFFramework() {
		;
	}

	public String processRequest(String artifact, String domain, String guiNode, String objectID, String nspPath,
            String engineID, Vector<?> args, Properties extraProps) throws ProducerException {
		// Passes no output file, so the rendered output is returned as a string.
		return processRequest(artifact, domain, guiNode, objectID, nspPath, engineID, args, null, extraProps);
	}

	public String processRequest(String artifact, String domain, String guiNode, String objectID, String nspPath,
            String engineID, Vector<?> args, String outFile, Properties extraProps) throws ProducerException {

		boolean noValidation = false;
		Properties properties = new Properties();
		LoggedInUser userObj = null;
		// guiNode and domain are required. A null or empty value throws before any work starts,
		// and these exceptions are not rewrapped.
		if (guiNode == null || guiNode.equalsIgnoreCase("")) {
			String emsg = "Required parameter, guiNode, is missing.";
			ProducerException ex = new ProducerException(emsg);
			throw ex;
		}
		if (artifact != null) {
			properties.setProperty("eiamArtifact", artifact);
		}
		if (domain == null || domain.equalsIgnoreCase("")) {
			String emsg = "Required parameter, domain, is missing.";
			ProducerException ex = new ProducerException(emsg);
			throw ex;
		}
		else {
			properties.setProperty("domain", domain);
		}
		if(log.isDebugEnabled()) {
			log.debug("domain.." + domain);
			log.debug("Processing request:artifact " + artifact);
			log.debug("Processing request: " + noValidation);
		}
		// Each optional argument is stored under its key only when non-empty. args goes in as the
		// Vector itself, which HttpServletRequestImpl.getParameterValues reads back.
		if (guiNode != null && !guiNode.equalsIgnoreCase("")) {
			properties.setProperty("Node", guiNode);
		}
		if (engineID != null && !engineID.equalsIgnoreCase("")) {
			properties.setProperty("ID", engineID);
		}
		if (nspPath != null && !nspPath.equalsIgnoreCase("")) {
			properties.setProperty("NspPath", nspPath);
		}
		if (objectID != null && !objectID.equalsIgnoreCase("")) {
			properties.setProperty("ObjectID", objectID);
		}
    	if (args != null && !args.isEmpty()) {
    		properties.put("Args", args);
    	}
    	// The cached user is removed from the caller's extraProps, so this call changes that
    	// object, and the user never becomes a request property.
    	if (extraProps != null && extraProps.containsKey("cachedUserObj")) {
    		userObj = (LoggedInUser)extraProps.get("cachedUserObj");
    		extraProps.remove("cachedUserObj");
    	}
    	// putAll runs after the arguments are stored, so an extraProps key such as "domain"
    	// replaces the matching argument.
    	if (extraProps != null && extraProps.size()>0) {
    		properties.putAll(extraProps);
    	}
		try {

		    ByteArrayOutputStream bout = null;
			HttpServletRequestImpl request;
			if(userObj != null) {
	    		log.debug("WPF properties " + properties + "user locale" + userObj.getLocale());
				properties.put("locale", userObj.getLocale());
			}
			request = new HttpServletRequestImpl(properties);
            // A newly built request holds no session, so this always creates one with the
            // configured timeout.
            HttpSession session = request.getSession();
            if(session == null) {
				session = request.getSession(true);
				session.setMaxInactiveInterval(SystemInstall.getSystemInstall().getTimeout());
			}
			log.debug("WPF properties request locale" + request.getLocale());
            boolean isValidUser = false;
			String isAuth = null;
            try { 
            	isAuth = (String) session.getAttribute("authenticated");
            } catch (IllegalStateException ex) {

            }
            // A fresh session has no "authenticated" attribute, so the engine's authenticateUser
            // decides validity.
            if ( isAuth == null ) isValidUser = m_ican.authenticateUser(request, session);
            else isValidUser = true;
        	// The user and tenant are stored in the session before the validity check, so they are
        	// set even when the user is then rejected.
        	if(userObj != null) {
        		session.setAttribute("cachedUserObj", userObj);
            	Tenant tenant = TenantHelper.getTenant(userObj.getLoggedInTenantID());
            	
        		session.setAttribute("cachedTenantObj", tenant);
        		userObj.setLoggedInTenant(tenant);
        		
        	}
			if ( !isValidUser ) {
				// The outer catch below catches this and rethrows it with the same message.
				throw new ProducerException("Invalid user.");
			}
			try {
				// The processor class is initialised with the shared engine before a processor is
				// made for this request.
				DomProcessor.initialize(m_ican);
				DomProcessor processor = new DomProcessor();

				if (outFile != null && !outFile.equalsIgnoreCase("")) {

					// try-with-resources closes the file stream, and the method returns null in
					// this case.
					try (FileOutputStream fout = new FileOutputStream(outFile)) {
						processor.service(request, fout);
					}
					return null;
				}else{
					bout = new ByteArrayOutputStream();
					processor.service(request, bout);

			    	return bout.toString("UTF-8");

				}
			} catch (Exception ex) {
				// Only the message is kept; the original exception is not attached as the cause.
				throw new ProducerException(ex.getMessage());
			}

		} catch (Exception ex) {
			throw new ProducerException(ex.getMessage());
		} catch (Throwable t) {
			// Errors that are not Exceptions are logged with their stack trace before being
			// wrapped.
			log.error("Error while servicing request", t);
			throw new ProducerException(t.getMessage());
		}
	}

}
