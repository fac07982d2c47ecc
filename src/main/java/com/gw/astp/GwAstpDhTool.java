/*
 * Keeps one process-wide Diffie-Hellman key pair, created lazily on first use, and derives shared
 * secrets from it. The public and private keys are cached as Base64 text. The servlet filter
 * publishes the public text and its id, and later passes a client's public key to getSecretKey.
 * That method rebuilds the private key from the cached text and runs the key agreement. The key id
 * is a random UUID that has no link to the key bytes and never changes once set.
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

import javax.crypto.KeyAgreement;

/**
 * DH密钥的各部分有隐含的依赖关系，不能随意替换，否则密钥协商将不能正常运行
 * 
 */
public class GwAstpDhTool {

	/**
	 * Created once under the class lock in getKeyPair; every cached string below comes from this
	 * one pair.
	 */
	private static KeyPair keyPair;

	private static String algorithm = "DH";
	public static final String cipher_algorithm = "RSA/ECB/PKCS1Padding";
	public final static Charset charset = Charset.forName("ISO-8859-1");

	public static synchronized KeyPair getKeyPair() {
		if (keyPair == null) {
			KeyPairGenerator keyPairGenerator = null;
			try {
				keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
			} catch (NoSuchAlgorithmException e) {
				new RuntimeException(e);
			}
			// 2048-bit DH parameters; a peer public key must use the same group, or the agreement
			// in getSecretKey fails.
			keyPairGenerator.initialize(2048);
			keyPair = keyPairGenerator.generateKeyPair();
		}
		return keyPair;
	}

	private static String publicKeyString = null;
	private static String publicKeyId = null;

	public static synchronized String getPublicKeyString() {
		if (publicKeyString == null) {
			publicKeyString = new String(GwAstpBase64Tool.encodeBase64(getKeyPair().getPublic().getEncoded()), charset);
		}
		return publicKeyString;
	}

	public static synchronized String getPublicKeyId() {
		if (publicKeyId == null) {
			// A UUID's 36 characters minus its four dashes leave 32 hex characters.
			publicKeyId = UUID.randomUUID().toString().replace("-", "");
		}
		return publicKeyId;
	}

	public static byte[] getPublicKeyEncode() {
		// Decodes the cached Base64 text back to bytes, which gives the X.509 encoding of the
		// public key.
		return GwAstpBase64Tool.decodeBase64(getPublicKeyString().getBytes(charset));
	}

	private static String privateKeyString = null;

	public static synchronized String getPrivateKeyString() {
		if (privateKeyString == null) {
			privateKeyString = new String(GwAstpBase64Tool.encodeBase64(getKeyPair().getPrivate().getEncoded()), charset);
		}
		return privateKeyString;
	}

	public static byte[] getPrivateKeyEncode() {
		return GwAstpBase64Tool.decodeBase64(getPrivateKeyString().getBytes(charset));
	}

	/**
	 * 
	 * @param publicKey
	 *          X509编码的公钥信息
	 * @param algorithm
	 *          交换的算法
	 */
	public static byte[] getSecretKey(byte[] publicKey, String algorithm) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("DH");
			X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
			PublicKey pubKey = keyFactory.generatePublic(x509KeySpec);

			// The private key is rebuilt from the cached PKCS#8 text, so it matches the public key
			// that was published.
			PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(getPrivateKeyEncode());
			PrivateKey priKey = keyFactory.generatePrivate(pkcs8KeySpec);

			KeyAgreement keyAgree = KeyAgreement.getInstance(keyFactory.getAlgorithm());
			keyAgree.init(priKey);
			keyAgree.doPhase(pubKey, true);

			// The filter passes "AES", so the agreed secret itself becomes the AES key bytes.
			return keyAgree.generateSecret(algorithm).getEncoded();
		} catch (Exception e) {
			// Any failure, such as a malformed peer key or mismatched DH parameters, surfaces as
			// an unchecked GwAstpException.
			throw new GwAstpException("DH生成加密密钥发生错误", e);
		}
	}

	/**
	 * 
	 * @param publicKey
	 *          使用base64编码的公钥信息
	 * @param algorithm
	 *          交换的算法
	 */
	public static byte[] getSecretKey(String publicKey, String algorithm) {
		// Takes the Base64 text of an X.509 public key, as sent in the X-Astp-Dh-Key header.
		return getSecretKey(GwAstpBase64Tool.decodeBase64(publicKey.getBytes(charset)), algorithm);
	}
}
