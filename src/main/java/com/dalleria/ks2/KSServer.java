/*
 * Runs the server side of a key exchange and an encrypted record protocol. A constructor keeps the
 * certificate and its 20-byte hash, and decrypts the PKCS#8 private key with the password.
 * keyFinal parses the client's key-init record. If the certificate hash there differs, it answers
 * with a new-profile record that carries the certificate. Otherwise it decrypts the client secret,
 * derives MAC secrets, keys and IVs, and answers with a key-final record. encrypt and decrypt rely
 * on that session state, so a full keyFinal must come first. Each record starts with a type byte,
 * version 0x02, a 0x00 byte and a two-byte big-endian body length.
 */
package com.dalleria.ks2;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;

public class KSServer implements Serializable {

	static final String SEP = System.getProperty("file.separator");
	static final String CERTFILE = "signCert.der";
	static final String KEYFILE = "signPri.key";

	
	/**
	 * Client secret that decodeKeyInit recovers; it keys the master key and so every session
	 * value.
	 */
	byte[] mSecret = null;

	byte[] mHsKeyInit = null;

	byte[] mClientMacSecret = null;

	byte[] mServerMacSecret = null;

	byte[] mClientKey = null;

	byte[] mServerKey = null;

	byte[] mClientIv = null;

	byte[] mServerIv = null;

	/**
	 * Last client sequence number accepted by decrypt and last one sent by encrypt; encodeKeyFinal
	 * resets both to 0.
	 */
	int mClientSeq = 0;

	int mServerSeq = 0;
	
	byte[] mPid;
	
	byte[] mProfile; 
	
	byte[] mSid;
	
	/**
	 * Length of the random session id made in encodeKeyFinal; it is written into a single length
	 * byte.
	 */
	int mSidLen = 20;
	
	byte[] mCertificate = null;
	
	byte[] mCertHash = null;

	KSPkcs1PrivateKey mPrivateKey = null;

	/**
	 * When 1, decrypt rejects any sequence number not greater than the last one accepted.
	 */
	int mSeqCheckFlag = 0;

	int mMsgLongFlag = 0;

	public KSDer der = new KSDer();

	public KSServer(byte[] cert, byte[] key, String pwd) throws KSException {
		if (cert == null) {
			throw new KSException("Cert(input) is null");
		}
		if (key == null) {
			throw new KSException("Key(input) is null");
		}
		if (pwd == null) {
			throw new KSException("pwd(input) is null");
		}

		KSPkcs8Util p8 = new KSPkcs8Util();
		byte[] pureKey = p8.GetDecryptedPrivateKey(key, pwd);

		if (pureKey == null) {
			throw new KSException("Password is wrong");
		}

		this.mPrivateKey = new KSPkcs1PrivateKey(pureKey);

		this.mCertificate = cert;
		this.mCertHash = getHash(this.mCertificate);
	}

	/**
	 * Reads both files with KSUtil.readFile, then decrypts the key the same way as the byte-array
	 * constructor.
	 */
	public KSServer(String certFile, String p8KeyFile, String pwd)
			throws KSException {
		byte[] cert = KSUtil.readFile(certFile);
		byte[] key = KSUtil.readFile(p8KeyFile);

		KSPkcs8Util p8 = new KSPkcs8Util();
		byte[] pureKey = p8.GetDecryptedPrivateKey(key, pwd);

		if (pureKey == null) {
			throw new KSException("Password is wrong");
		}

		this.mPrivateKey = new KSPkcs1PrivateKey(pureKey);

		this.mCertificate = cert;
		this.mCertHash = getHash(this.mCertificate);
	}

	/**
	 * Expects signCert.der and signPri.key directly inside certDir.
	 */
	public KSServer(String certDir, String pwd) throws KSException {
		byte[] cert = KSUtil.readFile(certDir + SEP + CERTFILE);
		byte[] key = KSUtil.readFile(certDir + SEP + KEYFILE);

		KSPkcs8Util p8 = new KSPkcs8Util();
		byte[] pureKey = p8.GetDecryptedPrivateKey(key, pwd);

		if (pureKey == null) {
			throw new KSException("Password is wrong");
		}

		this.mPrivateKey = new KSPkcs1PrivateKey(pureKey);

		this.mCertificate = cert;
		this.mCertHash = getHash(this.mCertificate);
	}

