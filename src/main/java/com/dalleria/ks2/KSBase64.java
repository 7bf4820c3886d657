package com.dalleria.ks2;

import java.util.Base64;

/**
 * The Base64 encoder/decoder: encode writes no line breaks, decode skips line breaks and spaces.
 * 
 */
public class KSBase64 {
	/**
	 * The output is standard Base64 with padding, all on one line.
	 */
	public static byte[] encode(byte[] input) {
		return Base64.getEncoder().encode(input);
	}

	public static byte[] decode(String input) {
		// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks and
		// spaces.
		return Base64.getMimeDecoder().decode(input);
	}

	public static byte[] decode(byte[] input) {
		return Base64.getMimeDecoder().decode(input);
	}
}
