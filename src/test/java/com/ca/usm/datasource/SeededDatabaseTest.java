package com.ca.usm.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.usm.util.seeddata.SeedDataImporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

import org.h2.tools.RunScript;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds a fresh database in a temporary folder from the shipped schema and seed data and reads it
 * back through CommonDB.
 */
public class SeededDatabaseTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void createDatabase() throws Exception {
		String url = "jdbc:usmh2://localhost:" + new File(tmp.getRoot(), "usm").getAbsolutePath();
		Properties config = new Properties();
		config.load(new java.io.FileInputStream(new File(System.getProperty("usm.home"), "view/conf/config.properties")));
		config.setProperty("DBSource.url", url);
		File configFile = tmp.newFile("config.properties");
		try (OutputStream out = new FileOutputStream(configFile)) {
			config.store(out, null);
		}
		System.setProperty("DBSource.properties", configFile.getAbsolutePath());

		Class.forName("com.ca.usm.stubs.h2.H2Driver");
		try (Connection conn = DriverManager.getConnection(url, "usm", "usm");
				InputStreamReader schema = new InputStreamReader(
						SeededDatabaseTest.class.getResourceAsStream("/db/schema.sql"), "UTF-8")) {
			RunScript.execute(conn, schema);
		}
		String seed = new File("src/main/resources/db/seed").getAbsolutePath();
		assertTrue(SeedDataImporter.importSeeddata(seed, seed + "/seeddata.properties", false));
	}

	@Test
	public void readsSeedThroughCommonDB() throws Exception {
		CommonDB db = CommonDB.getDB();
		try {
			Iterator<IDataObject> rows = db.executeQuery(
					"select value from usm_configuration where group_name = ? and name = ?",
					Arrays.asList("userdefaults", "session.timeout"));
			assertTrue(rows.hasNext());
			assertEquals("1800", rows.next().getString("value", null));

			Iterator<IDataObject> roles = db.executeQuery(
					"select role_id from usm_contact_domain_role where user_id = ?", Arrays.asList("spadmin"));
			assertEquals("spadministrator", roles.next().getString("role_id", null));

			assertTrue(db.getNextObjectID("usm_request") > 10000);
		}
		finally {
			CommonDB.freeDB();
		}
	}

	@Test
	public void nextIdFailsWhileItsTableIsMissing() throws Exception {
		CommonDB db = CommonDB.getDB();
		db.executeUpdate("alter table usm_lastid rename to usm_lastid_moved");
		try {
			for (String table : new String[] { "usm_contact", "usm_request" }) {
				try {
					db.getNextObjectID(table);
					fail("an id was handed out for " + table);
				}
				catch (SQLException e) {
					// the missing table is reported
				}
			}
		}
		finally {
			db.executeUpdate("alter table usm_lastid_moved rename to usm_lastid");
			CommonDB.freeDB();
		}
	}
}
