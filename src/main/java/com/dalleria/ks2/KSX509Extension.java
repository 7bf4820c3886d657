/*
 * Decodes the Extensions SEQUENCE of a certificate, starting at the offset just past the [3] tag,
 * and keeps the values of recognised extensions. The constructor parses at once and stores the
 * consumed size in ret for KSX509.dOptional. dExtensions loops over the sequence, calling
 * dExtension for each element. dExtension matches the extension OID at the current position
 * against the KSOid constants, skips an optional critical BOOLEAN, and keeps the OCTET STRING
 * contents. Unrecognised extensions are stepped over.
 */
package com.dalleria.ks2;

import java.io.Serializable;

public class KSX509Extension implements Serializable{
	/**
	 * Bytes consumed by dExtensions, header included; the certificate parser adds it to its
	 * position.
	 */
	int ret;
	public KSDer der = new KSDer();
	KSCertificatePolicies certificatePolicies = null;	
	public byte[] authorityKeyIdentifier = null;	
	public byte[] subjectKeyIdentifier = null;	
	public byte[] keyUsage = null;	
	public byte[] subjectAltName = null;	
	public byte[] issuerAltName = null;	
	public byte[] crlDistributionPoint = null;
	public byte[] authorityInfoAccess = null;
	public byte[] basicConstraints = null;

	/**
	 * Critical flags are recorded only for these three extensions; for the others the BOOLEAN is
	 * read and discarded.
	 */
	boolean keyUsageCritical = false;
	boolean certificatePoliciesCritical = false;
	boolean basicConstraintsCritical  = false;

	public KSX509Extension(byte[] cert, int inOff)throws KSException{
		ret = dExtensions(cert, inOff);
	}
	
	public int dExtensions(byte[] cert, int inOff) throws KSException{
		int pos = inOff;
		KSDerType dt = null;
		dt = der.dSEQUENCE(cert, pos);
		// dt keeps the outer SEQUENCE header for the rest of the loop, so totLen + dt.ret is the
		// size of the whole block.
		int totLen = dt.len;
		pos += dt.ret;
		
		while(true)
		{
			// The body runs before the end test, so at least one extension is parsed even when the
			// sequence is empty.
			pos += dExtension(cert, pos);
			if (pos<0){
				throw new KSException("Invalid parse");
			}
			// The loop ends once the consumed bytes reach the header plus contents; with a 2-byte
			// header and 60 content bytes that is 62.
			if (   (pos - inOff) >= (totLen + dt.ret)){
				break;
			}
		}
		return (pos - inOff);
	}
	
