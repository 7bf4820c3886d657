/*
 * Decodes a DER X.509 certificate into public fields by walking the byte array with one running
 * offset. CerificateStructure reads the outer SEQUENCE header, then the TBSCertificate, the outer
 * signature algorithm and the signature value, in that order. Each d* method takes the offset
 * where its field starts and returns how many bytes it consumed, which the caller adds to its
 * position. All decoding goes through the shared der helper, and the optional extensions block is
 * handed to KSX509Extension.
 */
package com.dalleria.ks2;

import java.io.Serializable;

/**
 * Parser for a DER encoded X509 certificate.
 */
public class KSX509 implements Serializable{
	/**
	 * These constants are the values dSignature writes into signatureAlgorithm; "empty" remains if
	 * nothing was parsed, and "Unknown" marks an algorithm that none of the constants matched.
	 */
	public static final String SignatureAlgorithmShaRsa = "sha1RSA";
	public static final String SignatureAlgorithmMd5Rsa = "md5RSA";
	public static final String SignatureAlgorithmSha2 = "sha2";

	/**
	 * Set by dVersion to the encoded INTEGER plus one, so an encoded 2 gives version 3.
	 */
	public int version; 
	public int serialNumber;
	/**
	 * serialNumberByte holds the INTEGER contents returned by the DER helper, while
	 * serialNumberDer keeps the full tag, length and value bytes copied from the input.
	 */
	public byte[] serialNumberByte = null;
	public byte[] serialNumberDer = null;
	public String signatureAlgorithm = "empty";	
	KSX501Name issuer = null;
	KSX501Name subject = null;	
	byte[] issuerDer = null;
	byte[] subjectDer = null;	
	public byte[] notBefore = null ;
	public byte[] notAfter = null ;
	public byte[] subjectPublicKey = null ;
	public byte[] issuerUniqueID = null ;
	public byte[] subjectUniqueID = null ;
	KSX509Extension extension  = null ;	
	/**
	 * Exact copy of the TBSCertificate encoding, header included, which is the byte range the
	 * certificate signature covers.
	 */
	protected byte[] tbsCert = null ;
	protected byte[] signatureValue = null ;

	/**
	 * A single helper instance is shared by every d* method in this object.
	 */
	public KSDer der = new KSDer();

	/**
	 * Constructor
	 */
	public KSX509(){
		
	}
	
	/**
	 * Constructor that is given a X509 certificate.
	 * @param	cert A X509 certificate(DER format)
	 * @throws	KSException if the certificate cannot be parsed
	 */
	public KSX509(byte[] cert) throws KSException{
		CerificateStructure(cert);
	}
	
	public void CerificateStructure(byte[] cert) throws KSException{
		KSDerType dt = null;
		int pos = 0;
		dt = der.dSEQUENCE(cert, pos);
		pos += dt.ret;
        
		// If the outer header takes 4 bytes and the TBSCertificate takes 500, start is 4 and
		// cert[4..504) is copied into tbsCert.
		int start = pos;
        pos += dTBSCertificate(cert, pos);
        int end = pos;
        int len = end - start;
        tbsCert = new byte[len];
        System.arraycopy(cert, start, tbsCert, 0, len);			
			
        pos += dSignatureAlgorithm(cert, pos);
		pos += dSignatureValue(cert, pos);		
	}

	/**
	 * Reads the TBSCertificate fields in their fixed order, each step starting where the previous
	 * one stopped, and returns the total size including the SEQUENCE header.
	 */
	public int dTBSCertificate(byte[] cert, int inOff) throws KSException{
		KSDerType dt = null;
		int pos = inOff;
		dt = der.dSEQUENCE(cert, pos);
		pos += dt.ret;
		int totLen = dt.len;
		pos += dVersion(cert, pos);
		pos += dSerialNumber(cert, pos);
		pos += dSignature(cert, pos);
		pos += dIssuer(cert, pos);
		pos += dValidity(cert, pos);
		pos += dSubject(cert, pos);
		pos += dSubjectPublicKeyInfo(cert, pos);
		// Up to three optional context-tagged fields are read, each only while the bytes consumed
		// from inOff are fewer than the length taken from the TBS header.
		if ( (pos - inOff) < totLen){
			pos += dOptional(cert, pos);
		}
		if ( (pos - inOff) < totLen){
			pos += dOptional(cert, pos);
		}
		if ( (pos - inOff) < totLen){
			pos += dOptional(cert, pos);
		}
		return (pos - inOff);
	}

