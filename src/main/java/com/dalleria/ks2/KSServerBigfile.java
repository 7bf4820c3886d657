package com.dalleria.ks2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Encrypts and decrypts files as a header, a SEED-CBC body and a trailing HMAC-SHA1; the key
 * material comes from a base64 key XORed with salt.
 */
public class KSServerBigfile {
	static final String SEP = System.getProperty("file.separator");
	public static final short SEED_BLOCK_SIZE = 16;

	byte[] mClientMacSecret;
	byte[] mServerMacSecret;
	private byte[] clientMacKey;
	private byte[] serverMacKey;
	private byte[] clientKey;
	private byte[] serverKey;
	private byte[] clientIv;
	private byte[] serverIv;
	private byte[] mSkey;
	// 360-byte XOR mask applied to stored keys (placeholder value)
	public byte[] salt = new byte[360];

	public KSDer der;
	int mClientSeq;
	int mServerSeq;
	String outfilename;
	/**
	 * Static, so setSidLen on any instance changes the value for all instances.
	 */
	public static int mSidLen = 20;
	byte[] mSid = new byte[20];

	public KSServerBigfile() {
		der = new KSDer();
		init();
	}

	public KSServerBigfile(byte[] skey) {
		der = new KSDer();
		init();
		// init must run first because it resets mSkey to null.
		mSkey = xorKey(KSBase64.decode(skey));
	}

	/**
	 * constructor using key in file
	 *
	 */
	public KSServerBigfile( String fname)
		throws FileNotFoundException, IOException, KSException
	{
		der = new KSDer();
		init();
		byte[] skey = KSUtil.readFile(fname);
		mSkey = xorKey(KSBase64.decode(skey));
	}

	public void init()
	{
		mClientMacSecret = new byte[20];
		mServerMacSecret = new byte[20];
		clientKey = new byte[16];
		serverKey = new byte[16];
		clientIv = new byte[16];
		serverIv = new byte[16];
		mSkey = null;
	}

	/**
	 * Split the secret key into MAC secrets, cipher keys and IVs
	 *
	 * @param[in] skey Client/Server secret key
	 */
	public void getCtx(byte[] skey)
	{
		// skey must hold at least 104 bytes: two 20-byte MAC secrets, then client key, server key,
		// client IV and server IV of 16 bytes each.
		int pos = 0;
		System.arraycopy(skey, pos, mClientMacSecret, 0, 20);
		pos += 20;
		System.arraycopy(skey, pos, mServerMacSecret, 0, 20);
		pos += 20;

		System.arraycopy(skey, pos, clientKey, 0, 16);
		pos += 16;
		System.arraycopy(skey, pos, serverKey, 0, 16);
		pos += 16;
		System.arraycopy(skey, pos, clientIv, 0, 16);
		pos += 16;
		System.arraycopy(skey, pos, serverIv, 0, 16);
		pos += 16;
	}

	/**
	 * Xor key with salt to make client/server secret key
	 * @param[in] in	key
	 * @return client/server secret key
	 */
	public byte[] xorKey(byte[] in)
	{
		// Input longer than the 360-byte salt throws ArrayIndexOutOfBoundsException.
		byte[] out = new byte[in.length];
		System.arraycopy(in, 0, out, 0,in.length);
		for (int i=0; i<in.length; i++) {
			out[i] ^= salt[i];
		}
		return out;
	}

	/**
	 * SHA1 hash
	 *
	 * @param[in] in
	 *            input bytes
	 * @return hash bytes
	 */
	public byte[] getHash(byte[] in)
	{
		KSSha1 digest = new KSSha1();
		byte[] tmp = new byte[20];
		digest.update(in, 0, in.length);
		digest.doFinal(tmp, 0);
		return tmp;
	}

	/*
	 * HMAC-SHA1
	 *
	 * @param[in] secret
	 *
	 * @param[in] data
	 *
	 * @return HMAC data
	 */
	public byte[] getMac(byte[] secret, byte[] data)
	{
		KSHmacSha m = new KSHmacSha(secret);
		m.update(data);
		return m.doFinal();
	}

