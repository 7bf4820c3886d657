/*
 * Encrypts a file into a framed record and decrypts such a record back, using SEED in CBC mode
 * with an HMAC over the inner length field and the ciphertext. A base64 key blob is decoded, XORed
 * with salt, and split by getCtx into MAC secrets, SEED keys and IVs held in fields. Each
 * encryptBig and decryptBig overload loads these fields before calling _encrypt or _decrypt.
 * Encryption uses the client key, IV and MAC secret, and decryption the server ones. Decryption
 * checks the MAC in one pass over the file before writing any plaintext in a second pass.
 */
package com.dalleria.ks2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Encrypts and decrypts files with SEED in CBC mode and an HMAC over the ciphertext.
 */
public class KSClientBigfile {

	public static final short SEED_BLOCK_SIZE = 16;

	// placeholder salt (360 bytes); the real value is supplied separately
	public byte[] salt = new byte[360];


	public final int LENGTH_BYTE = 4;

	byte[] mCertificate = null;
	byte[] mCertHash = null;

	byte[] mSecret = null;
	byte[] mHsKeyInit = null;

	byte[] mClientMacSecret = null;
	byte[] mServerMacSecret = null;
	byte[] mClientKey = null;
	byte[] mServerKey = null;
	byte[] mClientIv = null;
	byte[] mServerIv = null;
	private byte[] mSkey;
	/**
	 * Incremented on each _encrypt call and written into the first plaintext block, so two
	 * encryptions of one file on the same instance give different ciphertexts.
	 */
	int mClientSeq = 0;
	int mServerSeq = 0;

	int pwdSize = 0;
	byte[] mSid = new byte[20];
	/* For Password Encryption */
	byte[] pwdIv = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	byte[] pwdKey = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	KSSeed seed = new KSSeed();

	public KSClientBigfile() {
		init();
	}

	/**
	 * init runs first because it resets mSkey to null; the decoded, salted key is kept for the
	 * two-argument encryptBig and decryptBig.
	 */
	public KSClientBigfile(byte[] skey) {
		init();
		mSkey = xorKey(KSBase64.decode(skey));
	}

	public KSClientBigfile(String fname) throws FileNotFoundException, IOException, KSException {
		init();
		byte[] skey = KSUtil.readFile(fname);
		mSkey = xorKey(KSBase64.decode(skey));
	}

	/**
	 * Allocates the buffers getCtx copies into; calling it again also clears a key set by a
	 * constructor.
	 */
	public void init() {
		mClientMacSecret = new byte[20];
		mServerMacSecret = new byte[20];
		mClientKey = new byte[16];
		mServerKey = new byte[16];
		mClientIv = new byte[16];
		mServerIv = new byte[16];
		mSkey = null;
	}

	/**
	 * Splits a salted key of at least 104 bytes in fixed order: client MAC secret 20, server MAC
	 * secret 20, client key 16, server key 16, client IV 16, server IV 16; a shorter key makes
	 * arraycopy throw.
	 */
	public void getCtx(byte[] skey) {
		int pos = 0;
		System.arraycopy(skey, pos, mClientMacSecret, 0, 20);
		pos += 20;
		System.arraycopy(skey, pos, mServerMacSecret, 0, 20);
		pos += 20;
		System.arraycopy(skey, pos, mClientKey, 0, 16);
		pos += 16;
		System.arraycopy(skey, pos, mServerKey, 0, 16);
		pos += 16;
		System.arraycopy(skey, pos, mClientIv, 0, 16);
		pos += 16;
		System.arraycopy(skey, pos, mServerIv, 0, 16);
		pos += 16;
	}

	/**
	 * Returns a copy, so the caller's array is untouched; byte i is XORed with salt[i].
	 */
	public byte[] xorKey(byte[] in) {
		byte[] out = new byte[in.length];
		System.arraycopy(in, 0, out, 0, in.length);

		for (int i = 0; i < in.length; i++)
			out[i] = (byte) (out[i] ^ salt[i]);
		return out;
	}