	public int dOptional(byte[] cert, int inOff) throws KSException{
		KSDerType dt = null;
		int pos = inOff;
		dt = der.dCONTEXTSPECIFIC(cert, pos);
		pos += dt.ret;

		// Tag [1] is the issuer unique ID, [2] the subject unique ID and [3] the extensions; any
		// other tag, [0] included, throws.
		if (dt.spec == 1){
			pos += dIssuerUniqueID(cert, pos);
		}
		else if (dt.spec == 2){
			pos += dSubjectUniqueID(cert, pos);
		}
		else if (dt.spec == 3){
			// The extension parser stores the number of bytes it consumed in its ret field, which
			// advances pos here.
			extension = new KSX509Extension(cert, pos);
			pos += extension.ret;			
		}
		else{
			throw new KSException("Invalid Tag");	
				
		}
		return (pos - inOff);
	}

	public int dVersion(byte[] cert, int inOff) throws KSException{
		int pos = inOff;
		KSDerType dt = null;		
		// A [0] context tag must precede the version INTEGER; without one this method throws.
		dt = der.dCONTEXTSPECIFIC(cert, pos);
		if (dt.spec != 0x00){
			throw new KSException("Tag is not constructed type");	
		}
		pos += dt.ret; 

		dt = der.dINTEGER(cert, pos);
		version = dt.num + 1;
		pos += dt.ret;
		return (pos - inOff);		
	}
	
	public int dSerialNumber(byte[]cert, int inOff) throws KSException{		
		int pos = inOff;		
		KSDerType dt = null;		
		dt = der.dINTEGER(cert, pos);
		serialNumberByte = dt.dest;
		serialNumber = dt.num;			
		pos += dt.ret;
		
		// The DER copy covers the bytes from inOff up to pos, which is the tag, length and
		// contents of the serial INTEGER.
		int len = pos - inOff;
		serialNumberDer = new byte[len];
		System.arraycopy(cert, inOff, serialNumberDer, 0, len);

		return (pos - inOff);
	}
	
	public int dSignature(byte[]cert, int inOff)throws KSException{
		KSDerType dt = null;
		// Each KSOid constant is compared byte for byte at inOff, and its length is returned as
		// the size consumed, so the next field is read right after the matched bytes.
		if (der.byteCompare(KSOid.SHA1WithRSAEncryption, 0, cert, inOff, KSOid.SHA1WithRSAEncryption.length) == 0 ){
			signatureAlgorithm = SignatureAlgorithmShaRsa;
			return KSOid.SHA1WithRSAEncryption.length;
		}			
		else if(der.byteCompare(KSOid.MD5WithRSAEncryption, 0, cert, inOff, KSOid.MD5WithRSAEncryption.length) == 0){
			signatureAlgorithm = SignatureAlgorithmMd5Rsa;
			return KSOid.MD5WithRSAEncryption.length;
		}
		else if (der.byteCompare(KSOid.SHA2WithRSAEncryption, 0, cert, inOff, KSOid.SHA2WithRSAEncryption.length) == 0 ){
			signatureAlgorithm = SignatureAlgorithmSha2;
			return KSOid.SHA2WithRSAEncryption.length;
		}			
		else{
			// Unmatched identifiers are skipped whole: a 2-byte header with 13 content bytes
			// returns 15.
			signatureAlgorithm = "Unknown";			
			dt = der.dSEQUENCE(cert, inOff);			
			return (dt.ret + dt.len);
		}
	}
	
	public int dIssuer(byte[]cert, int inOff) throws KSException{		
		// KSX501Name parses the Name at inOff, and getNameLen gives its full encoded length, which
		// is both copied into issuerDer and returned.
		issuer = new KSX501Name(cert, inOff);
		int len = issuer.getNameLen();
		issuerDer = new byte[len];
		System.arraycopy(cert, inOff, issuerDer, 0, len);
		return (issuer.getNameLen()) ;
	}
	
	public int dValidity(byte[]cert, int inOff) throws KSException{
		int pos = inOff;
		KSDerType dt = null;
		dt = der.dSEQUENCE(cert, pos);
		pos += dt.ret;

		// The extra 2 bytes are the tag byte and the single length byte dUTCTime reads, so a
		// 13-byte time advances pos by 15.
		notBefore = dUTCTime(cert, pos);
		pos += notBefore.length + 2;
		notAfter = dUTCTime(cert, pos);
		pos += notAfter.length + 2;
		return (pos - inOff);
	}
	
