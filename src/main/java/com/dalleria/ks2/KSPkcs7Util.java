/*
 * Signs data and builds or opens enveloped messages through the inherited KSPkcs7 encoders.
 * Certificate and encrypted key come as bytes, as two file paths, or as a directory holding
 * signCert.der and signPri.key. The constructors decrypt a PKCS#8 key through KSPkcs8Util and hand
 * the plain key to setPrivateKey. The sign overloads take certificate, key and password on each
 * call. signB64 and signHex only re-encode the raw signature, and signIdv wraps a signature and an
 * identity-verification message in a length-prefixed frame.
 */
package com.dalleria.ks2;

import java.io.Serializable;

/********************************************************
* Manage PKCS7 Message
* 
********************************************************/
public class KSPkcs7Util extends KSPkcs7 implements Serializable {

	/**
	 * Platform path separator, placed between a directory and CERTFILE or KEYFILE by the
	 * directory-based constructor and overloads.
	 */
	static final String SEP = System.getProperty("file.separator");//separator
	static final String CERTFILE	= "signCert.der";
	static final String KEYFILE		= "signPri.key";

	/**
	 * Per instance, like the private key that it tells of.
	 */
	boolean initFlag = false;//set once a private key has been loaded
	
	/**
	* base constructor
	*/
	public KSPkcs7Util() {}

	/**
	* constructor with certificate and encrypted private key data, password
	*/
	public KSPkcs7Util(byte[] cert, byte[] p8Key, String pwd) throws KSException{
		// A null result from decryption is taken to mean the password did not open the key, so the
		// constructor throws instead of storing a key.
		KSPkcs8Util p8 = new KSPkcs8Util();

		byte[] pureKey = p8.GetDecryptedPrivateKey(p8Key, pwd);
		
		if( pureKey == null ) throw new KSException("Password is wrong");
		
		super.setPrivateKey(pureKey);
		
		initFlag = true;
	}

	/**
	* constructor with certfication and private key file path, password
	* it  will control by singleton
	*/
	public KSPkcs7Util(String certFile, String p8KeyFile, String pwd) throws KSException{
		if( initFlag ) return;
		
		// Read certification
		KSUtil.readFile(certFile);
		
		// Read private Key
		byte[] p8Key = KSUtil.readFile(p8KeyFile);
		KSPkcs8Util p8 = new KSPkcs8Util();

		byte[] pureKey = p8.GetDecryptedPrivateKey(p8Key, pwd);
		
		if( pureKey == null ) throw new KSException("Password is wrong");
		
		super.setPrivateKey(pureKey);

		initFlag = true;
	}

	/**
	* constructor with certfication path, password
	* it  will control by singleton
	*/
	public KSPkcs7Util(String certDir, String pwd) throws KSException{
		if( initFlag ) return;
		
		// Paths are built as directory, separator, fixed name; with "keys" on a '/' system this
		// reads keys/signCert.der and then keys/signPri.key.
		KSUtil.readFile(certDir + SEP + CERTFILE);

		byte[] p8Key = KSUtil.readFile(certDir + SEP + KEYFILE);
		KSPkcs8Util p8 = new KSPkcs8Util();

		byte[] pureKey = p8.GetDecryptedPrivateKey(p8Key, pwd);
		
		if( pureKey == null ) throw new KSException("Password is wrong");
		
		super.setPrivateKey(pureKey);
		
		initFlag = true;
	}

	/**
	 * Returns the DER signed message built by the inherited EncodeSingedData from the given
	 * certificate, encrypted key and password; the file-based forms read the same bytes and make
	 * the same call.
	 */
	public byte[] sign(byte[] src, byte[] cert, byte[] pKey, String password) throws KSException{
		return EncodeSingedData(src, cert, pKey, password);
	}

	public byte[] sign(byte[] src, String certFile, String keyFile, String password) throws KSException {
		byte[] cert = KSUtil.readFile(certFile);
		byte[] pKey = KSUtil.readFile(keyFile);
		
		return EncodeSingedData(src, cert, pKey, password);
	}

	public byte[] sign(byte[] src, String path, String password) throws KSException {
		byte[] cert	= KSUtil.readFile(path + SEP + CERTFILE);
		byte[] pKey = KSUtil.readFile(path + SEP + KEYFILE);
		
		return EncodeSingedData(src, cert, pKey, password);
	}

	/**
	 * Base64 output is ASCII, so each encoded byte becomes one character of the returned String.
	 */
	public String signB64(byte[] src, byte[] cert, byte[] pKey, String password) throws KSException{
		byte[] b64 = KSBase64.encode(sign(src, cert, pKey, password));

		return new String(b64);
	}

