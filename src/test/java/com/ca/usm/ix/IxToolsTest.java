/*
 * Drives the ix command-line entry point with export and import arguments against a test database
 * created once for the class, then reads the files and rows it leaves behind. Most tests export to
 * a file under the USM home's view/exports folder with a nanoTime-based name, change or delete
 * rows through a commit-and-free helper, import the file back and query the database to compare.
 * Finally blocks delete the export file and any rows the test inserted. The last test runs the
 * security export utility instead and inspects the Create and Destroy scripts it writes into a
 * class-wide temporary folder.
 */
package com.ca.usm.ix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.ix.security.SecurityExportUtil;
import com.ca.usm.system.WebTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Import/export: ix exports the configuration and the seeded offerings and imports them back
 * over changed rows; the security export writes the sign-in server's policy script of the ACL tables.
 */
public class IxToolsTest {

	/**
	 * Shared by every test and removed after the class; only the security test writes into it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One database serves all tests, so a row one test changes and does not restore is still there
	 * for the tests after it.
	 */
	@BeforeClass
	public static void database() throws Exception {
		WebTestSupport.createDatabase();
	}

	/**
	 * Takes the first row for the userdefaults session.timeout setting and gives its value, with
	 * null as the fallback; the connection is freed before the value is read.
	 */
	private static String timeout() throws Exception {
		IDataObject row = CommonDB.getDB().executeQuery(
				"select value from usm_configuration where group_name = 'userdefaults' and name = 'session.timeout'").next();
		CommonDB.freeDB();
		return row.getString("value", null);
	}

	/**
	 * Commits each statement on its own before freeing the connection, so the change is in place
	 * before ix runs.
	 */
	private static void sql(String sql) throws Exception {
		CommonDB db = CommonDB.getDB();
		db.executeUpdate(sql);
		db.commit();
		CommonDB.freeDB();
	}

	@Test
	public void configurationExportThenImportGivesTheRowsBack() throws Exception {
		// Export takes only the file name and is expected to write it into view/exports of the USM
		// home; import below is given the full path instead.
		String name = "ixtest_" + System.nanoTime() + ".xml";
		File file = new File(WebTestSupport.usmHome(), "view/exports/" + name);
		// Captured before export so the import can be checked against the seeded value rather than
		// a hard-coded one.
		String seeded = timeout();
		try {
			ix.main(new String[] { "export", "configuration", "-f", name });
			assertTrue(file.isFile());
			// Matches session.timeout in every group, not only userdefaults.
			sql("update usm_configuration set value = '45' where name = 'session.timeout'");
			ix.main(new String[] { "import", "configuration", "-f", file.getPath() });
			assertEquals(seeded, timeout());
			// The cmdb password row must read usm after the import as well.
			IDataObject cmdb = CommonDB.getDB().executeQuery(
					"select value from usm_configuration where group_name = 'cmdb' and name = 'password'").next();
			CommonDB.freeDB();
			assertEquals("usm", cmdb.getString("value", null));
		} finally {
			file.delete();
		}
	}

	/** The seeded offerings: every rate item is written (the reservation row with its form and folder) and read back. */
	@Test
	public void serviceExportThenImportGivesTheOfferingsBack() throws Exception {
		BillingManager.connect("");
		File file = new File(WebTestSupport.usmHome(), "view/exports/ixservice_" + System.nanoTime() + ".xml");
		try {
			// The -include_forms flag makes the export carry the form and folder rows alongside
			// the offerings.
			ix.main(new String[] { "export", "service", "-f", file.getName(), "-include_forms" });
			String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			// Counts occurrences by splitting: text "a<rate_item>b<rate_item>c" splits into 3
			// pieces, so 2 items; 7 rate items give 8 pieces.
			assertEquals(7, xml.split("<rate_item>").length - 1);
			assertTrue(xml, xml.contains("<name><![CDATA[Forms]]></name>") && xml.contains("<name><![CDATA[Reservation]]></name>"));
			// Offering 15001 and rate item 20003 are both changed so the import has two different
			// tables to restore.
			sql("update usm_offering set description = 'Changed' where offering_id = 15001");
			sql("update usm_rate_definition set item_text = 'Changed' where item_id = 20003");
			ix.main(new String[] { "import", "service", "-f", file.getPath() });
			// The two filters form a cross join that yields a single row carrying both restored
			// columns.
			IDataObject row = CommonDB.getDB().executeQuery("select o.description, r.item_text from usm_offering o,"
					+ " usm_rate_definition r where o.offering_id = 15001 and r.item_id = 20003").next();
			String formPath = CommonDB.getDB().executeQuery("select form_entity_path from usm_form_entities"
					+ " where form_entity_id = 15001").next().getString("form_entity_path", null);
			CommonDB.freeDB();
			assertEquals("/1/", formPath);
			// Only the start is checked, since the seeded description runs on past this prefix.
			assertTrue(row.getString("description", null).startsWith("Requests for this service"));
			assertEquals("CPU hours", row.getString("item_text", null));
		} finally {
			file.delete();
		}
	}

