/*
 * Checks StringEncoder: encodeForHTML turns markup and quote characters into entities and leaves
 * plain text alone, encodeForJavaScript escapes quotes and parentheses as hex, and canonicalize
 * removes stacked URL and HTML encoding.
 */
package com.ca.usm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringEncoderTest {

	@Test
	public void htmlSpecialCharactersAreEncoded() {
		String out = StringEncoder.encodeForHTML("<b title=\"x\">Tom & 'Jerry'</b>");
		assertFalse(out.contains("<"));
		assertFalse(out.contains("\""));
		assertFalse(out.contains("'"));
		assertTrue(out.contains("&lt;b"));
		assertTrue(out.contains("&amp;"));
		assertEquals("plain text, ok.", StringEncoder.encodeForHTML("plain text, ok."));
	}

	@Test
	public void javaScriptQuotesAreEscaped() {
		String out = StringEncoder.encodeForJavaScript("a';alert(1)//");
		assertFalse(out.contains("'"));
		assertFalse(out.contains("("));
		assertTrue(out.startsWith("a\\x27"));
	}

	@Test
	public void canonicalizeDecodesNestedEncoding() {
		// %26lt%3B is the URL-encoded form of the &lt; entity, so getting back the tag takes one
		// URL decode and then one entity decode.
		assertEquals("<script>", StringEncoder.canonicalize("%26lt%3Bscript%26gt%3B"));
		assertEquals("&lt;x&gt;", StringEncoder.encodeForHTML("&lt;x&gt;"));
	}
}
