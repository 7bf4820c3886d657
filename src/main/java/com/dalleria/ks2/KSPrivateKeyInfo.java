package com.dalleria.ks2;

import java.io.Serializable;

/**
 * KSPrivateKeyInfo - From PKCS #8
 */

public class KSPrivateKeyInfo implements Serializable{

	private int mVersion;
	private byte[] mPrivateKeyAlgorithmId ; 
	private byte[] mDerPrivateKey;
	private byte[] mRandom;

	public  KSDer der;
	
	public KSPrivateKeyInfo ( )
	{
		der = new KSDer();
	}
	
	public KSPrivateKeyInfo ( byte[] info ) throws KSException
	{
		der = new KSDer();
		DecodePrivateKeyInfo( info );
	}
	
	public KSPrivateKeyInfo ( byte[] derKey, byte[] vrandom) throws KSException
	{
		der = new KSDer();
		EncodePrivateKeyInfo( derKey, vrandom);
	}
	
	/**
	 * 개인 정보를 Encode
	 * Identification을 위한 PrivateKeyInfo를 만든다.
	 * 
	 * PrivateKeyInfo ::= SEQUENCE {
	 * 				version			INTEGER,
	 * 				algorithm			AlgorithmIdentifier{{PKAlgorithms}},
	 * 				privateKey			PrivateKey,
	 *				attribute			[0] IMPLICIT Attributes OPTIONAL
	 * }
	 * 
	 * @param derKey
	 * @return der privatekeyInfo
	 */	
	public byte[] EncodePrivateKeyInfo( byte[] derKey, byte[] vrandom) 
	{
		byte[] attr = null;
		int attrLen = 0;
		byte[] version = der.INTEGER(0); //버전 정보 
		// The algorithm is always written as RSA encryption, whatever key is given.
		byte[] privateKeyAlgorithm = KSOid.RSAEncryption; //알고리즘
		byte[] pKey = der.OCTETSTRING( derKey ); //개인키
		
		//IDV ATTRIBUTE
		if( vrandom != null ) {
			attr = KSOid.vidAttribute;
			// The attribute prefix and the random are written back to back; a decoder finds the
			// random only as the trailing bytes.
			attrLen = attr.length + vrandom.length;
		}
		
		// 하나로 합친다.
		byte[] tmp = new byte[ version.length
				+ privateKeyAlgorithm.length
				+ pKey.length 
				+ attrLen];

		int pos = 0;

		System.arraycopy( version, 0, tmp, pos, version.length );
		pos += version.length;
		System.arraycopy( privateKeyAlgorithm, 0, tmp, pos,
				privateKeyAlgorithm.length );
		pos += privateKeyAlgorithm.length;
		System.arraycopy( pKey, 0, tmp, pos, pKey.length );
		pos += pKey.length;

		if( attrLen != 0 ){
			System.arraycopy( attr, 0, tmp, pos, attr.length );
			pos += attr.length;
			System.arraycopy( vrandom, 0, tmp, pos, vrandom.length );
			pos += vrandom.length;
		}
		byte[] buf = der.SEQUENCE( tmp );

		return buf;
	}

	
	/**
	 * Identification을 위한 PrivateKeyInfo를 Decode
	 * 
	 * PrivateKeyInfo ::= SEQUENCE {
	 * 				version			INTEGER,
	 * 				algorithm			AlgorithmIdentifier{{PKAlgorithms}},
	 * 				privateKey			PrivateKey,
	 *				attribute			[0] IMPLICIT Attributes OPTIONAL
	 * }
	 * 
	 * @param info der
	 * @return void
	 * @throws KSException 
	 */
	public void DecodePrivateKeyInfo ( byte[] info ) throws KSException
	{
		int pos = 0;
		KSDerType dt = null;

		dt = der.dSEQUENCE( info, pos );
		pos += dt.ret;

		dt = der.dINTEGER( info, pos );
		mVersion = dt.num;
		pos += dt.ret;

		dt = der.dSEQUENCE( info, pos );
		// The whole AlgorithmIdentifier, header and contents, is copied raw without decoding its
		// fields.
		int len = dt.ret + dt.len;
		mPrivateKeyAlgorithmId = new byte[len]; // AlgorithmIdentifier
		System.arraycopy( info, pos, mPrivateKeyAlgorithmId, 0, len );
		pos += len;

		dt = der.dOCTETSTRING( info, pos );
		mDerPrivateKey = dt.dest;
		pos += dt.ret;
		
		//Last 20Byte : IDV Random, only when the [0] attribute follows the key
		if( pos < info.length && info[pos] == (byte)0xa0 ) {
			mRandom = new byte[20];
			System.arraycopy( info, info.length - 20, mRandom, 0,  20 );
		}
	}
	
	public int getVersion(){
		return mVersion;
	}
	
	public byte[] getPrivateKeyAlgorithmId(){
		return mPrivateKeyAlgorithmId;
	}

	public byte[] getDerPrivateKey(){
		return mDerPrivateKey;
	}
	
	public byte[] getRandom(){
		return mRandom;
	}
}