	public int encryptBig(String infname, String keyfname, String outfname) throws FileNotFoundException, IOException, KSException {
		byte[] bkey = KSUtil.readFile(keyfname);
		return encryptBig(infname, bkey, outfname);
	}

	/**
	 * Loads the context from this blob without touching mSkey; the loaded fields stay set until
	 * the next load.
	 */
	public int encryptBig(String infname, byte[] bkey, String outfname) throws IOException, KSException {
		byte[] skey = xorKey(KSBase64.decode(bkey));
		getCtx(skey);
		return _encrypt(infname, outfname);
	}

	public int encryptBig(String infname, String outfname) throws IOException, KSException {
		if (mSkey == null)
			throw new KSException("Key is not initialized.");

		getCtx(mSkey);
		return _encrypt(infname, outfname);
	}

	public int decryptBig(String infname, String keyfname, String outfname) throws FileNotFoundException, IOException, KSException {
		byte[] bkey = KSUtil.readFile(keyfname);
		return decryptBig(infname, bkey, outfname);
	}

	public int decryptBig(String infname, byte[] bkey, String outfname) throws IOException, KSException {
		byte[] skey = xorKey(KSBase64.decode(bkey));
		getCtx(skey);
		return _decrypt(infname, outfname);
	}

	public int decryptBig(String infname, String outfname) throws IOException, KSException {
		if (mSkey == null)
			throw new KSException("Key is not initialized.");

		getCtx(mSkey);
		return _decrypt(infname, outfname);
	}

	public byte[] getMac(byte[] secret, byte[] data) {
		KSHmacSha hmac = new KSHmacSha(secret);
		hmac.update(data);
		return hmac.doFinal();
	}