	/** A form and its component without a tenant are imported under the service provider. */
	@Test
	public void formImportWithoutTenantFallsBackToServiceProvider() throws Exception {
		// Shared column list for the folder row and its child row below.
		String cols = "insert into usm_form_entities (form_entity_id, form_entity_name, form_entity_type, form_entity_parent_id,"
				+ " form_entity_path, form_entity_position, tenant_id, system_comp_id, created_by, last_mod_by, created_date,"
				+ " last_mod_date) values ";
		// A type 2 entity under parent 1 at path /1/, given its own name so the export can pick it
		// out by name.
		sql(cols + "(90010, 'Tenantless', 2, 1, '/1/', 30, 'ServiceProvider', null, 'spadmin', 'spadmin', '2024-01-01 00:00:00', '2024-01-01 00:00:00')");
		// Child of 90010; its path is the parent's path followed by the parent's id.
		sql(cols + "(90011, 'Notes', 5, 90010, '/1/90010/', 0, 'ServiceProvider', 3, 'spadmin', 'spadmin', '2024-01-01 00:00:00', '2024-01-01 00:00:00')");
		File file = new File(WebTestSupport.usmHome(), "view/exports/ixform_" + System.nanoTime() + ".xml");
		try {
			ix.main(new String[] { "export", "form", "-f", file.getName(), "-form", "Tenantless", "-format", "XML" });
			String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			// Removing the tenant element forces the importer to choose a tenant on its own, which
			// the assertion expects to be ServiceProvider.
			Files.write(file.toPath(), xml.replace("<tenant><![CDATA[ServiceProvider]]></tenant>", "").getBytes("UTF-8"));
			// Renamed so that a restored name proves the import overwrote the existing row.
			sql("update usm_form_entities set form_entity_name = 'Changed' where form_entity_id = 90010");
			ix.main(new String[] { "import", "form", "-f", file.getPath() });
			IDataObject row = CommonDB.getDB().executeQuery(
					"select form_entity_name, tenant_id from usm_form_entities where form_entity_id = 90010").next();
			CommonDB.freeDB();
			assertEquals("Tenantless", row.getString("form_entity_name", null));
			assertEquals("ServiceProvider", row.getString("tenant_id", null));
		} finally {
			file.delete();
			sql("delete from usm_form_entities where form_entity_id in (90010, 90011)");
		}
	}

