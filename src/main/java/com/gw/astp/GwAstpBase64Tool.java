/*
 * Static helpers over the JDK's standard Base64 encoder and decoder, used for the DH key text and
 * for the encrypted parameter values.
 */
package com.gw.astp;

import java.util.Base64;

public class GwAstpBase64Tool {

	private static Base64.Encoder encoder = Base64.getEncoder();
	public static byte[] encodeBase64(byte[] code) {
		return encoder.encode(code);
	}
	
	private static Base64.Decoder decoder = Base64.getDecoder();
	 public static byte[] decodeBase64(byte[] code) { 
	        return decoder.decode(code);
	 }

	public static String encodeBase64String(byte[] code) {
		// Base64 output is plain ASCII, so the platform default charset turns it into the same
		// text.
		return new String(encodeBase64(code));
	}
}
