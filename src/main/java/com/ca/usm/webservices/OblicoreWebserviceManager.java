/*
 * Loads connection settings for a SOAP-based SLA reporting server from the configuration store and
 * offers thin wrappers over its sign-in, report and contract services. Each wrapper gets a freshly
 * built port for one endpoint through the private service lookup, calls one operation, and returns
 * the raw message elements or wraps them in report or contract data objects. Calls made on the
 * manager's own behalf open a session context first and clear it in a finally block.
 * testConnection checks the credentials, probes the endpoint page and the keystore alias, and
 * rewrites the client XML context and signing properties files under the usm.home tree. Its
 * outcome is kept in two static flags that all instances share.
 */
package com.ca.usm.webservices;

import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.oblicore.Contract;
import com.ca.usm.oblicore.ContractData;
import com.ca.usm.oblicore.SLAReportData;
import com.ca.usm.oblicore.openapi.framework.Oblicore;
import com.ca.usm.oblicore.openapi.framework.OblicoreException;
import com.oblicore.www.ContractsLocator;
import com.oblicore.www.ContractsSoap;
import com.oblicore.www.GetAllReportsResponseGetAllReportsResult;
import com.oblicore.www.GetContractsAdvancedResponseGetContractsAdvancedResult;
import com.oblicore.www.GetFolderListResponseGetFolderListResult;
import com.oblicore.www.GetMyReportsResponseGetMyReportsResult;
import com.oblicore.www.GetReportDataAndExportResponseGetReportDataAndExportResult;
import com.oblicore.www.GetReportParameterizedXMLResponseGetReportParameterizedXMLResult;
import com.oblicore.www.GetReportsByFolderIDResponseGetReportsByFolderIDResult;
import com.oblicore.www.GetReportsByFolderNameResponseGetReportsByFolderNameResult;
import com.oblicore.www.OblicoreAuthLocator;
import com.oblicore.www.OblicoreAuthSoap;
import com.oblicore.www.ReportsLocator;
import com.oblicore.www.ReportsSoap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axis.AxisProperties;
import org.apache.axis.message.MessageElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

public class OblicoreWebserviceManager extends AbstractWebserviceManager {
	/**
	 * Alias that the keystore must hold as a trusted-certificate entry; it is also written into
	 * the signing properties file.
	 */
	private String m_certAlias;

	/**
	 * Opens the keystore in isValidCertificate and is written as the keystore password into the
	 * signing properties file.
	 */
	private String m_keystorePass;

	/**
	 * Joined to the user name as user@organization in the client XML and sent with every session
	 * request; only the no-argument constructor sets it.
	 */
	private String m_organization = null;
	/**
	 * Parsed with Integer.parseInt for each contract-party report query, so a null or non-numeric
	 * value makes those queries fail with NumberFormatException.
	 */
	private String m_oblicoreCompoundReportId = null;
	/**
	 * Parsed the same way, but only for the revenue report used by getDataForRevenueReport and
	 * getIncentiveForMetric.
	 */
	private String m_oblicoreRevenueReportId = null;
	private String m_contractParty = null;

	/**
	 * Set once by the static initializer; this client XML context file is parsed, edited and
	 * overwritten by updateOblicoreXMLAndPropertieFile.
	 */
	private static String OBLICORE_CLIENT_XML_FILE_PATH = null;
	/**
	 * Signing properties file, loaded and rewritten with the keystore settings, and referenced
	 * from the client XML as a file URL.
	 */
	private static String OBLICORE_CLIENT_SIGN_PROPERTIES_FILE_PATH = null;

	/**
	 * Element name and attribute names used to find and edit the key/value entry elements of the
	 * client XML.
	 */
	private static final String OBLICORE_XML_TAG_NAME_ENTRY = "entry";
	private static final String OBLICORE_XML_ATTRIBUTE_NAME_VALUE = "value";
	private static final String OBLICORE_XML_ATTRIBUTE_NAME_KEY = "key";
	/**
	 * Values of the key attribute that pick which entry gets the user@organization value and which
	 * gets the properties file URL.
	 */
	private static final String OBLICORE_XML_ATTRIBUTE_KEY_USERNAME_VALUE = "ws-security.username.sct";
	private static final String OBLICORE_XML_ATTRIBUTE_KEY_PROPERTIES_VALUE = "ws-security.encryption.properties.sct";
	/**
	 * Property keys replaced in the signing properties file; every other property in that file is
	 * kept as loaded.
	 */
	private static final String OBLICORE_PROPERTIES_KEY_KEYSTORE_PASSWORD = "org.apache.ws.security.crypto.merlin.keystore.password";
	private static final String OBLICORE_PROPERTIES_KEY_KEYSTORE_FILE = "org.apache.ws.security.crypto.merlin.file";
	private static final String OBLICORE_PROPERTIES_KEY_KEYSTORE_ALIAS = "org.apache.ws.security.crypto.merlin.keystore.alias";

	/**
	 * Selectors that are only compared inside the private getSoapService; they are never sent to
	 * the server.
	 */
	private static final String AUTHORIZATION_SOAP = "OBLICORE_SESSION_CONTEXT";
	private static final String CONTRACT_SOAP = "OBLICORE_CONTRACT";
	private static final String REPORT_SOAP = "OBLICORE_REPORT";

	/**
	 * Static, so the result of the last testConnection on any instance is what the static getters
	 * report; both flags are reset at the start of every test.
	 */
	private static boolean isOblicoreConfCorret = false;
	private static boolean isOblicoreOpenApiEnabled = false;

