/*
 * Sends invoices through the plugins that AccountManager.newInvoiceMethod returns by name. The
 * class setup connects billing to a fresh database and starts a GreenMail SMTP server on a free
 * local port. It then points the mail port, the email and fax invoice folders, the recipient and
 * the attachment type at that server and a temporary folder through usm_configuration.
 * BillingConfig.clearCaches follows each batch of such updates so the next read sees them. The
 * server is shared by all tests and stopped once after them, so received mail accumulates until a
 * test purges it.
 */
package com.ca.usm.billing.AccountManager;

import static com.ca.usm.billing.BillingTestData.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingTestData;
import com.ca.usm.billing.StatementEngine.Statement;
import com.ca.usm.util.Util;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Invoices sent through the invoice-method plugins: e-mail to a served SMTP server, fax to a file. */
public class InvoiceMethodTest {

	/**
	 * One SMTP server for the whole class, started in setUp and stopped in tearDown.
	 */
	private static GreenMail smtp;
	private static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		BillingTestData.connect();
		int port;
		// Binding port 0 makes the system pick a free port; the socket is closed again so that
		// GreenMail can bind that same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		dir = Files.createTempDirectory("invoices").toFile();
		update("update usm_configuration set value = ? where group_name = 'mailserver' and name = 'port_no'", String.valueOf(port));
		// Email and fax invoices are both written under the one temporary folder.
		update("update usm_configuration set value = ? where name in ('invoice_loc_email', 'invoice_loc_fax')", dir.getAbsolutePath());
		update("update usm_configuration set value = ? where name = 'invoice_generation_email_to'", "acme@localhost");
		update("update usm_configuration set value = 'attachment' where name = 'invoice_generation_email_attachment_type'");
		// Without this the configuration values cached before the updates would still be used.
		BillingConfig.clearCaches();
	}

	@AfterClass
	public static void tearDown() {
		smtp.stop();
	}

	/**
	 * Only the label is set. The Email test expects it in the attachment name as
	 * acme-web_10001.XML: the colon becomes an underscore and the format is appended.
	 */
	private static Statement statement() {
		Statement statement = new Statement();
		statement.setStatementLabel("acme-web:10001");
		return statement;
	}

	@Test
	public void emailSendsTheInvoiceAsAttachment() throws Exception {
		BillingDB db = BillingManager.getBillingDB();
		BillingAccount ba = BillingAccount.queryBillingAccountByNo(db, "20001");
		// Ends the read transaction on the billing connection before the plugin sends.
		db.commit();
		AccountManager.newInvoiceMethod("Email").sendInvoice(ba, statement(), "<invoice>45.00</invoice>", "XML");
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("acme@localhost", mails[0].getAllRecipients()[0].toString());
		// Part 1 is the second part of the multipart message, and its file name ends with the
		// label-derived name.
		assertTrue(((MimeMultipart) mails[0].getContent()).getBodyPart(1).getFileName().endsWith("acme-web_10001.XML"));
	}

	@Test
	public void emailWithHeaderLogoKeepsTheAttachment() throws Exception {
		// The body holds an img whose URL path after /usm/FileStore/ matches the file written
		// below under the file store root.
		update("update usm_configuration set value = ? where name = 'invoice_generation_email_body_message'",
				"Your invoice <img src=\"http://localhost/usm/FileStore/themes/common/images/logo/header_logo.png\"/> is attached.");
		BillingConfig.clearCaches();
		// Creates a three-byte file at that path, making its parent folders first.
		File logo = new File(Util.getFileStoreRootPath() + "themes/common/images/logo/header_logo.png");
		logo.getParentFile().mkdirs();
		Files.write(logo.toPath(), new byte[] { 1, 2, 3 });
		try {
			BillingDB db = BillingManager.getBillingDB();
			BillingAccount ba = BillingAccount.queryBillingAccountByNo(db, "20001");
			db.commit();
			AccountManager.newInvoiceMethod("Email").sendInvoice(ba, statement(), "<invoice>45.00</invoice>", "XML");
			MimeMessage[] mails = smtp.getReceivedMessages();
			// Reads the newest message, because the other email test may already have left one in
			// the server.
			MimeMultipart content = (MimeMultipart) mails[mails.length - 1].getContent();
			// Even with the logo in the body, the message keeps two parts and the invoice stays at
			// index 1.
			assertEquals(2, content.getCount());
			assertTrue(content.getBodyPart(1).getFileName().endsWith("acme-web_10001.XML"));
		} finally {
			// Purged so that the message count in the other email test is not thrown off.
			smtp.purgeEmailFromAllMailboxes();
			// Deletes the logo, then each parent folder in turn, stopping before the folder named
			// themes.
			for (File f = logo; !f.getName().equals("themes"); f = f.getParentFile())
				f.delete();
			// Puts back the plain body text, and the next line clears the cache again so later
			// sends read it.
			update("update usm_configuration set value = 'Your invoice is attached.' where name = 'invoice_generation_email_body_message'");
			BillingConfig.clearCaches();
		}
	}

	@Test
	public void faxWritesTheInvoiceFile() throws Exception {
		// Fax is given no account; the plugin returns the path of the file it wrote.
		String file = AccountManager.newInvoiceMethod("Fax").sendInvoice(null, statement(), "<invoice/>", "XML");
		// trim drops any whitespace the writer adds around the content.
		assertEquals("<invoice/>", new String(Files.readAllBytes(new File(file).toPath()), "UTF-8").trim());
	}
}