	/**
	 * Pseudo random function
	 *
	 * @param[in] req_outlen
	 * @param[in] secret
	 * @param[in] seed
	 * @return random bytes
	 */
	public byte[] P_hash(int req_outlen, byte[] secret, byte[] seed)
	{
		int dummylen = 0;
		int outlen = 0;
		byte[] A;
		byte[] A_seed;
		byte[] output=null;
		byte[] block;

		A = getMac(secret, seed);

		// Output is rounded up to a multiple of 20 and not truncated; for example, a request for
		// 50 bytes returns 60.
		dummylen = 20 - (req_outlen % 20);
		if (dummylen == 20) dummylen = 0;

		req_outlen += dummylen;
		output = new byte[req_outlen];

		A_seed = new byte[20+seed.length];
		while (true)
		{
			System.arraycopy( A, 0, A_seed, 0, 20);
			System.arraycopy( seed, 0, A_seed, 20, seed.length);

			block = getMac(secret, A_seed);

			System.arraycopy(block, 0, output, outlen, 20);
			outlen += 20;

			if (req_outlen <= outlen)
			{
				break;
			}

			// Each round's A is the HMAC of the previous A, and every output block is HMAC(secret,
			// A || seed).
			A = getMac(secret, A);
		}
		return output;
	}

	/**
	 * Encrypt file using key in file
	 *
	 * @param infname
	 * 		input file name
	 * @param keyfname
	 * 		key file name
	 * @return success or failure
	 */
	public int encryptBig(String infname, String keyfname, String outfname)
		throws IOException, FileNotFoundException, KSException
	{
		byte[] bkey = KSUtil.readFile(keyfname);

		return encryptBig(infname, bkey, outfname);
	}

	/**
	 * Encrypt file using key buffer
	 *
	 * @param infname
	 * 		input file name
	 * @param bkey
	 * 		key buffer
	 * @return success or failure
	 */
	public int encryptBig(String infname, byte[] bkey, String outfilename)
		throws IOException, KSException
	{
		byte[] skey = xorKey(KSBase64.decode(bkey));
		getCtx(skey);

		return _encrypt(infname, outfilename);
	}

	/**
	 * Encrype file using processed key by this.xorKey() function
	 *
	 * @param infname
	 * 		input file name
	 * @return success or failure
	 */
	public int encryptBig( String infname, String outfname)
		throws IOException, KSException
	{
		if (mSkey == null) {
			throw new KSException("Key is not initialized.");
		}

		getCtx(mSkey);

		return _encrypt(infname, outfname);
	}

	/**
	 * Decrypt file using key in file
	 *
	 * @param infname
	 * 		input file name
	 * @param keyfname
	 * 		key file name
	 * @return success or failure
	 */
	public int decryptBig( String infname, String keyfname, String outfname)
		throws IOException, FileNotFoundException, KSException
	{
		byte[] bkey = KSUtil.readFile(keyfname);

		return decryptBig(infname, bkey, outfname);
	}

	/**
	 * Decrypt file using key buffer
	 *
	 * @param infname
	 * 		input file name
	 * @param bkey
	 * 		key buffer
	 * @return success or failure
	 */
	public int decryptBig(String infname, byte[] bkey, String outfname)
		throws IOException, KSException
	{
		byte[] skey = xorKey(KSBase64.decode(bkey));
		getCtx(skey);

		return _decrypt( infname, outfname);
	}

	/**
	 * Decrypt file using processed key by this.xorKey() function
	 *
	 * @param infname
	 * 		input file name
	 * @return success or failure
	 */
	public int decryptBig(String infname, String outfname)
		throws IOException, KSException
	{
		if (mSkey == null) {
			throw new KSException("Key is not initialized.");
		}

		getCtx(mSkey);

		return _decrypt( infname, outfname);
	}


