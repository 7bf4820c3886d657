/*
 * Encodes and decodes a password-protected PKCS#8 EncryptedPrivateKeyInfo. Encoding runs
 * EncryptedPrivateKeyInfo, then EncryptionAlgorithmIdentifier, then PBESParameter, which draws a
 * fresh salt into mSalt; EncryptedData then PBES1-encrypts the PrivateKeyInfo under that salt and
 * mIteration. Decoding reads the outer SEQUENCE header. dEncryptionAlgorithmIdentifier records the
 * scheme, salt, iteration and, for PBES2, the KDF, cipher and IV in fields, and dEncryptedData
 * picks the decryption from those fields. Each d-method returns the bytes it consumed so its
 * caller can advance an offset.
 */
package com.dalleria.ks2;

import java.io.Serializable;

/**
 * pkcs#8 의 EncryptedPrivateKeyInfo 를  encode, decode한다.
 */
public class KSPkcs8 implements Serializable{
	public int	mAlgorithmId; // 15: pbeWithSHA1AndSEED1; 13: PBES2; 4: pbeWithSHA1AndSEED
	/**
	 * Set only on the PBES2 path by dEncryptionScheme; dEncryptedData passes it to KSPkcs5 to
	 * choose the cipher.
	 */
	public int	mEncryptionSchemeId;
	public int	mKdfId;
	/**
	 * 1024 unless a decoded PBES parameter overwrote it; encoding writes whatever value is
	 * current.
	 */
	public int	mIteration;
	
	/**
	 * Written by PBESParameter when encoding and by dPBESParam when decoding; both encryption and
	 * decryption read it from here.
	 */
	public byte[] mSalt;
	/**
	 * Read from the PBES2 encryption scheme and used only for PBES2 decryption.
	 */
	public byte[] mIv;
	public KSDer der;
	
	public KSPkcs8(){
		der = new KSDer();
		// Default is pbeWithSHA1AndSEED1.
		mAlgorithmId = KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED1;
		mIteration = 1024;
	}
	
	public byte[] EncryptedPrivateKeyInfo(byte[] derKey, byte[] pwd, byte[] random) throws KSException{
		int pos = 0;
		// Must run before EncryptedData, because building the identifier is what generates the
		// salt EncryptedData encrypts with.
		byte[] encryptionAlgotirhm 	= EncryptionAlgorithmIdentifier();
		KSPrivateKeyInfo pInfo = new KSPrivateKeyInfo();
		
		// A null random yields a PrivateKeyInfo without the IDV attribute.
		byte[] privateKeyInfo = pInfo.EncodePrivateKeyInfo(derKey, random);
		byte[] encryptedData 	= EncryptedData(privateKeyInfo, pwd);
		
		byte[] total =  new byte[encryptionAlgotirhm.length
					+ encryptedData.length];
		
		
		pos = 0;
		System.arraycopy(encryptionAlgotirhm, 0, total, pos, encryptionAlgotirhm.length);
		pos += encryptionAlgotirhm.length;
		System.arraycopy(encryptedData, 0, total, pos, encryptedData.length);
		pos += encryptedData.length;
			
		return der.SEQUENCE(total);
	}
	
	
	
