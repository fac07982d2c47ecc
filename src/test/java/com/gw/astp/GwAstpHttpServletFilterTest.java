/*
 * Starts the sample webapp in embedded Jetty and acts as a client that learns everything from
 * response headers. Handshake tests fetch a key with get, check its verify digest, then probe post
 * and head with stale and current key IDs. Exchange tests send an AES key, either RSA-wrapped or
 * DH-derived, encrypt a body or selected parameters, and expect the echo servlet to return the
 * plaintext. Other tests check that requests without X-Astp-Version pass through untouched and
 * that bad crypto headers give a 500 page with a set message.
 */
package com.gw.astp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** 在嵌入的 Jetty 里启动示例应用（src/test/webapp），客户端只凭响应头完成握手和加密 */
class GwAstpHttpServletFilterTest {

	/**
	 * Sent in X-Astp-Aes-SpecIv and used as the cipher IV; its 16 ISO-8859-1 bytes match the AES
	 * block size.
	 */
	private static final String	IV		= "0123456789abcdef";
	/** AES/CBC/NoPadding 要求明文是 16 字节的整数倍：这段 UTF-8 正好 32 字节 */
	private static final String	BODY	= "交给应用的明文 body 12345";

	private static Server	server;
	private static String	url;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets Jetty choose a free port, which is read back through getURI.
		server = new Server(0);
		server.setHandler(new WebAppContext("src/test/webapp", "/"));
		server.start();
		url = server.getURI().toString() + "echo";
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/** 发送请求，headers 为成对的名字和值（值为 null 的不发送） */
	private static HttpURLConnection send(String query, byte[] body, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
		connection.setRequestProperty("Accept-Charset", "utf-8");
		// Walks the varargs two at a time, so headers must have an even length.
		for (int i = 0; i < headers.length; i += 2) {
			if (headers[i + 1] != null) {
				connection.setRequestProperty(headers[i], headers[i + 1]);
			}
		}
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.getOutputStream().write(body);
		}
		return connection;
	}

	private static String read(HttpURLConnection connection) throws IOException {
		// HttpURLConnection throws from getInputStream on 4xx and 5xx codes, so error pages are
		// read from the error stream instead.
		InputStream inputStream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int _byte;
		while ((_byte = inputStream.read()) != -1) {
			out.write(_byte);
		}
		return out.toString("UTF-8");
	}

	private static String base64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	private static Cipher aes(byte[] key, String algorithm) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV.getBytes(StandardCharsets.ISO_8859_1)));
		return cipher;
	}

	/** get 握手，核对验证密钥，返回 {密钥ID, 公钥} */
	private static String[] getHandshake(String handType, String keyIdHeader, String keyHeader) throws Exception {
		HttpURLConnection get = send("", null, "X-Astp-Version", "1.0", "X-Astp-Hand", "get", "X-Astp-Hand-Type", handType);
		// A get handshake answers with an empty body; only the headers carry the key.
		assertEquals("", read(get));
		String keyId = get.getHeaderField(keyIdHeader);
		String key = get.getHeaderField(keyHeader);
		assertEquals("codebook64", get.getHeaderField("X-Astp-Verify-Type"));
		// Recomputes the verify key as Base64 of SHA-256 over the key's ISO-8859-1 bytes, as
		// GwAstpVerifyTool does.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(base64(digest), get.getHeaderField("X-Astp-Verify-Key"));
		return new String[] { keyId, key };
	}

	/** get 之后再做 post（过期的和正确的密钥ID）和 head 握手 */
	private static void handshake(String handType, String keyIdHeader, String keyHeader) throws Exception {
		String[] server = getHandshake(handType, keyIdHeader, keyHeader);
		String keyId = server[0];
		String key = server[1];
		// An uppercase POST with an unknown key ID is still answered, with the current ID and the
		// full key sent again.
		HttpURLConnection stale = send("", null, "X-Astp-Version", "1.0", "X-Astp-Hand", "POST", "X-Astp-Hand-Type", handType, keyIdHeader, "stale");
		assertEquals(keyId, stale.getHeaderField(keyIdHeader));
		assertEquals(key, stale.getHeaderField(keyHeader));

		// With the current ID the server only confirms the ID and leaves the key header out.
		HttpURLConnection right = send("", null, "X-Astp-Version", "1.0", "X-Astp-Hand", "post", "X-Astp-Hand-Type", handType, keyIdHeader, keyId);
		assertEquals(keyId, right.getHeaderField(keyIdHeader));
		assertNull(right.getHeaderField(keyHeader));

		// head 握手之后请求照常交给应用
		HttpURLConnection head = send("?a=1", null, "X-Astp-Version", "1.0", "X-Astp-Hand", "head", "X-Astp-Hand-Type", handType, keyIdHeader, keyId);
		// No body was sent, so the echo is just a newline and the query parameter.
		assertEquals("\na=1", read(head));
		assertEquals(keyId, head.getHeaderField(keyIdHeader));
		assertNull(send("", null, "X-Astp-Version", "1.0", "X-Astp-Hand", "head", "X-Astp-Hand-Type", handType, keyIdHeader, "stale").getHeaderField(keyIdHeader));
	}

	/** RSA 握手后用服务器公钥加密 AES 密钥，返回 {X-Astp-Rsa-KeyId 的值, X-Astp-Aes-Key 的值} */
	private static String[] rsaKeyExchange(byte[] aesKey) throws Exception {
		// A null hand type leaves the X-Astp-Hand-Type header out, and the RSA key headers are
		// still expected.
		String[] server = getHandshake(null, "X-Astp-Rsa-KeyId", "X-Astp-Rsa-Key");
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(server[1]))));
		// The RSA-encrypted AES key travels Base64-encoded in X-Astp-Aes-Key next to the key ID.
		return new String[] { server[0], base64(rsa.doFinal(aesKey)) };
	}

	private static byte[] randomAesKey() {
		byte[] aesKey = new byte[16];
		new SecureRandom().nextBytes(aesKey);
		return aesKey;
	}

	@Test
	void rsaHandshake() throws Exception {
		handshake("rsa", "X-Astp-Rsa-KeyId", "X-Astp-Rsa-Key");
	}

	@Test
	void dhHandshake() throws Exception {
		handshake("DH", "X-Astp-Dh-KeyId", "X-Astp-Dh-Key");
	}

	@Test
	void rsaKeyExchangeDecryptsBody() throws Exception {
		byte[] aesKey = randomAesKey();
		String[] exchange = rsaKeyExchange(aesKey);
		// One unpadded CBC encryption of the 32-byte body; the server has to decrypt it with the
		// RSA-delivered key and the IV from the header.
		byte[] body = aes(aesKey, "AES/CBC/NoPadding").doFinal(BODY.getBytes(StandardCharsets.UTF_8));
		HttpURLConnection connection = send("", body, "X-Astp-Version", "1.0", "X-Astp-Crypto-Type", "aes", "X-Astp-Rsa-KeyId", exchange[0],
				"X-Astp-Aes-Key", exchange[1], "X-Astp-Aes-SpecIv", IV);
		assertEquals(BODY, read(connection));
	}

	@Test
	void dhKeyExchangeDecryptsBody() throws Exception {
		// The client derives its AES key from the DH key returned by a handshake of type DH.
		byte[][] client = GwAstpDhToolTest.clientSide(getHandshake("DH", "X-Astp-Dh-KeyId", "X-Astp-Dh-Key")[1]);
		byte[] body = aes(client[1], "AES/CBC/NoPadding").doFinal(BODY.getBytes(StandardCharsets.UTF_8));
		HttpURLConnection connection = send("", body, "X-Astp-Version", "1.0", "X-Astp-Crypto-Type", "AES", "X-Astp-KeyExchange-Type", "DH",
				"X-Astp-Dh-Key", base64(client[0]), "X-Astp-Aes-SpecIv", IV);
		assertEquals(BODY, read(connection));
	}

	@Test
	void cryptoParametersAreDecrypted() throws Exception {
		byte[] aesKey = randomAesKey();
		String[] exchange = rsaKeyExchange(aesKey);
		Cipher cipher = aes(aesKey, "AES/CBC/PKCS5Padding");
		StringBuilder query = new StringBuilder("?plain=x");
		for (String[] param : new String[][] { { "name", "张三" }, { "tag", "a" }, { "tag", "b" } }) {
			// doFinal resets the cipher to its initial IV, so each value is encrypted on its own;
			// the Base64 text is URL-encoded because it can contain plus, slash and equals signs.
			String value = base64(cipher.doFinal(param[1].getBytes(StandardCharsets.UTF_8)));
			query.append('&').append(param[0]).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		// Only names listed in X-Astp-Crypto-Parameters are decrypted, so plain stays as sent;
		// PKCS5 padding lets values of any length be encrypted.
		HttpURLConnection connection = send(query.toString(), null, "X-Astp-Version", "1.0", "X-Astp-Crypto-Type", "AES", "X-Astp-Rsa-KeyId", exchange[0],
				"X-Astp-Aes-Key", exchange[1], "X-Astp-Aes-Algorithm", "AES/CBC/PKCS5Padding", "X-Astp-Aes-SpecIv", IV, "X-Astp-Crypto-Parameters", "name,tag");
		// The expected text has no body part and lists both tag values, each decrypted.
		assertEquals("\nplain=x\nname=张三\ntag=a\ntag=b", read(connection));
	}

	@Test
	void requestWithoutVersionPassesThrough() throws Exception {
		// Without X-Astp-Version the AES and hand headers are ignored and the plain body reaches
		// the servlet unchanged.
		HttpURLConnection connection = send("?a=1", "not encrypted".getBytes(StandardCharsets.UTF_8), "X-Astp-Crypto-Type", "AES", "X-Astp-Hand", "get");
		assertEquals("not encrypted\na=1", read(connection));
	}

	private static void assertRefused(String message, String... headers) throws Exception {
		// Each refused request carries a one-block body of zeros and is expected to get a 500 page
		// containing the message.
		HttpURLConnection connection = send("", new byte[16], headers);
		assertEquals(500, connection.getResponseCode());
		String page = read(connection);
		assertTrue(page.contains(message), page);
	}

	@Test
	void refusals() throws Exception {
		// Covers an unsupported cipher, an unknown RSA key ID, DH without a client key and an
		// unknown exchange type.
		assertRefused("目前服务器端只支持AES加密", "X-Astp-Version", "1.0", "X-Astp-Crypto-Type", "DES");
		assertRefused("公钥信息错误", "X-Astp-Version", "1.0", "X-Astp-Crypto-Type", "AES", "X-Astp-Rsa-KeyId", "stale");
		assertRefused("密钥交换模式为DH情况下缺少X-Astp-Dh-Key参数", "X-Astp-Version", "1.0", "X-Astp-Crypto-Type", "AES", "X-Astp-KeyExchange-Type", "DH");
		assertRefused("错误的密钥交换方式：ECDH", "X-Astp-Version", "1.0", "X-Astp-Crypto-Type", "AES", "X-Astp-KeyExchange-Type", "ECDH");
	}
}
