package com.dalleria.ks2;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class KSUtil implements Serializable {

	/**
	 * 파일에 데이타 기록
	 * @param path String, 파일이름
	 * @param data byte[], 데이타
	 * @throws KSException
	 */
	public static void saveFile(String path, byte[] data) throws KSException {
		try {
			FileOutputStream fo = null;
			fo = new FileOutputStream(path);
			fo.write(data);
			if (fo != null)
				fo.close();
		} catch (FileNotFoundException e) {
			throw new KSException("FileOutputStream error : " + path);
		} catch (IOException e) {
			throw new KSException("File write failed");
		}
	}

	/**
	 * 파일에 데이타 쓰기
	 * @param path String, 파일명
	 * @param data byte[], 데이타
	 * @param off int, offset
	 * @param len int, 길이
	 * @throws KSException
	 */
	public static void saveFile(String path, byte[] data, int off, int len) throws KSException {
		try {
			FileOutputStream fo = null;
			fo = new FileOutputStream(path);
			fo.write(data, off, len);
			if (fo != null)
				fo.close();
		} catch (FileNotFoundException e) {
			throw new KSException("FileOutputStream error : " + path);
		} catch (IOException e) {
			throw new KSException("File write failed");
		}
	}

	/**
	 * 파일에서 데이타 읽기
	 * @param path String, 파일명
	 * @return byte[]
	 * @throws KSException
	 */
	public static byte[] readFile(String path) throws KSException {
		try {
			FileInputStream fi = null;
			File f = new File(path);

			// The size is taken before opening. If the file is shorter when read, readFully hits
			// end of file and this reports "File read failed".
			int fsize = (int) f.length();
			byte[] data = new byte[fsize];

			fi = new FileInputStream(path);
			new DataInputStream(fi).readFully(data);
			if (fi != null)
				fi.close();
			return data;
		} catch (FileNotFoundException e) {
			throw new KSException("FileInputStream error : " + path);
		} catch (IOException e) {
			throw new KSException("File read failed");
		}
	}

	/**
	 * 파일에서 데이타 읽기
	 * @param path String, 파일명
	 * @param off int,offset
	 * @param len int, 길이
	 * @return byte[]
	 * @throws KSException
	 */
	public static byte[] readFile(String path, int off, int len) throws KSException {
		try {
			FileInputStream fi = null;
			File f = new File(path);

			// The array has the whole file size. Up to len bytes from the start of the file land
			// at data[off], and the rest stays zero. A single read call may return fewer than len.
			int fsize = (int) f.length();
			byte[] data = new byte[fsize];

			fi = new FileInputStream(path);
			fi.read(data, off, len);
			if (fi != null)
				fi.close();
			return data;
		} catch (FileNotFoundException e) {
			throw new KSException("FileInputStream error : " + path);
		} catch (IOException e) {
			throw new KSException("File read failed");
		}
	}

	/**
	 * YYMMDD 형식의 날짜를 일 수로 바꿈
	 * @param date byte[], YYMMDD 문자 데이타
	 * @return int
	 */
	public static int getTimeNum(byte[] date) {
		// Days before each month in a non-leap year; mday[0] stays 0.
		int[] mday = new int[12];
		mday[1] = 31;
		mday[2] = 59;
		mday[3] = 90;
		mday[4] = 120;
		mday[5] = 151;
		mday[6] = 181;
		mday[7] = 212;
		mday[8] = 243;
		mday[9] = 273;
		mday[10] = 304;
		mday[11] = 334;

		// Each byte is an ASCII digit, since 48 is '0'. The input needs six of them, and the month
		// must be 1 to 12.
		int yy = (date[0] - 48) * 10 + (date[1] - 48);
		int mm = (date[2] - 48) * 10 + (date[3] - 48);
		int dd = (date[4] - 48) * 10 + (date[5] - 48);

		int tday = (yy * 365) + mday[mm - 1] + dd;

		// This adds leap days. For "240301": 24*365 + 59 + 1 = 8820, plus 24/4+1 = 7, giving 8827.
		// January and February use (yy+3)/4. Only the differences between results are meaningful.
		tday = ((mm > 2) ? tday + (yy / 4 + 1) : tday + (yy + 3) / 4);

		return tday;
	}

	/**
	 * 두 날짜 사이의 일 수 차이 (time2 - time1)
	 * @param time1 byte[], YYMMDD 문자 데이타
	 * @param time2 byte[], YYMMDD 문자 데이타
	 * @return int
	 */
	public static int diffTime(byte[] time1, byte[] time2) {
		return (getTimeNum(time2) - getTimeNum(time1));
	}

	/**
	 * int형을 byte[] 형으로 바꿈
	 * @param oInt int, 입력 정보
	 * @return byte[]
	 */
	public static byte[] intToByte(int oInt) {
		// Big-endian; for example 258 becomes 00 00 01 02.
		int pos = 0;
		byte[] bytes = new byte[4];
		bytes[pos++] = (byte) ((oInt >>> 24) & 0xff);
		bytes[pos++] = (byte) ((oInt >>> 16) & 0xff);
		bytes[pos++] = (byte) ((oInt >>> 8) & 0xff);
		bytes[pos++] = (byte) (oInt & 0xff);

		return bytes;
	}

	/**
	 * byte[]형을 int형으로 바꿈
	 * @param bytes byte[], 입력 정보
	 * @return int
	 */
	public static int byteToInt(byte[] bytes) {
		return byteToInt(bytes, 0);
	}

	/**
	 * byte[]형을 int형으로 바꿈
	 * @param bytes byte[], 입력 정보
	 * @param off int, offset
	 * @return int
	 */
	public static int byteToInt(byte[] bytes, int off) {
		// Reads 4 bytes big-endian starting at off, as the inverse of intToByte. off+4 must not
		// exceed the array length.
		int oInt = 0;
		for (int i = 0; i < 4; i++) {
			oInt <<= 8;
			oInt |= (bytes[i + off] & 0xff);
		}
		return oInt;
	}

	/**
	 * Binary 값을 문자열로 바꿔줌
	 * @param bin byte[], 입력 정보
	 * @return String
	 * @throws KSException
	 */
	public static String bintoText(byte[] bin) throws KSException {
		return new String(KSBase64.encode(bin));
	}

	/**
	 * 문자열을 Binary 로 바꿔줌
	 * @param text String, 입력 정보
	 * @return byte[]
	 * @throws KSException
	 */
	public static byte[] texttoBin(String text) throws KSException {
		return KSBase64.decode(text);
	}

	/**
	 * Binary 값을 Hex로 바꿔줌
	 * @param bin byte[], 입력 정보
	 * @return String
	 * @throws KSException
	 */
	public static String bintoHex(byte[] bin) throws KSException {
		return KSHex.encodeLower(bin);
	}

	/**
	 * Hex 값을 Binary로 바꿔줌
	 * @param hex String, 입력 정보
	 * @return byte[]
	 * @throws KSException
	 */
	public static byte[] hextoBin(String hex) throws KSException {
		return KSHex.decode(hex);
	}

}
