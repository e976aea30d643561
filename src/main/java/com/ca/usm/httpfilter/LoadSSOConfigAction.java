/*
 * Rule-engine action that reloads SSO settings. Only when group_name is exactly
 * "ssoauthentication" does it query the configuration objects for that group and pass the
 * resulting map to the SSOConfiguration singleton; any other or missing group does nothing. The
 * engine and property setters ignore their arguments.
 */
package com.ca.usm.httpfilter;

import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.action.IRuleAction;

import java.util.Map;
import java.util.Properties;

public class LoadSSOConfigAction implements IRuleAction
{

	/** (non-Javadoc)
	 * @see com.ca.usm.ruleEngine.action.IRuleAction#setEngine(com.ca.usm.ruleEngine.IRuleEngine)
	 */
	@Override
	public void setEngine(IRuleEngine engine) {
		
	}

	/** (non-Javadoc)
	 * @see com.ca.usm.ruleEngine.action.IRuleAction#setProperty(java.lang.String, java.lang.String)
	 */
	@Override
	public void setProperty(String name, String value) {
		
	}

	/** (non-Javadoc)
	 * @see com.ca.usm.ruleEngine.action.IRuleAction#run(java.util.Properties)
	 */
	@Override
	public void run(Properties params) throws Exception {
        String groupName = params.getProperty("group_name");
        // The null check comes first, so a missing group_name is skipped instead of throwing, and
        // the comparison is case-sensitive.
        if(groupName != null && groupName.equals("ssoauthentication"))
        {
            Configuration config = new Configuration();
            Map<String, ConfigurationObject> ssoCfg = config.queryConfigurationObjects("USV", "", "ssoauthentication");
            // Any exception from the query or the load leaves run through its throws clause.
            SSOConfiguration.getInstance().loadSSOConfiguration(ssoCfg);
        }

	}

}
