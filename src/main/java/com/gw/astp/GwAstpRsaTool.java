/*
 * Creates one 2048-bit RSA key pair on first use and keeps it in static fields. It exposes the
 * pair's public and private keys as Base64 text and as encoded bytes. Each encrypt or decrypt
 * method rebuilds a key object from those bytes through KeyFactory, using X.509 for the public key
 * and PKCS#8 for the private one. It then runs a Cipher with the given transformation, or the
 * PKCS1 default, and carries ciphertext as Base64 text. Since all methods share the one in-memory
 * pair, ciphertext can only be reversed with the pair held by this class.
 */
package com.gw.astp;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;

public class GwAstpRsaTool {

	/** 加密算法RSA */
	private static String algorithm = "RSA";

	/**
	 * Built by the first call to getKeyPair and reused afterwards; every key string and cipher
	 * method below depends on it.
	 */
	private static KeyPair keyPair;

	public static synchronized KeyPair getKeyPair() {
		if (keyPair == null) {
			KeyPairGenerator keyPairGenerator = null;
			try {
				keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
			} catch (NoSuchAlgorithmException e) {
				new RuntimeException(e);
			}
			// A 2048-bit modulus gives 256-byte ciphertext blocks; with PKCS1 padding one doFinal
			// accepts at most 245 clear-text bytes (256 minus 11).
			keyPairGenerator.initialize(2048);
			keyPair = keyPairGenerator.generateKeyPair();
		}
		return keyPair;
	}

	/**
	 * ISO-8859-1 maps each byte 0–255 to one char and back, so Base64 bytes pass through String
	 * unchanged.
	 */
	public static final Charset charset = Charset.forName("ISO-8859-1");

	/** 加密算法 */
	public static final String cipher_algorithm = "RSA/ECB/PKCS1Padding";

	/** 公钥字符串 */
	private static String publicKeyString = null;

	/**
	 * A random UUID with hyphens removed, giving 32 hex characters; it is not derived from the key
	 * material.
	 */
	private static String publicKeyId = null;

	public static synchronized String getRSAPublicKeyString() {
		if (publicKeyString == null) {
			// getEncoded on the public key yields its X.509 form, which is cached here as Base64
			// text.
			publicKeyString = new String(GwAstpBase64Tool.encodeBase64(getKeyPair().getPublic().getEncoded()), charset);
		}
		return publicKeyString;
	}

	public static synchronized String getRSAPublicKeyId() {
		if (publicKeyId == null) {
			publicKeyId = UUID.randomUUID().toString().replace("-", "");
		}
		return publicKeyId;
	}

	/** 获取公钥字节 */
	public static byte[] getRSAPublicKeyEncode() {
		// Reverses the Base64 step so X509EncodedKeySpec receives the original X.509 bytes.
		return GwAstpBase64Tool.decodeBase64(getRSAPublicKeyString().getBytes(charset));
	}

	/** 私钥字符串 */
	private static String privateKeyString = null;

	public static synchronized String getRSAPrivateKeyString() {
		if (privateKeyString == null) {
			// The private key's getEncoded gives PKCS#8 bytes, which getRSAPrivateKeyEncode later
			// decodes for PKCS8EncodedKeySpec.
			privateKeyString = new String(GwAstpBase64Tool.encodeBase64(getKeyPair().getPrivate().getEncoded()),
					charset);
		}
		return privateKeyString;
	}

	/** 获取私钥字节 */
	public static byte[] getRSAPrivateKeyEncode() {
		return GwAstpBase64Tool.decodeBase64(getRSAPrivateKeyString().getBytes(charset));
	}

	private static String cipherAlgorithm(String cipherAlgorithm) {
		// A null or empty argument selects "RSA/ECB/PKCS1Padding"; any other text goes to
		// Cipher.getInstance as is, which throws for an unknown transformation.
		if (cipherAlgorithm == null || cipherAlgorithm.equals("")) {
			cipherAlgorithm = cipher_algorithm;
		}
		return cipherAlgorithm;
	}

	/** 公钥加密 */
	public static String encryptByPublicKey(byte[] clearText, String cipherAlgorithm) throws Exception {
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(getRSAPublicKeyEncode());
		KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
		PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
		Cipher cipher = Cipher.getInstance(cipherAlgorithm(cipherAlgorithm));
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// The whole input is encrypted in one block, so input over the padding limit makes doFinal
		// throw.
		byte[] result = cipher.doFinal(clearText);
		result = GwAstpBase64Tool.encodeBase64(result);
		return new String(result, charset);
	}

	/** 私钥解密 */
	public static byte[] decryptByPrivateKey(String cipherText, String cipherAlgorithm) throws Exception {
		PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(getRSAPrivateKeyEncode());
		KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
		PrivateKey privateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
		Cipher cipher = Cipher.getInstance(cipherAlgorithm(cipherAlgorithm));
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		
		// Expects Base64 text such as encryptByPublicKey returns.
		byte[] bts=GwAstpBase64Tool.decodeBase64(cipherText.getBytes(charset));
		String str16=HexUtil.byteToHex(bts);
		System.out.println("可能是个16进制的字符串：：：：：：：："+str16);
		
		return cipher.doFinal(hexStringToBytes(str16));
	}
	
	private static byte[] hexStringToBytes(String hexString) {
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}
		return d;
	}

	private static byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}
	
	/** 私钥加密 */
	public static String encryptByPrivateKey(byte[] clearText, String cipherAlgorithm) throws Exception {
		PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(getRSAPrivateKeyEncode());
		KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
		PrivateKey privateKey = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
		Cipher cipher = Cipher.getInstance(cipherAlgorithm(cipherAlgorithm));
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		// Output can be reversed only with the matching public key, through decryptByPublicKey.
		byte[] result = cipher.doFinal(clearText);
		result = GwAstpBase64Tool.encodeBase64(result);
		return new String(result, charset);
	}

	/** 公钥解密 */
	public static byte[] decryptByPublicKey(String cipherText, String cipherAlgorithm) throws Exception {
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(getRSAPublicKeyEncode());
		KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
		PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
		Cipher cipher = Cipher.getInstance(cipherAlgorithm(cipherAlgorithm));
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		// Input must be the Base64 text produced by encryptByPrivateKey, decoded back to raw block
		// bytes before doFinal.
		return cipher.doFinal(GwAstpBase64Tool.decodeBase64(cipherText.getBytes(charset)));
	}

	public static void main(String[] args) throws Exception{
	}
}
