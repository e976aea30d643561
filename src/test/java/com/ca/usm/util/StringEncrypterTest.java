/*
 * Checks that StringEncrypter round-trips a secret and hides it in the cipher text, that the
 * cipher text differs on each call, that text it did not produce fails with
 * GeneralSecurityException, and that NXEncryption.incript_pwd2 reads the same format.
 */
package com.ca.usm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.security.GeneralSecurityException;

import org.junit.Test;

public class StringEncrypterTest {

	@Test
	public void encryptThenDecryptGivesThePlainTextBack() throws Exception {
		StringEncrypter enc = new StringEncrypter();
		String cipher = enc.encrypt("db-Passw0rd!");
		assertNotEquals("db-Passw0rd!", cipher);
		assertFalse(cipher.contains("Passw0rd"));
		assertEquals("db-Passw0rd!", enc.decrypt(cipher));
		// a fresh IV each time, so the same secret never gives the same text twice
		assertNotEquals(cipher, enc.encrypt("db-Passw0rd!"));
	}

	@Test
	public void plainTextDoesNotDecrypt() throws Exception {
		try {
			// fail is reached only if decrypt returns, so a silent return or any other exception
			// type fails the test.
			new StringEncrypter().decrypt("not encrypted");
			fail("plain text must not decrypt");
		} catch (GeneralSecurityException expected) {
		}
	}

	@Test
	public void telemetrySecretsDecryptTheSameWay() throws Exception {
		String cipher = new StringEncrypter().encrypt("proxy-secret");
		assertEquals("proxy-secret", NXEncryption.incript_pwd2(cipher));
	}
}
