/*
 * Turns the certificate fields inherited from KSX509 into display text: distinguished names,
 * validity dates, serial number, subject public key and policy labels. It also hands back the raw
 * DER pieces and the signature bytes. The encode field picks the charset for cn and ou in the
 * overloads that take no charset, while overloads with an explicit charset ignore it. DN and OU
 * text is built by getDn and getOu from a KSX501Name, and every date getter routes through
 * getDateBefore or getDateAfter to getInnerDate.
 */
package com.dalleria.ks2;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class KSX509Util extends KSX509 implements Serializable {
    /**
     * Charset name read by getIssuerDn(), getSubjectDn(), getSubjectCn() and getSubjectOu(); a
     * name the JVM does not support surfaces as a KSException from those calls, not when it is
     * set.
     */
    public String encode = "utf-8";

    public KSX509Util() {
        super();
    }

    /**
     * The bytes go to the KSX509 constructor, and the getters below read only inherited fields
     * such as issuer, subject, notBefore and notAfter.
     */
    public KSX509Util(byte[] cert) throws KSException {
        super(cert);
    }

    public void setEncode(String e) {
        encode = e;
    }

    public String getEncode() {
        return encode;
    }

    public String getVersion() {
        return "V" + version;
    }

    public String getSerialNumberHex() {
        return KSHex.encodeLowerSpace(serialNumberByte);
    }

    public String getSerialNumberInt() {
        return serialNumber + "";
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public String getIssuerDn() throws KSException {
        return getDn(issuer, encode, ",");
    }

    public String getIssuerDn(String encode) throws KSException {
        return getDn(issuer, encode, ",");
    }

    public String getIssuerDn(String encode, String sep) throws KSException {
        return getDn(issuer, encode, sep);
    }

    /**
     * Emits cn, then the ou entries from the last index down to zero, then o and c, with every
     * part but c followed by sep. Only cn and ou are decoded with encode, while o and c use the
     * platform default charset. For example cn a, ou {x, y}, o p, c q and sep "," give
     * cn=a,ou=y,ou=x,o=p,c=q. An unsupported charset name becomes a KSException that names it.
     */
    public String getDn(KSX501Name name, String encode, String sep) throws KSException {
        StringBuffer s = new StringBuffer();
        String tmp = null;

        try {
            tmp = "cn=" + new String(name.cn, encode) + sep;
            s.append(tmp);

            for (int i = name.ouCount - 1; i >= 0; i--) {
                tmp = "ou=" + new String(name.ou[i], encode) + sep;
                s.append(tmp);
            }

            tmp = "o=" + new String(name.o) + sep;
            s.append(tmp);

            tmp = "c=" + new String(name.c);
            s.append(tmp);
        } catch (UnsupportedEncodingException e) {
            throw new KSException("UnsupportedEncodingException is caught : encode = " + encode);
        }

        return s.toString();
    }

    public String getNotBefore() throws KSException {
        return getDateBefore(0);
    }

    public String getNotBefore(int type) throws KSException {
        return getDateBefore(type);
    }

    public String getNotAfter() throws KSException {
        return getDateAfter(0);
    }

    public String getNotAfter(int type) throws KSException {
        return getDateAfter(type);
    }

    /**
     * Type 0 returns the stored notAfter text as is, 1 a year.month.day form, and 2 a long
     * Korean-locale form with era and am/pm marker; any other type yields an empty string.
     */
    public String getDateAfter(int type) throws KSException {
        String result = "";
        if (type == 0) {
            result = new String(notAfter);
        } else if (type == 1) {
            result = getInnerDate(new String(notAfter), "yyyy.MM.dd");
        } else if (type == 2) {
            result = getInnerDate(new String(notAfter), "yyyy.MMMMM.dd GGG hh:mm aaa");
        }
        return result;
    }


    /**
     * Same choice of forms as getDateAfter, applied to notBefore.
     */
    public String getDateBefore(int type) throws KSException {
        String result = "";
        if (type == 0) {
            result = new String(notBefore);
        } else if (type == 1) {
            result = getInnerDate(new String(notBefore), "yyyy.MM.dd");
        } else if (type == 2) {
            result = getInnerDate(new String(notBefore), "yyyy.MMMMM.dd GGG hh:mm aaa");
        }
        return result;
    }

    /**
     * Expects UTCTime text: a two-digit year, then month, day, hour, minute and second, then a
     * one-character suffix. The suffix is dropped and "20" is put in front, so a 13-character
     * value becomes the 14 digits of yyyyMMddHHmmss and the year always lands in the 2000s. Text
     * that does not parse that way becomes a KSException, but an empty string throws
     * StringIndexOutOfBoundsException from substring instead.
     */
    public String getInnerDate(String stime, String printformat) throws KSException {
        String result;
        try {
            String temp;
            Calendar calendar = Calendar.getInstance(Locale.KOREA);
            int k = stime.length();
            temp = "20" + stime.substring(0, k - 1);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date;
            // The digits are read in the JVM default time zone before the fixed offset below is
            // added.
            date = dateFormat.parse(temp);
            calendar.setTime(date);
            long addmilisec = 32400000L; // GMT + 9 hours

            long result1 = date.getTime() + addmilisec;
            date.setTime(result1);

            // 출력형식 작성
            dateFormat = new SimpleDateFormat(printformat, Locale.KOREA);
            result = dateFormat.format(date);

            return result;
        } catch (ParseException e) {
            throw new KSException("getInnerDate parsing error");
        }

    }
    /**
     * Formats the current instant in UTC in the same yyMMddHHmmssZ shape that notAfter has, then
     * returns whatever KSUtil.diffTime computes from the two byte forms.
     */
    public int getRemain() {
        String curTime = null;

        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        curTime = utc.format(new Date()); // now, as UTCTime text like notAfter
        return KSUtil.diffTime(curTime.getBytes(), notAfter);
    }

    public String getSubjectCn() throws KSException {
        return getCn(subject, encode);
    }

    public String getSubjectCn(String encode) throws KSException {
        return getCn(subject, encode);
    }

    /**
     * Decodes cn alone, without the cn= prefix that getDn adds.
     */
    public String getCn(KSX501Name name, String encode) throws KSException {
        try {
            return new String(name.cn, encode);
        } catch (UnsupportedEncodingException e) {
            throw new KSException("UnsupportedEncodingException is caught : encode = " + encode);
        }
    }

    /**
     * Uses the encode field with a "," separator, and only this overload trims the result; the
     * overloads taking a charset keep the separator after the last entry.
     */
    public String getSubjectOu() throws KSException {
        String temp = getOu(subject, encode, ",");
        if (temp.length() == 0)
            return temp;

        // strip the trailing separator
        return temp.substring(0, temp.length() - 1);
    }

    public String getSubjectOu(String encode) throws KSException {
        return getOu(subject, encode, ",");
    }

    public String getSubjectOu(String encode, String sep) throws KSException {
        return getOu(subject, encode, sep);
    }

    /**
     * Lists ou entries from the highest index down, each followed by sep. Two entries x, y with
     * sep "," give ou=y,ou=x, and zero entries give an empty string.
     */
    public String getOu(KSX501Name name, String encode, String sep) throws KSException {
        StringBuffer s = new StringBuffer();
        String tmp = null;

        try {
            for (int i = name.ouCount - 1; i >= 0; i--) {
                tmp = "ou=" + new String(name.ou[i], encode) + sep;
                s.append(tmp);
            }
        } catch (UnsupportedEncodingException e) {
            throw new KSException("UnsupportedEncodingException is caught : encode = " + encode);
        }

        return s.toString();
    }

    public String getSubjectDn() throws KSException {
        return getDn(subject, encode, ",");
    }

    public String getSubjectDn(String encode) throws KSException {
        return getDn(subject, encode, ",");
    }

    public String getSubjectDn(String encode, String sep) throws KSException {
        return getDn(subject, encode, sep);
    }

    /**
     * Hex text from KSHex of the stored key bytes; getSubjectPublicKeyDer returns that same array
     * itself, not a copy.
     */
    public String getSubjectPublicKey() {
        return KSHex.encodeLowerSpace(subjectPublicKey);
    }

    public byte[] getSubjectPublicKeyDer() {
        return subjectPublicKey;
    }

    /**
     * Builds a new KSPkcs1PublicKey from the stored key bytes on every call.
     */
    public KSPkcs1PublicKey getPkcs1PublicKey() throws KSException {
        KSPkcs1PublicKey pubKey = new KSPkcs1PublicKey(subjectPublicKey);

        return pubKey;
    }

    public String getPolicyCode() {
        return KSHex.encodeLowerSpace(extension.certificatePolicies.policyIdentifier);
    }

    /**
     * Compares the stored policy identifier with each known OID in turn using KSDer.byteCompare.
     * It returns the fixed label of the first OID that compares equal (result 0), and a default
     * label when none matches. Several OIDs map to identical label text.
     */
    public String getPolicy() throws KSException {
        KSDer der = new KSDer();
        byte[] src = extension.certificatePolicies.policyIdentifier;

        if (der.byteCompare(src, KSOid.PolicyYessignPersonal) == 0)
            return new String("\ufffd\ufffd\ubc33\ufffd\ufffd");
        else if (der.byteCompare(src, KSOid.PolicyYessignBankInsur) == 0)
            return new String("\ufffd\ufffd\ufffd\u0c33\ufffd\ufffd");
        else if (der.byteCompare(src, KSOid.PolicyYessignLimitedUsage) == 0)
            return new String("\ufffd\ubd75\ufffd\ufffd\ufffd\u047f\ufffd");
        else if (der.byteCompare(src, KSOid.PolicyYessignCreditCard) == 0)
            return new String("\ufffd\u017f\ufffd\u012b\ufffd\ufffd");
        else if (der.byteCompare(src, KSOid.PolicySignkoreaSpecialPerson) == 0)
            return new String("\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd");
        else if (der.byteCompare(src, KSOid.PolicySignkoreaPubPerson) == 0)
            return new String("\ufffd\ufffd\ubc33\ufffd\ufffd");
        else if (der.byteCompare(src, KSOid.PolicySignkoreaPubBiz) == 0)
            return new String("\ufffd\ufffd\ufffd\ufffd\ufffd");
        else if (der.byteCompare(src, KSOid.PolicySignkoreaBankInsur) == 0)
            return new String("\ufffd\ufffd\ufffd\ufffd/\ufffd\ufffd\ufffd\ufffd\ufffd");
        else if (der.byteCompare(src, KSOid.PolicySignkoreaCreditCard) == 0)
            return new String("\ufffd\u017f\ufffd\u012b\ufffd\ufffd");
        else if (der.byteCompare(src, KSOid.PolicySignkoreaSilverPerson) == 0)
            return new String("\ufffd\u01f9\ufffd \ufffd\ufffd\ufffd\ufffd");
        else if (der.byteCompare(src, KSOid.PolicySigngatePubBiz) == 0)
            return new String("\ufffd\ufffd\ufffd\ufffd\ufffd");
        else if (der.byteCompare(src, KSOid.PolicySigngatePubPerson) == 0)
            return new String("\ufffd\ufffd\ubc33\ufffd\ufffd");
        else if (der.byteCompare(src, KSOid.PolicySigngateBankPerson) == 0)
            return new String("\ufffd\ufffd\ufffd\u0c33\ufffd\ufffd");
        else if (der.byteCompare(src, KSOid.PolicySigngateBankLow) == 0)
            return new String("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        else if (der.byteCompare(src, KSOid.PolicySigngateCreditCard) == 0)
            return new String("\ufffd\u017f\ufffd\u012b\ufffd\ufffd");
        else
        	return new String("\ufffd\u03f9\ufffd\ufffd\ufffd\ufffd\ufffd");
    }

    public String getIssuerOrg() {
        return getOrg(issuer);
    }

    public String getSubjectOrg() {
        return getOrg(subject);
    }

    /**
     * Decodes with the platform default charset, unlike getCn, which takes a charset name.
     */
    public String getOrg(KSX501Name name) {
        return new String(name.o);
    }

    /**
     * These getters return the stored arrays themselves, so a caller that writes into one changes
     * this object's data.
     */
    public byte[] getIssuerDer() {
        return issuerDer;
    }

    public byte[] getSubjectDer() {
        return subjectDer;
    }

    public byte[] getSerialNumberDer() {
        return serialNumberDer;
    }

    public byte[] getSubjectAltName() {
        return extension.subjectAltName;
    }

    /**
     * Copies the final 20 bytes of subjectAltName. The array must hold at least 20 bytes, or
     * System.arraycopy throws an index exception, and a null value throws NullPointerException.
     */
    public byte[] getVidMsg() {
        byte[] temp = getSubjectAltName();
        byte[] vid = new byte[20];
        System.arraycopy(temp, temp.length - 20, vid, 0, 20);
        return vid;
    }

    public byte[] getTbsCertficate() {
        return tbsCert;
    }

    public byte[] getSignatureValue() {
        return signatureValue;
    }
}
