package com.dalleria.ks2;

import java.io.File;
import java.io.Serializable;

/**
 * Utility methods over the NPKI folder layout <dir>/NPKI/<CA name>/USER/<cert folder>/, where each
 * cert folder holds signCert.der and signPri.key.
 */
public class KSNpki implements Serializable {
	final static String SEP = System.getProperty("file.separator");

	/**
	 * ASN.1 String to byte 변환 시의 encoding set 값을 설정한다.
	 * 이 값은 static 변수이므로 한번 설정하면 유지된다.
	 * 값을 설정하지 않을 경우, 기본값으로 utf-8를 사용한다.
	 * @param encode 인코딩 설정값
	 */
	public static void setEncode(String encode) {
		mEncode = encode;
	}

	/**
	 * 설정되어 있는 ASN.1 String to byte 변환 시의 encoding set값을 리턴한다.
	 * @return encode set값. default = utf-8
	 */
	public static String getEncode() {
		return mEncode;
	}

	/**
	 * default encoding 값.
	 */
	public static String mEncode = "utf-8";

	/**
	 * getCaname Return Signed CA name
	 * 
	 * @return Signed CA name [yessign, SignKorea, KICA, TradeSign, NCASign,
	 *         CrossCert]
	 * @param dn
	 *            certificate subject DN
	 * @exception KSException
	 */
	public static String getCaname(String dn)
		throws KSException
	{
		String caname = null;

		// The first name found wins, in this order. A name at index 0 of dn is not counted, since
		// the test is > 0.
		if (dn.indexOf("yessign")>0) {
			caname = "yessign";
		} else
		if (dn.indexOf("SignKorea")>0) {
			caname = "SignKorea";
		} else
		if (dn.indexOf("KICA")>0) {
			caname = "KICA";
		} else
		if (dn.indexOf("NCASign")>0) {
			caname = "NCASign";
		} else
		if (dn.indexOf("TradeSign")>0) {
			caname = "TradeSign";
		} else
		if (dn.indexOf("CrossCert")>0) {
			caname = "CrossCert";
		} else {
			// Reached when dn contains none of the six names, so saveCert stops before it creates
			// any folder.
			throw new KSException("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u02b4\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\u0534\u03f4\ufffd");
		}
		
		return caname;
	}

	/**
	 * Return Certificate Information of the yessign, SignKorea and KICA
	 * user directories under dir/NPKI
	 * 
	 * @param dir
	 *            : NPKI parent path
	 * @return one line per certificate [cn;policy;o;notAfter]
	 */
	public static String getCertInfosRoot(String dir)
		throws KSException
	{
		// Only the yessign, SignKorea and KICA folders are scanned, in that order. Returns "" when
		// none of them holds a certificate.
		if (dir == null)
			return null;

		StringBuffer sb = new StringBuffer();

		String npki = dir + SEP + "NPKI";

		// YessignCA
		String caDir = npki + SEP + "yessign" + SEP + "USER";
		// A missing CA folder yields "" rather than null, so it adds nothing.
		String userCerts = getCertInfosDir(caDir);
		if (userCerts != null)
			sb.append(userCerts);

		// SignKoreaCA
		caDir = npki + SEP + "SignKorea" + SEP + "USER";
		userCerts = getCertInfosDir(caDir);
		if (userCerts != null)
			sb.append(userCerts);

		// KICACA
		caDir = npki + SEP + "KICA" + SEP + "USER";
		userCerts = getCertInfosDir(caDir);
		if (userCerts != null)
			sb.append(userCerts);


		return sb.toString();
	}

	/**
	 * Return Certificate Information of every subdirectory of dir
	 * that contains signCert.der
	 * @param dir
	 * 		user certificate directory
	 * @return one line per certificate [cn;policy;o;notAfter]
	 * @throws KSException
	 */
	public static String getCertInfosDir(String dir)
		throws KSException
	{
		StringBuffer certinfos = new StringBuffer();
		
		File cFile	= new File(dir);
		String clist[]	= cFile.list();

		// list() returns null when dir is not a directory or cannot be read. That case gives "",
		// not an exception.
		if (clist == null) {
			return "";
		}
		int dirCount = clist.length;

		// Lines come out in File.list order, which the platform does not fix.
		for (int i=0; i < dirCount; i++)
		{
			File tempFile = new File(dir+SEP+clist[i]);

			if (tempFile.isDirectory())
			{
				String path = dir+SEP+clist[i]+SEP+USERCERT;
				File certFile = new File(path);
				if (certFile.exists()) {
					byte[] cert = KSUtil.readFile(path);
					String temp = getCertInfo(cert);

					if (temp != null)
					{
						certinfos.append(temp);
						certinfos.append('\n');
					}
				}
			}
		}
		return certinfos.toString();
	}

