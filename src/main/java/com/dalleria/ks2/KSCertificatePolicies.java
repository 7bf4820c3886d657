/*
 * Decodes a DER certificate-policies value: an outer SEQUENCE of policy entries, each a SEQUENCE
 * holding a policy OID and an optional SEQUENCE of qualifiers. Each d* method takes the buffer and
 * a start offset and returns the bytes it consumed, so the caller advances its own position. The
 * OIDs and CPS URI are copied into fields, and a later entry overwrites an earlier one.
 */
package com.dalleria.ks2;

public class KSCertificatePolicies {
	public KSDer der = new KSDer();;
	
	/**
	 * Total bytes consumed by the constructor's parse, which starts at offset 0.
	 */
	int ret;
	
	byte[] policyIdentifier = null;
	byte[] policyQualifierId = null; 
	byte[] cPSuri = null; 
	
	public KSCertificatePolicies(byte[] buf) throws KSException {
		ret = dCertificatePolicies(buf, 0);
	}
	
    public int dCertificatePolicies(byte[] cert, int inOff) throws KSException {
		int pos = inOff;
		KSDerType dt = null;
		
		dt = der.dSEQUENCE(cert, pos);
		int totLen = dt.len;
		pos += dt.ret;
		
		do {
			pos += dPolicyInformation(cert, pos);
			if (pos < 0) throw new KSException("Invalid parse");
		} while ((pos - inOff) < (totLen + dt.ret));
		
		return pos - inOff;
	}
	
	public int dPolicyInformation(byte[] cert, int inOff) throws KSException {
		int pos = inOff;
		KSDerType dt = null;
		
		dt = der.dSEQUENCE(cert, pos);
		int totLen = dt.len;
		pos += dt.ret;
		
		pos += dCertPolicyId(cert, pos);
		// An entry whose content ends right after the policy OID carries no qualifiers.
		if ((pos - inOff) >= (totLen + dt.ret)) {
			return pos - inOff;
		}
		
		dt = der.dSEQUENCE(cert, pos); // optional
		pos += dt.ret;
		if (dt.len > 0) {
			do {
				pos += dPolicyQualifierInfo(cert, pos);
				if (pos < 0) throw new KSException("Invalid parse");
			} while ((pos - inOff) < (totLen + dt.ret));	
		}		
		
		return pos - inOff;
	}
	
	public int dCertPolicyId(byte[] cert, int inOff) throws KSException {
		KSDerType dt = der.dOBJECTIDENTIFIER(cert, inOff);
		
		policyIdentifier = new byte[dt.len];
		System.arraycopy(dt.dest, 0, policyIdentifier, 0, dt.len);
		
		return dt.ret;
	}
	
	public int dPolicyQualifierInfo(byte[] cert, int inOff) throws KSException {
		int pos = inOff;
		KSDerType dt = null;
		
		dt = der.dSEQUENCE(cert, pos);
		pos += dt.ret;
		pos += dPolicyQualifierId(cert, pos);
		pos += dQualifier(cert, pos);
		
		return pos - inOff;
	}
	
	public int dPolicyQualifierId(byte[] cert, int inOff) throws KSException {
		KSDerType dt = der.dOBJECTIDENTIFIER(cert, inOff);
		
		policyQualifierId = new byte[dt.len];
		System.arraycopy(dt.dest, 0, policyQualifierId, 0, dt.len);
		
		return dt.ret;
	}
	
	public int dQualifier(byte[] cert, int inOff) throws KSException {
		int pos = inOff;
		KSDerType dt = null;
		
		// The tag byte alone picks the branch, and any tag other than IA5String or SEQUENCE is
		// rejected.
		int tag = der.cint(cert[pos]);
		if (tag == KSDer.DERTYPE_IA5STRING) { // IA5String (CPS URI)
			dt = der.dIA5STRING(cert,pos);
			
			cPSuri = new byte[dt.len];
			System.arraycopy(dt.dest, 0, cPSuri, 0, dt.len);
			
			pos += dt.ret;
		} else if (tag == KSDer.DERTYPE_SEQUENCE) { // SEQUENCE (userNotice), skipped
			dt = der.dSEQUENCE(cert, pos);
			pos += dt.ret;
			
			// A userNotice is stepped over by adding its header size and then its content length,
			// without decoding it.
			pos += dt.len;
		} else {
			throw new KSException("Tag is not Qualifier");
		}

		
		return pos - inOff;
	}
}
