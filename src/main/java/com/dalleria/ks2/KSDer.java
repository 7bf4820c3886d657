package com.dalleria.ks2;

import java.io.Serializable;

/**
 * Used for encoding and decoding
 * <p>The ASN.1 of the DER structure is defined as TLV structure.
 * 
 */
public class KSDer implements Serializable{
   
	/**
	 * Returns the byte as an unsigned value 0..255, so 0x81 gives 129 instead of -127.
	 */
	public int cint(byte c)
	{
		return ((c) & 0xFF);
	}
	
	/**
	 * Returns 0 when the len bytes match, otherwise 1 plus the index of the first differing byte.
	 * Both ranges must lie inside their arrays.
	 */
	public int byteCompare(byte buf1[], int buf1Offset, byte buf2[], int buf2Offset, int len)
	{
		int i=0;
		for(i=0; i<len; i++)
		{
			if(buf1[buf1Offset+i] != buf2[buf2Offset+i]) return (i+1);
		}
		return 0;
	}
	
	public int byteCompare(byte buf1[], byte buf2[])
	{
		int i=0;
		// On differing lengths this returns buf1.length minus buf2.length (i is still 0), which is
		// never 0 and may be negative.
		if(buf1.length != buf2.length) return (i+buf1.length-buf2.length);

		for(i=0; i<buf1.length; i++)
		{
			if(buf1[i] != buf2[i]) return (i+1);
		}
		return 0;
	}

	/**
	 *  
	 * Used to encode the length as DER. 
	 * 
	 * @param length the length to encode
	 * 
	 * @return encoded DER length
	 */
	public KSDerType setLen(int length)
	{
		// Short form below 128, otherwise a prefix 0x81..0x84 giving the count of big-endian
		// length bytes that follow. dt.len is the number of bytes in dest, e.g. 300 gives 82 01 2C
		// with len 3.
		KSDerType dt = new KSDerType();

		if(length < 128)
		{
			dt.len = 1;
			dt.dest = new byte[1];
			dt.dest[0] = (byte)(length  % 256);
		}
		else if(length >= 128 && length < 256)
		{
			dt.len = 2;
			dt.dest = new byte[2];
			dt.dest[0] = (byte)0x81;
			dt.dest[1] = (byte)(length % 256);
		}
		else if(length >= 256 && length < 65536)
		{
			dt.len = 3;
			dt.dest = new byte[3];
			dt.dest[0] = (byte)0x82;
			dt.dest[1] = (byte)(length / 256);
			dt.dest[2] = (byte)(length % 256);
		}
		else if(length >= 65536 && length < 16777216)
		{
			dt.len = 4;
			dt.dest = new byte[4];
			dt.dest[0] = (byte)0x83;
			dt.dest[1] = (byte)((length >>> 16) & 0xFF);
			dt.dest[2] = (byte)((length >>> 8) & 0xFF);
			dt.dest[3] = (byte)(length & 0xFF);
			
		}
		else
		{
			// Every length from 2^24 upward uses four length bytes.
			dt.len = 5;
			dt.dest = new byte[5];
			dt.dest[0] = (byte)0x84;
			dt.dest[1] = (byte)((length >>> 24) & 0xFF);
			dt.dest[2] = (byte)((length >>> 16) & 0xFF);
			dt.dest[3] = (byte)((length >>> 8) & 0xFF);
			dt.dest[4] = (byte)(length & 0xFF);
		}

		return dt;
	}

