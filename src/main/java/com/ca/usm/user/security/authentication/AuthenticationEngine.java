package com.ca.usm.user.security.authentication;

import com.ca.usm.contentInterface.AbstractContentEngine;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.contentInterface.contentProcessRequestException;
import com.ca.usm.user.LoggedInUser;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The <code>AuthenticationEngine</code> wraps the user authentication  into its own content
 *
 */
public class AuthenticationEngine extends AbstractContentEngine implements 
	IAuthContent
{
	private static final Log log = LogFactory.getLog(AuthenticationEngine.class);
	/**
	 * Constant used for engine-id of this engine.
	 */
	public static final String ID = "AUTH";
    public static final String DEFAULT_PLUGIN_CLASS = CEIAMAuthenticate.class.getCanonicalName();    
    public static final String PDA_PLUGIN_CLASS = PDAAuthenticate.class.getCanonicalName();
	
	/**
	 * Get engine-id for the given engine.
	 * 
	 * @return	the engine-id of this engine.
	 */
	public String getId() {
		return ID;
	}

	/**
	 * Authentication plugin processor
	 * @param contentType 	content type for authentication
	 * @param processProps	additional properties for authentication processing
	 * @return				IAuthenticate object
	 * @throws contentProcessRequestException
	 */	 
	public IAuthenticate processRequest(int contentType, Properties processProps ) 
	   throws contentProcessRequestException, IncorrectDataException
	{
		IAuthenticate returnValue = null;
		
		try{
            log.trace("Authentication Content engine processing request...");
			// Any ClsName or MtdName the caller set is overwritten, so the plugin looked up is
			// always DEFAULT_PLUGIN_CLASS. The caller's Properties object is modified.
			String pluginClass = DEFAULT_PLUGIN_CLASS;
			processProps.put("ClsName",pluginClass);
			processProps.put("MtdName", "processRequest");
			
			pluginClass = processProps.getProperty("ClsName");
			returnValue = ((IAuthPlugin)getPlugin(pluginClass)).processRequest(processProps);
		}catch(Exception expt){
			log.error("Exception occured processing request for authentication plugin ");
			throw new contentProcessRequestException(expt.getMessage());
		}
		
		return returnValue;
	}
	/**
	 * Authentication plugin processor
	 * @param contentType 	content type for authentication
	 * @param processProps	additional properties for authentication processing
	 * @param user			LoggedInUser object, ignore
	 * @return				IAuthenticate object
	 * @throws contentProcessRequestException
	 */
	public Object processRequest(int contentType, Properties processProps,
			LoggedInUser user) throws contentProcessRequestException, IncorrectDataException 
	{
		// The user argument is ignored, and contentType is not read by the two-argument form
		// either.
		return processRequest(contentType,processProps);
	}
}
