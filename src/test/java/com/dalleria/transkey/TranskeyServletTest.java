/*
 * Runs the transkey servlet in two embedded Jetty servers and talks to it over plain HTTP as a
 * browser would. It checks token handling, public key delivery, keyboard allocation, key images
 * and decryption of typed text. Client keeps one browser's cookie, request token, uuid and 16-byte
 * session key. It hands the key to the servlet RSA-encrypted, then types text by SEED-CBC
 * encrypting key-centre coordinates read from the server-side session. Every test gets its clients
 * through A or B, which reload the ini first, so no test depends on settings left by another.
 */
package com.dalleria.transkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalleria.ks2.KSSeed;
import com.dalleria.transkey.data.TranskeyBean;
import com.dalleria.transkey.data.TranskeySessionDataImpl;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives TranskeyServlet over HTTP in an embedded Jetty: server a runs the shipped web app, server
 * b a copy whose ini each test rewrites and reloads with op=getReLoadConfig (the servlet's
 * config is static, so every test first reloads the ini it needs).
 */
public class TranskeyServletTest {
	/**
	 * This rule is class-wide, so the copied web app and the generated key file last for every
	 * test and are removed after the last one.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static final String WEBAPP = "src/main/webapp", INI = "/WEB-INF/transkey/transkey.ini";
	static Server a, b;
	static File copy, ownDer;
	/**
	 * This 2048-bit RSA key is made once. Its private key is written to ownDer for the pKey
	 * setting, and its public key is sent as pubKey in the re-encryption test.
	 */
	static KeyPair own;

	/** The session store named in b's ini: it records the uuids it stored. */
	public static class Store extends TranskeySessionDataImpl {
		/**
		 * The servlet creates Store instances itself from the ini, so the test can reach the
		 * recorded uuids only through a static field. The set is synchronized because requests
		 * arrive on Jetty's threads.
		 */
		static final Set<String> uuids = Collections.synchronizedSet(new HashSet<String>());