	/**
	 * Encrypt ("decrypted contents") to "encrypted content" with specific
	 * format.
	 *
	 * @param[in] infname
	 *            input file ("decrypted contents")
	 * @param[in] outfname
	 *            output file ("encrypted content")
	 * @return success or failure
	 */
	public int _encrypt(String infname, String outfname)
		throws  IOException, KSException
	{
		FileInputStream fi = null;

		fi = new FileInputStream(infname);

		File f = new File(infname);
		long fsize = f.length();
		byte[] sc = new byte[SEED_BLOCK_SIZE];
		byte[] output = new byte[SEED_BLOCK_SIZE];
		byte[] tmp = new byte[1];
		int CipherLen =0;

		if (infname == null || fsize == 0) {
			fi.close();
			throw new KSException("Invalid input");
		}

		// Body is 8 header bytes plus the file plus padding plus 1 length byte, a multiple of 16.
		// For fsize 100, 109 % 16 = 13, so padLen is 3 and blockLen is 112; a remainder of 0 gives
		// padLen 0.
		int padLen = (int)(SEED_BLOCK_SIZE - (fsize+4+4+1) % (SEED_BLOCK_SIZE));
		padLen %= SEED_BLOCK_SIZE;

		byte[] block = new byte[SEED_BLOCK_SIZE];

		// Every call uses up one sequence number, which goes into the first plaintext block.
		mServerSeq++;
		block[0] = (byte)((mServerSeq >> 24) & 0xFF);
		block[1] = (byte)((mServerSeq >> 16) & 0xFF);
		block[2] = (byte)((mServerSeq >> 8) & 0xFF);
		block[3] = (byte)(mServerSeq & 0xFF);
		// Only the low 32 bits of the file size are stored.
		block[4] = (byte)((fsize >> 24) & 0xFF);
		block[5] = (byte)((fsize >> 16) & 0xFF);
		block[6] = (byte)((fsize >> 8) & 0xFF);
		block[7] = (byte)(fsize & 0xFF);

		long blockLen = fsize+8+padLen+1;

		// 25 covers the 5 MAC-covered header bytes and the 20-byte MAC, so 112 gives 137.
		long totalLen = blockLen+25;
		FileOutputStream fo = null;


		fo = new FileOutputStream(outfname);

		int pos=0;

		tmp[0] = 3;
		fo.write(tmp);

		tmp[0] = 2;
		fo.write(tmp);

		tmp[0] = 0;
		fo.write(tmp);

		tmp[0] = (byte)((totalLen >> 24) & 0xFF);
		fo.write(tmp);
		tmp[0] = (byte)((totalLen >> 16) & 0xFF);
		fo.write(tmp);
		tmp[0] = (byte)((totalLen >> 8) & 0xFF);
		fo.write(tmp);
		tmp[0] = (byte)(totalLen & 0xFF);
		fo.write(tmp);

		KSHmacSha m = new KSHmacSha(mServerMacSecret);

		// The MAC covers bytes 7 to 11 of the header and every ciphertext block, not the first
		// seven header bytes.
		pos = 7;
		tmp[0] = 0;
		m.update(tmp);
		fo.write(tmp);
		pos++;
		tmp[0] = (byte)((blockLen >> 24) & 0xFF);
		m.update(tmp);
		fo.write(tmp);
		pos++;
		tmp[0] = (byte)((blockLen >> 16) & 0xFF);
		m.update(tmp);
		fo.write(tmp);
		pos++;
		tmp[0] = (byte)((blockLen >> 8) & 0xFF);
		m.update(tmp);
		fo.write(tmp);
		pos++;
		tmp[0] = (byte)(blockLen & 0xFF);
		m.update(tmp);
		fo.write(tmp);
		pos++;


		KSSeed seed = new KSSeed();
		seed.makeKey(serverKey, false);

		System.arraycopy(serverIv, 0, sc, 0, SEED_BLOCK_SIZE);

		int nTotal = (int)(blockLen/SEED_BLOCK_SIZE);
		int cipherLen = 0;

		byte[] temp = new byte[8];
		// First plaintext block holds the sequence number, the size and the first 8 file bytes, so
		// later reads stay 16-byte aligned.
		fi.read(temp);
		System.arraycopy(temp,0,block,8,8);

		for (int i=0; i<nTotal; i++) {
			if (i != (nTotal-1)) {
				for (int j=0; j<SEED_BLOCK_SIZE; j++) {
					sc[j] ^= block[j];
				}

				sc = seed.seedMain(sc);
				m.update(sc);
				fo.write(sc);

				// Clearing first means a short final read leaves zeros rather than stale bytes,
				// and the padding then overwrites that tail.
				byte[] zeroBlock=new byte[SEED_BLOCK_SIZE];
				System.arraycopy(zeroBlock,0,block,0,SEED_BLOCK_SIZE);
				fi.read(block);
			}

			if (i == (nTotal-1)) { // last block
				// fill the padding bytes and the length byte with padLen
				int p = SEED_BLOCK_SIZE- padLen-1;
				for (int q=0; q<padLen+1;q++) {
					block[p+q] = (byte) (padLen);
				}

				for (int j=0; j<SEED_BLOCK_SIZE; j++) {
					sc[j] ^= block[j];
				}

				sc = seed.seedMain(sc);
				m.update(sc);
				fo.write(sc);
			}
			CipherLen += sc.length;

		}
		// The 20-byte MAC is appended after the last ciphertext block.
		fo.write(m.doFinal());
		fi.close();
		fo.close();

		return 1;
	}