	private static final Log LOG = LogFactory
			.getLog(OblicoreWebserviceManager.class);

	
	static {
		// If usm.home is unset, getProperty returns null and StringBuilder appends the text
		// "null". With usm.home=/opt/usm on Unix the result is
		// /opt/usm/view/webapps/usm/WEB-INF/restContext.xml.
		StringBuilder path = new StringBuilder();
		path.append(System.getProperty("usm.home"));
		path.append(File.separator);path.append("view");
		path.append(File.separator);path.append("webapps");
		path.append(File.separator);path.append("usm");
		path.append(File.separator);path.append("WEB-INF");
		path.append(File.separator);path.append("restContext.xml");
		OBLICORE_CLIENT_XML_FILE_PATH = path.toString();
		
		// Built the same way, giving for example /opt/usm/view/conf/client_sign.properties.
		StringBuilder path2 = new StringBuilder();
		path2.append(System.getProperty("usm.home"));
		path2.append(File.separator);path2.append("view");
		path2.append(File.separator);path2.append("conf");
		path2.append(File.separator);path2.append("client_sign.properties");
		OBLICORE_CLIENT_SIGN_PROPERTIES_FILE_PATH = path2.toString();
	}
	
	/**
	 * Reads the fixed USV / INSTALLED_DEFAULT / oblicore group. Names are matched without regard
	 * to case, entries with a null or empty name are skipped, and unknown names are ignored;
	 * m_hostName is a field of the superclass.
	 */
	public OblicoreWebserviceManager() {
		super("USV", "INSTALLED_DEFAULT", "oblicore");

		Configuration c = new Configuration();
		Hashtable<String, ConfigurationObject> cfg = c.queryConfigurationObjects(
				"USV", "INSTALLED_DEFAULT", "oblicore");

		for (ConfigurationObject config : cfg.values()) {
			if (config.getName() != null && !config.getName().equals("")) {
				String svalue = config.getValue();

				if (config.getName().equalsIgnoreCase("certificatealias")) {
					m_certAlias = svalue;
				} else if (config.getName().equalsIgnoreCase("keystorepassword")) {
					m_keystorePass = svalue;
				} else if (config.getName().equalsIgnoreCase("organization")) {
					m_organization = svalue;
				} else if (config.getName().equalsIgnoreCase(
						"oblicore_report_id")) {
					m_oblicoreCompoundReportId = svalue;
				} else if (config.getName().equalsIgnoreCase("oblicore_contract_party")) {
					m_contractParty = svalue;
				} else if (config.getName().equalsIgnoreCase("hostname")) {
					m_hostName = svalue;
				} else if (config.getName().equalsIgnoreCase("oblicore_revenue_report_id")) {
					m_oblicoreRevenueReportId = svalue;
				}
			}
		}
	}

	/**
	 * Reads the given group but keeps only the certificate alias and the keystore password, so
	 * organization, report ids and contract party stay null on this path.
	 */
	public OblicoreWebserviceManager(final String prodCode, final String domain, final String groupName) {
		super(prodCode, domain, groupName);

		Configuration c = new Configuration();
		Hashtable<String, ConfigurationObject> cfg = c.queryConfigurationObjects(
				prodCode, domain, groupName);

		for (ConfigurationObject config : cfg.values()) {
			if (config.getName() != null && !config.getName().equals("")) {
				String svalue = config.getValue();

				if (config.getName().equalsIgnoreCase("certificatealias")) {
					m_certAlias = svalue;
				} else if (config.getName().equalsIgnoreCase("keystorepassword")) {
					m_keystorePass = svalue;
				}
			}
		}
	}

	/**
	 * Opens a session context on the sign-in service for the configured user and organization: 0
	 * when the server answers a session, LOGIN_FAILED when it answers none.
	 */
	public int login() throws WebserviceException {
		try {
			return createSessionContext(m_username, m_organization) == null ? WebserviceConstant.LOGIN_FAILED : 0;
		} catch (WebserviceException e) {
			// Caught first so it is rethrown unchanged instead of being wrapped a second time by
			// the RemoteException branch.
			throw e;
		} catch (RemoteException e) {
			throw new WebserviceException(e);
		}
	}

	/**
	 * Returns the sign-in service port; the report and contract ports are only reachable through
	 * the wrappers.
	 */
	public Remote getSoapService() throws WebserviceException {
		return getSoapService(AUTHORIZATION_SOAP);
	}

