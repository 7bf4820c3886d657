/*
 * Client side of a key exchange and record protocol. keyInit builds a key-init message with a
 * random process id and the certificate hash. When a certificate is known, the message also
 * carries a 48-byte random secret encrypted with RSA-OAEP under the certificate's key. keyFinal
 * either stores a certificate sent by the server and returns -100, or it checks the server's
 * key-final MAC and expands the shared secret into client and server MAC secrets, cipher keys and
 * IVs. encode and decode then apply KSSeed CBC encryption and an HMAC over session id, sequence
 * number and ciphertext. keyInit must come before keyFinal, and keyFinal must succeed before
 * encode or decode.
 */
package com.dalleria.ks2;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;

public class KSClient3 extends KSClient implements Serializable {
	/**
	 * Used only for its byteCompare, which checks the handshake MAC and the session id.
	 */
	public KSDer der = new KSDer();

	public KSClient3() {
		super();
	}

	/**
	 * Copies the certificate, so later changes to the caller's array don't reach mCertificate;
	 * keyInit() with no argument then encrypts a secret under it.
	 */
	public KSClient3(byte[] certificate) {
		super.mCertificate = new byte[certificate.length];
		System.arraycopy(certificate, 0, super.mCertificate, 0, certificate.length);
	}

	/**
	 * Builds a per-record IV from four copies of the 4-byte form of seq (16 bytes) XORed with the
	 * first 16 bytes of iv, so iv must hold at least 16 bytes and each sequence number gives a
	 * different IV from the same base.
	 */
	public byte[] ivConcate(byte[] iv, int seq) {
		byte[] buf = new byte[16];
		int pos = 0;
		for(int i=0; i<4; i++) {
			System.arraycopy(KSUtil.intToByte(seq), 0, buf, pos, 4);
			pos+=4;
		}
		for(int i=0; i<16; i++) {
			buf[i] ^= iv[i];
		}
		return buf;
	}

	@Override
	public byte[] EncryptedSecret() throws KSException {
		// Needs mCertificate and mSecret to be set; keyInit sets both before calling this.
		KSX509Util x = new KSX509Util(mCertificate);
		KSPkcs1PublicKey key = x.getPkcs1PublicKey();

		KSPkcs1 p = new KSPkcs1();

		return p.RsaesOaepEncrypt(key, mSecret);
	}

	/**
	 * Returns the 20-byte digest from KSSha1 over the whole input; it is used for certificate
	 * hashes and for the saved key-init body.
	 */
	@Override
	public byte[] getHash(byte[] input) {
		KSSha1 hash = new KSSha1();
		byte[] output = new byte[20];

		hash.update(input, 0, input.length);
		hash.doFinal(output, 0);

		return output;
	}

	/**
	 * Makes a fresh KSHmacSha keyed with key on every call; the code in this class treats its
	 * result as 20 bytes.
	 */
	@Override
	public byte[] getMac(byte[] key, byte[] input) {
		KSHmacSha mac = new KSHmacSha(key);

		mac.update(input);

		return mac.doFinal();
	}

	/**
	 * Expands secret and seed by chained HMAC: A starts as HMAC(secret, seed), each output block
	 * is HMAC(secret, A || seed), and then A is MACed again. The request is rounded up to a
	 * multiple of 20, so 68 leaves remainder 8 and gains 12 bytes, giving 80 bytes from four
	 * blocks.
	 */
	@Override
	public byte[] P_hash(int req_outlen, byte[] secret, byte[] seed) {
		byte[] output = null;
		byte[] A = getMac(secret, seed);
		byte[] A_seed;

		int outlen = 0;
		int chunk = 0;
		int copy = 0;
		int dummylen = req_outlen % 20;

		dummylen = (20 - dummylen);
		if (dummylen == 20) {
			dummylen = 0;
		}
		req_outlen += dummylen;
		output = new byte[req_outlen];
		A_seed = new byte[20 + seed.length];

		do {
			System.arraycopy(A, 0, A_seed, 0, 20);
			System.arraycopy(seed, 0, A_seed, 20, seed.length);

			byte[] block = getMac(secret, A_seed);
			System.arraycopy(block, 0, output, copy, 20);
			chunk = 20;
			copy += chunk;
			outlen += chunk;
			if (req_outlen <= outlen) {
				break;
			}

			A = getMac(secret, A);
		} while (true);

		return output;
	}

