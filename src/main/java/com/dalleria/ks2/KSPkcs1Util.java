/*
 * Checks a PKCS#1 v1.5 signature with a certificate's RSA public key, picking the digest from the
 * key's encoded size.
 */
package com.dalleria.ks2;

public class KSPkcs1Util {


    public static boolean verifySign(KSX509Util cert, byte[] signplain, byte[] signvalue )	throws KSException
    {
        KSPkcs1PublicKey cpubKey = cert.getPkcs1PublicKey();

        KSPkcs1 pkcs1 = new KSPkcs1();
        // An encoded subject public key over 140 bytes selects the 32-byte SHA-2 digest; otherwise
        // SHA-1.
        pkcs1.algorithmFlag = cert.subjectPublicKey.length > 140 ? KSPkcs7.sha2 : KSPkcs7.sha1;
        int ret = pkcs1.RsassaPkcs1V15Verify( cpubKey, signplain , signvalue );

        // Only a zero comparison result counts as a valid signature.
        if ( ret == 0 )
        {
            return true;
        }
        else
        {
            return false;
        }

    }




}
