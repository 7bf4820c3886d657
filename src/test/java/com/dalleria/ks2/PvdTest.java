/*
 * Exercises KSPvd.checkCertValidation on the committed chain and on three broken chains. The
 * certificate file paths are ordered from the end entity up to the root. issue mints certificates
 * with Bouncy Castle that reuse user.der's public key and name ca.der's subject as issuer, so only
 * the dates or the signing key need vary to trigger each failure. NpkiTest also uses issue to make
 * a certificate under another CA name.
 */
package com.dalleria.ks2;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * KSPvd.checkCertValidation on the committed chain and on certificates that Bouncy Castle issues here.
 */
public class PvdTest {
	static final String D = "src/test/resources/ks2/";
	/**
	 * This is the number of milliseconds in a day. Because it is a long, from * DAY and to * DAY
	 * are computed as longs and whole-day offsets do not overflow int.
	 */
	static final long DAY = 86400000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A certificate for the user's public key, named as issued by the subject of issuerCert and signed
	 * with issuerKey (a PEM file of the test data), valid from - to days from now, with a policy.
	 */
	static byte[] issue(String subject, String issuerCert, String issuerKey, int from, int to, String policy) throws Exception {
		X509CertificateHolder user = new X509CertificateHolder(Files.readAllBytes(Paths.get(D + "user.der")));
		X509CertificateHolder issuer = new X509CertificateHolder(Files.readAllBytes(Paths.get(D + issuerCert)));
		long now = System.currentTimeMillis();
		// The serial number is the current time in milliseconds.
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuer.getSubject(), BigInteger.valueOf(now),
				new Date(now + from * DAY), new Date(now + to * DAY), new X500Name(subject), user.getSubjectPublicKeyInfo());
		// The policy extension is marked non-critical.
		b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(policy))));
		try (PEMParser pem = new PEMParser(new FileReader(D + issuerKey))) {
			// The PEM must hold an unencrypted PKCS#8 key, because readObject's result is cast to
			// PrivateKeyInfo; any other PEM object type throws ClassCastException.
			return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(
					new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) pem.readObject()))).getEncoded();
		}
	}

	String save(byte[] cert) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), cert);
		return f.getPath();
	}

	@Test
	public void checksDatesNamesAndSignatures() throws Exception {
		KSPvd pvd = new KSPvd();
		String user = D + "user.der", ca = D + "ca.der", root = D + "root.der";
		// A valid chain simply returns without throwing; no result is checked.
		pvd.checkCertValidation(new String[] {user, ca, root});

		String subject = "C=KR,O=yessign,OU=personal4IB,CN=Other()0002";
		String expired = save(issue(subject, "ca.der", "ca.key.pem", -30, -1, "1.2.410.200005.1.1.1"));
		// This certificate names ca.der's subject as issuer but is signed with the root key. The
		// names chain correctly and only the signature check fails.
		String forged = save(issue(subject, "ca.der", "root.key.pem", -1, 30, "1.2.410.200005.1.1.1"));
		// {user, root} skips the CA, so user.der's issuer name does not match root.der's subject.
		String[][] bad = {{expired, ca, root}, {user, root}, {forged, ca, root}};
		String[] why = {KSException._CERTDATE_VALIDATION_FAILED_EXPIRED, KSException._CERTCHAIN_VALIDATION_FAILED_DN,
				KSException._CERTCHAIN_VALIDATION_FAILED_SIGN};
		for (int i = 0; i < bad.length; i++) {
			try {
				pvd.checkCertValidation(bad[i]);
				fail(why[i]);
			} catch (KSException e) {
				// Only the end of the message is checked, so each failure code must be the suffix
				// of the KSException text.
				assertTrue(e.getMessage(), e.getMessage().endsWith(why[i]));
			}
		}
	}
}
