package com.ca.usm.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts stored secrets such as configured passwords. The text is encrypted with
 * AES in GCM mode under the product key and a fresh random IV; the result is the IV followed by
 * the cipher text, in Base64. Text that was not produced here fails to decrypt with a
 * GeneralSecurityException.
 */
public class StringEncrypter {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	private static final int IV_LENGTH = 12;

	private static final int TAG_BITS = 128;

	private static final byte[] KEY = { 3, -109, 23, 48, -117, 81, 102, 68, -128, -87, 40, 91, -34, 33, -36, -72 };

	private static final SecureRandom random = new SecureRandom();

	private final SecretKeySpec key = new SecretKeySpec(KEY, "AES");

	public String encrypt(String plainText) throws IOException, GeneralSecurityException {
		if (plainText == null)
			return null;
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
		return Base64.getEncoder().encodeToString(out);
	}

	public String decrypt(String cipherText) throws IOException, GeneralSecurityException {
		if (cipherText == null)
			return null;
		byte[] in;
		try {
			in = Base64.getDecoder().decode(cipherText.trim());
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Not an encrypted value", e);
		}
		if (in.length <= IV_LENGTH)
			throw new GeneralSecurityException("Not an encrypted value");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
		byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}
}