	public String keyInitB64(byte[] certificate) throws KSException {
		byte[] encoded = keyInit(certificate);

		return new String(KSBase64.encode(encoded));
	}

	public String keyInitB64() throws KSException {
		byte[] encoded = keyInit();
		return new String(KSBase64.encode(encoded));
	}

	@Override
	public byte[] keyInit() throws KSException {
		return keyInit(null);
	}
	/**
	 * With c null and no stored certificate, no secret is made and the hash field is zero-filled.
	 * Otherwise the given or stored certificate is hashed and a fresh 48-byte secret is encrypted
	 * under it. mSecret is replaced on every call, so keyFinal must process the reply to the
	 * latest keyInit.
	 */
	public byte[] keyInit(byte[] c) throws KSException {
		int i = 0;
		int headerlen = 0;
		int len = 0;
		byte[] encrypted_secret = null;
		KSRand rand = new KSRand();

		if (c == null) {
			if (mCertificate == null) {
				if (mCertHash == null) {
					mCertHash = new byte[20];
				}
				for (i = 0; i < 20; i++) {
					mCertHash[i] = (byte)0x00;
				}
			} else {
				mCertHash = getHash(mCertificate);

				mSecret = rand.getRandByte(48);
				encrypted_secret = EncryptedSecret();
				if (encrypted_secret != null) {
					headerlen = encrypted_secret.length;
				}
			}
		} else {
			mCertificate = c;
			mCertHash = getHash(mCertificate);

			mSecret = rand.getRandByte(48);
			encrypted_secret = EncryptedSecret();
			if (encrypted_secret != null) {
				headerlen = encrypted_secret.length;
			}
		}

		// The body has 47 fixed bytes (length byte, 20-byte process id, 4 key-algorithm bytes,
		// 20-byte hash, 2-byte secret length) plus the secret. For a 256-byte encrypted secret
		// this is 303, sent as 0x01 0x2F after the type byte.
		headerlen = 1 + 2 + 20 + 2 + 20 + 2 + headerlen;
		byte[] msg = new byte[headerlen + 3];

		msg[len++] = KSConst.SCP3_CT_KEY_INIT;
		msg[len++] = (byte)((headerlen >> 8) & 0xFF);
		msg[len++] = (byte)(headerlen & 0xFF);

		//processid
		msg[len++] = 0x14;

		byte[] processid = rand.getRandByte(20);
		System.arraycopy(processid, 0, msg, len, 20);
		len += 20;

		//key_algorithm
		msg[len++] = 0x03;
		msg[len++] = 0x00;
		msg[len++] = 0x01;
		msg[len++] = 0x01;

		//cert hash
		System.arraycopy(mCertHash, 0, msg, len, 20);
		len += 20;

		//secret
		if (encrypted_secret != null) {
			msg[len++] = (byte)((encrypted_secret.length >> 8) & 0xFF);
			msg[len++] = (byte)(encrypted_secret.length & 0xFF);

			System.arraycopy(encrypted_secret, 0, msg, len, encrypted_secret.length);
			len += encrypted_secret.length;
		} else {
			msg[len++] = 0x00;
		}

		// set mHsKeyInit without TLS Header
		mHsKeyInit = new byte[headerlen];
		// The saved body is hashed into the handshake MAC input in keyFinal, so it must stay
		// unchanged between the two calls.
		System.arraycopy(msg, 3, mHsKeyInit, 0, headerlen);

		return msg;
	}

