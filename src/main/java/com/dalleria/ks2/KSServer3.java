package com.dalleria.ks2;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Key Share Server class. key share server 3 version의 class
 */
@SuppressWarnings("serial")
public class KSServer3 extends KSServer implements Serializable {
	private byte mMode = 0;
	public KSDer der = new KSDer();

	/**
	 * KSServer3 생성자 인증서 및 개인키의 패스를 입력으로 받는다.
	 * @param ksServerCertPath ks 서버 인증서의 path
	 * @param ksServerPriKeyPath ks 개인키의 path
	 * @param ksSeverPasswd ks 개인키 패스워드
	 * @throws KSException
	 */
	public KSServer3(String ksServerCertPath, String ksServerPriKeyPath, String ksSeverPasswd) throws KSException {
		super(ksServerCertPath, ksServerPriKeyPath, ksSeverPasswd);
	}

	/**
	 * KSServer3 생성자 인증서 및 개인키가 있는 directory의 path를 입력으로 받는다.
	 * @param ksServerPath ks 서버 인증서 및 개인키가 저장되어 있는 디렉토리
	 * @param ksSeverPasswd ks 개인키 패스워드
	 * @throws KSException
	 */
	public KSServer3(String ksServerPath, String ksSeverPasswd) throws KSException {
		super(ksServerPath, ksSeverPasswd);
	}

	/**
	 * KSServer3 생성자 ks 서버 인증서 바이트 스트림과 개인키 바이트 스트림을 입력으로 받는다.
	 * @param cert ks 서버 인증서 바이트 스트림
	 * @param key ks 서버 개인키 바이트 스트림
	 * @param ksSeverPasswd ks 개인키 패스워드
	 * @throws KSException
	 */
	public KSServer3(byte[] cert, byte[] key, String ksSeverPasswd) throws KSException {
		super(cert, key, ksSeverPasswd);
	}

	/**
	 * sequence값을 4번 반복한 16바이트를 IV와 XOR하여 새 IV 생성
	 * @param iv byte[], IV값
	 * @param seq int, sequence값
	 * @return byte[]
	 */
	public byte[] ivConcate(byte[] iv, int seq) {
		// ivConcate writes seq big-endian four times to fill 16 bytes, then XORs the result with
		// iv. For seq 1 the mask is 00 00 00 01 repeated, so only the low bit of every fourth iv
		// byte flips. iv needs at least 16 bytes.
		byte[] ret = new byte[16];
		int pos = 0;
		for (int i = 0; i < 4; i++) {
			System.arraycopy(KSUtil.intToByte(seq), 0, ret, pos, 4);
			pos += 4;
		}
		for (int i = 0; i < 16; i++) {
			ret[i] ^= iv[i];
		}
		return ret;
	}

	/**
	 * base64로 인코딩된 client key init data를 입력으로 받는 함수
	 * @param src base64 인코딩된 client key init data
	 * @return base64 인코딩 문자열
	 * @throws KSException
	 */
	@Override
	public String keyFinalB64(String src) throws KSException {
		String tmpstr;
		byte[] tmp;
		byte[] key;

		tmp = KSBase64.decode(src);
		key = keyFinal(tmp);

		tmpstr = new String(KSBase64.encode(key));
		return tmpstr;
	}

	/**
	 * content type이 2이면 상위 클래스의 처리를 사용
	 * @param src client key init data
	 * @param id 사용하지 않음
	 * @return byte[]
	 * @throws KSException
	 */
	public byte[] keyFinal(byte[] src, String id) throws KSException {
		if (src == null) {
			throw new KSException("token is null.");
		}

		// The first byte is the content type. An empty array fails here with an index exception,
		// not a KSException. Type 2 goes to the superclass and every other type is handled by this
		// class.
		int type = (int) src[0];
		if (type == 2) {
			return super.keyFinal(src);
		} else {
			return keyFinal(src);
		}
	}

	@Override
	public byte[] keyFinal(byte[] src) throws KSException {
		// -100 means the client's certificate hash differs from this server's. In that case the
		// reply carries the server pid and certificate instead of a key final.
		int ret = decodeKeyInit(src);
		if (ret == -100) {
			return newProfile();
		} else {
			return encodeKeyFinal(src);
		}
	}