	public int dExtension( byte[] cert, int inOff) throws KSException{
		int pos = inOff;		
		KSDerType dt = null;		
		dt = der.dSEQUENCE(cert, pos);
		pos += dt.ret;
		
		// pos now points just past the extension's SEQUENCE header, where the extension OID
		// begins.
		if (der.byteCompare(KSOid.authorityKeyIdentifier,0, cert, pos, KSOid.authorityKeyIdentifier.length) == 0){
			pos += KSOid.authorityKeyIdentifier.length;
			dt = der.dOCTETSTRING(cert, pos);
			pos += dt.ret;
			authorityKeyIdentifier = new byte[dt.dest.length];
			System.arraycopy(dt.dest, 0, authorityKeyIdentifier, 0, dt.dest.length);			
		}		
		else if (der.byteCompare(KSOid.subjectKeyIdentifier,0, cert, pos, KSOid.subjectKeyIdentifier.length) == 0){
			pos += KSOid.subjectKeyIdentifier.length;
			dt = der.dOCTETSTRING(cert, pos);
			pos += dt.ret;
			subjectKeyIdentifier = new byte[dt.dest.length];
			System.arraycopy(dt.dest, 0, subjectKeyIdentifier, 0, dt.dest.length);			
		}		
		else if (der.byteCompare(KSOid.keyUsage,0, cert, pos, KSOid.keyUsage.length) == 0){
			pos += KSOid.keyUsage.length;
			// A critical flag is detected by the BOOLEAN tag byte right after the OID; when it is
			// absent the OCTET STRING follows directly.
			if ( cert[pos] == KSDer.DERTYPE_BOOLEAN){
				dt = der.dBOOLEAN(cert, pos);
				keyUsageCritical = dt.bool;
				pos += dt.ret;
			}
			dt = der.dOCTETSTRING(cert, pos);
			pos += dt.ret;
			keyUsage = new byte[dt.dest.length];
			System.arraycopy(dt.dest, 0, keyUsage, 0, dt.dest.length);			
		}		

		else if (der.byteCompare(KSOid.certificatePolicies,0, cert, pos, KSOid.certificatePolicies.length) == 0){
			pos += KSOid.certificatePolicies.length;
			if ( cert[pos] == KSDer.DERTYPE_BOOLEAN){
				dt = der.dBOOLEAN(cert, pos);
				certificatePoliciesCritical = dt.bool;
				pos += dt.ret;
			}
			dt = der.dOCTETSTRING(cert, pos);
			pos += dt.ret;
			// Certificate policies are decoded from the OCTET STRING contents rather than stored
			// as raw bytes.
			certificatePolicies = new KSCertificatePolicies(dt.dest);
		}		

		else if (der.byteCompare(KSOid.subjectAltName,0, cert, pos, KSOid.subjectAltName.length) == 0){
			pos += KSOid.subjectAltName.length;
			if ( cert[pos] == KSDer.DERTYPE_BOOLEAN){
				dt = der.dBOOLEAN(cert, pos);
				pos += dt.ret;
			}
			dt = der.dOCTETSTRING(cert, pos);
			pos += dt.ret;
			subjectAltName = new byte[dt.dest.length];
			System.arraycopy(dt.dest, 0, subjectAltName, 0, dt.dest.length);			
		}		

		else if (der.byteCompare(KSOid.issuerAltName,0, cert, pos, KSOid.issuerAltName.length) == 0){
			pos += KSOid.issuerAltName.length;
			if ( cert[pos] == KSDer.DERTYPE_BOOLEAN){
				dt = der.dBOOLEAN(cert, pos);
				pos += dt.ret;
			}
			dt = der.dOCTETSTRING(cert, pos);
			pos += dt.ret;
			issuerAltName = new byte[dt.dest.length];
			System.arraycopy(dt.dest, 0, issuerAltName, 0, dt.dest.length);			
		}		

		else if (der.byteCompare(KSOid.crlDistributionPoint,0, cert, pos, KSOid.crlDistributionPoint.length) == 0){
			pos += KSOid.crlDistributionPoint.length;
			if ( cert[pos] == KSDer.DERTYPE_BOOLEAN){
				dt = der.dBOOLEAN(cert, pos);
				pos += dt.ret;
			}
			dt = der.dOCTETSTRING(cert, pos);
			pos += dt.ret;
			crlDistributionPoint = new byte[dt.dest.length];
			System.arraycopy(dt.dest, 0, crlDistributionPoint, 0, dt.dest.length);			
		}		

		else if (der.byteCompare(KSOid.authorityInfoAccess,0, cert, pos, KSOid.authorityInfoAccess.length) == 0){
			pos += KSOid.authorityInfoAccess.length;
			if ( cert[pos] == KSDer.DERTYPE_BOOLEAN){
				dt = der.dBOOLEAN(cert, pos);
				pos += dt.ret;
			}
			dt = der.dOCTETSTRING(cert, pos);
			pos += dt.ret;
			authorityInfoAccess = new byte[dt.dest.length];
			System.arraycopy(dt.dest, 0, authorityInfoAccess, 0, dt.dest.length);			
		}
		else{
			// Here dt is still the extension's SEQUENCE header, so adding dt.len moves pos past
			// the whole unrecognised extension.
			pos += dt.len;
		}
		return (pos - inOff);		
	}
}