	/**
	 * Encrypts mSecret with RsaesPkcs1V15Encrypt under the public key of this server's own
	 * certificate; mSecret is set only after decodeKeyInit has decrypted a client secret.
	 */
	public byte[] EncryptedSecret() throws KSException {
		KSX509Util x509 = new KSX509Util(mCertificate);
		KSPkcs1PublicKey pubKey = x509.getPkcs1PublicKey();

		KSPkcs1 p1 = new KSPkcs1();
		return p1.RsaesPkcs1V15Encrypt(pubKey, mSecret);
	}

	public byte[] getHash(byte[] in) {
		KSSha1 digest = new KSSha1();
		byte[] tmp = new byte[20];
		digest.update(in, 0, in.length);
		digest.doFinal(tmp, 0);

		return tmp;
	}

	public byte[] getMac(byte[] secret, byte[] data) {
		KSHmacSha m = new KSHmacSha(secret);
		byte[] mac = null;
		m.update(data);
		mac = m.doFinal();

		return mac;
	}

	/**
	 * Expands secret and seed in 20-byte MAC blocks: A starts as MAC(seed), each block is MAC(A ||
	 * seed), and A becomes MAC(A) until enough bytes exist. The result is rounded up to a multiple
	 * of 20 and keeps the extra bytes.
	 */
	public byte[] P_hash(int req_outlen, byte[] secret, byte[] seed) {
		byte[] output = null;
		byte[] block;
		byte[] A = getMac(secret, seed);
		byte[] A_seed;
		int outlen = 0;
		// For req_outlen 104: 104 % 20 = 4, so dummylen = 16 and six blocks fill 120 bytes; for
		// 100, dummylen is 20, reset to 0.
		int dummylen = 20 - (req_outlen % 20);

		if (dummylen == 20) {
			dummylen = 0;
		}
		req_outlen += dummylen;

		output = new byte[req_outlen];
		A_seed = new byte[20 + seed.length];

		while (true) {
			System.arraycopy(A, 0, A_seed, 0, 20);
			System.arraycopy(seed, 0, A_seed, 20, seed.length);
			block = getMac(secret, A_seed);

			System.arraycopy(block, 0, output, outlen, 20);
			outlen += 20;

			if (req_outlen > outlen) {
				A = getMac(secret, A);
			} else {
				break;
			}
		}
		return output;
	}

	/**
	 * Only the -100 result selects the new-profile reply; any other parse failure throws.
	 */
	public byte[] keyFinal(byte[] in) throws KSException {
		int result = decodeKeyInit(in);
		
		if(result == -100) return newProfile();
		return encodeKeyFinal(in);
	}

	public String keyFinalB64(String cipher) throws KSException {
		byte[] tmp = KSBase64.decode(cipher);
		return new String(KSBase64.encode(keyFinal(tmp)));
	}

	/**
	 * Parses a key-init record and returns 1 after decrypting the secret, or -100 at a
	 * certificate-hash mismatch. mPid and mProfile are set before that point, so newProfile can
	 * echo the pid.
	 */
	public int decodeKeyInit(byte[] in) throws KSException {
		int pos = 0;
		
		if (in == null) {
			throw new KSException("Input is null");
		}
		if (in[pos++] != KSConst.XM2_CT_KEYINIT) {
			throw new KSException("Invalid type : " + in[pos - 1]);
		}
		if (in[pos++] != 0x02) {
			throw new KSException("Invalid version : " + in[pos - 1]);
		}
		
		// Byte 2 is skipped; bytes 3 and 4 hold the body length, accepted from 1 to 1024.
		pos++;

		int len = in[pos++] & 0x0ff;
		len <<= 8;
		len |= in[pos++] & 0x0ff;

		if (len <= 0 || len > 1024) {
			throw new KSException("Invalid length : " + len);
		}

		if (in[pos++] != 0x02) {
			throw new KSException("Invalid client version : " + in[pos - 1]);
		}
		
		pos++;

		// The process id has a one-byte length, allowed up to 32, and is echoed back in both
		// replies.
		int pLen = in[pos++] & 0x0ff;
		
		mPid = new byte[pLen];

		if (pLen > 32) {
			throw new KSException("Invalid Process id length : " + pLen);
		}

		System.arraycopy(in, pos, mPid, 0, pLen);
		pos += pLen;	
		
		
		int pNum = in[pos++] & 0x0ff;
		if (pNum != 1) {
			throw new KSException("Invalid Profile Number : " + pNum);
		}
		
		// Exactly one profile is accepted, and its bytes must be 1, 33, 0.
		if (in[pos] != 1 || in[pos + 1] != 33 || in[pos + 2] != 0x00) {
			throw new KSException("Invalid Profile");
		}
		
		mProfile = new byte[3];
		
		mProfile[0] = in[pos++]; 
		mProfile[1] = in[pos++]; 
		mProfile[2] = in[pos++];
		
		// A mismatch leaves mSecret and the session keys unchanged.
		if(der.byteCompare(mCertHash, 0, in, pos, 20) != 0)
		{
			return -100;
		}
		pos += 20;

		pos++;	// one-byte secret length: only its low 8 bits for keys over 1024 bits
		len = 5 + len - pos;	// so take the secret as the rest of the record

		// With body length 200 and an 8-byte pid, the hash ends at offset 40, the length byte
		// moves pos to 41, and the cipher is 205 - 41 = 164 bytes.
		byte[] cipher = new byte[len];
		System.arraycopy(in, pos, cipher, 0, len);

		KSPkcs1 p1 = new KSPkcs1();
		mSecret = p1.RsaesPkcs1V15Decrypt(mPrivateKey, cipher);
		pos += len;
		
		
		return 1;
	}