	private byte[] newProfile() {
		// Layout is a 3-byte header (type, 16-bit body length), then pid length, pid, 1, 16-bit
		// certificate length and certificate. With a 5-byte pid and a 1000-byte certificate, tmp
		// is 1012 bytes and the body length is 1009.
		int pos = 3;
		byte[] tmp = new byte[4 + mPid.length + 1 + 2 + mCertificate.length];
		tmp[pos++] = (byte) mPid.length;
		System.arraycopy(mPid, 0, tmp, pos, mPid.length);
		pos += mPid.length;
		tmp[pos++] = 1;
		tmp[pos++] = (byte) (((mCertificate.length) >> 8) & 0xff);
		tmp[pos++] = (byte) ((mCertificate.length) & 0xff);
		System.arraycopy(mCertificate, 0, tmp, pos, mCertificate.length);
		pos += mCertificate.length;

		tmp[0] = KSConst.SCP3_CT_NEW_PROFILE;
		tmp[1] = (byte) (((pos - 3) >>> 8) & 0xff);
		tmp[2] = (byte) ((pos - 3) & 0xff);
		return tmp;
	}

	/**
	 * 클라이언트의 키 초기화 정보를 분석
	 * @param input byte[], 클라이언트 정보
	 * @return int
	 * @throws KSException
	 */
	@Override
	public int decodeKeyInit(byte[] input) throws KSException {
		int pos = 0;
		if (input == null || input.length < 4) {
			throw new KSException("Invalid key init length");
		}
		if (input[pos++] != KSConst.SCP3_CT_KEY_INIT) {
			throw new KSException("Invalid type : " + input[pos - 1]);
		}
		int contentLen = (input[pos++] & 0xff);
		contentLen <<= 8;
		contentLen |= input[pos++] & 0xff;
		if (!(0 < contentLen && contentLen <= 1024)) {
			throw new KSException("Invalid content length : " + contentLen);
		}

		int pidLen = 0;
		pidLen = (input[pos++] & 0xff);
		if (pidLen > 32)
			throw new KSException("Invalid Process id length : " + pidLen);
		// Makes sure the pid, the version, the two skipped bytes, the mode and the 20-byte
		// certificate hash are present before any of them is read.
		if (input.length < pos + pidLen + 4 + 20)
			throw new KSException("Invalid key init length : " + input.length);
		mPid = new byte[pidLen];
		System.arraycopy(input, pos, mPid, 0, pidLen);
		pos += pidLen;

		int protVer = input[pos++];
		if (protVer != 3) {
			throw new KSException("Invalid client version : " + input[pos - 1]);
		}
		pos++;
		pos++;
		mMode = input[pos++];
		if (mMode != 1) {
			throw new KSException("Not supported profile : " + input[pos - 1]);
		}

		// mPid and mMode are already set when -100 is returned, and newProfile reads mPid.
		if (der.byteCompare(mCertHash, 0, input, pos, 20) != 0) {
			return -100;
		}
		pos += 20;

		if (input.length < pos + 2) {
			throw new KSException("Invalid key init length : " + input.length);
		}
		// The 16-bit encrypted secret length must fit in the bytes that remain.
		int encedSecretLen = input[pos++] & 0xff;
		encedSecretLen <<= 8;
		encedSecretLen |= input[pos++] & 0xff;
		if (input.length - pos < encedSecretLen) {
			throw new KSException("Invalid encrypted secret length : " + encedSecretLen);
		}

		byte[] encedSecret = new byte[encedSecretLen];
		System.arraycopy(input, pos, encedSecret, 0, encedSecretLen);

		KSPkcs1 pkcs1 = new KSPkcs1();
		// mSecret is the input to the master secret derivation in encodeKeyFinal.
		mSecret = pkcs1.RsaesOaepDecrypt(mPrivateKey, encedSecret);
		pos = pos + encedSecretLen;
		return 1;
	}

