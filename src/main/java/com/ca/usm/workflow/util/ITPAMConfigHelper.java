package com.ca.usm.workflow.util;

import com.ca.usm.common.Configuration;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.ConfigurableService;
import com.ca.usm.webservices.ITPAMWebserviceManager;
import com.ca.usm.webservices.WebserviceException;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the parameter map for the UpdateGlobalDatasets start request form and sends it to the
 * Process Automation server.
 */
public class ITPAMConfigHelper implements ConfigurableService{
	
	/**
	 * Log instance
	 */
	private static final Log log = LogFactory.getLog(ITPAMConfigHelper.class);

	/** Name of the group "servicedesk" will be used to get service desk related location configuration*/
	private static final String SDM_GROUP_NAME = "servicedesk";

	/** Name of the group "apmws" will be used to get apmws location configuration */
	private static final String APM_GROUP_NAME = "apmws";
	
	/** Name of the group "itpam" will be used to get itpam location configuration */
	private static final String ITPAM_GROUP_NAME = "itpam";
	
	/** Update Global Datasets Folder Path*/
	private static final String UPDATE_GLB_DS_FORM = "/CA SLCM/SRF/UpdateGlobalDatasets";

	private String catalogPath = "";
	private String sdmPath = "";
	private String itpamPath = "";
	private String apmPath = "";

	private String spdomain = "";

	private String pam_cert_file_path = "";
	private String pam_key_file_path = "";
	private String pam_cert_password = "";

	private String pam_prodCode;
	private String pam_domain;
	private String pam_groupName;

	/**
	 * Uses product USV, domain INSTALLED_DEFAULT and group "itpam".
	 */
	public ITPAMConfigHelper(){
		this("USV", "INSTALLED_DEFAULT", ITPAM_GROUP_NAME);
	}

	/**
	 * @param prodCode
	 * @param domain
	 * @param groupName
	 */
	public ITPAMConfigHelper(String prodCode, String domain, String groupName){
		log.debug("Input Parameters " + "ProductCode:" + prodCode + " Domain:" + domain + " GroupName:" + groupName);
		this.pam_prodCode = prodCode;
		this.pam_domain = domain;
		this.pam_groupName = groupName;
		// Any failure here is only logged. Values set before the failing step are kept, the rest
		// stay empty, and configure() still sends them.
		try {
			String catalogUrlInfo = Util.getServerURLInformation().toString();
			String catalogServletPath = Util.getServerURLInformation().getPath();
			catalogPath = catalogUrlInfo.substring(0, catalogUrlInfo.indexOf(catalogServletPath));
			sdmPath = getAppPath(SDM_GROUP_NAME);
			// This must run after pam_groupName is assigned, because getAppPath compares against
			// it to add "/itpam".
			itpamPath = getAppPath(pam_groupName);
			apmPath = getAppPath(APM_GROUP_NAME);
			spdomain = getServiceProviderDomain();

			pam_cert_file_path = Configuration.getConfigurationValue(pam_groupName,"pam_cert_path");
			pam_key_file_path = Configuration.getConfigurationValue(pam_groupName,"pam_key_path");
			pam_cert_password =	Configuration.getConfigurationValue(pam_groupName,"pam_cert_pass");
			
		} catch(Exception e){
			log.error("Exception creating ITPAMConfigHelper",e);
		}
	}

	/** This method will check the USM groupName config values of an groupName and frame and return the service url
	 * @param groupName
	 * @return servicePath
	 */
	private String getAppPath(String groupName) {
		Configuration config = new Configuration();
		StringBuilder path = new StringBuilder();
		// Host, port and enablehttps are always read under USV/INSTALLED_DEFAULT, whatever
		// prodCode and domain were passed in. An enablehttps of "0" means http and any other value
		// means https.
		String groupHost = config.getConfigurationObject("USV","INSTALLED_DEFAULT", groupName, "hostname").getValue();
		String groupPort = config.getConfigurationObject("USV","INSTALLED_DEFAULT", groupName, "portno").getValue();
		String groupProto = (config.getConfigurationObject("USV","INSTALLED_DEFAULT", groupName, "enablehttps").getValue().equals("0"))?"http":"https";
		// Creates servicePath string
		if( groupHost!=null && groupHost.length()>0 && groupPort!=null && groupPort.length()>0){
			path.append(groupProto);
			path.append("://");
			path.append(groupHost);
			path.append(":");
			path.append(groupPort);
			if(groupName.equals(pam_groupName)) {
				path.append("/itpam");
			} else if(groupName.equals(APM_GROUP_NAME)) {
				path.append("/apmws/uapm.asmx");
			}
		}
		return path.toString();
	}
	
	/** This method will return the service provider domain for the USV Catalog
	 * @return tenant id of the service provider
	 */
	private String getServiceProviderDomain(){
		return TenantHelper.getServiceProvider().getTenantID();
	}

	@Override
	public boolean configure() {
		// Returns false on any failure, which is logged and not rethrown.
		boolean configureSuccessful = Boolean.FALSE;
		
		try {
			updateGlobalDatasets(getSRFParamMap());
			configureSuccessful = Boolean.TRUE; 
			log.info("Successfully updated Global Datasets.");
		}catch (Exception e) {
			log.error("Error updating Global Datasets" + e.getMessage(), e);
		}
		
		return configureSuccessful;
	}

	/**This method will return the Param Map to be used for Start Request Form
	 */
	private HashMap<String, String> getSRFParamMap() {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("procDefName", UPDATE_GLB_DS_FORM);
		paramMap.put("AppURL_Catalog", catalogPath);	
		paramMap.put("AppURL_Context_Catalog", Util.getContextPathFromServerInfo());
		
		// Empty application URLs are left out of the map instead of being sent as blanks.
		if(!sdmPath.equals("")) {
			paramMap.put("AppURL_SDM", sdmPath);
		}
		if(!itpamPath.equals("")){
			paramMap.put("AppURL_ITPAM", itpamPath);
		}
		if(!apmPath.equals("")){
			paramMap.put("AppURL_APM", apmPath);
		}
		if(!spdomain.equals("")){
			paramMap.put("Login_UserBU", spdomain);
		}
		
		// Certificate settings are sent even when empty.
		paramMap.put("Cert_file_path", pam_cert_file_path);
		paramMap.put("Key_file_path", pam_key_file_path);
		paramMap.put("Cert_password", pam_cert_password);
		
		paramMap.put("SDM_RetryInterval",Configuration.getConfigurationValue(SDM_GROUP_NAME, "retryinterval"));
		paramMap.put("SDM_RetryCount",Configuration.getConfigurationValue(SDM_GROUP_NAME, "retrycount"));
		
		return paramMap;
	}

	
	/**This method will use ITPAMWebserviceManager to send Start Request Form service call 
	 * to itpam server
	 * @param params
	 * @throws WebserviceException 
	 * @throws Exception 
	 */
	private void updateGlobalDatasets(HashMap<String, String> params) throws WebserviceException, Exception {
		ITPAMWebserviceManager itpam = new ITPAMWebserviceManager(pam_prodCode, pam_domain, pam_groupName);
		itpam.executeStartRequestForm(UPDATE_GLB_DS_FORM, params);
	}

}
