/*
 * Wraps a REST administration web service behind a lazily created singleton whose constructor
 * reads the server host, port and group name from a properties file and builds the base URL once.
 * Each method that talks to the service reads its form values from a Properties object, logs in
 * with a token from getEEMToken, sends its request through a new SimpleRestOperations, and returns
 * 1 when the final status is 200 or 201 and 0 otherwise, unless a later step throws. A session
 * opened by a successful login is closed by the logout call in that method's finally block, so
 * each call is a self-contained login, request and logout. The shared responseString field carries
 * the session handle, then the last response body or an error message, and callers read it through
 * getResponseString right after the call. TenantMapping, customRoleMapping,
 * updateCommonConfiguration and updateAutoIntegration make no request of their own; they decide
 * from flag fields in the form which of the other methods to call.
 */
package com.ca.usm.integration.caf;

import com.ca.caf.common.cafvo.CABIVo;
import com.ca.caf.common.cafvo.CasmLogicalRoleVo;
import com.ca.caf.common.cafvo.CasmVo;
import com.ca.caf.common.cafvo.ContactVo;
import com.ca.caf.common.cafvo.EEMVo;
import com.ca.caf.common.cafvo.EmailVo;
import com.ca.caf.common.cafvo.EndpointConfigVo;
import com.ca.caf.common.cafvo.ITAMEndpointVo;
import com.ca.caf.common.cafvo.JobTitleVo;
import com.ca.caf.common.cafvo.LdapConfigVo;
import com.ca.caf.common.cafvo.LocationVo;
import com.ca.caf.common.cafvo.OpenSpaceVo;
import com.ca.caf.common.cafvo.OptionsVo;
import com.ca.caf.common.cafvo.OrganizationVo;
import com.ca.caf.common.cafvo.PAMVo;
import com.ca.caf.common.cafvo.ResourceCostCenterVo;
import com.ca.caf.common.cafvo.ResourceDepartmentVo;
import com.ca.caf.common.cafvo.SDMEndpointVo;
import com.ca.caf.common.cafvo.SLCMEndpointVo;
import com.ca.caf.common.cafvo.TenantVo;
import com.ca.caf.common.cafvo.TouVo;
import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeException;
import com.ca.eiam.SafeUser;
import com.ca.usm.user.security.authentication.EiamAuthHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Callers get the object only through getInstance, because the constructor is private. The one
 * instance's responseString is overwritten by every operation, so a caller that wants the outcome
 * text of a call must read getResponseString before making the next call.
 */
public class CafRestClient {

	private static final Log log = LogFactory.getLog(CafRestClient.class);

	/**
	 * Created on the first getInstance call and kept for the life of the class, so the
	 * constructor, and with it the reading of config.properties, runs once; later edits to that
	 * file do not reach this instance.
	 */
	private static CafRestClient instance = null;
	/**
	 * Built when the class loads, from the usm.home system property. If that property is unset,
	 * string concatenation inserts the text "null" at the start of the path, the file is not found
	 * and the constructor falls back to its defaults. Because the field is public and not final,
	 * code can point it elsewhere, but only before the first getInstance call has any effect.
	 */
	public static String PRODUCT_CONFIG_PATH = System.getProperty("usm.home")
			+ File.separator + "view" + File.separator + "conf"
			+ File.separator + "config.properties";

	/**
	 * Base URL shared by every SimpleRestOperations this class creates; the constructor assigns
	 * it, so it is null until getInstance has run once. Every request path such as "/tenant" or
	 * "/authenticate/login?token=..." is appended to it.
	 */
	private static String cafRestApiEndpoint = null;
	/**
	 * Directory group that updateUser adds to or removes from an app user; the constructor
	 * replaces this default with caf.group.name when that key is present.
	 */
	private static String cafGroup = "OpenSpaceAdminGroup";

	/**
	 * Last outcome text of this instance: the login response (used as session handle), then the
	 * body returned by the final request, or an exception message. getResponseString returns ""
	 * while it is null.
	 */
	private String responseString = null;

	/**
	 * Same symbol that updateMTOptions writes as a literal into its first OptionsVo; the two must
	 * stay equal if either is changed.
	 */
	private static final String mtEnableSym = "multi_tenancy";
	/**
	 * Same symbol that updateMTOptions writes as a literal into its depth OptionsVo; the two must
	 * stay equal if either is changed.
	 */
	private static final String mtDepthSym = "max_tenant_depth";
	/**
	 * Search filter template; updateTenant replaces the CASM_TENANT_NAME_REPLACE marker with the
	 * tenant name, URL-encodes the result and passes it as the filter query parameter of GET
	 * /tenant.
	 */
	String searchTenantPayload = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?><ns3:TenantSearchFilter xmlns:ns2='com.ca.caf.common.constants' xmlns:ns3='com.ca.casm.ws.tenant'><name>CASM_TENANT_NAME_REPLACE</name></ns3:TenantSearchFilter>";
	/**
	 * updateUser declares a local variable with the same name, so inside that method the name
	 * refers to the marshalled ContactVo text that is actually sent, not to this template.
	 */
	String UpdateUserPayload = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><ns2:contact xmlns:ns2=\"com.ca.caf.common.cafvo\" id=\"REPLACE_ID\"></ns2:contact>";
	/**
	 * Role search filter template used by updateRole and updateCustomRole. Both copy it into a
	 * local before replacing CASM_ROLELOGICAL_ID_REPLACE, so the field keeps its marker for the
	 * next call; assigning the substituted text back here would make every later search use the
	 * first role id.
	 */
	String searchRolePayload = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?> <ns2:RoleSearchFilter xmlns:ns2='com.ca.casm.ws.role'><logicalRoleNameid>CASM_ROLELOGICAL_ID_REPLACE</logicalRoleNameid></ns2:RoleSearchFilter>";

	/**
	 * Returns the single client, creating it on the first call; that first call is what reads the
	 * properties file and sets cafRestApiEndpoint and cafGroup.
	 */
	public static CafRestClient getInstance() {
		if (instance == null) {
			instance = new CafRestClient();
		}

		return instance;
	}

	private CafRestClient() {
		Properties slcmConfigProps = new Properties();
		String cafHostname = "localhost";
		String cafPort = "8060";
		try {

			FileInputStream configIn = new FileInputStream(PRODUCT_CONFIG_PATH);
			// The inner try/finally closes the stream even when load throws, and the IOException
			// from load still reaches the outer catch.
			try {
				slcmConfigProps.load(configIn);
			} finally {
				configIn.close();
			}

		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first;
			// the compiler rejects the reverse order.
			log.warn("config.properties file at " + slcmConfigProps
					+ " not found", e);
		} catch (IOException e) {
			log.warn("There is a problem loading properties file "
					+ slcmConfigProps, e);
		}
		// Each key falls back to the same default used when the file could not be read at all, so
		// a partially filled file is also accepted; for example a file with only
		// caf.server.port=9090 gives host localhost and port 9090.
		cafHostname = slcmConfigProps.getProperty("caf.server.name",
				"localhost");
		cafPort = slcmConfigProps.getProperty("caf.server.port", "8060");
		cafGroup = slcmConfigProps.getProperty("caf.group.name",
				"OpenSpaceAdminGroup");

		cafRestApiEndpoint = "http://" + cafHostname + ":" + cafPort
				+ "/casm/webservices";
		log.info("CAF REST API endpoint: " + cafRestApiEndpoint);
	}

