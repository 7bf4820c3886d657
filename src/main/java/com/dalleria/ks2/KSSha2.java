package com.dalleria.ks2;

/**
 * The SHA-256 message digest (32 bytes), with the same calls as KSSha1.
 * 
 */
public class KSSha2 extends KSSha1 {
	public KSSha2() {
		// Only the algorithm name differs; every method comes from KSSha1.
		super("SHA-256");
	}
}
