/*
 * Client side of a key-exchange and record protocol. keyInit builds the first handshake message,
 * RSA-encrypting (PKCS#1 v1.5) a fresh 48-byte secret under the stored certificate's key when one
 * is set. keyFinal reads the reply: key-final yields the session ID, derives MAC secrets, keys and
 * IVs and checks the server's handshake MAC, while new-profile replaces the certificate and
 * returns -100. encrypt and decrypt then frame data with a sequence number, KSSeed CBC encryption
 * and an HMAC, and need keyFinal to have returned 1 first.
 */
package com.dalleria.ks2;

import java.security.MessageDigest;
import java.util.Arrays;

public class KSClient {
	//============================
	// Variables begin
	//============================
	public byte[] mCertificate = null;
	/**
	 * 20-byte digest of mCertificate, or 20 zero bytes when there is no certificate.
	 */
	byte[] mCertHash = null;
	byte[] mSecret = null;
	/**
	 * Body of the last keyInit message without its 5-byte record header; keyFinal hashes it into
	 * the transcript.
	 */
	byte[] mHsKeyInit = null;
	byte[] mClientMacSecret = null;
	byte[] mServerMacSecret = null;
	byte[] mClientKey = null;
	byte[] mServerKey = null;
	byte[] mClientIv = null;
	byte[] mServerIv = null;
	int mClientSeq = 0;
	int mServerSeq = 0;
	/**
	 * Session ID from key-final; encrypt writes it and decrypt requires an exact match.
	 */
	byte[] mSid;
	byte[] mPid;
	/**
	 * When 1, decrypt rejects any server sequence number not above the last one seen.
	 */
	int mSeqCheckFlag = 0;
	int mMsgLongFlag = 0;
	//============================
	// Variables end
	//============================

	//============================
	// Constructor begin
	//============================
	public KSClient() {}
	
	public KSClient(byte[] cert) {
		mCertificate = new byte[cert.length];
		System.arraycopy(cert,0,mCertificate,0,cert.length);
	}
	//============================
	// Constructor end
	//============================

	//============================
	// Internal functions begin
	//============================
    public byte[] EncryptedSecret() throws KSException {
        KSX509Util x509 = new KSX509Util(mCertificate);
        KSPkcs1PublicKey pubKey = x509.getPkcs1PublicKey();
        
        KSPkcs1 p1 = new KSPkcs1();
        
        byte[] eMessage = p1.RsaesPkcs1V15Encrypt(pubKey, mSecret);
        
        return eMessage;
    }
    //============================
    public byte[] getHash(byte[] in) {
    	KSSha1 digest = new KSSha1();
    	byte[] tmp = new byte[20];
    	
    	digest.update(in, 0, in.length);
    	digest.doFinal(tmp, 0);
    	
    	return tmp;
    }
    //============================
    public byte[] getMac(byte[] secret, byte[] data) {
    	KSHmacSha m = new KSHmacSha(secret);
    	m.update(data);
    	return m.doFinal();
    }    
    //============================
    public byte[] P_hash(int req_outlen, byte[] secret, byte[] seed) {
    	byte[] output = null;
    	int outlen = 0;
    	// Rounds the length up to a multiple of 20, the HMAC size; for 104, 104 % 20 is 4, so 16
    	// is added and six blocks give 120 bytes.
    	int dummylen = (20 - (req_outlen % 20)); 
    	dummylen = (dummylen == 20) ? 0 : dummylen;
    	
    	req_outlen += dummylen;
    	output = new byte[req_outlen];
    	
    	// A starts as HMAC(secret, seed); each block is HMAC(secret, A || seed), after which A
    	// becomes HMAC(secret, A).
    	byte[] A = getMac(secret, seed);
    	byte[] A_seed = new byte[20 + seed.length];
    	
    	do {
    		System.arraycopy(A, 0, A_seed, 0, 20);
    		System.arraycopy(seed, 0, A_seed, 20, seed.length);
    		
    		byte[] block = getMac(secret, A_seed);
    		System.arraycopy(block, 0, output, outlen, 20);
    		
    		outlen += 20;
    		if (req_outlen <= outlen) break;
    		
    		A = getMac(secret, A);
    	} while(true);
    	
    	return output;
    }
	//============================
	// Internal functions end
	//============================