	/**
	 * Temporary Session Key의 정보를 암호화
	 * @param input byte[], 입력 정보
	 * @return byte[]
	 * @throws KSException
	 */
	@Override
	public byte[] encodeKeyFinal(byte[] input) throws KSException {
		int pos = 0;
		// The body is 1+pid+1+mSidLen+3+48 bytes plus a 20-byte MAC, and it must fit in 200. With
		// pid at its cap of 32, mSidLen can be up to 95.
		byte[] output = new byte[200];

		output[pos++] = (byte) mPid.length;
		System.arraycopy(mPid, 0, output, pos, mPid.length);
		pos += mPid.length;

		KSRand rand = new KSRand();
		// A new session id is drawn on every key final, replacing mSid.
		mSid = rand.getRandByte(mSidLen);
		
		output[pos++] = (byte) mSidLen;
		System.arraycopy(mSid, 0, output, pos, mSidLen);
		pos += mSidLen;

		output[pos++] = 3;
		output[pos++] = 0;
		output[pos++] = mMode;

		byte[] sRandom = rand.getRandByte(48);
		System.arraycopy(sRandom, 0, output, pos, sRandom.length);
		pos += sRandom.length;

		int tmpLen = 0;

		byte[] seed = new byte[mPid.length + mSid.length + 20 + sRandom.length];
		System.arraycopy(mPid, 0, seed, tmpLen, mPid.length);
		tmpLen += mPid.length;
		System.arraycopy(mSid, 0, seed, tmpLen, mSid.length);
		tmpLen += mSid.length;
		System.arraycopy(mCertHash, 0, seed, tmpLen, 20);
		tmpLen += 20;
		System.arraycopy(sRandom, 0, seed, tmpLen, sRandom.length);
		tmpLen += sRandom.length;

		KSKdf kdf = new KSKdf();
		// 68 bytes are derived: the first 48 become the master secret, the next 20 the handshake
		// MAC key.
		byte[] key = kdf.encode(68, mSecret, "master secret", seed);
		byte[] master = new byte[48];
		System.arraycopy(key, 0, master, 0, 48);
		byte[] hashmac = new byte[20];
		System.arraycopy(key, 48, hashmac, 0, 20);

		tmpLen = 0;

		// The hash covers the client key init without its 3-byte header.
		byte[] tmp = new byte[input.length - 3];
		System.arraycopy(input, 3, tmp, 0, input.length - 3);

		byte[] keyInit_Hash = getHash(tmp);

		// The MAC covers hash(key init) followed by the output so far. It is appended to the
		// output and also seeds key expansion, so the client must compute the same value.
		byte[] tmpData = new byte[pos + 20];
		System.arraycopy(keyInit_Hash, 0, tmpData, tmpLen, 20);
		tmpLen += 20;
		System.arraycopy(output, 0, tmpData, tmpLen, pos);
		tmpLen += pos;

		tmp = getMac(hashmac, tmpData);
		System.arraycopy(tmp, 0, output, pos, 20);
		pos += 20;

		// 104 = 20+20+16+16+16+16, split below in this fixed order. The client must split it in
		// the same order.
		byte[] dataKey = kdf.encode(104, master, "key expansion", tmp);

		tmpLen = 0;
		mClientMacSecret = new byte[20];
		mServerMacSecret = new byte[20];
		mClientKey = new byte[16];
		mServerKey = new byte[16];
		mClientIv = new byte[16];
		mServerIv = new byte[16];

		System.arraycopy(dataKey, tmpLen, mClientMacSecret, 0, 20);
		tmpLen += 20;
		System.arraycopy(dataKey, tmpLen, mServerMacSecret, 0, 20);
		tmpLen += 20;
		System.arraycopy(dataKey, tmpLen, mClientKey, 0, 16);
		tmpLen += 16;
		System.arraycopy(dataKey, tmpLen, mServerKey, 0, 16);
		tmpLen += 16;
		System.arraycopy(dataKey, tmpLen, mClientIv, 0, 16);
		tmpLen += 16;
		System.arraycopy(dataKey, tmpLen, mServerIv, 0, 16);
		tmpLen += 16;

		// Sequences restart, so the first server message carries 1.
		mClientSeq = 0;
		mServerSeq = 0;

		byte[] ret = new byte[pos + 3];
		ret[0] = KSConst.SCP3_CT_KEY_FINAL;
		ret[1] = (byte) ((pos >> 8) & 0xff);
		ret[2] = (byte) (pos & 0xff);
		System.arraycopy(output, 0, ret, 3, pos);

		return ret;
	}