	public KSPrivateKeyInfo dEncryptedPrivateKeyInfo(byte[] encryptedPrivateKeyInfo, byte[] pwd ) throws  KSException{
		int pos = 0;
		KSDerType dt = null;
		// For a SEQUENCE only the header length is added, so pos steps into its contents rather
		// than past them.
		dt = der.dSEQUENCE(encryptedPrivateKeyInfo, pos);
		pos += dt.ret;
		
		pos += dEncryptionAlgorithmIdentifier(encryptedPrivateKeyInfo, pos);
		
		byte[] privateKeyInfo = dEncryptedData(encryptedPrivateKeyInfo, pos, pwd);
		
		// Null from decryption is passed on; KSPkcs8Util reads it as a wrong password.
		if( privateKeyInfo == null ){
			return null;
		}
		
		KSPrivateKeyInfo info = new KSPrivateKeyInfo(privateKeyInfo);
	
		return info;
	}
	
	
	/**
	 * The identifier written is always pbeWithSHA1AndSEED1, followed by the salt and iteration
	 * from PBESParameter.
	 */
	public byte[] EncryptionAlgorithmIdentifier() throws KSException{
		byte[] oid 					= KSOid.pbeWithSHA1AndSEED1;
		byte[] pBESParameter 	= PBESParameter();
		byte[] total =  new byte[oid.length
					+ pBESParameter.length];
		
		System.arraycopy(oid, 0, total, 0, oid.length);
		System.arraycopy(pBESParameter, 0, total, oid.length, pBESParameter.length);
		
		return der.SEQUENCE(total);
	}
	
	
	/**
	 * Every call draws a new 8-byte salt into mSalt, so calling it again between building the
	 * identifier and EncryptedData would encrypt under a salt other than the one encoded.
	 */
	public byte[] PBESParameter() throws  KSException{
		KSRand rand = new KSRand();
		
		mSalt = rand.getRandByte(8); // 8-byte random salt
		
		byte[] salt   			= der.OCTETSTRING(mSalt);
		byte[] iterationCount= der.INTEGER(mIteration);
		
		byte[] total =  new byte[salt.length
					+ iterationCount.length];
		
		System.arraycopy(salt, 0, total, 0, salt.length);
		System.arraycopy(iterationCount, 0, total, salt.length, iterationCount.length );
		
		return der.SEQUENCE(total);
	}
	
	
	public int dEncryptionAlgorithmIdentifier(byte[] buf, int inOff) throws KSException {
		int ret = 0, pos = inOff;
		
		KSDerType dt = null;
		dt = der.dSEQUENCE(buf, pos);
		pos += dt.ret;
		
		dt = der.dOBJECTIDENTIFIER(buf, pos);
		byte[] oid = dt.dest;
		pos += dt.ret;
		
		// The decoded OID content is compared against each constant from its third byte on; 0
		// means equal, and an OID matching none of the three throws.
		if( der.byteCompare(oid, 0, KSOid.idPBES2, 2, oid.length) == 0 ){
			this.mAlgorithmId = KSPkcs5.PKCS5OID_PBES2;
			pos += dPBES2Param(buf, pos);
		} else if ( der.byteCompare(oid, 0, KSOid.pbeWithSHA1AndSEED, 2, oid.length) == 0 ) {
			this.mAlgorithmId = KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED;
			pos += dPBESParam(buf, pos);
		} else if ( der.byteCompare(oid, 0, KSOid.pbeWithSHA1AndSEED1, 2, oid.length) == 0 ) {
			this.mAlgorithmId = KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED1;
			pos += dPBESParam(buf, pos);
		} else{
			throw new KSException ("Not supported EncryptionAlgorithm");
		}
		
		ret = pos - inOff; 
		return ret;
	}
	
	
	/**
	 * Stores the salt and iteration count and returns the bytes used, counted from the SEQUENCE
	 * header.
	 */
	public int dPBESParam(byte[] buf, int inOff) throws KSException {
		int ret = 0, pos = inOff;
		
		KSDerType dt = null;
		dt = der.dSEQUENCE(buf, pos);
		pos += dt.ret;
		
		dt = der.dOCTETSTRING(buf, pos);
		mSalt = dt.dest;
		pos += dt.ret;
		
		dt = der.dINTEGER(buf, pos);
		mIteration = dt.num;
		pos += dt.ret;
		
		ret = pos - inOff;
		return ret;
	}
	
	
	/**
	 * Key derivation parameters must come before the encryption scheme, matching the PBES2
	 * parameter order.
	 */
	public int dPBES2Param(byte[] buf, int inOff) throws KSException {
		int ret = 0, pos = inOff;
		KSDerType dt = null;
		
		dt 			= der.dSEQUENCE(buf, pos);
		pos += dt.ret;
		
		pos += dKeyDerivationFunc(buf, pos);
		pos += dEncryptionScheme(buf, pos);

		ret = pos - inOff;
		return ret;
	}
	
	
	public int dKeyDerivationFunc(byte[] buf, int inOff) throws KSException {
		int ret = 0, pos = inOff;
		
		KSDerType dt = null;
		dt 			= der.dSEQUENCE(buf, pos);
		pos += dt.ret;
		
		dt = der.dOBJECTIDENTIFIER(buf, pos);
		byte[] oid = dt.dest;
		pos += dt.ret;
		
		// Only PBKDF2 is accepted as the key derivation function.
		if( der.byteCompare(oid, 0, KSOid.idPBKDF2, 2, oid.length) != 0 ){
			throw new KSException ("Oid is not PBKDF2");
		}else{
			mKdfId = KSPkcs5.PKCS5OID_PBKDF2;
		}
		
		// Salt and iteration are read; the optional key length and PRF after them are skipped.
		dt = der.dSEQUENCE(buf, pos);
		dPBESParam(buf, pos);
		// Skips the whole PBKDF2 parameter SEQUENCE, header plus contents; a 2-byte header with 14
		// content bytes advances pos by 16.
		pos += dt.ret + dt.len;
		
		ret = pos - inOff;		
		return ret;
	}

	
	public int dEncryptionScheme(byte[] buf, int inOff) throws KSException {
		int ret = 0, pos = inOff;
		
		KSDerType dt = null;
		dt 			= der.dSEQUENCE(buf, pos);
		pos += dt.ret;
		
		dt = der.dOBJECTIDENTIFIER(buf, pos);
		byte[] oid = dt.dest;
		pos += dt.ret;

		if( der.byteCompare(oid, 0, KSOid.pbeWithSHA1AndSEED, 2, oid.length) == 0 ){
			mEncryptionSchemeId = KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED;
		} else if ( der.byteCompare(oid, 0, KSOid.pbeWithSHA1AndSEED1, 2, oid.length) == 0 ) {
			mEncryptionSchemeId = KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED1;
		} else{
			throw new KSException ("Not supported EncryptionAlgorithm");
		}

		// The scheme's parameter is read as an OCTET STRING holding the IV.
		dt = der.dOCTETSTRING(buf, pos);
		mIv = dt.dest;
		pos += dt.ret;
		
		ret = pos - inOff;		
		return ret;
	}
	
		
	/**
	 * Encrypts with PBES1 only, under the current mSalt and mIteration.
	 */
	public byte[] EncryptedData(byte[] privateKeyInfo, byte[] pwd) throws KSException {
		KSPkcs5 p5 = new KSPkcs5();
		
		byte[] encryptedData =  p5.Pbes1Encrypt(privateKeyInfo, pwd, mSalt, mIteration);
		byte[] octetString   = der.OCTETSTRING(encryptedData);
		
		return octetString;
	}
	
	
	/**
	 * Needs dEncryptionAlgorithmIdentifier to have run on this instance first, since the
	 * algorithm, salt, iteration and IV all come from fields it sets.
	 */
	public byte[] dEncryptedData(byte[] buf, int inOff, byte[] pwd) throws KSException {
		int pos = inOff;
		KSDerType dt = null;
		byte[] encValue = null, privateKeyInfo = null;

		dt 		 = der.dOCTETSTRING(buf, pos);
		encValue = dt.dest;
		pos += dt.ret;

		if(mAlgorithmId == KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED
				|| mAlgorithmId == KSPkcs5.PKCS5OID_PBEWithSHA1AndSEED1){
			KSPkcs5 p5 = new KSPkcs5();
			p5.setAlgorithmId(mAlgorithmId);
			
			privateKeyInfo 	= p5.Pbes1Decrypt(encValue, pwd, mSalt, mIteration);
		} else if(mAlgorithmId == KSPkcs5.PKCS5OID_PBES2){
			// For PBES2 the IV goes to the constructor and the cipher is chosen by
			// mEncryptionSchemeId rather than mAlgorithmId.
			KSPkcs5 p5 = new KSPkcs5(this.mIv);
			p5.setAlgorithmId(mEncryptionSchemeId);
			privateKeyInfo = p5.Pbes2Decrypt(encValue, pwd, mSalt, mIteration);		
		} else{
			throw new KSException ("Not supported EncryptionAlgorithm");
		}

		
		return privateKeyInfo;
	}
	
	/**
	 * Decoding overwrites this value, so setting it affects only what dEncryptedData sees without
	 * a prior decode.
	 */
	public void setAlgorithmId(int id){
		mAlgorithmId = id;
	}
	
	public int getAlgorithmId(){
		return mAlgorithmId;
	}
}
