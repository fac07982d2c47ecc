/*
 * Plays the client side of the Diffie-Hellman exchange against GwAstpDhTool and checks that both
 * ends derive the same AES key; it also reuses the RSA test's race helper to check that concurrent
 * first calls see one server key.
 */
package com.gw.astp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;

import org.junit.jupiter.api.Test;

class GwAstpDhToolTest {

	/** 客户端一方：用服务器 DH 公钥（Base64）的参数生成自己的密钥对，返回 {客户端公钥 X.509 字节, 协商出的 AES 密钥} */
	static byte[][] clientSide(String serverPublicKey) throws Exception {
		DHPublicKey serverKey = (DHPublicKey) KeyFactory.getInstance("DH")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(serverPublicKey)));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
		// The client key pair must use the server key's group parameters, or the agreement with
		// the server key cannot be completed.
		generator.initialize(serverKey.getParams());
		KeyPair client = generator.generateKeyPair();
		KeyAgreement agreement = KeyAgreement.getInstance("DH");
		agreement.init(client.getPrivate());
		agreement.doPhase(serverKey, true);
		// Index 0 is what the filter test later sends Base64-encoded as X-Astp-Dh-Key; index 1 is
		// the shared secret as AES key bytes.
		return new byte[][] { client.getPublic().getEncoded(), agreement.generateSecret("AES").getEncoded() };
	}

	@Test
	void secretKeyMatchesClientSide() throws Exception {
		byte[][] client = clientSide(GwAstpDhTool.getPublicKeyString());
		assertArrayEquals(client[1], GwAstpDhTool.getSecretKey(client[0], "AES"));
	}

	@Test
	void concurrentFirstCallsPublishOneKey() throws Exception {
		assertEquals(1, GwAstpRsaToolTest.firstCallsAtOnce("com.gw.astp.GwAstpDhTool", "getPublicKeyString").size());
	}
}
