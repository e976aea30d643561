package com.ca.usm.webservices;

import com.ca.usm.cmdb.CMDBCIClassNotFoundException;
import com.ca.usm.cmdb.util.CMDBUtil;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.stubs.cmdb.CMDBServer;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.io.StringReader;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Client of the CMDB server configured under product USV, group cmdb. CI lists come back as a
 * Document of AttrName/AttrValue pairs, one group per CI, together with the session id ("sid")
 * that the visualizer links carry; those sessions are left open.
 */
public class CMDBWebserviceManager extends AbstractWebserviceManager {

	private static final Log log = LogFactory.getLog(CMDBWebserviceManager.class);

	/** Class of the CIs created for offerings. */
	private static final String SERVICE_CI_CLASS = "Service";

	// Attribute order per CI: the offering lists end with family, the search list with delete_flag.
	private static final String[] OFFERING_CI_ATTRIBUTES = { CMDBUtil.ID, CMDBUtil.CI_ACTIVE, CMDBUtil.CI_NAME,
			CMDBUtil.CI_CLASS, CMDBUtil.CI_FAMILY };
	private static final String[] SEARCH_CI_ATTRIBUTES = { CMDBUtil.ID, CMDBUtil.CI_NAME, CMDBUtil.CI_CLASS,
			CMDBUtil.CI_FAMILY, CMDBUtil.CI_ACTIVE };

	/** Server operators of the search operator codes 0 to 8. */
	private static final String[] SEARCH_OPERATORS = { "=", ">", "<", ">=", "<=", "!=", "LIKE", "LIKE", "LIKE" };

	/** Class and family codes of the CMDB to their names, refreshed from the server by every list call. */
	public static Map<String, String> hClassDetails = Collections.synchronizedMap(new HashMap<String, String>());
	public static Map<String, String> hFamilyDetails = Collections.synchronizedMap(new HashMap<String, String>());

	private CMDBServer wsSoap;

	public CMDBWebserviceManager() {
		super("USV", "INSTALLED_DEFAULT", ConfigurationObject.GRP_CMDB);
	}

	/**
	 * CIs are not kept per business unit, so the user does not narrow what the CMDB returns; the
	 * session is that of the configured account.
	 */
	public CMDBWebserviceManager(LoggedInUser loggedInUsrObj) {
		this();
	}

	@Override
	public Remote getSoapService() throws WebserviceException {
		logout(login());
		return wsSoap;
	}

	/**
	 * Signs on with the configured login, or on behalf of the policy code when PKI login is on.
	 */
	@Override
	public int login() throws WebserviceException {
		try {
			wsSoap = new CMDBServer();
			return wsSoap.login(m_loginMethod.equals("pki") ? m_policyCode : m_username, m_password);
		} catch (RemoteException e) {
			throw new WebserviceException(e);
		}
	}

	private void logout(int sid) {
		try {
			wsSoap.logout(sid);
		} catch (RemoteException e) {
			log.debug("CMDB logout failed", e);
		}
	}

	@Override
	public boolean testConnection(HashMap<String, String> req) throws WebserviceException {
		int sid = login();
		logout(sid);
		return sid >= 0;
	}

	/**
	 * Base URL of the CMDB web interface, ending with "/".
	 */
	public String getCMDBURL() {
		return m_wsBaseURL;
	}

	/**
	 * Maps the CIs of the first set to the catalog and deactivates the mappings of the second.
	 */
	public void activateMDRMappings(Set<String> stCIList, Set<String> stZeroAssociationCIList) throws WebserviceException {
		int sid = login();
		try {
			for (String ci : stCIList) {
				wsSoap.setMDRMapping(sid, ci, true);
			}
			for (String ci : stZeroAssociationCIList) {
				wsSoap.setMDRMapping(sid, ci, false);
			}
		} catch (RemoteException e) {
			throw new WebserviceException(e);
		} finally {
			logout(sid);
		}
	}

	/**
	 * Finds or creates a service CI named after each offering (key offering_name) and adds to the
	 * offering's map: isExisting ("true" when the CI was already there), ci_id, the class and family
	 * names, and delete_flag.
	 */
	public void createCI(List<Map<String, Object>> alOffrDetailsList) throws WebserviceException, CMDBCIClassNotFoundException {
		int sid = login();
		try {
			loadClassDetails(sid);
			String classId = null;
			synchronized (hClassDetails) {
				for (Map.Entry<String, String> c : hClassDetails.entrySet()) {
					if (c.getValue().equalsIgnoreCase(SERVICE_CI_CLASS)) {
						classId = c.getKey();
					}
				}
			}
			if (classId == null) {
				throw new CMDBCIClassNotFoundException("The CMDB has no CI class " + SERVICE_CI_CLASS);
			}
			for (Map<String, Object> offering : alOffrDetailsList) {
				String name = (String) offering.get("offering_name");
				String[] found = wsSoap.select(sid, CMDBUtil.CI_NAME + " = " + quote(name) + " AND " + CMDBUtil.CI_CLASS + " = "
						+ quote(classId));
				String ciId;
				if (found.length > 0) {
					ciId = found[0];
					offering.put("isExisting", "true");
				} else {
					ciId = wsSoap.createCI(sid, classId, new String[] { CMDBUtil.CI_NAME, name });
					offering.put("isExisting", "false");
				}
				Document ci = parse(wsSoap.getValues(sid, new String[] { ciId }, new String[] { CMDBUtil.CI_FAMILY,
						CMDBUtil.CI_ACTIVE }));
				offering.put("ci_id", ciId);
				offering.put("class", hClassDetails.get(classId));
				offering.put("family", hFamilyDetails.get(attributeValue(ci, CMDBUtil.CI_FAMILY)));
				offering.put("delete_flag", attributeValue(ci, CMDBUtil.CI_ACTIVE));
			}
		} catch (RemoteException e) {
			throw new WebserviceException(e);
		} finally {
			logout(sid);
		}
	}

