/*
 * Compares the ks2 codecs, ciphers and big-number arithmetic against openssl, Bouncy Castle and
 * the JDK, using files under D and a temporary folder. Where both directions exist, a test checks
 * both: encoding against the reference and decoding the reference back. pemMatchesOpenssl starts
 * an openssl process, so it needs openssl on the PATH and fails on a non-zero exit code.
 */
package com.dalleria.ks2;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CBCModeCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PEM, hex, Base64, file helpers, SEED, the password cipher, KSConfig and PKCS#1.
 */
public class CodecTest {
	static final String D = "src/test/resources/ks2/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(Paths.get(path));
	}

	/** PEM text equals what openssl wrote of the same key, and openssl reads KSPem's certificate. */
	@Test
	public void pemMatchesOpenssl() throws Exception {
		String keyPem = new String(read(D + "user.key.pem"), "US-ASCII");
		assertEquals(keyPem, KSPem.encodePem(read(D + "user.p8.der"), "PRIVATE KEY"));
		File key = tmp.newFile();
		// decodePemFile writes the DER bytes of keyPem to the given path, which is compared with
		// the DER file below.
		KSPem.decodePemFile(key.getPath(), keyPem);
		assertArrayEquals(read(D + "user.p8.der"), read(key.getPath()));

		File pem = tmp.newFile(), der = tmp.newFile();
		Files.write(pem.toPath(), KSPem.encodePemFile(D + "user.der", "CERTIFICATE").getBytes("US-ASCII"));
		// inheritIO sends openssl's output to the test's console.
		Process p = new ProcessBuilder("openssl", "x509", "-in", pem.getPath(), "-outform", "DER", "-out", der.getPath())
				.inheritIO().start();
		assertEquals(0, p.waitFor());
		assertArrayEquals(read(D + "user.der"), read(der.getPath()));
	}

	/** Hex and Base64 forms as Bouncy Castle and the JDK write them; int packing and the file helpers. */
	@Test
	public void convertsAndStores() throws Exception {
		byte[] b = MessageDigest.getInstance("SHA-256").digest(read(D + "user.der"));
		// The regex puts a space after each pair of hex digits except the last, so "abcd" becomes
		// "ab cd".
		String hex = Hex.toHexString(b), spaced = hex.replaceAll("(..)(?!$)", "$1 ");
		assertEquals(hex, KSHex.encodeLower(b));
		assertEquals(hex.toUpperCase(), KSHex.encodeUpper(b));
		assertEquals(spaced, KSHex.encodeLowerSpace(b));
		assertEquals(spaced.toUpperCase(), KSHex.encodeUpperSpace(b));
		assertArrayEquals(b, KSHex.decode(hex.toUpperCase()));
		assertEquals(hex, KSUtil.bintoHex(b));
		assertArrayEquals(b, KSUtil.hextoBin(hex));
		assertEquals(Base64.getEncoder().encodeToString(b), KSUtil.bintoText(b));
		// A MIME encoding with 8-character lines and CRLF breaks checks that texttoBin skips line
		// breaks.
		assertArrayEquals(b, KSUtil.texttoBin(Base64.getMimeEncoder(8, "\r\n".getBytes()).encodeToString(b)));
		// ByteBuffer is big-endian, so the expected bytes are 89 ab cd ef.
		byte[] four = ByteBuffer.allocate(4).putInt(0x89abcdef).array();
		assertArrayEquals(four, KSUtil.intToByte(0x89abcdef));
		assertEquals(0x89abcdef, KSUtil.byteToInt(four));
		// Reads the four bytes from offset 2 (ab cd ef 12) as one big-endian int.
		assertEquals(0xabcdef12, KSUtil.byteToInt(new byte[] {0, 0, (byte) 0xab, (byte) 0xcd, (byte) 0xef, 0x12}, 2));

		String f = tmp.newFile().getPath();
		KSUtil.saveFile(f, b);
		assertArrayEquals(b, read(f));
		assertArrayEquals(b, KSUtil.readFile(f));
		// Writes the 10 bytes of b from offset 4, so the file now holds b[4..14).
		KSUtil.saveFile(f, b, 4, 10);
		assertArrayEquals(Arrays.copyOfRange(b, 4, 14), read(f));
		byte[] part = KSUtil.readFile(f, 3, 7);	// the file's first 7 bytes at offset 3 of a file-sized array
		assertArrayEquals(Arrays.copyOfRange(b, 4, 11), Arrays.copyOfRange(part, 3, 10));
	}

	/** KSDer's INTEGER and context-specific tag numbers as Bouncy Castle encodes them. */
	@Test
	public void derMatchesBouncyCastle() throws Exception {
		KSDer der = new KSDer();
		// 200 needs a leading zero byte because its top bit is set, giving 02 02 00 c8, while 1024
		// gives 02 02 04 00.
		for (int v : new int[] {200, 1024})
			assertArrayEquals(new ASN1Integer(v).getEncoded(), der.INTEGER(v));
		for (boolean explicit : new boolean[] {false, true})	// [5] primitive (0x85) and constructed (0xa5)
			assertEquals(5, der.dCONTEXTSPECIFIC(new DERTaggedObject(explicit, 5, new DEROctetString(new byte[3])).getEncoded(), 0).spec);
	}

	/** SEED against the test vectors of RFC 4269 (appendix B); the password cipher against Bouncy Castle's SEED-CBC. */
	@Test
	public void seedAndPassword() throws Exception {
		String[][] rfc4269 = { // key, plaintext, ciphertext
				{"00000000000000000000000000000000", "000102030405060708090A0B0C0D0E0F", "5EBAC6E0054E166819AFF1CC6D346CDB"},
				{"000102030405060708090A0B0C0D0E0F", "00000000000000000000000000000000", "C11F22F20140505084483597E4370F43"},
				{"4706480851E61BE85D74BFB3FD956185", "83A2F8A288641FB9A4E9A5CC2F131C7D", "EE54D13EBCAE706D226BC3142CD40D4A"},
				{"28DBC3BC49FFD87DCFA509B11D422BE7", "B41E6BE2EBA84A148E2EED84593C5EC7", "9B9B7BFCD1813CB95D0B3618F40F5122"}};
		KSSeed seed = new KSSeed();
		byte[] zero = new byte[16];
		// With a zero IV and a single block, CBC equals the plain block encryption that the RFC
		// vectors give.
		for (String[] v : rfc4269) {
			byte[] key = Hex.decode(v[0]), pt = Hex.decode(v[1]), ct = Hex.decode(v[2]);
			assertArrayEquals(ct, seed.CBCEncrypt(pt, zero, key));
			assertArrayEquals(pt, seed.CBCDecrypt(ct, zero, key));
		}

		// KSPasswd: SEED-CBC, zero key, IV of 0x01 bytes, padLen + 1 bytes of padLen
		byte[] pwd = "test1234".getBytes("US-ASCII"), block = Arrays.copyOf(pwd, 16);
		// "test1234" is 8 bytes, so padLen is 7, and 8 bytes of 7 fill the block to 16.
		Arrays.fill(block, 8, 16, (byte) 7);
		CBCModeCipher cbc = CBCBlockCipher.newInstance(new SEEDEngine());
		byte[] iv = new byte[16], expected = new byte[16];
		Arrays.fill(iv, (byte) 1);
		cbc.init(true, new ParametersWithIV(new KeyParameter(new byte[16]), iv));
		// One block of Bouncy Castle SEED-CBC under the zero key and the 0x01 IV gives the
		// ciphertext the password cipher must match.
		cbc.processBlock(block, 0, expected, 0);
		KSPasswd passwd = new KSPasswd();
		assertArrayEquals(expected, passwd.pwdEncrypt(pwd));
		assertArrayEquals(pwd, passwd.pwdDecrypt(expected));
	}

	/** v1.5 and OAEP (SHA-1, MGF1) encryption both ways with the JCE, and SHA-256 v1.5 signatures, with the key KSConfig loads. */
	@Test
	public void pkcs1MatchesJce() throws Exception {
		byte[] cert = read(D + "user.der");
		// KSConfig is loaded from the certificate, its key file and the key's password, and its
		// certificate hash must be the SHA-1 of the DER certificate.
		KSConfig.init(D + "user.der", D + "user.key", "test1234");
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(cert), KSConfig.getCertHash());
		KSPkcs1PrivateKey priv = KSConfig.getPkcs1Key();
		KSPkcs1PublicKey pub = new KSX509Util(cert).getPkcs1PublicKey();
		PublicKey jpub = new JcaX509CertificateConverter().getCertificate(new X509CertificateHolder(cert)).getPublicKey();
		PrivateKey jpriv = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read(D + "user.p8.der")));
		KSPkcs1 p1 = new KSPkcs1();
		byte[] m = "PKCS#1 message".getBytes("UTF-8");

		String v15 = "RSA/ECB/PKCS1Padding", oaep = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
		// Both paddings are random, so encryption is checked only by the other side decrypting it,
		// in each direction.
		assertArrayEquals(m, jce(v15, Cipher.DECRYPT_MODE, jpriv, p1.RsaesPkcs1V15Encrypt(pub, m)));
		assertArrayEquals(m, p1.RsaesPkcs1V15Decrypt(priv, jce(v15, Cipher.ENCRYPT_MODE, jpub, m)));
		assertArrayEquals(m, jce(oaep, Cipher.DECRYPT_MODE, jpriv, p1.RsaesOaepEncrypt(pub, m)));
		assertArrayEquals(m, p1.RsaesOaepDecrypt(priv, jce(oaep, Cipher.ENCRYPT_MODE, jpub, m)));

		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(jpriv);
		s.update(m);
		byte[] sig = s.sign();
		// PKCS#1 v1.5 signatures are deterministic, so KSPkcs1's must equal the JDK's byte for
		// byte; Verify returns 0 for a match and non-zero otherwise.
		assertArrayEquals(sig, p1.RsassaPkcs1V15Sign(priv, m));
		assertEquals(0, p1.RsassaPkcs1V15Verify(pub, m, sig));
		assertNotEquals(0, p1.RsassaPkcs1V15Verify(pub, "another message".getBytes("UTF-8"), sig));
	}

	@Test
	public void bigIntMatchesBigInteger() {
		java.util.function.BiFunction<java.math.BigInteger, Integer, int[]> w = (v, k) -> {
			int[] a = new int[k];	// KSBigInt words: unsigned 32-bit, least significant first
			for (int i = 0; i < k; i++) a[i] = v.shiftRight(32 * i).intValue();
			return a;
		};
		java.util.function.Function<int[], java.math.BigInteger> big = a -> new java.math.BigInteger(1, KSPkcs1.I2OSP(a, a.length * 4));
		// The fixed seed makes the random operands the same on every run.
		java.util.Random r = new java.util.Random(10);
		// 2048 bits fill 64 words, while 1000 bits need 32 words with only 8 bits used in the top
		// one.
		for (int bits : new int[] { 2048, 1000 }) {	// modulus top word with its top bit set, and clear
			// setBit(0) makes n odd, and e is reduced below n, so e also serves as the expected
			// remainder in the reduction check.
			java.math.BigInteger n = new java.math.BigInteger(bits, r).setBit(bits - 1).setBit(0), e = new java.math.BigInteger(bits, r).mod(n);
			// x has 80 bits fewer than n, so it fits in k - 2 words (1968 of 1984 bits for 2048).
			// y = n * 2^bits + e, so y mod n is e, and y fits in 2k words.
			java.math.BigInteger x = new java.math.BigInteger(bits - 80, r), y = n.shiftLeft(bits).add(e);
			int k = (bits + 31) / 32;
			KSBigInt b = new KSBigInt();
			assertEquals(x.modPow(e, n), big.apply(b.modExp(w.apply(x, k), w.apply(e, k), w.apply(n, k))));
			// The base is passed in k - 2 words and the exponent in k + 1, so modExpWindowMont
			// must handle operands whose lengths differ from the modulus.
			assertEquals(x.modPow(e, n), big.apply(b.modExpWindowMont(w.apply(x, k - 2), k - 2, w.apply(e, k + 1), k, w.apply(n, k), k)));
			assertEquals(e, big.apply(b.modReduction(w.apply(y, 2 * k), 2 * k, w.apply(n, k), k)));
		}
	}

	/**
	 * Runs one JCE cipher operation with the default provider.
	 */
	static byte[] jce(String transformation, int mode, Key key, byte[] in) throws Exception {
		Cipher c = Cipher.getInstance(transformation);
		c.init(mode, key);
		return c.doFinal(in);
	}
}
