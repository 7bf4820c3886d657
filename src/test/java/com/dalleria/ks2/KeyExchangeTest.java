/*
 * Runs a full key exchange, then messages in both directions, for three client and server class
 * pairs. Each server is built from a certificate, its key file and the key's password; each client
 * from the certificate alone or, for KS_v3, from nothing. Every handshake passes the client's
 * keyInit output to the server's keyFinal and the server's reply to the client's keyFinal.
 */
package com.dalleria.ks2;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeyExchangeTest {
	static final String DIR = "src/test/resources/ks2/";

	@Test
	public void xm2KeyExchangeThenMessagesEachWay() throws Exception {
		for (String name : new String[] {"srv1024", "user"}) {	// 1024- and 2048-bit server keys
			byte[] cert = KSUtil.readFile(DIR + name + ".der");
			KSServer server = new KSServer(cert, KSUtil.readFile(DIR + name + ".key"), "test1234");
			KSClient client = new KSClient(cert);
			// The client's keyFinal returns 1 once the handshake completes.
			assertEquals(1, client.keyFinal(server.keyFinal(client.keyInit())));

			byte[] up = "client to server".getBytes(), down = "server to client, a longer reply".getBytes();
			assertArrayEquals(up, server.decrypt(client.encrypt(up)));
			assertArrayEquals(down, client.decrypt(server.encrypt(down)));
			// The B64 variants carry the same messages as Base64 text.
			assertArrayEquals(up, server.decryptB64(client.encryptB64(up)));
			assertArrayEquals(down, client.decryptB64(server.encryptB64(down)));
		}
	}

	@Test
	public void scp3NewProfileThenKeyExchangeThenMessagesEachWay() throws Exception {
		KS_v3 server = new KS_v3(KSUtil.readFile(DIR + "user.der"), KSUtil.readFile(DIR + "user.key"), "test1234");
		KS_v3 client = new KS_v3();
		// A fresh client's first handshake yields "new profile", and a second one on the same
		// objects yields "hand shake ok".
		assertEquals("new profile", client.keyFinal(server.keyFinal(client.keyInit(), 0), 0));
		assertEquals("hand shake ok", client.keyFinal(server.keyFinal(client.keyInit(), 0), 0));

		assertEquals("client to server", server.decode(client.encode("client to server"), false));
		assertEquals("server to client", client.decode(server.encode("server to client"), false));
		byte[] up = "sixteen bytes!!!".getBytes();
		// With true, decode returns the plaintext as Base64 text, here of exactly 16 bytes.
		assertEquals(new String(KSBase64.encode(up)), server.decode(client.encode(up), true));
		assertEquals("reply", client.decode(server.encode("reply".getBytes()), false));
	}

	@Test
	public void scp3MessageWithBadMacLeavesSequenceAsItWas() throws Exception {
		byte[] cert = KSUtil.readFile(DIR + "user.der");
		KSServer3 server = new KSServer3(cert, KSUtil.readFile(DIR + "user.key"), "test1234");
		KSClient3 client = new KSClient3(cert);
		assertEquals(1, client.keyFinal(server.keyFinal(client.keyInit())));
		// Sequence checking is switched on for both sides before any message is exchanged.
		server.seqCheckOn();
		client.seqCheckOn();
		byte[] up = client.encode("first".getBytes()), down = server.encode("first".getBytes());
		up[24] = down[24] = 0x7f;	// sequence number (after type, length and 20-byte session id) made high: MAC no longer matches
		try { server.decode(up); fail(); } catch (KSException e) { assertTrue(e.getMessage().contains("bad mac")); }
		try { client.decode(down); fail(); } catch (KSException e) { assertTrue(e.getMessage().contains("bad mac")); }
		// Each side still accepts the next valid message, so the rejected one left its sequence
		// counter unchanged.
		assertEquals("second", new String(server.decode(client.encode("second".getBytes()))));
		assertEquals("second", new String(client.decode(server.encode("second".getBytes()))));
	}
}
