package com.dalleria.ks2;

import java.io.Serializable;

/** 
 Class to handle RSA Public-key info
 RFC 3447
 */

public class KSPkcs1PublicKey implements Serializable {

    /**
     * Modulus and exponent as little-endian int words; the word counts are in nWordSize and
     * eWordSize.
     */
    public  int[]	n;			//	modulus
    public  int[]	e;			//	exp.
	
    public int nWordSize;
    public int eWordSize;
    
    final static public int RSA_INT_SIZE  = 64;
	
    int mTmpSize;
    int mTmpPos;
    
    // Constructor
    public KSPkcs1PublicKey() {
		n			= new int[RSA_INT_SIZE+1];
		e			= new int[RSA_INT_SIZE/2+1];
    }
	
    public KSPkcs1PublicKey(byte[] byteSeq) throws KSException {
		getKeyFromDer( byteSeq );
    }
    // RFC 3447
    public void getKeyFromDer(byte[] byteSeq) throws KSException {
		KSDer		  der = new KSDer();			//	DER Class To get key from DER encoded
		KSDerType	  dt = null;					//	DER type
		
		// @ Steps to get key paramters from DER binary sequence of RSAPublicKey type
		//
		//	RSAPublicKey ::= SEQUENCE {
		//		modulus INTEGER, -- n
		//		publicExponent INTEGER -- e }
		//
		// [1] get values from DER sequence
		// [2] assign them into key paramters
		
		int pos = 0;            //  position pointer till now
	
        if ( byteSeq == null )
			throw new KSException("Input is null");
	
		// 1st byte is 30; SEQUENCE
		dt = der.dSEQUENCE(byteSeq, pos);
		pos += dt.ret;
	
        // The SEQUENCE must span the rest of the input exactly.
        if (dt.len+pos != byteSeq.length)
			throw new KSException("Invalid input length");
		
		// Each getParam sets mTmpSize and mTmpPos, so read them before the next call.
		n			= getParam(byteSeq, pos);
		nWordSize	= mTmpSize;
		pos			+= mTmpPos;
		
		e			= getParam(byteSeq, pos);		
		eWordSize	= mTmpSize;
		pos			+= mTmpPos;
    }
	
    public int[] getParam(byte[] buf, int inOff) throws KSException {
		KSDer		  der = new KSDer();			//	DER Class To get key from DER encoded
		KSDerType	  dt = null;					//	DER type
		
		int pos = inOff;
		
		dt = der.dINTEGER(buf, pos);
		
		pos += dt.ret;
		
		//leading 0 eliminate
		int i = 0;
		while( dt.dest[i] == 0 ) i++;
		
		// Same 64-word limit as the private key, e.g. 256 bytes give 64 words.
		mTmpSize = (dt.len-i+3)/4;
        if (mTmpSize > RSA_INT_SIZE)   // default : 2048bit, 64*32
            throw new KSException("RSA key too large : "+mTmpSize);
        
		mTmpPos  = pos - inOff;
		
		return KSPkcs1.OS2IP(dt.dest, i);
    }
	
}
