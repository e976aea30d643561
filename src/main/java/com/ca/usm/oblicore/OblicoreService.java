/*
 * Builds Vector payloads of DBObject records from the remote SLA service and from local tables.
 * getServiceDefinitions first adds a tenant currency record through addCurrency, then, when SLA is
 * installed, lists all remote service definitions and saves new ones as active SLA instances.
 * getMetricList returns the objectives of one definition, and getSLAAdjustmentPage reports whether
 * the configuration is correct. getContractDetailsURL authenticates against the remote auth web
 * service and returns a silent-login URL and a contract-page URL. Failures are logged and turned
 * into status or error records instead of being thrown.
 */
package com.ca.usm.oblicore;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.ContentEngine.CConfiguration;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.integration.ContentEngine.CCMDB;
import com.ca.usm.oblicore.openapi.framework.Oblicore;
import com.ca.usm.oblicore.openapi.framework.OblicoreException;
import com.ca.usm.oblicore.openapi.framework.ServiceDefinitionInBrief;
import com.ca.usm.oblicore.openapi.framework.ServiceDefinitionMetric;
import com.ca.usm.sla.SLAInstance;
import com.ca.usm.webservices.OblicoreWebserviceManager;
import com.oblicore.www.OblicoreAuthLocator;
import com.oblicore.www.OblicoreAuthSoap;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.rpc.ServiceException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OblicoreService {
	
	private static final Log LOG = LogFactory.getLog(CCMDB.class);

	/**
	 * Gets the Service definitions from Oblicore
	 * 
	 * @param tenant
	 * @param domain
	 * @return Vector<Object>
	 */
	public static Object getServiceDefinitions(Tenant tenant, String domain) {
		LOG.trace("Getting SLA Packages.");
		// The vector may hold the currency record first, followed by either the list of definition
		// rows or an oblicoreStatus record with flag false.
		Vector<Object> content = new Vector<Object>();
		try {
			addCurrency(content, tenant, domain);
			
			// fetching the service definitions from Oblicore only 
			// if SLA is installed
			if (BillingManager.isSLAInstalled()) {
				CommonDB db = CommonDB.getDB();
				List<IDataObject> retList = new ArrayList<IDataObject>();
				Oblicore oblicore = new Oblicore();
				List<ServiceDefinitionInBrief> serviceDefinitions = oblicore.getAllServiceDefinitions();
				List<Long> usmSLAInstances = new ArrayList<Long> ();
				// Collects the ids of stored instances with status 1 as Long values; a
				// sla_instance_id that is not numeric throws and sends the whole method to the
				// catch below.
				Iterator<IDataObject> slas = db.executeQuery("select * from usm_sla_instance where status = ?",Arrays.asList(new String[]{"1"}));
				while (slas.hasNext()) {
					usmSLAInstances.add(Long.parseLong(slas.next().get("sla_instance_id").toString()));
				}
				for (Iterator<ServiceDefinitionInBrief> iterator = serviceDefinitions.iterator(); iterator.hasNext();) {
					ServiceDefinitionInBrief serviceDefinitionInBrief = iterator.next();
					// Each remote definition becomes an in-memory row with fixed type, tenant,
					// schema and timestamp values; these rows are returned to the caller but are
					// not saved.
					IDataObject data = new DBObject("usm_sla_instance");
					data.put("sla_instance_id",serviceDefinitionInBrief.getId());
					data.put("text_slo", "");
					data.put("aggregation_type", "SLA");
					data.put("tenant_id", "vendor.example");
					data.put("description", serviceDefinitionInBrief.getName());
					data.put("status", 1);
					data.put("package_type", "SLA");
					data.put("schema_id", 1020);
					data.put("last_update", 1234);
					retList.add(data);
					// Only definitions whose id is not among the active stored ids are persisted,
					// so repeated calls do not insert the same active instance again. An instance
					// stored with another status is absent from the list, so save is called for
					// it.
					if(usmSLAInstances.contains(serviceDefinitionInBrief.getId()) == false) {
						SLAInstance sla = new SLAInstance();
						sla.setAggregationType("SLA");
						sla.setDescription(serviceDefinitionInBrief.getName());
						sla.setPackageType("SLA");
						sla.setSLAInstaneID((int)serviceDefinitionInBrief.getId());
						sla.setTenantID("vendor.example");
						sla.setStatus(1);
						sla.save();
						LOG.trace("New row has been added to usm_sla_instance" +
								serviceDefinitionInBrief.toString());
					}
				}
				content.addElement(retList);
			} else {
				LOG.debug("Cannot get SLA packages because SLA is not installed...");
				DBObject dbo = new DBObject("oblicoreStatus");
				dbo.put("flag", "false");
				content.addElement(dbo);
			}
		}
		catch (Exception ex) {
			// Any failure, including one from addCurrency or a save, appends a false status record
			// after whatever was already added, such as the currency record.
			LOG.error("CSRV0135", ex);
			DBObject dbo = new DBObject("oblicoreStatus");
			dbo.put("flag", "false");
			content.addElement(dbo);
		}
		return content;

	}

	/**
	 * Gets whether the Oblicore configuration is correct
	 * 
	 * @return Vector<Object>
	 */
	public static Object getSLAAdjustmentPage() {
		Vector<Object> content = new Vector<Object>();
		DBObject dbo = new DBObject("oblicoreStatus");
		// The flag holds the value returned by the configuration check, whereas the other methods
		// put the string "false".
		dbo.put("flag", CConfiguration.isOblicoreConfigurationCorrect());
		content.addElement(dbo);
		return content;
	}

	/**
	 * Adds the currency of the tenant
	 * 
	 * @param content
	 * @param tenant
	 * @param changeTenant
	 * @throws Exception
	 */
	private static void addCurrency(Vector<Object> content,
			Tenant tenant, String changeTenant) throws Exception {

		String symbol = null;
		// A non-empty changeTenant replaces the passed tenant with the one looked up by that name.
		// Otherwise the passed tenant is used, and a null tenant then throws, which
		// getServiceDefinitions turns into a false status record.
		if (changeTenant != null && changeTenant.length() > 0) {
			tenant = TenantHelper.getTenant(changeTenant);
		}

		symbol = tenant.getCurrencyTypeCode();

		// Without a currency code no record is added, so the vector then starts with the SLA data
		// or the status record.
		if (symbol != null) {
			DBObject obj = new DBObject("ictenant");
			obj.put("ictenantid", tenant.getTenantID());
			obj.put("ictenantname", tenant.getTenantName());
			obj.put("iccurrencysymbol", symbol);
			content.addElement(obj);
		}
	}

	/**
	 * Get the metric list for a particular service definition.
	 * 
	 * @param serviceDefID
	 *            :The serviceDefenition ID whose metric list has to be fetched.
	 * @return : The metric list will be returned in the form of vector.
	 */
	public static Object getMetricList(String serviceDefID) {

		Vector<Object> content = new Vector<Object>();
		LOG.debug("Getting Metric List for package: "+serviceDefID);
		if(BillingManager.isSLAInstalled()){
			Oblicore oblicore = new Oblicore();
			try {
				// parseInt runs before the remote call, so a non-numeric id is caught below and an
				// empty vector is returned. Each metric becomes an slo record whose desc joins
				// name and objective with a colon; for example, name Uptime and objective 99% give
				// Uptime:99%.
				List<ServiceDefinitionMetric> sdMetricList = oblicore.getServiceDefinitionMetrics(Integer.parseInt(serviceDefID));
				for (ServiceDefinitionMetric sdMetric : sdMetricList) {
					DBObject nc = new DBObject("slo");
					nc.put("sloid", sdMetric.getId());
					nc
							.put("desc", sdMetric.getName()+":"+ sdMetric.getObjectiveStatement());
					content.addElement(nc);
				}
			} catch (NumberFormatException e) {
				LOG.error("Invalid Service Definition ID");
				e.printStackTrace();
	
			} catch (OblicoreException e) {
				LOG.error("Error in getting metric lists from Oblicore");
				e.printStackTrace();
	
			}
		}
		else
		{
			// When SLA is not installed the vector is returned empty, with no status record,
			// unlike getServiceDefinitions.
			LOG.debug("Cannot get metric list because Oblicore is not installed...");
		}
		return content;
	
	}
	
	public static Object getContractDetailsURL(String contractId) {
		Vector<Object> content = new Vector<Object>();
		LOG.debug("Inside showContractDetails: "+contractId);
		
		OblicoreWebserviceManager oblicoreWebserviceManager = new OblicoreWebserviceManager();
		String sProtocol=oblicoreWebserviceManager.getProtocol();
		String sHostName=oblicoreWebserviceManager.getHost();
		String sUserName=oblicoreWebserviceManager.getUserName();
		String sOrganization=oblicoreWebserviceManager.getOrganization();
		String sPort=oblicoreWebserviceManager.getPort();
		
		StringBuilder obliSSOURL = new StringBuilder();
		// The auth endpoint is built from the configured protocol, host and port; an unknown
		// protocol makes new URL throw MalformedURLException.
		obliSSOURL.append(sProtocol).append("://").append(sHostName).append(":").append(sPort).append("/WebServices/OblicoreAuth.asmx");
		try {
			// To call the Oblicore URL, generate the required endpoint
			URL portAddress = new URL(obliSSOURL.toString());
			OblicoreAuthLocator wsLocator = new OblicoreAuthLocator();
			OblicoreAuthSoap oblicoreSoapservice = wsLocator.getOblicoreAuthSoap(portAddress);
			// call Oblicore and get the usersession ID
			String usrSessionID = oblicoreSoapservice.authenticateUser(sUserName, sOrganization);
			LOG.debug("Got the user session ID");

			// to launch Oblicore in the nexturl.
			StringBuilder strOblicoreURL = new StringBuilder();
			strOblicoreURL.append(sProtocol).append("://").append(sHostName).append(":")
			.append(sPort).append("/SilentLogin.asp?AuthToken=")
			.append(usrSessionID).append("&desiredpage=/");
			LOG.debug("Oblicore silent login URL created");
			
			// Launch Oblicore at the contract details page 
			StringBuilder obliContractURL = new StringBuilder(sProtocol);
			obliContractURL.append("://").append(sHostName).append(":").append(sPort).append("/Oblicore.asp?PageToOpen=/Contract/MainContract.aspx&PrevPageUrl=/contract/contractlist.aspx&PageMode=ActionView&ParentEntityType=Contract&RecordId=");
			obliContractURL.append(contractId).append("&IsOpenedByLink=1&__ISPOPUP=0&__WID=");
			Calendar cal = Calendar.getInstance();
			// The window id concatenates year, month (Calendar months start at 0, hence the +1),
			// day, hour, minute and second without zero padding, so its length varies with the
			// current time.
			obliContractURL.append(cal.get(Calendar.YEAR)).append(cal.get(Calendar.MONTH)+1).append(cal.get(Calendar.DATE)).append(cal.get(Calendar.HOUR_OF_DAY)).append(cal.get(Calendar.MINUTE)).append(cal.get(Calendar.SECOND));
			LOG.debug("Oblicore contract details URL: "+obliContractURL);
			
			DBObject urls = new DBObject("urls");
			urls.put("isError","false");
			urls.put("sso", strOblicoreURL.toString());
			urls.put("contract", obliContractURL.toString());
			content.addElement(urls);
			
			// On success the method returns here. Only the three caught exceptions reach the error
			// record below; other runtime exceptions propagate to the caller.
			return content;
		} catch (ServiceException e) {
			LOG.error("Exception while launching oblicore url "+ e.toString());
		} catch (MalformedURLException e) {
			LOG.error("A malformed URL has occurred "+ e.toString());
		} catch (RemoteException e) {
			LOG.error("A communication exception has occurred "+ e.toString());
		}
		
		DBObject urls = new DBObject("urls");
		urls.put("isError","true");
		content.addElement(urls);
		
		return content;
	}
}