	/**
	 * Return CA, Root Certificate Chain
	 * 
	 * @param cert_name
	 *            :
	 * @return 인증서와 CA 인증서 경로
	 */
	public static String[] getChainCertInfo(String cert_name)
		throws KSException
	{
		return getChainCertInfo(cert_name, "certstore/");
	}

	/**
	 * Return CA, Root Certificate Chain
	 * 
	 * @param cert_name
	 *            :
	 * @param certstore_path
	 *            : X.509 Certificate Store
	 * @return 인증서와 CA 인증서 경로
	 */
	public static String[] getChainCertInfo(String cert_name,
			String certstore_path)
		throws KSException
	{
		// ret[0] is the given certificate, ret[1] is the CA certificate path and ret[2] is the
		// root certificate path.
		String ret[] = new String[3];
		ret[0] = cert_name;

		int flag = 0;
		String sub_cn = "";
		String cn = "";
		String dir = "";
		String buf = "";

		byte[] cert = KSUtil.readFile(cert_name);
		KSX509Util x509 = new KSX509Util(cert);
		cn = x509.getIssuerDn();

		// Pass 1 searches <store>ca and pass 2 searches <store>root. Each pass looks for the
		// certificate whose subject DN equals the issuer DN found so far.
		for (int k = 1; k < 3; k++) {
			if (k == 1) {
				buf = "ca";
			} else {
				buf = "root";
			}
			// The store path is joined to "ca" and "root" with no separator, so it must end with
			// one, as "certstore/" does.
			dir = certstore_path;

			File cFile = new File(dir + buf);
			String clist[] = cFile.list();
			if (clist == null || clist.length == 0) {
				throw new KSException("(ca or root) cert not found");
			}

			for (int i = 0; i < clist.length; i++) {
				File certFile = new File(dir + buf + "/" + clist[i]);
				String certlist[] = certFile.list();
				if (!certFile.isDirectory()) continue;
				
				for (int j = 0; j < certlist.length; j++) {
					File cert2File = new File(dir + buf + "/" + clist[i] + "/"
							+ certlist[j]);
					if (!cert2File.isFile()) continue;
					/*
					 * SubjectDN 과 IssuerDN 이 일치할 경우 체인 처리 완료
					 * 
					 * !! Root CA 인증서에는 IssuerDN 과 SubjectDN 이 항상 일치함을 이용
					 */
					cert = KSUtil.readFile(dir + buf + "/" + clist[i] + "/"
							+ certlist[j]);
					x509 = new KSX509Util(cert);
					sub_cn = x509.getSubjectDn();
					if (sub_cn.compareTo(cn) == 0) {
						// Moves up one link: the next pass looks for the issuer of the certificate
						// just matched.
						cn = x509.getIssuerDn();
						ret[k] = dir + buf + "/" + clist[i] + "/" + certlist[j];
						if (k == 2)
							flag = 1;
						// Ends the outer loop too, so each pass keeps only its first match.
						i = clist.length;
						break;
					}
				}
			}
		}
		// Set only when a root certificate matched in pass 2. A chain without a root always fails
		// here.
		if (flag != 1) {
			throw new KSException("correct (ca or root) cert not found");
		}

		return ret;
	}

