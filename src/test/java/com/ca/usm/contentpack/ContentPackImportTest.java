package com.ca.usm.contentpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.contentpack.views.ContentPackImport;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.system.WebTestSupport;
import com.ca.usm.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Content packs: the sample pack of the test data imports its offering image into the file
 * store and its event type, rule and action through ix; the pack's objects are disabled with it and
 * removed when it is uninstalled; a file that is no content pack is refused.
 */
public class ContentPackImportTest {

	private static String ruleStatus(CommonDB db) throws Exception {
		Iterator<?> rows = db.executeQuery("select status from usm_rule where display_name = ?", Arrays.asList("Backup done"));
		db.commit();
		return rows.hasNext() ? ((IDataObject) rows.next()).getString("status", "") : "none";
	}

	@Test
	public void packImportsAndNonPackIsRefused() throws Exception {
		WebTestSupport.createDatabase();
		File image = new File(Util.getFileStoreRootPath() + "images/offerings/sample.png");
		try {
			ContentPackImport imp = new ContentPackImport();
			List<?> content = (List<?>) imp.startImport(Files.readAllBytes(Paths.get("src/test/resources/contentpack/sample-pack.zip")),
					"true", "ServiceProvider");
			Map<?, ?> info = (Map<?, ?>) content.get(content.size() - 1);
			assertEquals(0, info.get("result"));
			assertEquals("sample-pack", info.get("cpid"));
			assertTrue(image.exists());

			CommonDB db = CommonDB.getDB();
			BillingDB bdb = BillingDB.getBillingDB();
			ContentPackManager packs = new ContentPackManager();
			assertEquals(3, packs.getContentPackContent(db, "sample-pack", "ServiceProvider").size());
			assertEquals("1", ruleStatus(db));
			assertTrue(packs.enableContentPack(db, bdb, null, "ServiceProvider", "sample-pack", false));
			db.commit();
			assertEquals("0", ruleStatus(db));
			assertTrue(packs.uninstallContentPack(db, bdb, null, "ServiceProvider", "sample-pack"));
			db.commit();
			assertEquals("none", ruleStatus(db));

			imp = new ContentPackImport();
			content = (List<?>) imp.startImport("no zip".getBytes("UTF-8"), "true", "ServiceProvider");
			assertTrue(imp.getExitCode() != 0);
		} finally {
			image.delete();
		}
	}
}
