package com.ca.usm.ix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.ix.security.SecurityExportUtil;
import com.ca.usm.system.WebTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Import/export (T1): ix exports the configuration and an offering folder and imports them back
 * over a changed row; the security export writes the sign-in server's policy script of the ACL tables.
 */
public class IxToolsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void database() throws Exception {
		WebTestSupport.createDatabase();
	}

	private static String timeout() throws Exception {
		IDataObject row = CommonDB.getDB().executeQuery(
				"select value from usm_configuration where group_name = 'userdefaults' and name = 'session.timeout'").next();
		CommonDB.freeDB();
		return row.getString("value", null);
	}

	private static void sql(String sql) throws Exception {
		CommonDB db = CommonDB.getDB();
		db.executeUpdate(sql);
		db.commit();
		CommonDB.freeDB();
	}

	@Test
	public void configurationExportThenImportGivesTheRowsBack() throws Exception {
		String name = "ixtest_" + System.nanoTime() + ".xml";
		File file = new File(WebTestSupport.usmHome(), "view/exports/" + name);
		String seeded = timeout();
		try {
			ix.main(new String[] { "export", "configuration", "-f", name });
			assertTrue(file.isFile());
			sql("update usm_configuration set value = '45' where name = 'session.timeout'");
			ix.main(new String[] { "import", "configuration", "-f", file.getPath() });
			assertEquals(seeded, timeout());
		} finally {
			file.delete();
		}
	}

	@Test
	public void serviceExportThenImportGivesTheOfferingBack() throws Exception {
		BillingManager.connect("");
		int root = ServiceOfferingHelper.createRootOffering("ServiceProvider").getOfferingID();
		sql("insert into usm_offering (offering_id, parent_id, path, tree_level, is_leaf, offering_name, status, domain,"
				+ " date_available, date_created, base_offering, top_base_offering) values (90001, " + root + ", '" + root
				+ "/90001/', 2, 1, 'Printer', 1, 'ServiceProvider', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, -1, -1)");
		File file = new File(WebTestSupport.usmHome(), "view/exports/ixservice_" + System.nanoTime() + ".xml");
		try {
			ix.main(new String[] { "export", "service", "-f", file.getName() });
			assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<![CDATA[Printer]]>"));
			sql("update usm_offering set offering_name = 'Renamed' where offering_id = 90001");
			ix.main(new String[] { "import", "service", "-f", file.getPath() });
			IDataObject row = CommonDB.getDB().executeQuery("select offering_name from usm_offering where offering_id = 90001").next();
			CommonDB.freeDB();
			assertEquals("Printer", row.getString("offering_name", null));
		} finally {
			file.delete();
		}
	}

	@Test
	public void securityExportWritesPoliciesOfTheAcls() throws Exception {
		sql("insert into usm_acl (acl_id, roles, create_permit, delete_permit, execute_permit, list_permit, mod_permit,"
				+ " modify_permit, read_permit) values ('r_catalog', 'spadministrator', '0', '0', '0', '1', '0', '0', '1')");
		sql("insert into usm_security (acl_id, object_type, object_id) values ('r_catalog', 'Offering', '1001')");
		String base = new File(tmp.getRoot(), "policies").getPath();
		SecurityExportUtil.main(new String[] { "-safexBaseName=" + base });
		String create = new String(Files.readAllBytes(new File(base + "_Create.xml").toPath()), "UTF-8");
		assertTrue(create, create.contains("<Policy folder=\"/default/Policies\" name=\"ACL_r_catalog\">"));
		assertTrue(create, create.contains("<Identity>ug:spadministrator</Identity>"));
		String policy = create.substring(create.indexOf("<AddOrModify>"));
		assertTrue(create, policy.contains("<Action>list</Action>") && !policy.contains("<Action>create</Action>"));
		assertTrue(create, create.contains("<Resource>Offering__1001</Resource>"));
		String destroy = new String(Files.readAllBytes(new File(base + "_Destroy.xml").toPath()), "UTF-8");
		assertTrue(destroy, destroy.contains("<Policy folder=\"/default/Policies\" name=\"ACL_r_catalog\"/>"));
	}
}