	public int _encrypt(String infname, String outfname) throws IOException, KSException {
		int CipherLen;
		long blockLen;
		FileInputStream fileIn = null;
		fileIn = new FileInputStream(infname);

		File file = new File(infname);
		long fsize = file.length();

		byte[] chain = new byte[SEED_BLOCK_SIZE];
		byte[] output = new byte[SEED_BLOCK_SIZE];
		byte[] tmp = new byte[1];
		CipherLen = 0;

		if (infname == null || fsize == 0) {
			fileIn.close();
			throw new KSException("Invalid input");
		}

		// Plaintext is the 8-byte sequence/size prefix, the file, the pad and one length byte, and
		// the pad makes that a multiple of 16. For a 10-byte file, (10+9)%16 = 3, so padLen = 13
		// and blockLen = 10+8+13+1 = 32, two blocks.
		int padLen = (int) ((SEED_BLOCK_SIZE - (fsize + 4 + 4 + 1) % SEED_BLOCK_SIZE) % SEED_BLOCK_SIZE);

		byte[] block = new byte[SEED_BLOCK_SIZE];

		mClientSeq++;
		// Bytes 0-3 hold the sequence number and bytes 4-7 the low 32 bits of the file size, both
		// big-endian.
		block[0] = (byte) ((mClientSeq >> 24) & 0xFF);
		block[1] = (byte) ((mClientSeq >> 16) & 0xFF);
		block[2] = (byte) ((mClientSeq >> 8) & 0xFF);
		block[3] = (byte) (mClientSeq & 0xFF);
		block[4] = (byte) ((fsize >> 24) & 0xFF);
		block[5] = (byte) ((fsize >> 16) & 0xFF);
		block[6] = (byte) ((fsize >> 8) & 0xFF);
		block[7] = (byte) (fsize & 0xFF);

		blockLen = fsize + 8 + padLen + 1;

		// type byte and 4-byte block length, plus the 20-byte MAC
		long totalLen = blockLen + 25;

		FileOutputStream fileOut = null;
		fileOut = new FileOutputStream(outfname);

		// Outer header: content type 3, version 2, a zero byte, then totalLen in four big-endian
		// bytes; these seven bytes are not MACed.
		tmp[0] = 3;
		fileOut.write(tmp);
		tmp[0] = 2;
		fileOut.write(tmp);
		tmp[0] = (byte) 0x00;
		fileOut.write(tmp);
		tmp[0] = (byte) ((totalLen >> 24) & 0xFF);
		fileOut.write(tmp);
		tmp[0] = (byte) ((totalLen >> 16) & 0xFF);
		fileOut.write(tmp);
		tmp[0] = (byte) ((totalLen >> 8) & 0xFF);
		fileOut.write(tmp);
		tmp[0] = (byte) (totalLen & 0xFF);
		fileOut.write(tmp);

		// The MAC covers the inner type byte, the four blockLen bytes and every ciphertext block,
		// the same span _decrypt checks.
		KSHmacSha mac = new KSHmacSha(mClientMacSecret);
		int pos = 7;

		tmp[0] = (byte) 0x00;
		mac.update(tmp);
		fileOut.write(tmp);
		pos++;
		tmp[0] = (byte) ((blockLen >> 24) & 0xFF);
		mac.update(tmp);
		fileOut.write(tmp);
		pos++;
		tmp[0] = (byte) ((blockLen >> 16) & 0xFF);
		mac.update(tmp);
		fileOut.write(tmp);
		pos++;
		tmp[0] = (byte) ((blockLen >> 8) & 0xFF);
		mac.update(tmp);
		fileOut.write(tmp);
		pos++;
		tmp[0] = (byte) (blockLen & 0xFF);
		mac.update(tmp);
		fileOut.write(tmp);
		pos++;

		KSSeed seed = new KSSeed();
		seed.makeKey(mClientKey, false);

		System.arraycopy(mClientIv, 0, chain, 0, SEED_BLOCK_SIZE);

		int nTotal = (int) (blockLen / SEED_BLOCK_SIZE);
		int cipherLen = 0;

		// The first plaintext block is the prefix plus the first 8 file bytes; for a file shorter
		// than 8 bytes the rest stay zero and are later overwritten by padding.
		byte[] temp = new byte[8];
		fileIn.read(temp);
		System.arraycopy(temp, 0, block, 8, 8);

		for (int i = 0; i < nTotal; i++) {

			// CBC step: XOR the plaintext into the previous ciphertext (the client IV at first),
			// encrypt, and keep the result as the next chain value.
			if (i != (nTotal - 1)) {
				for (int j = 0; j < SEED_BLOCK_SIZE; j++)
					chain[j] = (byte) (chain[j] ^ block[j]);

				chain = seed.seedMain(chain);

				mac.update(chain);
				fileOut.write(chain);

				// Clearing the block before reading keeps stale bytes out of a short final read;
				// the padding loop then overwrites from padPos.
				byte[] zeroBlock = new byte[SEED_BLOCK_SIZE];
				System.arraycopy(zeroBlock, 0, block, 0, SEED_BLOCK_SIZE);
				fileIn.read(block);
			}

			if (i == (nTotal - 1)) {
				// Pad bytes and the final length byte all equal padLen; in the 10-byte example
				// padPos = 2, so indices 2-15 become 13.
				int padPos = SEED_BLOCK_SIZE - padLen - 1;

				for (int padIdx = 0; padIdx < (padLen + 1); padIdx++)
					block[padPos + padIdx] = (byte) padLen;

				for (int j = 0; j < SEED_BLOCK_SIZE; j++)
					chain[j] = (byte) (chain[j] ^ block[j]);

				chain = seed.seedMain(chain);

				mac.update(chain);
				fileOut.write(chain);
			}
			CipherLen += (chain.length);
		}

		// The 20-byte MAC ends the record and is counted in the 25 added to totalLen.
		fileOut.write(mac.doFinal());

		fileOut.close();
		fileIn.close();

		return 1;
	}

