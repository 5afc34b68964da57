/*
 * Turns the MD5 digest of the text's default-charset bytes into 32 lowercase hex characters, two
 * per byte, so byte -1 gives "ff". A missing MD5 provider becomes an unchecked exception.
 */
package com.chat.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HashUtil {

	/*
	 * 十六进制的MD5摘要,用作会话令牌。
	 */
	public static String digest(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
