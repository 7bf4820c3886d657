/*
 * Checks that KSPkcs7Util and related classes produce PKCS#7 signed and enveloped data that Bouncy
 * Castle and the JCE can read back on their own. Signing is driven by byte arrays, by file paths
 * and by an NPKI-style folder, and every form must yield identical bytes, so the output may hold
 * nothing that varies per call. Envelopes are opened by the library's own decryptors and also by
 * hand: RSA recovers the content key, then SEED-CBC recovers the content. This checks the ASN.1
 * layout field by field.
 */
package com.dalleria.ks2;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PKCS#7 signed and enveloped data of KSPkcs7Util, read by Bouncy Castle.
 */
public class Pkcs7Test {
	static final String D = "src/test/resources/ks2/";
	/**
	 * This password decrypts both user.key and srv1024.key.
	 */
	static final String PWD = "test1234";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] read(String name) throws Exception {
		return Files.readAllBytes(Paths.get(D + name));
	}

	/** An NPKI-style folder holding signCert.der and signPri.key of the user. */
	File keyDir() throws Exception {
		// A fresh temporary folder is made on each call, so each caller gets its own copy of the
		// files.
		File dir = tmp.newFolder();
		// These two file names are the ones the folder-taking sign and envelope overloads look
		// for.
		Files.copy(Paths.get(D + "user.der"), dir.toPath().resolve("signCert.der"));
		Files.copy(Paths.get(D + "user.key"), dir.toPath().resolve("signPri.key"));
		return dir;
	}

	/** Every form of sign gives the same SignedData, which Bouncy Castle verifies with the user certificate. */
	@Test
	public void signedDataVerifies() throws Exception {
		String npki = keyDir().getPath();
		byte[] msg = "PKCS#7 signed text".getBytes("UTF-8");
		byte[] cert = read("user.der");
		KSPkcs7Util p7 = new KSPkcs7Util();
		byte[] signed = p7.sign(msg, cert, read("user.key"), PWD);
		// The path overload reads the same two files, so its output must match byte for byte.
		assertArrayEquals(signed, p7.sign(msg, D + "user.der", D + "user.key", PWD));
		// signB64 and signHex take the folder path rather than the key bytes. They differ only in
		// how the result is encoded as text.
		assertArrayEquals(signed, KSBase64.decode(p7.signB64(msg, npki, PWD)));
		assertArrayEquals(signed, Hex.decode(p7.signHex(msg, npki, PWD)));

		CMSSignedData cms = new CMSSignedData(signed);
		// The content is embedded in the SignedData, so getSignedContent returns the message
		// itself.
		assertArrayEquals(msg, (byte[]) cms.getSignedContent().getContent());
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder holder = new X509CertificateHolder(cert);
		// The signer identifier must match a certificate carried inside the SignedData, so the
		// signer's own certificate is included.
		assertEquals(holder, cms.getCertificates().getMatches(si.getSID()).iterator().next());
		// This is the SHA-256 identifier, expected for the 2048-bit user key as the next test
		// spells out.
		assertEquals("2.16.840.1.101.3.4.2.1", si.getDigestAlgOID());
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
	}

	/** Each instance writes the digest of its own key size: SHA-1 for 1024 bits, SHA-256 after it for 2048 bits; verifySign checks both. */
	@Test
	public void digestFollowsTheKeySize() throws Exception {
		byte[] msg = "PKCS#7 signed text".getBytes("UTF-8");
		byte[] srv = read("srv1024.der"), user = read("user.der");
		byte[] bySrv = new KSPkcs7Util().sign(msg, srv, read("srv1024.key"), PWD);
		// EncodeSingedData is given the already decrypted private key, whereas sign takes the
		// encrypted key file and the password.
		byte[] byUser = new KSPkcs7().EncodeSingedData(msg, user, new KSPkcs8Util().GetDecryptedPrivateKey(read("user.key"), PWD));
		// Each row holds the signed data, the signer's certificate and the expected digest OID.
		// Both signatures must verify under Bouncy Castle and under KSPkcs1Util.
		for (Object[] c : new Object[][] {{bySrv, srv, "1.3.14.3.2.26"}, {byUser, user, "2.16.840.1.101.3.4.2.1"}}) {
			SignerInformation si = new CMSSignedData((byte[]) c[0]).getSignerInfos().getSigners().iterator().next();
			assertEquals(c[2], si.getDigestAlgOID());
			assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder((byte[]) c[1]))));
			// verifySign gets the certificate, the plain message and the signature bytes taken
			// from the SignerInfo. The altered message on the next line must fail.
			assertTrue(KSPkcs1Util.verifySign(new KSX509Util((byte[]) c[1]), msg, si.getSignature()));
			assertFalse(KSPkcs1Util.verifySign(new KSX509Util((byte[]) c[1]), "altered".getBytes("UTF-8"), si.getSignature()));
		}
	}

	/** An envelope opens with the recipient's key, through KSPkcs7Util and KS_v3, and with Bouncy Castle and JCE. */
	@Test
	public void envelopedDataOpens() throws Exception {
		// The message is longer than one 16-byte SEED block, so CBC chaining and padding across
		// blocks are exercised.
		byte[] msg = "PKCS#7 enveloped text, more than one block".getBytes("UTF-8");
		byte[] cert = read("user.der"), key = read("user.key");
		KSPkcs7Util p7 = new KSPkcs7Util();
		// The decrypting instance is built from a key folder and password. The encrypting one
		// needs only the recipient certificate path.
		assertArrayEquals(msg, new KSPkcs7Util(keyDir().getPath(), PWD).envelopeVerify(p7.envelope(msg, D + "user.der")));
		assertArrayEquals(msg, new KSPkcs7Util(D + "user.der", D + "user.key", PWD).envelopeHexVerify(p7.envelopeHex(msg, cert)));
		KS_v3 v3 = new KS_v3();
		// KS_v3 encrypts with the certificate alone and decrypts with the certificate plus the
		// encrypted key bytes and password.
		assertArrayEquals(msg, v3.envdec(v3.envenc(msg, cert), cert, key, PWD));

		// RSA v1.5 key transport to the certificate's issuer and serial, SEED-CBC content (IV as parameter)
		EnvelopedData ed = EnvelopedData.getInstance(ContentInfo.getInstance(KSBase64.decode(p7.envelopeB64(msg, cert))).getContent());
		// Only the first recipient is read, since the envelope is addressed to the one certificate
		// given.
		KeyTransRecipientInfo ktri = (KeyTransRecipientInfo) RecipientInfo.getInstance(ed.getRecipientInfos().getObjectAt(0)).getInfo();
		X509CertificateHolder holder = new X509CertificateHolder(cert);
		assertEquals(new IssuerAndSerialNumber(holder.getIssuer(), holder.getSerialNumber()), ktri.getRecipientIdentifier().getId());
		// user.p8.der is the unencrypted PKCS#8 form of the same key, so the JCE loads it without
		// a password.
		PrivateKey pk = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read("user.p8.der")));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, pk);
		// The decrypted key-transport block is used directly as the SEED key.
		byte[] cek = rsa.doFinal(ktri.getEncryptedKey().getOctets());
		EncryptedContentInfo eci = ed.getEncryptedContentInfo();
		// The content algorithm's parameters are a bare OCTET STRING holding the IV.
		byte[] iv = ASN1OctetString.getInstance(eci.getContentEncryptionAlgorithm().getParameters()).getOctets();
		PaddedBufferedBlockCipher seed = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SEEDEngine()));
		seed.init(false, new ParametersWithIV(new KeyParameter(cek), iv));
		byte[] ct = eci.getEncryptedContent().getOctets();
		// getOutputSize gives an upper bound. n tracks the bytes actually written, because doFinal
		// strips the padding.
		byte[] out = new byte[seed.getOutputSize(ct.length)];
		int n = seed.processBytes(ct, 0, ct.length, out, 0);
		n += seed.doFinal(out, n);
		// Only the first n bytes are compared, since out may be longer than the plaintext.
		assertEquals(new String(msg, "UTF-8"), new String(out, 0, n, "UTF-8"));
	}
}
