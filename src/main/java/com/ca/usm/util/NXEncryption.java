package com.ca.usm.util;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Decryption of secrets kept in the telemetry settings (proxy password, write key). They are
 * stored in the same form as the other secrets, see StringEncrypter.
 */
public class NXEncryption {

	public static String incript_pwd2(String cipherText) throws IOException, GeneralSecurityException {
		return new StringEncrypter().decrypt(cipherText);
	}
}