	public byte[] dUTCTime(byte[]cert, int inOff) throws KSException{
		int pos = inOff;
		// At least two bytes must remain for the tag and length.
		if (pos < 0 || pos > cert.length - 2){
			throw new KSException("Invalid UTCTime");
		}
		byte tag = cert[pos++];
		if ( tag != KSDer.DERTYPE_UTCTIME){
			throw new KSException("Tag is not UTCTime");
		}
		// The length byte is a signed Java byte, so values of 0x80 and above become negative and
		// are rejected; only lengths 0 to 127 pass.
		int len = cert[pos++];
		if (len < 0 || len > cert.length - pos){
			throw new KSException("Invalid UTCTime length");
		}
		byte[] tmp = new byte[len];
		System.arraycopy(cert, pos, tmp , 0, len);
		return tmp;
	}
	
	public int dSubject(byte[]cert, int inOff)throws KSException{		
		subject = new KSX501Name(cert, inOff);
		int len = subject.getNameLen();
		subjectDer = new byte[len];
		System.arraycopy(cert, inOff, subjectDer, 0, len);		
		return (subject.getNameLen());
	}
	
	public int dSubjectPublicKeyInfo(byte[]cert, int inOff)throws KSException{
		int pos = inOff;
		KSDerType dt = null;
		dt = der.dSEQUENCE(cert, pos);
		pos += dt.ret;

		// The key algorithm identifier must match KSOid.subjectPublicKeyInfo exactly; any other
		// key type throws.
		if (der.byteCompare(KSOid.subjectPublicKeyInfo, 0, cert, pos, KSOid.subjectPublicKeyInfo.length) == 0){
			pos += KSOid.subjectPublicKeyInfo.length;
		}
		else{
			throw new KSException("Not supported oid");
		}
		// Only dt.len bytes of the BIT STRING contents from the helper are copied into
		// subjectPublicKey.
		dt = der.dBITSTRING(cert, pos);
		subjectPublicKey = new byte[dt.len];
		System.arraycopy(dt.dest, 0, subjectPublicKey, 0, dt.len);
		pos += dt.ret;
		return (pos - inOff);
	}
			
	public int dIssuerUniqueID(byte[]cert, int inOff) throws KSException{
		int pos = inOff;
		KSDerType dt = null;
		dt = der.dBITSTRING(cert, pos);
		issuerUniqueID = new byte[dt.len];
		System.arraycopy(dt.dest, 0, issuerUniqueID, 0, dt.len);
		pos += dt.ret;
		return (pos - inOff);
	}
	
	public int dSubjectUniqueID(byte[]cert, int inOff)throws KSException{
		int pos = inOff;
		KSDerType dt = null;
		dt = der.dBITSTRING(cert, pos);
		subjectUniqueID = new byte[dt.len];
		System.arraycopy(dt.dest, 0, subjectUniqueID, 0, dt.len);
		pos += dt.ret;
		return (pos - inOff);
	}
	
	/*
	 * Skips the outer signature algorithm identifier and returns the number of bytes it occupies.
	 */ 	
	public int dSignatureAlgorithm(byte[]cert, int inOff)throws KSException{
		KSDerType dt = null;
		// The SHA-1 and SHA-2 identifiers are matched by their raw bytes; anything else is skipped
		// as a complete SEQUENCE of header plus contents.
		if (der.byteCompare(KSOid.SHA1WithRSAEncryption, 0, cert, inOff, KSOid.SHA1WithRSAEncryption.length) == 0 ){
			return KSOid.SHA1WithRSAEncryption.length;			 
		}			
		else if (der.byteCompare(KSOid.SHA2WithRSAEncryption, 0, cert, inOff, KSOid.SHA2WithRSAEncryption.length) == 0 ){
			return KSOid.SHA2WithRSAEncryption.length;			 
		}			
		else{			
			dt = der.dSEQUENCE(cert, inOff);			
			return (dt.ret + dt.len);
		}
	}
	
	public int dSignatureValue(byte[]cert, int inOff) throws KSException{
		int pos = inOff;
		KSDerType dt = null;
		// The signature bits are copied into signatureValue, and the returned size covers the
		// whole BIT STRING.
		dt = der.dBITSTRING(cert, pos);
		signatureValue = new byte[dt.len];
		System.arraycopy(dt.dest, 0, signatureValue, 0, dt.len);
		pos += dt.ret;
		return (pos - inOff);
	}
}
