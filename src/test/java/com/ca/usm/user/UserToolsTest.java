/*
 * Exercises user and access-control tools against the shared test database. SpAdminCreator must
 * leave one domain-role row for the new user. A user deactivated after being read must not come
 * back from an active-only lookup, and is reactivated afterwards. A policy stored through
 * SafePolicy is fetched, written out as two SQL scripts and checked for its derived rows. Then an
 * ACL row inserted into usm_acl is turned into create and destroy policy scripts.
 */
package com.ca.usm.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.eiam.SafeFilter;
import com.ca.eiam.SafePolicy;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.system.WebTestSupport;
import com.ca.usm.user.security.ConvertSecurityUtil_DB2EiamSafex;
import com.ca.usm.user.security.ConvertSecurityUtil_Eiam2DBSql;
import com.ca.usm.user.security.authentication.EiamAuthHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * User tools: SpAdminCreator makes a new user a service-provider administrator; the ACL
 * conversions turn sign-in policies into usm_acl and usm_security SQL, and the ACL tables into a
 * policy script. A deactivated user is not found by an active-only lookup.
 */
public class UserToolsTest {

	/**
	 * Holds the SQL scripts and policy XML the conversions write, and is removed after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void database() throws Exception {
		// The database is built once per JVM and shared with other classes, so tests that change
		// rows restore them or use names no other test uses.
		WebTestSupport.createDatabase();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void spAdminCreatorMakesAServiceProviderAdministrator() throws Exception {
		new SpAdminCreator().createSpAdmin("dave", "secret");
		assertEquals("{user_id=dave, domain=ServiceProvider, role_id=spadministrator}", CommonDB.getDB().executeQuery(
				"select user_id, domain, role_id from usm_contact_domain_role where user_id = 'dave'").next().toString());
		// Each getDB in these tests is paired with freeDB once its work is done.
		CommonDB.freeDB();
	}

	@Test
	public void activeLookupSkipsADeactivatedUserReadBefore() throws Exception {
		User user = ContactHelper.getUser("catuser");
		user.destroy();
		// Reads the user again after deactivation, so the active-only lookup that follows must
		// still answer null.
		ContactHelper.getUser("catuser");
		assertNull(ContactHelper.getActiveUser("catuser"));
		// Reactivates the seed user so later tests find it active.
		user.activate();
	}

	@Test
	public void aclsConvertBetweenPoliciesAndTables() throws Exception {
		SafePolicy policy = new SafePolicy();
		policy.setContext(EiamAuthHelper.getEiamDefaultSafeCtx());
		policy.setPath("/default/Policies/ACL_r_reports");
		policy.setDescription("read reports");
		policy.setResourceClassName("USM_Resource");
		policy.addAction("read");
		policy.addResource("Report__7");
		policy.addFilter(new SafeFilter(0, 0, "name:roles", 1, 1, "val:spadministrator", 0));
		policy.soInsert();
		Map<String, String> acls = new HashMap<String, String>();
		Map<String, Set<String>> security = new HashMap<String, Set<String>>();
		// The fetch is private, so it is called by reflection. It fills acls and security with
		// what it reads from the policy store.
		Method fetch = ConvertSecurityUtil_Eiam2DBSql.class.getDeclaredMethod("fetch_EiamAclPolicies", Map.class, Map.class);
		fetch.setAccessible(true);
		fetch.invoke(null, acls, security);
		ConvertSecurityUtil_Eiam2DBSql.createDBSQL(tmp.getRoot().getPath(), acls, security);
		String acl = read(new File(tmp.getRoot(), "add_usm_acl.sql"));
		// The ACL id comes from the policy path "ACL_r_reports" without its prefix, and the role
		// comes from the filter value "val:spadministrator".
		assertTrue(acl, acl.contains("values ('r_reports','',0,0,0,1,0,0,0,0,'read reports','spadministrator')"));
		String sec = read(new File(tmp.getRoot(), "add_usm_security.sql"));
		// The resource "Report__7" is split on its double underscore into id "7" and type
		// "Report", and tied to ACL r_reports.
		assertTrue(sec, sec.contains("values('7','Report',0,'r_reports')"));

		CommonDB db = CommonDB.getDB();
		db.executeUpdate("insert into usm_acl (acl_id, roles, create_permit, delete_permit, execute_permit, list_permit,"
				+ " mod_permit, modify_permit, read_permit) values ('w_forms', 'spadministrator', '1', '0', '0', '0', '0', '1', '1')");
		db.commit();
		CommonDB.freeDB();
		String base = new File(tmp.getRoot(), "policies").getPath();
		new ConvertSecurityUtil_DB2EiamSafex().createSafexXML(base);
		String create = read(new File(base + "_Create.xml"));
		// (?s) lets . cross line ends. The pattern requires the create, modify and read actions in
		// that order, matching the three permits set to 1 in the insert.
		assertTrue(create, create.matches("(?s).*name=\"ACL_w_forms\">.*<Action>create</Action>.*<Action>modify</Action>"
				+ ".*<Action>read</Action>.*val=\"val:spadministrator\".*"));
		assertTrue(read(new File(base + "_Destroy.xml")).contains("ACL_w_forms"));
	}
}