	/**
	 * Builds the key-final body: 0x02, 0x00, the pid, a new random session id, the profile, a
	 * 20-byte server random, and a handshake MAC. On the way it derives all session keys and
	 * resets both sequence counters.
	 */
	public byte[] encodeKeyFinal(byte[] in) throws KSException {
		int pos = 0;
		// The body must fit in 200 bytes, so 79 plus mSidLen, with a 32-byte pid, may not exceed
		// 200.
		byte[] tmp = new byte[200];
		
		
		tmp[pos++] = 0x02;
		tmp[pos++] = 0x00;
		
		tmp[pos++] = (byte)mPid.length;
		System.arraycopy(mPid, 0, tmp, pos, mPid.length);
		pos += mPid.length;
		

		KSRand r = new KSRand();
		mSid = r.getRandByte(mSidLen);
		tmp[pos++] = (byte)mSidLen;
		System.arraycopy(mSid, 0, tmp, pos, mSidLen);
		pos += mSidLen;
		
		
		System.arraycopy(mProfile, 0, tmp, pos ,3);
		pos += 3;

		
		byte[] sRandom = r.getRandByte(20);

		System.arraycopy(sRandom, 0, tmp, pos, 20);
		pos += 20;

		int spos = 0;
		// Master-key input is pidLen || pid || sidLen || sid || server random; the same bytes also
		// seed P_hash.
		byte[] src = new byte[1 + mPid.length + 1 + mSid.length + 20];
	
		
		src[spos++] = (byte)mPid.length;
		
		
		System.arraycopy(mPid, 0, src, spos, mPid.length);
		spos += mPid.length;
		
		
		src[spos++] = (byte)mSid.length;
		
		
		System.arraycopy(mSid, 0, src, spos, mSid.length);
		spos += mSid.length;

		System.arraycopy(sRandom, 0, src, spos, 20);
		spos += 20;
		byte[] masterKey = getMac(mSecret, src);
		
		// 104 = 2 x 20 MAC secrets + 4 x 16 keys and IVs. P_hash returns 120 bytes, and the last
		// 16 are left unused.
		byte[] keyBlock = P_hash(104, masterKey, src);
		spos = 0;
		
		this.mClientMacSecret = new byte[20];
		this.mServerMacSecret = new byte[20];
		this.mClientKey = new byte[16];
		this.mServerKey = new byte[16];
		this.mClientIv = new byte[16];
		this.mServerIv = new byte[16];
		
		System.arraycopy(keyBlock, spos, mClientMacSecret, 0, 20);
		spos += 20;
		System.arraycopy(keyBlock, spos, mServerMacSecret, 0, 20);
		spos += 20;
		
		System.arraycopy(keyBlock, spos, mClientKey, 0, 16);
		spos += 16;
		System.arraycopy(keyBlock, spos, mServerKey, 0, 16);
		spos += 16;
	
		System.arraycopy(keyBlock, spos, mClientIv, 0, 16);
		spos += 16;
		System.arraycopy(keyBlock, spos, mServerIv, 0, 16);
		spos += 16;
		
		mClientSeq = 0;
		mServerSeq = 0;

		// The handshake hash covers the client record body without its 5-byte header, followed by
		// this body before the MAC, and is keyed with the server MAC secret.
		src = new byte[(in.length - 5) + pos];
		System.arraycopy(in, 5, src, 0, in.length - 5);
		System.arraycopy(tmp, 0, src, in.length - 5, pos);
		byte[] hsMd = getHash(src);

		byte[] mac = getMac(mServerMacSecret, hsMd);
		System.arraycopy(mac, 0, tmp, pos, 20);
		pos += 20;

		byte[] out = new byte[pos + 5];
		out[0] = KSConst.XM2_CT_KEYFINAL;
		out[1] = 0x02;
		out[2] = 0x00;
		out[3] = (byte)((pos >> 8) & 0x0ff);
		out[4] = (byte)(pos & 0x0ff);
		System.arraycopy(tmp, 0, out, 5, pos);

		return out;
	}
	