	/**
	 * Reads a 1-byte type and a 2-byte big-endian body length. It rejects a zero length and, for
	 * key-final only, any length over 1024. It returns -100 after storing a server certificate or
	 * 1 once session keys exist; other types throw.
	 */
	@Override
	public int keyFinal(byte[] input) throws KSException {
		int len = 0;
		int type = input[len++];
		int lenTotal = input[len++] & 0xFF;

		lenTotal = lenTotal << 8;
		lenTotal |= (input[len++] & 0xFF);

		if (lenTotal <= 0 || (type == KSConst.SCP3_CT_KEY_FINAL && lenTotal > 1024)) {
			throw new KSException("Invalid content length : " + lenTotal + "");
		}

		switch (type) {
		case KSConst.SCP3_CT_NEW_PROFILE:
			// The new-profile layout is a cipher-suite length and its bytes (skipped), a profile
			// type that must be 1, then a 2-byte certificate length and the certificate. The new
			// hash takes effect at the next keyInit.
			int cipherSuite_length = input[len++];

			len += cipherSuite_length;
			int profileType = input[len++];
			if (profileType != 0x01) {
				throw new KSException("Not supported profile type : " + profileType + "");
			}
			lenTotal = input[len++] & 0xFF;
			lenTotal = lenTotal << 8;
			lenTotal |= (input[len++] & 0xFF);

			mCertificate = new byte[lenTotal];

			System.arraycopy(input, len, mCertificate, 0, lenTotal);

			mCertHash = getHash(mCertificate);

			return -100;
		case KSConst.SCP3_CT_KEY_FINAL:
			// The key-final layout is a length-prefixed process id and session id, 2 cipher-suite
			// bytes and 1 compression byte (both skipped), 48 bytes of server random, then a
			// 20-byte MAC.
			mPid = new byte[input[len] & 0xFF];
			len++;
			System.arraycopy(input, len, mPid, 0, mPid.length);
			len += mPid.length;

			mSid = new byte[input[len] & 0xFF];
			len++;
			System.arraycopy(input, len, mSid, 0, mSid.length);
			len += mSid.length;

			len += 2;//cipher suite
			len++;//compress algorithm

			byte[] sRandom = new byte[48];
			System.arraycopy(input, len, sRandom, 0, sRandom.length);
			len += sRandom.length;

			//make master
			int pos = 0;
			// The master seed is pid || sid || certificate hash || server random, so both sides
			// must hash the same certificate.
			byte[] seed = new byte[mPid.length + mSid.length + 20 + sRandom.length];
			System.arraycopy(mPid, 0, seed, pos, mPid.length);
			pos += mPid.length;
			System.arraycopy(mSid, 0, seed, pos, mSid.length);
			pos += mSid.length;
			System.arraycopy(mCertHash, 0, seed, pos, 20);
			pos += 20;
			System.arraycopy(sRandom, 0, seed, pos, sRandom.length);
			pos += sRandom.length;

			// generate key block
			KSKdf k = new KSKdf();

			// Produces 68 bytes: the first 48 are the master secret and the last 20 are the
			// handshake MAC key.
			byte[] tmp = k.encode(68, mSecret, "master secret", seed);

			byte[] master = new byte[48];
			System.arraycopy(tmp, 0, master, 0, master.length);

			// handshake mac secret follows the master secret
			byte[] hashmac = new byte[20];
			System.arraycopy(tmp, 48, hashmac, 0, hashmac.length);

			byte[] hskeyinit_hash = getHash(mHsKeyInit);
			// The MAC covers the key-init body hash followed by the key-final body from offset 3
			// up to the MAC. A mismatch means the sides disagree on secret, certificate or
			// key-init, and no session keys are derived.
			byte[] macInput = new byte[hskeyinit_hash.length + (len-3)];
			System.arraycopy(hskeyinit_hash, 0, macInput, 0, hskeyinit_hash.length);
			System.arraycopy(input, 3, macInput, hskeyinit_hash.length, len-3);
			byte[] macData = getMac(hashmac, macInput);
			byte[] macTmp = new byte[20];
			System.arraycopy(input, len, macTmp, 0, 20);
			if (der.byteCompare(macData, 0, macTmp, 0, 20) != 0) {
				throw new KSException("Handshake mac is not matched");
			}
			len += 20;

			// make keyblock
			byte[] keyblock = k.encode(104, master, "key expansion", macData);

			pos = 0;

			mClientMacSecret = new byte[20];
			mServerMacSecret = new byte[20];
			mClientKey = new byte[16];
			mServerKey = new byte[16];
			mClientIv = new byte[16];
			mServerIv = new byte[16];

			System.arraycopy(keyblock, pos, mClientMacSecret, 0, 20);
			pos += 20;
			System.arraycopy(keyblock, pos, mServerMacSecret, 0, 20);
			pos += 20;
			System.arraycopy(keyblock, pos, mClientKey, 0, 16);
			pos += 16;
			System.arraycopy(keyblock, pos, mServerKey, 0, 16);
			pos += 16;
			System.arraycopy(keyblock, pos, mClientIv, 0, 16);
			pos += 16;
			System.arraycopy(keyblock, pos, mServerIv, 0, 16);
			pos += 16;

			// Sequences restart for the new session; encode sends mClientSeq+1, so the first
			// record carries 1.
			mClientSeq = 0;
			mServerSeq = 0;

			return 1;
		default:
			throw new KSException("Invalid content type (" + type + ")");
		}
	}

