/*
 * Turns a key string and a text into a self-contained Base64 token through password-based key
 * derivation and authenticated encryption. Everything encrypt uses is local to the call except the
 * shared SecureRandom, so concurrent calls need no coordination.
 */
package com.elsatia.util.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short secrets, such as passwords, for storing in configuration files.
 * <p>
 * The AES key is derived from the key string with PBKDF2WithHmacSHA256 (10000 iterations, a random 16-byte salt,
 * 128-bit key); the UTF-8 bytes of the text are encrypted with AES/GCM/NoPadding under a random 12-byte IV and a
 * 128-bit tag. The result is the Base64 encoding of salt, IV and ciphertext (with tag), in that order, so whoever
 * holds the same key string can decrypt it with the JDK alone.
 */
public final class CryptoUtil {

	private static final int ITERATIONS = 10000;
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	private static final int KEY_BITS = 128;
	private static final int TAG_BITS = 128;

	/**
	 * One generator is shared by all calls; every salt and IV comes from it.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private CryptoUtil() {
	}

	/**
	 * Encrypts the text with a key derived from the key string. Each call uses a new salt and IV, so encrypting the
	 * same text twice gives different results.
	 * 
	 * @param key
	 *            The (non-empty) key string.
	 * @param text
	 *            The (non-<code>null</code>) text to encrypt.
	 * @return Base64 of salt, IV and ciphertext.
	 * @throws GeneralSecurityException
	 *             if the key is null or empty, or the JDK cannot perform the encryption
	 */
	public static String encrypt(String key, String text) throws GeneralSecurityException {
		if ((key == null) || key.isEmpty()) {
			throw new InvalidKeyException("An encryption key is required");
		}
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(salt);
		RANDOM.nextBytes(iv);

		// PBEKeySpec keeps its own copy of the password characters, so clearPassword in finally
		// wipes that copy even when derivation fails.
		PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, ITERATIONS, KEY_BITS);
		byte[] keyBytes;
		try {
			keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} finally {
			spec.clearPassword();
		}

		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// GCM requires that an IV never repeat under the same key; a fresh random IV per call,
		// with a key that also changes with each salt, keeps each encryption distinct.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		// doFinal appends the 16-byte tag, so the ciphertext is 16 bytes longer than the UTF-8
		// input; "abc" gives 3 + 16 = 19 bytes and a 16 + 12 + 19 = 47-byte buffer.
		byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

		ByteBuffer out = ByteBuffer.allocate(salt.length + iv.length + cipherText.length);
		out.put(salt).put(iv).put(cipherText);
		return Base64.getEncoder().encodeToString(out.array());
	}
}