	private byte[] newProfile()
	{
		// Writes the body from offset 5 first (pid, 0x01, two-byte certificate length,
		// certificate), then fills the header once pos gives the body length.
		int pos = 5;
		
		byte[] out = new byte[6 + mPid.length + 1 + 2 + mCertificate.length];
		out[pos++] = (byte)mPid.length;
		
		System.arraycopy(mPid, 0, out,pos, mPid.length);
		pos += mPid.length;
		
		out[pos++] = (byte)0x01;
		
		out[pos++] = (byte)((mCertificate.length >> 8) & 0x0ff);
		out[pos++] = (byte)((mCertificate.length & 0x0ff));
		
		System.arraycopy(mCertificate, 0, out, pos, mCertificate.length);
		pos += mCertificate.length;
		
		out[0] = KSConst.XM2_CT_NEW_PROFILE;
		out[1] = (byte)0x02;
		out[2] = (byte)0x00;
		out[3] = (byte)(((pos - 5) >>> 8) & 0x0ff);
		out[4] = (byte)((pos - 5) & 0x0ff);
		
		return out;
	}

	public byte[] encrypt(byte[] plain) throws KSException {
		if(plain == null || plain.length == 0) throw new KSException("Invalid input");
		// The limit keeps the length within the two-byte field of the inner block.
		if(plain.length >= 32768) throw new KSException("Input is too large (more than 32K)");
		// Padding runs from 1 to 16 bytes, each equal to padLen: 5 plain bytes give 11 % 16 = 11,
		// padLen 5, a 16-byte block; 10 plain bytes give 16 % 16 = 0, padLen 16, a 32-byte block.
		int padLen = 16 - ((plain.length + 2 + 4) % 16);
		byte[] block = new byte[plain.length + 2 + 4 + padLen];

		// Pre-increment makes the first record after keyFinal carry sequence 1.
		mServerSeq++;
		block[0] = (byte) ((mServerSeq >> 24) & 0x0ff);
		block[1] = (byte) ((mServerSeq >> 16) & 0x0ff);
		block[2] = (byte) ((mServerSeq >> 8) & 0x0ff);
		block[3] = (byte) (mServerSeq & 0x0ff);

		block[4] = (byte) ((plain.length >> 8) & 0x0ff);
		block[5] = (byte) (plain.length & 0x0ff);

		System.arraycopy(plain, 0, block, 6, plain.length);

		for (int i = 0; i < padLen; i++) {
			block[plain.length + 2 + 4 + i] = (byte) padLen;
		}

		KSSeed seed = new KSSeed();
		byte[] encrypted = seed.CBCEncrypt(block, mServerIv, mServerKey);

		int pos = 5;

		byte[] output = new byte[5 + 1 + mSid.length + 2 + encrypted.length
				+ 20];

		output[pos++] = (byte) mSid.length;
		System.arraycopy(mSid, 0, output, pos, mSid.length);
		pos += mSid.length;

		output[pos++] = (byte) ((encrypted.length >> 8) & 0x0ff);
		output[pos++] = (byte) (encrypted.length & 0x0ff);

		System.arraycopy(encrypted, 0, output, pos, encrypted.length);
		pos += encrypted.length;

		// The MAC covers the body from sid length through the ciphertext, which are the bytes
		// right after the header.
		byte[] macSrc = new byte[1 + mSid.length + 2 + encrypted.length];
		System.arraycopy(output, 5, macSrc, 0, macSrc.length);

		byte[] mac = getMac(mServerMacSecret, macSrc);
		System.arraycopy(mac, 0, output, pos, 20);
		pos += 20;

		output[0] = 0x03;
		output[1] = 0x02;
		output[2] = 0x00;
		output[3] = (byte) (((pos - 5) >> 8) & 0x0ff);
		output[4] = (byte) ((pos - 5) & 0x0ff);

		return output;
	}