	/**
	 * Same as keyFinal(String): the input is Base64 text.
	 */
	public int keyFinalB64(String input) throws KSException {
		return keyFinal(input);
	}
	@Override
	public int keyFinal(String input) throws KSException {
		byte[] decoded = KSBase64.decode(input);
		return keyFinal(decoded);
	}

	/**
	 * Pads with 1 to 16 bytes, each equal to the pad count, so even aligned input grows: 20 bytes
	 * gets 12 pad bytes and 16 bytes gets 16, both giving 32. The output is type, length, sid
	 * length, sid, sequence, ciphertext, and a 20-byte MAC over everything after the header except
	 * the MAC itself.
	 */
	public byte[] encode(byte[] input) throws KSException {
		int i = 0;

		if (input == null) {
			throw new KSException("Invalid input : input is null");
		}
		int padLen = input.length % 16;
		if (padLen == 0) {
			padLen = 16;
		} else {
			padLen = 16 - padLen;
		}
		byte[] inPadded = new byte[input.length + padLen];

		System.arraycopy(input, 0, inPadded, 0, input.length);
		for (i = 0; i < padLen; i++) {
			inPadded[input.length + i] = (byte)padLen;
		}

		KSSeed seed = new KSSeed();
		// The IV and the MAC both use the next sequence number; mClientSeq is advanced only after
		// encryption, between these two uses.
		byte[] iv = ivConcate(mClientIv, mClientSeq+1);
		byte[] encryptedBI = seed.CBCEncrypt(inPadded, iv, mClientKey);

		int macInSize = 1+mSid.length+4+encryptedBI.length+20;
		byte[] macIn = new byte[macInSize];
		int j = 0;
		macIn[j++] = (byte)mSid.length;
		System.arraycopy(mSid, 0, macIn, j, mSid.length);
		j += mSid.length;
		mClientSeq++;
		System.arraycopy(KSUtil.intToByte(mClientSeq), 0, macIn, j, 4);
		j+= 4;
		System.arraycopy(encryptedBI, 0, macIn, j, encryptedBI.length);
		j += encryptedBI.length;

		// The MAC input leaves out the 20 trailing bytes that will receive the MAC.
		byte[] macInM = new byte[macIn.length-20];
		System.arraycopy(macIn, 0, macInM, 0, macInM.length);

		byte[] mac = getMac(mClientMacSecret, macInM);

		System.arraycopy(mac, 0, macIn, j, 20);
		j += 20;

		// Long flag 1 selects type 0x45 with a 4-byte length, and flag 0 selects SCP3_CT_MESSAGE
		// with a 2-byte length; decode must use the same flag setting.
		int headerSize = (mMsgLongFlag == 0) ? 2 : 4;
		int outSize = 1+headerSize+macIn.length;
		byte[] msg = new byte[outSize];
		j=0;
		msg[j++] = (mMsgLongFlag == 0) ? KSConst.SCP3_CT_MESSAGE : (byte)0x45;
		if (mMsgLongFlag == 1) {
			System.arraycopy(KSUtil.intToByte(macIn.length), 0, msg, j, 4);
			j += 4;
		} else {
			msg[j++] = (byte)((macIn.length >> 8) & 0xFF);
			msg[j++] = (byte)(macIn.length & 0xFF);
		}
		System.arraycopy(macIn, 0, msg, j, macIn.length);

		return msg;
	}

