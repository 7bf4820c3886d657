package com.dalleria.ks2;

import java.io.Serializable;

/**
 * RSA private key as little-endian int words, each with its word count. If any CRT size is 0,
 * KSPkcs1.RSADP uses d instead.
 */
public class KSPkcs1PrivateKey implements Serializable {
    
    public      int[]       n;                  // modulus
    public      int[]       e;                  // exp.
    public      int[]       d;                  // private exp.
    public      int[]       p;
    public      int[]       q;
    public      int[]       dP;
    public      int[]       dQ;
    public      int[]       qInv;
    
    public int nWordSize;
    public int eWordSize;
    public int dWordSize;
    public int pWordSize;
    public int qWordSize;
    public int dPWordSize;
    public int dQWordSize;
    public int qInvWordSize;
    
    /**
     * 64 words = 2048 bits. The default constructor allocates one extra word for n and d, and half
     * plus one for the others.
     */
    final static public int RSA_INT_SIZE = 64;
    
    int mTmpSize;
    int mTmpPos;
    
    
    // Constructor
    public KSPkcs1PrivateKey() {
        
        n    = new int[RSA_INT_SIZE+1];
        e    = new int[RSA_INT_SIZE/2+1];
        d    = new int[RSA_INT_SIZE+1];
        p    = new int[RSA_INT_SIZE/2+1];
        q    = new int[RSA_INT_SIZE/2+1];
        dP   = new int[RSA_INT_SIZE/2+1];
        dQ   = new int[RSA_INT_SIZE/2+1];
        qInv = new int[RSA_INT_SIZE/2+1];
    }
    
    
    
    
    public KSPkcs1PrivateKey(byte[] byteSeq) throws KSException {
        
        getKeyFromDer( byteSeq );
    }
    
    // RFC 3447
    public void getKeyFromDer(byte[] byteSeq) throws KSException {
        
        KSDer       der = new KSDer();          // DER Class To get key from DER encoded
        KSDerType   dt = null;                  // DER type
        
        
        // @ Steps to get key paramters from DER binary sequence of RSAPrivateKey type
        //
        // RSAPrivateKey ::= SEQUENCE {
        //     version Version,                                 --  version, 0
        //     modulus INTEGER,                                 --  n
        //     publicExponent INTEGER,                          --  e
        //     privateExponent INTEGER,                         --  d
        //     prime1 INTEGER,                                  --  p
        //     prime2 INTEGER,                                  --  q
        //     exponent1 INTEGER,                               --  d mod (p-1)
        //     exponent2 INTEGER,                               --  d mod (q-1)
        //     coefficient INTEGER,                             --  (inverse of q) mod p
        //     otherPrimeInfos OtherPrimeInfos OPTIONAL         --  extended format
        // }
        //
        // [1] get values from DER sequence
        // [2] assign them into key paramters
        
        int pos = 0;            //  position pointer till now
        
        if ( byteSeq == null )
            throw new KSException("Input is null");
        
        // 1st byte is 30; SEQUENCE
        dt = der.dSEQUENCE(byteSeq, pos);
        pos += dt.ret;
        // The SEQUENCE must span the rest of the input exactly; trailing bytes are rejected.
        if (dt.len+pos != byteSeq.length)
            throw new KSException("Invalid input length");
        
        // @ [1] skip version
        dt = der.dINTEGER(byteSeq, pos);

        // @ [2] get modulus and the remaining parameters
        pos  += dt.ret;
        // getParam reports size and bytes consumed through mTmpSize and mTmpPos, so read them
        // before the next call.
        n    = getParam(byteSeq, pos);             
        nWordSize = mTmpSize;
        pos  += mTmpPos ;
        
        e    = getParam(byteSeq, pos);    
        
        eWordSize = mTmpSize;
        pos  += mTmpPos;
        
        d    = getParam(byteSeq, pos);          
        dWordSize = mTmpSize;
        pos  += mTmpPos;
        
        p    = getParam(byteSeq, pos);           
        pWordSize = mTmpSize;
        pos  += mTmpPos;
        
        q    = getParam(byteSeq, pos);       
        qWordSize = mTmpSize;
        pos  += mTmpPos;
        
        dP   =  getParam(byteSeq, pos);         
        dPWordSize = mTmpSize;
        pos  += mTmpPos;
        
        dQ   = getParam(byteSeq, pos);       
        dQWordSize = mTmpSize;
        pos  += mTmpPos;
        
        qInv = getParam(byteSeq, pos);   
        qInvWordSize = mTmpSize;
        pos  += mTmpPos;
    }
    
    
    public int[] getParam(byte[] buf, int inOff) throws KSException {
        
        KSDer       der = new KSDer();          // DER Class To get key from DER encoded
        KSDerType  dt = null;                  // DER type
        
        int pos = inOff;
        
        dt = der.dINTEGER(buf, pos);
        
        pos += dt.ret;
        
        //leading 0 eliminate
        int i = 0;
        while( dt.dest[i] == 0 ) i++;
        
        // i counts leading zero bytes, e.g. 257 bytes with one 0x00 sign byte give (257-1+3)/4 =
        // 64 words.
        mTmpSize = (dt.len-i+3)/4;
        if (mTmpSize > RSA_INT_SIZE)   // default : 2048bit, 64*32
            throw new KSException("RSA key too large : "+mTmpSize);
        
        // Bytes to advance past this INTEGER, equal to dt.ret.
        mTmpPos  = pos - inOff;
       
        return KSPkcs1.OS2IP(dt.dest, i);
    }
    
}
