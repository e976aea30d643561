package com.ca.usm.util;

import org.owasp.esapi.codecs.Codec;
import org.owasp.esapi.codecs.HTMLEntityCodec;
import org.owasp.esapi.codecs.JavaScriptCodec;
import org.owasp.esapi.codecs.PercentCodec;

/**
 * Output encoding for HTML, HTML attributes and JavaScript strings, done with the ESAPI codecs.
 * The codecs are used directly so no ESAPI configuration file is needed. A null input gives null.
 */
public class StringEncoder {

	private static final char[] IMMUNE_HTML = { ',', '.', '-', '_', ' ' };

	private static final char[] IMMUNE_HTMLATTR = { ',', '.', '-', '_' };

	private static final char[] IMMUNE_JAVASCRIPT = { ',', '.', '_' };

	private static final HTMLEntityCodec htmlCodec = new HTMLEntityCodec();

	private static final JavaScriptCodec javaScriptCodec = new JavaScriptCodec();

	private static final Codec<?>[] decoders = { htmlCodec, new PercentCodec(), javaScriptCodec };

	/**
	 * Decodes HTML entities, percent escapes and JavaScript escapes, repeatedly, until the text no
	 * longer changes, so text encoded several times comes back to its plain form.
	 */
	public static String canonicalize(String input) {
		if (input == null)
			return null;
		String working = input;
		boolean changed = true;
		while (changed) {
			changed = false;
			for (Codec<?> codec : decoders) {
				String decoded = codec.decode(working);
				if (!decoded.equals(working)) {
					working = decoded;
					changed = true;
				}
			}
		}
		return working;
	}

	/** Canonicalizes, then encodes for HTML element content. */
	public static String encodeForHTML(String input) {
		if (input == null)
			return null;
		return htmlCodec.encode(IMMUNE_HTML, canonicalize(input));
	}

	/** Canonicalizes, then encodes for a quoted HTML attribute value. */
	public static String encodeForHTMLAttribute(String input) {
		if (input == null)
			return null;
		return htmlCodec.encode(IMMUNE_HTMLATTR, canonicalize(input));
	}

	/** Canonicalizes, then encodes for a JavaScript string literal. */
	public static String encodeForJavaScript(String input) {
		if (input == null)
			return null;
		return encodeForJavaScript_NoC14N(canonicalize(input));
	}

	/** Encodes for a JavaScript string literal, leaving escapes already in the text as they are. */
	public static String encodeForJavaScript_NoC14N(String input) {
		if (input == null)
			return null;
		return javaScriptCodec.encode(IMMUNE_JAVASCRIPT, input);
	}
}