	/**
	 * Decrypt ("encrypted content header text") with specific format to
	 * ("decrypted contents")
	 *
	 * @param[in] infname
	 *            input file ("encrypted content")
	 * @param[in] outfname
	 *            output file ("decrypted contents")
	 * @return success or failure
	 */

	public int _decrypt(String infname, String outfname)
		throws  IOException, KSException
	{
		byte[] tmp = new byte[1];

		FileInputStream fi = null;
		byte[] head = new byte[12];
		fi = new FileInputStream(infname);

		fi.read(head);
		if (head == null || head.length == 0) {
			throw new KSException("Invalid input");
		}

		int pos = 0;


		if (head[pos++] != 0x03) {
			fi.close();
			throw new KSException("Invalid content type");
		}
		if (head[pos++] != 0x02) {
			fi.close();
			throw new KSException("Invalid version");
		}

		pos++;
		long cLen = (long)(head[pos++]&0xFF) << 24;
		cLen += ((head[pos++]&0xFF) << 16);
		cLen += ((head[pos++]&0xFF) << 8);
		cLen += (head[pos++]&0xFF);
		int len = head[pos++];

		// Uses the client MAC secret and client key while _encrypt uses the server ones, so a file
		// round-trips only when those halves match.
		KSHmacSha m = new KSHmacSha(mClientMacSecret);
		m.update(head,7,5);

		byte[] scT = new byte[SEED_BLOCK_SIZE];

		// Removing the 25 bytes of MAC-covered header and MAC leaves blockLen, the ciphertext
		// size.
		long loop = cLen-25;
		int blockCount = (int)(loop/SEED_BLOCK_SIZE);
		for (int i = 0; i<blockCount; i++)
		{
			fi.read(scT);
			m.update(scT);
		}
		byte[] macSrc =m.doFinal();
		byte[] rMac = new byte[20];
		fi.read(rMac);
		fi.close();
		int macDiff = 0;
		// OR-ing the differences visits all 20 bytes whatever the position of the first mismatch.
		for (int k=0; k<20;k++) {
			macDiff |= (macSrc[k] ^ rMac[k]);
		}
		if (macDiff != 0)
			throw new KSException("Bad mac");

		// SEED-based decryption
		KSSeed seed = new KSSeed();

		byte[] output = new byte[SEED_BLOCK_SIZE];

		byte[] sc0 = new byte[SEED_BLOCK_SIZE];
		byte[] sc1 = new byte[SEED_BLOCK_SIZE];


		seed.makeKey(clientKey, true);
		System.arraycopy(clientIv, 0, sc0, 0, SEED_BLOCK_SIZE);

		FileOutputStream fo = null;
		fo = new FileOutputStream(outfname);
		// The file is reopened for the second pass, and skipping the 12 header bytes lands on the
		// first ciphertext block.
		fi = new FileInputStream(infname);
		fi.skip(12);

		for (int i = 0; i<blockCount; i++)
		{
			fi.read(scT);
			sc1 = seed.seedMain(scT);

			for (int j=0; j<SEED_BLOCK_SIZE; j++) {
				output[j] = (byte)(sc0[j] ^ sc1[j]);
			}

			// Bytes 0 to 7 of the first block are the sequence number and size, so only the 8 file
			// bytes are written.
			if (i==0 && blockCount > 1) {
				fo.write(output,8,8);
			}
			else if(i==blockCount-1) {
				int start = (i==0) ? 8 : 0;
				// Rejects a pad length that would reach into bytes already skipped; with a single
				// block, at most 7 is allowed.
				if (output[SEED_BLOCK_SIZE-1] > SEED_BLOCK_SIZE-1-start)
				{
					fi.close();
					fo.close();
					throw new KSException("Invalid padding. padLen = "+output[SEED_BLOCK_SIZE-1]);
				}
				fo.write(output,start,SEED_BLOCK_SIZE-output[SEED_BLOCK_SIZE-1]-1-start);
			}
			else {
				fo.write(output);
			}

			// CBC chaining: this ciphertext block becomes the XOR input for the next block.
			System.arraycopy(scT, 0, sc0, 0, SEED_BLOCK_SIZE);
		}

		fi.close();
		fo.close();

		return 1;
	}

	public void setSidLen(int len)
	{
		mSidLen = len;
	}

	public int getSidLen()
	{
		return mSidLen;
	}
}
