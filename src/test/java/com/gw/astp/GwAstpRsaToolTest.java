/*
 * Checks that the RSA helper round-trips data in both key directions, rejects input longer than
 * one block, and builds its key pair only once under concurrent first use; the race helper is
 * shared with the DH test.
 */
package com.gw.astp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.IllegalBlockSizeException;

import org.junit.jupiter.api.Test;

class GwAstpRsaToolTest {

	private final byte[] clearText = "ASTP 公钥/私钥加解密".getBytes(StandardCharsets.UTF_8);

	/** 在新的类加载器里载入 className（密钥对尚未生成），8 个线程同时第一次调用 method，返回它们得到的不同结果 */
	static Set<Object> firstCallsAtOnce(String className, String method) throws Exception {
		URL classes = GwAstpRsaTool.class.getProtectionDomain().getCodeSource().getLocation();
		// A loader with a null parent and only the main classes' location defines a fresh copy of
		// the class, so its static key is not yet built even if other tests already used it.
		Method first = new URLClassLoader(new URL[] { classes }, null).loadClass(className).getMethod(method);
		ExecutorService pool = Executors.newFixedThreadPool(8);
		// All eight tasks block on the latch so that their first calls start together.
		CountDownLatch start = new CountDownLatch(1);
		List<Future<Object>> calls = new ArrayList<Future<Object>>();
		for (int i = 0; i < 8; i++) {
			calls.add(pool.submit(() -> {
				start.await();
				return first.invoke(null);
			}));
		}
		start.countDown();
		// Equal key strings collapse in the set, so a size of 1 means every thread got the same
		// key.
		Set<Object> results = new HashSet<Object>();
		for (Future<Object> call : calls) {
			results.add(call.get());
		}
		pool.shutdown();
		return results;
	}

	@Test
	void concurrentFirstCallsPublishOneKey() throws Exception {
		assertEquals(1, firstCallsAtOnce("com.gw.astp.GwAstpRsaTool", "getRSAPublicKeyString").size());
	}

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
		// A 246-byte input is expected to exceed one block, so the cipher throws instead of
		// splitting the input.
		assertThrows(IllegalBlockSizeException.class, () -> GwAstpRsaTool.encryptByPublicKey(new byte[246], null));
	}
}
