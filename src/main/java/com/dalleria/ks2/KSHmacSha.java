/*
 * Computes an HMAC with SHA-1 over a 64-byte block: the constructor starts the inner hash with the
 * padded key XOR 0x36, update feeds data into it, and doFinal closes it and hashes the key XOR
 * 0x5c followed by the 20-byte inner digest.
 */
package com.dalleria.ks2;

import java.io.Serializable;

/**
 * HMAC-SHA
 * 
 */
public class KSHmacSha implements Serializable {
	public static final int HMACSHA_MAXCBLOCK = 64;

	public byte[] mKey;
	public int mKeyLen;
	KSSha1 sha;

	public KSHmacSha(byte[] macKey) {
		mKey = new byte[HMACSHA_MAXCBLOCK];
		
		// Keys longer than 64 bytes keep only their first 64 bytes; shorter keys stay zero-padded
		// in mKey.
		mKeyLen = (macKey.length>HMACSHA_MAXCBLOCK)?HMACSHA_MAXCBLOCK:macKey.length;
		System.arraycopy(macKey, 0, mKey, 0, mKeyLen);

		byte[] ipad = new byte[HMACSHA_MAXCBLOCK];
		
		for(int i=0;i<HMACSHA_MAXCBLOCK;i++) {
			ipad[i] = (byte)(mKey[i]^0x36);
		}
		
		sha = new KSSha1();
		sha.update(ipad, 0, ipad.length);
	}

	public void update(byte[] in) {
		sha.update(in, 0, in.length);
	}
	
	public void update(byte[] in, int inOff, int inLen) {
		sha.update(in, inOff, inLen);
	}

	public byte[] doFinal() {
		byte[] iHash=new byte[20];
		sha.doFinal(iHash, 0);

		byte[] opad = new byte[HMACSHA_MAXCBLOCK];
		for(int i=0;i<HMACSHA_MAXCBLOCK;i++) {
			opad[i] = (byte)(mKey[i]^0x5c);
		}

		KSSha1 result = new KSSha1();
		result.update(opad, 0, opad.length);
		result.update(iHash, 0, iHash.length);
		byte[] temp=new byte[20];
		result.doFinal(temp,0);
		
		return temp;
	}


}