	/**
	 * Creates a tenant from form fields. When createOsopTenant equals "create" in any letter case,
	 * it first POSTs an OpenSpaceVo to /tenant/openspace and attaches the record the server
	 * returns; otherwise a non-empty osopWebIdLookup attaches an existing record by name only. The
	 * TenantVo is then marshalled and POSTed to /tenant, and 1 is returned for status 200 or 201,
	 * else 0.
	 */
	public int createTenant(Properties params) {

		log.info("Reading the form_data_sd_row");

		String tenantName = null;
		String recordStatus = null;
		String serviceProvider = null;
		String allowSubTenants = null;
		String tenantNumber = null;
		String description = null;
		String tenantLogo = null;
		String touId = null;
		String parentId = null;
		String contactId = null;
		String locationId = null;
		String createOsop = null;
		boolean createOsopFlag = false;
		boolean useExistingOsopFlag = false;
		String osopWebId = null;
		String osopCompanyHost = null;
		String osopMailDomain = null;
		String osopAdminUser = null;
		String osopAdminUserPwd = null;

		// Every read defaults to "", so the equalsIgnoreCase calls below never see null and an
		// empty string means the field was not supplied.
		tenantName = params.getProperty("name", "");
		recordStatus = params.getProperty("recordStatus", "");
		serviceProvider = params.getProperty("serviceProvider", "");
		allowSubTenants = params.getProperty("allowSubTenants", "");
		tenantNumber = params.getProperty("tenantNumber", "");
		description = params.getProperty("description", "");
		tenantLogo = params.getProperty("tenantLogo", "");
		touId = params.getProperty("tou_name", "");
		// The value under parent_tenant_name is used as the parent reference, the one under
		// last_name becomes the ContactVo id and the one under loc_name the LocationVo id, so the
		// form is expected to put ids, not display names, in these keys.
		parentId = params.getProperty("parent_tenant_name", "");
		contactId = params.getProperty("last_name", "");
		locationId = params.getProperty("loc_name", "");
		createOsop = params.getProperty("createOsopTenant", "");

		// Matching is case-insensitive: "Create" or "CREATE" also selects the branch that builds a
		// new OpenSpace record; any other value, including "", goes to the lookup branch.
		if (createOsop.equalsIgnoreCase("create")) {
			createOsopFlag = true;
			osopWebId = params.getProperty("osopWebId", "");
			osopCompanyHost = params.getProperty("osopVirtualHostName", "");
			osopMailDomain = params.getProperty("osopMailHost", "");
			osopAdminUser = params.getProperty("osopAdminUser", "");
			osopAdminUserPwd = params.getProperty("osopAdminUserPwd", "");
		} else {
			// In the lookup branch only the name is read; host, mail domain and admin fields stay
			// null and are not sent.
			osopWebId = params.getProperty("osopWebIdLookup", "");
			if (!osopWebId.equals("")) {
				useExistingOsopFlag = true;
			}
		}

		// osopAdminUserPwd is left out of this log line while the other form values are written.
		log.info("tenantName: " + tenantName + ", recordStatus: "
				+ recordStatus + ", serviceProvider: " + serviceProvider
				+ ", allowSubTenants: " + allowSubTenants + ", tenantNumber: "
				+ tenantNumber + ", touId: " + touId + ", description: "
				+ description + ", parentId: " + parentId + ", logo: "
				+ tenantLogo + ", contactId: " + contactId + ", locationId: "
				+ locationId + ", createOsop: " + createOsop + ", osopWebId: "
				+ osopWebId + ", osopCompanyHost: " + osopCompanyHost
				+ ", osopMailDomain: " + osopMailDomain + ", osopAdminUser: "
				+ osopAdminUser);

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";

		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		// getEEMToken returns null when the artifact cannot be created; the text "null" is then
		// appended to the login URL and the status check below decides the outcome.
		String token = getEEMToken();

		// The body of a successful login is the session handle; it is sent as the sessionHandle
		// header on each later request and appended to the logout URL in finally.
		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		// Returning here, before the try, means no logout is sent, because no session handle was
		// obtained.
		if (statusCode != 200) {
			log.info("Tenant onboard request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);

		try {

			ByteArrayOutputStream baos = null;
			ByteArrayOutputStream baos1 = null;
			JAXBContext jc = null;
			Marshaller m = null;

			TenantVo tenant = new TenantVo();
			OpenSpaceVo osopTenant = new OpenSpaceVo();

			// In the create branch the OpenSpace record must be created before the tenant, because
			// the tenant payload embeds the record the server sends back.
			if (createOsopFlag) {
				osopTenant.setOpenSpaceTenantName(osopWebId);
				osopTenant.setCompanyHost(osopCompanyHost);
				osopTenant.setMailDomain(osopMailDomain);
				osopTenant.setAdminUserId(osopAdminUser);
				osopTenant.setAdminPW(osopAdminUserPwd);

				// marshall OpenSpace tenant
				jc = JAXBContext.newInstance(OpenSpaceVo.class);
				m = jc.createMarshaller();
				baos = new ByteArrayOutputStream();
				m.marshal(osopTenant, baos);
				String openSpacePayload = baos.toString();

				// Invoke REST to create OpenSpace Tenant
				responseString = restOp.postMethod("/tenant/openspace",
						openSpacePayload, headerMap);

				statusCode = 0;
				statusCode = restOp.getStatusCode();
				log.info("in create osop tenant, status code: " + statusCode);
				log.info("in create osop tenant from logger");
				// Failing here returns 0 without creating the tenant; the finally block still logs
				// the session off.
				if ((statusCode != 200) && (statusCode != 201)) {
					log.info("OpenSpace tenant onboard request failed!!!");
					return 0;
				}
				// The server's response replaces the locally built object, so the tenant embeds
				// the record as the server returned it rather than the one that was sent,
				// including the admin password field only if the server echoes it.
				JAXBContext jcUm = JAXBContext.newInstance(OpenSpaceVo.class);
				Unmarshaller um = jcUm.createUnmarshaller();
				InputStream is = new ByteArrayInputStream(
						responseString.getBytes());
				osopTenant = (OpenSpaceVo) um.unmarshal(is);

				log.info("OpenSpace tenant onboard request successful!");
			} else if (useExistingOsopFlag) {
				// When neither flag is set, osopTenant stays the empty object created above and is
				// still attached to the tenant at the next step.
				osopTenant.setOpenSpaceTenantName(osopWebId);
			}

			tenant.setOpenSpace(osopTenant);
			tenant.setName(tenantName);
			// Only "Active" in any case gives inactive 0; every other value, including an empty
			// field, marks the tenant inactive with 1.
			tenant.setInactive(recordStatus.equalsIgnoreCase("Active") ? 0 : 1);
			// Only "Yes" in any case gives 1; "No", "true" or "" give 0. The same rule applies to
			// allowSubTenants on the next statement.
			tenant.setServiceProvider(serviceProvider
					.equalsIgnoreCase("Yes") ? 1 : 0);
			tenant.setSubTenantsOk(allowSubTenants
					.equalsIgnoreCase("Yes") ? 1 : 0);
			tenant.setTenantNumber(tenantNumber);
			tenant.setDescription(description);
			tenant.setLogo(tenantLogo);

			// The optional references are attached only when non-empty, so an omitted field leaves
			// that reference out of the XML entirely. The null checks never fail here because
			// every value came from getProperty with a "" default.
			if (parentId != null && !parentId.equals("")) {
				tenant.setParent(parentId);
			}

			if (touId != null && !touId.equals("")) {
				TouVo tou = new TouVo();
				tou.setId(touId);
				tenant.setTermsOfUsage(tou);
			}

			if (contactId != null && !contactId.equals("")) {

				ContactVo contact = new ContactVo();
				contact.setId(contactId);
				tenant.setContact(contact);
			}

			if (locationId != null && !locationId.equals("")) {

				LocationVo location = new LocationVo();
				location.setId(locationId);
				tenant.setLocation(location);
			}

			// A fresh JAXBContext for TenantVo is built on every call; the context made for
			// OpenSpaceVo above cannot marshal a TenantVo.
			jc = JAXBContext.newInstance(TenantVo.class);
			m = jc.createMarshaller();

			baos1 = new ByteArrayOutputStream();
			m.marshal(tenant, baos1);
			String createTenantPayload = baos1.toString();

			// Invoke REST to create Tenant
			responseString = restOp.postMethod("/tenant", createTenantPayload,
					headerMap);

			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in create tenant, status code: " + statusCode);
			log.info("in create tenant from logger");
			// Both 200 and 201 count as success; any other code, such as 400 or 500, returns 0
			// with the server's body left in responseString.
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("Tenant onboard request successful!");
				return 1;
			} else {
				log.info("Tenant onboard request failed!!!");
				return 0;
			}

		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			// Runs after every return inside the try, including the early return when the
			// OpenSpace step fails, so each logged-in session is logged off.
			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}

	}

	/**
	 * Fetches the contact by id with GET /contact/{contact_uuid}, reshapes the XML start tag,
	 * unmarshals it, overwrites its fields with the form values and PUTs it back. After the PUT it
	 * adjusts the user's directory group membership through SafeUser. The return value follows the
	 * PUT status, except that a SafeException rethrown by the group step sends control to the
	 * catch and returns 0 even when the PUT succeeded.
	 */
	public int updateUser(Properties params) {
		log.info("Reading the form_data_sd_row");
		String contactId = null;
		String tenantId = null;
		String recordStatus = null;
		String firstName = null;
		String middleName = null;
		String lastName = null;
		String userid = null;
		String password = null;
		String email = null;
		String mobile = null;
		String telephone = null;
		String fax = null;
		String pager = null;
		String pagerEmail = null;
		String altCont = null;
		String alias = null;
		String notes = null;
		String supervisorId = null;
		String deptId = null;
		String costCenterId = null;
		String locationId = null;
		String adminOrgId = null;
		String funcOrgId = null;
		String roleId = null;
		String jobTitleId = null;
		String Comments = null;

		// The value under contact_uuid is placed directly in the URL path; an empty value requests
		// "/contact/" and the status check after the GET decides what happens.
		contactId = params.getProperty("contact_uuid", "");
		tenantId = params.getProperty("ca_tenant_name", "");
		recordStatus = params.getProperty("status", "");
		firstName = params.getProperty("firstName", "");
		middleName = params.getProperty("middleName", "");
		lastName = params.getProperty("lastName", "");
		userid = params.getProperty("cnt_userid", "");
		password = params.getProperty("password", "");
		email = params.getProperty("email", "");
		mobile = params.getProperty("mbl", "");
		telephone = params.getProperty("telephone", "");
		fax = params.getProperty("fax", "");
		pager = params.getProperty("pager", "");
		pagerEmail = params.getProperty("pageremail", "");
		altCont = params.getProperty("altCont", "");
		alias = params.getProperty("alias", "");
		notes = params.getProperty("notes", "");
		// Keys differ from createUser: the supervisor id is read from supervisor_contact here and
		// from last_name there, and the role from role here and from logical_role_name there.
		supervisorId = params.getProperty("supervisor_contact", "");
		deptId = params.getProperty("dept_name", "");
		costCenterId = params.getProperty("cst_cntr_name", "");
		locationId = params.getProperty("loc_name", "");
		adminOrgId = params.getProperty("admin_org_name", "");
		funcOrgId = params.getProperty("func_org_name", "");
		roleId = params.getProperty("role", "");
		// The job title id comes from the key name, and both notes and Comments read the notes
		// key, so they always hold the same text.
		jobTitleId = params.getProperty("name", "");
		Comments = params.getProperty("notes", "");

		// The password value is left out of this log line while the other form values are written.
		log.info("contactID: " + contactId + ", tenantId: " + tenantId
				+ ", recordStatus " + recordStatus + ", firstName: "
				+ firstName + ", middleName: " + middleName + ", lastName: "
				+ lastName + ", userid: " + userid
				+ ", email: " + email + ", mobile: " + mobile + ", telephone: "
				+ telephone + ", fax: " + fax + ", pager: " + pager
				+ ", pagerEmail: " + pagerEmail + ", altCont: " + altCont
				+ ", alias: " + alias + ", notes: " + notes + ", supervisorId: "
				+ supervisorId + ", deptId: " + deptId + ", costCenterId: "
				+ costCenterId + ", locationId: " + locationId + ", adminOrgId: "
				+ adminOrgId + ", funcOrgId: " + funcOrgId + ", roleId: "
				+ roleId + ", Comments: " + Comments + ", jobTitleId: "
				+ jobTitleId);

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";

		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("User onboard request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);

		try {

			// Invoke REST to search for a user
			responseString = restOp.getMethod("/contact/" + contactId, "",
					headerMap);
			statusCode = restOp.getStatusCode();

			if (statusCode != 200) {
				log.info("user search request failed!!!");
				return 0;
			}

			log.info("User search request successful!");

			// Closes the root start tag right after its namespace declaration. For example
			// <ns2:contact xmlns:ns2="com.ca.caf.common.cafvo" id="7"> becomes <ns2:contact
			// xmlns:ns2="com.ca.caf.common.cafvo"> id="7">, so whatever followed the declaration
			// is no longer read as an attribute of the root. The search string is a regular
			// expression, in which each dot matches any character.
			responseString = responseString
					.replaceAll(
							"<ns2:contact xmlns:ns2=\"com.ca.caf.common.cafvo\"",
							"<ns2:contact xmlns:ns2=\"com.ca.caf.common.cafvo\">");
			log.info("responseString: " + responseString);
			JAXBContext jcUm = JAXBContext.newInstance(ContactVo.class);
			Unmarshaller um = jcUm.createUnmarshaller();
			InputStream is = new ByteArrayInputStream(responseString.getBytes());

			ContactVo contact = new ContactVo();
			contact = (ContactVo) um.unmarshal(is);

			ByteArrayOutputStream baos = null;
			JAXBContext jc = null;
			Marshaller m = null;

			// Scalar fields are overwritten unconditionally, so an empty form field stores an
			// empty value over what the server returned. The references set further down are
			// replaced only when the form gives a non-empty id, so an empty field there keeps the
			// server's existing reference.
			contact.setInactive(recordStatus.equalsIgnoreCase("Active") ? 0 : 1);
			contact.setFirstName(firstName);
			contact.setMiddleName(middleName);
			contact.setLastName(lastName);
			contact.setUserId(userid);
			// The password from the form is written even when it is empty, so an update that
			// leaves the field blank sends an empty password.
			contact.setPassword(password);
			contact.setEmailAddress(email);
			contact.setMobilePhoneNumber(mobile);
			contact.setPrimaryPhoneNumber(telephone);
			contact.setFaxNumber(fax);
			contact.setPagerNumber(pager);
			contact.setPagerEmailAddress(pagerEmail);
			contact.setAlternatePhoneNumber(altCont);
			contact.setAlias(alias);

			// The value under ca_tenant_name is used as the id of the CasmVo, so the form must put
			// an id there.
			if (tenantId != null && !tenantId.equals("")) {

				// checking for caf tenant
				CasmVo logicalTenant = new CasmVo();
				logicalTenant.setId(tenantId);
				contact.setLogicalTenant(logicalTenant);

			}

			if (locationId != null && !locationId.equals("")) {

				LocationVo location = new LocationVo();
				location.setId(locationId);
				contact.setLocation(location);
			}

			if (supervisorId != null && !supervisorId.equals("")) {
				ContactVo supervisor = new ContactVo();
				supervisor.setId(supervisorId);

				contact.setSupervisor(supervisor);
			}

			if (adminOrgId != null && !adminOrgId.equals("")) {
				OrganizationVo adminOrg = new OrganizationVo();
				adminOrg.setId(adminOrgId);

				contact.setAdminOrganization(adminOrg);
			}

			if (funcOrgId != null && !funcOrgId.equals("")) {
				OrganizationVo funcOrg = new OrganizationVo();
				funcOrg.setId(funcOrgId);

				contact.setOrganization(funcOrg);
			}

			if (roleId != null && !roleId.equals("")) {
				CasmLogicalRoleVo role = new CasmLogicalRoleVo();
				role.setId(roleId);

				contact.setLogicalRole(role);
			}

			if (jobTitleId != null && !jobTitleId.equals("")) {
				JobTitleVo title = new JobTitleVo();
				title.setId(jobTitleId);

				contact.setJobTitle(title);
			}

			if (deptId != null && !deptId.equals("")) {
				ResourceDepartmentVo dept = new ResourceDepartmentVo();
				dept.setId(deptId);

				contact.setDepartment(dept);
			}

			if (costCenterId != null && !costCenterId.equals("")) {
				ResourceCostCenterVo costCenter = new ResourceCostCenterVo();
				costCenter.setId(costCenterId);

				contact.setCostCenter(costCenter);
			}

			if (Comments != null && !Comments.equals("")) {
				contact.setComments(Comments);
			}

			jc = JAXBContext.newInstance(ContactVo.class);
			m = jc.createMarshaller();

			baos = new ByteArrayOutputStream();
			m.marshal(contact, baos);
			// This local shadows the field of the same name, so the marshalled contact is what the
			// PUT sends.
			String UpdateUserPayload = baos.toString();
			log.info(" UpdateUserPayload prepared for contact: " + contactId);

			// Invoke REST to update User
			responseString = restOp.putMethod("/contact/" + contactId,
					UpdateUserPayload, headerMap);
			statusCode = 0;
			statusCode = restOp.getStatusCode();

			// The group step runs whatever status the PUT returned, so group membership can change
			// even when the contact update failed.
			SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();
			SafeUser appUser = new SafeUser();
			appUser.setContext(sc);
			// role 1002 gets membership in the CAF admin group, any other role loses it
			if ((roleId != null) && (!roleId.equals(""))
					&& (roleId.contentEquals("1002"))) {
				// Matching uses contentEquals, so only the exact text 1002 takes this branch; "
				// 1002" or "01002" fall through to the removal branch. The existing user is loaded
				// by its userid, the group is added and the change written with soModify.
				try {
					appUser.soRetrieveByName(userid);
					appUser.addGroup(cafGroup);
					appUser.soModify();
				} catch (SafeException se4) {
					// Exception code 8 is handled by building a new SafeUser under
					// /custom/Users/<userid> with the group already set and inserting it; any
					// other code goes to the else branch below.
					if (se4.getException() == 8)
						try {
							appUser = new SafeUser();
							appUser.setContext(sc);
							appUser.setPath("/custom/Users/"
									+ userid);
							appUser.addGroup(cafGroup);
							appUser.soInsert();
						} catch (SafeException se6) {
							String spErrStr = se6.getSponsorErrorString();
							// An insert that fails with OBJECTEXISTS in the sponsor error text is
							// only traced, since the user may have been created meanwhile; any
							// other insert failure is rethrown and the method returns 0 from the
							// outer catch.
							if (spErrStr.indexOf("OBJECTEXISTS") != -1) {
								log.trace("App user with user ID \""
										+ userid
										+ "\" already exists. "
										+ "Might be just created by someone else.");
							} else {
								throw se6;
							}
						}
					else {
						// For codes other than 8, a sponsor error containing OBJECTALREADY is
						// taken to mean the membership is already present and is only traced; any
						// other error is rethrown.
						String spErrStr = se4.getSponsorErrorString();
						if (spErrStr.indexOf("OBJECTALREADY") == -1)
							throw se4;
						log.trace("App user with user ID \""
								+ userid
								+ "\" already has its group membership set. "
								+ "Skip modification.");
					}
				}
			} else if ((roleId != null) && (!roleId.equals(""))) {
				// Any non-empty role other than 1002 removes the group; an empty role skips both
				// branches and leaves membership as it was. A failure with code 8 is ignored here,
				// so there is nothing to remove for that user; other codes are rethrown.
				try {
					appUser.soRetrieveByName(userid);
					appUser.delGroup(cafGroup);
					appUser.soModify();
				} catch (SafeException ex) {
					if (ex.getException() != 8)
						throw ex;
				}
			}

			log.info("in create user, status code: " + statusCode);
			log.info("in create user from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("User onboard request successful!");
				return 1;
			} else {
				log.info("User onboard request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}

	}

	/**
	 * Updates a logical role: searches for it by logical_role_id with a URL-encoded filter,
	 * renames the list wrapper of the result to a single role element, unmarshals that into
	 * CasmLogicalRoleVo, applies the form values and PUTs it to /role/{logical_role_id}. Each of
	 * the two requests is checked and a non-200 search or a non-2xx PUT returns 0.
	 */
	public int updateRole(Properties params) {

		log.info("Reading the create_role_form");

		log.info("Update role form");
		String logicalRoleID = null;
		String logicalRole = null;
		String description = null;
		String sdmRoleName = null;
		String slcmRoleName = null;
		String itamRoleName = null;
		String selfserviceRoleName = null;
		String statusRole = null;

		logicalRoleID = params.getProperty("logical_role_id", "");
		logicalRole = params.getProperty("casm_logical_role_name", "");
		description = params.getProperty("role_description", "");
		statusRole = params.getProperty("status_role", "");

		sdmRoleName = params.getProperty("sdm_role_name", "");
		slcmRoleName = params.getProperty("slcm_role_name", "");
		itamRoleName = params.getProperty("itam_role_name", "");
		selfserviceRoleName = params.getProperty("osop_role_name", "");

		log.info("logicalRoleID: " + logicalRoleID + ", logicalRole "
				+ logicalRole + ", description " + description + ", statusRole "
				+ statusRole + ", sdmRoleName: " + sdmRoleName
				+ ", slcmRoleName: " + slcmRoleName + ", itamRoleName: "
				+ itamRoleName + ", selfserviceRoleName: " + selfserviceRoleName);

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";

		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Create Role request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);

		try {

			String temp_searchRolePayload = searchRolePayload;
			log.info("temp_searchRolePayload before:"
					+ temp_searchRolePayload);

			// replaceAll treats its first argument as a regular expression; the marker contains
			// only letters and underscores, so it matches literally.
			temp_searchRolePayload = temp_searchRolePayload.replaceAll(
					"CASM_ROLELOGICAL_ID_REPLACE", logicalRoleID);
			log.info("searchRolePayload after:"
					+ temp_searchRolePayload);

			// The one-argument URLEncoder.encode uses the platform default charset; it turns
			// spaces into "+" and characters such as "<", "=" and quotes into %XX escapes so the
			// XML can ride in the filter query parameter.
			temp_searchRolePayload = URLEncoder.encode(temp_searchRolePayload);
			log.info(temp_searchRolePayload);
			responseString = restOp.getMethod("/role?filter="
					+ temp_searchRolePayload, "", headerMap);
			statusCode = restOp.getStatusCode();
			log.info("statusCode:" + statusCode);
			if (statusCode != 200) {
				log.info("Role search request Failed!");
				log.info("Role search request failed!!!");
				return 0;
			}
			log.info("Role search request successful!");
			log.info("Role search request successful!");

			// The search returns a RoleList; renaming its start and end tags to ns2:role lets the
			// CasmLogicalRoleVo unmarshaller read it as one role. The match is on the exact text
			// of the start tag, including attribute order, so a response written any other way is
			// not renamed, and the unmarshal failure that may follow is caught and returns 0.
			responseString = responseString
					.replaceAll(
							"<ns3:RoleList xmlns:ns2=\"com.ca.caf.common.cafvo\" xmlns:ns3=\"com.ca.casm.ws.role\">",
							"<ns2:role xmlns:ns2=\"com.ca.caf.common.cafvo\">");

			responseString = responseString.replaceAll("</ns3:RoleList>",
					"</ns2:role>");

			log.info("responseString ::" + responseString);

			JAXBContext jcUm = JAXBContext.newInstance(CasmLogicalRoleVo.class);
			Unmarshaller um = jcUm.createUnmarshaller();
			InputStream is = new ByteArrayInputStream(responseString.getBytes());

			CasmLogicalRoleVo casmRoleVo = new CasmLogicalRoleVo();
			casmRoleVo = (CasmLogicalRoleVo) um.unmarshal(is);

			ByteArrayOutputStream baos = null;
			JAXBContext jc = null;
			Marshaller m = null;

			// The name is always replaced, even by an empty value, while description and the
			// mapped ids below are replaced only when the form gives non-empty values, leaving the
			// fetched values otherwise.
			casmRoleVo.setName(logicalRole);

			if (description != null && !description.equals("")) {
				casmRoleVo.setDescription(description);
			}

			// Only "Active" in any case keeps the role active with 0; any other value, including
			// an empty field, writes 1.
			casmRoleVo
					.setInactive(statusRole.equalsIgnoreCase("Active") ? 0 : 1);

			if (sdmRoleName != null && !sdmRoleName.equals("")) {
				// Integer.valueOf throws NumberFormatException for text such as "abc"; the catch
				// then returns 0 with responseString set to that exception's message, and no PUT
				// is sent.
				casmRoleVo.setSdmRoleId(Integer.valueOf(sdmRoleName));
			}

			if (slcmRoleName != null && !slcmRoleName.equals("")) {
				casmRoleVo.setSlcmRoleId(slcmRoleName);
			}

			if (itamRoleName != null && !itamRoleName.equals("")) {
				casmRoleVo.setItamRoleId(Integer.valueOf(itamRoleName));
			}

			if (selfserviceRoleName != null && !selfserviceRoleName.equals("")) {
				casmRoleVo.setOsopRoleId(selfserviceRoleName);
			}

			jc = JAXBContext.newInstance(CasmLogicalRoleVo.class);
			m = jc.createMarshaller();

			baos = new ByteArrayOutputStream();
			m.marshal(casmRoleVo, baos);
			String UpdateRolePayload = baos.toString();
			log.info(" UpdateRolePayload:: " + UpdateRolePayload);

			// Invoke REST to update Role
			responseString = restOp.putMethod("/role/" + logicalRoleID,
					UpdateRolePayload, headerMap);

			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in create role, status code: " + statusCode);
			log.info("in update role from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("Update Role request successful!");
				return 1;
			} else {
				log.info("Update Role request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();

			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}

	}

	/**
	 * Splits subject on any single character found in delimiters. StringTokenizer drops empty
	 * tokens, so "a!!b!" with delimiter "!" gives [a, b] and "" gives an empty list. The list's
	 * initial capacity is the input length, which only sizes the backing array. Both callers pass
	 * values read with a "" default, so subject is never null there.
	 */
	public ArrayList<String> splitFields(String subject, String delimiters) {
		StringTokenizer strTkn = new StringTokenizer(subject, delimiters);
		ArrayList<String> rowList = new ArrayList<String>(subject.length());

		String empty = "";
		while (strTkn.hasMoreTokens())
			rowList.add(strTkn.nextToken());

		return rowList;
	}

	/**
	 * Like updateRole, but it edits the search response as text instead of unmarshalling it: the
	 * three mapped id elements are rewritten or removed with regular expressions, the
	 * CasmLogicalRoleVo tags are stripped, and the resulting XML is PUT to /role/{logicalRoleID}.
	 * It opens and closes its own session, so customRoleMapping makes one login and one logout per
	 * row.
	 */
	public int updateCustomRole(String logicalRoleID, String logicalRole,
			String sdmRoleName, String slcmRoleName, String itamRoleName) {
		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";

		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Create Role request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);

		try {
			String searchRolePayload_temp = searchRolePayload;
			log.info("searchRolePayload_temp before:"
					+ searchRolePayload_temp);
			searchRolePayload_temp = searchRolePayload_temp.replaceAll(
					"CASM_ROLELOGICAL_ID_REPLACE", logicalRoleID);
			log.info("searchRolePayload_temp after:"
					+ searchRolePayload_temp);
			searchRolePayload_temp = URLEncoder.encode(searchRolePayload_temp);
			log.info(searchRolePayload_temp);
			responseString = restOp.getMethod("/role?filter="
					+ searchRolePayload_temp, "", headerMap);
			statusCode = restOp.getStatusCode();
			log.info("statusCode:" + statusCode);
			if (statusCode != 200) {
				log.info("Role search request Failed!");
				log.info("Role search request failed!!!");
				return 0;
			}
			log.info("Role search request successful!");
			log.info("Role search request successful!");

			responseString = responseString
					.replaceAll(
							"<ns3:RoleList xmlns:ns2=\"com.ca.caf.common.cafvo\" xmlns:ns3=\"com.ca.casm.ws.role\">",
							"<ns2:role xmlns:ns2=\"com.ca.caf.common.cafvo\">");

			responseString = responseString.replaceAll("</ns3:RoleList>",
					"</ns2:role>");

			log.info("responseString ::" + responseString);

			// Rewrite the mapped role ids in place; empty values drop the element
			if ((sdmRoleName != null) && (!sdmRoleName.equals(""))) {
				// Only an element already present in the response is rewritten; if the response
				// has no sdmRoleId element, none is added. Example: response
				// <sdmRoleId>5</sdmRoleId> with sdmRoleName "07" becomes <sdmRoleId>7</sdmRoleId>,
				// since Integer.valueOf drops the leading zero; a non-numeric value throws and the
				// method returns 0 from the catch.
				responseString = responseString
						.replaceAll("<sdmRoleId>([^<]*)</sdmRoleId>",
								"<sdmRoleId>"
										+ Integer.valueOf(sdmRoleName)
										+ "</sdmRoleId>");
			} else {
				// An empty value deletes the whole element, start tag to end tag, so the PUT body
				// carries no SDM mapping for the role.
				responseString = responseString.replaceAll(
						"<sdmRoleId>([^<]*)</sdmRoleId>", "");
			}

			// The SLCM id is inserted as text with no numeric conversion; a value containing "$"
			// or a backslash is read by replaceAll as a group reference or escape.
			if ((slcmRoleName != null) && (!slcmRoleName.equals(""))) {
				responseString = responseString
						.replaceAll("<slcmRoleId>([^<]*)</slcmRoleId>",
								"<slcmRoleId>" + slcmRoleName
										+ "</slcmRoleId>");
			} else {
				responseString = responseString.replaceAll(
						"<slcmRoleId>([^<]*)</slcmRoleId>", "");
			}

			if ((itamRoleName != null) && (!itamRoleName.equals(""))) {
				responseString = responseString
						.replaceAll("<itamRoleId>([^<]*)</itamRoleId>",
								"<itamRoleId>"
										+ Integer.valueOf(itamRoleName)
										+ "</itamRoleId>");
			} else {
				responseString = responseString.replaceAll(
						"<itamRoleId>([^<]*)</itamRoleId>", "");
			}

			// Strips the CasmLogicalRoleVo start tag with its id attribute, and on the next
			// statement its end tag, so the role's child elements sit directly inside ns2:role.
			// The Java literal \\\" yields the regex \" which matches a plain double quote.
			responseString = responseString.replaceAll(
					"<CasmLogicalRoleVo id=\\\"([^<]*)\\\">", "");
			responseString = responseString.replaceAll(
					"</CasmLogicalRoleVo>", "");

			log.info("responseString after replacing::"
					+ responseString);

			// The edited search response is sent unchanged as the PUT body.
			String UpdateRolePayload = responseString;
			log.info(" UpdateRolePayload:: " + UpdateRolePayload);

			responseString = restOp.putMethod("/role/" + logicalRoleID,
					UpdateRolePayload, headerMap);

			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in create role, status code: " + statusCode);
			log.info("in update role from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("Update Role request successful!");
				return 1;
			} else {
				log.info("Update Role request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();

			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}

	}

	/**
	 * Chooses between default and custom tenant mapping from two flags. _default_check equal to
	 * "true" in any case wins and calls mergeTenants even if _custom_check is also "true".
	 * Otherwise a "true" custom flag builds a MergeTenantList from all_feilds and posts it through
	 * custommergeTenants. With neither flag set no request is made and 1 is returned.
	 */
	public int TenantMapping(Properties params) {
		String isdefaultUpdated = null;
		String iscustomUpdated = null;
		int isMappingSuccess = 1;

		log.info("Reading the customTenantMapping");
		log.info("customTenantMapping form");

		iscustomUpdated = params.getProperty("_custom_check", "");
		isdefaultUpdated = params.getProperty("_default_check", "");

		log.info("iscustomUpdated " + iscustomUpdated
				+ ", isdefaultUpdated " + isdefaultUpdated);

		log.info("iscustomUpdated " + iscustomUpdated
				+ ", isdefaultUpdated " + isdefaultUpdated);
		if (isdefaultUpdated.equalsIgnoreCase("true")) {
			log.info("Executing Deafult Tenant Mapping");
			log.info("Executing Deafult Tenant Mapping");
			isMappingSuccess = mergeTenants();
			if (isMappingSuccess == 1) {
				log.info("Default Tenant Maping request successfully!!!");
				log.info("Default Tenant Maping request successful!!!");

			} else {
				log.info("Default Tenant Maping request failed!!!");
				log.info("Default Tenant Maping request failed!!!");
			}
		}

		else if (iscustomUpdated.equalsIgnoreCase("true")) {
			log.info("Executing Custom Tenant Mapping");
			log.info("Executing Custom Tenant Mapping");

			String allUpdatedLogicalTenatsFields = null;
			String delimiter = "!";
			int res = 1;

			// The key is spelled all_feilds here and in customRoleMapping; the form has to use the
			// same spelling. Rows are separated by "!" and fields within a row by ",".
			allUpdatedLogicalTenatsFields = params.getProperty("all_feilds", "");

			log.info("allUpdatedLogicalTenatsFields: " + allUpdatedLogicalTenatsFields);

			ArrayList<String> rowList = splitFields(
					allUpdatedLogicalTenatsFields, delimiter);
			Vector<Map<String, String>> rows = new Vector<Map<String, String>>();
			for (int i = 0; i < rowList.size(); i++) {
				Map<String, String> singleRow = new HashMap<String, String>();
				String rowDetails = rowList.get(i);
				log.info("rowDetails: " + rowDetails);

				// The limit -1 keeps trailing empty fields, so "t1,Alpha," yields three fields
				// with an empty third. A row with fewer than three fields throws
				// ArrayIndexOutOfBoundsException, which this method does not catch, so it reaches
				// the caller. Example: row "t1,Alpha,42" gives name_id t1, name Alpha,
				// logical_tenant_id 42.
				String[] fieldList = rowDetails.split(",", -1);
				singleRow.put("name_id", fieldList[0]);
				singleRow.put("name", fieldList[1]);
				singleRow.put("logical_tenant_id", fieldList[2]);

				rows.addElement(singleRow);
			}
			// The payload is built by concatenation, so the row values go into the XML unescaped
			// and must not contain characters such as "<" or "&". The document starts with the
			// declaration, a CRLF and the MergeTenantList start tag.
			String Payload = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\r\n <ns2:MergeTenantList xmlns:ns2=\"com.ca.casm.ws.tenant\">";
	String subtag_payload = "";

			for (int i = 0; i < rows.size(); i++) {
				Map<String, String> eachrows = rows.get(i);
				String name_id = null;
				String name = null;
				String logical_tenant_id = null;

				name_id = eachrows.get("name_id");
				logical_tenant_id = eachrows.get("logical_tenant_id");
				name = eachrows.get("name");

				log.info("Each entry name_id: " + name_id + ", name: " + name
						+ ", logical_tenant_id: " + logical_tenant_id);

	// Example for row "t1,Alpha,42": <CasmMergeTenantVo>
	// <name_id>t1</name_id><logical_tenant_id>42</logical_tenant_id><name>Alpha</name>
	// </CasmMergeTenantVo>, appended after the rows before it.
	subtag_payload ="<CasmMergeTenantVo>"
			+" <name_id>"+name_id+"</name_id>"
			+"<logical_tenant_id>"+logical_tenant_id+"</logical_tenant_id>"
			+"<name>"+name+"</name>"
			+" </CasmMergeTenantVo>";
Payload = Payload+ subtag_payload;
			}
			Payload= Payload+"</ns2:MergeTenantList>";
			log.info("Payload::" + Payload);

			// All rows travel in one POST, so the custom mapping succeeds or fails as a whole,
			// unlike customRoleMapping, which sends one request per row.
			isMappingSuccess = custommergeTenants(Payload);
			if (isMappingSuccess == 1) {
				log.info("Custom Tenant Maping request successfully!!!");
				log.info("Custom Tenant Maping request successful!!!");
			} else {
				log.info("Custom Tenant Maping request failed!!!");
				log.info("Custom Tenant Maping request failed!!!");
			}

		}

		return isMappingSuccess;
	}

	/**
	 * POSTs the given MergeTenantList XML to /tenant/merge in its own session and returns 1 for
	 * 200 or 201, else 0. The response body or error text is left in responseString.
	 */
	int custommergeTenants(String payload) {
		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		log.info("Custom Tenant payload:: " + payload);
		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Custom Tenant merge request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);

		try {

			responseString = restOp.postMethod("/tenant/merge", payload,
					headerMap);
			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in merge tenant, status code ("
					+ statusCode + "), responseString ("
					+ responseString + ")");
			log.info("in merge tenant from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("Custom Tenant merge request successful!");
				return 1;
			} else {
				log.info("Custom Tenant merge request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();

			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}

	}

	/**
	 * Splits all_feilds into "!"-separated rows of five comma-separated fields and calls
	 * updateCustomRole once per row. A failing row sets res to 0 but does not stop the remaining
	 * rows. At the end responseString is replaced by the message text the form supplies under
	 * _customRoleUpdatedSuccess or _customRoleUpdatedFailed, so per-row response bodies are not
	 * kept.
	 */
	public int customRoleMapping(Properties params) {

		log.info("Reading the customRoleMapping");
		log.info("customRoleMapping form");

		String allUpdatedLogicalRoleFields = null;
		String delimiter = "!";
		int status = 1;
		int res = 1;
		String customRoleStatus = "";

		allUpdatedLogicalRoleFields = params.getProperty("all_feilds", "");

		log.info("allUpdatedLogicalRoleFields: "
				+ allUpdatedLogicalRoleFields);

		ArrayList<String> rowList = splitFields(allUpdatedLogicalRoleFields,
				delimiter);
		Vector<Map<String, String>> rows = new Vector<Map<String, String>>();
		for (int i = 0; i < rowList.size(); i++) {
			Map<String, String> singleRow = new HashMap<String, String>();
			String rowDetails = rowList.get(i);
			log.info("rowDetails: " + rowDetails);

			// Each row needs five fields, or the index access throws and the exception reaches the
			// caller. Example: "r1,Admin,3,slcmA," gives role r1, name Admin, SDM id 3, SLCM id
			// slcmA and an empty ITAM id, which updateCustomRole turns into removing the
			// itamRoleId element.
			String[] fieldList = rowDetails.split(",", -1);
			singleRow.put("role_id", fieldList[0]);
			singleRow.put("logical_role_name", fieldList[1]);
			singleRow.put("sdm_role_id", fieldList[2]);
			singleRow.put("slcm_role_id", fieldList[3]);
			singleRow.put("itam_role_id", fieldList[4]);

			rows.addElement(singleRow);
		}

		for (int i = 0; i < rows.size(); i++) {
			Map<String, String> eachrows = rows.get(i);
			String logicalRoleID = null;
			String logicalRoleName = null;
			String sdmRoleName = null;
			String slcmRoleName = null;
			String itamRoleName = null;
			String selfserviceRoleName = null;

			logicalRoleID = eachrows.get("role_id");
			logicalRoleName = eachrows.get("logical_role_name");
			sdmRoleName = eachrows.get("sdm_role_id");
			slcmRoleName = eachrows.get("slcm_role_id");
			itamRoleName = eachrows.get("itam_role_id");

			log.info("Each entry logicalRoleID: " + logicalRoleID
					+ ", logicalRoleName: " + logicalRoleName
					+ ", sdmRoleName: " + sdmRoleName + ", slcmRoleName: "
					+ slcmRoleName + ", itamRoleName: " + itamRoleName);

			status = updateCustomRole(logicalRoleID, logicalRoleName,
					sdmRoleName, slcmRoleName, itamRoleName);
			if (status == 0) {

				log.info("Custom Role Maping failed for following");
				log.info("logicalRoleID: " + logicalRoleID
						+ ", logicalRoleName " + logicalRoleName
						+ ", sdmRoleName " + sdmRoleName + ", slcmRoleName: "
						+ slcmRoleName + ", itamRoleName: " + itamRoleName);
				res = 0;
			}
		}

		if (res == 1) {

			customRoleStatus = params.getProperty(
					"_customRoleUpdatedSuccess", "");
			// The status text comes from the caller's form, so getResponseString afterwards
			// returns that text, or "" if the key is missing.
			setResponseString(customRoleStatus);
			log.info("Custom Role Maping request successfully!!!");
			log.info("Custom Role Maping request successful!!!");

		} else {
			customRoleStatus = params.getProperty(
					"_customRoleUpdatedFailed", "");
			setResponseString(customRoleStatus);

			log.info("Custom Role Maping request failed!!!");
			log.info("Custom Role Maping request failed!!!");

		}
		return res;
	}

	/**
	 * Updates a tenant found by name: searches GET /tenant with a filter on the name field,
	 * reshapes the TenantList result into a single TenantVo document, unmarshals it, optionally
	 * creates or edits its OpenSpace record, applies the form values and PUTs the whole tenant to
	 * /tenant. The tenantId field is only logged; the tenant is located by name alone.
	 */
	public int updateTenant(Properties params) {

		log.info("Reading the form_data_sd_row");
		log.info("updateTenant form");
		String tenantId = null;
		String tenantName = null;
		String recordStatus = null;
		String serviceProvider = null;
		String allowSubTenants = null;
		String tenantNumber = null;
		String description = null;
		String tenantLogo = null;
		String touId = null;
		String parentId = null;
		String contactId = null;
		String locationId = null;
		String createOsop = null;
		boolean createOsopFlag = false;
		boolean useExistingOsopFlag = false;
		String osopWebId = null;
		String osopCompanyHost = null;
		String osopMailDomain = null;
		String osopAdminUser = null;
		String osopAdminUserPwd = null;

		tenantId = params.getProperty("tenantId", "");
		tenantName = params.getProperty("name", "");
		recordStatus = params.getProperty("recordStatus", "");
		serviceProvider = params.getProperty("serviceProvider", "");
		allowSubTenants = params.getProperty("allowSubTenants", "");
		tenantNumber = params.getProperty("tenantNumber", "");
		description = params.getProperty("description", "");
		tenantLogo = params.getProperty("tenantLogo", "");
		touId = params.getProperty("tou_name", "");
		parentId = params.getProperty("parent_tenant_name", "");
		contactId = params.getProperty("last_name", "");
		locationId = params.getProperty("loc_name", "");
		createOsop = params.getProperty("createOsopTenant", "");

		if (createOsop.equalsIgnoreCase("create")) {
			createOsopFlag = true;
			osopWebId = params.getProperty("osopWebId", "");
			osopCompanyHost = params.getProperty("osopVirtualHostName", "");
			osopMailDomain = params.getProperty("osopMailHost", "");
			osopAdminUser = params.getProperty("osopAdminUser", "");
			osopAdminUserPwd = params.getProperty("osopAdminUserPwd", "");
		} else {
			// Unlike createTenant, this branch reads the host, mail, admin user and password
			// fields too, and falls back to osopWebId when osopWebIdLookup is empty, so an
			// existing record can be edited through either key.
			osopWebId = params.getProperty("osopWebIdLookup", "");
			osopCompanyHost = params.getProperty("osopVirtualHostName", "");
			osopMailDomain = params.getProperty("osopMailHost", "");
			osopAdminUser = params.getProperty("osopAdminUser", "");
			osopAdminUserPwd = params.getProperty("osopAdminUserPwd", "");
			if (osopWebId.equals("")) {
				osopWebId = params.getProperty("osopWebId", "");
			}
			if (!osopWebId.equals("")) {
				useExistingOsopFlag = true;
			}
		}

		log.info("tenantId: " + tenantId + ", tenantName: " + tenantName
				+ ", recordStatus: " + recordStatus + ", serviceProvider: "
				+ serviceProvider + ", allowSubTenants: " + allowSubTenants
				+ ", tenantNumber: " + tenantNumber + ", touId: " + touId
				+ ", description: " + description + ", parentId: " + parentId
				+ ", logo: " + tenantLogo + ", contactId: " + contactId
				+ ", locationId: " + locationId + ", createOsop: " + createOsop
				+ ", osopWebId: " + osopWebId + ", osopCompanyHost: "
				+ osopCompanyHost + ", osopMailDomain: " + osopMailDomain
				+ ", osopAdminUser: " + osopAdminUser);

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";
		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);

		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Tenant update request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);

		try {

			// Search and update
			String temp_searchTenantPayload = searchTenantPayload;
			log.info("temp_searchTenantPayload "
					+ temp_searchTenantPayload);
			// The name read from the form is both the search key and the name written back, so
			// this update locates the tenant by the name it already has.
			temp_searchTenantPayload = temp_searchTenantPayload.replaceAll(
					"CASM_TENANT_NAME_REPLACE", tenantName);
			log.info("Before Encoding ::temp_searchTenantPayload "
					+ temp_searchTenantPayload);
			temp_searchTenantPayload = URLEncoder
					.encode(temp_searchTenantPayload);
			log.info("After Encoding ::temp_searchTenantPayload"
					+ temp_searchTenantPayload);
			responseString = restOp.getMethod("/tenant?filter="
					+ temp_searchTenantPayload, "", headerMap);
			statusCode = restOp.getStatusCode();

			if (statusCode != 200) {
				log.info("Tenant search request failed!!!");
				return 0;
			}

			log.info("Tenant search request successful!");

			// The four replacements turn the search result into one TenantVo document: the
			// TenantList wrapper tags are removed and the TenantVo tags gain the ns2 prefix and
			// namespace. Example: <ns2:TenantList xmlns:ns2="com.ca.caf.common.cafvo"><TenantVo
			// id="9">...</TenantVo></ns2:TenantList> becomes <ns2:TenantVo
			// xmlns:ns2="com.ca.caf.common.cafvo" id="9">...</ns2:TenantVo>. With exactly one
			// match the result is a single root element.
			responseString = responseString.replaceAll(
					"<ns2:TenantList xmlns:ns2=\"com.ca.caf.common.cafvo\">",
					"");

			responseString = responseString.replaceAll(
					"<TenantVo",
					"<ns2:TenantVo xmlns:ns2=\"com.ca.caf.common.cafvo\"");

			responseString = responseString.replaceAll("</TenantVo>",
					"</ns2:TenantVo>");

			responseString = responseString.replaceAll("</ns2:TenantList>", "");

			log.info("responseString: " + responseString);

			JAXBContext jcUm = JAXBContext.newInstance(TenantVo.class);
			Unmarshaller um = jcUm.createUnmarshaller();
			InputStream is = new ByteArrayInputStream(responseString.getBytes());

			TenantVo tenant = new TenantVo();
			tenant = (TenantVo) um.unmarshal(is);

			ByteArrayOutputStream baos = null;
			ByteArrayOutputStream baos1 = null;
			JAXBContext jc = null;
			Marshaller m = null;

			OpenSpaceVo osopTenant = new OpenSpaceVo();

			if (createOsopFlag) {
				osopTenant.setOpenSpaceTenantName(osopWebId);
				osopTenant.setCompanyHost(osopCompanyHost);
				osopTenant.setMailDomain(osopMailDomain);
				osopTenant.setAdminUserId(osopAdminUser);
				osopTenant.setAdminPW(osopAdminUserPwd);

				// marshall OpenSpace tenant
				jc = JAXBContext.newInstance(OpenSpaceVo.class);
				m = jc.createMarshaller();
				baos = new ByteArrayOutputStream();
				m.marshal(osopTenant, baos);
				String openSpacePayload = baos.toString();

				// Invoke REST to create OpenSpace Tenant
				responseString = restOp.postMethod("/tenant/openspace",
						openSpacePayload, headerMap);

				statusCode = 0;
				statusCode = restOp.getStatusCode();
				log.info("in create osop tenant, status code: " + statusCode);
				log.info("in create osop tenant from logger");
				if ((statusCode != 200) && (statusCode != 201)) {
					log.info("OpenSpace tenant onboard request failed!!!");
					return 0;
				}

				JAXBContext jcUm1 = JAXBContext.newInstance(OpenSpaceVo.class);
				Unmarshaller um1 = jcUm1.createUnmarshaller();
				InputStream is1 = new ByteArrayInputStream(
						responseString.getBytes());

				osopTenant = (OpenSpaceVo) um1.unmarshal(is1);

				log.info("OpenSpace tenant onboard request successful!");
			} else if (useExistingOsopFlag) {
				// The fetched tenant's OpenSpace record is edited in place with only the non-empty
				// form values, so a blank form field keeps the stored value; without a stored
				// record the new empty object is filled the same way.
				OpenSpaceVo osopTemp = tenant.getOpenSpace();
				if (osopTemp != null) {
					if (osopWebId != null && !osopWebId.equals(""))
						osopTemp.setOpenSpaceTenantName(osopWebId);
					if (osopCompanyHost != null && !osopCompanyHost.equals(""))
						osopTemp.setCompanyHost(osopCompanyHost);
					if (osopMailDomain != null && !osopMailDomain.equals(""))
						osopTemp.setMailDomain(osopMailDomain);
					if (osopAdminUser != null && !osopAdminUser.equals(""))
						osopTemp.setAdminUserId(osopAdminUser);
					if (osopAdminUserPwd != null && !osopAdminUserPwd.equals(""))
						osopTemp.setAdminPW(osopAdminUserPwd);
					osopTenant = osopTemp;
				} else {
					if (osopWebId != null && !osopWebId.equals(""))
						osopTenant.setOpenSpaceTenantName(osopWebId);
					if (osopCompanyHost != null && !osopCompanyHost.equals(""))
						osopTenant.setCompanyHost(osopCompanyHost);
					if (osopMailDomain != null && !osopMailDomain.equals(""))
						osopTenant.setMailDomain(osopMailDomain);
					if (osopAdminUser != null && !osopAdminUser.equals(""))
						osopTenant.setAdminUserId(osopAdminUser);
					if (osopAdminUserPwd != null && !osopAdminUserPwd.equals(""))
						osopTenant.setAdminPW(osopAdminUserPwd);
				}
			}

			// When neither OpenSpace flag is set, osopTenant is still the empty object created
			// above and replaces whatever OpenSpace record the fetched tenant had.
			tenant.setOpenSpace(osopTenant);
			tenant.setName(tenantName);
			tenant.setInactive(recordStatus.equalsIgnoreCase("Active") ? 0 : 1);
			tenant.setServiceProvider(serviceProvider
					.equalsIgnoreCase("Yes") ? 1 : 0);
			tenant.setSubTenantsOk(allowSubTenants
					.equalsIgnoreCase("Yes") ? 1 : 0);
			tenant.setTenantNumber(tenantNumber);
			tenant.setDescription(description);
			tenant.setLogo(tenantLogo);

			// Unlike createTenant, an empty terms-of-usage, contact or location field here
			// attaches an empty object instead of leaving the fetched reference, so the PUT sends
			// an empty reference for that field.
			if (touId != null && !touId.equals("")) {
				TouVo tou = new TouVo();
				tou.setId(touId);
				tenant.setTermsOfUsage(tou);
			} else {
				TouVo tou = new TouVo();
				tenant.setTermsOfUsage(tou);
			}

			if (contactId != null && !contactId.equals("")) {

				ContactVo contact = new ContactVo();
				contact.setId(contactId);
				tenant.setContact(contact);
			} else {
				ContactVo contact = new ContactVo();
				tenant.setContact(contact);
			}

			if (locationId != null && !locationId.equals("")) {

				LocationVo location = new LocationVo();
				location.setId(locationId);
				tenant.setLocation(location);
			} else {
				LocationVo location = new LocationVo();
				tenant.setLocation(location);
			}

			jc = JAXBContext.newInstance(TenantVo.class);
			m = jc.createMarshaller();

			baos1 = new ByteArrayOutputStream();
			m.marshal(tenant, baos1);
			String updateTenantPayload = baos1.toString();

			// Invoke REST to update Tenant
			responseString = restOp.putMethod("/tenant", updateTenantPayload,
					headerMap);

			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in update tenant, status code: " + statusCode);
			log.info("in update tenant from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("Tenant update request successful!");
				return 1;
			} else {
				log.info("Tenant update request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}

	/**
	 * Default tenant mapping: POSTs an empty body to /tenant/merge in its own session; compare
	 * custommergeTenants, which sends an explicit MergeTenantList to the same path.
	 */
	public int mergeTenants() {
		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";
		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Tenant merge request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);

		try {

			responseString = restOp.postMethod("/tenant/merge", "", headerMap);
			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in merge tenant, status code (" + statusCode
					+ "), responseString (" + responseString + ")");
			log.info("in merge tenant from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("Tenant merge request successful!");
				return 1;
			} else {
				log.info("Tenant merge request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}

	/**
	 * GETs /tenant/merge and leaves the returned body in responseString for the caller to read
	 * through getResponseString; the int result only signals whether the status was 200 or 201.
	 */
	public int getMergedTenants() {
		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";
		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Tenant merge request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);

		try {

			responseString = restOp.getMethod("/tenant/merge", "", headerMap);
			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in merge tenant, status code (" + statusCode
					+ "), responseString (" + responseString + ")");
			log.info("in merge tenant from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("Tenant merge request successful!");
				return 1;
			} else {
				log.info("Tenant merge request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}

	/**
	 * Asks the service to import users from a stored LDAP configuration. The configuration id,
	 * search filter and role id travel as request headers next to sessionHandle, and the POST body
	 * to /ldap/import is empty. ldapBaseUrl, ldapUser and ldapSearchBase are read and logged but
	 * not sent.
	 */
	public int importUsers(Properties params) {

		log.info("Reading the form_data_sd_row");
		String ldapId = null;
		String ldapDomainName = null;
		String ldapBaseUrl = null;
		String ldapUser = null;
		String ldapSearchBase = null;
		String ldapSearchFilter = null;
		String ldapRoleId = null;

		ldapId = params.getProperty("ldap_id", "");
		ldapBaseUrl = params.getProperty("ldap_base_url", "");
		ldapUser = params.getProperty("ldap_user", "");
		ldapSearchBase = params.getProperty("ldap_search_base", "");
		ldapSearchFilter = params.getProperty("ldap_user_filter", "");
		ldapRoleId = params.getProperty("logical_role_name", "");

		log.info("ldapId: " + ldapId + ", ldapBaseUrl: " + ldapBaseUrl
				+ ", ldapUser: " + ldapUser + ", ldapSearchBase: "
				+ ldapSearchBase + ", ldapSearchFilter: " + ldapSearchFilter
				+ ", ldapRoleId: " + ldapRoleId);

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";
		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);

		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Import LDAP request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);
		headerMap.put("ldapConfigId", ldapId);
		headerMap.put("ldapSearchFilter", ldapSearchFilter);
		headerMap.put("ldapRoleId", ldapRoleId);

		try {

			responseString = restOp.postMethod("/ldap/import", "", headerMap);
			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in import ldap, status code: " + statusCode);
			log.info("in import ldap from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("Import LDAP request successful!");

				return 1;
			} else {
				log.info("Import LDAP request failed!!!");

				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}

	/**
	 * Builds a new LdapConfigVo from the form and POSTs it to /ldap. Every attribute is sent as
	 * given, including empty strings; only the tenant reference is omitted when empty.
	 */
	public int addLdapServer(Properties params) {
		log.info("Reading the form_data_sd_row");

		String ldapServerType = null;
		String ldapDomainName = null;
		String ldapBaseUrl = null;
		String ldapUser = null;
		String ldapUserPwd = null;
		String ldapSearchBase = null;
		String ldapImportType = null;
		String recordStatus = null;
		String description = null;
		String tenantId = null;
		String ldapUserObjectClass = null;
		String ldapGroupObjectClass = null;
		String ldapUserFilter = null;
		String ldapGroupNamingAttr = null;
		String ldapGroupMemberAttr = null;
		String userNameAttr = null;
		String firstNameAttr = null;
		String lastNameAttr = null;
		String middleNameAttr = null;
		String emailAddressAttr = null;
		String addressAttr = null;
		String cityAttr = null;
		String stateAttr = null;
		String countryAttr = null;
		String postalCodeAttr = null;
		String workPhoneAttr = null;
		String faxPhoneAttr = null;
		String homePhoneAttr = null;
		String mobilePhoneAttr = null;
		String officeAttr = null;
		String companyAttr = null;
		String deptAttr = null;
		String titleAttr = null;
		String descriptionAttr = null;

		ldapServerType = params.getProperty("ldapServerType", "");
		ldapDomainName = params.getProperty("ldapDomainName", "");
		ldapBaseUrl = params.getProperty("ldapBaseUrl", "");
		ldapUser = params.getProperty("ldapUser", "");
		ldapUserPwd = params.getProperty("ldapUserPwd", "");
		ldapSearchBase = params.getProperty("ldapSearchBase", "");
		ldapImportType = params.getProperty("ldapImportType", "");
		recordStatus = params.getProperty("recordStatus", "");
		description = params.getProperty("description", "");
		tenantId = params.getProperty("ca_tenant_name", "");
		ldapUserObjectClass = params.getProperty("ldapUserObjectClass", "");
		ldapGroupObjectClass = params.getProperty("ldapGroupObjectClass", "");
		ldapUserFilter = params.getProperty("ldapUserFilter", "");
		ldapGroupNamingAttr = params.getProperty("ldapGroupNamingAttr", "");
		ldapGroupMemberAttr = params.getProperty("ldapGroupMemberAttr", "");

		userNameAttr = params.getProperty("userNameAttr", "");
		firstNameAttr = params.getProperty("firstNameAttr", "");
		middleNameAttr = params.getProperty("middleNameAttr", "");
		lastNameAttr = params.getProperty("lastNameAttr", "");
		emailAddressAttr = params.getProperty("emailAddressAttr", "");
		addressAttr = params.getProperty("addressAttr", "");
		cityAttr = params.getProperty("cityAttr", "");
		stateAttr = params.getProperty("stateAttr", "");
		countryAttr = params.getProperty("countryAttr", "");
		postalCodeAttr = params.getProperty("postalCodeAttr", "");
		workPhoneAttr = params.getProperty("workPhoneAttr", "");
		faxPhoneAttr = params.getProperty("faxPhoneAttr", "");
		homePhoneAttr = params.getProperty("homePhoneAttr", "");
		mobilePhoneAttr = params.getProperty("mobilePhoneAttr", "");
		officeAttr = params.getProperty("officeAttr", "");
		companyAttr = params.getProperty("companyAttr", "");
		deptAttr = params.getProperty("departmentAttr", "");
		titleAttr = params.getProperty("jobTitleAttr", "");
		descriptionAttr = params.getProperty("descriptionAttr", "");

		log.info("ldapServerType: " + ldapServerType + ", ldapDomainName: "
				+ ldapDomainName + ", ldapBaseUrl: " + ldapBaseUrl
				+ ", ldapUser: " + ldapUser
				+ ", ldapSearchBase: " + ldapSearchBase + ", ldapImportType: "
				+ ldapImportType + ", recordStatus: " + recordStatus
				+ ", description: " + description + ", tenantId: " + tenantId
				+ ", ldapUserObjectClass: " + ldapUserObjectClass
				+ ", ldapGroupObjectClass: " + ldapGroupObjectClass
				+ ", ldapUserFilter: " + ldapUserFilter
				+ ", ldapGroupNamingAttr: " + ldapGroupNamingAttr
				+ ", ldapGroupMemberAttr: " + ldapGroupMemberAttr
				+ ", userNameAttr: " + userNameAttr + ", firstNameAttr: "
				+ firstNameAttr + ", middleNameAttr: " + middleNameAttr
				+ ", lastNameAttr: " + lastNameAttr + ", emailAddressAttr: "
				+ emailAddressAttr + ", addressAttr: " + addressAttr
				+ ", cityAttr: " + cityAttr + ", stateAttr: " + stateAttr
				+ ", countryAttr: " + countryAttr + ", postalCodeAttr: "
				+ postalCodeAttr + ", workPhoneAttr: " + workPhoneAttr
				+ ", faxPhoneAttr: " + faxPhoneAttr + ", homePhoneAttr: "
				+ homePhoneAttr + ", mobilePhoneAttr: " + mobilePhoneAttr
				+ ", officeAttr: " + officeAttr + ", companyAttr: "
				+ companyAttr + ", deptAttr: " + deptAttr + ", titleAttr: "
				+ titleAttr + ", descriptionAttr: " + descriptionAttr);

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";
		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Add LDAP request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);

		try {

			ByteArrayOutputStream baos = null;
			JAXBContext jc = null;
			Marshaller m = null;

			LdapConfigVo ldap = new LdapConfigVo();

			Integer serverType = 0;
			// Server type text maps to a code case-insensitively: "SunOne Directory Server" gives
			// 1, "Novell Directory" gives 2, "Other" gives 3, and any other text, including an
			// empty field, stays 0.
			if (ldapServerType.equalsIgnoreCase("SunOne Directory Server")) {
				serverType = 1;
			} else if (ldapServerType.equalsIgnoreCase("Novell Directory")) {
				serverType = 2;
			} else if (ldapServerType.equalsIgnoreCase("Other")) {
				serverType = 3;
			}

			ldap.set_ldapServerType(serverType);
			ldap.set_ldapBaseUrl(ldapBaseUrl);
			ldap.set_ldapDomainName(ldapDomainName);
			ldap.set_ldapUser(ldapUser);
			ldap.set_ldapUserPwd(ldapUserPwd);
			ldap.set_ldapSearchBase(ldapSearchBase);
			ldap.set_ldapImportType(ldapImportType);
			ldap.set_description(description);
			ldap.set_ldapUserFilter(ldapUserFilter);
			ldap.set_ldapUserObjectClass(ldapUserObjectClass);
			ldap.set_ldapGroupObjectClass(ldapGroupObjectClass);
			ldap.set_ldapGroupNamingAttr(ldapGroupNamingAttr);
			ldap.set_ldapGroupMemberAttr(ldapGroupMemberAttr);

			ldap.set_userNameAttr(userNameAttr);
			ldap.set_firstNameAttr(firstNameAttr);
			ldap.set_middleNameAttr(middleNameAttr);
			ldap.set_lastNameAttr(lastNameAttr);
			ldap.set_emailAddressAttr(emailAddressAttr);
			ldap.set_addressAttr(addressAttr);
			ldap.set_cityAttr(cityAttr);
			ldap.set_stateAttr(stateAttr);
			ldap.set_countryAttr(countryAttr);
			ldap.set_zipCodeAttr(postalCodeAttr);
			ldap.set_workPhoneAttr(workPhoneAttr);
			ldap.set_faxPhoneAttr(faxPhoneAttr);
			ldap.set_homePhoneAttr(homePhoneAttr);
			ldap.set_mobilePhoneAttr(mobilePhoneAttr);
			ldap.set_officeAttr(officeAttr);
			ldap.set_companyAttr(companyAttr);
			ldap.set_departmentAttr(deptAttr);
			ldap.set_jobTitleAttr(titleAttr);
			ldap.set_descriptionAttr(descriptionAttr);

			// Only "Active" in any case gives 0; anything else marks the configuration inactive
			// with 1.
			ldap.set_inactive(recordStatus.equalsIgnoreCase("Active") ? 0 : 1);

			if (tenantId != null && !tenantId.equals("")) {
				ldap.set_tenant(tenantId);
			}

			jc = JAXBContext.newInstance(LdapConfigVo.class);
			m = jc.createMarshaller();

			baos = new ByteArrayOutputStream();
			m.marshal(ldap, baos);
			String addLdapPayload = baos.toString();

			responseString = restOp.postMethod("/ldap", addLdapPayload,
					headerMap);
			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in add ldap, status code: " + statusCode);
			log.info("in add ldap from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("Add LDAP request successful!");

				return 1;
			} else {
				log.info("Add LDAP request failed!!!");

				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}

	/**
	 * Reads the stored configuration with GET /ldap/{ldapConfigId}, overwrites every field with
	 * the form values, including blanks and the password, and PUTs it back to the same path. Only
	 * the tenant reference is kept from the stored record when the form leaves it empty.
	 */
	public int updateLdapServer(Properties params) {
		log.info("Reading the form_data_sd_row");

		String ldapConfigId = null;
		String ldapServerType = null;
		String ldapDomainName = null;
		String ldapBaseUrl = null;
		String ldapUser = null;
		String ldapUserPwd = null;
		String ldapSearchBase = null;
		String ldapImportType = null;
		String recordStatus = null;
		String description = null;
		String tenantId = null;
		String ldapUserObjectClass = null;
		String ldapGroupObjectClass = null;
		String ldapUserFilter = null;
		String ldapGroupNamingAttr = null;
		String ldapGroupMemberAttr = null;
		String userNameAttr = null;
		String firstNameAttr = null;
		String lastNameAttr = null;
		String middleNameAttr = null;
		String emailAddressAttr = null;
		String addressAttr = null;
		String cityAttr = null;
		String stateAttr = null;
		String countryAttr = null;
		String postalCodeAttr = null;
		String workPhoneAttr = null;
		String faxPhoneAttr = null;
		String homePhoneAttr = null;
		String mobilePhoneAttr = null;
		String officeAttr = null;
		String companyAttr = null;
		String deptAttr = null;
		String titleAttr = null;
		String descriptionAttr = null;

		ldapConfigId = params.getProperty("ldapConfigId", "");
		ldapServerType = params.getProperty("ldapServerType", "");
		ldapDomainName = params.getProperty("ldapDomainName", "");
		ldapBaseUrl = params.getProperty("ldapBaseUrl", "");
		ldapUser = params.getProperty("ldapUser", "");
		ldapUserPwd = params.getProperty("ldapUserPwd", "");
		ldapSearchBase = params.getProperty("ldapSearchBase", "");
		ldapImportType = params.getProperty("ldapImportType", "");
		recordStatus = params.getProperty("recordStatus", "");
		description = params.getProperty("description", "");
		tenantId = params.getProperty("ca_tenant_name", "");
		ldapUserObjectClass = params.getProperty("ldapUserObjectClass", "");
		ldapGroupObjectClass = params.getProperty("ldapGroupObjectClass", "");
		ldapUserFilter = params.getProperty("ldapUserFilter", "");
		ldapGroupNamingAttr = params.getProperty("ldapGroupNamingAttr", "");
		ldapGroupMemberAttr = params.getProperty("ldapGroupMemberAttr", "");

		userNameAttr = params.getProperty("userNameAttr", "");
		firstNameAttr = params.getProperty("firstNameAttr", "");
		middleNameAttr = params.getProperty("middleNameAttr", "");
		lastNameAttr = params.getProperty("lastNameAttr", "");
		emailAddressAttr = params.getProperty("emailAddressAttr", "");
		addressAttr = params.getProperty("addressAttr", "");
		cityAttr = params.getProperty("cityAttr", "");
		stateAttr = params.getProperty("stateAttr", "");
		countryAttr = params.getProperty("countryAttr", "");
		postalCodeAttr = params.getProperty("postalCodeAttr", "");
		workPhoneAttr = params.getProperty("workPhoneAttr", "");
		faxPhoneAttr = params.getProperty("faxPhoneAttr", "");
		homePhoneAttr = params.getProperty("homePhoneAttr", "");
		mobilePhoneAttr = params.getProperty("mobilePhoneAttr", "");
		officeAttr = params.getProperty("officeAttr", "");
		companyAttr = params.getProperty("companyAttr", "");
		deptAttr = params.getProperty("departmentAttr", "");
		titleAttr = params.getProperty("jobTitleAttr", "");
		descriptionAttr = params.getProperty("descriptionAttr", "");

		log.info("ldapConfigId: " + ldapConfigId + ", ldapServerType: "
				+ ldapServerType + ", ldapDomainName: " + ldapDomainName
				+ ", ldapBaseUrl: " + ldapBaseUrl + ", ldapUser: " + ldapUser
				+ ", ldapSearchBase: "
				+ ldapSearchBase + ", ldapImportType: " + ldapImportType
				+ ", recordStatus: " + recordStatus + ", description: "
				+ description + ", tenantId: " + tenantId
				+ ", ldapUserObjectClass: " + ldapUserObjectClass
				+ ", ldapGroupObjectClass: " + ldapGroupObjectClass
				+ ", ldapUserFilter: " + ldapUserFilter
				+ ", ldapGroupNamingAttr: " + ldapGroupNamingAttr
				+ ", ldapGroupMemberAttr: " + ldapGroupMemberAttr
				+ ", userNameAttr: " + userNameAttr + ", firstNameAttr: "
				+ firstNameAttr + ", middleNameAttr: " + middleNameAttr
				+ ", lastNameAttr: " + lastNameAttr + ", emailAddressAttr: "
				+ emailAddressAttr + ", addressAttr: " + addressAttr
				+ ", cityAttr: " + cityAttr + ", stateAttr: " + stateAttr
				+ ", countryAttr: " + countryAttr + ", postalCodeAttr: "
				+ postalCodeAttr + ", workPhoneAttr: " + workPhoneAttr
				+ ", faxPhoneAttr: " + faxPhoneAttr + ", homePhoneAttr: "
				+ homePhoneAttr + ", mobilePhoneAttr: " + mobilePhoneAttr
				+ ", officeAttr: " + officeAttr + ", companyAttr: "
				+ companyAttr + ", deptAttr: " + deptAttr + ", titleAttr: "
				+ titleAttr + ", descriptionAttr: " + descriptionAttr);

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";
		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Add LDAP request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);

		try {
			// Getting the ldap server details and updating the details
			// Invoke REST to search for ldap server
			responseString = restOp.getMethod("/ldap/" + ldapConfigId, "",
					headerMap);
			statusCode = restOp.getStatusCode();
			if (statusCode != 200) {
				log.info("LDAP search request failed!!!");
				return 0;
			}
			log.info("LDAP search request successful!");
			log.info("responseString: " + responseString);
			// The GET response is unmarshalled as it arrives, with no tag rewriting, unlike the
			// contact, role and tenant reads in this class.
			JAXBContext jcUm = JAXBContext.newInstance(LdapConfigVo.class);
			Unmarshaller um = jcUm.createUnmarshaller();
			InputStream is = new ByteArrayInputStream(responseString.getBytes());

			LdapConfigVo ldap = new LdapConfigVo();
			ldap = (LdapConfigVo) um.unmarshal(is);

			ByteArrayOutputStream baos = null;
			JAXBContext jc = null;
			Marshaller m = null;

			Integer serverType = 0;
			if (ldapServerType.equalsIgnoreCase("SunOne Directory Server")) {
				serverType = 1;
			} else if (ldapServerType.equalsIgnoreCase("Novell Directory")) {
				serverType = 2;
			} else if (ldapServerType.equalsIgnoreCase("Other")) {
				serverType = 3;
			}

			ldap.set_ldapServerType(serverType);
			ldap.set_ldapBaseUrl(ldapBaseUrl);
			ldap.set_ldapDomainName(ldapDomainName);
			ldap.set_ldapUser(ldapUser);
			ldap.set_ldapUserPwd(ldapUserPwd);
			ldap.set_ldapSearchBase(ldapSearchBase);
			ldap.set_ldapImportType(ldapImportType);
			ldap.set_description(description);
			ldap.set_ldapUserFilter(ldapUserFilter);
			ldap.set_ldapUserObjectClass(ldapUserObjectClass);
			ldap.set_ldapGroupObjectClass(ldapGroupObjectClass);
			ldap.set_ldapGroupNamingAttr(ldapGroupNamingAttr);
			ldap.set_ldapGroupMemberAttr(ldapGroupMemberAttr);

			ldap.set_userNameAttr(userNameAttr);
			ldap.set_firstNameAttr(firstNameAttr);
			ldap.set_middleNameAttr(middleNameAttr);
			ldap.set_lastNameAttr(lastNameAttr);
			ldap.set_emailAddressAttr(emailAddressAttr);
			ldap.set_addressAttr(addressAttr);
			ldap.set_cityAttr(cityAttr);
			ldap.set_stateAttr(stateAttr);
			ldap.set_countryAttr(countryAttr);
			ldap.set_zipCodeAttr(postalCodeAttr);
			ldap.set_workPhoneAttr(workPhoneAttr);
			ldap.set_faxPhoneAttr(faxPhoneAttr);
			ldap.set_homePhoneAttr(homePhoneAttr);
			ldap.set_mobilePhoneAttr(mobilePhoneAttr);
			ldap.set_officeAttr(officeAttr);
			ldap.set_companyAttr(companyAttr);
			ldap.set_departmentAttr(deptAttr);
			ldap.set_jobTitleAttr(titleAttr);
			ldap.set_descriptionAttr(descriptionAttr);

			ldap.set_inactive(recordStatus.equalsIgnoreCase("Active") ? 0 : 1);

			if (tenantId != null && !tenantId.equals("")) {
				ldap.set_tenant(tenantId);
			}

			jc = JAXBContext.newInstance(LdapConfigVo.class);
			m = jc.createMarshaller();

			baos = new ByteArrayOutputStream();
			m.marshal(ldap, baos);
			String updateLdapPayload = baos.toString();

			responseString = restOp.putMethod("/ldap/" + ldapConfigId,
					updateLdapPayload, headerMap);
			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in update ldap, status code: " + statusCode);
			log.info("in update ldap from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("Update LDAP request successful!");

				return 1;
			} else {
				log.info("Update LDAP request failed!!!");

				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}

	/**
	 * Package-private and called from updateCommonConfiguration. Builds an EmailVo from the form
	 * and PUTs it to /config/email in its own session. Numeric fields left blank are sent as 0; a
	 * non-numeric port, thread count or security level throws, and the catch returns 0 without
	 * sending anything.
	 */
	int updateEmailServer(Properties params) {
		log.info("Updating Email Server");
		log.info("Updating Email Server");

		String email_server_form_add = null;
		String email_host_name = null;
		String email_host_port = null;
		String email_host_userid = null;
		String email_host_password = null;
		String email_host_tls = null;
		String email_host_max_thread = null;
		String email_host_cert_path = null;
		String email_host_reply_add = null;
		String email_host_domain_name = null;
		String email_host_sec_level = null;

		email_server_form_add = params.getProperty("_email_server_form_add",
				"");
		email_host_name = params.getProperty("_email_server_host_name", "");
		email_host_port = params.getProperty("_email_server_port", "");
		email_host_userid = params.getProperty("_email_server_userid", "");
		email_host_password = params.getProperty("_email_server_password", "");
		email_host_tls = params.getProperty("_email_server_tls", "");
		email_host_max_thread = params.getProperty("_email_server_max_thread",
				"");
		email_host_cert_path = params.getProperty("_email_server_cert_path",
				"");
		email_host_reply_add = params.getProperty("_email_server_reply_add", "");

		email_host_domain_name = params.getProperty(
				"_email_server_domain_name", "");
		email_host_sec_level = params.getProperty("_email_server_sec_level", "");

		log.info("email_server_form_add: " + email_server_form_add
				+ ", email_host_name " + email_host_name
				+ ", email_host_port " + email_host_port
				+ ", email_host_userid: " + email_host_userid
				+ ", email_host_tls: " + email_host_tls
				+ ", email_host_max_thread: " + email_host_max_thread
				+ ", email_host_cert_path: " + email_host_cert_path
				+ ", email_host_reply_add: " + email_host_reply_add
				+ ", email_host_sec_level: " + email_host_sec_level
				+ ", email_host_domain_name: " + email_host_domain_name);

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";
		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Update Email Server request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;

		log.info("Update Common Configuration SessionHandle:: "
				+ responseString);
		headerMap.put("sessionHandle", sessionHandle);

		try {

			EmailVo emailVo = new EmailVo();

			ByteArrayOutputStream baos = null;
			JAXBContext jc = null;
			Marshaller m = null;

			emailVo.setHostName(email_host_name);
			emailVo.setFromAddress(email_server_form_add);
			emailVo.setUserName(email_host_userid);
			emailVo.setPassword(email_host_password);
			emailVo.setReplyAddress(email_host_reply_add);
			emailVo.setCaCertPath(email_host_cert_path);
			// The TLS flag is sent as the text "Yes" when the form value is "true" in any case,
			// and "No" for anything else, including an empty field.
			emailVo.setUseTls(email_host_tls.equalsIgnoreCase("true") ? "Yes"
					: "No");

			if (email_host_max_thread != null && !email_host_max_thread.equals(""))
				emailVo.setMaxThreads(Integer.valueOf(email_host_max_thread));
			else
				emailVo.setMaxThreads(0);
			emailVo.setDomainName(email_host_domain_name);

			if (email_host_sec_level != null && !email_host_sec_level.equals(""))
				emailVo.setSecurityLevel(Integer.valueOf(email_host_sec_level));
			else
				emailVo.setSecurityLevel(0);

			if (email_host_port != null && !email_host_port.equals(""))
				emailVo.setPortNumber(Integer.valueOf(email_host_port));
			else
				emailVo.setPortNumber(0);

			jc = JAXBContext.newInstance(EmailVo.class);
			m = jc.createMarshaller();

			baos = new ByteArrayOutputStream();
			m.marshal(emailVo, baos);
			String updateEmailPayLoad = baos.toString();
			log.info(" updateEmailPayLoad prepared");

			responseString = restOp.putMethod("/config/email",
					updateEmailPayLoad, headerMap);
			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in update Email Server, status code: " + statusCode);
			log.info("in create role from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("update Email Server request successful!");
				return 1;
			} else {
				log.info("update Email Server request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}

	/**
	 * Package-private and called from updateCommonConfiguration. Builds a PAMVo from the form and
	 * PUTs it to /config/pam; a blank port is sent as 0 and a non-numeric one makes the catch
	 * return 0.
	 */
	int updatePAMServer(Properties params) {
		log.info("Updating PAM Details");
		log.info("Updating PAM Details");

		String pam_host_name = null;
		String pam_port = null;
		String pam_user = null;
		String pam_pwd = null;
		String pam_catalog_cert_path = null;
		String pam_catalog_key_path = null;
		String pam_catalog_pem_cert = null;
		String pam_catalog_pwd_cert = null;
		String pam_catalog_https = null;
		String eem_host_name = null;

		pam_host_name = params.getProperty("_pam_host_name", "");
		pam_port = params.getProperty("_pam_port", "");
		pam_user = params.getProperty("_pam_user", "");
		pam_pwd = params.getProperty("_pam_pwd", "");
		pam_catalog_cert_path = params.getProperty("_pam_catalog_cert_path", "");
		pam_catalog_key_path = params.getProperty("_pam_catalog_key_path", "");
		pam_catalog_pem_cert = params.getProperty("_pam_catalog_pem_cert", "");
		pam_catalog_pwd_cert = params.getProperty("_pam_catalog_pwd_cert", "");
		pam_catalog_https = params.getProperty("_pam_catalog_https", "");
		eem_host_name = params.getProperty("_eem_host_name", "");

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";
		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Update Common Configuration request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;

		log.info("Update Common Configuration SessionHandle:: "
				+ responseString);
		headerMap.put("sessionHandle", sessionHandle);

		try {

			PAMVo pamVo = new PAMVo();

			ByteArrayOutputStream baos = null;
			JAXBContext jc = null;
			Marshaller m = null;

			pamVo.setHostName(pam_host_name);
			if (pam_port != null && !pam_port.equals(""))
				pamVo.setPortNumber(Integer.valueOf(pam_port));
			else
				pamVo.setPortNumber(0);
			pamVo.setUserName(pam_user);
			pamVo.setPassword(pam_pwd);
			pamVo.setPamCertPath(pam_catalog_cert_path);
			pamVo.setPamKeyPath(pam_catalog_key_path);
			pamVo.setKeyFileName(pam_catalog_pem_cert);
			pamVo.setPamCertPass(pam_catalog_pwd_cert);
			// Only "true" in any case enables HTTPS with 1; any other value gives 0.
			pamVo.setEnableHttps(pam_catalog_https.equalsIgnoreCase("true") ? 1
					: 0);
			pamVo.setEemHostname(eem_host_name);

			jc = JAXBContext.newInstance(PAMVo.class);
			m = jc.createMarshaller();

			baos = new ByteArrayOutputStream();
			m.marshal(pamVo, baos);
			String updatePAMDetails = baos.toString();
			log.info(" updatePAMDetails prepared");

			responseString = restOp.putMethod("/config/pam", updatePAMDetails,
					headerMap);
			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in update PAM deatils, status code: " + statusCode);
			log.info("in create role from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("update PAM deatils request successful!");
				return 1;
			} else {
				log.info("update PAM deatils request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}

	/**
	 * Package-private and called from updateCommonConfiguration. Builds an EEMVo with host, admin
	 * user, password, artifact flag and ITAM admin password and PUTs it to /config/eem. The value
	 * read under _eem_auth_type is not placed in the EEMVo.
	 */
	int updateEEMServer(Properties params) {
		log.info("Updating EEM Details");
		log.info("Updating EEM Details");

		String eem_host_name = null;
		String eem_admin_user_name = null;
		String eem_admin_user_pwd = null;
		String eem_use_artifact = null;
		String eem_itam_admin_pwd = null;
		String eem_auth_type = null;

		eem_host_name = params.getProperty("_eem_host_name", "");
		eem_admin_user_name = params.getProperty("_eem_admin_user_name", "");
		eem_admin_user_pwd = params.getProperty("_eem_admin_user_pwd", "");
		eem_use_artifact = params.getProperty("_eem_use_artifact", "");
		eem_itam_admin_pwd = params.getProperty("_eem_itam_admin_pwd", "");
		eem_auth_type = params.getProperty("_eem_auth_type", "");

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";
		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Update Common Configuration request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;

		log.info("Update Common Configuration SessionHandle:: "
				+ responseString);
		headerMap.put("sessionHandle", sessionHandle);

		try {

			EEMVo eemVo = new EEMVo();

			ByteArrayOutputStream baos = null;
			JAXBContext jc = null;
			Marshaller m = null;

			eemVo.setHostName(eem_host_name);
			eemVo.setUserName(eem_admin_user_name);
			eemVo.setPassword(eem_admin_user_pwd);
			// Only "true" in any case gives 1; any other value, including blank, gives 0.
			eemVo.setUseArtifacts(eem_use_artifact.equalsIgnoreCase("true") ? 1
					: 0);
			eemVo.setItamAdminPwd(eem_itam_admin_pwd);
			if ((eem_auth_type != null) && (!eem_auth_type.equals("")))
				;

			jc = JAXBContext.newInstance(EEMVo.class);
			m = jc.createMarshaller();

			baos = new ByteArrayOutputStream();
			m.marshal(eemVo, baos);
			String updateEEMDetails = baos.toString();
			log.info(" updateEEMDetails prepared");

			responseString = restOp.putMethod("/config/eem", updateEEMDetails,
					headerMap);
			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in update EEM deatils, status code: " + statusCode);
			log.info("in create role from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("update EEM deatils request successful!");
				return 1;
			} else {
				log.info("update EEM deatils request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}

	/**
	 * Package-private and called from updateCommonConfiguration. Builds a CABIVo and PUTs it to
	 * /config/cabi. A blank CMS port is sent as 0, while a blank _cabi_port leaves the tomcat port
	 * unset on the new object; _cabi_host_name is read but not placed in the CABIVo.
	 */
	int updateCABIServer(Properties params) {
		log.info("Updating CABI Details");
		log.info("Updating CABI Details");

		String cabi_cms_host_name = null;
		String cabi_cms_port = null;
		String cabi_host_name = null;
		String cabi_port = null;
		String cabi_user = null;
		String cabi_pwd = null;

		cabi_cms_host_name = params.getProperty("_cabi_cms_host_name", "");
		cabi_cms_port = params.getProperty("_cabi_cms_port", "");
		cabi_host_name = params.getProperty("_cabi_host_name", "");
		cabi_port = params.getProperty("_cabi_port", "");
		cabi_user = params.getProperty("_cabi_user", "");
		cabi_pwd = params.getProperty("_cabi_pwd", "");

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";
		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Update Common Configuration request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;

		log.info("Update Common Configuration SessionHandle:: "
				+ responseString);
		headerMap.put("sessionHandle", sessionHandle);

		try {

			CABIVo cabiVo = new CABIVo();

			ByteArrayOutputStream baos = null;
			JAXBContext jc = null;
			Marshaller m = null;

			cabiVo.setCmsHostName(cabi_cms_host_name);
			if (cabi_cms_port != null && !cabi_cms_port.equals(""))
				cabiVo.setCmsPortNumber(Integer.valueOf(cabi_cms_port));
			else
				cabiVo.setCmsPortNumber(0);
			cabiVo.setCmsHostName(cabi_cms_host_name);
			
			if(cabi_port != null && !cabi_port.equals("")) 
				cabiVo.setTomcatPortNumber(Integer.valueOf(cabi_port));
			
			cabiVo.setUserName(cabi_user);
			cabiVo.setPassword(cabi_pwd);

			jc = JAXBContext.newInstance(CABIVo.class);
			m = jc.createMarshaller();

			baos = new ByteArrayOutputStream();
			m.marshal(cabiVo, baos);
			String updateCABIDetails = baos.toString();
			log.info(" updateCABIDetails prepared");

			responseString = restOp.putMethod("/config/cabi", updateCABIDetails,
					headerMap);
			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in update CABI deatils, status code: " + statusCode);
			log.info("in create role from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("update CABI deatils request successful!");
				return 1;
			} else {
				log.info("update CABI deatils request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}

	/**
	 * Package-private and called from updateAutoIntegration. Builds SDM, ITAM and SLCM endpoint
	 * records from the form, wraps all three in one EndpointConfigVo and PUTs it to
	 * /config/integrate, so all three are sent even when only one flag triggered the call. Blank
	 * port fields are sent as 0.
	 */
	int updateCommonAutoIntegration(Properties params) {
		log.info("Updating CommonAutoIntegration Details");
		log.info("Updating CommonAutoIntegration Details");

		String sdm_host_name = null;
		String sdm_port_num = null;
		String sdm_privileged_user = null;
		String sdm_privileged_user_pwd = null;
		String sdm_protocol = null;
		String sdm_url = null;

		sdm_host_name = params.getProperty("_sdm_host_name", "");
		sdm_port_num = params.getProperty("_sdm_port_num", "");
		sdm_privileged_user = params.getProperty("_sdm_privileged_user", "");
		sdm_privileged_user_pwd = params.getProperty(
				"_sdm_privileged_user_pwd", "");
		sdm_protocol = params.getProperty("_sdm_protocol", "");
		sdm_url = params.getProperty("_sdm_url", "");

		String slcm_host_name = null;
		String slcm_user_name = null;
		String slcm_port = null;
		String slcm_pwd = null;
		String slcm_protocol = null;
		String slcm_url = null;

		slcm_host_name = params.getProperty("_slcm_host_name", "");
		slcm_user_name = params.getProperty("_slcm_user_name", "");
		slcm_port = params.getProperty("_slcm_port", "");
		slcm_pwd = params.getProperty("_slcm_pwd", "");
		slcm_protocol = params.getProperty("_slcm_protocol", "");
		slcm_url = params.getProperty("_slcm_url", "");

		String itam_server_name = null;
		String itam_user_name = null;
		String itam_user_pwd = null;
		String itam_port_num = null;
		String itam_webserver_protocol = null;
		String itam_url = null;
		String itam_app_server_name = null;
		String itam_app_server_port = null;

		itam_server_name = params.getProperty("_itam_server_name", "");
		itam_user_name = params.getProperty("_itam_user_name", "");
		itam_user_pwd = params.getProperty("_itam_user_pwd", "");
		itam_port_num = params.getProperty("_itam_port_num", "");
		itam_webserver_protocol = params.getProperty(
				"_itam_webserver_protocol", "");
		itam_url = params.getProperty("_itam_url", "");
		itam_app_server_name = params.getProperty("_itam_app_srvr_name", "");
		itam_app_server_port = params.getProperty("_itam_app_srvr_port", "");

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";
		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Update Common Configuration request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;

		log.info("Update Common Configuration SessionHandle:: "
				+ responseString);
		headerMap.put("sessionHandle", sessionHandle);

		try {

			SDMEndpointVo sdmAutoVo = new SDMEndpointVo();

			ByteArrayOutputStream baos = null;
			JAXBContext jc = null;
			Marshaller m = null;

			sdmAutoVo.setHostName(sdm_host_name);
			if (sdm_port_num != null && !sdm_port_num.equals(""))
				sdmAutoVo.setPortNumber(Integer.valueOf(sdm_port_num));
			else
				sdmAutoVo.setPortNumber(0);
			sdmAutoVo.setPriviledgedUserName(sdm_privileged_user);
			sdmAutoVo.setPriviledgedPassword(sdm_privileged_user_pwd);
			sdmAutoVo.setProtocol(sdm_protocol);
			sdmAutoVo.setSDMIntegrationURL(sdm_url);

			ITAMEndpointVo itamAutoVo = new ITAMEndpointVo();

			itamAutoVo.setHostName(itam_server_name);
			if (itam_port_num != null && !itam_port_num.equals(""))
				itamAutoVo.setPortNumber(Integer.valueOf(itam_port_num));
			else
				itamAutoVo.setPortNumber(0);
			itamAutoVo.setUserName(itam_user_name);
			itamAutoVo.setpassword(itam_user_pwd);
			itamAutoVo.setprotocol(itam_webserver_protocol);
			itamAutoVo.setITAMIntegrationURL(itam_url);
			itamAutoVo.setApplicationServer(itam_app_server_name);
			// The ITAM application server port follows the same rule as the other ports: blank
			// gives 0 and non-numeric text throws into the catch, which returns 0.
			if (itam_app_server_port != null && !itam_app_server_port.equals(""))
				itamAutoVo.setApplicationServerPort(Integer
						.valueOf(itam_app_server_port));
			else
				itamAutoVo.setApplicationServerPort(0);

			SLCMEndpointVo slcmAutoVo = new SLCMEndpointVo();
			slcmAutoVo.setHostName(slcm_host_name);
			if (slcmAutoVo != null && !slcm_port.equals(""))
				slcmAutoVo.setPortNumber(Integer.valueOf(slcm_port));
			else
				slcmAutoVo.setPortNumber(0);
			slcmAutoVo.setUserName(slcm_user_name);
			slcmAutoVo.setpassword(slcm_pwd);
			slcmAutoVo.setprotocol(slcm_protocol);
			slcmAutoVo.setSLCMIntegrationURL(slcm_url);

			// All three endpoint records go into a single document, so one PUT either updates them
			// together or fails for all.
			EndpointConfigVo endPointVo = new EndpointConfigVo();
			endPointVo.set_sdmEndpoint(sdmAutoVo);
			endPointVo.set_slcmEndpoint(slcmAutoVo);
			endPointVo.set_itamEndpoint(itamAutoVo);

			jc = JAXBContext.newInstance(EndpointConfigVo.class);
			m = jc.createMarshaller();

			baos = new ByteArrayOutputStream();
			m.marshal(endPointVo, baos);
			String updateCustomAutoIntegrationDetails = baos.toString();
			log.info(" updateCustomAutoIntegrationDetails prepared");

			responseString = restOp.putMethod("/config/integrate",
					updateCustomAutoIntegrationDetails, headerMap);
			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in update CommonAutoIntegration deatils, status code: "
					+ statusCode);
			log.info("in update CommonAutoIntegration deatils");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("update CommonAutoIntegration deatils request successful!");
				return 1;
			} else {
				log.info("update CommonAutoIntegration deatils request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}

	/**
	 * Runs the selected sub-updates in the fixed order EEM, CABI, PAM, mail. A failing one does
	 * not stop the later ones. Each success flag starts at 1, so a section not selected counts as
	 * success, and with nothing selected the method returns 1. responseString is reset to "" first
	 * and each sub-update's own response text is appended in turn; the form's _restart_services
	 * text is appended on full success and _check_log otherwise.
	 */
	public int updateCommonConfiguration(Properties params) {
		int isEEMSuccess = 1;
		int isCABISuccess = 1;
		int isMailSuccess = 1;
		int isPAMSuccess = 1;

		log.info("STARTED:: Update Common Configuration");

		String isEEMUpdated = null;
		String isCABIUpdated = null;
		String isPAMUpdated = null;
		String isMailUpdated = null;
		String response = "";
		String restartServices = "";
		String checkLog = "";

		isEEMUpdated = params.getProperty("_isEEM_Updated", "");
		isCABIUpdated = params.getProperty("_isCABI_Updated", "");
		isPAMUpdated = params.getProperty("_isPAM_Updated", "");
		isMailUpdated = params.getProperty("_isMAIL_Updated", "");

		log.info("isEEMUpdated: " + isEEMUpdated + ", isCABIUpdated "
				+ isCABIUpdated + ", isPAMUpdated " + isPAMUpdated
				+ ", isMailUpdated: " + isMailUpdated);

		log.info("isEEMUpdated: " + isEEMUpdated + ", isCABIUpdated "
				+ isCABIUpdated + ", isPAMUpdated " + isPAMUpdated
				+ ", isMailUpdated: " + isMailUpdated);

		setResponseString("");
		if (isEEMUpdated.equalsIgnoreCase("true")) {
			isEEMSuccess = updateEEMServer(params);
			// response is still "" here, so this leaves just the EEM call's text; the later blocks
			// save the text so far into response before their call overwrites responseString, then
			// join the two. Example: EEM text "A" then CABI text "B" gives "AB".
			setResponseString(response + getResponseString());
		}
		if (isCABIUpdated.equalsIgnoreCase("true")) {
			response = getResponseString();
			isCABISuccess = updateCABIServer(params);
			setResponseString(response + getResponseString());
		}
		if (isPAMUpdated.equalsIgnoreCase("true")) {

			response = getResponseString();
			isPAMSuccess = updatePAMServer(params);
			setResponseString(response + getResponseString());
		}
		if (isMailUpdated.equalsIgnoreCase("true")) {
			response = getResponseString();
			isMailSuccess = updateEmailServer(params);
			setResponseString(response + getResponseString());
		}

		log.info("isEEMSuccess: " + isEEMSuccess + ", isCABISuccess "
				+ isCABISuccess + ", isPAMSuccess " + isPAMSuccess
				+ ", isMailSuccess: " + isMailSuccess);

		log.info("END:: Update Common Configuration");
		// All four flags must be 1; one failed section, say PAM returning 0, makes the method
		// return 0 and append the _check_log text.
		if ((isEEMSuccess == 1) && (isCABISuccess == 1) && (isMailSuccess == 1)
				&& (isPAMSuccess == 1)) {
			restartServices = params.getProperty("_restart_services", "");
			setResponseString(getResponseString() + restartServices);
			return 1;
		}
		checkLog = params.getProperty("_check_log", "");
		setResponseString(getResponseString() + checkLog);
		return 0;
	}

	/**
	 * Calls updateCommonAutoIntegration once when any of the SDM, ITAM or SLCM flags is "true" in
	 * any case. With no flag set no request is made and 0 is returned, since the result variable
	 * starts at 0; updateCommonConfiguration returns 1 in the same situation.
	 */
	public int updateAutoIntegration(Properties params) {
		int isCommonAutoIntegrationSuccess = 0;

		log.info("STARTED:: Update Auto Integration Settings");

		String isSDMAutoIntegrationUpdated = null;
		String isSLCMAutoIntegrationUpdated = null;
		String isITAMAutoIntegrationUpdated = null;

		isSDMAutoIntegrationUpdated = params.getProperty(
				"_isSDMAutoIntegrationUpdated", "");
		isITAMAutoIntegrationUpdated = params.getProperty(
				"_isITAMAutoIntegrationUpdated", "");
		isSLCMAutoIntegrationUpdated = params.getProperty(
				"_isSLCMAutoIntegrationUpdated", "");

		log.info("isSDMAutoIntegrationUpdated "
				+ isSDMAutoIntegrationUpdated
				+ ", isITAMAutoIntegrationUpdated "
				+ isITAMAutoIntegrationUpdated
				+ ", isSLCMAutoIntegrationUpdated: "
				+ isSLCMAutoIntegrationUpdated);

		log.info("isSDMAutoIntegrationUpdated "
				+ isSDMAutoIntegrationUpdated
				+ ", isITAMAutoIntegrationUpdated "
				+ isITAMAutoIntegrationUpdated
				+ ", isSLCMAutoIntegrationUpdated: "
				+ isSLCMAutoIntegrationUpdated);

		if ((isSDMAutoIntegrationUpdated.equalsIgnoreCase("true"))
				|| (isITAMAutoIntegrationUpdated.equalsIgnoreCase("true"))
				|| (isSLCMAutoIntegrationUpdated.equalsIgnoreCase("true"))) {

			isCommonAutoIntegrationSuccess = updateCommonAutoIntegration(params);
		}

		log.info("isCommonAutoIntegrationSuccess: "
				+ isCommonAutoIntegrationSuccess);
		log.info("END:: Update Auto Integration Settings");

		return isCommonAutoIntegrationSuccess;
	}

	/**
	 * Builds a new CasmLogicalRoleVo from the form and POSTs it to /role. Name and active status
	 * are always set; description and the mapped SDM, SLCM, ITAM and self-service ids are set only
	 * when non-empty. Non-numeric SDM or ITAM ids throw and the catch returns 0 before anything is
	 * posted.
	 */
	public int createRole(Properties params) {

		log.info("Reading the create_role_form");

		log.info("Create role form");
		String logicalRole = null;
		String description = null;
		String sdmRoleName = null;
		String slcmRoleName = null;
		String itamRoleName = null;
		String selfserviceRoleName = null;
		String statusRole = null;

		logicalRole = params.getProperty("casm_logical_role_name", "");
		description = params.getProperty("role_description", "");
		statusRole = params.getProperty("status_role", "");

		sdmRoleName = params.getProperty("sdm_role_name", "");
		slcmRoleName = params.getProperty("slcm_role_name", "");
		itamRoleName = params.getProperty("itam_role_name", "");
		selfserviceRoleName = params.getProperty("osop_role_name", "");

		log.info("logicalRole: " + logicalRole + ", description "
				+ description + ", statusRole "
				+ statusRole + ", sdmRoleName: " + sdmRoleName
				+ ", slcmRoleName: " + slcmRoleName + ", itamRoleName: "
				+ itamRoleName + ", selfserviceRoleName: " + selfserviceRoleName);

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";

		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Create Role request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);

		try {
			// responseString still holds the login response at this point, so this line writes the
			// session handle to the log.
			log.info("Create Role responseString:: " + responseString);

			ByteArrayOutputStream baos = null;
			JAXBContext jc = null;
			Marshaller m = null;

			CasmLogicalRoleVo casmRoleVo = new CasmLogicalRoleVo();
			casmRoleVo.setName(logicalRole);
			if (description != null && !description.equals(""))
				casmRoleVo.setDescription(description);

			casmRoleVo
					.setInactive(statusRole.equalsIgnoreCase("Active") ? 0 : 1);

			if (sdmRoleName != null && !sdmRoleName.equals(""))
				casmRoleVo.setSdmRoleId(Integer.valueOf(sdmRoleName));

			if (slcmRoleName != null && !slcmRoleName.equals(""))
				casmRoleVo.setSlcmRoleId(slcmRoleName);

			if (itamRoleName != null && !itamRoleName.equals(""))
				casmRoleVo.setItamRoleId(Integer.valueOf(itamRoleName));

			if (selfserviceRoleName != null && !selfserviceRoleName.equals(""))
				casmRoleVo.setOsopRoleId(selfserviceRoleName);

			jc = JAXBContext.newInstance(CasmLogicalRoleVo.class);
			m = jc.createMarshaller();

			baos = new ByteArrayOutputStream();
			m.marshal(casmRoleVo, baos);
			String createRolePayload = baos.toString();
			log.info(" createRolePayload:: " + createRolePayload);

			// Invoke REST to create Role
			responseString = restOp.postMethod("/role", createRolePayload,
					headerMap);

			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in create role, status code: " + statusCode);
			log.info("in create role from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("create Role request successful!");
				return 1;
			} else {
				log.info("create Role request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();

			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}

	}

	/**
	 * Builds a new ContactVo from the form and POSTs it to /contact. Unlike updateUser, the
	 * supervisor id comes from last_name, the role from logical_role_name, and there is no
	 * directory group step. Scalar fields are set even when empty; references are attached only
	 * when their id is non-empty.
	 */
	public int createUser(Properties params) {

		log.info("Reading the form_data_sd_row");
		String tenantId = null;
		String recordStatus = null;
		String firstName = null;
		String middleName = null;
		String lastName = null;
		String userid = null;
		String password = null;
		String email = null;
		String mobile = null;
		String telephone = null;
		String fax = null;
		String pager = null;
		String pagerEmail = null;
		String altCont = null;
		String alias = null;
		String notes = null;
		String supervisorId = null;
		String deptId = null;
		String costCenterId = null;
		String locationId = null;
		String adminOrgId = null;
		String funcOrgId = null;
		String roleId = null;
		String jobTitleId = null;
		String Comments = null;

		tenantId = params.getProperty("ca_tenant_name", "");
		recordStatus = params.getProperty("status", "");
		firstName = params.getProperty("firstName", "");
		middleName = params.getProperty("middleName", "");
		lastName = params.getProperty("lastName", "");
		userid = params.getProperty("cnt_userid", "");
		password = params.getProperty("password", "");
		email = params.getProperty("email", "");
		mobile = params.getProperty("mbl", "");
		telephone = params.getProperty("telephone", "");
		fax = params.getProperty("fax", "");
		pager = params.getProperty("pager", "");
		pagerEmail = params.getProperty("pageremail", "");
		altCont = params.getProperty("altCont", "");
		alias = params.getProperty("alias", "");
		notes = params.getProperty("notes", "");
		supervisorId = params.getProperty("last_name", "");
		deptId = params.getProperty("dept_name", "");
		costCenterId = params.getProperty("cst_cntr_name", "");
		locationId = params.getProperty("loc_name", "");
		adminOrgId = params.getProperty("admin_org_name", "");
		funcOrgId = params.getProperty("func_org_name", "");
		roleId = params.getProperty("logical_role_name", "");
		jobTitleId = params.getProperty("name", "");
		Comments = params.getProperty("notes", "");

		log.info("tenantId: " + tenantId + ", recordStatus "
				+ recordStatus + ", firstName: " + firstName
				+ ", middleName: " + middleName + ", lastName: " + lastName
				+ ", userid: " + userid
				+ ", email: " + email + ", mobile: " + mobile
				+ ", telephone: " + telephone + ", fax: " + fax + ", pager: "
				+ pager + ", pagerEmail: " + pagerEmail + ", altCont: "
				+ altCont + ", alias: " + alias + ", notes: " + notes
				+ ", supervisorId: " + supervisorId + ", deptId: " + deptId
				+ ", costCenterId: " + costCenterId + ", locationId: "
				+ locationId + ", adminOrgId: " + adminOrgId + ", funcOrgId: "
				+ funcOrgId + ", roleId: " + roleId + ", Comments:" + Comments
				+ ", jobTitleId: " + jobTitleId);

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String lookupPart = "";
		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("User onboard request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);

		try {
			// responseString still holds the login response at this point, so this line writes the
			// session handle to the log.
			log.info("Create responseString:: " + responseString);

			ByteArrayOutputStream baos = null;
			JAXBContext jc = null;
			Marshaller m = null;

			ContactVo contact = new ContactVo();

			contact.setInactive(recordStatus.equalsIgnoreCase("Active") ? 0 : 1);
			contact.setFirstName(firstName);
			contact.setMiddleName(middleName);
			contact.setLastName(lastName);
			contact.setUserId(userid);
			contact.setPassword(password);
			contact.setEmailAddress(email);
			contact.setMobilePhoneNumber(mobile);
			contact.setPrimaryPhoneNumber(telephone);
			contact.setFaxNumber(fax);
			contact.setPagerNumber(pager);
			contact.setPagerEmailAddress(pagerEmail);
			contact.setAlternatePhoneNumber(altCont);
			contact.setAlias(alias);

			if (tenantId != null && !tenantId.equals("")) {
				// checking for caf tenant

				CasmVo logicalTenant = new CasmVo();
				logicalTenant.setId(tenantId);
				contact.setLogicalTenant(logicalTenant);
			}

			if (locationId != null && !locationId.equals("")) {

				LocationVo location = new LocationVo();
				location.setId(locationId);
				contact.setLocation(location);
			}

			if (supervisorId != null && !supervisorId.equals("")) {
				ContactVo supervisor = new ContactVo();
				supervisor.setId(supervisorId);

				contact.setSupervisor(supervisor);
			}

			if (adminOrgId != null && !adminOrgId.equals("")) {
				OrganizationVo adminOrg = new OrganizationVo();
				adminOrg.setId(adminOrgId);

				contact.setAdminOrganization(adminOrg);
			}

			if (funcOrgId != null && !funcOrgId.equals("")) {
				OrganizationVo funcOrg = new OrganizationVo();
				funcOrg.setId(funcOrgId);

				contact.setOrganization(funcOrg);
			}

			if (roleId != null && !roleId.equals("")) {
				CasmLogicalRoleVo role = new CasmLogicalRoleVo();
				role.setId(roleId);

				contact.setLogicalRole(role);
			}

			if (jobTitleId != null && !jobTitleId.equals("")) {
				JobTitleVo title = new JobTitleVo();
				title.setId(jobTitleId);

				contact.setJobTitle(title);
			}

			if (deptId != null && !deptId.equals("")) {
				ResourceDepartmentVo dept = new ResourceDepartmentVo();
				dept.setId(deptId);

				contact.setDepartment(dept);
			}

			if (costCenterId != null && !costCenterId.equals("")) {
				ResourceCostCenterVo costCenter = new ResourceCostCenterVo();
				costCenter.setId(costCenterId);

				contact.setCostCenter(costCenter);
			}

			if (Comments != null && !Comments.equals("")) {
				contact.setComments(Comments);
			}

			jc = JAXBContext.newInstance(ContactVo.class);
			m = jc.createMarshaller();

			baos = new ByteArrayOutputStream();
			m.marshal(contact, baos);
			String createUserPayload = baos.toString();
			log.info(" createUserPayload prepared for user: " + userid);

			// Invoke REST to create User
			responseString = restOp.postMethod("/contact", createUserPayload,
					headerMap);

			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in create user, status code: " + statusCode);
			log.info("in create user from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("User onboard request successful!");
				return 1;
			} else {
				log.info("User onboard request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();

			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {

			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}

	}

	/**
	 * Sends two option records to PUT /options in one session: the multi_tenancy switch first,
	 * then max_tenant_depth. The objects are built before login. A failure on the first PUT
	 * returns 0 and the depth record is not sent; 1 is returned only when both PUTs give 200 or
	 * 201.
	 */
	public int updateMTOptions(Properties params) {
		log.info("Reading the form_data_sd_row");
		String mtEnabled = null; // Enabled or Disabled
		String maxTenantDepth = null; // depth value

		mtEnabled = params.getProperty("mtRadio", "");
		maxTenantDepth = params.getProperty("mt_depth_value", "");

		log.info("mtEnabled: " + mtEnabled + ", maxTenantDepth: "
				+ maxTenantDepth);

		ByteArrayOutputStream baos = null;
		ByteArrayOutputStream baos1 = null;
		JAXBContext jc = null;
		Marshaller m = null;

		OptionsVo mtOptions = new OptionsVo();
		OptionsVo mtDepthOptions = new OptionsVo();

		mtOptions.setSym("multi_tenancy");
		// mtRadio is compared case-insensitively: "Enabled" gives value on with status Installed,
		// "Disabled" gives off with Not Installed. Any other value leaves only the symbol set, and
		// that record is still sent.
		if (mtEnabled.equalsIgnoreCase("Enabled")) {
			mtOptions.setValue("on");
			mtOptions.setActionStatus("Installed");
		} else if (mtEnabled.equalsIgnoreCase("Disabled")) {
			mtOptions.setValue("off");
			mtOptions.setActionStatus("Not Installed");
		}

		// With an empty depth field, mtDepthOptions stays an empty OptionsVo, and it is still
		// marshalled and sent by the second PUT.
		if (!maxTenantDepth.equalsIgnoreCase("")) {
			mtDepthOptions.setSym("max_tenant_depth");
			mtDepthOptions.setValue(maxTenantDepth);
			mtDepthOptions.setActionStatus("Installed");
		}

		// Service stub set up area
		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";
		SimpleRestOperations restOp = new SimpleRestOperations(
				cafRestApiEndpoint);

		String token = getEEMToken();
		responseString = restOp.restAPILogin("/authenticate/login?token="
				+ token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();

		if (statusCode != 200) {
			log.info("MT options update request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);
		try {
			// Invoke REST for MT option
			jc = JAXBContext.newInstance(OptionsVo.class);
			m = jc.createMarshaller();

			baos = new ByteArrayOutputStream();
			m.marshal(mtOptions, baos);
			String multiTenancyPayload = baos.toString();

			responseString = restOp.putMethod("/options", multiTenancyPayload,
					headerMap);

			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in update MT options, status code ("
					+ statusCode + "), responseString ("
					+ responseString + ")");
			log.info("in update MT options from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("MT options update request successful!");
			} else {
				log.info("MT options update request failed!!!");
				return 0;
			}

			// Invoke REST for MT depth option
			baos1 = new ByteArrayOutputStream();
			m.marshal(mtDepthOptions, baos1);
			String tenantDepthPayload = baos1.toString();

			responseString = restOp.putMethod("/options", tenantDepthPayload,
					headerMap);

			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in update MT depth options, status code ("
					+ statusCode + "), responseString ("
					+ responseString + ")");
			log.info("in update MT depth options from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("MT depth option update request successful!");
				return 1;
			} else {
				log.info("MT depth option update request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {
			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}

	/**
	 * GETs /tenant/openspace with the caller's filter appended exactly as given; this method does
	 * not URL-encode it, so the caller must pass an already encoded value. The list returned by
	 * the server is left in responseString.
	 */
	public int getOpenSpaceTenants(String filter) {
		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		SimpleRestOperations restOp = new SimpleRestOperations(cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token=" + token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Get OpenSpace tenants request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);

		try {
			// Invoke REST to get all OpenSpace tenants
			responseString = restOp.getMethod("/tenant/openspace?filter=" + filter, "", headerMap);

			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in get openspace tenants, status code (" + statusCode + "), responseString (" + responseString + ")");
			log.info("in get openspace tenants from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("Get openspace tenants request successful!");
				return 1;
			} else {
				log.info("Get openspace tenants request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {
			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}

        /**
         * GETs /contact with the caller's filter appended without encoding and leaves the returned
         * body in responseString; the int result only reports whether the status was 200 or 201.
         */
        public int getUsers(String filter) {
		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		SimpleRestOperations restOp = new SimpleRestOperations(cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token=" + token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Get OpenSpace tenants request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);

		try {
			// Invoke REST to get the matching contacts
			responseString = restOp.getMethod("/contact?filter=" + filter, "", headerMap);

			statusCode = 0;
			statusCode = restOp.getStatusCode();
			log.info("in get openspace tenants, status code (" + statusCode + "), responseString (" + responseString + ")");
			log.info("in get openspace tenants from logger");
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("Get openspace tenants request successful!");
				return 1;
			} else {
				log.info("Get openspace tenants request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {
			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}


        /**
         * Asks the service to synchronise contacts: POSTs an empty body to /contact/sync, with the
         * value under logical_role_name sent as the defaultRoleId header next to sessionHandle.
         */
        public int syncContactMapping(Properties params) {
		log.info("Calling sync contacts web service");
		String defaultRole = params.getProperty("logical_role_name", "");

		HashMap<String, String> headerMap = new HashMap<String, String>();
		String sessionHandle = "";

		String payload = "";
		SimpleRestOperations restOp = new SimpleRestOperations(cafRestApiEndpoint);

		String token = getEEMToken();

		responseString = restOp.restAPILogin("/authenticate/login?token=" + token);
		int statusCode = 0;
		statusCode = restOp.getStatusCode();
		if (statusCode != 200) {
			log.info("Sync contact mapping request failed at login!!!");
			return 0;
		}
		sessionHandle = responseString;
		headerMap.put("sessionHandle", sessionHandle);
		headerMap.put("defaultRoleId", defaultRole);

		try {
			// Invoke REST to sync contacts
			responseString = restOp.postMethod("/contact/sync", "", headerMap);

			statusCode = 0;
			statusCode = restOp.getStatusCode();

			log.info("in sync contact mapping, status code: " + statusCode);
			if ((statusCode == 200) || (statusCode == 201)) {
				log.info("sync contact mapping request successful!");
				return 1;
			} else {
				log.info("sync contact mapping request failed!!!");
				return 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			responseString = e.getMessage();
			if (responseString != null && !responseString.equals("")) {
				return 0;
			} else {
				responseString = "Error connecting to Service Management Administration service.";
				return 0;
			}
		} finally {
			restOp.logoff("/authenticate/logout?handle=" + sessionHandle);
		}
	}

	/**
	 * Used by the combining methods to reset and build up the outcome text across several calls.
	 */
	public void setResponseString(String responseString) {
		this.responseString = responseString;
	}

	/**
	 * Turns a null field into "", so the concatenations in updateCommonConfiguration never insert
	 * the text "null".
	 */
	public String getResponseString() {
		if (responseString == null)
			return "";
		return responseString;
	}

	/**
	 * Creates a token through EiamAuthHelper.createEiamDefaultCertArtifact for the login URL. A
	 * SafeException is printed and logged, and null is returned; the callers in this class do not
	 * check for null before building the login request.
	 */
	public static String getEEMToken(){

		String token = null;

		try {

			token = EiamAuthHelper.createEiamDefaultCertArtifact();
			log.info("EEM Token created");

		} catch (SafeException safex) {

			safex.printStackTrace();
			log.info(safex.getMessage());
		}
		return token;
	}

}