	/**
	 * Reads the 12-byte header, verifies the MAC over the whole record before opening the output,
	 * then decrypts.
	 */
	public int _decrypt(String infname, String outfname) throws IOException, KSException {

		byte[] tmp = new byte[1];

		FileInputStream fileIn = null;
		byte[] head = new byte[12];
		fileIn = new FileInputStream(infname);
		fileIn.read(head);

		if (head == null || head.length == 0)
		{
			throw new KSException("Invalid input");
		}

		int pos = 0;
		if (head[pos++] != 0x03) {
			fileIn.close();
			throw new KSException("Invalid content type");
		}

		if (head[pos++] != 0x02) {
			fileIn.close();
			throw new KSException("Invalid version");
		}

		pos++;
		long cLen = 0;
		// The top byte is masked as a long so a set high bit is not sign-extended.
		cLen |= (head[pos++] & 0xffL) << 24;
		cLen |= (head[pos++] & 0xff) << 16;
		cLen |= (head[pos++] & 0xff) << 8;
		cLen |= head[pos++] & 0xff;

		int len = head[pos++];

		KSHmacSha mac = new KSHmacSha(mServerMacSecret);

		// MAC input starts at offset 7, matching the inner type byte and blockLen that _encrypt
		// fed to its MAC.
		mac.update(head, 7, 5);

		KSSeed seed = new KSSeed();

		byte[] output = new byte[SEED_BLOCK_SIZE];
		byte[] prev = new byte[SEED_BLOCK_SIZE];
		byte[] cipher = new byte[SEED_BLOCK_SIZE];
		byte[] cur = new byte[SEED_BLOCK_SIZE];

		seed.makeKey(mServerKey, true);

		System.arraycopy(mServerIv, 0, prev, 0, SEED_BLOCK_SIZE);

		// strip type byte, 4-byte block length and the 20-byte MAC
		long loop = cLen - 25;
		// cLen - 25 recovers blockLen; the input is reopened so the MAC pass and the decryption
		// pass each start right after the header.
		int blockCount = (int) (loop/ SEED_BLOCK_SIZE);

		fileIn.close();
		fileIn = new FileInputStream(infname);
		fileIn.skip(12);

		for (int i = 0; i < blockCount; i++) {
			fileIn.read(cur);
			mac.update(cur);
		}

		byte[] macSrc = mac.doFinal();
		byte[] rMac = new byte[20];
		fileIn.read(rMac);
		fileIn.close();

		int macDiff = 0;
		// Differences are ORed over all 20 bytes instead of returning at the first mismatch, so
		// the loop time does not depend on where the MACs differ.
		for (int k = 0; k < 20; k++) {
			macDiff |= macSrc[k] ^ rMac[k];
		}
		if (macDiff != 0) {
			throw new KSException("Bad mac");
		}

		FileOutputStream fileOut = null;
		fileOut = new FileOutputStream(outfname);

		fileIn = new FileInputStream(infname);
		fileIn.skip(12);

		for (int i = 0; i < blockCount; i++) {

			fileIn.read(cur);

			cipher = seed.seedMain(cur);

			for (int j = 0; j < SEED_BLOCK_SIZE; j++)
				output[j] = (byte) (prev[j] ^ cipher[j]);

			// With several blocks, bytes 0-7 of the first block are the sequence/size prefix and
			// only bytes 8-15 are file data.
			if (i == 0 && blockCount > 1) {
				fileOut.write(output, 8, 8);

			} else if (i == blockCount - 1) {

				// For a single block start is 8, so at most 7 pad bytes fit; a 3-byte file has
				// padLen 4 and writes 16-4-1-8 = 3 bytes.
				int padLen = output[SEED_BLOCK_SIZE - 1];
				// the first block starts with the 8-byte sequence/size prefix
				int start = (i == 0) ? 8 : 0;

				if (padLen > SEED_BLOCK_SIZE - 1 - start) {
					fileIn.close();
					fileOut.close();
					throw new KSException("Invalid padding. padLen = " + output[SEED_BLOCK_SIZE-1]);
				}

				fileOut.write(output, start, SEED_BLOCK_SIZE - padLen - 1 - start);

			} else {
				fileOut.write(output);
			}
			// prev takes the ciphertext just read, the CBC chain value for the next block.
			System.arraycopy(cur, 0, prev, 0, SEED_BLOCK_SIZE);
		}

		fileIn.close();
		fileOut.close();
		return 1;
	}
}
