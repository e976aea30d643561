/*
 * Static helpers for random handles, random longs and password encryption through StringEncrypter.
 * The random and password helpers do not throw when an algorithm is missing or encryption fails.
 * Instead they fall back to a weaker value or return the input unchanged, and log a warning or an
 * error.
 */
package com.ca.usm.user.security.authentication;

import com.ca.usm.util.StringEncrypter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.axis.components.uuid.UUIDGenFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.codecs.Base64;

public class SecurityUtil {

	private static final String SECURE_RANDOM_ALGO_NAME = "SHA1PRNG";
    private static final String SECURE_HASH_ALGO_NAME = "SHA";

    private static final Log log = LogFactory.getLog(SecurityUtil.class);

    
    public SecurityUtil()
    {
        
    }
    
    /**
     * Generates and returns a random string suitable for use as a hash string
     */
    public static String generateSecurityHandle() {

    	SecureRandom secRandom = null;        
        MessageDigest msgDigest = null;

        String random = null;
        try {
            secRandom = SecureRandom.getInstance(SECURE_RANDOM_ALGO_NAME);
            random = String.valueOf(secRandom.nextLong());
        }
        catch(NoSuchAlgorithmException e) {
            log.warn("Secure Random algorithm '" + SECURE_RANDOM_ALGO_NAME + "' not available in the Java Runtime Environment");
            random = UUIDGenFactory.getUUIDGen().nextUUID();
        }
        
        String handle = random;        
        try {
            msgDigest = MessageDigest.getInstance(SECURE_HASH_ALGO_NAME);
            // The input is decimal digits, a minus sign or UUID characters, all plain ASCII, so
            // the platform default charset does not change the bytes that are hashed.
            msgDigest.update(random.getBytes());
            byte[] tokenBytes = msgDigest.digest();
            handle = Base64.encodeBytes(tokenBytes);
        }
        catch (NoSuchAlgorithmException e) {
            log.warn("Secure hash algorithm '" + SECURE_HASH_ALGO_NAME
                    + "' is not available in the Java Runtime Environment");
            // Nothing happens encoded string  would remain same as for normal token. 
        }
        // Security Handle returned as a Base 64 encoded string when hashing succeeded.
        return handle;
    }
    
    /**
     * Returns a SHA1PRNG long, or the current time in milliseconds when that algorithm is
     * unavailable.
     */
    public static long generateRandom()
    {
    	SecureRandom secRandom = null;
    	long random = System.currentTimeMillis();
        try {
            secRandom = SecureRandom.getInstance(SECURE_RANDOM_ALGO_NAME);
            random = secRandom.nextLong();
        }
        catch(NoSuchAlgorithmException e) {
            log.warn("Secure Random algorithm '" + SECURE_RANDOM_ALGO_NAME + "' not available in the Java Runtime Environment");
        }
        
    	return random;
    }
    
    /**
     * Method to decrypt encrypted connectionpassword.
     * 
     * @param cyperPwd
     * @return
     */
    public static String decryptPassword(String cyperPwd) {
        String plainPwd = cyperPwd;
        try {
            plainPwd = new StringEncrypter().decrypt(cyperPwd);
        } catch (IOException e) {
            log.error("Exception raised while decrypting password", e);
        } catch (GeneralSecurityException e) {
            log.error("Exception raised while decrypting password", e);
        } catch (Exception e) {
            log.error("Exception raised while decrypting password", e);
        }
        return plainPwd;
    }

    /**
     * Method to encrypt plain Password.
     * 
     * @param plainPwd
     * @return
     */
    public static String encryptPassword(String plainPwd) {
        String encryptPwd = plainPwd;
        StringEncrypter enc = new StringEncrypter();
        try {
        	encryptPwd = enc.encrypt(plainPwd);
        } catch (IOException e) {
            log.error("Exception raised while encrypting password", e);
        } catch (GeneralSecurityException e) {
            log.error("Exception raised while encrypting password", e);
        } catch (Exception e) {
            log.error("Exception raised while decrypting password", e);
        }
        return encryptPwd;
    }

}