		@Override
		public void addTranskeyBean(HttpServletRequest request, HttpServletResponse response, String uuid,
				TranskeyBean bean) throws Exception {
			// The uuid is recorded before delegating, so it is seen even if the parent store then
			// throws.
			uuids.add(uuid);
			super.addTranskeyBean(request, response, uuid, bean);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// b serves a full copy, so its ini can be rewritten while a keeps serving src/main/webapp
		// unchanged.
		copy = tmp.newFolder("webapp");
		Path from = Paths.get(WEBAPP);
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk yields each directory before its contents, so the directory is always
			// created before any file is copied into it.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = copy.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to);
				}
			}
		}
		a = start(WEBAPP);
		b = start(copy.getPath());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		own = g.generateKeyPair();
		ownDer = tmp.newFile("own.der");
		// The key is written as a bare PKCS#1 RSAPrivateKey rather than PKCS#8. This is the same
		// shape getPublicRsaKeyGivesTheConfiguredKey reads from the shipped private.der.
		Files.write(ownDer.toPath(), PrivateKeyInfo.getInstance(own.getPrivate().getEncoded()).parsePrivateKey()
				.toASN1Primitive().getEncoded());
	}

	static Server start(String dir) throws Exception {
		// Port 0 lets the system pick a free port; send reads the real port back from the
		// connector.
		Server s = new Server(new InetSocketAddress("127.0.0.1", 0));
		s.setHandler(new WebAppContext(dir, "/transkey"));
		s.start();
		return s;
	}

	@AfterClass
	public static void stop() throws Exception {
		a.stop();
		b.stop();
	}

	static Client A() throws Exception {
		// Reloading a's shipped ini undoes whatever an earlier B call configured, since both
		// servers share the settings. The reload is sent without a token.
		new Client(a, false).send(false, "getReLoadConfig");
		return new Client(a, true);
	}

	/** Client of b after rewriting b's ini as the shipped one plus these lines, and reloading it. */
	static Client B(String... lines) throws Exception {
		ini(lines);
		return new Client(b, true);
	}

	static void ini(String... lines) throws Exception {
		// The extra lines come after the shipped text and after the line naming Store, so every b
		// session is recorded in Store.uuids.
		String text = new String(Files.readAllBytes(Paths.get(WEBAPP + INI)), "UTF-8") + "\ndataProcessClassName="
				+ Store.class.getName() + "\n" + String.join("\n", lines) + "\n";
		Files.write(Paths.get(copy + INI), text.getBytes("UTF-8"));
		Client reload = new Client(b, false);
		reload.send(false, "getReLoadConfig");
		// The reload request carries no token, which the servlet accepts for this op, as
		// everyOpButReloadRefusesAMissingOrWrongToken shows.
		assertEquals(200, reload.code);
	}

	/** A browser: session cookie, request token, transkeyUuid and the 16 session-key bytes. */
	static class Client {
		final Server server;
		/**
		 * The uuid comes from nanoTime, so each client has its own transkeyUuid in a shared
		 * session.
		 */
		String cookie, token, location, uuid = "u" + System.nanoTime();
		byte[] key = new byte[16];
		int code;

		Client(Server server, boolean getToken) throws Exception {
			this.server = server;
			if (getToken) {
				// Only the digits of the getToken script are kept: "var TK_requestToken=123;"
				// gives 123.
				token = text(false, "getToken").replaceAll("\\D", "");
			}
		}

		/**
		 * kv must alternate names and values. A POST sends the same query in the body instead of
		 * the URL. The response code, Location header and session cookie are kept on the client
		 * for later calls and assertions.
		 */
		byte[] send(boolean post, String op, String... kv) throws Exception {
			StringBuilder q = new StringBuilder("op=" + op + "&transkeyUuid=" + uuid);
			if (token != null) {
				q.append("&TK_requestToken=").append(token);
			}
			for (int i = 0; i < kv.length; i += 2) {
				q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			URL url = new URL("http://127.0.0.1:" + port + "/transkey/transkeyServlet" + (post ? "" : "?" + q));
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			// Redirects are not followed, so tests can see the 302 to the error page and its
			// Location header.
			c.setInstanceFollowRedirects(false);
			if (cookie != null) {
				c.setRequestProperty("Cookie", cookie);
			}
			if (post) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				c.getOutputStream().write(q.toString().getBytes("UTF-8"));
			}
			code = c.getResponseCode();
			location = c.getHeaderField("Location");
			String set = c.getHeaderField("Set-Cookie");
			// Only a JSESSIONID cookie replaces the kept one, and only its name=value part is sent
			// back.
			if (set != null && set.startsWith("JSESSIONID=")) {
				cookie = set.split(";")[0];
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Error responses are read from the error stream, which can be null; the loop then
			// returns an empty body.
			try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
				byte[] buf = new byte[8192];
				for (int n; in != null && (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			}
			return out.toByteArray();
		}

		String text(boolean post, String op, String... kv) throws Exception {
			return new String(send(post, op, kv), "UTF-8");
		}

		/** Hex of the RSA PKCS#1 v1.5 encryption of m under the key that getPublicRsaKey gives. */
		String encrypt(byte[] m) throws Exception {
			// The answer is the exponent, then the modulus, in hex separated by ||, so en[1] is
			// the modulus.
			String[] en = text(false, "getPublicRsaKey").split("\\|\\|");
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
					.generatePublic(new RSAPublicKeySpec(new BigInteger(en[1], 16), new BigInteger(en[0], 16))));
			// The ciphertext is left-padded with zeros to 512 hex digits, which is 256 bytes.
			return String.format("%0512x", new BigInteger(1, rsa.doFinal(m)));
		}

		String setSessionKey(String mode) throws Exception {
			// Each call draws a fresh key, so later type and hmac calls use the newest one, which
			// must be the one the servlet holds.
			new SecureRandom().nextBytes(key);
			return text(true, "setSessionKey", "key", encrypt(key), "mode", mode);
		}

		String alloc(String name, String keyboardType, String fieldType) throws Exception {
			return text(true, "allocation", "name", name, "keyboardType", keyboardType, "fieldType", fieldType,
					"inputName", name + "Input");
		}

		HttpSession session() {
			SessionHandler h = ((WebAppContext) server.getHandler()).getSessionHandler();
			// The session is looked up in Jetty directly from the cookie's id, bypassing HTTP, so
			// tests can read server-side state.
			return h.getSession(h.getSessionIdManager().getId(cookie.substring("JSESSIONID=".length())));
		}

		Keyboard keyboard(String name) throws Exception {
			return new TranskeySessionDataImpl().getUserTranskeyKeyboard(session(), uuid, name);
		}

		/** The presses of text on keyboard name, encrypted as a client does, at each key's centre. */
		String type(String name, String text) throws Exception {
			Keyboard kb = keyboard(name);
			Vector<?> keys = TransKey.getMapping(kb);
			List<String> presses = new ArrayList<String>();
			for (char ch : text.toCharArray()) {
				// Keys are matched by lower-case name, so an upper-case letter presses the same
				// key as its lower-case form.
				String c = String.valueOf(ch), lower = c.toLowerCase();
				for (Object o : keys) {
					if (((Key) o).name.equals(lower)) {
						Rectangle r = ((Key) o).bounds.getBounds();
						// On a twin keyboard each press starts with l or u to choose the case. The
						// centre's x and y follow, for example "l 20 180".
						String plain = (kb.isTwin() ? (c.equals(lower) ? "l " : "u ") : "") + (int) r.getCenterX() + " "
								+ (int) r.getCenterY();
						List<String> hex = new ArrayList<String>();
						// The plaintext is zero-padded or cut to one 16-byte block, then SEED-CBC
						// encrypted with TransKey.IV and the session key. Each byte becomes
						// unpadded hex, so 0x0a is written as "a".
						for (byte x : new KSSeed().CBCEncrypt(Arrays.copyOf(plain.getBytes(), 16), TransKey.IV, key)) {
							hex.add(Integer.toHexString(x & 0xff));
						}
						presses.add(String.join(",", hex));
					}
				}
			}
			// Presses are joined by $, and the bytes within a press by commas.
			return String.join("$", presses);
		}

		String hmac(String value) throws Exception {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			// The HMAC-SHA1 key is the session key, and the result is written as 40 hex digits.
			return String.format("%040x", new BigInteger(1, mac.doFinal(value.getBytes("UTF-8"))));
		}

		String plain(String name, String value, String... crt) throws Exception {
			List<String> kv = new ArrayList<String>(Arrays.asList("name", name, "value", value, "hmac", hmac(value)));
			kv.addAll(Arrays.asList(crt));
			return text(true, "getPlainText", kv.toArray(new String[0]));
		}

		byte[] letter(String name, String ch) throws Exception {
			return send(true, "letter", "name", name, "value", type(name, ch));
		}
	}

	static int count(String s, String part) {
		// Limit -1 keeps trailing empty parts, so an occurrence at the very end still counts:
		// "a,b," split on "," gives 3 parts, which is 2 occurrences.
		return s.split(Pattern.quote(part), -1).length - 1;
	}

	static void assertPng(int width, int height, byte[] png) throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
	}

	/** The SEED key of an Xecure/Initecth/CertConn answer: SHA1(host + SHA1(ranData + suffix))[0..16]. */
	static byte[] crtKey(String ranDataAndSuffix) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		byte[] inner = sha.digest(ranDataAndSuffix.getBytes());
		sha.update("127.0.0.1:8443".getBytes());
		return Arrays.copyOf(sha.digest(inner), 16);
	}

	/** Opens an Xecure/Initecth/CertConn answer. */
	static String crtDecrypt(String answer, String ranDataAndSuffix, String iv) throws Exception {
		byte[] key = crtKey(ranDataAndSuffix);
		String[] hex = answer.split(",");
		byte[] cipher = new byte[hex.length];
		for (int i = 0; i < hex.length; i++) {
			cipher[i] = (byte) Integer.parseInt(hex[i], 16);
		}
		byte[] p = new KSSeed().CBCDecrypt(cipher, iv.getBytes(), key);
		// The last plaintext byte is read as the pad count; a last byte of 4 drops four bytes.
		return new String(p, 0, p.length - p[p.length - 1]);
	}

	@Test
	public void getTokenGivesATokenThatOpsAccept() throws Exception {
		Client c = A();
		String js = c.text(false, "getToken");
		// The token has 1 to 16 digits and no leading zero.
		assertTrue(js, js.matches("var TK_requestToken=[1-9][0-9]{0,15};"));
		c.token = js.substring("var TK_requestToken=".length(), js.length() - 1);
		// The token stays below 2^53, so a JavaScript number holds it exactly.
		assertTrue(Long.parseLong(c.token) < 1L << 53);
		assertTrue(c.text(false, "getPublicRsaKey").contains("||"));
	}

	@Test
	public void useTokenFalseNeedsNoTokenUntilTheIniIsReloaded() throws Exception {
		Client c = B("useToken=false");
		// With tokens off, getToken still answers, with the value 0.
		assertEquals("var TK_requestToken=0;", c.text(false, "getToken"));
		c.token = null;
		assertTrue(c.text(false, "getPublicRsaKey").contains("||"));
		// After reloading with tokens on, the same client's tokenless request is redirected.
		ini("useToken=true");
		c.send(false, "getPublicRsaKey");
		assertEquals(302, c.code);
	}

	@Test
	public void everyOpButReloadRefusesAMissingOrWrongToken() throws Exception {
		Client c = A();
		String good = c.token;
		// Each op is tried twice: with no token, and with the valid token plus one extra trailing
		// digit.
		for (String op : "getKey allocation letter equals getPlainText setSessionKey getPublicRsaKey".split(" ")) {
			for (String token : new String[] { null, good + "1" }) {
				c.token = token;
				// One parameter set is sent to every op, since only the token check is under test
				// here.
				c.send(true, op, "name", "q", "keyboardType", "qwerty", "fieldType", "text", "keyType", "lower");
				assertEquals(op, 302, c.code);
				assertTrue(op, c.location.endsWith("/transkey/error.jsp"));
			}
		}
		c.send(false, "getReLoadConfig");
		assertEquals(200, c.code);
		assertNull(c.location);
	}

	@Test
	public void getPublicRsaKeyGivesTheConfiguredKey() throws Exception {
		RSAPrivateKey k = RSAPrivateKey.getInstance(Files.readAllBytes(Paths.get(WEBAPP, "WEB-INF/transkey/private.der")));
		assertEquals(k.getPublicExponent().toString(16) + "||" + k.getModulus().toString(16),
				A().text(false, "getPublicRsaKey"));
		RSAPublicKey p = (RSAPublicKey) own.getPublic();
		assertEquals(p.getPublicExponent().toString(16) + "||" + p.getModulus().toString(16),
				B("pKey=" + ownDer).text(false, "getPublicRsaKey"));
	}

	@Test
	public void setSessionKeyKeepsTheKeyAndGivesTheKeyCoordinates() throws Exception {
		Client c = A();
		String xml = c.setSessionKey("common");
		// The stored session key is the hex of the 16 random bytes, zero-padded to 32 digits.
		assertEquals(String.format("%032x", new BigInteger(1, c.key)),
				new TranskeySessionDataImpl().getUserSeedKey(c.session(), c.uuid).getSessionKey());
		assertTrue(xml, xml.startsWith("<result>\n<script>\n") && xml.endsWith("</script>\n</result>\n"));
		for (String kb : "qwerty number qwerty_crt number_crt".split(" ")) {
			assertTrue(kb, xml.contains("var " + kb + " = new Array();"));
		}
		// 40 + 6 keys of qwerty, 12 + 4 of number, each type twice; four corners a key
		assertEquals(2 * (46 + 16), count(xml, "new Key()"));
		assertEquals(4 * 2 * (46 + 16), count(xml, "key.addPoint("));
		// The shift key's four corners run clockwise from the top left.
		assertTrue(xml.contains("key.name = \"shift\";\nkey.addPoint(0, 160);\nkey.addPoint(80, 160);\n"
				+ "key.addPoint(80, 200);\nkey.addPoint(0, 200);\n"));
		String mobile = c.setSessionKey("Mobile");
		assertTrue(mobile.contains("var qwertyMobile = new Array();") && mobile.contains("var numberMobile = new Array();"));
		// In Mobile mode only the mobile layouts are sent.
		assertFalse(mobile.contains("var qwerty = "));
	}

	@Test
	public void allocationAnswersTrueOrTheDummyKeys() throws Exception {
		Client c = A();
		assertEquals("true", c.alloc("q", "qwerty", "text"));
		String[] alloc = { "name", "q", "keyboardType", "qwerty", "fieldType", "text", "talkBack", "no" };
		// With talkBack set to anything other than true, allocation answers false.
		assertEquals("false", c.text(true, "allocation", alloc));
		alloc[7] = "true";
		// With talkBack=true, allocation answers the comma-separated indices of dummy slots. Each
		// index must point at a key with an empty name.
		String[] dummies = c.text(true, "allocation", alloc).split(",");
		Vector<?> keys = TransKey.getMapping(c.keyboard("q"));
		assertEquals(4, dummies.length); // 40 slots, 36 characters
		for (String i : dummies) {
			assertEquals("", ((Key) keys.get(Integer.parseInt(i))).name);
		}
	}

	@Test
	public void getKeyDrawsEachLayerOfTheAllocatedLayout() throws Exception {
		Client c = A();
		c.alloc("q", "qwerty", "text");
		c.alloc("n", "number", "text");
		List<byte[]> layers = new ArrayList<byte[]>();
		for (String layer : "lower upper special".split(" ")) {
			layers.add(c.send(false, "getKey", "name", "q", "keyType", layer));
			assertPng(400, 200, layers.get(layers.size() - 1));
		}
		// The lower and upper layers must be different images.
		assertFalse(Arrays.equals(layers.get(0), layers.get(1)));
		assertPng(200, 200, c.send(false, "getKey", "name", "n", "keyType", "single"));
		c.alloc("q", "qwerty", "text");
		// Allocating q again must give a different lower-layer image.
		assertFalse(Arrays.equals(layers.get(0), c.send(false, "getKey", "name", "q", "keyType", "lower")));
	}

	@Test
	public void letterShowsThePressedCharacterOrAStar() throws Exception {
		Client c = A();
		c.setSessionKey("common");
		c.alloc("n", "number", "text");
		c.alloc("t", "qwerty", "text");
		c.alloc("p", "qwerty", "password");
		byte[] five = c.letter("n", "5");
		assertPng(20, 24, five);
		// The same character drawn from a number keyboard and from a qwerty keyboard gives the
		// same image.
		assertArrayEquals(five, c.letter("t", "5"));
		assertFalse(Arrays.equals(five, c.letter("t", "7")));
		byte[] star = c.letter("p", "a");
		// A password field draws the same star whatever character is pressed.
		assertArrayEquals(star, c.letter("p", "b"));
		assertFalse(Arrays.equals(star, c.letter("t", "a")));

		Client d = B("isPlainTextMode=0");
		d.setSessionKey("common");
		d.alloc("n", "number", "text");
		d.alloc("p", "qwerty", "password");
		// With isPlainTextMode=0, letter answers plain text instead of a PNG.
		assertEquals("5", new String(d.letter("n", "5")));
		assertEquals("*", new String(d.letter("p", "a")));
	}

	@Test
	public void getPlainTextGivesTheTypedText() throws Exception {
		Client c = A();
		c.setSessionKey("common");
		c.alloc("q", "qwerty", "password");
		assertEquals("Ab1z", c.plain("q", c.type("q", "Ab1z")));
	}

	/** In debug mode (on before the crtcon classes first load: no other test reaches them). */
	@Test
	public void getPlainTextReencryptsTheTextForTheCertificateModules() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard output is swapped for a buffer so the debug log can be searched. Autoflush
		// makes each write show up at once, and the finally block restores the real stream.
		System.setOut(new PrintStream(log, true));
		try {
			reencrypt(log);
		} finally {
			System.setOut(stdout);
		}
	}

	void reencrypt(ByteArrayOutputStream log) throws Exception {
		Client c = B("isDebug=true"); // crtConnectType unset: CertConn with the ini's ranData and pbUserIV
		c.setSessionKey("common");
		c.text(true, "allocation", "name", "q", "keyboardType", "qwerty_crt", "fieldType", "text", "isCrt", "true");
		// ranData is unique to this run, so finding it in the log could only mean it was printed.
		String text = "pass1234word", value = c.type("q", text), ranData = "r" + System.nanoTime();
		// ranData is RSA-encrypted to the servlet's key and sent with the port.
		String[] xecure = { "crtType", "xecure", "encXecureRanData", c.encrypt(ranData.getBytes()), "sPort", "8443" };
		// With no connect type set, the answer uses one suffix and IV pair. Each of the two
		// reloads below switches the type, and each type must use its own pair.
		assertEquals(text, crtDecrypt(c.plain("q", value, xecure), ranData + "transkeyranddata", "transkeyuseriv16"));
		ini("isDebug=true", "crtConnectType=xecure");
		assertEquals(text, crtDecrypt(c.plain("q", value, xecure), ranData + "softforum", "sosiconnwithsofo"));
		ini("isDebug=true", "crtConnectType=initech");
		assertEquals(text, crtDecrypt(c.plain("q", value, xecure), ranData + "lumensoft", "lumenconnwithcrt"));

		// Despite the certificate label, the Base64 body is own's bare PKCS#1 public key.
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
				SubjectPublicKeyInfo.getInstance(own.getPublic().getEncoded()).parsePublicKey().getEncoded())
				+ "\n-----END CERTIFICATE-----";
		xecure[1] = "yettie";
		// The six xecure entries are copied, and pubKey and the PEM are added as entries 6 and 7.
		String[] yettie = Arrays.copyOf(xecure, 8);
		yettie[6] = "pubKey";
		yettie[7] = pem;
		byte[] answer = Base64.getMimeDecoder().decode(c.plain("q", value, yettie));
		Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		oaep.init(Cipher.DECRYPT_MODE, own.getPrivate());
		// The first 256 bytes wrap 32 bytes with OAEP: a 16-byte SEED key, then a 16-byte IV. The
		// rest of the answer is the SEED-CBC ciphertext.
		byte[] keyIv = oaep.doFinal(answer, 0, 256);
		assertEquals(32, keyIv.length);
		byte[] p = new KSSeed().CBCDecrypt(Arrays.copyOfRange(answer, 256, answer.length),
				Arrays.copyOfRange(keyIv, 16, 32), Arrays.copyOf(keyIv, 16));
		// The plaintext must be the text followed by a NUL; any bytes after it are not checked.
		assertEquals(text + "\0", new String(p, 0, text.length() + 1));

		// the debug log keeps its other lines but not the typed text, the random data or a SEED key
		String out = log.toString("UTF-8");
		assertTrue(out.contains("[getPlainText] XecureCipherData") && out.contains("[getPlainText] CertConnCipherData"));
		// The SEED keys are checked next, in the unpadded, comma-separated hex form that type also
		// uses.
		assertFalse(out.contains(text) || out.contains(ranData));
		for (String suffix : "transkeyranddata softforum lumensoft".split(" ")) {
			StringBuilder hex = new StringBuilder();
			for (byte x : crtKey(ranData + suffix)) {
				hex.append(Integer.toHexString(x & 0xff)).append(',');
			}
			assertFalse(suffix, out.contains(hex));
		}
	}

	@Test
	public void equalsSaysWhetherTwoFieldsHoldTheSameText() throws Exception {
		Client c = A();
		c.setSessionKey("common");
		c.alloc("p1", "qwerty", "password");
		c.alloc("p2", "qwerty", "password");
		String v1 = c.type("p1", "secret9");
		assertEquals("true", c.text(true, "equals", "name1", "p1", "value1", v1, "name2", "p2", "value2",
				c.type("p2", "secret9")));
		assertEquals("false", c.text(true, "equals", "name1", "p1", "value1", v1, "name2", "p2", "value2",
				c.type("p2", "secret8")));
	}

	@Test
	public void dataProcessClassNameNamesTheSessionStore() throws Exception {
		// B with no lines still names Store, so this uuid is recorded there. a's ini does not name
		// it, so d's bean is stored as a session attribute under its uuid.
		Client c = B();
		c.setSessionKey("common");
		assertTrue(Store.uuids.contains(c.uuid));
		Client d = A();
		d.setSessionKey("common");
		assertFalse(Store.uuids.contains(d.uuid));
		assertTrue(d.session().getAttribute(d.uuid) instanceof TranskeyBean);
	}

	@Test
	public void wrongHmacOrNoKeyboardGivesNoResult() throws Exception {
		Client c = A();
		c.setSessionKey("common");
		c.alloc("q", "qwerty", "text");
		String value = c.type("q", "abc");
		// An HMAC over a different value makes getPlainText answer an empty body.
		assertEquals("", c.text(true, "getPlainText", "name", "q", "value", value, "hmac", c.hmac(value + "$")));
		// For a keyboard name that was never allocated, getPlainText, getKey and letter all answer
		// empty.
		assertEquals("", c.plain("none", value));
		assertEquals(0, c.send(false, "getKey", "name", "none", "keyType", "lower").length);
		assertEquals(0, c.send(true, "letter", "name", "none", "value", value).length);
	}
}
