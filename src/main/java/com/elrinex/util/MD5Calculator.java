/*
 * Hashes a text's UTF-8 bytes with MD5 and writes the 16-byte digest as hex, two characters per
 * byte; masking each byte with 0xff keeps a negative byte to two digits.
 */
package com.elrinex.util;

import java.security.MessageDigest;

/**
 * MD5摘要, 32位小写十六进制
 */
public class MD5Calculator {

	public static String calculateMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always there
			throw new RuntimeException(e);
		}
	}
}
