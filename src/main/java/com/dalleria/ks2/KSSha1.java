package com.dalleria.ks2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-1 message digest (20 bytes), handed on to java.security.MessageDigest.
 * 
 */
public class KSSha1 {
	private MessageDigest md;

	public KSSha1() {
		this("SHA-1");
	}

	protected KSSha1(String algorithm) {
		try {
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must provide SHA-1 and SHA-256, so the standard names never reach
			// this.
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] in, int off, int len) {
		md.update(in, off, len);
	}

	/**
	 * Writes the digest at out[off], resets, and returns the digest's length.
	 */
	public int doFinal(byte[] out, int off) {
		// digest() also resets md, so the next update starts a new hash.
		byte[] hash = md.digest();
		System.arraycopy(hash, 0, out, off, hash.length);
		return hash.length;
	}

	/**
	 * One-shot hash of in.
	 */
	public byte[] digest(byte[] in) {
		return md.digest(in);
	}
}