	/**
	 * 입력된 데이타를 키교환을 통해 생성된 키로 암호화
	 * @param src byte[], 입력 정보
	 * @return byte[]
	 * @throws KSException
	 */
	public byte[] encode(byte[] src) throws KSException {
		if (src == null) {
			throw new KSException("Invalid input : input is null");
		}

		// Padding is always added: 1 to 16 bytes, each equal to the pad count. For example, 20
		// bytes get 12 bytes of padding (32 in all), and 32 bytes get a full extra 16-byte block.
		int padLen = 16 - (src.length % 16);

		byte[] tmp_src = new byte[src.length + padLen];
		System.arraycopy(src, 0, tmp_src, 0, src.length);
		for (int i = 0; i < padLen; i++) {
			tmp_src[src.length + i] = (byte) padLen;
		}

		KSSeed seed = new KSSeed();
		// The IV uses mServerSeq + 1, the same value written into the message after the increment
		// below. This lets the receiver rebuild the IV from the sequence field.
		byte[] encIv = ivConcate(mServerIv, mServerSeq + 1);
		byte[] enc = seed.CBCEncrypt(tmp_src, encIv, mServerKey);

		// content is sid length, sid, 4-byte sequence, ciphertext, and a 20-byte MAC over
		// everything before it.
		byte[] content = new byte[1 + mSid.length + 4 + enc.length + 20];
		int pos = 0;

		content[pos++] = (byte) mSid.length;
		System.arraycopy(mSid, 0, content, pos, mSid.length);
		pos += mSid.length;
		mServerSeq++;
		System.arraycopy(KSUtil.intToByte(mServerSeq), 0, content, pos, 4);
		pos += 4;
		System.arraycopy(enc, 0, content, pos, enc.length);
		pos += enc.length;

		byte[] tmpContent = new byte[content.length - 20];
		System.arraycopy(content, 0, tmpContent, 0, tmpContent.length);

		byte[] mac = getMac(mServerMacSecret, tmpContent);

		System.arraycopy(mac, 0, content, pos, 20);
		pos += 20;

		// When mMsgLongFlag is 0 the header is the type plus a 2-byte length; otherwise it is type
		// 69 plus a 4-byte length.
		int retLen = 1 + (mMsgLongFlag == 0 ? 2 : 4) + content.length;
		byte[] ret = new byte[retLen];
		pos = 0;

		ret[pos++] = (mMsgLongFlag == 0 ? KSConst.SCP3_CT_MESSAGE : (byte) 69);
		if (mMsgLongFlag == 1) {
			System.arraycopy(KSUtil.intToByte(content.length), 0, ret, pos, 4);
			pos += 4;
		} else {
			ret[pos++] = (byte) ((content.length >> 8) & 0xff);
			ret[pos++] = (byte) (content.length & 0xff);
		}
		System.arraycopy(content, 0, ret, pos, content.length);

		return ret;
	}

	/**
	 * 입력 문자열 데이타를 키교환을 통해 생성된 키로 암호화
	 * @param src String, 입력 정보
	 * @return String
	 * @throws KSException
	 */
	public String encodeB64(String src) throws KSException {
		byte[] tmp;
		String tmpstr;

		// getBytes uses the platform default charset, so the peer must decode with the same one.
		tmp = encode(src.getBytes());

		tmpstr = new String(KSBase64.encode(tmp));
		return tmpstr;
	}

