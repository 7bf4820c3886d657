/*
 * Builds and parses DER-encoded PKCS#7 messages. Signed data carries the content, an optional
 * certificate and an RSA PKCS#1 v1.5 signature. Enveloped data holds content encrypted with
 * SEED-CBC under a random 16-byte key, and that key is RSA-encrypted to a certificate's public
 * key. Encoders build each structure from the inside out: they join child encodings with
 * System.arraycopy and wrap the result with der.SEQUENCE, SET or CONTEXTSPECIFIC. Decoders walk
 * the input with a running offset, and each returns the number of bytes it consumed so the caller
 * can advance pos. Instance fields carry state between calls: mKey and mIv are set during encoding
 * or decoding and read later by the content cipher, and decoding needs setPrivateKey to be called
 * first.
 */
package com.dalleria.ks2;

import java.io.Serializable;

public class KSPkcs7 implements Serializable
{
	public KSDer der = new KSDer();
	/**
	 * When nonzero, SignedData embeds the certificate as a [0] element. The constructor sets it to
	 * 1, and AddCert and OmitCert toggle it.
	 */
	int mCertFlag;
	/**
	 * The 16-byte content key. EncryptedKey generates it when encoding and dEncryptedKey recovers
	 * it when decoding; EncryptedContent and dEncryptedContent then read it.
	 */
	private byte[] mKey;
	/**
	 * The content IV. ContentEncryptionAlgorithmIdentifier generates it and
	 * dContentEncryptionAlgorithmIdentifier parses it from input.
	 */
	private byte[] mIv;
	private byte[] mEncodeEnvelopedData;
	/**
	 * Set only by setPrivateKey; dEncryptedKey throws if it is still null.
	 */
	private KSPkcs1PrivateKey mPrivateKey = null;
	/**
	 * Filled by the password overload of EncodeSingedData and returned by GetPrivateKeyInfo.
	 */
	KSPrivateKeyInfo mInfo;
	/**
	 * The plaintext with padding removed, filled by dEncryptedContent and returned by
	 * dEncodeEnvelopedData.
	 */
	public byte[] mDecrypted;
	static final int sha1 = 1;
	static final int sha2 = 2;
	/**
	 * Selects the SHA-2 or SHA-1 OIDs and is copied into KSPkcs1 for signing. It defaults to sha2
	 * and is only reset by the password overload of EncodeSingedData.
	 */
	int algorithmFlag = sha2;
	public  KSPkcs7()
	{
		mKey = null;
		mIv = null;
		mCertFlag = 1;
	}

	public void setPrivateKey(byte[] pKey) throws KSException
	{
		mPrivateKey = new KSPkcs1PrivateKey(pKey);
	}
	
	/**
	 * Turns the password into bytes with the platform default charset, decrypts the PKCS#8 key,
	 * records its key info, picks a digest from the certificate's public key length, then
	 * delegates. A null password fails in getBytes before the explicit null checks run.
	 */
	public  byte[] EncodeSingedData(byte[] src, byte[] cert, byte[] pKey,String password) throws KSException
	{
		byte[] pwd = null;
		pwd=password.getBytes();
		if(src==null)throw new KSException("src is null");
		if(cert==null)throw new KSException("cert is null");
		if(pKey==null)throw new KSException("key is null");

		KSPkcs8Util p8 = new KSPkcs8Util();
		byte[] decryptedKey = p8.GetDecryptedPrivateKey(pKey, pwd);
		mInfo = p8.GetPrivateKeyInfo();
		KSX509 xcx509 = new KSX509();
		xcx509.CerificateStructure(cert);
		// The threshold is the byte length of subjectPublicKey: 141 bytes or more selects sha2,
		// and exactly 140 selects sha1.
		if(xcx509.subjectPublicKey.length > 140)
			algorithmFlag = sha2;
		else
			algorithmFlag = sha1;
		return EncodeSingedData(src, cert, decryptedKey);		
	}
	/**
	 * Produces SEQUENCE { signedData OID, [0] SignedData }. This overload leaves algorithmFlag as
	 * the last call or the default set it.
	 */
	public  byte[] EncodeSingedData(byte[] src, byte[] cert, byte[] pureKey) throws KSException
	{
		byte[] contentType = KSOid.pkcs7SignedData;
		byte[] signedData = SignedData(src, cert, pureKey);
		byte[] content = der.CONTEXTSPECIFIC(signedData, (byte) 0);
		byte[] total = new byte[contentType.length + content.length];
		System.arraycopy(contentType, 0, total, 0, contentType.length);
		System.arraycopy(content, 0, total, contentType.length, content.length);
		return der.SEQUENCE(total);
	}
	
