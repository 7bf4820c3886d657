package com.dalleria.ks2;

/**
 * The hex encoder/decoder.
 * 
 */
public class KSHex implements java.io.Serializable
{
	/**
	 * upper 0 means lowercase, any other value uppercase. space 1 puts one space between bytes and
	 * none after the last. Rows of 16 are joined without line breaks, e.g. {0x0A, 0xFF} with (1,
	 * 1) gives "0A FF". Empty input gives "".
	 */
	public static String encode(byte[]input, int upper, int space)
	{
		int len = input.length;
		int last = len/16;

		StringBuffer buf = new StringBuffer(256);
		// i runs to len/16 inclusive; when len is a multiple of 16 the last pass has ll 0 and adds
		// nothing.
		for(int i=0; i<=last; i++) {
			StringBuffer buf2 = new StringBuffer(83);
			int ll = Math.min(16, len-i*16);
			for(int j=0; j<ll; j++) {
				// The mask after the shift keeps only the high nibble, even for negative bytes.
				char b1 = Character.forDigit((input[(i*16)+j]>>4) & 0x0f, 16);
				char b2 = Character.forDigit((input[(i*16)+j])&0x0f, 16);
				if(upper==0) {
					buf2.append(Character.toLowerCase(b1));
					buf2.append(Character.toLowerCase(b2));
				} else {
					buf2.append(Character.toUpperCase(b1));
					buf2.append(Character.toUpperCase(b2));
				}
				if(space == 1 && (i*16)+j != len-1) {
					buf2.append(" ");
				}
			}
			buf.append(buf2.toString());
		}
		return buf.toString();
	}
	
	/**
	 * Encodes the byte array into hex string with upper case 
	 * 
	 * @param data the byte array to be encoded.
	 * 
	 * @return the hex-upper string 
	 */
	public static String encodeUpper(byte[]data)
	{
		return encode(data, 1, 0);
	}

	/**
	 * Encode the byte array into hex string with lower case.
	 * 
	 * @param data the byte array to be encoded
	 * 
	 * @return hex-lower string
	 */
	public static String encodeLower(byte[]data)
	{
		return encode(data, 0, 0);
	}

	/**
	 * Encode the byte array into hex string with blank space.
	 * 
	 * @param data the byte array to be encoded
	 * 
	 * @return hex string with space
	 */
	public static String encodeUpperSpace(byte[]data)
	{
		return encode(data, 1, 1);
	}

	/**
	 * Encode the byte array into hex string with blank space.
	 * 
	 * @param data the byte array to be encoded
	 * 
	 * @return hex string with lower-case and space.
	 */
	public static String encodeLowerSpace(byte[]data)
	{
		return encode(data, 0, 1);
	}


	/* decoding */
	/**
	 * Decodes the hex encoded buffer to byte array.
	 * <xmp>
	 * public static void main(String args[])
	 * {
	 *             String inputHex = "68656C6C6F5F63727970746F"; // hello_crypto
	 *             System.out.println("input hex   :"+inputHex);
	 *             System.out.println("up    :"+KSHex.encodeUpper(KSHex.decode(inputHex)));
	 *             System.out.println("lower :"+KSHex.encodeLower(KSHex.decode(inputHex)));
	 * }
	 * </xmp>
	 * 
	 * @param buf the hex encoded buf
	 * 
	 * @return the byte array
	 */
	public static byte[] decode(byte[] buf)
	{
		/* input.length must be even */
		if((buf.length%2)==1) return null;

		// Odd input was rejected with null above. Each character is classed only by comparison
		// with 'a', 'A' and '0', e.g. "2f" or "2F" gives 0x2F; nothing else is validated.
		byte[] ret = new byte[buf.length/2];
		int temp=0;
		for(int i=0;i<buf.length;i+=2) {
			temp = (buf[i] >= 'a')? ((buf[i] - 'a' + 10)<<4):(buf[i] >= 'A')? ((buf[i] - 'A' + 10)<<4):((buf[i] - '0')<<4);
			temp += ((buf[i+1] >= 'a')? (buf[i+1] - 'a' + 10):(buf[i+1] >= 'A')? (buf[i+1] - 'A' + 10):(buf[i+1] - '0'));
			ret[i/2] = (byte)temp;
		}
		return ret;
	}

	/**
	 * Decode the string data into byte array. This is same as the method of KSHex.decode(byte[] data)
	 * 
	 * @param data the data string to be decoded
	 * 
	 * @return the byte array
	 */
	public static byte[] decode(String data)
	{
		// getBytes() uses the platform default charset.
		return decode(data.getBytes());
	}
}
