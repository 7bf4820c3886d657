package com.dalleria.ks2;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

/**
 * KSX509Util and KSIdv on user.der, against what the JDK and Bouncy Castle read of it.
 */
public class X509Test {
	static final String D = "src/test/resources/ks2/";
	static final String IDN = "8001011234567";

	static byte[] read(String name) throws Exception {
		return Files.readAllBytes(Paths.get(D + name));
	}

	/** Lower-case hex with a space between bytes, as KSX509Util writes it. */
	static String hex(byte[] b) {
		// The lookahead keeps a trailing space off the last byte: 0a1b2c becomes "0a 1b 2c".
		return Hex.toHexString(b).replaceAll("(..)(?!$)", "$1 ");
	}

	/** The names KSX509Util writes: RFC 2253 order (cn, ou from last to first, o, c), lower-case keys. */
	static String dn(javax.security.auth.x500.X500Principal p) {
		// getName() gives RFC 2253 order, last RDN first; only the key prefixes are lowered.
		return p.getName().replace("CN=", "cn=").replace("OU=", "ou=").replace("O=", "o=").replace("C=", "c=");
	}

	@Test
	public void readsTheCertificateFields() throws Exception {
		byte[] der = read("user.der");
		X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		X509CertificateHolder h = new X509CertificateHolder(der);
		KSX509Util x = new KSX509Util(der);

		assertEquals("V" + c.getVersion(), x.getVersion());
		// toByteArray adds a leading zero byte when the high bit is set, and KSX509Util is
		// expected to show that byte too.
		assertEquals(hex(c.getSerialNumber().toByteArray()), x.getSerialNumberHex());
		assertEquals("SHA256withRSA", c.getSigAlgName());
		assertEquals(KSX509.SignatureAlgorithmSha2, x.getSignatureAlgorithm());
		assertEquals(dn(c.getIssuerX500Principal()), x.getIssuerDn());
		assertEquals(dn(c.getSubjectX500Principal()), x.getSubjectDn());
		// The instance charset is set to a wrong one to show that getSubjectDn(charset) decodes
		// with the charset it is given.
		x.setEncode("UTF-16BE");	// the charset given to the call decodes every name part
		assertEquals(dn(c.getSubjectX500Principal()), x.getSubjectDn("UTF-8"));
		x.setEncode("UTF-8");
		RDN[] ou = h.getSubject().getRDNs(BCStyle.OU);
		assertEquals(IETFUtils.valueToString(h.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue()), x.getSubjectCn());
		// The OUs appear last RDN first, as in RFC 2253 order.
		assertEquals("ou=" + IETFUtils.valueToString(ou[1].getFirst().getValue()) + ",ou="
				+ IETFUtils.valueToString(ou[0].getFirst().getValue()), x.getSubjectOu());
		assertEquals(IETFUtils.valueToString(h.getSubject().getRDNs(BCStyle.O)[0].getFirst().getValue()), x.getSubjectOrg());

		// type 0: the UTCTime text; types 1 and 2: Korean time (UTC+9) in the Korean locale
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(utc.format(c.getNotBefore()), x.getNotBefore(0));
		assertEquals(utc.format(c.getNotAfter()), x.getNotAfter(0));
		for (int type = 1; type <= 2; type++) {
			// MMMMM is the narrow month form and GGG the era, both as the Korean locale prints
			// them.
			SimpleDateFormat kst = new SimpleDateFormat(type == 1 ? "yyyy.MM.dd" : "yyyy.MMMMM.dd GGG hh:mm aaa", Locale.KOREA);
			kst.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
			assertEquals(kst.format(c.getNotBefore()), x.getNotBefore(type));
			assertEquals(kst.format(c.getNotAfter()), x.getNotAfter(type));
		}
		// days from today (UTC) to notAfter
		LocalDate end = c.getNotAfter().toInstant().atOffset(ZoneOffset.UTC).toLocalDate();
		// Counted in whole UTC dates, so the value steps at UTC midnight, not at Korean midnight.
		assertEquals(ChronoUnit.DAYS.between(LocalDate.now(ZoneOffset.UTC), end), x.getRemain());

		assertEquals(hex(h.getSubjectPublicKeyInfo().getPublicKeyData().getBytes()), x.getSubjectPublicKey());
		byte[] policy = CertificatePolicies.fromExtensions(h.getExtensions()).getPolicyInformation()[0].getPolicyIdentifier().getEncoded();
		// Drops the OID's tag and length bytes (two for an OID shorter than 128 bytes), leaving
		// only the encoded arcs.
		assertEquals(hex(Arrays.copyOfRange(policy, 2, policy.length)), x.getPolicyCode());
	}

	/** The VID of the IDV message is SHA1(SHA1(DER(idn, random))) of the identification number, as in the certificate. */
	@Test
	public void idvMessageCarriesTheVid() throws Exception {
		byte[] random = read("vidR.bin");
		KSX509Util x = new KSX509Util(read("user.der"));
		byte[] msg = new KSIdv().getIdvMsg(x, random, IDN);

		// A PrintableString of the number followed by a BIT STRING of the random, the order in
		// which the VID hashes them.
		byte[] content = new DERSequence(new ASN1Encodable[] {new DERPrintableString(IDN), new DERBitString(random)}).getEncoded();
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		// SHA-1 applied twice, giving 20 bytes.
		byte[] vid = sha1.digest(sha1.digest(content));
		assertArrayEquals(vid, x.getVidMsg());
		// length-prefixed: VID, random, identification number (the codec's seed is all zeros)
		assertArrayEquals(vid, Arrays.copyOfRange(msg, 1, 1 + msg[0]));
		assertArrayEquals(random, Arrays.copyOfRange(msg, 22, 22 + msg[21]));
		assertEquals(IDN, new String(msg, 43, msg[42], "US-ASCII"));
		// 43 bytes of length bytes and digests, plus the 13 digits.
		assertEquals(43 + IDN.length(), msg.length);
	}
}
