package com.ca.usm.oblicore.openapi.framework;

import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.oblicore.openapi.configuration.Configuration;
import com.ca.usm.oblicore.openapi.configuration.IConfiguration;
import com.ca.usm.oblicore.openapi.contract.Contract;
import com.ca.usm.oblicore.openapi.contract.IContract;
import com.ca.usm.oblicore.openapi.portfolio.IPortfolio;
import com.ca.usm.oblicore.openapi.portfolio.Portfolio;
import com.ca.usm.oblicore.openapi.repository.IRepository;
import com.ca.usm.oblicore.openapi.repository.Repository;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OblicoreStub Class gives the implementation and interaction with the stubs
 * and returns the respective service object
 * 
 */
public class OblicoreStub {

	/* Logger instance */
	private static final Log log = LogFactory.getLog(OblicoreStub.class);
	
	/**
	 * Each service and proxy pair holds the result of its getter's latest successful call; they
	 * start null and are only overwritten, never cleared.
	 */
	private Contract contractService;
	private Portfolio portfolioService;
	private Repository repositoryService ;
	private Configuration configurationService ;
	private IContract contractProxy ;
	private IPortfolio portfolioProxy ;
	private IRepository repositoryProxy ;
	private IConfiguration configurationProxy ;
	
	/**
	 * getContractProxy is used to get contract service object implementation
	 * 
	 * @return contract service offered by Oblicore
	 * 
	 * **/
	public IContract getContractProxy(){
		// Fully qualified because the imported Configuration is the remote configuration service
		// class, not this settings store.
		com.ca.usm.common.Configuration c = new com.ca.usm.common.Configuration();
		Hashtable<String,ConfigurationObject> cfg = c.queryConfigurationObjects("USV",
				"INSTALLED_DEFAULT", "oblicore");	
		
		String hostName = null;
		String portNo = null;
		// Stays http unless an enablehttps entry with the value "1" is present.
		String httpprotocol = "http";
		
		// Setting names match case-insensitively and nameless entries are skipped; a missing
		// hostname or portno stays null, which string concatenation writes into the URL as the
		// text null.
		for(ConfigurationObject config:cfg.values())
		{
			if(config.getName() != null && !config.getName().equals(""))
			{
				if(config.getName().equalsIgnoreCase("hostname")) {
					hostName = config.getValue();
				} else if(config.getName().equalsIgnoreCase("portno")) {
					portNo = config.getValue();
				} else if (config.getName().equalsIgnoreCase("enablehttps") && config.getValue() != null) {
					// Only the exact value 1 selects https; any other non-null value sets http.
					if(config.getValue().equals("1")) {
						httpprotocol = "https";
					} else {
						httpprotocol = "http";
					}
				}
			}
		}
		
			try {
				contractService = new Contract((new URL(httpprotocol + "://" + hostName + ":" + portNo + "/api/Contract.svc?wsdl")),
						(new QName("http://tempuri.org/", "Contract")));
			} catch (MalformedURLException e) {
				log.error("MalformedURL exception raised"+e.getMessage());
		        e.printStackTrace();
			}
		
		// On a first call with a bad URL contractService is still null, so no proxy is fetched and
		// null is returned.
		if (contractService != null)
			contractProxy = contractService
					.getWSHttpBindingIContract();
		
		return contractProxy;
	}
	/**
	 * getPortfolioProxy is used to get portfolio service object implementation
	 * 
	 * @return portfolio service offered by Oblicore
	 * 
	 * **/
	public IPortfolio getPortfolioProxy(){
			// Same settings lookup as getContractProxy, repeated on each call, so later
			// configuration changes are read.
			com.ca.usm.common.Configuration c = new com.ca.usm.common.Configuration();
			Hashtable<String,ConfigurationObject> cfg = c.queryConfigurationObjects("USV",
					"INSTALLED_DEFAULT", "oblicore");	


			String hostName = null;
			String portNo = null;
			String httpprotocol = "http";

			for(ConfigurationObject config:cfg.values())
			{
				if(config.getName() != null && !config.getName().equals(""))
				{
					if(config.getName().equalsIgnoreCase("hostname")) {
						hostName = config.getValue();
					} else if(config.getName().equalsIgnoreCase("portno")) {
						portNo = config.getValue();
					} else if (config.getName().equalsIgnoreCase("enablehttps") && config.getValue() != null) {
						if(config.getValue().equals("1")) {
							httpprotocol = "https";
						} else {
							httpprotocol = "http";
						}
					}
				}
			}



			// Builds the Portfolio.svc address; on a malformed URL the error is logged and any
			// earlier portfolioService remains.
			try {
				portfolioService = new Portfolio((new URL(httpprotocol + "://" + hostName +":" + portNo + "/api/Portfolio.svc?wsdl")),
						(new QName("http://tempuri.org/", "Portfolio")));
			} catch (MalformedURLException e) {
				log.error("MalformedURL exception raised"+e.getMessage());
				e.printStackTrace();
			}

		// If the URL failed this time but an earlier call succeeded, the proxy is fetched again
		// from that earlier service.
		if (portfolioService != null)
			portfolioProxy = portfolioService.getWSHttpBindingIPortfolio();

		return portfolioProxy;
	}
	/**
	 * getRepositoryProxy is used to get repository service object implementation
	 * 
	 * @return repository service offered by Oblicore
	 * 
	 * **/
	public IRepository getRepositoryProxy(){
		// Reads the same three settings as the other getters; nothing carries over between calls
		// except the cached fields.
		com.ca.usm.common.Configuration c = new com.ca.usm.common.Configuration();
		Hashtable<String,ConfigurationObject> cfg = c.queryConfigurationObjects("USV",
				"INSTALLED_DEFAULT", "oblicore");	


		String hostName = null;
		String portNo = null;
		String httpprotocol = "http";

		for(ConfigurationObject config:cfg.values())
		{
			if(config.getName() != null && !config.getName().equals(""))
			{
				if(config.getName().equalsIgnoreCase("hostname")) {
					hostName = config.getValue();
				} else if(config.getName().equalsIgnoreCase("portno")) {
					portNo = config.getValue();
				} else if (config.getName().equalsIgnoreCase("enablehttps") && config.getValue() != null) {
					if(config.getValue().equals("1")) {
						httpprotocol = "https";
					} else {
						httpprotocol = "http";
					}
				}
			}
		}


			// Targets Repository.svc with the Repository QName; failures are handled as in the
			// other getters.
			try {
				repositoryService = new Repository((new URL(httpprotocol + "://" + hostName +":" + portNo + "/api/Repository.svc?wsdl")),
						(new QName("http://tempuri.org/", "Repository")));
			} catch (MalformedURLException e) {
				log.error("MalformedURL exception raised"+e.getMessage());
				e.printStackTrace();
			}
			
		
		// Null only when no Repository service has ever been built on this instance.
		if (repositoryService != null)
			repositoryProxy = repositoryService.getWSHttpBindingIRepository();
		
		return repositoryProxy;
	}
	/**
	 * getConfigurationProxy is used to get configuration service object
	 * implementation
	 * 
	 * @return configuration service offered by Oblicore
	 * 
	 * **/
	public IConfiguration getConfigurationProxy(){
		// Here the short name Configuration refers to the remote service class, so the settings
		// store again needs its full name.
		com.ca.usm.common.Configuration c = new com.ca.usm.common.Configuration();
		Hashtable<String,ConfigurationObject> cfg = c.queryConfigurationObjects("USV",
				"INSTALLED_DEFAULT", "oblicore");	
	
	
		String hostName = null;
		String portNo = null;
		String httpprotocol = "http";
		
		for(ConfigurationObject config:cfg.values())
		{
			if(config.getName() != null && !config.getName().equals(""))
			{
				if(config.getName().equalsIgnoreCase("hostname")) {
					hostName = config.getValue();
				} else if(config.getName().equalsIgnoreCase("portno")) {
					portNo = config.getValue();
				} else if (config.getName().equalsIgnoreCase("enablehttps") && config.getValue() != null) {
					if(config.getValue().equals("1")) {
						httpprotocol = "https";
					} else {
						httpprotocol = "http";
					}
				}
			}
		}
		
		
			// Targets Configuration.svc; a malformed address is logged and leaves
			// configurationService unchanged.
			try {
				configurationService = new Configuration((new URL(httpprotocol + "://" + hostName +":" + portNo + "/api/Configuration.svc?wsdl")),
						(new QName("http://tempuri.org/", "Configuration")));
			} catch (MalformedURLException e) {
				log.error("MalformedURL exception raised"+e.getMessage());
		        e.printStackTrace();
			}
		
		// Returns null when no configuration service has been built on this instance.
		if (configurationService != null)
			configurationProxy = configurationService
					.getWSHttpBindingIConfiguration();

		return configurationProxy;
	}
	
}
