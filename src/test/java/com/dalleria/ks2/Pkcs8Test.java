package com.dalleria.ks2;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * KSPkcs8Util on the keys openssl encrypted (see make-testdata.sh).
 */
public class Pkcs8Test {
	static final String D = "src/test/resources/ks2/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] read(String name) throws Exception {
		return Files.readAllBytes(Paths.get(D + name));
	}

	/** The RSA key inside the plain PKCS#8 file, as Bouncy Castle reads it. */
	static byte[] userKey() throws Exception {
		// Only the inner RSA key octets, since that is what GetDecryptedPrivateKey returns.
		return PrivateKeyInfo.getInstance(read("user.p8.der")).getPrivateKey().getOctets();
	}

	/** PBES2 (PBKDF2 + SEED-CBC, with or without PBKDF2's optional fields) and pbeWithSHA1AndSEED-CBC keys decrypt to the user key; a wrong password gives null. */
	@Test
	public void decryptsBothSchemes() throws Exception {
		KSPkcs8Util p8 = new KSPkcs8Util();
		for (String f : new String[] {"user.key", "user.ks15.key"}) {
			assertArrayEquals(f, userKey(), p8.GetDecryptedPrivateKey(read(f), "test1234"));
			// A wrong password yields null rather than an exception.
			assertNull(f, p8.GetDecryptedPrivateKey(read(f), "test1235"));
		}

		// the same PBES2 key with PBKDF2's optional key length and PRF (HMAC-SHA1) written out
		EncryptedPrivateKeyInfo epki = EncryptedPrivateKeyInfo.getInstance(read("user.key"));
		PBES2Parameters pbes2 = PBES2Parameters.getInstance(epki.getEncryptionAlgorithm().getParameters());
		PBKDF2Params kdf = PBKDF2Params.getInstance(pbes2.getKeyDerivationFunc().getParameters());
		// 16 is the key length in bytes, which is 128 bits, SEED's key size.
		ASN1Encodable[] kdfParams = {new DEROctetString(kdf.getSalt()), new ASN1Integer(kdf.getIterationCount()),
				new ASN1Integer(16), new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA1, DERNull.INSTANCE)};
		// The encryption scheme and the ciphertext are reused, so this key differs from user.key
		// only in the written-out PBKDF2 fields.
		pbes2 = new PBES2Parameters(new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, new DERSequence(kdfParams)), pbes2.getEncryptionScheme());
		byte[] withOptions = new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, pbes2), epki.getEncryptedData()).getEncoded();
		assertArrayEquals(userKey(), p8.GetDecryptedPrivateKey(withOptions, "test1234"));
	}

	/** The password is checked, and changed only from the right one; the new file opens with the new password only. */
	@Test
	public void checksAndChangesThePassword() throws Exception {
		File dir = tmp.newFolder();
		File key = new File(dir, "signPri.key");
		Files.copy(Paths.get(D + "user.key"), key.toPath());
		KSPkcs8Util p8 = new KSPkcs8Util();
		// 1 means the right password and -1 a wrong one.
		assertEquals(1, p8.CheckPassword(read("user.key"), "test1234"));
		assertEquals(-1, p8.CheckPassword(read("user.key"), "1234test"));

		// A wrong old password returns false and leaves signPri.key as it was.
		assertFalse(p8.ChangePassword(dir.getPath(), "1234test", "new-pass"));
		assertTrue(p8.ChangePassword(dir.getPath(), "test1234", "new-pass"));
		byte[] changed = Files.readAllBytes(key.toPath());
		assertEquals(-1, p8.CheckPassword(changed, "test1234"));
		assertArrayEquals(userKey(), p8.GetDecryptedPrivateKey(changed, "new-pass"));

		// user.key holds no IDV random, and the new key gains none; a key with one keeps it
		KSPkcs8 k = new KSPkcs8();
		// Steps past the outer SEQUENCE header and then the algorithm identifier to reach the
		// encrypted data.
		int pos = k.der.dSEQUENCE(changed, 0).ret;
		pos += k.dEncryptionAlgorithmIdentifier(changed, pos);
		// The key decrypts to exactly the plain PKCS#8 bytes, which shows no random was added.
		assertArrayEquals(read("user.p8.der"), k.dEncryptedData(changed, pos, "new-pass".getBytes()));
		byte[] random = read("vidR.bin");
		// The byte[] overload returns the re-encrypted key instead of writing a file.
		changed = p8.ChangePassword(p8.EncryptedPrivateKeyInfo(userKey(), "test1234".getBytes(), random), "test1234", "new-pass");
		// GetPrivateKeyInfo reports what the last decryption parsed, so this call has to come
		// first.
		p8.GetDecryptedPrivateKey(changed, "new-pass");
		assertArrayEquals(random, p8.GetPrivateKeyInfo().getRandom());
	}
}
