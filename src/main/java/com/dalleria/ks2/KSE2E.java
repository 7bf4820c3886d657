package com.dalleria.ks2;

/**
 * E2E operation
 *
 */
public class KSE2E implements java.io.Serializable {
	/**
	 * Key and IV are regenerated on every encrypt and kept for decrypt, so decrypt uses those of
	 * the latest encrypt on this instance.
	 */
	private byte[] mServerKey = null; 
    private byte[] mServerIv = null;
    public byte[] mSid;
    public byte[] mCertificate = null;

    /**
     * Initialize the KSE2E class
     * @param serverCertPath File name
     * @throws KSException KSE2E init error
     */
    public KSE2E(String serverCertPath) throws KSException {
    	mCertificate = KSUtil.readFile(serverCertPath);
    }
    
    public KSE2E(byte[] cert) {
    	mCertificate = cert; 
    }
    
    /**
     * 
     * @param plain the plain text to be encrypted
     * 
     * @return encoded(base64) cipher-text
     * @throws KSException KSE2E encrypt error
     */
    public String encrypt(byte[] plain) throws KSException
    {
    	return encrypt(plain, null);
    }

    /**
     * 
     * @param plain the plain text to be encrypted
     * @param sid  use for create the same session
     * 
     * @return encoded(base64) cipher-text
     * @throws KSException KSE2E encrypt error
     */
    public String encrypt(byte[] plain, byte[] sid) throws KSException
    {
    	if (plain == null) throw new KSException("Data is null");
    	// A supplied sid must be exactly 20 bytes; null makes a random one.
    	if (sid != null && sid.length != 20) throw new KSException("Invalid session id length");
    	
    	KSRand r = new KSRand();
    	mServerKey = r.getRandByte(16);
    	mServerIv = r.getRandByte(16);
		if(sid == null) {
			mSid = r.getRandByte(20);
		} else {
			// Copied, so later changes to the caller's array do not affect mSid.
			mSid = new byte[sid.length];
			System.arraycopy(sid, 0, mSid, 0, sid.length);
		}
    	 
    	// Enveloped payload layout: sid(20) | IV(16) | key(16) | plain; a 10-byte plain gives 62
    	// bytes before enveloping.
    	byte[] data = new byte[mSid.length+mServerIv.length+mServerKey.length+plain.length];
    	System.arraycopy(mSid, 0, data, 0, mSid.length);
    	System.arraycopy(mServerIv, 0, data, mSid.length, mServerIv.length);
    	System.arraycopy(mServerKey, 0, data, mSid.length+mServerIv.length, mServerKey.length);
    	System.arraycopy(plain, 0, data, mSid.length+mServerIv.length+mServerKey.length, plain.length);
    	
    	KSPkcs7Util p7 = new KSPkcs7Util();
    	return p7.envelopeB64(data, mCertificate);
    }

    /**
     * 
     * @param cipher the encoded(base64) received crypter DATA to be decrypted
     * 
     * @return plain-text
     * @throws KSException KSE2E decrypt error
     */
    public byte[] decrypt(byte[] cipher) throws KSException
    {
    	// encrypt must have run first on this instance; otherwise key and IV are null.
    	byte[] cipherText = KSBase64.decode(cipher);
    	KSSeed seed = new KSSeed();
    	byte[] plainText = seed.CBCDecrypt(cipherText, mServerIv, mServerKey);
		
    	// The last byte is taken as the pad count (0..16) and that many bytes are removed from the
    	// end.
    	int padLen = plainText[plainText.length-1];
		if(padLen < 0 || padLen > 16) throw new KSException("Invalid padding length");
		
		byte[] realText = new byte[plainText.length-padLen];
		System.arraycopy(plainText, 0, realText, 0, plainText.length-padLen);
		
		return realText;
    }

}
