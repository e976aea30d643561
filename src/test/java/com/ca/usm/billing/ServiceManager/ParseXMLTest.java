package com.ca.usm.billing.ServiceManager;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseXMLTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void readsMandatoryFieldsAndDefaultValuesOfAForm() throws Exception {
		File forms = new File(home.getRoot(), "filestore" + File.separator + "forms");
		forms.mkdirs();
		String form = "<document>"
				+ "<xf:input id=\"host\" required=\"true()\" default=\"$user.userid\"><xf:label>Host name</xf:label></xf:input>"
				+ "<group><radiogroup id=\"size\" label=\"Size\" default=\"1\">"
				+ "<item value=\"1\" label=\"Small\"/><item value=\"2\" label=\"Large\"/></radiogroup></group>"
				+ "<xf:textarea id=\"notes\" required=\"false\"/>"
				+ "</document>";
		Files.write(new File(forms, "server.xml").toPath(), form.getBytes(StandardCharsets.UTF_8));

		String oldHome = System.getProperty("usm.home");
		String oldSetup = System.getProperty("setup.utility.active");
		System.setProperty("usm.home", home.getRoot().getPath());
		// setup mode keeps the file store root at usm.home/filestore without a database
		System.setProperty("setup.utility.active", "true");
		try {
			ParseXML parse = new ParseXML();
			parse.setFileLocation("server.xml");
			Properties mandatory = parse.getMandatoryfields("server.xml");
			Properties defaults = parse.getDefaultValues("server.xml");

			assertEquals(1, mandatory.size());
			assertEquals("Host name", mandatory.getProperty("host"));
			assertEquals(2, defaults.size());
			assertEquals("$user.userid", defaults.getProperty("host"));
			assertEquals("1", defaults.getProperty("size"));
			assertEquals("Large", parse.getWFRadioChkboxLabel("size", "2"));
		} finally {
			restore("usm.home", oldHome);
			restore("setup.utility.active", oldSetup);
		}
	}

	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}
}
