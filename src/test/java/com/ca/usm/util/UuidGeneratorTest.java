/*
 * Checks over 200 calls that randomHexUUID gives 32 upper-case hex digits with no dashes, version
 * digit 4 at index 12 and 8, 9, A or B at index 16, and that two calls differ.
 */
package com.ca.usm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UuidGeneratorTest {

	@Test
	public void randomHexUuidIsPaddedVersion4WithIetfVariant() {
		UuidGenerator generator = new UuidGenerator();
		for (int i = 0; i < 200; i++) {
			String uuid = generator.randomHexUUID();
			assertEquals(uuid, 32, uuid.length());
			assertTrue(uuid, uuid.matches("[0-9A-F]{32}"));
			assertEquals(uuid, '4', uuid.charAt(12));
			assertTrue(uuid, "89AB".indexOf(uuid.charAt(16)) >= 0);
		}
		assertNotEquals(generator.randomHexUUID(), generator.randomHexUUID());
	}
}
