/*
 * Parses a DER-encoded X.501 name out of a byte array, starting at a given offset. The constructor
 * reads the outer SEQUENCE header, then walks each SET/SEQUENCE attribute, keeping the country,
 * organization, organizational unit and common name values. It then records how many bytes the
 * name took and builds a "cn=...,ou=...,o=...,c=..." string. The fields are filled while parsing,
 * so encodeDn reads them only afterwards.
 */
package com.dalleria.ks2;

import java.io.Serializable;

@SuppressWarnings("serial")
public class KSX501Name implements Serializable {
	KSDer der = new KSDer();
	
	public final static int OUMAX = 10;
	byte[] dn = null;
	byte[] cn = null;
	/**
	 * OU values are kept in the order they appear; ouCount tells how many slots are filled.
	 */
	byte[][] ou = new byte[OUMAX][];
	byte[] o = null;
	byte[] c = null;
	int ouCount = 0;
	int nameLen;

	public KSX501Name(byte bXName[], int inOff) throws KSException {
		KSDerType dt = null;
		int pos = inOff;
		int totLen;

		dt = der.dSEQUENCE(bXName, pos);
		totLen = dt.len;
		pos += dt.ret;

		pos += dRelativeDistinguishedName(bXName, pos, totLen);
		
		// Covers the SEQUENCE header plus its content, so a caller can skip past the whole name.
		setNameLen(pos - inOff);

		encodeDn();
	}

	public int dRelativeDistinguishedName(byte bXName[], int inOff, int totLen) throws KSException {
		int i = 0;
		int rdnLen = 0;
		// Adds up the bytes each attribute consumes until the total reaches the outer SEQUENCE
		// length.
		while ((rdnLen += dRdnSequence(bXName, inOff + rdnLen)) < totLen) {
			if (rdnLen < 0) {
				break;
			}
			i++;
		}
		return rdnLen;
	}

	public int dRdnSequence(byte bXName[], int inOff) throws KSException {
		KSDerType dt = null;
		int pos = inOff;
		int totLen;
		dt = der.dSET(bXName, pos);
		pos = pos + dt.ret;
		totLen = dt.ret + dt.len;

		dt = der.dSEQUENCE(bXName, pos);
		pos += dt.ret;

		// Attribute types are matched by comparing raw OID bytes; an unrecognised type returns its
		// whole SET length so it is skipped.
		if (der.byteCompare(KSOid.country, 0, bXName, pos, KSOid.country.length) == 0) {
			pos += KSOid.country.length;
			c = dRdnVal(bXName, pos);
			// The 2 skips the tag and one-byte length that dRdnVal read.
			pos = pos + 2 + c.length;
		} else if (der.byteCompare(KSOid.organizationName, 0, bXName, pos, KSOid.organizationName.length) == 0) {
			pos += KSOid.organizationName.length;
			o = dRdnVal(bXName, pos);
			pos = pos + 2 + o.length;
		} else if (der.byteCompare(KSOid.organizationalUnit, 0, bXName, pos, KSOid.organizationalUnit.length) == 0) {
			pos += KSOid.organizationalUnit.length;
			ou[ouCount] = dRdnVal(bXName, pos);
			pos = pos + 2 + ou[ouCount].length;
			ouCount++;
			// The count is checked after storing, so a tenth OU makes the parse fail.
			if (ouCount >= OUMAX) {
				throw new KSException("ou count is larger than " + OUMAX);
			}
		} else if (der.byteCompare(KSOid.commonName, 0, bXName, pos, KSOid.commonName.length) == 0) {
			pos += KSOid.commonName.length;
			cn = dRdnVal(bXName, pos);
			pos = pos + 2 + cn.length;
		} else {
			return totLen;
		}

		return pos - inOff;
	}

	public byte[] dRdnVal(byte bXName[], int pos) throws KSException {
		byte type = bXName[pos++];
		if (type != KSDer.DERTYPE_PRINTABLESTRING && type != KSDer.DERTYPE_UTF8STRING) {
			throw new KSException("Invalid RDN tag");
		}
		// The length is read as a single byte, so only lengths up to 127 fit.
		int Len = bXName[pos++];
		byte out[] = new byte[Len];
		System.arraycopy(bXName, pos, out, 0, Len);
		return out;
	}

	public void setNameLen(int len) {
		nameLen = len;
	}

	public int getNameLen() {
		return nameLen;
	}

	public byte[] getDn() {
		return dn;
	}

	public byte[] getCn() {
		return cn;
	}

	public byte[][] getOu() {
		return ou;
	}

	public byte[] getO() {
		return o;
	}

	public byte[] getC() {
		return c;
	}

	public void encodeDn() throws KSException {
		StringBuffer eDn = new StringBuffer();

		eDn.append("cn=");
		eDn.append(toStr(cn));
		eDn.append(',');

		for (int i = 0; i < ouCount; i++) {
			eDn.append("ou=");
			eDn.append(toStr(ou[i]));
			eDn.append(',');
		}
		eDn.append("o=");
		eDn.append(toStr(o));
		eDn.append(',');
		eDn.append("c=");
		eDn.append(toStr(c));
		dn = eDn.toString().getBytes();
	}

	// 값이 없으면 null을 리턴하여 "null"로 기록되게 함
	private static String toStr(byte[] val) {
		return val == null ? null : new String(val);
	}
}
