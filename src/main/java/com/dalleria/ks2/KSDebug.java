/*
 * Debug helpers that write to standard output. They print hex dumps of byte arrays with a text
 * column, and ints and longs as big-endian byte sequences passed to KSHex.encodeUpper.
 */
package com.dalleria.ks2;

import java.io.Serializable;

public class KSDebug implements Serializable {
	public KSDebug() {}

	public static void printHex(String head, byte[] data) {
		System.out.println("["+head+"] "+data.length+"\ufffd\ufffd\ufffd\ufffd\u01ae");
		printHex(data);
	}

	/**
	 * Copies length bytes starting at offset first, so offset+length must lie within data.
	 */
	public static void printHex(String head, byte[] data, int offset, int length) {
		System.out.println("["+head+"] "+length+"\ufffd\ufffd\ufffd\ufffd\u01ae");
		byte[] data_tmp = new byte[length];
		System.arraycopy(data, offset, data_tmp, 0, length);
		printHex(data_tmp);
	}

	/**
	 * Prints 16 bytes per row as uppercase hex cells, then the same bytes as characters, with ISO
	 * control characters shown as '.'. The loop runs length/16 + 1 times, so a length that is a
	 * multiple of 16 ends with a row of padding only.
	 */
	public static void printHex(byte[] data) {
		int length = data.length;

		int line = length / 16;
		int column ;

		System.out.println("01:02:03:04:05:06:07:08:09:10:11:12:13:14:15:16:   1234567890123456");
		System.out.println("================================================   ================");

		for (int i=0; i <= line ; i++) {
			StringBuffer d = new StringBuffer(83);
			column = Math.min(16, length - i*16);

			for (int j=0; j < column; j++) {
				char c1 = Character.forDigit((data[i*16+j] >> 4) & 0xf, 16);
				char c2 = Character.forDigit(data[i*16+j] & 0xf, 16);
				d.append(Character.toUpperCase(c1));
				d.append(Character.toUpperCase(c2));
				d.append(':');
			}
			// Pads from 16 down to the row width inclusive: a full row gets one 3-space gap and a
			// 5-byte row gets 12 cells, so the text column lines up under the header.
			for (int j = 16; j >= column; j--) {
				d.append("   ");
			}
			for (int j=0; j < column; j++) {
				char tmp = (char)data[i*16+j];
				if (Character.isISOControl(tmp)) {
					d.append('.');
				} else {
					d.append((char) data[i*16+j]);
				}
			}
			System.out.println(d);
		}
		System.out.println("");
	}

	public static void printLong(String head, long value) {
		System.out.println("["+head+"] "+KSDebug.getHexFromLong(value));
	}

	public static void printInt(String head, int value) {
		System.out.println("["+head+"] "+KSDebug.getHexFromInt(value));
	}

	public static void printInt(String head, int[] value) {
		printInt(head, value, value.length);
	}

	public static void printInt(String head, int[] value,int length) {
		System.out.println("["+head+"] "+length+" intbyte");
		printInt(value, length);
	}

	/**
	 * Prints index, hex and decimal for each of the first length values, with a blank line after
	 * every tenth.
	 */
	public static void printInt(int[] value,int length) {
		for (int i=0; i < length; i++) {
			System.out.println("["+i+"] "+KSDebug.getHexFromInt(value[i])+" : "+value[i]);
			if( ((i+1) % 10) == 0)
				System.out.println("");
		}
		System.out.println("");
	}

	/**
	 * Splits value into four bytes, most significant first: 0x12345678 gives 12 34 56 78 before
	 * hex encoding.
	 */
	public static String getHexFromInt(int value) {
		byte[] dVal = new byte[4];

		dVal[0] = (byte) ((value & 0xFF000000) >>> 24);
		dVal[1] = (byte) ((value & 0x00FF0000) >>> 16);
		dVal[2] = (byte) ((value & 0x0000FF00) >>> 8);
		dVal[3] = (byte) (value & 0x000000FF);

		return KSHex.encodeUpper(dVal);
	}

	/**
	 * Works like getHexFromInt but over eight bytes, most significant first.
	 */
	public static String getHexFromLong(long value) {
		int DATA_MAX_LENGTH = 8;
		byte[] dVal = new byte[DATA_MAX_LENGTH];

		dVal[0] = (byte) ((value & 0xFF00000000000000L) >>> 56);
		dVal[1] = (byte) ((value & 0x00FF000000000000L) >>> 48);
		dVal[2] = (byte) ((value & 0x0000FF0000000000L) >>> 40);
		dVal[3] = (byte) ((value & 0x000000FF00000000L) >>> 32);
		dVal[4] = (byte) ((value & 0x00000000FF000000L) >>> 24);
		dVal[5] = (byte) ((value & 0x0000000000FF0000L) >>> 16);
		dVal[6] = (byte) ((value & 0x000000000000FF00L) >>> 8);
		dVal[7] = (byte) (value & 0x00000000000000FFL);

		return KSHex.encodeUpper(dVal);
	}
}