	/**
	 * 입력된 값을 키교환을 통해 생성된 키로 복호화
	 * @param src byte[], 입력 정보
	 * @return byte[]
	 * @throws KSException
	 */
	public byte[] decode(byte[] src) throws KSException {
		int pos = 0;
		int contentLen = 0;
		if (src == null) {
			throw new KSException("Invalid input : input is null");
		}
		int hdrLen = (mMsgLongFlag == 0 ? 3 : 5);
		if (src.length < hdrLen) {
			throw new KSException("Invalid input length : " + src.length);
		}

		// This is a bit test: any type byte whose bits include all of SCP3_CT_MESSAGE passes.
		if ((src[pos] & KSConst.SCP3_CT_MESSAGE) != KSConst.SCP3_CT_MESSAGE) {
			throw new KSException("Invalid content type : " + src[pos]);
		}
		pos++;

		if (mMsgLongFlag == 0) {
			contentLen = (src[1] & 0xff);
			contentLen <<= 8;
			contentLen |= src[2] & 0xff;
			pos += 2;
		} else {
			contentLen = KSUtil.byteToInt(src, pos);
			pos += 4;
		}
		// Content must hold at least the sid length byte, the sequence and the MAC, and must fit
		// after the header.
		if (contentLen < 1 + 4 + 20 || contentLen > src.length - hdrLen) {
			throw new KSException("Invalid content length : " + contentLen);
		}

		// The length byte is signed, so values above 127 turn negative and fail the comparison
		// with mSid.length.
		int len = src[pos++];
		if (mSid.length != len)
			throw new KSException("Invalid session id length : " + len);
		if (contentLen < 1 + len + 4 + 20) {
			throw new KSException("Invalid content length : " + contentLen);
		}
		if (der.byteCompare(mSid, 0, src, pos, len) != 0) {
			throw new KSException("Session id is not matched");
		}
		pos = pos + len;

		int seq = KSUtil.byteToInt(src, pos);

		// When the check is on, seq must be strictly greater than the last accepted one.
		// mClientSeq only advances after the MAC verifies.
		if (mSeqCheckFlag == 1) {
			if (seq <= mClientSeq) {
				throw new KSException("Replay dectection");
			}
		}
		pos += 4;

		// The MAC input is everything after the header up to the last 20 bytes of src.
		byte[] tmpSrc = new byte[src.length - 20 - (mMsgLongFlag == 0 ? 3 : 5)];

		System.arraycopy(src, (mMsgLongFlag == 0 ? 3 : 5), tmpSrc, 0, tmpSrc.length);
		byte[] mac = getMac(mClientMacSecret, tmpSrc);

		if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(src, (src.length - 20), src.length))) {
			throw new KSException("bad mac error");
		}
		mClientSeq = seq;

		byte[] dec_input = new byte[contentLen - (1 + mSid.length + 4 + 20)];
		System.arraycopy(src, pos, dec_input, 0, dec_input.length);

		KSSeed seed = new KSSeed();
		// The IV is rebuilt from the received sequence, mirroring encode.
		byte[] decIv = ivConcate(mClientIv, mClientSeq);
		byte[] ret = seed.CBCDecrypt(dec_input, decIv, mClientKey);
		if (ret == null || ret.length == 0) {
			throw new KSException("Invalid padding.");
		}

		// The last byte is the pad count, accepted from 0 to 16 and no larger than ret.
		int dec_padLen = (int) ret[ret.length - 1];

		if (dec_padLen < 0 || dec_padLen > 16 || dec_padLen > ret.length) {
			throw new KSException("Invalid padding. padLen = " + ret[ret.length - 1]);
		}

		byte[] tmp_ret = new byte[ret.length - dec_padLen];
		System.arraycopy(ret, 0, tmp_ret, 0, tmp_ret.length);

		return tmp_ret;
	}

	/**
	 * base64로 인코딩된 입력값을 디코딩한 뒤 복호화
	 * @param src 입력값
	 * @return byte[]
	 * @throws KSException
	 */
	public byte[] decodeB64(String src) throws KSException {
		byte[] tmp;
		byte[] ret;

		tmp = KSBase64.decode(src);
		ret = decode(tmp);

		return ret;
	}

	/**
	 * 입력된 값의 sha1 Hash값을 리턴
	 * @param src 입력값
	 * @return byte[]
	 */
	@Override
	public byte[] getHash(byte[] src) {
		KSSha1 sha1 = new KSSha1();
		// SHA-1 output is always 20 bytes, matching the 20-byte hash fields above.
		byte[] out = new byte[20];
		sha1.update(src, 0, src.length);
		sha1.doFinal(out, 0);

		return out;
	}

	/**
	 * 입력된 값으로 sha1 Hmac값을 리턴
	 * @param secret byte[], Key교환을 통해 생성된 Key
	 * @param src 입력된 값
	 * @return byte[]
	 */
	@Override
	public byte[] getMac(byte[] secret, byte[] src) {
		KSHmacSha sSha1 = new KSHmacSha(secret);
		sSha1.update(src);
		return sSha1.doFinal();
	}

}
