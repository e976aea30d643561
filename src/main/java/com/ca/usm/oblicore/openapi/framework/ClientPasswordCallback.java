package com.ca.usm.oblicore.openapi.framework;

import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;

import java.util.Hashtable;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.apache.ws.security.WSPasswordCallback;

/**
 * The Java client callback handler used to obtain the password required for
 * signing the SOAP header. The password is read from the oblicore
 * configuration objects unless it is passed in directly.
 */
public class ClientPasswordCallback implements CallbackHandler
{

    /**
     * Reads the "password" entry of the oblicore configuration, matching the name
     * case-insensitively. If there is no such entry, password stays null.
     */
    public ClientPasswordCallback()
    {
    	Configuration c = new Configuration();
		Hashtable<String,ConfigurationObject> cfg = c.queryConfigurationObjects("USV",
                "INSTALLED_DEFAULT", "oblicore");	
		
		for(ConfigurationObject config:cfg.values())
		{
			if(config.getName() != null && !config.getName().equals(""))
			{
				String svalue = config.getValue();
			
				if(config.getName().equalsIgnoreCase("password")) {
					password = svalue;
				}
			}
		}
    }

    public ClientPasswordCallback(String Password)
    {
        this.password = Password;
    }

    String password;

    @Override
    public void handle(Callback[] callbacks)
    {
        // Only the first callback is filled. An empty array, or a first element of another
        // callback type, throws at runtime.
        WSPasswordCallback pc = (WSPasswordCallback) callbacks[0];

        pc.setPassword(password);

    }

}
