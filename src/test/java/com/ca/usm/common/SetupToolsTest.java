/*
 * Runs set-up helpers against a fresh test database: registering a fulfillment install, creating
 * the service provider's root offering, and loading a process file from a temporary folder into
 * the tools configuration. Results are read back as the string form of the first row, a map such
 * as {install_count=2}.
 */
package com.ca.usm.common;

import static org.junit.Assert.assertEquals;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.system.WebTestSupport;
import com.ca.usm.workflow.util.ITPAMLoadHelper;

import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Set-up tools: Install registers a product installation and RootOfferingCreator's helper makes
 * a business unit's root folder; ITPAMLoadHelper loads process files into the process
 * automation server of a named configuration.
 */
public class SetupToolsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void database() throws Exception {
		WebTestSupport.createDatabase();
	}

	/**
	 * Returns the first row's toString and then frees the DB handle.
	 */
	private static String value(String sql) throws Exception {
		String v = CommonDB.getDB().executeQuery(sql).next().toString();
		CommonDB.freeDB();
		return v;
	}

	@Test
	public void installRegistersAndRootOfferingIsCreated() throws Exception {
		// The registration row is expected to show an install count of 2 after this call.
		Install.createInstall("localhost", 8080, Install.PC_FULFILLMENT, "is_installed", "1", 0, "7", "12.0");
		assertEquals("{install_count=2}", value("select install_count from ca_application_registration where product_code = '"
				+ Install.PRODUCT_CODE_FULFILLMENT + "'"));

		// Billing is connected before the root offering is created.
		BillingManager.connect("");
		ServiceOfferingHelper.createRootOffering("ServiceProvider");
		// The root offering takes the business unit's name, has parent -1 and status 1.
		assertEquals("{offering_name=ServiceProvider, parent_id=-1, status=1}", value(
				"select offering_name, parent_id, status from usm_offering where domain = 'ServiceProvider' and offering_id > 0 and parent_id = -1"));
	}

	@Test
	public void processFilesLoadIntoTheNamedConfiguration() throws Exception {
		// A single minimal process definition is written to the temporary folder and closed before
		// loading.
		try (FileWriter w = new FileWriter(tmp.newFile("approval.xml"))) {
			w.write("<?xml version=\"1.0\"?><process name=\"Approval\"/>");
		}
		// Loads every file in the folder, passing true and false, into the configuration named
		// tools; the helper answers success.
		assertEquals("success", new ITPAMLoadHelper().loadProcesses(tmp.getRoot().getPath(), true, false, "tools"));
	}
}
