/*
 * Checks that a KSE2E envelope made for the test certificate opens with KSPkcs7Util and the
 * certificate's key, and that KSE2E decrypts a SEED-CBC reply made from the keys inside. The
 * opened data holds the 20-byte session id, a 16-byte IV at offset 20, a 16-byte key at 36, and
 * the plaintext from 52.
 */
package com.dalleria.ks2;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class E2ETest {
	@Test
	public void serverOpensEnvelopeAndAnswersWithItsKey() throws Exception {
		byte[] cert = KSUtil.readFile("src/test/resources/ks2/user.der");
		byte[] sid = new KSRand().getRandByte(20), plain = "e2e secret text".getBytes();
		KSE2E e2e = new KSE2E(cert);
		String env = e2e.encrypt(plain, sid);

		KSPkcs7Util p7 = new KSPkcs7Util(cert, KSUtil.readFile("src/test/resources/ks2/user.key"), "test1234");
		byte[] data = p7.envelopeVerify(KSBase64.decode(env));
		assertArrayEquals(sid, Arrays.copyOfRange(data, 0, 20));
		assertArrayEquals(plain, Arrays.copyOfRange(data, 52, data.length));

		byte[] reply = "the server's reply".getBytes();
		byte[] padded = Arrays.copyOf(reply, 32);
		// The 18-byte reply is padded to 32 with 14 bytes of value 14.
		Arrays.fill(padded, reply.length, 32, (byte) (32 - reply.length));
		byte[] cipher = new KSSeed().CBCEncrypt(padded, Arrays.copyOfRange(data, 20, 36), Arrays.copyOfRange(data, 36, 52));
		assertArrayEquals(reply, e2e.decrypt(KSBase64.encode(cipher)));
	}
}
