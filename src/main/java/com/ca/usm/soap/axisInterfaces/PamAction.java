package com.ca.usm.soap.axisInterfaces;

/**
 * PAMAction defines an action for a rule. 
 * 
 *
 */
public class PamAction extends Action{	
	private String configName="INSTALLED_DEFAULT";			
	private String srf = "";
	private String parameters="";
	
	/**
	 * Constructor
	 */
	public PamAction() {
		
	}
	
	/**
	 * Constructor
	 * 
	 * @param actionString The string defines a PAM action. 
	 * For example, "com.ca.usm.workflow.util.ITPAMAction,procDefName=SRF.H/H100/W_X_2.1_CloseMaintenanceBox,configName=INSTALLED_DEFAULT,PlannedEndDate---<PlannedEndDate>---<#Opened_-1#>"
	 */
	public PamAction(String actionString){
		// Expects "procDefName=", then the name, then one comma, then "configName="; 12 and 11 are
		// the lengths of those two keys. With the example above, srf becomes
		// "SRF.H/H100/W_X_2.1_CloseMaintenanceBox".
		srf = actionString.substring(actionString.indexOf("procDefName=")+12,actionString.indexOf("configName=")-1);
		int configNameIndex = actionString.indexOf("configName=")+11;
		// Without a comma after the config name, the rest is the config name and parameters keep their default.
		// With the example, they become "INSTALLED_DEFAULT" and
		// "PlannedEndDate---<PlannedEndDate>---<#Opened_-1#>".
		if(actionString.indexOf(",",configNameIndex) >0){
			configName = actionString.substring(configNameIndex, actionString.indexOf(",",configNameIndex));				
			parameters = actionString.substring(configNameIndex).replace(configName+",","");			
		} else {
			configName = actionString.substring(configNameIndex);
		}		
	}
	
	/**
	 * Assembles srf, config name and parameters into a string that reflects the action properly.
	 * an action string may look like "com.ca.usm.workflow.util.ITPAMAction,procDefName=SRF.H/H100/W_X_2.1_CloseMaintenanceBox,configName=INSTALLED_DEFAULT,PlannedEndDate---<PlannedEndDate>---<#Opened_-1#>"
	 * 
	 * @return the assembled action string. Its class part is always "com.ca.usm.workflow.util.ITPAMAction".
	 */
	@Override
	public String getActionString(){
		
		//get a PAM framework definition
		String action = "com.ca.usm.workflow.util.ITPAMAction,procDefName=REPLACE_ITPAM_SRF,configName=REPLACE_INSTALLED_DEFAULT,REPLACE_PARAMETERS";

		// A null srf makes String.replace throw NullPointerException.
		action = action.replace("REPLACE_ITPAM_SRF", getSrf());
		
		// A null or empty config name falls back to INSTALLED_DEFAULT.
		if(getConfigName()!=null && !getConfigName().equals(""))
			action = action.replace("REPLACE_INSTALLED_DEFAULT", getConfigName());			
		else
			action = action.replace("REPLACE_INSTALLED_DEFAULT", "INSTALLED_DEFAULT");
		
		String parameters = getParameters();
		parameters =(parameters == null? "":parameters);
		if(parameters != null && !parameters.equals(""))
			action = action.replace("REPLACE_PARAMETERS", parameters);
		else{
			// Removes the comma together with the placeholder, so an action with no parameters
			// does not end in a comma.
			action = action.replace(",REPLACE_PARAMETERS", "");
		}			
		return action;
	}

	public String getConfigName() {
		return configName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}

	public String getSrf() {
		return srf;
	}

	public void setSrf(String srf) {
		this.srf = srf;
	}

	public String getParameters() {
		return parameters;
	}

	public void setParameters(String parameters) {
		this.parameters = parameters;
	}
	
	

}