	/**
	 * Uses the same outer wrapper as signed data, with the enveloped OID. As side effects,
	 * building it generates a fresh mKey and mIv.
	 */
	public  byte[] EncodeEnvelopedData(byte[] src, byte[] cert) throws KSException
	{
		if(src == null)
			throw new KSException("src is null");
		if(cert == null)
			throw new KSException("cert is null");
		
		byte[] contentType = KSOid.pkcs7EnvelopedData; 
		byte[] envelopedData = EnvelopedData(src, cert);
		byte[] content = der.CONTEXTSPECIFIC(envelopedData, (byte)0);
		byte[] total = new byte[contentType.length + content.length];
		System.arraycopy(contentType, 0, total, 0, contentType.length);
		System.arraycopy(content, 0, total, contentType.length, content.length);	
		return der.SEQUENCE(total);
	}
	
	/**
	 * The steps mirror the encoder and must run in this order, because each sub-decoder's returned
	 * length moves pos to the next element. The result is the mDecrypted field set deep inside
	 * dEncryptedContent.
	 */
	public byte[] dEncodeEnvelopedData(byte[] EncodeEnvelopedData) throws KSException
	{
		KSDerType dt = null;
		int pos = 0;

		dt = der.dSEQUENCE(EncodeEnvelopedData, pos);
		pos += dt.ret;

		pos += dContentType(EncodeEnvelopedData, pos);

		dt = der.dCONTEXTSPECIFIC(EncodeEnvelopedData, pos);
		// Rejects the wrapper whenever the decoder reports a nonzero spec value.
		if(dt.spec != 0)
			throw new KSException("Tag is not constructed type");
		pos += dt.ret;
		
		pos += dEnvelopedData(EncodeEnvelopedData, pos);
		return mDecrypted;		
	}
	
	/**
	 * Compares raw bytes at inOff with the enveloped-data OID encoding. An exact match is
	 * required, so no other content type is accepted, and the OID length is returned as bytes
	 * consumed.
	 */
	public int dContentType(byte[] contentType, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;
		int ret = der.byteCompare(contentType, pos, KSOid.pkcs7EnvelopedData, 0, KSOid.pkcs7EnvelopedData.length);
		if(ret != 0)
			throw new KSException("Content type is not match");
		pos += KSOid.pkcs7EnvelopedData.length;
		return (pos - inOff);
	}
	
	/**
	 * Requires version 0, the value EnvelopedData writes with Version(0), then decodes the
	 * recipients and the encrypted content in encoder order.
	 */
	public int dEnvelopedData(byte[] envelopedData, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;
		dt = der.dSEQUENCE(envelopedData, pos);
		pos += dt.ret;

		pos += dVersion(envelopedData, pos, 0);
		pos += dRecipientInfos(envelopedData, pos);
		pos += dEncryptedContentInfo(envelopedData, pos);
		return (pos - inOff);
	}
	
	/**
	 * Fields go in the order version, digestAlgorithms, contentInfo, optional [0] certificates,
	 * signerInfos. When mCertFlag is 0, cLen stays 0, so the certificate slot drops out of both
	 * the size and the copy.
	 */
	public byte[] SignedData(byte[] src, byte[] cert, byte[] dKey) throws KSException
	{
		int pos = 0;
		int cLen = 0;
		byte[] certificates = null;

		byte[] version = Version();
		byte[] digestAlgorithms = DigestAlgorithmIdentifiers();
		byte[] contentInfo = ContentInfo(src);
		if(mCertFlag != 0)
		{
			certificates = der.CONTEXTSPECIFIC(cert, (byte) 0);	
			cLen = certificates.length;
		}
		byte[] signerInfos = SignerInfos(src, cert, dKey);
		int totLen = version.length + digestAlgorithms.length + contentInfo.length + cLen + signerInfos.length;
		byte[] total = new byte[totLen];
		System.arraycopy(version, 0, total, pos, version.length);
		pos += version.length;
		System.arraycopy(digestAlgorithms, 0, total, pos, digestAlgorithms.length);
		pos += digestAlgorithms.length;
		System.arraycopy(contentInfo, 0, total, pos, contentInfo.length);
		pos += contentInfo.length;
		if(cLen != 0)
		{
			System.arraycopy(certificates, 0, total, pos, certificates.length);
			pos += cLen;
		}
		System.arraycopy(signerInfos, 0, total, pos, signerInfos.length);
		pos += signerInfos.length;
		return der.SEQUENCE(total);
	}