	/**
	 * Decodes DER length. 
	 * <xmp>
	 * private KSRand rand = new KSRand();
	 * byte[] numArray = rand.getRandByte();
	 * int offset;
	 * int length;
	 * KSDer der = new KSDer();
	 * KSDerType dt = der.getLen(numArray, offset);
	 * 		offset += dt.ret;
	 * 		length = dt.len;
	 * </xmp> 
	 * 
	 * @return KSDerType containing decoded DER length
	 */
	public KSDerType getLen(byte[] in, int pos)
	{
		int len;
		// dt.len receives the decoded content length and dt.ret the size of the length field
		// itself, e.g. 82 01 2C gives len 300 and ret 3.
		KSDerType dt = new KSDerType();
		int idx = pos;

		if (cint(in[idx]) < 128)
		{
			len = cint(in[idx++]);
		}
		else
		{
			len = cint(in[idx++]);
			
			if(len == 0x81) //129
				len = cint(in[idx++]);
			else if(len == 0x82) //130
			{
				len =  cint(in[idx++])*256;
				len += cint(in[idx++]);
			}
			else if(len == 0x83) //131
			{
				len =  cint(in[idx++])*256*256;
				len += cint(in[idx++])*256;
				len += cint(in[idx++]);
			}
			else
			{
				// Any long-form first byte other than 0x81..0x83 is read as four following length
				// bytes.
				len =  cint(in[idx++])*256*256*256;
				len += cint(in[idx++])*256*256;
				len += cint(in[idx++])*256;
				len += cint(in[idx++]);
			}
		}
		dt.len = len;
		dt.ret = idx - pos;
		return dt;
	}

	/**
	 * Encode type and length to DER
	 * 
	 * @param type type of DER structure
	 * @param in DER structure content
	 * 
	 * @return encoded DER structure 
	 */
	public byte[] setTypeLen(byte type, byte[] in)
	{
		return setTypeLen(type, in, in.length);
	}
	
	/**
	 *  
	 * Encoding type and length to DER
	 * 
	 * @param type type of DER structure
	 * @param in DER structure content
	 * @param dataLen the length of input DER
	 * 
	 * @return encoded DER structure 
	 */
	public byte[] setTypeLen(byte type, byte[] in, int dataLen)
	{
		// Output is the type byte, the length field, then the first dataLen bytes of in, so the
		// header is 2 to 6 bytes. E.g. dataLen 200 gives type, 81 C8, then 200 bytes: 203 in all.
		int length=0;
		byte[] buf;

		if(dataLen < 128)
		{
			length = 2 + dataLen;
			buf=new byte[length];
			// length-dataLen-1 is always the last header byte, just before the content.
			buf[length-dataLen-1] = (byte)(dataLen % 256);
		}
		else if(dataLen >= 128 && dataLen < 256)
		{
			length = 3 + dataLen;
			buf=new byte[length];
			buf[length-dataLen-2] = (byte)0x81;
			buf[length-dataLen-1] = (byte)(dataLen % 256);
		}
		else if(dataLen >= 256 && dataLen < 65536)
		{
			length = 4 + dataLen;
			buf=new byte[length];
			buf[length-dataLen-3] = (byte)0x82;
			buf[length-dataLen-2] = (byte)(dataLen / 256);
			buf[length-dataLen-1] = (byte)(dataLen % 256);
		}
		else if(dataLen >= 65536 && dataLen < 16777216)
		{
			length = 5 + dataLen;
			buf=new byte[length];
			buf[length-dataLen-4] = (byte)0x83;
			buf[length-dataLen-3] = (byte)((dataLen >>> 16) & 0xFF);
			buf[length-dataLen-2] = (byte)((dataLen >>> 8) & 0xFF);
			buf[length-dataLen-1] = (byte)(dataLen & 0xFF);
		}
		else
		{
			length = 6 + dataLen;
			buf=new byte[length];
			buf[length-dataLen-5] = (byte)0x84;
			buf[length-dataLen-4] = (byte)((dataLen >>> 24) & 0xFF);
			buf[length-dataLen-3] = (byte)((dataLen >>> 16) & 0xFF);
			buf[length-dataLen-2] = (byte)((dataLen >>> 8) & 0xFF);
			buf[length-dataLen-1] = (byte)(dataLen & 0xFF);
		}
		// The header is at least 2 bytes, so the tag at index 0 never overwrites a length byte.
		buf[0] = type;
		System.arraycopy(in, 0, buf, length-dataLen, dataLen);
		return buf;
	}

	/**
	 * OCTETSTRING(byte[] data)
	 * 
	 * @param data the data to be encoded
	 * 
	 * @return the encoded DER structure
	 */
	public byte[] OCTETSTRING(byte[] data)
	{
		return setTypeLen(DERTYPE_OCTETSTRING, data);
	}
	