	/**
	 * Return Certificate Information of every CA USER directory under dir/NPKI
	 * @param dir
	 * 		root directory : NPKI parent path
	 * @return one line per certificate [certFilePath;cn;policy;o;notAfter]
	 * @throws KSException
	 */
	public static String getCertInfosDirWithPath(String dir) throws KSException {
		// Scans every CA folder under NPKI, not only the three known names. Each line is prefixed
		// with the signCert.der path.
		String npki = dir + SEP +"NPKI";

		String result = "";

		File npkifile = new File(npki);

		String[] npkiinfos = npkifile.list();

		// No NPKI folder gives "".
		if (!npkifile.exists()) {
			return result;
		}

		String certinfofol[];
		String certtemp;
		String caDir;

		for (int i=0; i<npkiinfos.length; i++) {
			File caFolder = new File(npki + SEP + npkiinfos[i]);
			if (!caFolder.isDirectory()) {
				continue;
			}

			caDir = npki + SEP + npkiinfos[i] + SEP +"USER";

			File userFolder = new File(caDir);
			if (userFolder.isDirectory()) {
				certinfofol = userFolder.list();
				for (int j=0; j<certinfofol.length; j++) {
					certtemp = caDir + SEP + certinfofol[j];
					File certFolder = new File(certtemp);
					if (!certFolder.isDirectory()) {
						continue;
					}

					String certfile = certtemp +SEP+USERCERT;
					byte[] certbytes	= KSUtil.readFile(certfile);

					if (certbytes != null)
					{
						StringBuffer sb = new StringBuffer();
						String temp = getCertInfo(certbytes);
						if (temp != null) {
							sb.append(certfile);
							sb.append(';');
							sb.append(temp);
							sb.append('\n');
							result += sb.toString();
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 인증서의 주요 정보를 하나의 문자열로 만든다.
	 *
	 * @param cert 인증서 byte 내용.
	 * @return cert CN + ";" + Policy + ";" + oName + ";" + NotAfter 의 구조로 만들어진 String 리턴.
	 * @exception KSException
	 */
	public static String getCertInfo(byte[] cert) throws KSException {
		// A null cert gives "", and every non-null cert gives one line such as
		// "cn;policy;o;notAfter".
		String result = "";
		if(cert != null)
		{
			KSX509Util x509 = new KSX509Util(cert);

			String cn = new String(x509.getSubjectCn());
			String  o = new String(x509.getSubjectOrg());
			String to = new String(x509.getNotAfter(1));
			String policy = new String(x509.getPolicy());

			result = cn + ";" + policy + ";" + o + ";" + to;
		}
		return result;
	}

	/**
	* 인증서 byte[]와 key를 로컬 디스크 dirTo경로의 NPKI 디렉토리에 저장한다. 이때 subject DN을 디렉토리 명으로 사용한다. 만약 이미 해당 디렉토리가 존재하면
	* "false"를 리턴한다.
	*/
	public static String saveCert(byte[] cert, byte[] pKey, String dirTo) throws KSException {
		KSX509Util x509 = new KSX509Util(cert);
		// The subject DN in the current encoding becomes the certificate's folder name.
		String dnDir = x509.getSubjectDn(KSNpki.getEncode());

		// NPKI폴더 생성
		String userDir = dirTo + KSNpki.SEP + "NPKI" + KSNpki.SEP + getCaname(dnDir) + KSNpki.SEP + "USER";
		File dir = new File(userDir);
		// Creates any missing parents of USER. A result of false is ignored; an existing folder is
		// fine.
		dir.mkdirs();
		String certDir = userDir + KSNpki.SEP + dnDir;

		File cdir = new File(certDir);
		// Fails when the certificate folder already exists or cannot be created. Nothing is
		// written then.
		if (cdir.mkdir() == false)
			return "false";

		KSUtil.saveFile(certDir + KSNpki.SEP + KSNpki.USERCERT, cert);
		KSUtil.saveFile(certDir + KSNpki.SEP + KSNpki.USERKEY, pKey);
		// On success returns the USER folder, not the certificate folder.
		return userDir;
	}

	/**
	 * Copies signCert.der and signPri.key from dirFrom into dirTo's NPKI tree.
	 */
	public static String saveCert(String dirFrom, String dirTo) throws KSException {
		if(dirFrom == null)
			return null;
		byte[] cert = KSUtil.readFile(dirFrom + SEP + USERCERT);
		byte[] pKey = KSUtil.readFile(dirFrom + SEP + USERKEY);

		return saveCert(cert, pKey, dirTo);
	}

	public static final String USERCERT = "signCert.der";
	public static final String USERKEY = "signPri.key";
}
