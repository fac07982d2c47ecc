/*
 * Computes the X-Astp-Verify-Key value sent with handshake keys, through the single instance that
 * getTool returns.
 */
package com.gw.astp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 握手时计算 X-Astp-Verify-Key：密钥字符串（ISO-8859-1 字节）的 SHA-256 摘要，以 Base64 文本返回，客户端可据收到的密钥重新计算并比对
 */
public class GwAstpVerifyTool {

	private static final GwAstpVerifyTool tool = new GwAstpVerifyTool();

	public static GwAstpVerifyTool getTool() {
		return tool;
	}

	public String digestString(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Hashes the bytes in the charset GwAstpRsaTool uses, so the filter test's SHA-256
			// over the received key's ISO-8859-1 bytes gives the same Base64 text.
			return GwAstpBase64Tool.encodeBase64String(digest.digest(text.getBytes(GwAstpRsaTool.charset)));
		} catch (NoSuchAlgorithmException e) {
			throw new GwAstpException("SHA-256摘要算法不可用", e);
		}
	}
}
