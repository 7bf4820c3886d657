/*
 * Derives a SEED key from a random string and a host string with two rounds of SHA-1, then
 * CBC-encrypts the text that TransKey.decode recovers from keyboard input. One getPlainText
 * appends TransKey.ranData, uses the fixed TransKey.pbUserIV and returns the ciphertext as
 * comma-separated hex. The other appends a random number and uses a random IV. It wraps key and IV
 * with RSA-OAEP under a PEM public key and returns Base64 of the RSA block followed by the SEED
 * ciphertext. In debug mode each method decrypts its own output through seedDecrypt, the second
 * only when certPrivateKeyPath is configured, and discards the result.
 */
package com.dalleria.transkey.crtcon;

import com.dalleria.ks2.KSBase64;
import com.dalleria.ks2.KSException;
import com.dalleria.ks2.KSPkcs1;
import com.dalleria.ks2.KSPkcs1PrivateKey;
import com.dalleria.ks2.KSPkcs1PublicKey;
import com.dalleria.ks2.KSUtil;
import com.dalleria.transkey.Keyboard;
import com.dalleria.transkey.SEED;
import com.dalleria.transkey.SSKey;
import com.dalleria.transkey.TransKey;
import com.dalleria.transkey.servlet.TranskeyServlet;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.StringTokenizer;

/**
 * 전자서명 생성시 보안향상을 위한 유틸리티 합
 *
 */

public class CertConn {
	// 디버그 메시지 출력여부
	private static final boolean isDebug = TranskeyServlet.isDebug();