	public String encodeB64(String input) throws KSException {
		// getBytes uses the platform default charset, so the peer must decode with the same one.
		return encodeB64(input.getBytes());
	}
	public String encodeB64(byte[] input) throws KSException {
		byte[] encoded = encode(input);

		return new String(KSBase64.encode(encoded));
	}

	public byte[] decode(byte[] input) throws KSException {
		if (input == null) {
			throw new KSException("Invalid input : input is null");
		}
		int j = 0;
		// A bitmask test: any type with all bits of 0x41 set passes, which admits both 0x41 and
		// the long form 0x45.
		if ((input[j] & KSConst.SCP3_CT_MESSAGE) != KSConst.SCP3_CT_MESSAGE) {
			throw new KSException("Invalid content type : " + input[j]);
		}
		j++;
		int lenTotal = 0;
		if (mMsgLongFlag == 0) {
			lenTotal = input[j] & 0xFF;
			lenTotal = lenTotal << 8;
			lenTotal |= (input[j+1] & 0xFF);

			j += 2;
		} else {
			lenTotal = KSUtil.byteToInt(input, j);
			j += 4;
		}

		int lenSid = (int)input[j++];
		if (mSid.length != lenSid) {
			throw new KSException("Invalid session id length : " + lenSid);
		}
		if (der.byteCompare(mSid, 0, input, j, lenSid) != 0) {
			throw new KSException("Session id is not matched");//Check Sid
		}
		j += lenSid;

		int seq = KSUtil.byteToInt(input, j);
		// With sequence checking on, a record whose number isn't above the last accepted one is
		// rejected before its MAC is computed.
		if (mSeqCheckFlag == 1 && seq <= mServerSeq) {
			throw new KSException("Replay dectection");//Check Sequence number
		}

		j += 4;

		// The MAC covers everything after the type and length header up to the last 20 bytes, and
		// the comparison takes the same time wherever the bytes differ.
		int startOff = (mMsgLongFlag == 0) ? 3 : 5;
		byte[] macData = new byte[input.length-20-startOff];
		System.arraycopy(input, startOff, macData, 0, macData.length);

		macData = getMac(mServerMacSecret, macData);

		if (!MessageDigest.isEqual(macData, Arrays.copyOfRange(input, input.length-20, input.length))) {
			throw new KSException("bad mac error");
		}
		// The sequence is recorded only after the MAC passes, so a record with a bad MAC never
		// advances it.
		mServerSeq = seq;

		// The ciphertext length is the declared length minus the sid length byte, the sid, the
		// 4-byte sequence and the MAC.
		byte[] decryptedBI = new byte[lenTotal-(1+mSid.length+4+20)];
		System.arraycopy(input, j, decryptedBI, 0, decryptedBI.length);
		KSSeed seed = new KSSeed();
		byte[] iv = ivConcate(mServerIv, mServerSeq);
		decryptedBI = seed.CBCDecrypt(decryptedBI, iv, mServerKey);

		// get origin data without padding
		int padLen = decryptedBI[decryptedBI.length - 1];
		if (padLen > 16) {
			throw new KSException("Invalid padding. padLen = " + decryptedBI[decryptedBI.length - 1]);
		}

		byte[] message = new byte[decryptedBI.length-padLen];
		System.arraycopy(decryptedBI, 0, message, 0, message.length);

		return message;
	}

	public byte[] decodeB64(String input) throws KSException {
		byte[] enc = KSBase64.decode(input);
		return decode(enc);
	}
}
