/*
 * Renders bytes as lowercase hex, two digits per byte, so the result is twice the input length.
 */
package com.gw.astp;

public class HexUtil {

	/** 字节转16进制字符串 */
	public static String byteToHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
