package com.ca.usm.util;

import java.security.SecureRandom;

public class UuidGenerator {

	private static volatile SecureRandom numberGenerator = null;

	public String randomHexUUID() {
		// Generate a random 16-byte UUID
		byte[] randomBytes = randomUUID();

		// Convert the byte array to a hexadecimal string
		return getUuidHexString(randomBytes);
	}

	public byte[] randomUUID() {
		// The shared field is read once into a local, so the null check and nextBytes use the same
		// reference. Concurrent first calls may each create a generator.
		SecureRandom ng = numberGenerator;
		if (ng == null) {
			numberGenerator = ng = new SecureRandom();
		}

		byte[] randomBytes = new byte[16];
		ng.nextBytes(randomBytes);
		// These lines force the random-UUID layout. The high nibble of byte 6 becomes 4, and the
		// top two bits of byte 8 become binary 10.
		randomBytes[6] &= 0x0f; /* clear version */
		randomBytes[6] |= 0x40; /* set to version 4 */
		randomBytes[8] &= 0x3f; /* clear variant */
		randomBytes[8] |= 0x80; /* set to IETF variant */

		return randomBytes;
	}

	private static String getUuidHexString(byte[] uuid) {
		long hi = 0;
		long lo = 0;

		// Convert the byte array to a long (most significant)
		for (int i=0; i < 8; i++) {
			// Bytes 0-7 are packed big-endian into hi and bytes 8-15 into lo.
			hi = (hi<<8) | (uuid[i] & 0xff);
		}
		// Convert the byte array to a long (least significant)
		for (int i=8; i < 16; i++) {
			lo = (lo<<8) | (uuid[i] & 0xff);
		}

		// Convert the long to a hexadecimal string
		String hexs1 = Long.toHexString(hi).toUpperCase();
		String hexs2 = Long.toHexString(lo).toUpperCase();

		// Left pad to 16 chars if shorter
		hexs2 = addLeadingZeroes(hexs2);
		hexs1 = addLeadingZeroes(hexs1);

		return hexs1 + hexs2;
	}

	/**
	 * The cases fall through on purpose: a length-15 string gains one "0" and a length-1 string
	 * gains fifteen. Lengths 0 and 16 or more are returned unchanged.
	 */
	private static String addLeadingZeroes(String hexs2) {
		switch (hexs2.length()) {
		case 1:
			hexs2 = "0" + hexs2;
		case 2:
			hexs2 = "0" + hexs2;
		case 3:
			hexs2 = "0" + hexs2;
		case 4:
			hexs2 = "0" + hexs2;
		case 5:
			hexs2 = "0" + hexs2;
		case 6:
			hexs2 = "0" + hexs2;
		case 7:
			hexs2 = "0" + hexs2;
		case 8:
			hexs2 = "0" + hexs2;
		case 9:
			hexs2 = "0" + hexs2;
		case 10:
			hexs2 = "0" + hexs2;
		case 11:
			hexs2 = "0" + hexs2;
		case 12:
			hexs2 = "0" + hexs2;
		case 13:
			hexs2 = "0" + hexs2;
		case 14:
			hexs2 = "0" + hexs2;
		case 15:
			hexs2 = "0" + hexs2;
			break;
		}

		return hexs2;
	}

	public static void main(String[] args) {
		System.out.println(new UuidGenerator().randomHexUUID());
	}

}
