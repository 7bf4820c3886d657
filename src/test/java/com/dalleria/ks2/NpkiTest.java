/*
 * Checks that KSNpki files a certificate and its key under a folder per issuing CA, lists the
 * saved certificates as text lines, and walks a certificate store to find a chain. Each expected
 * listing line is built from the certificate with the JDK and Bouncy Castle, independently of
 * KSNpki. Folder names come from X509Test.dn, and PvdTest.issue mints a second certificate under
 * another CA name. Each test works in its own JUnit temporary folder, so no saved file carries
 * over between tests.
 */
package com.dalleria.ks2;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * KSNpki on NPKI folders (NPKI/&lt;CA&gt;/USER/&lt;dn&gt;/signCert.der, signPri.key) and a certificate store.
 */
public class NpkiTest {
	/**
	 * This path is relative to the working directory, so the tests must run from the project root
	 * to find the resource files.
	 */
	static final String D = "src/test/resources/ks2/";
	static final String SEP = File.separator;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(Paths.get(path));
	}

	static X509Certificate x509(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** The listing line: cn;policy text;o;notAfter (Korean date). */
	static String info(byte[] der) throws Exception {
		X509Certificate c = x509(der);
		X500Name n = X500Name.getInstance(c.getSubjectX500Principal().getEncoded());
		// notAfter is rendered in Seoul time, so an instant late in the UTC day falls on the next
		// calendar date. The assertions pass only if KSNpki renders the date the same way.
		SimpleDateFormat kst = new SimpleDateFormat("yyyy.MM.dd");
		kst.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		return value(n, BCStyle.CN) + ";" + new KSX509Util(der).getPolicy() + ";" + value(n, BCStyle.O) + ";" + kst.format(c.getNotAfter());
	}

	static String value(X500Name n, ASN1ObjectIdentifier type) {
		// Only the first RDN of the given type is taken. A name without that attribute makes the
		// array access throw.
		return IETFUtils.valueToString(n.getRDNs(type)[0].getFirst().getValue());
	}

	@Test
	public void savesAndListsCertificates() throws Exception {
		String root = tmp.getRoot().getPath();
		byte[] user = read(D + "user.der"), key = read(D + "user.key");
		// Days -1 to 30 make this certificate valid now. Its O attribute differs from user.der's,
		// so saving it lands in a second CA folder.
		byte[] sk = PvdTest.issue("C=KR,O=SignKorea,OU=personal,CN=Kim()0002", "ca.der", "ca.key.pem", -1, 30, "1.2.410.200004.5.1.1.5");
		String userDn = X509Test.dn(x509(user).getSubjectX500Principal()), skDn = X509Test.dn(x509(sk).getSubjectX500Principal());
		assertEquals("yessign", KSNpki.getCaname(userDn));
		assertEquals("SignKorea", KSNpki.getCaname(skDn));
		// A DN whose organisation is not one getCaname recognises is rejected with KSException
		// rather than mapped to a folder.
		assertThrows(KSException.class, () -> KSNpki.getCaname("cn=x,o=Other,c=KR"));

		// saveCert returns the CA's USER folder, not the certificate's own folder. The two files
		// sit one level deeper, under the subject DN.
		String yessign = KSNpki.saveCert(user, key, root);
		assertEquals(root + SEP + "NPKI" + SEP + "yessign" + SEP + "USER", yessign);
		assertArrayEquals(user, read(yessign + SEP + userDn + SEP + "signCert.der"));
		assertArrayEquals(key, read(yessign + SEP + userDn + SEP + "signPri.key"));
		// Saving the same certificate a second time returns the text "false" instead of a path.
		assertEquals("false", KSNpki.saveCert(user, key, root));
		File from = tmp.newFolder();
		Files.write(new File(from, "signCert.der").toPath(), sk);
		Files.write(new File(from, "signPri.key").toPath(), key);
		// This overload reads signCert.der and signPri.key from the given folder. The minted
		// certificate pairs with user.key because issue reuses user.der's public key.
		String signKorea = KSNpki.saveCert(from.getPath(), root);
		assertEquals(root + SEP + "NPKI" + SEP + "SignKorea" + SEP + "USER", signKorea);

		// files beside the CA and certificate folders are skipped
		for (String dir : new String[] {root + SEP + "NPKI", yessign, signKorea})
			for (int i = 0; i < 5; i++)
				new File(dir, "file" + i).createNewFile();
		// The root listing puts the first saved certificate's line before the second. The stray
		// files made above must add no lines.
		assertEquals(info(user) + "\n" + info(sk) + "\n", KSNpki.getCertInfosRoot(root));
		assertEquals(info(user) + "\n", KSNpki.getCertInfosDir(yessign));
		// The lines are compared as sets, so their order is not checked. Each line is the
		// certificate path, a semicolon, then the info line.
		assertEquals(new HashSet<>(Arrays.asList(yessign + SEP + userDn + SEP + "signCert.der;" + info(user),
				signKorea + SEP + skDn + SEP + "signCert.der;" + info(sk))),
				new HashSet<>(Arrays.asList(KSNpki.getCertInfosDirWithPath(root).split("\n"))));
	}

	/** The chain of user.der is found by subject and issuer names in a store of ca/ and root/ folders. */
	@Test
	public void findsTheChain() throws Exception {
		// The trailing slash matters because paths[1] and paths[2] are built by plain
		// concatenation onto store.
		String store = tmp.getRoot().getPath() + "/";
		String[] paths = {D + "user.der", store + "ca/yessign/ca.der", store + "root/yessign/root.der"};
		tmp.newFolder("ca", "yessign");
		tmp.newFolder("root", "yessign");
		// The stray file and the copies a.der (the user certificate itself) and b.der (the root)
		// sit in the same ca folder. Neither issued user.der, so the search must pass over them.
		tmp.newFile("ca/readme");
		Files.copy(Paths.get(D + "user.der"), Paths.get(store + "ca/yessign/a.der"));
		Files.copy(Paths.get(D + "root.der"), Paths.get(store + "ca/yessign/b.der"));
		Files.copy(Paths.get(D + "ca.der"), Paths.get(paths[1]));
		Files.copy(Paths.get(D + "root.der"), Paths.get(paths[2]));
		// The expected chain is the given user path first, then the issuing CA file, then the root
		// file.
		assertArrayEquals(paths, KSNpki.getChainCertInfo(paths[0], store));
	}
}
