/*
 * Encodes bytes as standard Base64 bytes using the Java library encoder.
 */
package com.sina.push.util;

public final class Base64Util {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
}