	/**
	 * INTEGER(int data)
	 * 
	 * @param data to be encoded
	 * 
	 * @return encoded DER
	 */
	public byte[] INTEGER(int data)
	{
		// valueBytes is scanned from index 0, and leading zero bytes are dropped.
		byte[] valueBytes = KSUtil.intToByte(data);
		byte[] encoded=null;
		int i=0;
		// Zero needs its own case because the scan below would run i to 4 and then read
		// valueBytes[4].
		if(data==0) {
			encoded=new byte[3];
			encoded[0]=DERTYPE_INTEGER;
			encoded[1]=(byte)0x01;
			encoded[2]=(byte)0x00;
		} else {
			// E.g. 200 is 00 00 00 C8; i stops at 3, C8 is negative as a byte, so i drops to 2 and
			// the result is 02 02 00 C8. Negative values keep all four bytes.
			for(i=0;i<4;i++) {
				if(valueBytes[i]!=0x00) break;
			}
			if(i>0 && valueBytes[i]<0) i--; // keep a leading zero so the value stays positive

			encoded=new byte[6-i];
			encoded[0]=DERTYPE_INTEGER;
			encoded[1]=(byte)(4-i);
			System.arraycopy(valueBytes, i, encoded, 2, 4-i);
		}
		return encoded;
	}


	/**
	 * Encodes SEQUENCE type DER
	 * 
	 * @param in the structure to be encoded.
	 * 
	 * @return encoded DER
	 */
	public byte[] SEQUENCE(byte[] in)
	{
		return setTypeLen(DERTYPE_SEQUENCE, in);
	}

	public byte[] SET(byte[] in)
	{
		return setTypeLen(DERTYPE_SET, in);
	}

	public byte[] CONTEXTSPECIFIC(byte[] in, byte spec)
	{
		// Constructed context-specific tag, e.g. spec 1 gives 0xA1; spec must stay within 0..30 to
		// fit the low five bits.
		byte type = (byte)(DERTYPE_CONTEXTSPECIFIC+spec);
		return setTypeLen(type, in);
	}

	public byte[] CONTEXTSPECIFIC0(byte[] in, byte spec)
	{
		// Primitive context-specific tag, e.g. spec 2 gives 0x82.
		byte type = (byte)(0x80+spec);
		return setTypeLen(type, in);
	}

	/**
	 * Requires tag 01 and length 01; any nonzero content byte is true, and ret is always 3.
	 */
	public KSDerType dBOOLEAN(byte[] in, int pos) throws KSException
	{
		KSDerType dt = new KSDerType();

		int idx = pos;

		if (in[idx++] != DERTYPE_BOOLEAN) throw new KSException("Tag is not BOOLEAN (1)");
		if(in[idx++] != 0x01) throw new KSException("Invalid boolean length");

		if ((in[idx++]) == 0x00)
		{
			dt.bool = false;
		}
		else
		{
			dt.bool = true;
		}
		dt.ret = idx - pos;

		return dt;
	}

	/**
	 * Decode INTEGER type DER.
	 * <xmp>
	 * private KSRand rand = new KSRand();
	 * byte[] numArray = rand.getRandByte();
	 * int offset = 0;
	 * int value;
	 * KSDer der = new KSDer();
	 * KSDerType dt = der.dINTEGER(numArray, offset);
	 * 		value = dt.num;
	 * </xmp>
	 * 
	 * @return KSDerType decoded DER type content
	 */
	public KSDerType dINTEGER(byte[] in, int pos) throws KSException
	{
		KSDerType dt = null;
		
		int len = 0;
		int idx = pos;
		int multiple=0;
		
		if (in[idx++] != DERTYPE_INTEGER) throw new KSException("Tag is not INTEGER (2)");

		// dt is a fresh instance from getLen, so num starts at 0 before the sum below.
		dt = getLen(in, idx);
		idx +=dt.ret;
		// dest always receives the raw content bytes, whatever their length.
		dt.dest = new byte[dt.len];
		System.arraycopy(in, idx, dt.dest, 0, dt.len);
		
		// num is filled only for contents of up to 4 bytes, read as unsigned big-endian, so 02 01
		// FF gives 255. Longer contents leave num 0 and only advance idx.
		if (dt.len <= 4)
		{
			for (int i=1;i<=dt.len;i++)
			{
				multiple = cint(in[idx++])<<(8*(dt.len-i));
				dt.num += multiple;
			}
		}
		else 
		{
			idx += dt.len;
		}
		dt.ret = idx - pos;
		return dt;
	}

