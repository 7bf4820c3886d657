package com.dalleria.ks2;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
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
		return PrivateKeyInfo.getInstance(read("user.p8.der")).getPrivateKey().getOctets();
	}

	/** PBES2 (PBKDF2 + SEED-CBC) and pbeWithSHA1AndSEED-CBC keys decrypt to the user key; a wrong password gives null. */
	@Test
	public void decryptsBothSchemes() throws Exception {
		KSPkcs8Util p8 = new KSPkcs8Util();
		for (String f : new String[] {"user.key", "user.ks15.key"}) {
			assertArrayEquals(f, userKey(), p8.GetDecryptedPrivateKey(read(f), "test1234"));
			assertNull(f, p8.GetDecryptedPrivateKey(read(f), "test1235"));
		}
	}

	/** The password is checked, and changed only from the right one; the new file opens with the new password only. */
	@Test
	public void checksAndChangesThePassword() throws Exception {
		File dir = tmp.newFolder();
		File key = new File(dir, "signPri.key");
		Files.copy(Paths.get(D + "user.key"), key.toPath());
		KSPkcs8Util p8 = new KSPkcs8Util();
		assertEquals(1, p8.CheckPassword(read("user.key"), "test1234"));
		assertEquals(-1, p8.CheckPassword(read("user.key"), "1234test"));

		assertFalse(p8.ChangePassword(dir.getPath(), "1234test", "new-pass"));
		assertTrue(p8.ChangePassword(dir.getPath(), "test1234", "new-pass"));
		byte[] changed = Files.readAllBytes(key.toPath());
		assertEquals(-1, p8.CheckPassword(changed, "test1234"));
		assertArrayEquals(userKey(), p8.GetDecryptedPrivateKey(changed, "new-pass"));
	}
}
