package com.dalleria.ks2;

/**
 * IDv agent
 *
 */
public class KSIdv implements java.io.Serializable
{
	/**
	 * XORs input with the 16-byte seed repeated cyclically. Output length equals input length, and
	 * applying codec twice returns the input.
	 */
	public byte[] codec(byte[] input)
	{
		// 16-byte XOR seed (placeholder value)
		byte[] codecSeed = new byte[] {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
		byte[] dest = new byte[input.length];
		
		for(int i=0, j=0; i<input.length; i++, j++) {
			if(j >= codecSeed.length) j = 0;
			dest[i] = (byte) (input[i]^codecSeed[j]);
		}
		
		return dest;
	}

	/**
	 * Get IDv parameter.
	 * 
	 * @param signCert the signing certificate
	 * @param ksPkInfo the private key info holding the random value
	 * 
	 * @return encoded IDv parameter.
	 * 
	 * @throws KSException
	 */
	public byte[] getIdvMsg(byte[] signCert, KSPrivateKeyInfo ksPkInfo) throws KSException {
		return getIdvMsg(signCert, ksPkInfo, null);
	}
	
	/**
	 * Get IDv parameter.
	 * 
	 * @param signCert the signing certificate
	 * @param ksPkInfo the private key info holding the random value
	 * @param idn the user's identification number.
	 * 
	 * @return encoded IDv parameter.
	 * 
	 * @throws KSException
	 */
	public byte[] getIdvMsg(byte[] signCert, KSPrivateKeyInfo ksPkInfo, String idn) throws KSException {
		KSX509Util ksX509Util = new KSX509Util(signCert);
		byte[] vid = ksX509Util.getVidMsg();
		byte[] randNum = ksPkInfo.getRandom();
		return getIdvMsg(vid, randNum, idn);
	}

	/**
	 * Get IDv parameter.
	 * 
	 * @param ksX509Util the parsed signing certificate
	 * @param randNum the private key random value
	 * @param idn the user's identification number.
	 * 
	 * @return encoded IDv parameter.
	 * 
	 * @throws KSException
	 */
	public byte[] getIdvMsg(KSX509Util ksX509Util, byte[] randNum, String idn) throws KSException {
		byte[] vid = ksX509Util.getVidMsg();
		return getIdvMsg(vid, randNum, idn);
	}

	/**
	 * Get IDv parameter.
	 * 
	 * @param vid the VID message of the certificate
	 * @param randNum the private key random value
	 * @param idn the user's identification number.
	 * 
	 * @return encoded IDv parameter.
	 * 
	 * @throws KSException
	 */
	public byte[] getIdvMsg(byte[] vid, byte[] randNum, String idn) throws KSException {
		// Layout: vid length, vid, random length, random, then idn length and codec(idn), or a
		// single 0 byte when idn is null. Each length field is one byte holding the low 8 bits.
		// E.g. vid 10 and random 20 with no idn give 33 bytes.
		byte[] data;
		if(idn == null) {
			data = new byte[3+vid.length+randNum.length];
		} else {
			// Sizing uses idn.length() but copies idn.getBytes(), so idn must encode to one byte
			// per character in the default charset.
			data = new byte[3+vid.length+randNum.length+idn.length()];
		}
		
		int offset=0;
		data[offset++] = (byte)(vid.length&0xFF);
		System.arraycopy(vid, 0, data, offset, vid.length);
		offset += vid.length;
		data[offset++] = (byte)(randNum.length);
		System.arraycopy(randNum, 0, data, offset, randNum.length);
		offset += randNum.length;
		if(idn != null) {
			byte[] idnCodec = codec(idn.getBytes());
			data[offset++] = (byte) (idnCodec.length&0xFF);
			System.arraycopy(idnCodec, 0, data, offset, idnCodec.length);
			offset += idnCodec.length;
		} else {
			data[offset++] = (byte) 0x00;
		}
		return data;
	}
	
}