	public byte[] Version()
	{
		return Version(1);
	}
	
	/**
	 * Writes a short-form INTEGER: tag, length 1, one value byte. For example, Version(1) gives
	 * {INTEGER tag, 0x01, 0x01}. The callers in this class pass only 0 or 1.
	 */
	public byte[] Version(int ver)
	{
		byte[] version = new byte[3];
		version[0] = KSDer.DERTYPE_INTEGER;
		version[1] = 0x01;
		version[2] = (byte)ver;
		return version;
	}

	/**
	 * Decodes an INTEGER and throws unless its value equals ver. Returns the header-plus-value
	 * length consumed.
	 */
	public int dVersion(byte[] in, int inOff, int ver) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;
		dt = der.dINTEGER(in, pos);		
		if(dt.num != ver)
			throw new KSException("Invalid version");
		pos += dt.ret;
		return (pos - inOff);
	}
	
	/**
	 * Same as the checked overload, but accepts any version value.
	 */
	public int dVersion(byte[] in, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;
		dt = der.dINTEGER(in, pos);		
		pos += dt.ret;
		return (pos - inOff);
	}
	
	/**
	 * Reads the INTEGER's value without reporting how many bytes it occupies.
	 */
	public int getVersion(byte[] in, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;
		dt = der.dINTEGER(in, pos);		
		return dt.num;
	}	
	
	
	/**
	 * Builds the SET header by hand with a single length byte, so the OID encoding must stay under
	 * 128 bytes to fit the short length form.
	 */
	public byte[] DigestAlgorithmIdentifiers()
	{
		byte[] oid = null;
		if(algorithmFlag == sha2)
			oid = KSOid.digestAlgorithmSha2;
		else
			oid = KSOid.digestAlgorithmSha1;
		byte[] dId = new byte[oid.length + 2];
		dId[0] = KSDer.DERTYPE_SET;
		dId[1] = (byte)oid.length;
		System.arraycopy(oid, 0, dId, 2, oid.length);
		return dId;
	}
	
	/**
	 * Embeds src itself as an OCTET STRING inside [0] after the data OID, so the signed message
	 * carries its content.
	 */
	public byte[] ContentInfo(byte[] src)
	{
		byte[] oid = KSOid.pkcs7Data;
		byte[] os = der.OCTETSTRING(src);
		byte[] cs = der.CONTEXTSPECIFIC(os, (byte) 0);
		byte[] total = new byte[oid.length + cs.length];
		System.arraycopy(oid, 0, total, 0, oid.length);
		System.arraycopy(cs, 0, total, oid.length, cs.length);
		return der.SEQUENCE(total);
	}
	
	/**
	 * Wraps exactly one SignerInfo in a SET.
	 */
	public byte[] SignerInfos(byte[] src, byte[] cert, byte[] dKey) throws KSException
	{
		int pos = 0;
		byte[] out = der.SET(SignerInfo(src, cert, dKey));
		return out;
	}
	
	/**
	 * Uses version 1, then issuer and serial, digest OID, rsaEncryption OID and the signature.
	 * algorithmFlag picks the digest OID here and is also passed to the signer.
	 */
	public byte[] SignerInfo(byte[] src, byte[] cert, byte[] dKey) throws KSException
	{
		byte[] version = Version();
		byte[] issuerAndSerialNumber = IssuerAndSerialNumber(cert);
		
		byte[] digestAlgorithm = null;
		if(algorithmFlag == sha2)
			digestAlgorithm = KSOid.digestAlgorithmSha2;
		else
			digestAlgorithm = KSOid.digestAlgorithmSha1;

		byte[] digestEncryptionAlgorithm = KSOid.RSAEncryption;
		byte[] encryptedDigest = EncryptedDigest(src, dKey);
		int pos = 0;
		int totLen = version.length + issuerAndSerialNumber.length + digestAlgorithm.length + digestEncryptionAlgorithm.length + encryptedDigest.length;
		byte[] total = new byte[totLen];
		System.arraycopy(version, 0, total, pos, version.length);
		pos += version.length;
		System.arraycopy(issuerAndSerialNumber, 0, total, pos, issuerAndSerialNumber.length);
		pos += issuerAndSerialNumber.length;
		System.arraycopy(digestAlgorithm, 0, total, pos, digestAlgorithm.length);
		pos += digestAlgorithm.length;
		System.arraycopy(digestEncryptionAlgorithm, 0, total, pos, digestEncryptionAlgorithm.length);
		pos += digestEncryptionAlgorithm.length;
		System.arraycopy(encryptedDigest, 0, total, pos, encryptedDigest.length);
		pos += encryptedDigest.length;
		return der.SEQUENCE(total);
	}
	
	/**
	 * Concatenates the certificate's issuer DER and serial-number DER inside one SEQUENCE.
	 */
	public byte[] IssuerAndSerialNumber(byte[] cert) throws KSException
	{
		KSX509Util x509 = new KSX509Util(cert);
		byte[] issuer = x509.getIssuerDer();
		byte[] serial = x509.getSerialNumberDer();
		int pos = 0;
		byte[] total = new byte[issuer.length + serial.length];
		System.arraycopy(issuer, 0, total, 0, issuer.length);
		System.arraycopy(serial, 0, total, issuer.length, serial.length);
		return der.SEQUENCE(total);
	}
	
	/**
	 * Skips the whole SEQUENCE, header plus dt.len body bytes, without checking the issuer or
	 * serial against any certificate.
	 */
	public int dIssuerAndSerialNumber(byte[] in, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;
		dt = der.dSEQUENCE(in, pos);
		pos += dt.ret;
		byte[] tmp = new byte[dt.len];
		System.arraycopy(in, pos, tmp, 0, dt.len);		
		pos += dt.len;
		return (pos - inOff);		
	}
	
	/**
	 * Parses dKey as a PKCS#1 private key, signs src with algorithmFlag copied over, and wraps the
	 * signature in an OCTET STRING.
	 */
	public byte[] EncryptedDigest(byte[] src, byte[] dKey) throws KSException
	{
		KSPkcs1PrivateKey priKey = new KSPkcs1PrivateKey(dKey);
		KSPkcs1 p1 = new KSPkcs1();
		p1.algorithmFlag = algorithmFlag;
		byte[] s = p1.RsassaPkcs1V15Sign(priKey, src);	
		KSDebug.printHex("pkcs1 sign", s);
		return der.OCTETSTRING(s);
	}
	
	
	/**
	 * RecipientInfos must run before EncryptedContentInfo, because EncryptedKey sets the mKey that
	 * EncryptedContent uses to encrypt.
	 */
	public byte[] EnvelopedData(byte[] src, byte[] cert) throws KSException
	{
		byte[] version = Version(0);
		byte[] recipientInfos = RecipientInfos(cert);
		byte[] encryptedContentInfo = EncryptedContentInfo(src); 
		int pos = 0;
		int totLen = version.length + recipientInfos.length + encryptedContentInfo.length;
		byte[] total = new byte[totLen];
		System.arraycopy(version, 0, total, pos, version.length);
		pos += version.length;
		System.arraycopy(recipientInfos, 0, total, pos, recipientInfos.length);
		pos += recipientInfos.length;
		System.arraycopy(encryptedContentInfo, 0, total, pos, encryptedContentInfo.length);
		pos += encryptedContentInfo.length;
		return der.SEQUENCE(total);
	}

	public byte[] RecipientInfos(byte[] cert) throws KSException
	{
		return der.SET(RecipientInfo(cert));
	}
	
	public int dRecipientInfos(byte[] recipientInfos, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;
		dt = der.dSET(recipientInfos, pos);
		pos += dt.ret;
		pos += dRecipientInfo(recipientInfos, pos);
		return (pos - inOff);
	}

	public byte[] RecipientInfo(byte[] cert) throws KSException
	{
		byte[] version = Version(0);
		byte[] issuerAndSerialNumber = IssuerAndSerialNumber(cert);
		byte[] keyEncryptionAlgorithm = KSOid.RSAEncryption;
		byte[] encryptedKey = EncryptedKey(cert);		
		int pos = 0;
		int totLen = version.length + issuerAndSerialNumber.length + keyEncryptionAlgorithm.length + encryptedKey.length;
		byte[] total = new byte[totLen];

		System.arraycopy(version, 0, total, pos, version.length);
		pos += version.length;
		System.arraycopy(issuerAndSerialNumber, 0, total, pos, issuerAndSerialNumber.length);
		pos += issuerAndSerialNumber.length;
		System.arraycopy(keyEncryptionAlgorithm, 0, total, pos, keyEncryptionAlgorithm.length);
		pos += keyEncryptionAlgorithm.length;
		System.arraycopy(encryptedKey, 0, total, pos, encryptedKey.length);
		pos += encryptedKey.length;
		return der.SEQUENCE(total);
	}
	
	/**
	 * Decodes version 0, skips issuer and serial, requires an exact rsaEncryption OID match, then
	 * decodes the encrypted key.
	 */
	public int dRecipientInfo(byte[] recipientInfo, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;
		dt = der.dSEQUENCE(recipientInfo, pos);
		pos += dt.ret;
		
		pos += dVersion(recipientInfo, pos, 0);
		
		pos += dIssuerAndSerialNumber(recipientInfo, pos);
		
		int ret = der.byteCompare(recipientInfo, pos, KSOid.RSAEncryption, 0, KSOid.RSAEncryption.length);
		if(ret != 0)
			throw new KSException("Invalid KeyEncryptionAlgorithm");
		
		pos += KSOid.RSAEncryption.length;
		
		pos += dEncryptedKey(recipientInfo, pos);
		
		return (pos - inOff);	
	}

	
	/**
	 * Draws 16 random bytes as the content key, keeps them in mKey, and encrypts them with RSA
	 * PKCS#1 v1.5 under the certificate's public key.
	 */
	public byte[] EncryptedKey(byte[] cert) throws KSException
	{
		KSRand r = new KSRand();
		mKey = r.getRandByte(16);
		KSX509Util x509 = new KSX509Util(cert);
		KSPkcs1PublicKey pubKey = x509.getPkcs1PublicKey();
		KSPkcs1 p1 = new KSPkcs1();
		byte[] encrypted = p1.RsaesPkcs1V15Encrypt(pubKey, mKey);
		return der.OCTETSTRING(encrypted);
	}
	
	/**
	 * Decrypts the OCTET STRING contents into mKey. This must happen before dEncryptedContent,
	 * which reads mKey.
	 */
	public int dEncryptedKey(byte[] in, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;		
		dt = der.dOCTETSTRING(in, pos);
		pos += dt.ret;
		
		if(mPrivateKey == null) throw new KSException("mPrivateKey is null");
		KSPkcs1 p1 = new KSPkcs1();
		mKey = p1.RsaesPkcs1V15Decrypt(mPrivateKey, dt.dest);	
		return (pos - inOff);
	}
	
	
	/**
	 * ContentEncryptionAlgorithmIdentifier must run before EncryptedContent, because it stores the
	 * fresh IV in mIv.
	 */
	public byte[] EncryptedContentInfo(byte[] content) throws KSException
	{
		byte[] contentType = KSOid.pkcs7Data;
		byte[] contentEncryptionAlgorithm = ContentEncryptionAlgorithmIdentifier();
		byte[] encryptedContent = EncryptedContent(content);
		int pos = 0;
		int totLen = contentType.length + contentEncryptionAlgorithm.length + encryptedContent.length;
		byte[] total = new byte[ totLen];
		System.arraycopy(contentType, 0, total, pos, contentType.length);
		pos += contentType.length;
		System.arraycopy(contentEncryptionAlgorithm, 0, total, pos, contentEncryptionAlgorithm.length);
		pos += contentEncryptionAlgorithm.length;
		System.arraycopy(encryptedContent, 0, total, pos, encryptedContent.length);
		pos += encryptedContent.length;
		return der.SEQUENCE(total);
	}
	
	public int dEncryptedContentInfo(byte[] in, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;
		dt = der.dSEQUENCE(in, pos);
		pos += dt.ret;
		int ret = der.byteCompare(in, pos, KSOid.pkcs7Data, 0, KSOid.pkcs7Data.length);
		if(ret != 0)
			throw new KSException("contentType mismatch");
		pos += KSOid.pkcs7Data.length;
	
		pos += dContentEncryptionAlgorithmIdentifier(in, pos);
		pos += dEncryptedContent(in, pos);
		return (pos - inOff);
	}	
	
	/**
	 * Generates a fresh 16-byte IV, stores it in mIv, and encodes it as an OCTET STRING parameter
	 * after the algorithm OID.
	 */
	public byte[] ContentEncryptionAlgorithmIdentifier()
	{
		byte[] oid = KSOid.pbeWithSHA1AndSEED;
		KSRand r = new KSRand();
		mIv = r.getRandByte(16);
		byte[] os = der.OCTETSTRING(mIv);
		int pos = 0;
		int totLen = oid.length + os.length;
		byte[] total = new byte[totLen];
		System.arraycopy(oid, 0, total, pos, oid.length);
		pos += oid.length;
		System.arraycopy(os, 0, total, pos, os.length);
		pos += os.length;
		return der.SEQUENCE(total);
	}
	
	public int dContentEncryptionAlgorithmIdentifier(byte[] in, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;
		dt = der.dSEQUENCE(in, pos);
		pos += dt.ret;
		int ret = der.byteCompare(in, pos, KSOid.pbeWithSHA1AndSEED, 0, KSOid.pbeWithSHA1AndSEED.length);
		if(ret != 0)
			throw new KSException("Not supported alogrithm");
		pos += KSOid.pbeWithSHA1AndSEED.length;
		dt = der.dOCTETSTRING(in, pos);
		pos += dt.ret;
		
		// Copies the parsed IV, dt.len bytes, into mIv for dEncryptedContent.
		mIv = new byte[dt.len];
		System.arraycopy(dt.dest, 0, mIv, 0, dt.len);

		return (pos - inOff);
	}
	
	public byte[] EncryptedContent(byte[] content) throws KSException
	{
		// PKCS#5-style padding to the 16-byte SEED block
		int padLen = KSSeed.SEED_BLOCK_SIZE - (content.length % KSSeed.SEED_BLOCK_SIZE);
		byte[] src = new byte[content.length + padLen];
		System.arraycopy(content, 0, src, 0, content.length);
		for(int i = content.length; i < src.length; i++) 
		{
			src[i] = (byte)padLen;
		}
		KSSeed seed = new KSSeed();
		byte[] encryptedConetnt = seed.CBCEncrypt(src, mIv, mKey);
		// The ciphertext is wrapped as [0], which dEncryptedContent reads back with
		// dCONTEXTSPECIFIC.
		return der.CONTEXTSPECIFIC0(encryptedConetnt, (byte) 0);
	}
	
	/**
	 * Takes the dt.len bytes after the [0] header as ciphertext and decrypts them with the mIv and
	 * mKey set by earlier decoding steps.
	 */
	public int dEncryptedContent(byte[] in, int inOff) throws KSException
	{
		KSDerType dt = null;
		int pos = inOff;
		dt = der.dCONTEXTSPECIFIC(in, pos);
		pos += dt.ret;

		KSSeed seed = new KSSeed();
		byte[] cipher = new byte[dt.len];
		System.arraycopy(in, pos, cipher, 0, dt.len);
		byte[] decrypted = seed.CBCDecrypt(cipher, mIv, mKey);
		// The last plaintext byte gives the pad length. Null or empty output yields 0, which
		// isValidPadding rejects.
		int padLen = (decrypted == null || decrypted.length == 0) ? 0 : decrypted[decrypted.length - 1] & 0xFF;
		if(!isValidPadding(decrypted, padLen))
			throw new KSException("Invalid encrypted content");
		
		mDecrypted = new byte[decrypted.length - padLen];		
		System.arraycopy(decrypted, 0, mDecrypted, 0, decrypted.length - padLen);
		return (pos - inOff);
	}

	/**
	 * Returns true only if padLen is from 1 to 16, is no longer than data, and every one of the
	 * last padLen bytes equals padLen. For example, a tail of 03 03 03 with padLen 3 passes.
	 * Differences are ORed over all those bytes instead of returning at the first mismatch.
	 */
	private static boolean isValidPadding(byte[] data, int padLen)
	{
		if(data == null || padLen < 1 || padLen > KSSeed.SEED_BLOCK_SIZE || padLen > data.length)
			return false;
		int diff = 0;
		for(int i = data.length - padLen; i < data.length; i++)
		{
			diff |= (data[i] & 0xFF) ^ padLen;
		}
		return diff == 0;
	}

	/**
	 * Makes later SignedData calls embed the certificate.
	 */
	public void AddCert()
	{
		mCertFlag =1;
	}
	
	/**
	 * Makes later SignedData calls leave the certificate out.
	 */
	public void OmitCert()
	{
		mCertFlag =0;
	}
	
	/**
	 * Returns key info only after the password overload of EncodeSingedData has run; otherwise
	 * throws.
	 */
	public KSPrivateKeyInfo GetPrivateKeyInfo() throws KSException
	{
		if(mInfo == null)
			throw new KSException("XCPrivateKeyInfo is null");
		return mInfo;
	}
}
