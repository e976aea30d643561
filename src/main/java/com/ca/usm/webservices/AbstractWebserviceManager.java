/*
 * Holds the connection settings for a SOAP web service client and builds its endpoint URL from
 * them. The three-argument constructor reads the settings from one configuration group. Subclasses
 * supply login, the service stub and a connection test. retry re-runs a subclass method by
 * reflection after a sleep and counts the attempts on the instance. Once the limit is passed,
 * retry stores the method name and its serialized arguments through auditRetry and then fails. The
 * setters change single fields but never rebuild m_wsBaseURL or m_wsUrlFullAddress, which only the
 * configuring constructor computes.
 */
package com.ca.usm.webservices;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractWebserviceManager {

	private static final Log log = LogFactory.getLog(AbstractWebserviceManager.class);
	/**
	 * These defaults stay in force when the configuration group has no matching entry. The
	 * no-argument constructor keeps all of them, so host and port stay null and both URL fields
	 * stay empty.
	 */
	protected String m_hostName		    = null;
	protected String m_protocol			= "http";
	protected String m_wsPort			= null;
	protected String m_loginMethod	    = "pki";
	protected String m_policyCode	    = "DEFAULT";
	protected String m_keyFilePath	    = "";
	
	protected String m_username	    	= null;
	protected String m_password     	= null;
	
	protected String m_wsClassName		= "";
	protected String m_testConnection   = "";
	protected boolean m_configurable    = false;
	protected String m_configClass;
	
	/**
	 * m_wsRetryMaxCount is how many calls to retry may still invoke the method. m_wsRetryCount
	 * counts every call to retry on this instance, and nothing in this class resets it.
	 */
	protected int m_wsRetryMaxCount		= 3;
	protected int m_wsRetryInterval		= 30;//in seconds
	protected int m_wsRetryCount		= 0;
	
	protected String m_wsBaseURL		= "";
	protected String m_wsBasePath		= "";
	
	protected String m_wsUrlFullAddress = "";
	
	/**
	 * Object type handed to DBObject when auditRetry records a failed call.
	 */
	public static final String TY_RETRY_SERVICE               = "usm_retry_service";
	private String m_groupName = "";
	public abstract int login() throws WebserviceException;
	
	public abstract Remote getSoapService() throws WebserviceException;
	
	public abstract boolean testConnection(HashMap<String, String> req) throws WebserviceException;
	
	public AbstractWebserviceManager()  {		
	}

	/**
	 * Any exception while reading the group is logged and swallowed, for example parseInt on a
	 * non-numeric retrycount. Fields read before the failure keep their values, and the URL fields
	 * stay empty if the failure comes before they are built.
	 */
	public AbstractWebserviceManager(String prodCode,String domain,String groupName) {
		m_groupName = groupName;
		try {

			Configuration c     = new Configuration();
			Hashtable<String, ConfigurationObject> cfg=c.queryConfigurationObjects(prodCode,domain,groupName);
			// Names are compared ignoring case, and entries with a null or empty name are skipped.
			// Hashtable enumeration order is unspecified, so if two entries share a name, which
			// one wins is not fixed.
			Enumeration e = cfg.elements();
			while ( e.hasMoreElements() )
			{
				ConfigurationObject config = (ConfigurationObject) e.nextElement();
				if(config.getName()!=null && !config.getName().equals(""))
				{
					
					String svalue = config.getValue();
					if(config.getName().equalsIgnoreCase("hostname"))
						m_hostName=svalue;
					else if(config.getName().equalsIgnoreCase("portno"))
						m_wsPort=svalue;
					else if(config.getName().equalsIgnoreCase("enablehttps"))
					{
						// Only the exact value "0" selects plain http; any other value, including
						// an empty one, selects https.
						if(svalue.equalsIgnoreCase("0"))						
							m_protocol="http";
						else
							m_protocol="https";
					}
					else if(config.getName().equalsIgnoreCase("enablepki"))
					{
						// As with enablehttps, "0" selects user and password login, and anything
						// else selects pki.
						if(svalue.equalsIgnoreCase("0"))						
							m_loginMethod="userpass";
						else
							m_loginMethod="pki";
					}
					else if(config.getName().equalsIgnoreCase("ws_policy_code"))							
						m_policyCode=svalue;
					else if(config.getName().equalsIgnoreCase("ws_key_filename"))							
					{
						// The key file name is resolved under the directory in the usm.home system
						// property.
						m_keyFilePath=System.getProperty("usm.home")+File.separator+svalue;
					}
					else if(config.getName().equalsIgnoreCase("login"))							
						m_username=svalue;
					else if(config.getName().equalsIgnoreCase("password"))							
						m_password=svalue;
					else if(config.getName().equalsIgnoreCase("retrycount"))
					{
						// An empty value counts as 0. A maximum of 0 makes the very first retry
						// call fail and get audited, and an interval of 0 makes retry skip the
						// wait.
						if(Util.isEmpty(svalue))
							svalue = "0";
						m_wsRetryMaxCount=Integer.parseInt(svalue);
					}
					else if(config.getName().equalsIgnoreCase("retryinterval"))
					{
						if(Util.isEmpty(svalue))
							svalue = "0";
						m_wsRetryInterval=Integer.parseInt(svalue);
					}
					else if(config.getName().equalsIgnoreCase("classname"))	
						m_wsClassName=svalue;
					else if(config.getName().equalsIgnoreCase("wsbasepath"))
						m_wsBasePath=svalue;
					else if(config.getName().equalsIgnoreCase("test_connection"))
						m_testConnection = svalue;
					else if(config.getName().equalsIgnoreCase("configurable"))
						m_configurable = true;
					else if(config.getName().equalsIgnoreCase("configClass"))
						m_configClass = svalue;						

				}
			}
			m_wsBaseURL = m_protocol+"://"+m_hostName+":"+m_wsPort+"/";
			m_wsUrlFullAddress=m_wsBaseURL+getWSBasePath();
			if(log.isTraceEnabled()){
				log.trace("WS URL Full Address = "+m_wsUrlFullAddress);
				log.trace("WS Class Name= "+m_wsClassName);					
				log.trace(m_loginMethod+":"+m_policyCode+":"+m_keyFilePath+":"+m_username+":"+m_wsRetryMaxCount+":"+m_wsRetryInterval);
			}
		} catch (Exception e) {
			log.error("WSMGR",e);
		}

	}
	
	/**
	 * The args array goes through Java serialization, so every element must be Serializable. A
	 * failure there is an IOException, which is logged and swallowed, so retry still goes on to
	 * throw its error. Exceptions from getBillingDB, save or commit propagate to the caller.
	 */
	public void auditRetry(String sClass, String sMethod, Object[] args) throws Exception{
		IDataSource db = null;
	      try
	      {
	    	  db = BillingManager.getBillingDB("");
	    	  DBObject obj = new DBObject(TY_RETRY_SERVICE);
	    	  
	    	  ByteArrayOutputStream bos = new ByteArrayOutputStream();
	            // Closing the stream before toByteArray flushes the buffered object data into bos.
	            ObjectOutput out = new ObjectOutputStream(bos);
	            out.writeObject(args);
	            out.close();
	            byte[] buf = bos.toByteArray();

	            obj.put("ID", 1);
	            obj.put("SERVICE_NAME", "Dummy");
	            obj.put("SERVICE_DESC", "This is only a Test");
	            obj.put("CLASS_NAME", sClass);
	    	  	obj.put("METHOD_NAME", sMethod);
	    	  	obj.put("ARGUMENTS",buf);
	    	  	db.save(obj);
	    	  	db.commit();
	    	  	db=null;
	    	} 
	      catch (IOException e) {
	    	  log.error("WSMGR", e);
	      }
	    
	}
	public String getHost(){return m_hostName;}
	public String getUserName(){return m_username;}
	public void setHost(String host){m_hostName=host;}
	public String getProtocol(){return m_protocol;}
	public void setProtocol(String proto){m_protocol=proto;}
	public String getPort(){return m_wsPort;}
	public void setPort(String port){m_wsPort=port;}
	public String getPolicyCode(){return m_policyCode;}
	public void setPolicyCode(String policy_code){m_policyCode=policy_code;}
	public String getWSBasePath(){return m_wsBasePath;}
	public void setWSBasePath(String basePath){m_wsBasePath=basePath;}		
	public int getRetryCount(){ return m_wsRetryCount;}
	
	public void incrementRetryCount() {	m_wsRetryCount++;}
	
	/**
	 * Returns milliseconds for Thread.sleep, so the default 30 gives 30000.
	 */
	public int getRetryInterval() {	return m_wsRetryInterval*1000;}
	public String getGroupName(){return m_groupName;}
	
	/**
	 * Always sleeps one interval before checking the limit. The counter is per instance and is not
	 * reset in this class. With the default maximum of 3, the first three calls invoke the method
	 * and the fourth is audited and fails with "1007", the UDS_SERVER_GONE code. Argument and
	 * access failures are printed and yield null; exceptions thrown by the method are rethrown.
	 */
	public Object retry(Method method, Object[] args) throws Exception{
		int retryCount = 0;
		// The count is raised before the sleep and the limit check, so it includes the current
		// call.
		incrementRetryCount();
		
		try {
			Thread.sleep(getRetryInterval());
		} catch (InterruptedException e) {
			// The interrupt flag is restored before rethrowing, so callers further up can still
			// see the interruption.
			Thread.currentThread().interrupt();
			throw e;
		}
		
		retryCount = getRetryCount();
		if(retryCount > m_wsRetryMaxCount) {
			auditRetry(m_wsClassName,method.getName(), args);
			throw new WebserviceException("1007");
		}
		try {
			// The method is invoked on this object, so it must belong to this object's class or a
			// supertype and args must match its parameters.
			return method.invoke(this, args);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// Unwraps the invoked method's own exception, so callers see the same exception a
			// direct call would raise. A non-Exception cause, such as an Error, leaves the wrapper
			// to be thrown.
			if (e.getCause() instanceof Exception)
				throw (Exception) e.getCause();
			throw e;
		}
		return null;
	}
	/**
	 * Returns false when Util.isEmpty reports either the host or the port.
	 */
	public boolean isHostAndPortProvided()
	{
		boolean retStatus = true;
		if(Util.isEmpty(m_hostName))
		{
			retStatus = false;				
		}
		else if(Util.isEmpty(m_wsPort))
		{
			retStatus = false;				
		}
				
		return retStatus;
	}
	/**
	 * Both checks always run, and a missing username or a missing password alone gives false.
	 */
	public boolean isCredentialsProvided()
	{
		boolean retStatus = true;
		if(Util.isEmpty(m_username))
		{
			retStatus = false;				
		}
		if(Util.isEmpty(m_password))
		{
			retStatus = false;				
		}			
		return retStatus;
	}

}