	/**
	 * Decode BITSTRING type DER
	 * <xmp>
	 * private KSRand rand = new KSRand();
	 * byte[] numArray = rand.getRandByte();
	 * int offset;
	 * KSDer der = new KSDer();
	 * KSDerType dt = der.dBITSTRING(numArray, offset);
	 * 		offset += dt.ret;
	 * 		byte[] destBuf = dt.dest;
	 * </xmp>
	 * 
	 * @param in the buffer contains DER 
	 * @param pos DER starting position.
	 * 
	 * @return KSDerType decoded DER type content.
	 */
	public KSDerType dBITSTRING(byte[] in, int pos) throws KSException
	{
		KSDerType dt = null;
		int idx = pos;

		if (in[idx++] != DERTYPE_BITSTRING) throw new KSException("Tag is not BITSTRING (3)");

		dt = getLen(in, idx);
		idx +=dt.ret;
		// The first content byte is the unused-bit count and is included in the encoded length,
		// hence the decrement. E.g. 03 03 00 AB CD gives unusedBit 0, dest AB CD and ret 5.
		dt.unusedBit = in[idx++];
		dt.len--;
		dt.dest = new byte[dt.len];
		System.arraycopy(in, idx, dt.dest, 0, dt.len);
		idx += dt.len;

		dt.ret = idx - pos;
		return dt;
	}

	
	/**
	 * Decode OCTETSTRING type DER
	 * <xmp>
	 * private KSRand rand = new KSRand();
	 * byte[] numArray = rand.getRandByte();
	 * int offset;
	 * KSDer der = new KSDer();
	 * KSDerType dt = der.dOCTETSTRING(numArray, offset);
	 * 		offset += dt.ret;
	 * 		byte[] destBuf = dt.dest;
	 * </xmp>
	 * @param in the buffer contains DER data.
	 * @param pos DER starting position
	 * @return KSDerType decoded DER type content
	 */
	public KSDerType dOCTETSTRING(byte[] in, int pos) throws KSException
	{
		KSDerType dt = null;
		int idx = pos;

		if (in[idx++] != DERTYPE_OCTETSTRING) throw new KSException("Tag is not OCTETSTRING (4)");

		// For this and the other primitive decoders, ret covers tag, length field and content, so
		// adding it to the offset skips the whole element.
		dt = getLen(in, idx);
		idx +=dt.ret;
		dt.dest = new byte[dt.len];
		System.arraycopy(in, idx, dt.dest, 0, dt.len);
		idx += dt.len;

		dt.ret = idx - pos;
		return dt;
	}

	/**
	 * Decode DER OBJECTIDENTIFIER type.
	 * <xmp>
	 * private KSRand rand = new KSRand();
	 * byte[] numArray = rand.getRandByte();
	 * int offset;
	 * KSDer der = new KSDer();
	 * KSDerType dt = der.dOBJECTIDENTIFIER(numArray, offset);
	 * 		offset += dt.ret;
	 * 		byte[] destBuf = dt.dest;
	 * </xmp>
	 * @param in the buffer contains DER data.
	 * @param pos DER starting position
	 * 
	 * @return KSDerType decoded DER type content
	 */
	public KSDerType dOBJECTIDENTIFIER(byte[] in, int pos) throws KSException
	{
		KSDerType dt = null;
		int idx = pos;
		if (in[idx++] != DERTYPE_OBJECTIDENTIFIER) throw new KSException("Tag is not OBJECTIDENTIFIER (6)");
		dt = getLen(in, idx);
		idx +=dt.ret;
		dt.dest = new byte[dt.len];
		System.arraycopy(in, idx, dt.dest, 0, dt.len);
		idx += dt.len;
		dt.ret = idx - pos;
		return dt;
	}

