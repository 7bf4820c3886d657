/*
 * Derives key material by chaining HMAC-SHA1: encode puts the label's bytes before the seed, and
 * pHash emits 20-byte blocks HMAC(secret, A(i) || seed), where A(1) = HMAC(secret, seed) and each
 * later A is the HMAC of the previous one.
 */
package com.dalleria.ks2;

/**
 * <p>Key derivation based on the HMAC-SHA1 P_hash construction.</p>
 *
 */

public class KSKdf implements java.io.Serializable
{
	public byte[] encode(int req_outlen, byte[]secret, String l, byte[]seed)
	{
		int len = l.length();

		byte[] mseed = new byte[len+seed.length];
		System.arraycopy(l.getBytes(), 0, mseed, 0, len);
		System.arraycopy(seed, 0, mseed, len, seed.length);

		return pHash(req_outlen, secret, mseed);
	}

	public byte[] pHash(int req_outlen, byte[]secret, byte[]seed)
	{
		byte[]output=null;
		byte[] A = getMac(secret, seed);

		// The output is rounded up to whole 20-byte blocks, not trimmed: a request for 32 bytes
		// gives dummylen 8, so 40 bytes are returned.
		int dummylen = 20-(req_outlen%20);
		if(dummylen == 20) dummylen = 0;

		req_outlen = req_outlen + dummylen;
		output = new byte[req_outlen];

		int outlen=0;
		byte[] A_seed = new byte[20+seed.length];
		while(true)
		{
			System.arraycopy(A, 0, A_seed, 0, 20);
			System.arraycopy(seed, 0, A_seed, 20, seed.length);

			byte[] block = getMac(secret, A_seed);

			System.arraycopy(block, 0, output, outlen, 20);

			outlen += 20;

			if(req_outlen <= outlen) break;

			A = getMac(secret, A);
		}

		return output;
	}

	public byte[] getMac(byte[]secret, byte[] data)
	{
		KSHmacSha m = new KSHmacSha(secret);
		m.update(data);
		return m.doFinal();
	}
}
