/*
 * Checks that EmailMessage.Builder splits a semicolon-separated to string into separate addresses,
 * takes a cc array as given, gives an empty bcc array rather than null when none is set, and keeps
 * the attachment and the MIME type.
 */
package com.ca.usm.util.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class EmailMessageTest {

	@Test
	public void builderSplitsRecipientListsAndKeepsAttachments() {
		EmailMessage msg = new EmailMessage.Builder().from("a@example.com", "A").to("b@example.com;c@example.com")
				.cc(new String[] { "d@example.com" }).subject("s").attach(new Attachment(new File("x.pdf"), null))
				.mimeType("text/plain; charset=UTF-8").body("hello").build();
		assertArrayEquals(new String[] { "b@example.com", "c@example.com" }, msg.getTo());
		assertArrayEquals(new String[] { "d@example.com" }, msg.getCc());
		assertEquals(0, msg.getBcc().length);
		assertEquals(1, msg.getAttachments().length);
		assertEquals("text/plain; charset=UTF-8", msg.getMimeType());
	}
}
