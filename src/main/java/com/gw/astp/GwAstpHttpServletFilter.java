/*
 * Servlet filter that runs the ASTP handshake and request decryption on non-secure requests whose
 * version header is "1.0". With a handshake header, the client either receives the server's RSA or
 * DH public key and id ("get"), has its key id checked and the key resent if it is stale ("post"),
 * or has its id confirmed ("head"). Each RSA or DH handshake also returns a digest of the public
 * key. Get and post end with an empty body. Head handshakes and ordinary requests go on to the
 * crypto step, which recovers an AES key by RSA decryption or DH agreement, builds a decrypting
 * cipher and wraps the request. The chain then sees either the named parameters decrypted or the
 * whole body decrypted.
 */
package com.gw.astp;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GwAstpHttpServletFilter implements Filter {

	/**
	 * Header names shared by the handshake and crypto steps; the servlet API matches header names
	 * case-insensitively.
	 */
	public static String	X_Astp_Version					= "X-Astp-Version";
	
	public static String	X_Astp_Hand							= "X-Astp-Hand";
	public static String	X_Astp_Hand_Type				= "X-Astp-Hand-Type";
	
	public static String	X_Astp_Rsa_KeyId				= "X-Astp-Rsa-KeyId";
	public static String	X_Astp_Rsa_Key					= "X-Astp-Rsa-Key";
	
	public static String	X_Astp_Dh_KeyId					= "X-Astp-Dh-KeyId";
	public static String	X_Astp_Dh_Key						= "X-Astp-Dh-Key";
	
	public static String	X_Astp_Verify_Key				= "X-Astp-Verify-Key";
	public static String	X_Astp_Verify_Type			= "X-Astp-Verify-Type";
	
	public static String	X_Astp_Aes_Key					= "X-Astp-Aes-Key";
	public static String	X_Astp_KeyExchange_Type	= "X-Astp-KeyExchange-Type";
	public static String	X_Astp_Rsa_Algorithm		= "X-Astp-Rsa-Algorithm";
	public static String	X_Astp_Aes_Algorithm		= "X-Astp-Aes-Algorithm";
	public static String	X_Astp_Aes_SpecIv				= "X-Astp-Aes-SpecIv";
	
	public static String	X_Astp_Crypto_Type			= "X-Astp-Crypto-Type";
	/**
	 * The value is a comma-separated list of parameter names; when it is present, only those
	 * parameters are decrypted and the body is left as it is.
	 */
	public static String	X_Astp_Crypto_Parameters= "X-Astp-Crypto-Parameters"; // 在AES加密模式下是否增加此参数告诉服务器哪些内容参与了加解密
	
	/**
	 * 可以重写这个方法修改验证工具
	 */
	public GwAstpVerifyTool getAstpVerifyTool() {
		// Called once per RSA or DH handshake to compute the X-Astp-Verify-Key value.
		return GwAstpVerifyTool.getTool();
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		if (!httpRequest.isSecure()) { // ssl的请求不能启动这个
			// Only version "1.0" is recognised; any other value, or no header at all, passes the
			// request on untouched.
			if ("1.0".equals(httpRequest.getHeader(X_Astp_Version))) {
				String hand = httpRequest.getHeader(X_Astp_Hand);
				if (hand != null) {
					// Matching is case-insensitive, so "GET" and "Get" both match. An unknown
					// value skips all three branches but still gets the verify headers and an
					// empty response.
					hand = hand.toLowerCase();
					String handType = httpRequest.getHeader(X_Astp_Hand_Type);
					// A missing or empty type defaults to RSA; a type other than RSA or DH sets no
					// key or verify headers at all.
					if(handType==null||"".equals(handType)) handType="RSA";
					handType = handType.toUpperCase();
					
					boolean handTypeRSA = handType.equals("RSA");
					boolean handTypeDH = handType.equals("DH");
					
					if (hand.equals("get")) {
						if (handTypeRSA) {
							response.setHeader(X_Astp_Rsa_KeyId, GwAstpRsaTool.getRSAPublicKeyId());
							response.setHeader(X_Astp_Rsa_Key, GwAstpRsaTool.getRSAPublicKeyString());
						} else if (handTypeDH) {
							response.setHeader(X_Astp_Dh_KeyId, GwAstpDhTool.getPublicKeyId());
							response.setHeader(X_Astp_Dh_Key, GwAstpDhTool.getPublicKeyString());
						}
					} else if (hand.equals("post")) { // 确认密钥是否正确
						if (handTypeRSA) {
							// The id comparison tolerates a null keyId, so a missing header counts
							// as a mismatch and the full key is sent back.
							String keyId = httpRequest.getHeader(X_Astp_Rsa_KeyId);
							response.setHeader(X_Astp_Rsa_KeyId, GwAstpRsaTool.getRSAPublicKeyId());
							if (!GwAstpRsaTool.getRSAPublicKeyId().equals(keyId)) { // 如果密钥不对返回密钥信息
								response.setHeader(X_Astp_Rsa_Key, GwAstpRsaTool.getRSAPublicKeyString());
							}
						} else if (handTypeDH) {
							String keyId = httpRequest.getHeader(X_Astp_Dh_KeyId);
							response.setHeader(X_Astp_Dh_KeyId, GwAstpDhTool.getPublicKeyId());
							if (!GwAstpDhTool.getPublicKeyId().equals(keyId)) { // 如果密钥不对返回密钥信息
								response.setHeader(X_Astp_Dh_Key, GwAstpDhTool.getPublicKeyString());
							}
						}
					} else if (hand.equals("head")) { // 只传送密钥 ID，验证请求方的密钥 ID 是否和服务端的一致
						if (handTypeRSA) {
							String keyId = httpRequest.getHeader(X_Astp_Rsa_KeyId);
							// On a mismatch no id header is set, and its absence is what tells the
							// client that its key id is wrong.
							if (GwAstpRsaTool.getRSAPublicKeyId().equals(keyId)) { // 密钥对了返回密钥ID
								response.setHeader(X_Astp_Rsa_KeyId, GwAstpRsaTool.getRSAPublicKeyId());
							}
						} else if (handTypeDH) {
							String keyId = httpRequest.getHeader(X_Astp_Dh_KeyId);
							if (GwAstpDhTool.getPublicKeyId().equals(keyId)) { // 密钥对了返回密钥ID
								response.setHeader(X_Astp_Dh_KeyId, GwAstpDhTool.getPublicKeyId());
							}
						}
					}
					
					// The digest is always taken over the server's current public key text,
					// whichever hand branch ran; "codebook64" is sent as a literal label.
					if (handTypeRSA) {
						response.setHeader(X_Astp_Verify_Type, "codebook64");
						response.setHeader(X_Astp_Verify_Key, getAstpVerifyTool().digestString(GwAstpRsaTool.getRSAPublicKeyString()));
					} else if (handTypeDH) {
						response.setHeader(X_Astp_Verify_Type, "codebook64");
						response.setHeader(X_Astp_Verify_Key, getAstpVerifyTool().digestString(GwAstpDhTool.getPublicKeyString()));
					}
					
					if (!hand.equals("head")) { // 非head握手直接返回，不处理body
						// Writing and flushing an empty body commits the response with the headers
						// above, and the chain is never invoked.
						response.getWriter().write("");
						response.getWriter().flush();
						return;
					}
				}
				// Reached by head handshakes and by requests without a handshake header; with no
				// crypto type the request goes through unchanged.
				String cryptoType = httpRequest.getHeader(X_Astp_Crypto_Type);
				if (cryptoType != null) {
					cryptoType = cryptoType.toUpperCase();
					if (!cryptoType.equals("AES")) {
						// The check is case-insensitive; any other value aborts the request with
						// an exception that propagates out of doFilter.
						throw new GwAstpException("目前服务器端只支持AES加密");
					}
					// body需要解密
					String crypto = httpRequest.getHeader(X_Astp_Aes_Key); // aes的密钥
					String keyExchange = httpRequest.getHeader(X_Astp_KeyExchange_Type);
					// Read separately from X-Astp-Hand-Type, so the key exchange can differ from
					// the handshake type and defaults to RSA on its own.
					if(keyExchange==null||"".equals(keyExchange)) keyExchange="RSA";
					keyExchange = keyExchange.toUpperCase();
					
					byte[] aesKey = null; // 解密AES秘钥
					if(keyExchange.equals("RSA")) {
						String keyId = httpRequest.getHeader(X_Astp_Rsa_KeyId); // 得到密钥ID
						// The client's key id must equal the current RSA key id; a missing id also
						// fails here, before any decryption is tried.
						if (!GwAstpRsaTool.getRSAPublicKeyId().equals(keyId)) { // 如果密钥不对
							throw new GwAstpException("公钥信息错误");
						} else {
							try {
								// The RSA-decrypted X-Astp-Aes-Key header becomes the raw AES key;
								// the RSA cipher name is taken from the client header as received.
								aesKey = GwAstpRsaTool.decryptByPrivateKey(crypto, httpRequest.getHeader(X_Astp_Rsa_Algorithm));
							} catch (Exception e) {
								throw new GwAstpException("解密aes密钥发生错误", e);
							}
						}
					}else if(keyExchange.equals("DH")) {
						String dhKey = httpRequest.getHeader(X_Astp_Dh_Key);
						if(dhKey==null||"".equals(dhKey)) {
							throw new GwAstpException("密钥交换模式为DH情况下缺少X-Astp-Dh-Key参数");
						}else {
							// In DH mode no key id is checked and X-Astp-Aes-Key is ignored: the
							// agreed secret from the client's public key is the AES key.
							aesKey = GwAstpDhTool.getSecretKey(dhKey, "AES");
						}
					}else {
						throw new GwAstpException("错误的密钥交换方式："+keyExchange);
					}
					
					Cipher cipher = null; // aes解密
					String aesKeyAlgorithm =   httpRequest.getHeader(X_Astp_Aes_Algorithm);
					if(aesKeyAlgorithm == null || "".equals(aesKeyAlgorithm)) {
						// The default transformation when the client names none; with NoPadding
						// the ciphertext length must be a multiple of the 16-byte AES block.
						aesKeyAlgorithm =  "AES/CBC/NoPadding";
					}
					try {
						cipher = Cipher.getInstance(aesKeyAlgorithm);
					} catch (Exception e) {
						throw new GwAstpException(X_Astp_Aes_Algorithm + " 设置错误:" + aesKeyAlgorithm, e);
					}
					// The key length decides the AES variant: 16, 24 or 32 bytes give AES-128,
					// -192 or -256, and other lengths fail in cipher.init.
					SecretKeySpec keyspec = new SecretKeySpec(aesKey, "AES");
					try {
						String iv = httpRequest.getHeader(X_Astp_Aes_SpecIv);
						// The IV header is used as raw text bytes converted with the RSA tool's
						// charset, not Base64-decoded. Without it, a mode that needs parameters,
						// such as CBC, throws InvalidKeyException on decrypt init, which is
						// reported as a key error.
						if(iv!=null) {
							IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes(GwAstpRsaTool.charset));
							cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
						}else {
							cipher.init(Cipher.DECRYPT_MODE, keyspec);
						}
					} catch (InvalidKeyException e) {
						throw new GwAstpException("AES密钥有误初始化解密器发生错误", e);
					} catch (InvalidAlgorithmParameterException e) {
						throw new GwAstpException("AES偏移量参数有误初始化解密器发生错误", e);
					}
					String params = httpRequest.getHeader(X_Astp_Crypto_Parameters);
					if(params!=null) { // 如果参数需要解密
						// The list is split without trimming, so "a, b" looks up a parameter named
						// " b".
						httpRequest = new GwAstpParameterRequestWrapper(httpRequest, cipher,params.split(","));
					}else {
						// Otherwise the whole body is read and decrypted in the wrapper's
						// constructor, before the chain runs.
						httpRequest = new GwAstpInputStreamRequestWrapper(httpRequest, cipher);
					}
				}
			}
		}
		// Secure, non-ASTP, head-handshake and decrypted requests all reach this point, carrying
		// either the original request or the wrapped one.
		filterChain.doFilter(httpRequest, response);
	}

}