	/**
	 * After the three credential checks, the method either returns true or throws: an invalid
	 * certificate or a failed API probe ends in the throw below. It returns false only when the
	 * organization, user name or password is null or empty, and then no network call is made.
	 */
	public boolean testConnection(final HashMap<String, String> addlnInfo)
			throws WebserviceException {
		LOG.trace("begin:Oblicore testConnection");
		boolean isValidCertificate = false;
		// Cleared before any check, so an early return or a failure leaves both static flags
		// false.
		isOblicoreConfCorret = false;
		isOblicoreOpenApiEnabled = false;

		try {
			if (m_organization == null || "".equals(m_organization)) {
				return false;
			}

			if (m_username == null || "".equals(m_username)) {
				return false;
			}

			if (m_password == null || "".equals(m_password)) {
				return false;
			}

			// The files are rewritten before the probe using the current credentials, and
			// rewritten again below once the certificate checks out.
			updateOblicoreXMLAndPropertieFile();

			// m_wsUrlFullAddress comes from the superclass.
			final URL url = new URL(m_wsUrlFullAddress);
			final URLConnection connection = url.openConnection();
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			connection.connect();

			// The cast assumes an http or https URL; any other scheme raises ClassCastException,
			// which the outer catch wraps.
			final HttpURLConnection httpConnection = (HttpURLConnection)connection;

			if (httpConnection.getResponseCode() != 200) {
				throw new WebserviceException(
						"Oblicore server is not responding");
			} else {
				final InputStream is = httpConnection.getInputStream();
				final StringBuilder htmlContent = new StringBuilder();
				try {
					// Reads one byte at a time and casts each byte to char, so bytes above 127
					// become Latin-1 characters; this is enough to find ASCII title markup.
					int c = is.read();

					while (c != -1) {
						htmlContent.append((char)c);
						c = is.read();
					}
				} finally {
					is.close();
					httpConnection.disconnect();
				}

				final String temp = htmlContent.toString();
				// The substring runs from the start of "<title>" up to "</title>", so it includes
				// the opening tag. The match is case-sensitive: "<title>Runtime error</title>"
				// throws, while "<TITLE>Error</TITLE>" is not found and the check is skipped.
				final int beginIndex = temp.indexOf("<title>");
				final int endIndex = temp.indexOf("</title>");

				if ((beginIndex != -1 && endIndex != -1)
						&& temp.substring(beginIndex, endIndex).contains("error")) {
					throw new WebserviceException(
							"Oblicore OpenApis are not enabled");
				}

				isValidCertificate = isValidCertificate();

				if (isValidCertificate) {
					// The configuration flag is set before the API probe, so a valid certificate
					// with a failing probe leaves isOblicoreConfCorret true and
					// isOblicoreOpenApiEnabled false.
					updateOblicoreXMLAndPropertieFile();
					isOblicoreConfCorret = true;
				}

				if (!(isValidCertificate && checkOpenApiEnabled())) {
					throw new WebserviceException("Oblicore OpenApi not working");
				} else {
					isOblicoreOpenApiEnabled = true;
				}
			}
		} catch (final Exception e) {
			// Every failure, including the WebserviceExceptions thrown above, is wrapped once more
			// in a new WebserviceException.
			throw new WebserviceException(e);
		}
		LOG.trace("end:Oblicore testConnection");
		return isValidCertificate;
	}

	/**
	 * Loads the keystore of the default type from m_keyFilePath using m_keystorePass. It returns
	 * true only when some alias equals m_certAlias exactly (case-sensitive) and that alias is a
	 * trusted-certificate entry, so a private-key entry under the same alias does not count.
	 * Keystore, certificate and I/O errors are logged and give false.
	 */
	public boolean isValidCertificate() throws WebserviceException {
		LOG.trace("begin:Oblicore isValidCertificate");

		final File certFile = new File(m_keyFilePath);
		boolean validAlias = false;

		try {
			if (!certFile.exists()) {
				// Routed into the FileNotFoundException catch below, which logs it, and the method
				// returns false.
				throw new FileNotFoundException("Certificate does not exist.");
			}

			final KeyStore keystore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			final FileInputStream is = new FileInputStream(certFile);

			try {
				keystore.load(is, m_keystorePass.toCharArray());

				final Enumeration<String> enumAliases = keystore.aliases();

				while (enumAliases.hasMoreElements()) {
					final String alias = enumAliases.nextElement();

					// String.equals is called on the alias from the keystore, so a null
					// m_certAlias simply never matches.
					if (alias.equals(m_certAlias)
							&& keystore.isCertificateEntry(alias)) {
						validAlias = true;
						break;
					}
				}

				if (!validAlias) {
					throw new WebserviceException("Certificate alias name is not valid");
				}
			} finally {
				is.close();
			}
		} catch (final KeyStoreException e) {
			LOG.error("Error in keystore", e);
			
		} catch (final NoSuchAlgorithmException e) {
			LOG.error("Certificate algorithm not found", e);
			e.printStackTrace();
		} catch (final CertificateException e) {
			LOG.error("Wrong Certificate", e);
		} catch (final FileNotFoundException e) {
			LOG.error("Certificate is not found", e);
		} catch (final IOException e) {
			LOG.error("Error in reading certificate", e);
		}

		LOG.trace("end:Oblicore isValidCertificate");

		return validAlias;
	}