	//============================
	// Common functions begin
	//============================
	public byte[] keyInit() throws KSException{
		byte[] encryptedSecret = null;
		KSRand r = new KSRand(); 
		
		// Without a certificate no secret is made, so the message carries a zero hash and a zero
		// encrypted-secret length.
		if (mCertificate == null) {
			if (mCertHash == null) {
				mCertHash = new byte[20];
			}
			for(int i=0;i<20;i++) mCertHash[i] = 0;
		} else {
			mCertHash = getHash(mCertificate);
			
			mSecret = r.getRandByte(48);
			encryptedSecret = EncryptedSecret();
		}
		
		int len = 0;
		if (encryptedSecret != null) len = encryptedSecret.length;
		// The fixed part is 48 bytes: 3 type and version bytes, 20 random bytes, 3 profile bytes,
		// a zero byte, the 20-byte hash and one length byte.
		int tokenLen = 48 + len;
		
		byte[] output = new byte[tokenLen + 5];
		
		int pos = 5;
		output[pos++] = 2; // ClientHello
		output[pos++] = 0; // VerHigh
		output[pos++] = 20;// VerLow 
		
		byte[] processid = r.getRandByte(20);
		System.arraycopy(processid,0,output,pos,20);
		pos += 20;
		
		output[pos++] = 1;
		output[pos++] = 1;
		output[pos++] = 33;
		
		output[pos++] = 0;
		System.arraycopy(mCertHash,0,output,pos,20);
		pos += 20;
				
		if ( encryptedSecret != null) {
			output[pos++] = (byte)encryptedSecret.length;
			System.arraycopy(encryptedSecret,0,output,pos,encryptedSecret.length);
			pos += encryptedSecret.length;
		} else {
			output[pos++] = 0; //EncryptedSecret
		}
		
		mHsKeyInit = new byte[tokenLen];
		System.arraycopy(output,5,mHsKeyInit,0,tokenLen);

		//3 Record
		output[0] = KSConst.XM2_CT_KEYINIT; // Handshake
		output[1] = 2;
		output[2] = 0;
		output[3] = (byte)((tokenLen>>>8)&0xff);
		output[4] = (byte)((tokenLen)&0xff);
		
		return output;
	}
	//============================
	public int keyFinal(byte[] input) throws KSException {
		
		int type = 0;
		int pos = 0;
		int len;
		
		// The record header is a type byte, version 2, an ignored byte and a big-endian 16-bit
		// length that must fit in the input.
		type = input[pos++];
		if (input[pos++] != 2) throw new KSException("Invalid version");
		pos++;
		
		len = input[pos++] & 0xff;
		len <<= 8;
		len |= input[pos++] & 0xff;
		
		if (len + pos > input.length) {
			throw new KSException("Invalid input length"); 
		}
		
		switch (type) {
			case KSConst.XM2_CT_KEYFINAL: // Handshake
				if (input[pos++] != 2) {
					throw new KSException("Invalid version : " + input[pos-1]); 
				}
				pos++;
				// Key-derivation input starts here: a length-prefixed field that is skipped, then
				// the length-prefixed session ID, both copied into data.
				int data_pos = pos;
				int data_len = 0;
				
				//4 session id
				data_len += 1 + (input[pos] & 0xff);
				pos += 1 + (input[pos] & 0xff);
				mSid = new byte[input[pos] & 0xff];
				System.arraycopy(input,pos+1,mSid,0,input[pos] & 0xff);
				data_len += 1 + mSid.length;
				pos += 1 + mSid.length;
				
				//4 profile
				if (input[pos] == 1 && input[pos+1] == 33 && input[pos+2] == 0) {
					pos += 3;
				} else {
					throw new KSException("Invalid profile");
				}
				
				//4 random server seed
				byte[] data = new byte[data_len + 20];
				System.arraycopy(input,data_pos,data,0,data_len);
				System.arraycopy(input,pos,data,data_len,20);
				pos += 20;
								
				//4 handshake mac
				byte[] hsHash = new byte[mHsKeyInit.length + pos - 5];
				// The transcript is the stored keyInit body plus this reply after its 5-byte
				// header, minus the trailing 20-byte MAC.
				System.arraycopy(mHsKeyInit,0,hsHash,0,mHsKeyInit.length);
				System.arraycopy(input, 5, hsHash, mHsKeyInit.length, input.length - 20 - 5);
				byte[] hsMd = getHash(hsHash);
				
				byte[] mac = new byte[20];
				System.arraycopy(input,pos,mac,0,20);
				pos += 20;
				
				//4 key block
				byte[] masterKey = getMac(mSecret, data);

				// The master key is HMAC(mSecret, data); pos now indexes the 104-byte key block,
				// split 20+20+16+16+16+16.
				pos = 0;
				byte[] keyblock = P_hash(104, masterKey, data);
				
				mClientMacSecret = new byte[20];				
				mServerMacSecret = new byte[20];				
				mClientKey = new byte[16];
				mServerKey = new byte[16];
				mClientIv = new byte[16];
				mServerIv = new byte[16];
				
				System.arraycopy(keyblock,pos,mClientMacSecret,0,20);
				pos += 20;
				System.arraycopy(keyblock,pos,mServerMacSecret,0,20);
				pos += 20;
				System.arraycopy(keyblock,pos,mClientKey,0,16);
				pos += 16;
				System.arraycopy(keyblock,pos,mServerKey,0,16);
				pos += 16;
				System.arraycopy(keyblock,pos,mClientIv,0,16);
				pos += 16;				
				System.arraycopy(keyblock,pos,mServerIv,0,16);
				pos += 16;
				
				mClientSeq = 0;
				mServerSeq = 0;

				// The server's MAC must equal HMAC(server MAC secret, transcript hash) in every
				// byte.
				byte[] mac2 = getMac(mServerMacSecret, hsMd);
				
				for (int i=0;i<mac.length;i++) {
					if (mac[i] != mac2[i]) {
						throw new KSException("Invalid handshake MAC");
					}
				}
				
				return 1;
			case KSConst.XM2_CT_NEW_PROFILE: // server sent a new certificate
				pos++;
				pos += input[pos-1];
				
				type = input[pos++];
				if (type != 1) {
					throw new KSException("Invalid new profile type");
				}
				
				len = input[pos++] & 0xff;
				len <<= 8;
				len |= input[pos++] & 0xff;
				
				mCertificate = new byte[len];
				System.arraycopy(input, pos, mCertificate, 0, len);
				
				mCertHash = getHash(mCertificate);
				
				// -100 tells the caller to run keyInit again with the new certificate.
				return -100;
			default:
				throw new KSException("Invalid content type (" + type + ")");
		}
	}
    //============================
	public int keyFinal(String s) throws KSException {
		byte[] tmp;
		
		tmp = KSBase64.decode(s);
		
		return keyFinal(tmp);
	}
	//============================
	public byte[] encrypt(byte[] plain) throws KSException {

		if (plain == null || plain.length == 0) throw new KSException("Invalid input");
		// Payload length must be 1 to 32767 bytes and goes into a two-byte field.
		if (plain.length >= 32768) throw new KSException("Input is too large (more than 32K)");
		
		byte[] encrypted = null;
		// Block is 4 sequence bytes, 2 length bytes, the data and 1 to 16 pad bytes each equal to
		// the pad count; 10 data bytes give 16 pad bytes, 20 give 6, both a 32-byte block.
		int padLen = 16 - ((plain.length + 2 + 4) % 16);  
		
		//Create encrypted block
		byte[] block = new byte[plain.length + 6 + padLen];
		
		// Incremented before use, so the first message after keyFinal carries 1.
		mClientSeq++;
		
		//seq
		block[0] = (byte)((mClientSeq>>24)&0xff); 
		block[1] = (byte)((mClientSeq>>16)&0xff); 
		block[2] = (byte)((mClientSeq>>8)&0xff); 
		block[3] = (byte)(mClientSeq&0xff);
		
		//len 
		block[4] = (byte)((plain.length>>8)&0xff);
		block[5] = (byte)(plain.length&0xff);

		//Copy plain
		System.arraycopy(plain,0,block,6,plain.length);
		
		//Padding
		for (int i=0;i<padLen;i++) {
			block[plain.length + 6 + i] = (byte)padLen;
		}

		//Do encryption
		KSSeed seed = new KSSeed();
		encrypted = seed.CBCEncrypt(block, mClientIv, mClientKey);
		
		//Create Record protocol frame
		int pos = 5;
		// Room for the 5-byte header, an ID length byte, the ID, a two-byte ciphertext length, the
		// ciphertext and a 20-byte MAC.
		byte[] output = new byte[8 + mSid.length + encrypted.length + 20];
		
		//SessionId
		output[pos++] = (byte)mSid.length;
		System.arraycopy(mSid,0,output,pos,mSid.length);
		pos += mSid.length;
		//Encrypted length
		output[pos++] = (byte)((encrypted.length>>8)&0xff);
		output[pos++] = (byte)(encrypted.length&0xff);
		//Encrypted text
		System.arraycopy(encrypted,0,output,pos,encrypted.length);
		pos += encrypted.length;
		
		//MAC over session id, length and encrypted text
		byte[] macSrc = new byte[3 + mSid.length + encrypted.length];
		// The MAC covers everything after the header up to the end of the ciphertext, 3 + ID
		// length + ciphertext length bytes.
		System.arraycopy(output,5,macSrc,0,macSrc.length);
		byte[] mac = getMac(mClientMacSecret,macSrc);
		System.arraycopy(mac,0,output,pos,20);
		pos += 20;
		
		//3 Record info
		output[0] = 3; //ApplicationData
		output[1] = 2; //VerHigh
		output[2] = 0; //VerLow
		output[3] = (byte)((pos-5)>>8&0xff);
		output[4] = (byte)((pos-5)&0xff);
			
		return output;
	}
	//============================	
	public String encryptB64(byte[] plain) throws KSException {
		byte[] encrypted = encrypt(plain);
		return new String(KSBase64.encode(encrypted));
	}
	//============================
	public byte[] decrypt(byte[] cipher) throws KSException {
		
		if (cipher == null || cipher.length == 0) throw new KSException("Invalid input");
		
		int pos = 0;
		int len = 0;
		byte[] decrypted = null;
		
		if (cipher[pos++] != 3) {
			throw new KSException("Invalid content type"); 
		}
		if (cipher[pos++] != 2) {
			throw new KSException("Invalid version"); 
		}
		pos++;
		
		int cLen = cipher[pos++] & 0xff;
		cLen <<= 8;
		cLen |= cipher[pos++] & 0xff;
		
		// The declared length must cover exactly the rest of the input.
		if (cLen + pos != cipher.length) {
			throw new KSException("Invalid message length"); 
		}	
		
		//1 SessionId
		len = cipher[pos++];
		if (mSid.length != len) {
			throw new KSException("Invalid session id length");
		}
		for (int i=0;i<len;i++) {
			if (cipher[pos+i] != mSid[i])  {
				throw new KSException("Invalid session id not matched");
			}
		}
		pos += len;
		
		//1 Check MAC
		byte[] macSrc = new byte[cLen - 20];
		// The MAC over everything after the header except the last 20 bytes is compared with those
		// 20 bytes before anything is decrypted.
		System.arraycopy(cipher,5,macSrc,0,macSrc.length);

		byte[] mac = getMac(mServerMacSecret, macSrc);
		
		if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(cipher, 5 + macSrc.length, cipher.length))) {
			throw new KSException("Bad mac");
		}
		
		//Encrypted length
		len = cipher[pos++] & 0xff;
		len <<= 8;
		len |= cipher[pos++] & 0xff;
		
		byte[] encBlock = new byte[len];
		System.arraycopy(cipher,pos,encBlock,0,len);
		
		KSSeed seed = new KSSeed();
		decrypted = seed.CBCDecrypt(encBlock, mServerIv, mServerKey);
		
		// The last decrypted byte is the pad count; above 16 is rejected, and the payload is later
		// cut by its stored length.
		int padLen = decrypted[decrypted.length - 1];
		
		if (padLen > 16) {
			throw new KSException("Invalid padding. padLen = " + decrypted[decrypted.length - 1]);
		}

		int seq = 0;
		
		for (int i=0;i<4;i++) {
			seq <<= 8;
			seq |= decrypted[i] & 0xff;
		}
		
		if (mSeqCheckFlag == 1) { 
			if (seq <= mServerSeq) {
				throw new KSException("Replay dectection");
			}
		}
		
		// The last seen number is stored whether or not checking is on.
		mServerSeq = seq;
		
		// Payload length comes from bytes 4 and 5, and the payload starts at offset 6.
		len = decrypted[4] & 0xff;
		len <<= 8;
		len |= decrypted[5] & 0xff;
		
		byte[] output = new byte[len];
		System.arraycopy(decrypted,6,output,0,len);
		
		return output;
	}
	//============================	
	public byte[] decryptB64(String cipher) throws KSException {
		byte[] tmp = KSBase64.decode(cipher);
		return decrypt(tmp);
	}
	//============================
	public void seqCheckOn() {
		mSeqCheckFlag = 1;
	}
	//============================
	public void seqCheckOff() {
		mSeqCheckFlag = 0;
	}
	//============================
	public void msgShort() {
		mMsgLongFlag = 0;
	}
	//============================
	public void msgLong() {
		mMsgLongFlag = 1;
	}
}
