package com.beltavia.efiling.client.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates SHA-256 hashes with the {@link MessageDigest} class. This class provides
 * helper methods to calculate the SHA-256
 * 
 * <ul>
 * <li>of byte[]</li>
 * <li>of String</li>
 * <li>of an input stream</li>
 * <li>in hex format</li>
 * </ul>
 * 
 *
 */
class Sha256Util {
	private Sha256Util() throws InstantiationException {
		super();
		throw new InstantiationException("Attempt to instantiate static class");
	}
	
	
	private static final char[] HEX_DIGITS = new char[]{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

    private static final Logger LOG = LoggerFactory.getLogger(Sha256Util.class);

    private static final int BUFFER_SIZE            = 4096;

    private static final String ENCODING		    = "UTF-8";

	/**
	 * Returns null for null input, or when SHA-256 is not available.
	 */
	public static byte[] sha256(byte[] data) {
		if (data == null) return null;
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e) {
			LOG.error("Error calculating Sha-256 hash", e);
			return null;
		}
		digest.update(data);
		return digest.digest();
		
	}

	public static byte[] sha256OfString(String source) {
		if (source == null) return null;
		try {
			// UTF-8 bytes make the hash of a string the same on every platform.
			byte[] data = source.getBytes(Sha256Util.ENCODING);
			return sha256(data);
		}
		catch (UnsupportedEncodingException e) {
			LOG.error("Error calculating Sha-256 hash", e);
			return null;
		}
	}
	
	
	/**
	 * Reads the stream to its end but does not close it; the caller owns the stream. Reads
	 * returning 0 bytes are skipped.
	 */
	public static byte[] sha256OfStream(InputStream stream) throws IOException {
		if (stream == null) return null;
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e) {
			LOG.error("Error calculating Sha-256 hash", e);
			return null;
		}
		byte[] buffer = new byte[BUFFER_SIZE];
        int readBlockLen = stream.read(buffer);
        while (readBlockLen >= 0) {
            if (readBlockLen > 0) {
                digest.update(buffer, 0, readBlockLen);
            }
            readBlockLen = stream.read(buffer);
        }
		return digest.digest();
	}
	
	public static String sha256Hex(byte[] data) {
		return toHex(sha256(data));
	}

	public static String sha256HexOfString(String source) {
		return toHex(sha256OfString(source));
	}

	public static String sha256HexOfStream(InputStream stream) throws IOException {
		return toHex(sha256OfStream(stream));
	}

	
	public static String toHex(byte[] bytes) {
		if  (bytes == null) return null;
		char[] chars = new char[bytes.length*2];
		int charIdx = 0;
		for (int idx = 0; idx<bytes.length; idx++) {
			// The byte is sign-extended to int before shifting, and the mask keeps the high
			// nibble. For example, -1 (0xff) gives "ff" and 0x0a gives "0a".
			chars[charIdx++] = HEX_DIGITS[(bytes[idx] >>> 4) & 0x0f];
			chars[charIdx++] = HEX_DIGITS[bytes[idx] & 0x0f];
		}
		return new String(chars);
	}
	
	/**
	 * Does the test string look like a proper SHA-256 hash?
	 * 
	 * @param test string to be checked.
	 * @return true if the input looks like a valid SHA-256 represented in hex.
	 */
	public static boolean isSha256Hex(String test) {
		if (null == test) {
			return false;
		}
		// Either letter case is accepted, while toHex always produces lowercase.
		return test.matches("[a-fA-F0-9]{64}");
	}
	
	
	private static boolean isBlank(final String a) {
		return a == null || a.trim().length() == 0;
	}

	/**
	 * source is plain text and target is the expected hex SHA-256 of it. Both blank, including
	 * whitespace only, counts as the same. An uppercase target never matches, and a null target
	 * only matches when both are blank.
	 */
	public static boolean samePassword(String source, String target) {
		if (Sha256Util.isBlank(source) && Sha256Util.isBlank(target)) {
			// both are blank, this is the same password
			return true;
		}
		final String sourceSha = Sha256Util.sha256HexOfString(source);
		try {
			byte[] sourceBytes = null;
			byte[] targetBytes = null;
			if (sourceSha != null) sourceBytes = sourceSha.getBytes(Sha256Util.ENCODING);
			if (target != null) targetBytes = target.getBytes(Sha256Util.ENCODING);
			return Sha256Util.sameBytes(sourceBytes, targetBytes);
		}
		catch (UnsupportedEncodingException e) {
			LOG.error("Cannot compare source with target password", e);
			return false;
		}
	}

	/**
	 * Two nulls are equal, but one null against a non-null array is not.
	 */
	public static boolean sameBytes(byte[] x, byte[] y) {
		if (x == null) return y == null;
		if (y == null) return false;
		if (x.length != y.length) {
			return false;
		}
		// compares every byte, so that the time taken tells nothing of where they differ
		int diff = 0;
		for (int idx=0; idx<x.length; idx++) {
			diff |= x[idx] ^ y[idx];
		}
		return diff == 0;
	}
}