	/**
	 * Decode DER IA5STRING type
	 * 
	 * @param in the buffer contains DER data.
	 * @param pos DER starting position
	 * @return KSDerType decoded DER type content
	 */
	public KSDerType dIA5STRING(byte[] in, int pos) throws KSException
	{
		KSDerType dt = null;
		int idx = pos;
		if (in[idx++] != DERTYPE_IA5STRING) throw new KSException("Tag is not IA5STRING (22)");
		dt = getLen(in, idx);
		idx +=dt.ret;
		dt.dest = new byte[dt.len];
		System.arraycopy(in, idx, dt.dest, 0, dt.len);
		idx += dt.len;
		dt.ret = idx - pos;
		return dt;
	}

	/**
	 * Decode DER SEQUENCE type
	 * @param in the buffer contains DER data.
	 * @param pos DER starting position
	 * @return KSDerType decoded DER type content
	 */
	public KSDerType dSEQUENCE(byte[] in, int pos) throws KSException
	{
		KSDerType dt = null;
		int idx = pos;
		if (in[idx++] != DERTYPE_SEQUENCE) throw new KSException("Tag is not SEQUENCE (48)");
		dt = getLen(in, idx);
		// For constructed types ret covers only tag and length field, so the caller advances into
		// the content. E.g. 30 82 01 2C gives ret 4 and len 300.
		dt.ret++;
		return dt;
	}

	/**
	 * Decode SET type
	 * 
	 * @param in the buffer contains DER data.
	 * @param pos DER starting position
	 * @return KSDerType decoded DER type content
	 */
	public KSDerType dSET(byte[] in, int pos) throws KSException
	{
		KSDerType dt = null;
		int idx = pos;
		if (in[idx++] != DERTYPE_SET) throw new KSException("Tag is not SET (49)");
		dt = getLen(in, idx);
		// Same header-only ret as dSEQUENCE.
		dt.ret++;
		return dt;
	}

	/**
	 * Decode CONTEXTSPECIFIC type
	 * @param in the buffer contains DER data.
	 * @param pos DER starting position
	 * @return KSDerType decoded DER type content
	 */
	public KSDerType dCONTEXTSPECIFIC(byte[] in, int pos) throws KSException
	{
		KSDerType dt = null;
		int idx = pos;
		int tag = in[idx++]&0xFF;
		// The top two bits must be the context-specific class. Bit 5 picks the primitive (0x80) or
		// constructed (0xA0) base, and spec is the low five bits either way, e.g. A3 gives 3.
		if((tag>>>6) != 0x02) throw new KSException("Tag >> 6 is not 0x02");
		int spec = 0;
		if((tag>>>5) == 4)
		{
			spec = tag - 128;
		}
		else
		{
			spec = tag - 160;
		}

		dt = getLen(in, idx);
		dt.ret++;
		dt.spec = spec;
		return dt;
	}

	 public static final byte DERTYPE_BOOLEAN = (byte)0x01;
	 public static final byte DERTYPE_INTEGER = (byte)0x02;
	 public static final byte DERTYPE_BITSTRING = (byte)0x03;
	 public static final byte DERTYPE_OCTETSTRING = (byte)0x04;
	 public static final byte DERTYPE_NULL = (byte)0x05;
	 public static final byte DERTYPE_OBJECTIDENTIFIER = (byte)0x06;
	 public static final byte DERTYPE_PRINTABLESTRING = (byte)0x13;
	 public static final byte DERTYPE_IA5STRING = (byte)0x16;
	 public static final byte DERTYPE_UTCTIME = (byte)0x17;
	 public static final byte DERTYPE_GENERALIZEDTIME = (byte)0x18;
	 public static final byte DERTYPE_UTF8STRING = (byte) 0x0c; 
	 /**
	  * SEQUENCE and SET carry the constructed bit 0x20 in the tag byte.
	  */
	 public static final byte DERTYPE_SEQUENCE = (byte)0x30;
	 public static final byte DERTYPE_SET = (byte)0x31;
	 public static final byte DERTYPE_CONTEXTSPECIFIC = (byte)0xA0;
}