	/** A CAWF form without a name is run through the stylesheet and named after its file, without the folders. */
	@Test
	public void cawfFormImportIsTransformedAndNamedAfterItsFile() throws Exception {
		String cols = "insert into usm_form_entities (form_entity_id, form_entity_name, form_entity_type, form_entity_parent_id,"
				+ " form_entity_path, form_entity_position, tenant_id, system_comp_id, created_by, last_mod_by, created_date,"
				+ " last_mod_date) values ";
		sql(cols + "(90020, 'Cawf', 2, 1, '/1/', 31, 'ServiceProvider', null, 'spadmin', 'spadmin', '2024-01-01 00:00:00', '2024-01-01 00:00:00')");
		// Without the .xml extension; this is the name the import is expected to give the form.
		String name = "ixcawf_" + System.nanoTime();
		File file = new File(WebTestSupport.usmHome(), "view/exports/" + name + ".xml");
		File xsl = new File(WebTestSupport.usmHome(), "scripts/ixTransformer/ReadyForm.xsl");
		// The importer is expected to write the transformed form here; the test only checks that
		// it is not empty.
		File out = new File(WebTestSupport.usmHome(), "GXTFormImport.xml");
		try {
			ix.main(new String[] { "export", "form", "-f", file.getName(), "-form", "Cawf", "-format", "XML" });
			String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			// Blanking the name makes the importer fall back to the file name.
			Files.write(file.toPath(), xml.replace("<name><![CDATA[Cawf]]></name>", "<name><![CDATA[]]></name>").getBytes("UTF-8"));
			xsl.getParentFile().mkdirs();
			// An identity stylesheet that copies every node and attribute, so the transform leaves
			// the content unchanged and only the naming is tested.
			Files.write(xsl.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
					+ "<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/></xsl:copy>"
					+ "</xsl:template></xsl:stylesheet>").getBytes("UTF-8"));
			ix.main(new String[] { "import", "form", "-f", file.getPath(), "-cawf" });
			assertTrue(out.length() > 0);
			IDataObject row = CommonDB.getDB().executeQuery(
					"select form_entity_name from usm_form_entities where form_entity_id = 90020").next();
			CommonDB.freeDB();
			assertEquals(name, row.getString("form_entity_name", null));
		} finally {
			file.delete();
			xsl.delete();
			// Removes the ixTransformer folder only if it is empty, since a directory with files
			// in it is not deleted.
			xsl.getParentFile().delete();
			out.delete();
			sql("delete from usm_form_entities where form_entity_id = 90020");
		}
	}

	/** A transaction without an offering is written whole, and the next one after it. */
	@Test
	public void transactionExportWritesTransactionsWithoutOffering() throws Exception {
		// Two transactions on account 20001 with no offering column set.
		sql("insert into usm_transaction (account_no, id, type, description) values ('20001', 90001, 1, 'First')");
		sql("insert into usm_transaction (account_no, id, type, description) values ('20001', 90002, 1, 'Second')");
		File file = new File(WebTestSupport.usmHome(), "view/exports/ixtxn_" + System.nanoTime() + ".xml");
		try {
			ix.main(new String[] { "export", "transaction", "-f", file.getName() });
			String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			// Exactly two closing tags are expected, so no other exported transaction may exist in
			// the database when this runs.
			assertEquals(xml, 2, xml.split("</transaction>").length - 1);
		} finally {
			file.delete();
			sql("delete from usm_transaction where id in (90001, 90002)");
		}
	}

	/** The subscription details read back name the rate plan they were written with. */
	@Test
	public void subscriptionDetailExportThenImportKeepsTheRatePlan() throws Exception {
		File file = new File(WebTestSupport.usmHome(), "view/exports/ixsubscription_" + System.nanoTime() + ".xml");
		try {
			ix.main(new String[] { "export", "subscription_detail", "-f", file.getName() });
			// Every detail row is removed, so any row found afterwards comes from the import.
			sql("delete from usm_subscription_detail");
			ix.main(new String[] { "import", "subscription_detail", "-f", file.getPath() });
			IDataObject row = CommonDB.getDB().executeQuery(
					"select rate_plan_id from usm_subscription_detail where offering_id = 15002").next();
			CommonDB.freeDB();
			// The -1 fallback makes a missing rate plan fail the comparison instead of matching.
			assertEquals(15002, row.getInteger("rate_plan_id", -1));
		} finally {
			file.delete();
		}
	}

	@Test
	public void securityExportWritesPoliciesOfTheAcls() throws Exception {
		// r_catalog permits only list and read; a security row below ties it to Offering 1001,
		// while n_catalog gets no security row.
		sql("insert into usm_acl (acl_id, roles, create_permit, delete_permit, execute_permit, list_permit, mod_permit,"
				+ " modify_permit, read_permit) values ('r_catalog', 'spadministrator', '0', '0', '0', '1', '0', '0', '1')");
		sql("insert into usm_security (acl_id, object_type, object_id) values ('r_catalog', 'Offering', '1001')");
		sql("insert into usm_acl (acl_id, roles, create_permit, delete_permit, execute_permit, list_permit, mod_permit,"
				+ " modify_permit, read_permit) values ('n_catalog', 'spadministrator', '0', '0', '0', '1', '0', '0', '1')");
		String base = new File(tmp.getRoot(), "policies").getPath();
		// The utility writes base_Create.xml and base_Destroy.xml next to the given base name.
		SecurityExportUtil.main(new String[] { "-safexBaseName=" + base });
		String create = new String(Files.readAllBytes(new File(base + "_Create.xml").toPath()), "UTF-8");
		assertTrue(create, create.contains("<Policy folder=\"/default/Policies\" name=\"ACL_r_catalog\">"));
		assertTrue(create, create.contains("<Identity>ug:spadministrator</Identity>"));
		// Action checks start at AddOrModify so that only the policy section is searched.
		String policy = create.substring(create.indexOf("<AddOrModify>"));
		assertTrue(create, policy.contains("<Action>list</Action>") && !policy.contains("<Action>create</Action>"));
		assertTrue(create, create.contains("<Resource>Offering__1001</Resource>"));
		// Narrowed to the n_catalog policy up to its first closing tag, so the ExplicitDeny check
		// cannot match another policy.
		String grant = create.substring(create.indexOf("name=\"ACL_n_catalog\">"));
		assertTrue(create, grant.substring(0, grant.indexOf("</Policy>")).contains("<ExplicitDeny>False</ExplicitDeny>"));
		String destroy = new String(Files.readAllBytes(new File(base + "_Destroy.xml").toPath()), "UTF-8");
		// The Destroy script names the policy in an empty element, without its body.
		assertTrue(destroy, destroy.contains("<Policy folder=\"/default/Policies\" name=\"ACL_r_catalog\"/>"));
	}
}