	/**
	 * Reverses the hex output of getPlainText: parses comma-separated hex bytes, SEED-CBC decrypts
	 * them with the given key and IV, and rebuilds text byte by byte up to the first zero byte.
	 * Callers pass the block-aligned length, and each token must hold at least that many fields.
	 */
	private static String seedDecrypt(String encoded, byte[] xecureSeedKey, int nEncodedMultiple16, byte[] pbUserIV){
		byte[] pbPlain = new byte[nEncodedMultiple16];
		int[] pdwSEEDExRoundKey = new int[32];	//SEED로 암호화돈 seedKey(RaonkeyRoundKey)
		byte[] bResult = new byte[nEncodedMultiple16];
		StringTokenizer enSt = new StringTokenizer(encoded, " ");
		String testPlainText = "";
		// Each space-separated token is decrypted on its own with the same key and IV, and its
		// text is appended; the callers here pass a single token.
		while (enSt.hasMoreTokens()) {
			encoded = enSt.nextToken();
		String[] eachEncoded = encoded.split(",");
		for (int i = 0; i < nEncodedMultiple16; i++) {
			bResult[i] = (byte) Integer.parseInt(eachEncoded[i], 16);
		}

		SEED.SeedContext_SetKey(pdwSEEDExRoundKey, xecureSeedKey);  // Seed Key 셋팅
		SEED.SeedContext_DecryptCbc(pdwSEEDExRoundKey, pbUserIV, bResult, nEncodedMultiple16, pbPlain);
		for(int j=0; j<nEncodedMultiple16; j++) {
			String hexStr = Integer.toHexString(0xff & pbPlain[j]);
			// A zero byte ends the text, matching the terminator that the second getPlainText
			// writes after its text.
			if(hexStr.equals("0"))
				break;
			// BigInteger turns the hex back into bytes, e.g. "41" gives one byte that new String
			// reads as "A".
			byte[] hex_byte = new BigInteger(hexStr, 16).toByteArray();		    
		    String divStr = new String(hex_byte);
			testPlainText = testPlainText + divStr;
		}
		}
		return testPlainText;
	}
	/**
	 * 랜덤 문자를 사용하지 않을 때
	 *
	 */
	public static String getPlainText(Keyboard keyboard, SSKey ssKey, String encoded, String hmac, String encXecureRanData,
			String hostStringData, String decCertRandomData) throws IOException {
		// The extra value is appended before hashing, so the key depends on both decCertRandomData
		// and TransKey.ranData.
		decCertRandomData += TransKey.ranData; // 서버에서 추가할 문자
		byte[] certRanDataByte = decCertRandomData.getBytes();
		String printTempKeyString = "";

		byte[] digestByteData = new byte[20];
		try {
			// Key derivation: SHA-1 of the random string gives 20 bytes, then SHA-1 of the host
			// bytes followed by those 20 bytes gives the final digest.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(certRanDataByte);
			digestByteData = md.digest();
			byte[] certDomainByte = hostStringData.getBytes();
			if (isDebug) {
				System.out.println("3. CertConnDomain 			: " + hostStringData);
			}
			if (isDebug) {
				printTempKeyString = "";
				for (int i = 0; i < certDomainByte.length; i++) {
					printTempKeyString = printTempKeyString
							+ Integer.toHexString(0xFF & certDomainByte[i]) + ",";
				}
				System.out.println("3-1. CertConnDomainByte			: "
						+ printTempKeyString);
			}
			
			//도메인 + 위에서 생성한 랜덤키값 digest
		
			byte[] certDomainRandomByte = new byte[certDomainByte.length + digestByteData.length]; // 도메인 + digest
			// Host bytes go first and the first digest after; a 9-byte host gives a 29-byte
			// buffer.
			System.arraycopy(certDomainByte, 0, certDomainRandomByte, 0,
					certDomainByte.length);
			System.arraycopy(digestByteData, 0, certDomainRandomByte,
					certDomainByte.length, digestByteData.length);
			
			
			//도메인 + 위에서 생성한 랜덤키값 digest
			//을 SHA-1 함
			MessageDigest md2 = MessageDigest.getInstance("SHA-1");
			md2.update(certDomainRandomByte);
			digestByteData = md2.digest();

		} catch (NoSuchAlgorithmException e) {
			// A missing SHA-1 is only printed, and execution continues with whatever
			// digestByteData then holds.
			e.printStackTrace();
		}

		// SEED takes a 128-bit key, so only the first 16 of the 20 digest bytes are used.
		byte[] seedKey = new byte[16];
		
		// digest의 앞에서 16자리 잘라냄(SEED 암호화 키값)
		System.arraycopy(digestByteData, 0, seedKey, 0, 16);

		// The decoded text's length sets every buffer size below.
		String decodedString = TransKey.decode(keyboard, encoded, hmac,
				ssKey.getSessionKey());

		int multiple16 = decodedString.length() / 16;

		// Rounds up to the next multiple of 16 and always adds at least one byte: length 10 gives
		// 16 with padding 6, and length 16 gives 32 with padding 16.
		int nEncodedMultiple16 = (multiple16 + 1) * 16;

		// The IV is the fixed TransKey.pbUserIV, so the same key and text always give the same
		// ciphertext.
		byte[] pbUserIV = TransKey.pbUserIV.getBytes();
				
		byte[] pbCipher = new byte[nEncodedMultiple16];
		int[] pdwSEEDExRoundKey = new int[32]; // SEED로 암호화돈 seedKey(RaonkeyRoundKey)
		byte[] pbPlain = new byte[nEncodedMultiple16];
		int paddingvalue = nEncodedMultiple16 - decodedString.length();
		if (isDebug) {
			System.out.println(paddingvalue);
			System.out.println("paddingvalue:" + paddingvalue);
		}
		byte[] pbText = decodedString.getBytes();

		// The whole buffer is filled with the padding count first, and the text is then copied
		// over the front, so each trailing byte equals the number of padding bytes.
		for (int j = 0; j < nEncodedMultiple16; j++) {
			pbPlain[j] = (byte) paddingvalue;
			if (isDebug) {
				System.out.println((byte) paddingvalue);
			}
		}

		if (isDebug) {
			System.out.println("[getPlainText] pbText.length : "
					+ pbText.length + " decodedString.length() : "
					+ decodedString.length() + " nEncodedMultiple16 : "
					+ nEncodedMultiple16);
			}

		System.arraycopy(pbText, 0, pbPlain, 0, decodedString.length());

		// SEED 셋팅
		SEED.SeedContext_SetKey(pdwSEEDExRoundKey, seedKey); // Seed Key 셋팅
		
		SEED.SeedContext_EncryptCbc(pdwSEEDExRoundKey, pbUserIV, pbPlain,
				nEncodedMultiple16, pbCipher);
				
		String CertCipherData = "";
		// Each byte becomes lowercase hex without a leading zero plus a comma, e.g. 0x0A is "a,"
		// and 0xFF is "ff,", so the string ends with a comma.
		for (int i = 0; i < nEncodedMultiple16; i++) {
			CertCipherData = CertCipherData
					+ Integer.toHexString(0xFF & pbCipher[i])
					+ ",";
		}
		if (isDebug) {
			System.out.println("[getPlainText] CertConnCipherData : "
					+ CertCipherData);
			
			// Round-trip check for debugging only; the decrypted text is discarded.
			seedDecrypt(CertCipherData,seedKey, nEncodedMultiple16, pbUserIV);
		}
		return CertCipherData;
	}
	/*
	 * CertData 사용
	 */
	public static String getPlainText(Keyboard keyboard, SSKey ssKey, String encoded, String hmac, String encCertRanData,
			String hostStringData, String certRanData, String pubKey) throws IOException {
		SecureRandom random = null;
		try {
			// The same generator supplies both the extra number and the IV.
			random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
				
		// Appends nextInt(16) in decimal, a value from 0 to 15, so the key can differ between
		// calls even for the same certRanData and host.
		certRanData += random.nextInt(16) ; // 서버에서 추가할 문자
		byte[] certRanDataByte = certRanData.getBytes();
		String printTempKeyString = "";

		byte[] digestByteData = new byte[20];
		try {
			// Same two-step SHA-1 derivation as the other overload, here over the random-suffixed
			// certRanData.
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(certRanDataByte);
			digestByteData = md.digest();
			byte[] certDomainByte = hostStringData.getBytes();
			if (isDebug) {
				System.out.println("3. CertConnDomain 			: " + hostStringData);
			}
			if (isDebug) {
				printTempKeyString = "";
				for (int i = 0; i < certDomainByte.length; i++) {
					printTempKeyString = printTempKeyString
							+ Integer.toHexString(0xFF & certDomainByte[i]) + ",";
				}
				System.out.println("3-1. CertConnDomainByte			: "
						+ printTempKeyString);
						
			}

			//도메인 + 위에서 생성한 랜덤키값 digest

			byte[] certDomainRandomByte = new byte[certDomainByte.length + digestByteData.length]; // 도메인 + digest
			System.arraycopy(certDomainByte, 0, certDomainRandomByte, 0,
					certDomainByte.length);
			System.arraycopy(digestByteData, 0, certDomainRandomByte,
					certDomainByte.length, digestByteData.length);

			//도메인 + 위에서 생성한 랜덤키값 digest
			//을 SHA-1 함
			MessageDigest md2 = MessageDigest.getInstance("SHA-1");
			md2.update(certDomainRandomByte);
			digestByteData = md2.digest();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		byte[] certSeedKey = new byte[16];

		// digest의 앞에서 16자리 잘라냄(SEED 암호화 키값)
		System.arraycopy(digestByteData, 0, certSeedKey, 0, 16);

		String decodedString = TransKey.decode(keyboard, encoded, hmac,
				ssKey.getSessionKey());
		String certCipherData;
		
		// One byte is reserved after the text; pbText is a new zero-filled array, so a 0
		// terminator sits between text and padding. Length 14 gives 15 and one 16-byte block with
		// padding 1, while length 15 gives 16 and 32 bytes with padding 16.
		int decodeStringLength = decodedString.length() + 1;

		int multiple16 = decodeStringLength / 16;

		int nEncodedMultiple16 = (multiple16 + 1) * 16;

		// 임의의 IV 생성
		byte[] pbUserIV = new byte[16];
		// A fresh IV per call; it travels inside the RSA block with the key because the receiver
		// cannot derive it.
		random.nextBytes(pbUserIV);

		byte[] pbCipher = new byte[nEncodedMultiple16];
		int[] pdwSEEDExRoundKey = new int[32]; // SEED로 암호화돈 seedKey(RaonkeyRoundKey)
		byte[] pbPlain = new byte[nEncodedMultiple16];
		int paddingvalue = nEncodedMultiple16 - decodeStringLength;
		if (isDebug) {
			System.out.println(paddingvalue);
			System.out.println("paddingvalue:" + paddingvalue);
		}
		byte[] pbTextByte = decodedString.getBytes();
		byte[] pbText = new byte[decodeStringLength];
		System.arraycopy(pbTextByte, 0, pbText, 0, pbTextByte.length);

		for (int j = 0; j < nEncodedMultiple16; j++) {
			pbPlain[j] = (byte) paddingvalue;
			if (isDebug) {
				System.out.println((byte) paddingvalue);
			}
		}

		if (isDebug) {
			System.out.println("[getPlainText] pbText.length : "
					+ pbText.length + " decodedString.length() : "
					+ decodeStringLength + " nEncodedMultiple16 : "
					+ nEncodedMultiple16);
		}

		// Copies the text and its zero terminator over the padding-filled buffer.
		System.arraycopy(pbText, 0, pbPlain, 0, decodeStringLength);

		// SEED 셋팅
		SEED.SeedContext_SetKey(pdwSEEDExRoundKey, certSeedKey); // Seed Key 셋팅

		SEED.SeedContext_EncryptCbc(pdwSEEDExRoundKey, pbUserIV, pbPlain,
				nEncodedMultiple16, pbCipher);
		
		// Holds the key in bytes 0 to 15 and the IV in bytes 16 to 31; the debug decryption reads
		// the key back from the first 16 bytes.
		byte[] seedKeyIV = new byte[32];
		byte[] pbKey = null;
		System.arraycopy(certSeedKey, 0, seedKeyIV, 0, certSeedKey.length);
		System.arraycopy(pbUserIV, 0, seedKeyIV, 16, pbUserIV.length);
		
		// PEM 형식으로 되어있는 키값 뜯어내기
		pubKey = pubKey.replaceAll("-----BEGIN CERTIFICATE-----", "").replaceAll("-----END CERTIFICATE-----", "").replaceAll(" ", "");
		// What remains after removing the CERTIFICATE header, footer and spaces is Base64-decoded
		// into the key bytes.
		try {
			pbKey = KSBase64.decode(pubKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		KSPkcs1PublicKey publicKey = null;
		try {
			publicKey = new KSPkcs1PublicKey(pbKey);
		} catch (KSException e1) {
			e1.printStackTrace();
		}
		byte[] encodedSeedKeyIV = null;
		KSPkcs1 pkcs1 = new KSPkcs1();
		try {
			// RSA-OAEP encrypts the 32-byte key and IV. Failures here and in the two steps above
			// are only printed, and the next step runs with null.
			encodedSeedKeyIV = pkcs1.RsaesOaepEncrypt(publicKey, seedKeyIV);
		} catch (KSException e) {
			e.printStackTrace();
		}
		if (isDebug) {
			printTempKeyString = "";
			for (int i = 0; i < pbCipher.length; i++) {
				printTempKeyString = printTempKeyString
						+ Integer.toHexString(0xFF & pbCipher[i])
						+ ",";
			}
			System.out.println("8. pbCipher		: "
					+ printTempKeyString);
		}
		if (isDebug) {
			printTempKeyString = "";
			for (int i = 0; i < encodedSeedKeyIV.length; i++) {
				printTempKeyString = printTempKeyString
						+ Integer.toHexString(0xFF & encodedSeedKeyIV[i])
						+ ",";
			}
			System.out.println("9. encodedSeedKeyIV		: "
					+ printTempKeyString + " length :" + encodedSeedKeyIV.length);
		}
		// RSA 암호화된 seedkey+IV 뒤에 SEED 암호문을 붙임
		byte[] allDatas = new byte[encodedSeedKeyIV.length + pbCipher.length];
		// Layout: RSA block first, SEED ciphertext after. The RSA block's length follows the key
		// size, which the debug code takes as 256 bytes.
		System.arraycopy(encodedSeedKeyIV, 0, allDatas, 0,
				encodedSeedKeyIV.length);
		System.arraycopy(pbCipher, 0, allDatas, encodedSeedKeyIV.length,
				pbCipher.length);
		if (isDebug) {
			printTempKeyString = "";
			for (int i = 0; i < allDatas.length; i++) {
				printTempKeyString = printTempKeyString
						+ Integer.toHexString(0xFF & allDatas[i])
						+ ",";
			}
			System.out.println("10. encodedSeedKeyIV		: "
					+ printTempKeyString + " length :" + allDatas.length);
					
		}
		// Base64 Encoding
		certCipherData = new String(KSBase64.encode(allDatas));
		if (isDebug) {
			// 테스트 전용 복호화
			String certPrivateKeyPath = TranskeyServlet.getConfigLog("certPrivateKeyPath");
			System.out.println("certPrivateKeyPath = "+certPrivateKeyPath);
		// Test decryption runs only when certPrivateKeyPath is configured.
		if(certPrivateKeyPath != null){
			
			System.out.println("[getPlainText] CertConnCipherData : "
					+ certCipherData);
			printTempKeyString = "";
			for (int i = 0; i < allDatas.length; i++) {
				printTempKeyString = printTempKeyString
						+ Integer.toHexString(0xFF & allDatas[i])
						+ ",";
			}
			System.out.println("[getPlainText] CertConnSeedKey : "
					+ printTempKeyString);

			// Splits at 256 bytes, the block size of a 2048-bit RSA key.
			byte[] encSeedKeyIV = new byte[256];
			byte[] seedCipher = new byte[allDatas.length - 256];

			System.arraycopy(allDatas, 0, encSeedKeyIV, 0, 256);
			System.arraycopy(allDatas, 256, seedCipher, 0, allDatas.length - 256);
			// 개인키 복호화 진행
			KSPkcs1 pkcs1Private = new KSPkcs1();
			byte[] key = null;
			try {
				// 개인키 복호화 이미 만들어진 부분 사용.
				key = KSUtil
						.readFile(certPrivateKeyPath);
			} catch (KSException e) {
				e.printStackTrace();
			}

			KSPkcs1PrivateKey privKey = null;
			try {
				privKey = new KSPkcs1PrivateKey(key);
			} catch (KSException e) {
				e.printStackTrace();
			}

			byte[] dec = null;
			try {
				dec = pkcs1Private.RsaesOaepDecrypt(privKey, encSeedKeyIV);

			} catch (KSException e) {
				e.printStackTrace();
			}


			byte[] decSeedKey = new byte[16];

			// The first 16 recovered bytes are the SEED key; decryption uses the local pbUserIV
			// rather than bytes 16 to 31.
			System.arraycopy(dec, 0, decSeedKey, 0, 16);

			String cData = "";
			for (int i = 0; i < nEncodedMultiple16; i++) {
				cData = cData +
						Integer.toHexString(0xFF & seedCipher[i])+",";
			}
			// Drops the trailing comma so the split in seedDecrypt yields exactly
			// nEncodedMultiple16 fields.
			cData = cData.substring(0, cData.length()-1);
			if (isDebug) {
				printTempKeyString = "";
				for (int i = 0; i < seedCipher.length; i++) {
					printTempKeyString = printTempKeyString
							+ Integer.toHexString(0xFF & seedCipher[i]) + ",";
				}
				System.out.println("13. encoded data		: "
						+ cData + "  " +printTempKeyString + " length :" + seedCipher.length);
			}
			
			System.out.println("nEncodedMultiple16 :"+nEncodedMultiple16);

			// The result goes only into the parameter encoded, so it does not affect the returned
			// value.
			encoded = seedDecrypt(cData, decSeedKey, nEncodedMultiple16, pbUserIV);
		} // end of certPrivateKeyPath null compare
		
		} // end of isDebug
		// Returns Base64 of the RSA-wrapped key and IV followed by the SEED ciphertext.
		return certCipherData;
	
	}
	
	
}
