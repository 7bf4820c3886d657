/*
 * Holds process-wide key material in static fields. init reads or takes a certificate and a
 * password-protected PKCS#8 private key, decrypts the key, and stores the key, the certificate and
 * its 20-byte hash for the getters. The getters return null until init succeeds.
 */
package com.dalleria.ks2;

import java.io.Serializable;

public class KSConfig implements Serializable{
	private static boolean initFlag = false;

	private static byte[] mCertificate = null;
	private static byte[] mCertHash = null;
	private static KSPkcs1PrivateKey mPrivateKey = null;

	public KSConfig() {}

	/**
	 * Returns at once after a successful init, so a second call naming other files has no effect.
	 */
	public static void init(String certFile, String keyFile, String pwd) throws KSException {
		if (initFlag) {
			return;
		}
		byte[] certificate = KSUtil.readFile(certFile);
		byte[] pkcs8key = KSUtil.readFile(keyFile);

		init(certificate, pkcs8key, pwd);
	}

	/**
	 * Unlike the file-path overload, this always reloads, replacing any earlier key and
	 * certificate.
	 */
	public static void init(byte[] certificate, byte[] pkcs8key, String pwd) throws KSException {
		KSPkcs8Util p8 = new KSPkcs8Util();
		byte[] pureKey = p8.GetDecryptedPrivateKey(pkcs8key, pwd);
		if (pureKey == null) {
			throw new KSException("Password is wrong");
		}

		mPrivateKey = new KSPkcs1PrivateKey(pureKey);
		mCertificate = certificate;

		mCertHash = getHash(mCertificate);
		initFlag = true;
	}

	public static byte[] getCertHash() {
		return mCertHash;
	}

	public static byte[] getCertificate() {
		return mCertificate;
	}

	public static KSPkcs1PrivateKey getPkcs1Key() {
		return mPrivateKey;
	}

	private static byte[] getHash(byte[] input) {
		KSSha1 hash = new KSSha1();
		byte[] output = new byte[20];

		hash.update(input, 0, input.length);
		hash.doFinal(output, 0);

		return output;
	}
}
