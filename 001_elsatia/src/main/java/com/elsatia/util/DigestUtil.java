/*
 * Computes an MD5, SHA1 or any other named MessageDigest of a byte array, optionally cut or
 * zero-padded to a requested length. The MD5 and SHA1 shortcuts rethrow a missing algorithm as
 * IllegalStateException, since those names are expected to exist.
 */
package com.elsatia.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

	/**
	 * Zero means the digest keeps its natural length.
	 */
	public static final int DEFAULT_OUT_BYTE_LENGTH = 0;

	public static final String MD5_DIGEST_NAME = "MD5";

	public static final String SHA1_DIGEST_NAME = "SHA1";

	public static byte[] md5Digest(byte[] inBytes) {
		try {
			return digest(MD5_DIGEST_NAME, inBytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] sha1Digest(byte[] inBytes) {
		try {
			return digest(SHA1_DIGEST_NAME, inBytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] digest(String digestName, byte[] inBytes) throws NoSuchAlgorithmException {
		return digest(digestName, inBytes, DEFAULT_OUT_BYTE_LENGTH);
	}

	public static byte[] digest(String digestName, byte[] inBytes, int outByteLength) throws NoSuchAlgorithmException {
		MessageDigest msgDigest = MessageDigest.getInstance(digestName);
		msgDigest.update(inBytes);
		byte[] outBytes = msgDigest.digest();
		// Example: a 16-byte MD5 digest with length 8 keeps its first 8 bytes; with length 20 it
		// is followed by 4 zero bytes. A negative length throws NegativeArraySizeException.
		if (outByteLength != DEFAULT_OUT_BYTE_LENGTH && outBytes.length != outByteLength) {
			byte[] tmp = new byte[outByteLength];
			System.arraycopy(outBytes, 0, tmp, 0, Math.min(tmp.length, outBytes.length));
			outBytes = tmp;
		}

		return outBytes;
	}
}
