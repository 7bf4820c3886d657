package com.dalleria.transkey;

import com.dalleria.ks2.KSException;
import com.dalleria.ks2.KSSeed;

/**
 * The SEED cipher in CBC mode with the calls that the crtcon classes make, handed on to ks2's
 * KSSeed. SetKey packs the 16 key bytes into the first four ints of the round key array.
 */
public class SEED {
	public static void SeedContext_SetKey(int[] roundKey, byte[] key) {
		// Packs big-endian: key[0] lands in the top byte of roundKey[0]. Four shifts of 8 push out
		// whatever the int held before.
		for (int i = 0; i < 16; i++) {
			roundKey[i / 4] = (roundKey[i / 4] << 8) | (key[i] & 0xff);
		}
	}

	public static void SeedContext_EncryptCbc(int[] roundKey, byte[] iv, byte[] in, int len, byte[] out) {
		cbc(roundKey, iv, in, len, out, true);
	}

	public static void SeedContext_DecryptCbc(int[] roundKey, byte[] iv, byte[] in, int len, byte[] out) {
		cbc(roundKey, iv, in, len, out, false);
	}

	private static void cbc(int[] roundKey, byte[] iv, byte[] in, int len, byte[] out, boolean encrypt) {
		// Unpacks the four ints into the same 16 bytes that SetKey packed.
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) (roundKey[i / 4] >>> (24 - 8 * (i % 4)));
		}
		// Only the first len bytes of in are used, and out receives exactly len bytes of the
		// result.
		byte[] data = new byte[len];
		System.arraycopy(in, 0, data, 0, len);
		try {
			KSSeed seed = new KSSeed();
			byte[] result = encrypt ? seed.CBCEncrypt(data, iv, key) : seed.CBCDecrypt(data, iv, key);
			System.arraycopy(result, 0, out, 0, len);
		} catch (KSException e) {
			// KSSeed's checked failure reaches callers as an unchecked exception, keeping only the
			// message.
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
