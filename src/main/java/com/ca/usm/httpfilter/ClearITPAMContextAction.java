/*
 * Rule-engine action that clears the stored ITPAM context and certificate on the EIAM connection
 * manager for a group. The group comes from the group_name parameter, with "itpam" as the default.
 * The engine and property setters ignore their arguments, so run's parameters are the only input.
 */
package com.ca.usm.httpfilter;

import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.action.IRuleAction;
import com.ca.usm.user.security.authentication.EiamConnectionManager;

import java.util.Properties;

public class ClearITPAMContextAction implements IRuleAction{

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
	    // The default applies only when the key is absent. A present but empty value is used as
	    // given.
	    String groupName = params.getProperty("group_name", "itpam");
	    EiamConnectionManager emgr = EiamConnectionManager.getInstance(groupName);
	    emgr.setItpamContext(null);
	    emgr.setItpamCert(null);
	}

}
