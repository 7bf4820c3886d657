/*
 * Validates a certificate chain given as file paths, ordered so that each entry is followed by its
 * issuer. All files are parsed first, then three passes run in a fixed order: expiry of every
 * certificate, then issuer and subject name matching for each adjacent pair, then signature
 * verification for each pair. The first failed check throws a KSException that names its stage.
 */
package com.dalleria.ks2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class KSPvd {
	/**
	 * certpath[0] is checked against certpath[1], and so on; the last entry serves only as an
	 * issuer. An empty or one-element array passes both pair passes.
	 */
	public void checkCertValidation(String[] certpath) throws KSException, IOException, ParseException, UnknownHostException, FileNotFoundException, UnsupportedEncodingException {
		//임시 저장 버퍼 생성 리스트 생성 
		//각각의 cert 에 대해 처리를 위해 임시로 담기위한 버퍼 
		ArrayList certs = new ArrayList();
		
		for(int i=0; i<certpath.length;i++){
			byte[] certBytes = KSUtil.readFile(certpath[i]);
			KSX509Util temp509 = new KSX509Util(certBytes);
			certs.add(i,temp509);
		}
		//확인하고자 하는 인증서의 체인 길이만큼 체인을 돌면서 
		for(int i=0; i<certs.size(); i++){
			long result = -1; 
			
			//format 미리 설정
			SimpleDateFormat dateF = new SimpleDateFormat("yyyy.MMMMM.dd GGG hh:mm aaa", java.util.Locale.KOREA);
			KSX509Util subject = (KSX509Util)certs.get(i);
			//사용기한 적절한지 확인
			Date dday = dateF.parse(subject.getNotAfter(2));
			long dmili = dday.getTime();
			result = dmili - System.currentTimeMillis();
			
			if( result < 0 ){
				throw new KSException("KSPvd retured CERTDATE_VALIDATION_FAILED_EXPIRED");
			}
		}
		for(int i=0; i<certs.size()-1; i++){
			KSX509Util subject = (KSX509Util)certs.get(i);
			KSX509Util issuer = (KSX509Util)certs.get(i+1);
			// Both names go through String.getBytes() with the platform default charset, so equal
			// strings always compare equal here.
			boolean compresult = bytesCmp(subject.getIssuerDn().getBytes(),issuer.getSubjectDn().getBytes());
			
			if( !compresult ){
				throw new KSException("KSPvd retured CERTCHAIN_VALIDATION_FAILED_DN");
			}
		}
		for(int i=0; i<certs.size()-1; i++){
			KSX509Util subject = (KSX509Util)certs.get(i);
			KSX509Util issuer = (KSX509Util)certs.get(i+1);
			boolean compresult = checkCertChain(subject, issuer);
	
			if( !compresult ){
				throw new KSException("KSPvd retured CERTCHAIN_VALIDATION_FAILED_SIGN");
			}
		}
	}
	/**
	 * Verifies one link by passing the subject's to-be-signed bytes and signature value, with the
	 * issuer, to KSPkcs1Util.verifySign and returning its result; null arguments or parts throw
	 * instead of returning false.
	 */
	private boolean checkCertChain(KSX509Util subject, KSX509Util issuer) throws NullPointerException, KSException{
		if(subject == null || issuer == null){
			throw new NullPointerException("checkCertChain retured . A value of subject or issuer is null.");
		}
		
		byte[] signplain = subject.getTbsCertficate();
		
		if(signplain ==null){
			throw new KSException("getTbsCertficate() returned signplain is null");
		}
		
		
		byte[] signvalue = subject.getSignatureValue();
		
		if(signvalue == null){
			throw new KSException("getSignatureValue() returned signplain is null");
		}
		boolean result = KSPkcs1Util.verifySign(issuer, signplain, signvalue);
		return result;
	}
	/**
	 * True only for equal lengths and equal bytes at every index; two empty arrays are equal.
	 */
	private static boolean bytesCmp(byte[] src, byte[] dest){
		int srcLen = src.length; int destLen = dest.length;

		if ( srcLen != destLen ) return( false );
		for(int i=0; i<srcLen; i++){
		if( src[i] != dest[i] ) return( false );
		}
		return( true );
	}
}
