/*
 * Checks that the wrapper drops the three leading bytes named in the first test's name and passes
 * every other byte through unchanged, including an empty stream.
 */
package com.ca.usm.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.junit.Test;

public class BOMExclusionInputStreamTest {

	private static String read(byte[] bytes) throws Exception {
		InputStreamReader r = new InputStreamReader(new BOMExclusionInputStream(new ByteArrayInputStream(bytes)), "UTF-8");
		StringBuilder sb = new StringBuilder();
		// Reads one char at a time until read answers -1, so the result holds exactly what the
		// wrapper passed through.
		for (int c; (c = r.read()) >= 0;)
			sb.append((char) c);
		return sb.toString();
	}

	@Test
	public void leadingUtf8BomIsDropped() throws Exception {
		byte[] withBom = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'k', '=', 'v' };
		assertEquals("k=v", read(withBom));
		Properties p = new Properties();
		p.load(new InputStreamReader(new BOMExclusionInputStream(new ByteArrayInputStream(withBom)), "UTF-8"));
		assertEquals("v", p.getProperty("k"));
	}

	@Test
	public void otherBytesArePassedThrough() throws Exception {
		assertEquals("k=", read(new byte[] { 'k', '=' }));
		assertEquals("", read(new byte[0]));
	}
}