	public void updateOblicoreXMLAndPropertieFile() throws IOException,
			SAXException {
		LOG.trace("start:updateOblicoreXMLAndPropertieFile");
		// Four steps: edit two entry elements in the DOM, serialize it, run a text pass that adds
		// the beans default namespace, then update the signing properties.
		final Document dom = getXmlFileDocument(OBLICORE_CLIENT_XML_FILE_PATH);
		//get the root element
		final Element docEle = dom.getDocumentElement();
		// With user "admin" and organization "acme", the entry keyed ws-security.username.sct gets
		// the value "admin@acme"; a null part becomes the text "null".
		updateXMLTagAttributeValueAT(docEle, OBLICORE_XML_TAG_NAME_ENTRY,
				OBLICORE_XML_ATTRIBUTE_NAME_VALUE,
				m_username + "@" + m_organization,
				OBLICORE_XML_ATTRIBUTE_NAME_KEY,
				OBLICORE_XML_ATTRIBUTE_KEY_USERNAME_VALUE);

		updateXMLTagAttributeValueAT(docEle, OBLICORE_XML_TAG_NAME_ENTRY,
				OBLICORE_XML_ATTRIBUTE_NAME_VALUE,
				"file:///" + OBLICORE_CLIENT_SIGN_PROPERTIES_FILE_PATH,
				OBLICORE_XML_ATTRIBUTE_NAME_KEY,
				OBLICORE_XML_ATTRIBUTE_KEY_PROPERTIES_VALUE);
		serializeXML(dom, OBLICORE_CLIENT_XML_FILE_PATH);

		// XML replacing for proper namespace
		final BufferedReader input = new BufferedReader(new FileReader(
				OBLICORE_CLIENT_XML_FILE_PATH));
		final StringBuilder contents = new StringBuilder();
		
		try {
			String line = null;

			while ((line = input.readLine()) != null) {
				// Runs on the serialized file, line by line. Only lines containing "<beans" that
				// do not already declare the beans default namespace are changed, so running the
				// method again does not add the namespace twice.
				if (line.indexOf("<beans") >= 0
						&& line
								.indexOf("xmlns=\"http://www.springframework.org/schema/beans\"") < 0) {
					final StringBuffer beanLine = new StringBuffer();
					beanLine.append(line);
					// The offset is the index of "<beans" plus 7, just past "<beans" and the one
					// character after it. For "<beans xmlns:xsi=..." this inserts right after the
					// space, and the inserted text ends in two spaces to keep it apart from the
					// next attribute.
					beanLine.insert(
							line.indexOf("<beans") + 7,
							"xmlns=\"http://www.springframework.org/schema/beans\"  ");
					line = beanLine.toString();
				}
				contents.append(line);
				// Lines are rejoined with the platform line separator, so the rewritten file takes
				// the running system's line endings.
				contents.append(System.getProperty("line.separator"));
			}
		} finally {
			input.close();
		}

		// Overwrites the whole file with the edited text; FileWriter encodes it in the platform
		// default charset.
		final Writer output = new BufferedWriter(new FileWriter(
				OBLICORE_CLIENT_XML_FILE_PATH));

			try {
				output.write(contents.toString());
			} finally {
				output.close();
			}

		// now update the client_sign.properties file
		final Properties prop = new Properties();
		final FileInputStream fis = new FileInputStream(OBLICORE_CLIENT_SIGN_PROPERTIES_FILE_PATH);
		prop.load(fis);
		// Properties.setProperty rejects null values with NullPointerException, so the keystore
		// password, key file path and alias must all be set before this runs.
		prop.setProperty(OBLICORE_PROPERTIES_KEY_KEYSTORE_PASSWORD,
				m_keystorePass);
		prop.setProperty(OBLICORE_PROPERTIES_KEY_KEYSTORE_FILE, m_keyFilePath);
		prop.setProperty(OBLICORE_PROPERTIES_KEY_KEYSTORE_ALIAS, m_certAlias);
		final FileOutputStream fos = new FileOutputStream(
				OBLICORE_CLIENT_SIGN_PROPERTIES_FILE_PATH);
		// Properties.store rewrites the file in its own format: comments from the original file
		// are lost and a timestamp comment line is added.
		prop.store(fos, null);
		fis.close();
		fos.close();
		LOG.trace("end:updateOblicoreXMLAndPropertieFile");
	}

	/**
	 * Uses a default DocumentBuilderFactory, which is not namespace-aware; a parser configuration
	 * failure is rethrown as WebserviceException carrying only its text.
	 */
	private Document getXmlFileDocument(final String xmlFilePath)
			throws IOException, SAXException {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory
				.newInstance();
		Document dom = null;
		try {
			final DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(xmlFilePath);
			return dom;

		} catch (final ParserConfigurationException e) {
			throw new WebserviceException("parsing error:" + e);

		}
	}

	/**
	 * Uses DOM Level 3 Load and Save to write the document as bytes, replacing the file at
	 * xmlFilePath.
	 */
	private void serializeXML(final Document dom, final String xmlFilePath)
			throws IOException {
		DOMImplementationLS domILS = null;
		domILS = (DOMImplementationLS)dom.getImplementation().getFeature("LS",
				"3.0");
		final LSSerializer lss = domILS.createLSSerializer();
		final LSOutput lso = domILS.createLSOutput();
		final FileOutputStream fos = new FileOutputStream(xmlFilePath);
		lso.setByteStream(fos);
		lss.write(dom, lso);
		fos.close();
	}

	/**
	 * Sets attributeName on every tagName element under docEle whose conditionAttbName attribute
	 * text equals conditionAttbValue, not just on the first match. Each element with that tag must
	 * carry both attributes, or getNamedItem returns null and a NullPointerException follows.
	 */
	private void updateXMLTagAttributeValueAT(final Element docEle,
			final String tagName, final String attributeName,
			final String attributeValue, final String conditionAttbName,
			final String conditionAttbValue) {
		final NodeList nl = docEle.getElementsByTagName(tagName);

		if (nl != null && nl.getLength() > 0) {
			for (int i = 0; i < nl.getLength(); i++) {
				final Element ele = (Element)nl.item(i);

				if (ele.getAttributes().getNamedItem(conditionAttbName)
						.getTextContent().equals(conditionAttbValue)) {
					ele.getAttributes().getNamedItem(attributeName)
							.setTextContent(attributeValue);
				}
			}
		}
	}