	public String encryptB64(byte[] plain) throws KSException {
		byte[] encrypted = encrypt(plain);

		return new String(KSBase64.encode(encrypted));
	}

	/**
	 * Checks header, length, session id and MAC before it decrypts with the client key and IV. It
	 * then reads the big-endian sequence number and returns the plain bytes named by the inner
	 * length field.
	 */
	public byte[] decrypt(byte[] cipher) throws KSException {
		if(cipher == null || cipher.length == 0) throw new KSException("Invalid input");
		int pos = 0;
		
		if (cipher[pos++] != 0x03) {
			throw new KSException("Invalid content type");
		}
		if (cipher[pos++] != 0x02) {
			throw new KSException("Invalid version");
		}
		pos++;

		int cLen = cipher[pos++] & 0x0ff;
		cLen <<= 8;
		cLen |= cipher[pos++] & 0x0ff;

		// The declared body length must reach exactly to the end of the input.
		if (cLen + pos != cipher.length) {
			throw new KSException("Invalid message length");
		}

		int len = cipher[pos++];

		if (mSid.length != len) {
			throw new KSException("Invalid session id length");
		}

		for (int i = 0; i < len; i++) {
			if (cipher[pos + i] != mSid[i]) {
				throw new KSException("Invalid session id not matched");
			}
		}
		pos += len;

		// The MAC is taken over the body minus its last 20 bytes and is checked before any
		// decryption.
		byte[] macSrc = new byte[cLen - 20];
		System.arraycopy(cipher, 5, macSrc, 0, macSrc.length);

		byte[] mac = getMac(mClientMacSecret, macSrc);

		if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(cipher, 5 + macSrc.length, cipher.length))) {
			throw new KSException("Bad mac");
		}

		len = cipher[pos++] & 0x0ff;
		len <<= 8;
		len |= cipher[pos++] & 0x0ff;

		byte[] encBlock = new byte[len];
		System.arraycopy(cipher, pos, encBlock, 0, len);

		KSSeed seed = new KSSeed();
		byte[] decrypted = seed.CBCDecrypt(encBlock, mClientIv, mClientKey);

		if (decrypted[decrypted.length - 1] > 16) {
			throw new KSException("Invalid padding. padLen = "
					+ decrypted[decrypted.length - 1]);
		}

		int seq = 0;
		for (int i = 0; i < 4; i++) {
			seq <<= 8;
			seq |= (decrypted[i] & 0x0ff);
		}

		if (mSeqCheckFlag == 1) {
			if (seq <= mClientSeq) {
				throw new KSException(
						"Replay dectection");
			}
		}
		// The counter is updated whether or not checking is on, so seqCheckOn later compares
		// against the latest value.
		mClientSeq = seq;

		len = decrypted[4] & 0x0ff;
		len <<= 8;
		len |= decrypted[5] & 0x0ff;

		byte[] output = new byte[len];
		System.arraycopy(decrypted, 6, output, 0, len);

		return output;
	}

	public byte[] decryptB64(String cipher) throws KSException {
		byte[] tmp = KSBase64.decode(cipher);
		return decrypt(tmp);
	}

	/**
	 * Takes effect at the next encodeKeyFinal; a session that is already set up keeps its mSid.
	 */
	public void setSidLen(int len) {
		mSidLen = len;
	}

	public int getSidLen() {
		return mSidLen;
	}

	public void seqCheckOn() {
		mSeqCheckFlag = 1;
	}

	public void seqCheckOff() {
		mSeqCheckFlag = 0;
	}

	public void msgShort() {
		mMsgLongFlag = 0;
	}

	public void msgLong() {
		mMsgLongFlag = 1;
	}

}
