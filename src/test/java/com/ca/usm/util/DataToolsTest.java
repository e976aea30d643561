/*
 * Exercises the database export and import tools against the shared test database. sqlUtil writes
 * a select's rows to the file in its static field, and fails when that file's folder is missing.
 * ExportToSql writes insert statements for the tables listed in export.properties.
 * SeedDataExporter writes a table to XML plus a localisation file in the working directory, and
 * SeedDataImporter loads them back, keeping a multi-line description whole and a backslash
 * replacement exactly as given. Tests that change seed rows restore or delete them in finally
 * blocks.
 */
package com.ca.usm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.system.WebTestSupport;
import com.ca.usm.util.seeddata.SeedDataExporter;
import com.ca.usm.util.seeddata.SeedDataImporter;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Database tools: sqlUtil runs a select into its result file and ExportToSql writes insert
 * statements of the configured tables; a table exported as seed data is loaded back by the
 * seed importer.
 */
public class DataToolsTest {

	/**
	 * Holds the result file, the export configuration and output, and the hand-written seed
	 * folder.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void database() throws Exception {
		WebTestSupport.createDatabase();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void sqlUtilSelectsAndExportToSqlWritesInserts() throws Exception {
		// m_fileName is static, so each test sets it before calling executeSelect.
		sqlUtil.m_fileName = new File(tmp.getRoot(), "result.txt").getPath();
		assertEquals(sqlUtil.RC_SUCCESS, sqlUtil.executeSelect(CommonDB.getDB(),
				"select role_id, domain from usm_role where role_id = 'spadministrator'", true));
		CommonDB.freeDB();
		// The row is written as its columns joined by "|", with no header line and no line end.
		assertEquals("spadministrator|ServiceProvider", read(new File(sqlUtil.m_fileName)));

		try (FileWriter w = new FileWriter(new File(tmp.getRoot(), "export.properties"))) {
			// Backslashes are turned into slashes because Properties.load reads a backslash as an
			// escape and would remove it from a Windows path.
			w.write("export.filepath=" + tmp.getRoot().getPath().replace('\\', '/') + "\nexport.filename=out.sql\n"
					+ "export.table.count=1\nexport.table.1=usm_role\n");
		}
		// ExportToSql is pointed at the folder holding export.properties, and out.sql is read from
		// the same folder.
		System.setProperty("prop.fullpath", tmp.getRoot().getPath());
		ExportToSql.main(new String[0]);
		String sql = read(new File(tmp.getRoot(), "out.sql"));
		assertTrue(sql, sql.matches("(?s).*insert into usm_role \\(.*role_id.*\\) values\\( .*'spadministrator'.*\\);.*commit;.*"));
	}

	@Test
	public void sqlUtilFailsWhenResultFileCannotBeWritten() throws Exception {
		// The subfolder "missing" is never created, so the result file cannot be opened and
		// RC_FAILED is expected.
		sqlUtil.m_fileName = new File(tmp.getRoot(), "missing/result.txt").getPath();
		assertEquals(sqlUtil.RC_FAILED, sqlUtil.executeSelect(CommonDB.getDB(),
				"select role_id from usm_role where role_id = 'spadministrator'", true));
		CommonDB.freeDB();
	}

	@Test
	public void exportedSeedDataLoadsBack() throws Exception {
		// The exporter writes into the working directory, so both files are deleted in finally
		// whatever the outcome.
		File xml = new File("usm_role.xml");
		File l10n = new File("seeddata_" + SeedDataImporter.DEFAULT_LOCALE + ".properties");
		try {
			// Exports usm_role keyed by role_id, with description moved into the localisation
			// file.
			SeedDataExporter.main(new String[] { "-t", "usm_role", "-k", "role_id", "-e", "description" });
			CommonDB db = CommonDB.getDB();
			db.executeUpdate("delete from usm_role");
			db.commit();
			// The table is emptied first, so the description checked next can only come from the
			// import.
			assertFalse(db.executeQuery("select role_id from usm_role").hasNext());
			CommonDB.freeDB();
			assertTrue(SeedDataImporter.importSeeddata(xml.getPath(), l10n.getPath(), false));
			assertEquals("Service provider administrator", CommonDB.getDB().executeQuery(
					"select description from usm_role where role_id = 'spadministrator'").next().getString("description", null));
			CommonDB.freeDB();
		} finally {
			xml.delete();
			l10n.delete();
		}
	}

	@Test
	public void exportedMultiLineDescriptionLoadsBackWhole() throws Exception {
		File xml = new File("usm_role.xml");
		File l10n = new File("seeddata_" + SeedDataImporter.DEFAULT_LOCALE + ".properties");
		CommonDB db = CommonDB.getDB();
		String description = db.executeQuery("select description from usm_role where role_id = 'guest'").next()
				.getString("description", null);
		try {
			// A value with a line break checks that export and import keep both lines as one
			// value.
			db.executeUpdate("update usm_role set description = ? where role_id = 'guest'", "First line\nsecond line");
			db.commit();
			CommonDB.freeDB();
			SeedDataExporter.main(new String[] { "-t", "usm_role", "-k", "role_id", "-e", "description" });
			assertTrue(SeedDataImporter.importSeeddata(xml.getPath(), l10n.getPath(), false));
			assertEquals("First line\nsecond line", CommonDB.getDB().executeQuery(
					"select description from usm_role where role_id = 'guest'").next().getString("description", null));
		} finally {
			// Restores the seed description read at the start, so other tests see the original
			// row.
			db = CommonDB.getDB();
			db.executeUpdate("update usm_role set description = ? where role_id = 'guest'", description);
			db.commit();
			CommonDB.freeDB();
			xml.delete();
			l10n.delete();
		}
	}

	@Test
	public void seedReplacementWithBackslashesIsTakenAsIs() throws Exception {
		File seed = tmp.newFolder("seed");
		File xml = new File(seed, "usm_role.xml");
		File props = new File(seed, "replacements.properties");
		try (FileWriter w = new FileWriter(xml)) {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<seedData tableName=\"usm_role\">\n"
					+ "  <keys><col name=\"role_id\"/></keys>\n  <rows>\n    <row><col name=\"role_id\">pathrole</col>"
					+ "<col name=\"domain\">ServiceProvider</col><col name=\"access_depth\">0</col>"
					+ "<col name=\"description\">__INSTALL_DIR__</col></row>\n  </rows>\n</seedData>\n");
		}
		try (FileWriter w = new FileWriter(props)) {
			w.write("__INSTALL_DIR__=C:\\\\usm\\\\data\n");
		}
		try {
			assertTrue(SeedDataImporter.importSeeddata(xml.getPath(), props.getPath(), false));
			assertEquals("C:\\usm\\data", CommonDB.getDB().executeQuery(
					"select description from usm_role where role_id = 'pathrole'").next().getString("description", null));
		} finally {
			CommonDB db = CommonDB.getDB();
			// Deletes the added role so the shared database keeps only seed rows.
			db.executeUpdate("delete from usm_role where role_id = 'pathrole'");
			db.commit();
			CommonDB.freeDB();
		}
	}
}