	/**
	 * Returns the session id the server answers; login treats a null answer as a failed login.
	 * Callers pass this id to the report calls and release it with clearSessionContext.
	 */
	public String createSessionContext(final String userName, final String organization) throws java.rmi.RemoteException {
		OblicoreAuthSoap oblicoreAuthRemote = (OblicoreAuthSoap)getSoapService(AUTHORIZATION_SOAP);
		String strSessionID = null;
		
		if (oblicoreAuthRemote != null) {
			strSessionID = oblicoreAuthRemote.createSessionContext(userName,
					organization);
		} else {
			LOG.error("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
			throw new WebserviceException(
					"Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
		}
		return strSessionID;
	}

	/**
	 * Passes the user and organization to the sign-in service and returns the user id it answers,
	 * unchanged.
	 */
	public String authenticateUser(final String userName, final String organization) throws java.rmi.RemoteException {
		OblicoreAuthSoap oblicoreAuthRemote = (OblicoreAuthSoap)getSoapService(AUTHORIZATION_SOAP);
		String userID = null;
		
		if (oblicoreAuthRemote != null) {
			userID = oblicoreAuthRemote.authenticateUser(userName, organization);
		} else {
			LOG.error("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
			throw new WebserviceException(
					"Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
		}
		return userID;
	}

	/**
	 * Ends a session opened by createSessionContext; the report and contract helpers call it from
	 * finally blocks, so the session is released even when a call fails.
	 */
	public void clearSessionContext(final String sessionID) throws java.rmi.RemoteException{
		OblicoreAuthSoap oblicoreAuthRemote = (OblicoreAuthSoap)getSoapService(AUTHORIZATION_SOAP);
		
		if (oblicoreAuthRemote != null) {
			oblicoreAuthRemote.clearSessionContext(sessionID);
		} else {
			LOG.error("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
			throw new WebserviceException(
					"Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
		}
	}

	/**
	 * Builds a new generated port on each call by appending the endpoint path to m_wsBaseURL, so
	 * the base URL is expected to end where those paths begin. An unknown selector returns null.
	 * Every failure is rethrown as WebserviceException carrying only the cause's message, not the
	 * cause itself.
	 */
	private Remote getSoapService(final String service)
			throws WebserviceException {
		Object o = null;
		URL portAddress = null;

		try {
			if (service.equals(AUTHORIZATION_SOAP)) {
				portAddress = new URL(m_wsBaseURL
						+ "WebServices/Oblicoreauth.asmx");
				o = new OblicoreAuthLocator().getOblicoreAuthSoap(portAddress);
			} else if (service.equals(CONTRACT_SOAP)) {
				portAddress = new URL(m_wsBaseURL
						+ "/WebServices/Contracts.asmx");
				o = new ContractsLocator().getContractsSoap(portAddress);
			} else if (service.equals(REPORT_SOAP)) {
				portAddress = new URL(m_wsBaseURL
						+ "WebServices/Reports.asmx");
				o = new ReportsLocator().getReportsSoap(portAddress);
			}

			return (Remote)o;
		} catch (final MalformedURLException e) {
			LOG.error("MalformedURLException raised during instansiation of Oblicore soap service. The cause is " + e.getMessage());
			throw new WebserviceException("MalformedURLException raised during instansiation of Oblicore soap service. The cause is "+ e.getMessage());
		} catch (final Exception e) {
			LOG.error("Exception raised during instansiation of Oblicore soap service. The cause is " + e.getMessage());
			throw new WebserviceException("Exception raised during instansiation of Oblicore soap service. The cause is "	+ e.getMessage());
		}
	}

	
	/**
	 * Like the other report wrappers below, this one uses a session id supplied by the caller and
	 * returns the response's raw any-content elements without parsing them.
	 */
	public MessageElement[] getAllReports(final String strSessionID)  throws java.rmi.RemoteException{
		ReportsSoap reportsSoap = (ReportsSoap)getSoapService(REPORT_SOAP);
		GetAllReportsResponseGetAllReportsResult response = null;
		MessageElement[] me = null;
		
		if (null != reportsSoap) {
			response = reportsSoap.getAllReports(strSessionID);
			me = response.get_any();
		} else {
			LOG.error("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
			throw new WebserviceException("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
		}
		return me;
	}

	
	/**
	 * Same pattern as getAllReports, but for the reports list tied to the session's user.
	 */
	public MessageElement[] getMyReports(final String strSessionID)  throws java.rmi.RemoteException{
		ReportsSoap reportsSoap = (ReportsSoap)getSoapService(REPORT_SOAP);
		GetMyReportsResponseGetMyReportsResult response = null;
		MessageElement[] me = null;
		
		if (null != reportsSoap) {
			response = reportsSoap.getMyReports(strSessionID);
			me = response.get_any();
		} else {
			LOG.error("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
			throw new WebserviceException("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
		}
		return me;
	}

	/**
	 * Returns the folder list as raw elements; the numeric folder ids used by getReportsByFolderID
	 * are read from these by the caller.
	 */
	public MessageElement[] getFolderList(final String strSessionID)  throws java.rmi.RemoteException{
		ReportsSoap reportsSoap = (ReportsSoap)getSoapService(REPORT_SOAP);
		GetFolderListResponseGetFolderListResult response = null;
		MessageElement[] me = null;
		
		if (null != reportsSoap) {
			response = reportsSoap.getFolderList(strSessionID);
			me = response.get_any();
		} else {
			LOG.error("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
			throw new WebserviceException("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
		}
		return me;
	}

	/**
	 * Looks up reports by numeric folder id within the caller's session.
	 */
	public MessageElement[] getReportsByFolderID(final String strSessionID, final int folderID)  throws java.rmi.RemoteException{
		ReportsSoap reportsSoap = (ReportsSoap)getSoapService(REPORT_SOAP);
		GetReportsByFolderIDResponseGetReportsByFolderIDResult response = null;
		MessageElement[] me = null;
		
		if (null != reportsSoap) {
			response = reportsSoap.getReportsByFolderID(strSessionID, folderID);
			me = response.get_any();
		} else {
			LOG.error("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
			throw new WebserviceException("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
		}
		return me;
	}

	/**
	 * Looks up reports by folder name within the caller's session.
	 */
	public MessageElement[] getReportsByFolderName(final String sessionID, final String folderName)  throws java.rmi.RemoteException{
		ReportsSoap reportsSoap = (ReportsSoap)getSoapService(REPORT_SOAP);
		GetReportsByFolderNameResponseGetReportsByFolderNameResult response = null;
		MessageElement[] me = null;
		
		if (null != reportsSoap) {
			response = reportsSoap.getReportsByFolderName(sessionID, folderName);
			me = response.get_any();
		} else {
			LOG.error("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
			throw new WebserviceException("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
		}
		return me;
	}

	/**
	 * Fetches the parameter template of one report, which callers can fill in to build the
	 * parameterXML for getReportDataAndExport.
	 */
	public MessageElement[] getReportParameterizedXML(final String strSessionID, final int reportID)  throws java.rmi.RemoteException{
		ReportsSoap reportsSoap = (ReportsSoap)getSoapService(REPORT_SOAP);
		GetReportParameterizedXMLResponseGetReportParameterizedXMLResult response = null;
		MessageElement[] me = null;
		
		if (null != reportsSoap) {
			response = reportsSoap.getReportParameterizedXML(strSessionID, reportID);
			me = response.get_any();
		} else {
			LOG.error("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
			throw new WebserviceException("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
		}
		return me;
	}

	/**
	 * Sends the three XML strings exactly as given and wraps the returned elements in
	 * SLAReportData; the helpers in this class always pass null criteria.
	 */
	public SLAReportData getReportDataAndExport(final String strSessionID
												, final int reportID, final String parameterXML, 
												final String exportXML, final String criteriaXML) throws java.rmi.RemoteException{
		ReportsSoap reportsSoap = (ReportsSoap)getSoapService(REPORT_SOAP);
		GetReportDataAndExportResponseGetReportDataAndExportResult response = null;
		MessageElement[] me = null;
		
		if (null != reportsSoap) {
			response = reportsSoap.getReportDataAndExport(strSessionID, reportID, parameterXML
															, exportXML, criteriaXML);
			me = response.get_any();
			return new SLAReportData(me);
		} else {
			LOG.error("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
			throw new WebserviceException("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
		}
	}
	
	/**
	 * Opens its own session and asks only for contracts whose status is EFFECTIVE. The session is
	 * cleared in the finally block before the response is read, and ContractData then picks the
	 * committed contracts from the returned elements.
	 */
	public List<Contract> getCommittedContracts() throws java.rmi.RemoteException{
		ContractsSoap contractsSoap = (ContractsSoap)getSoapService(CONTRACT_SOAP);
		LOG.trace("Got the getSoapService() response as: " + contractsSoap);
		GetContractsAdvancedResponseGetContractsAdvancedResult response = null;
		MessageElement[] me = null;
		
		if (null != contractsSoap) {
			String strSessionID = createSessionContext(m_username, m_organization);
			try {
				response = contractsSoap.getContractsAdvanced(strSessionID,
						"<Criteria><Status>EFFECTIVE</Status></Criteria>");
			} finally {
				clearSessionContext(strSessionID);
			}
			LOG.trace("Got the response object from getContractsAdvanced() method as: " + response);
			me = response.get_any();
			LOG.trace("Taken the actual response from GetContractsAdvancedResponseGetContractsAdvancedResult object as: " + me);
			ContractData contractData = new ContractData(me);
			List<Contract> retList = contractData.getCommittedContracts();
			LOG.trace("Before returning from getCommittedContracts() method with the list size: " + retList.size());
			return retList;
		} else {
			LOG.error("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
			throw new WebserviceException("Can not be instantiate the Remote object. Please check the Oblicore server is up or not.");
		}
	}
	
	
	/**
	 * Uses time range type 1: the dates go into FROM_DATE and TO_DATE as given and unescaped,
	 * under a DD/MM/YYYY FORMAT element that nothing here checks. Party and name must be non-null
	 * and not blank after trim, or a plain Exception is thrown.
	 */
	public SLAReportData getReportDataAndExport(String contractParty, String contractName, String fromDate, String toDate) throws ParserConfigurationException, SAXException, Exception {
		if (null != contractParty && null != contractName && contractParty.trim().length() > 0 && contractName.trim().length() > 0) {
			String timeRangeXML = generateTimeRange(1, fromDate, toDate, null, null);
			String parameterXML = generateParameterXML(contractParty, contractName, timeRangeXML);
	
			return getReportDataAndExport(parameterXML);
		} else {
			throw new Exception("Either Contract Party or Contract Name is empty");
		}
	}
	
	/**
	 * Uses time range type 2: for unit "month" the range is FROM_BEGINING with TIME_UNIT MONTH.
	 */
	public SLAReportData getReportDataAndExportByFromTimeRange(String contractParty, String contractName, String unit) throws ParserConfigurationException, SAXException, Exception {
		if (null != contractParty && null != contractName && contractParty.trim().length() > 0 && contractName.trim().length() > 0) {
			String timeRangeXML = generateTimeRange(2, null, null, null, unit);
			String parameterXML = generateParameterXML(contractParty, contractName, timeRangeXML);

			return getReportDataAndExport(parameterXML);
		} else {
			throw new Exception("Either Contract Party or Contract Name is empty");
		}
	}

	/**
	 * Uses time range type 3: duration "3" and unit "week" give LAST with COUNT 3 and TIME_UNIT
	 * WEEK; duration is not checked to be numeric.
	 */
	public SLAReportData getReportDataAndExportByLastTimeRange(String contractParty, String contractName, String duration, String unit) throws ParserConfigurationException, SAXException, Exception {
		if (null != contractParty && null != contractName && contractParty.trim().length() > 0 && contractName.trim().length() > 0) {
			String timeRangeXML = generateTimeRange(3, null, null, duration, unit);
			String parameterXML = generateParameterXML(contractParty, contractName, timeRangeXML);

			return getReportDataAndExport(parameterXML);
		} else {
			throw new Exception("Either Contract Party or Contract Name is empty");
		}
	}
	
	
	/**
	 * Unlike the other report helpers, this one checks no input: escapeXml passes null through,
	 * and concatenation then writes the text "null". Party, contract and metric are escaped, but
	 * the dates are not.
	 */
	public SLAReportData getDataForRevenueReport(final String contractParty, final String contractName, final String metricName, final String fromDate, final String toDate) throws ParserConfigurationException, SAXException, Exception {
		String exportXML = "<REPORT_EXPORT><EXPORT_TYPE>"+"HTML"+"</EXPORT_TYPE><INCLUDED><REPORT>CHART</REPORT><REPORT>DATA</REPORT><REPORT>FILTERS</REPORT></INCLUDED></REPORT_EXPORT>";
		String parameterXML = "<REPORT_PARAMETERS xmlns=\"\"><REPORT_ITEM><REPORT><PARAMETERS><RULE IS_MANDATORY=\"N\">"+escapeXml(metricName)+"</RULE><CONTRACT IS_MANDATORY=\"N\">"+escapeXml(contractName)+"</CONTRACT><CUSTOMER IS_MANDATORY=\"N\">"+escapeXml(contractParty)+"</CUSTOMER><TIME IS_MANDATORY=\"Y\"><RANGE><FORMAT>DD/MM/YYYY</FORMAT><FROM_DATE>"+fromDate+"</FROM_DATE><TO_DATE>"+toDate+"</TO_DATE></RANGE></TIME></PARAMETERS></REPORT></REPORT_ITEM></REPORT_PARAMETERS>";
		String strSessionID = createSessionContext(m_username, m_organization);
		try {
			// The id is parsed after the session is opened but inside the try, so a bad revenue
			// report id still leads to the session being cleared.
			return getReportDataAndExport(strSessionID, Integer.parseInt(m_oblicoreRevenueReportId), parameterXML, exportXML, null);
		} finally {
			clearSessionContext(strSessionID);
		}
	}

	/**
	 * Writes the same contract, customer and time block twice, once under report ID -100 and once
	 * under -101, which are fixed in the text. timeRange is inserted as raw XML.
	 */
	private String generateParameterXML(String contractParty, String contractName, String timeRange) {
		StringBuilder parameterXML = new StringBuilder();

		parameterXML.append("<REPORT_PARAMETERS xmlns=\"\"><REPORT_ITEM><REPORT ID=\"-100\">");
		parameterXML.append("<NAME>Deviation by Metric parameterized report</NAME><PARAMETERS><CONTRACT IS_MANDATORY=\"N\">");
		parameterXML.append(escapeXml(contractName));
		parameterXML.append("</CONTRACT><CUSTOMER IS_MANDATORY=\"N\">");
		parameterXML.append(escapeXml(contractParty));
		parameterXML.append("</CUSTOMER>");
		parameterXML.append(timeRange);
		parameterXML.append("</PARAMETERS></REPORT><REPORT ID=\"-101\"><NAME>Service Level by Metric parameterized report</NAME>");
		parameterXML.append("<PARAMETERS><CONTRACT IS_MANDATORY=\"N\">");
		parameterXML.append(escapeXml(contractName));
		parameterXML.append("</CONTRACT><CUSTOMER IS_MANDATORY=\"N\">");
		parameterXML.append(escapeXml(contractParty));
		parameterXML.append("</CUSTOMER>");
		parameterXML.append(timeRange);
		parameterXML.append("</PARAMETERS></REPORT></REPORT_ITEM></REPORT_PARAMETERS>");

		return parameterXML.toString();
	}

	private static String escapeXml(final String value) {
		// The ampersand is replaced first so the entities added afterwards are not escaped again;
		// "A&B <x>" becomes "A&amp;B &lt;x&gt;".
		return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	// timeRangeType: 1 = from/to date, 2 = from beginning by unit, 3 = last count of units
	private String generateTimeRange(int timeRangeType, String fromDate, String toDate, String duration, String unit) throws Exception {
		StringBuilder timeRangeXML = new StringBuilder();
		
		// Each valid type throws a plain Exception when its required inputs are null or blank; any
		// type other than 1 to 3 falls through and returns an empty string.
		switch(timeRangeType){
			case 1:
				if (null != fromDate && null != toDate && fromDate.trim().length() > 0 && toDate.trim().length() > 0) {
					timeRangeXML.append("<TIME IS_MANDATORY=\"Y\"><RANGE><FORMAT>DD/MM/YYYY</FORMAT><FROM_DATE>");
					timeRangeXML.append(fromDate);
					timeRangeXML.append("</FROM_DATE><TO_DATE>");
					timeRangeXML.append(toDate);
					timeRangeXML.append("</TO_DATE></RANGE></TIME>");
				} else {
					throw new Exception("No proper time range provided");
				}
				break;
			case 2:
				if (null != unit && unit.trim().length() > 0) {
					timeRangeXML.append("<TIME IS_MANDATORY=\"N\"><FROM_BEGINING><TIME_UNIT>");
					timeRangeXML.append(unit.toUpperCase());
					timeRangeXML.append("</TIME_UNIT></FROM_BEGINING></TIME>");
				} else {
					throw new Exception("No proper time range provided");
				}
				break;
			case 3:
				if (null != unit && unit.trim().length() > 0 && null != duration && duration.trim().length() > 0) {
					timeRangeXML.append("<TIME IS_MANDATORY=\"N\"><LAST><COUNT>");
					timeRangeXML.append(duration);
					timeRangeXML.append("</COUNT><TIME_UNIT>");
					timeRangeXML.append(unit.toUpperCase());
					timeRangeXML.append("</TIME_UNIT></LAST></TIME>");
				} else {
					throw new Exception("No proper time range provided");
				}
				break;
		}

		return timeRangeXML.toString();
	}


	/**
	 * Requests an HTML export with chart, data and filters from the compound report id, and always
	 * clears its session in finally.
	 */
	private SLAReportData getReportDataAndExport(String parameterXML) throws NumberFormatException, RemoteException {
		String exportXML = "<REPORT_EXPORT><EXPORT_TYPE>"+"HTML"+"</EXPORT_TYPE><INCLUDED><REPORT>CHART</REPORT><REPORT>DATA</REPORT><REPORT>FILTERS</REPORT></INCLUDED></REPORT_EXPORT>";
		String strSessionID = createSessionContext(m_username, m_organization);
		try {
			return getReportDataAndExport(strSessionID, Integer.parseInt(m_oblicoreCompoundReportId), parameterXML, exportXML, null);
		} finally {
			clearSessionContext(strSessionID);
		}
	}


	
	/**
	 * Any failure, including a bad report id or a null result, is logged and rethrown as
	 * OblicoreException with a fixed message and no cause attached. The returned value is whatever
	 * SLAReportData maps to metricName, which may be null.
	 */
	public Double getIncentiveForMetric(final String contractParty, final String contractName, final String metricName, final String startDate, final String toDate) throws OblicoreException{
		SLAReportData slaData = null;
		Double incentive = null;
		
		try {
			slaData = getDataForRevenueReport(contractParty, contractName, metricName, startDate, toDate);
			incentive = slaData.getIncentiveMap(metricName);
			LOG.trace("The incentive amount for " + metricName + " is " + incentive);
			return incentive;

		} catch (Exception e) {
			LOG.error("Exception occured during fetching the revenue report data", e);
			throw new OblicoreException("Exception occured during fetching the revenue report data");
		}
	}

	/**
	 * Reports the last testConnection result from any instance: true only after a valid
	 * certificate was found and the files were rewritten.
	 */
	public static boolean isOblicoreConfigurationCorrect() {
		return isOblicoreConfCorret;
	}

	/**
	 * True only after the last testConnection passed both the certificate check and the API probe.
	 */
	public static boolean isOblicoreOpenApiEnabled() {
		return isOblicoreOpenApiEnabled;
	}
	/**
	 * A new API client is created on each call, and the result of getAllServicePortfolios is
	 * thrown away: only whether it completes matters. An OblicoreException gives false; other
	 * exceptions propagate.
	 */
	public boolean checkOpenApiEnabled() {
		Oblicore oblicore = new Oblicore();
		try {
			oblicore.getAllServicePortfolios();
			return true;
		} catch (OblicoreException e) {
			e.printStackTrace();
			LOG.trace(e);
			return false;
		}
	}

	/**
	 * Trust manager for SSL that accepts every certificate.
	 */
	public static class miTM implements javax.net.ssl.TrustManager,
			javax.net.ssl.X509TrustManager {
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		/**
		 * Always trusts the server certificates.
		 * 
		 * @param certs
		 * @return boolean
		 */
		public boolean isServerTrusted(X509Certificate[] certs) {
			return true;
		}

		/**
		 * Always trusts the client certificates.
		 * 
		 * @param certs
		 * @return boolean
		 */
		public boolean isClientTrusted(X509Certificate[] certs) {
			return true;
		}

		public void checkServerTrusted(X509Certificate[] certs, String authType)
				throws CertificateException {
			return;
		}

		public void checkClientTrusted(X509Certificate[] certs, String authType)
				throws CertificateException {
			return;
		}
	} // miTM

	private static void trustAllHttpsCertificates() throws Exception {
		javax.net.ssl.TrustManager[] trustAllCerts = new javax.net.ssl.TrustManager[1];
		javax.net.ssl.TrustManager tm = new miTM();
		
		trustAllCerts[0] = tm;
		
		javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext
				.getInstance("SSL");
		
		sc.init(null, trustAllCerts, null);
		
		javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sc
				.getSocketFactory());
	}
	
	/**
	 * Null when the instance was built with the three-argument constructor.
	 */
	public String getOrganization() {
		return m_organization;
	}

	public String getOblicoreCompoundReportId() {
		return m_oblicoreCompoundReportId;
	}

	/**
	 * Set only by the no-argument constructor, and not used elsewhere in this class.
	 */
	public String getContractParty() {
		return m_contractParty;
	}

}
