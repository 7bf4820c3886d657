/*
 * Recovers keyboard input with TransKey.decode and the session key, then re-encrypts it with SEED
 * in CBC mode under a key derived from a random value and a host string. The result is returned as
 * comma-separated hex. getPlainText derives the key with two chained SHA-1 hashes, pads the text
 * to whole 16-byte blocks, encrypts with a fixed IV and formats the bytes. When debug output is
 * on, it also runs its result through seedDecrypt, which parses that hex format and decrypts with
 * the same key and IV.
 */
package com.dalleria.transkey.crtcon;

import com.dalleria.transkey.Keyboard;
import com.dalleria.transkey.SEED;
import com.dalleria.transkey.SSKey;
import com.dalleria.transkey.TransKey;
import com.dalleria.transkey.servlet.TranskeyServlet;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

public class Initecth{

	/**
	 * Read once when the class is initialized; it gates the console tracing below.
	 */
	private static final boolean isDebug = TranskeyServlet.isDebug();
	
	private static String seedDecrypt(String encoded, byte[] xecureSeedKey, int nEncodedMultiple16) {
		// The IV must match the one getPlainText encrypts with byte for byte, or the first block
		// decrypts wrong.
		byte[] pbUserIV = "lumenconnwithcrt".getBytes();
		byte[] pbPlain = new byte[nEncodedMultiple16];
		int[] pdwSEEDExRoundKey = new int[32];
		byte[] bResult = new byte[nEncodedMultiple16];
		
		StringTokenizer enSt = new StringTokenizer(encoded, " ");
		String testPlainText = "";
		
		while(enSt.hasMoreTokens()){
			encoded = enSt.nextToken();
			String[] eachEncoded = encoded.split(",");
			for(int i = 0 ; i < nEncodedMultiple16; i++){
				// Each token must supply at least nEncodedMultiple16 comma fields, or this throws
				// ArrayIndexOutOfBoundsException.
				bResult[i] = (byte) Integer.parseInt(eachEncoded[i], 16);
			}
			
			// The round key is rebuilt for every space-separated token, so each token is decrypted
			// as its own chain from the same IV.
			SEED.SeedContext_SetKey(pdwSEEDExRoundKey, xecureSeedKey);
			SEED.SeedContext_DecryptCbc(pdwSEEDExRoundKey, pbUserIV, bResult, nEncodedMultiple16, pbPlain);
			
			// Stops at the first zero byte; every byte before it, padding included, is turned back
			// into characters through its hex form.
			for(int i = 0; i < nEncodedMultiple16; i++){
				String hexStr = Integer.toHexString(0xff & pbPlain[i]);
				// a zero byte ends the plain text
				if(hexStr.equals("0"))
					break;
				byte[] hex_byte = new BigInteger(hexStr, 16).toByteArray();
				String divStr = new String(hex_byte);
				testPlainText += divStr;
			}
		}
		return testPlainText;
	}
	
	// SEED key = first 16 bytes of SHA-1(host + SHA-1(XecureRanData + suffix))
	public static String getPlainText(Keyboard keyboard, SSKey ssKey, String encoded, String hmac, String encXecureRanData, String hostStringData, String XecureRanData) throws IOException {
		XecureRanData += "lumensoft";
		String printTempKeyString = "";		
		
		byte[] XecureRanDataByte = XecureRanData.getBytes();

		byte[] digestByteData = new byte[20];
		try{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(XecureRanDataByte);
			digestByteData = md.digest();
			
			byte[] XecureDomainByte = hostStringData.getBytes();
	
			if(isDebug){
				System.out.println("3. XecureDomain \t\t\t: " + hostStringData);
	
				printTempKeyString = "";
				for (int i = 0; i < XecureDomainByte.length; i++)
					printTempKeyString += Integer.toHexString(XecureDomainByte[i] & 0xff) + ",";
				System.out.println("3-1. XecureDomainByte\t\t\t: " + printTempKeyString);
			}
			
			// The second hash input is the host bytes followed by the 20-byte first digest; for
			// example, a 9-byte host gives a 29-byte buffer.
			byte[] XecureDomainRandomByte = new byte[XecureDomainByte.length + digestByteData.length];
			System.arraycopy(XecureDomainByte, 0, XecureDomainRandomByte, 0, XecureDomainByte.length);
			System.arraycopy(digestByteData, 0, XecureDomainRandomByte, XecureDomainByte.length, digestByteData.length);
	
			MessageDigest md2 = MessageDigest.getInstance("SHA-1");
	
			md2.update(XecureDomainRandomByte);
			digestByteData = md2.digest();
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// SEED takes a 128-bit key, so only the first 16 of the 20 digest bytes are kept.
		byte[] xecureSeedKey = new byte[16];
		System.arraycopy(digestByteData, 0, xecureSeedKey, 0, 16);
		
		String decodedString = TransKey.decode(keyboard, encoded, hmac, ssKey.getSessionKey());
		
		// Always rounds up past the text: length 5 gives 16 bytes and padding 11, and length 16
		// gives 32 bytes and padding 16.
		int multiple16 = decodedString.length()/16;
		int nEncodedMultiple16 = 16 * (multiple16 + 1);
		
		byte[] pbUserIV = "lumenconnwithcrt".getBytes();
		byte[] pbCipher = new byte[nEncodedMultiple16];
		int[] pdwSEEDExRoundKey = new int[32];
		byte[] pbPlain = new byte[nEncodedMultiple16];
		
		int paddingvalue = nEncodedMultiple16 - decodedString.length();
		
		if(isDebug){
			System.out.println(paddingvalue);
			System.out.println("paddingvalue:"+paddingvalue);
		}
		
		byte[] pbText = decodedString.getBytes();
		
		// The whole buffer is filled with the pad value first, so once the text is copied over the
		// front, only the tail holds pad bytes, PKCS#7 style.
		for (int i = 0; i < nEncodedMultiple16; i++){
			pbPlain[i] = (byte)paddingvalue;
			if(isDebug)
				System.out.println((byte)paddingvalue);
		}
		
		if (isDebug)
			System.out.println("[getPlainText] pbText.length : "+pbText.length + " decodedString.length() : " + decodedString.length() + " nEncodedMultiple16 : " + nEncodedMultiple16);
		// Copies decodedString.length() bytes, which equals pbText.length only when each character
		// is one byte in the default charset.
		System.arraycopy(pbText, 0, pbPlain, 0, decodedString.length());

		SEED.SeedContext_SetKey(pdwSEEDExRoundKey, xecureSeedKey);
		SEED.SeedContext_EncryptCbc(pdwSEEDExRoundKey, pbUserIV, pbPlain, nEncodedMultiple16, pbCipher);

		String XecureCipherData = "";

		// Hex is not zero-padded, so 0x0a becomes "a"; a comma follows every byte, the last
		// included, and split drops the trailing empty field.
		for (int i = 0; i < nEncodedMultiple16; i++) {
			XecureCipherData += Integer.toHexString(pbCipher[i] & 0xff) + ",";
		}
		if (isDebug){
			System.out.println("[getPlainText] XecureCipherData : " + XecureCipherData);

			// Runs only under debug as a round-trip trace; the returned value is still the
			// ciphertext.
			encoded = seedDecrypt(XecureCipherData, xecureSeedKey, nEncodedMultiple16);
		}
		return XecureCipherData;
	}
}