	/**
	 * The CIs whose ids are in the list sUUIDs (as CMDBUtil.commaSeparatedList writes it): "data"
	 * holds id, delete_flag, name, class and family of each, and "sid" the session.
	 */
	public HashMap<String, Object> getCIListForOffering(String sUUIDs) throws WebserviceException {
		int sid = login();
		boolean returned = false;
		try {
			loadClassDetails(sid);
			String[] ids = Util.isEmpty(sUUIDs) ? new String[0] : wsSoap.select(sid, CMDBUtil.ID + " IN " + sUUIDs);
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("data", parse(wsSoap.getValues(sid, ids, OFFERING_CI_ATTRIBUTES)));
			result.put("sid", sid);
			returned = true;
			return result;
		} catch (RemoteException e) {
			throw new WebserviceException(e);
		} finally {
			if (!returned) {
				logout(sid);
			}
		}
	}

	/**
	 * The CIs matching every criterion sSearchItem[i] operation[i] sSearchStr[i], ordered by name.
	 * Operations are the search operator codes: 0 equals, 1 after, 2 before, 3 after or on, 4
	 * before or on, 5 not equals, 6 contains, 7 starts with, 8 ends with; class and family are
	 * matched by name. "count" is the number of matches, "data" holds id, name, class, family and
	 * delete_flag of rows iStart to iEnd (inclusive), "CMDBURL" the CMDB URL and "sid" the session.
	 */
	public HashMap<String, Object> getAllCIList(int iStart, int iEnd, int iBucketNum, int iResultsPerPage,
			String[] sSearchStr, String[] operation, String[] sSearchItem) throws WebserviceException {
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < sSearchItem.length; i++) {
			String item = sSearchItem[i];
			if (item.equals(CMDBUtil.CI_CLASS) || item.equals(CMDBUtil.CI_FAMILY)) {
				item = item + ".sym";
			}
			String value = sSearchStr[i];
			int op = Integer.parseInt(operation[i]);
			if (op == 6 || op == 8) {
				value = "%" + value;
			}
			if (op == 6 || op == 7) {
				value = value + "%";
			}
			where.append(i > 0 ? " AND " : "").append(item).append(' ').append(SEARCH_OPERATORS[op]).append(' ').append(quote(value));
		}

		int sid = login();
		boolean returned = false;
		try {
			loadClassDetails(sid);
			String[] ids = wsSoap.select(sid, where.toString());
			int from = Math.max(iStart, 0);
			int to = Math.min(iEnd + 1, ids.length);
			String[] page = from < to ? Arrays.copyOfRange(ids, from, to) : new String[0];
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("count", ids.length);
			result.put("data", parse(wsSoap.getValues(sid, page, SEARCH_CI_ATTRIBUTES)));
			result.put("CMDBURL", getCMDBURL());
			result.put("sid", sid);
			returned = true;
			return result;
		} catch (RemoteException e) {
			throw new WebserviceException(e);
		} finally {
			if (!returned) {
				logout(sid);
			}
		}
	}

	private void loadClassDetails(int sid) throws RemoteException {
		hClassDetails.putAll(wsSoap.getClasses(sid));
		hFamilyDetails.putAll(wsSoap.getFamilies(sid));
	}

	private static String quote(String value) {
		return "U'" + value.replace("'", "''") + "'";
	}

	private static Document parse(String xml) throws WebserviceException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new WebserviceException(e);
		}
	}

	/**
	 * The value of the first attribute of that name in the list; "" when there is none.
	 */
	private static String attributeValue(Document doc, String name) {
		NodeList names = doc.getElementsByTagName(CMDBUtil.ATTRIBUTE_NAME);
		NodeList values = doc.getElementsByTagName(CMDBUtil.ATTRIBUTE_VALUE);
		for (int i = 0; i < names.getLength(); i++) {
			if (names.item(i).getTextContent().equals(name)) {
				return values.item(i).getTextContent();
			}
		}
		return "";
	}
}