	public String signB64(byte[] src, String certFile, String keyFile, String password) throws KSException{
		byte[] b64 = KSBase64.encode(sign(src, certFile, keyFile, password));
		
		return new String(b64);
	}

	public String signB64(byte[] src, String path, String password) throws KSException {
		byte[] b64 = KSBase64.encode(sign(src, path, password));
		
		return new String(b64);
	}

	/**
	 * Lowercase hex gives two characters per signed byte, so a 300-byte signature becomes 600
	 * characters.
	 */
	public String signHex(byte[] src, byte[] cert, byte[] pKey, String password) throws KSException {
		return KSHex.encodeLower(sign(src, cert, pKey, password));
	}

	public String signHex(byte[] src, String certFile, String keyFile, String password) throws KSException {
		return KSHex.encodeLower(sign(src, certFile, keyFile, password));
	}

	public String signHex(byte[] src, String path, String password) throws KSException {
		return KSHex.encodeLower(sign(src, path, password));
	}

	public byte[] envelope(byte[] src, String certFile) throws KSException {
		byte[] cert = KSUtil.readFile(certFile);
		
		return EncodeEnvelopedData(src, cert);
	}

	public byte[] envelope(byte[] src, byte[] cert) throws KSException {
		return EncodeEnvelopedData(src, cert);
	}

	public String envelopeB64(byte[] src, byte[] cert) throws KSException {
		byte[] b64 = KSBase64.encode(EncodeEnvelopedData(src, cert));

		return new String(b64);
	}

	public String envelopeHex(byte[] src, byte[] cert) throws KSException {
		return KSHex.encodeLower(EncodeEnvelopedData(src, cert));
	}

	/**
	 * Rejects null before handing the message to the inherited dEncodeEnvelopedData; the hex forms
	 * decode to bytes first and then pass through this same check.
	 */
	public byte[] envelopeVerify(byte[] enveloped) throws KSException {
		if(enveloped == null) throw new KSException("input is null");

		return dEncodeEnvelopedData(enveloped);
	}

	public byte[] envelopeHexVerify(byte[] enveloped) throws KSException {
		return envelopeVerify(KSHex.decode(enveloped));
	}

	public byte[] envelopeHexVerify(String enveloped) throws KSException {
		return envelopeVerify(KSHex.decode(enveloped));
	}

	/**
	 * Passes a null idn to the full form.
	 */
	public byte[] signIdv(byte[] src, String path, String password) throws KSException {
		return signIdv(src, path, password, null);
	}

	public byte[] signIdv(byte[] src, String path, String password, String idn) throws KSException {
		byte[] cert			= KSUtil.readFile(path + SEP + CERTFILE);
		byte[] pKey			= KSUtil.readFile(path + SEP + KEYFILE);

		return signIdv(src, cert, pKey, password, idn);
	}

	/**
	 * The signature is produced first; the identity-verification message is then built from the
	 * same certificate, the inherited mInfo and idn.
	 */
	public byte[] signIdv(byte[] src, byte[] cert, byte[] pKey, String password, String idn) throws KSException {
		byte[] signedMsg	= sign(src, cert, pKey, password);
		KSIdv idv		= new KSIdv();
		byte[] idvMsg		= idv.getIdvMsg(cert, mInfo, idn);

		// Frame layout is one byte 1, a two-byte big-endian signature length, the signature, a
		// two-byte big-endian IDV length, then the IDV message; the 5 extra bytes are these
		// headers.
		byte[] SignIdvMessage = new byte[5 + signedMsg.length + idvMsg.length];
		int pos = 0;
		SignIdvMessage[pos++] = 1;
		// Only the low 16 bits of each length are stored: a 300-byte signature (0x012C) writes
		// 0x01 then 0x2C, and a length of 65536 or more cannot be represented.
		SignIdvMessage[pos++] = (byte)((signedMsg.length >>> 8) & 0xFF);
		SignIdvMessage[pos++] = (byte)((signedMsg.length ) & 0xFF);

		System.arraycopy(signedMsg, 0, SignIdvMessage, pos, signedMsg.length);
		pos += signedMsg.length;

		SignIdvMessage[pos++] = (byte)((idvMsg.length >>> 8) & 0xFF);
		SignIdvMessage[pos++] = (byte)((idvMsg.length ) & 0xFF);

		System.arraycopy(idvMsg, 0, SignIdvMessage, pos, idvMsg.length);
		pos += idvMsg.length;

		return SignIdvMessage;
	}
}
