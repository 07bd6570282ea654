/*
 * Turns strings into Base64 text of AES-encrypted UTF-8 bytes and back. It uses one key and one
 * pair of ciphers, built once when the class loads. A failed encryption gives callers null, but a
 * failed decryption hands back their own input.
 */
package uk.ac.obtero.cass.lancsbox.model;

import com.esotericsoftware.minlog.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
	
	public final static String EXTENSION = ".enc";
	
	private final static String SECRET_KEY = "SECRET_KEY_PLACEHOLDER";
	private static byte[] KEY = null;
	private static SecretKeySpec KEY_SPEC = null;
	private static Cipher ENCRYPT = null;
	private static Cipher DECRYPT = null;
	
	static { 
		// The key is the UTF-8 bytes of the constant, hashed with SHA-1 and cut from 20 bytes to
		// 16, which gives an AES-128 key. Any setup failure is only logged and leaves the ciphers
		// null, so later calls fail inside their own catch blocks.
		try {
			KEY = SECRET_KEY.getBytes("UTF-8");
			KEY = MessageDigest.getInstance("SHA-1").digest(KEY);
			KEY = Arrays.copyOf(KEY, 16);
			KEY_SPEC = new SecretKeySpec(KEY, "AES");
			
			ENCRYPT = Cipher.getInstance("AES/ECB/PKCS5Padding");
			ENCRYPT.init(Cipher.ENCRYPT_MODE, KEY_SPEC);
			
			DECRYPT = Cipher.getInstance("AES/ECB/PKCS5Padding");
			DECRYPT.init(Cipher.DECRYPT_MODE, KEY_SPEC);
		} catch (UnsupportedEncodingException ex) {
			Log.error("Error encoding encryption key.", ex);
		} catch (NoSuchAlgorithmException ex) {
			Log.error("Error accessing encryption algorithm.", ex);
		} catch (NoSuchPaddingException ex) {
			Log.error("Error generating encryption key.", ex);	
		} catch (InvalidKeyException ex) {
			Log.error("Error. The encryption key is invalid.", ex);
		}
	}
	
	public static String encrypt(String string) {
		try {
			String encoded = Base64.getEncoder().encodeToString(ENCRYPT.doFinal(string.getBytes("UTF-8")));
			return encoded;
		} catch (Exception ex) {
			Log.error("Error during encryption.", ex);
		}
		
		return null;
	}
	
	/**
	 * Null input is logged and returned as null without touching the cipher. Undecodable Base64 or
	 * bad padding falls back to returning the input unchanged.
	 */
	public static String decrypt(String string) {
		if (string == null) {
			Log.info("Tried to decrypt null.");
			return null;
		}
		
		try {
			String decoded = new String(DECRYPT.doFinal(Base64.getDecoder().decode(string)), "UTF-8");
			
			return decoded;
		} catch (Exception ex) {
			Log.error("Error during decryption.", ex);
			
			// Don't stop the document from opening; the failure is logged.
			
			return string;
		}
	}
}
