package com.ca.usm.contentpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.contentpack.views.ContentPackImport;
import com.ca.usm.system.WebTestSupport;
import com.ca.usm.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Content packs (R11): the sample pack of the test data imports, its offering image lands in the
 * file store; a file that is no content pack is refused.
 */
public class ContentPackImportTest {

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

			imp = new ContentPackImport();
			content = (List<?>) imp.startImport("no zip".getBytes("UTF-8"), "true", "ServiceProvider");
			assertTrue(imp.getExitCode() != 0);
		} finally {
			image.delete();
		}
	}
}
