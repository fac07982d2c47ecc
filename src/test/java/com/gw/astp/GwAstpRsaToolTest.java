package com.gw.astp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import javax.crypto.IllegalBlockSizeException;

import org.junit.jupiter.api.Test;

class GwAstpRsaToolTest {

	private final byte[] clearText = "ASTP 公钥/私钥加解密".getBytes(StandardCharsets.UTF_8);

	@Test
	void publicKeyEncryptPrivateKeyDecrypt() throws Exception {
		String cipherText = GwAstpRsaTool.encryptByPublicKey(clearText, null);
		assertArrayEquals(clearText, GwAstpRsaTool.decryptByPrivateKey(cipherText, null));
	}

	@Test
	void privateKeyEncryptPublicKeyDecrypt() throws Exception {
		String cipherText = GwAstpRsaTool.encryptByPrivateKey(clearText, "");
		assertArrayEquals(clearText, GwAstpRsaTool.decryptByPublicKey(cipherText, ""));
	}

	@Test
	void moreThanOneBlockThrows() {
		assertThrows(IllegalBlockSizeException.class, () -> GwAstpRsaTool.encryptByPublicKey(new byte[246], null));
	}
}
