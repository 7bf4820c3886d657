package com.dalleria.ks2;

import java.io.Serializable;

/**
 * RSA primitives from PKCS#1: v1.5 and OAEP encryption, v1.5 signatures. Big integers are int
 * arrays with word 0 least significant. Each instance keeps its own digest choice for signatures.
 */
public class KSPkcs1 implements Serializable {
 
    final static public int RSA_INT_SIZE    = 65;
    int algorithmFlag = KSPkcs7.sha2;      // digest of the PKCS#1 v1.5 signature, set by KSPkcs7

    /**
     * OS2IP converts an octet string to a nonnegative integer.
     */
    public static int[] OS2IP(byte[] os) {

        // Rounds up to whole 32-bit words, e.g. 5 bytes need 2 words.
        int iLen = (os.length + 3) / 4;

        int[] out = new int[iLen];

        // The last byte lands in the low byte of word 0, e.g. {01,02,03,04,05} gives
        // out[0]=0x02030405 and out[1]=0x01. XOR into the zeroed array works as OR.
        for (int i = 0; i < os.length; i++)
            out[i >>> 2] ^= (os[os.length-i-1] & 0xff) << ((i & 03) << 3);

        return out;
    }
    /**
     * OS2IP converts an octet string to a nonnegative integer.
     */
    public static int[] OS2IP(byte[] os, int inOff) {

        // Only os[inOff..] is converted, so leading bytes before inOff are skipped.
        int iLen = (os.length - inOff + 3) / 4;

        int[] out = new int[iLen];

        for (int i = 0; i < os.length - inOff; i++)
            out[i >>> 2] ^= (os[os.length-i-1] & 0xff) << ((i & 03) << 3);

        return out;
    }
    /**
     * I2OSP converts a nonnegative integer to an octet string of a specified length.
     */
    public static byte[] I2OSP(int[] in, int resultLength) {

        byte[] out = new byte[resultLength];

        // The output is big-endian. in must hold at least (resultLength+3)/4 words. Words of in
        // beyond that are never read.
        for (int ii = 0; ii < resultLength; ii++)
            out[resultLength-ii-1] = (byte) ((in[ii >>> 2] >>> ((ii&03) << 3)) & 0xff);

        return out;
    }

    public byte[] RsaesPkcs1V15Encrypt(KSPkcs1PublicKey pubKey, byte[] M) throws KSException {

        int     k;              //  k = byte length of the RSA modulus
        k = KSBigInt.getByteLength(pubKey.n, pubKey.nWordSize);

        byte[]  EM;             //  encoded message, type:octets
        // EM is one byte shorter than the modulus, with the leading 0x00 octet left implicit. Its
        // integer value is the same.
        EM = EmePkcs1V15Encode(M, k-1);

        int[]   m;              //  converted EM
        m = OS2IP(EM);

        int[]   c;              //  converted m
        c = RSAEP(pubKey, m);

        byte[]  C;              //  char[], 0x00~0xff
        // The result is left-padded back to k bytes, so the ciphertext is always exactly k bytes.
        C = I2OSP(c, k);

        return C;
    }
    public byte[] RsaesPkcs1V15Decrypt(KSPkcs1PrivateKey K, byte[] C) throws KSException {

        int     k;              //  k = byte length of the RSA modulus
        k = KSBigInt.getByteLength(K.n, K.nWordSize);

        if (k != C.length)
            throw new KSException("decryption error");

        int[]   c;              //  converted C
        c = OS2IP(C);

        int[]   m;              //  converted c
        m = RSADP(K, c);

        byte[]  EM;             //  converted m, type : octets, 0~255
        // With k-1 bytes the implicit leading 0x00 is dropped, so EM[0] must be the 0x02 block
        // type.
        EM = I2OSP(m, k-1);

        byte[]  M;              //  1st octet had been removed from EM
        M = EmePkcs1V15Decode(EM);

        return M;
    }
    public byte[] RsassaPkcs1V15Sign(KSPkcs1PrivateKey K, byte[] M) throws KSException {

        int     k;         //  k = byte length of the RSA modulus, full length of signature
        k = KSBigInt.getByteLength(K.n, K.nWordSize);

        byte[]  EM;             //  encoded message, type : octets, 0~255
        EM = EmsaPkcs1V15Encode(M, k-1);

        int[]   m;              //  converted EM
        m = OS2IP(EM);

        int[]   s;              //  signature representative
        s = RSASP1(K, m);

        byte[]  S;              //  converted s, type : octets
        S = I2OSP(s, k);

        return S;
    }
    public int RsassaPkcs1V15Verify(KSPkcs1PublicKey pubKey, byte[] M, byte[] S) throws KSException {

        int     k;         //  k = byte length of the RSA modulus, full length of signature
        k = KSBigInt.getByteLength(pubKey.n, pubKey.nWordSize);

        if (S.length != k)
            throw new KSException("ivalid siganture");

        int[]   s;              //  converted S, type : integer, 0~k-1
        s = OS2IP(S);

        int[]   m;              //  converted s, type : integer, n-1
        m = RSAVP1(pubKey, s);

        byte[]  EM;             //  converted m, type : octets, 0~255
        EM = I2OSP(m, k-1);

        byte[]  EM1;            //  expected encoding of M
        EM1 = EmsaPkcs1V15Encode(M, k-1);

        KSDer   der = new KSDer();

        // Returns byteCompare's result; KSPkcs1Util treats 0 as a match.
        return der.byteCompare(EM, EM1);
    }
    public byte[] EmePkcs1V15Encode(byte[] M, int emLen) throws KSException {

        int mLen = M.length;
        // emLen excludes the leading 0x00, so 10 = type octet + 8 PS octets + separator. For a
        // 2048-bit key k=256 and emLen=255, so at most 245 message bytes.
        if (mLen > emLen - 10 )     // need at least 8 octets of PS
            throw new KSException("message too long : mLen = "+mLen+", emLen = "+emLen);


        // @ generate PS of nonzero random octets

        int PSLen = emLen - mLen - 2;

        KSRand rand = new KSRand((short)1);
        byte[] PS = rand.getRandByte(PSLen);
        // A zero in PS would be read as the separator on decode, so each zero octet is redrawn
        // until nonzero.
        for (int j=0; j < PSLen; j++) {

            if (PS[j] == 0)
                for (;;) {
                    byte[] temp = rand.getRandByte(1);
                    PS[j] = temp[0];
                    if (PS[j] != 0) break;
                }
        }

        // @ generate EM = 0x02 || PS || 0x00 || M (leading 0x00 omitted)

        int     pos     = 0;
        byte[]  EM      = new byte[emLen];

        EM[pos++] = 0x02;

        System.arraycopy(PS, 0, EM, pos, PSLen);
        pos += PSLen;

        EM[pos++] = 0x00;

        System.arraycopy(M, 0, EM, pos, mLen);

        return EM;
    }
    public byte[] EmePkcs1V15Decode(byte[] EM) throws KSException {

        int i;

        // @ extract PS

        // @ [1]
        if (EM.length < 10)
            throw new KSException("decryption error");

        // @ [2] locate the first 00 octet separating PS from M
        int sep = 0;
        // The loop runs to the end without breaking; the sep == 0 test keeps only the first zero
        // octet.
        for (i = 1; i < EM.length; i++) {
            if (EM[i] == 0 && sep == 0)
                sep = i;
        }

        // @ [2.a] 1st octet must be 02, a 00 separator must exist,
        //         and PS (EM[1..sep-1]) must be at least 8 octets
        if (EM[0] != 0x02 || sep < 9)
            throw new KSException("decryption error");

        // M may be empty when the separator is the last octet.
        int pos = sep + 1;

        // @ [3]
        byte[]  M = new byte[EM.length - pos];
        System.arraycopy(EM, pos, M, 0, EM.length - pos);

        return M;
    }
    public byte[] EmsaPkcs1V15Encode(byte[] M, int emLen) throws KSException {

        // @ [1] : generate hash of 'M'

        int pos = 0;

        byte[] H = null;
        KSSha1 digest1 = null;
        KSSha2 digest2 = null;

        // The flag picks a 32-byte KSSha2 digest; any other value gives a 20-byte KSSha1 digest.
        if (algorithmFlag == KSPkcs7.sha2) {
            H = new byte[32];
            digest2 = new KSSha2();
            digest2.update(M, 0, M.length);
            digest2.doFinal(H, 0);
        }
        else {
            H = new byte[20];
            digest1 = new KSSha1();
            digest1.update(M, 0, M.length);
            digest1.doFinal(H, 0);
        }

        // @ [2] : generate DigestInfo = { SEQUENCE, algorithm, parameters, digest }

        byte[] T = null;

        pos = 0;

        pos += 2;       // room for the SEQUENCE tag and length

        if (algorithmFlag == KSPkcs7.sha2) {
            // The extra 4 bytes are the SEQUENCE tag and length plus the OCTET STRING tag and
            // length.
            T = new byte[KSOid.digestAlgorithmSha2.length + H.length + 4];

            System.arraycopy(KSOid.digestAlgorithmSha2, 0, T, pos, KSOid.digestAlgorithmSha2.length);
            pos += KSOid.digestAlgorithmSha2.length;

            // OCTET STRING tag, length 0x20 = 32 digest bytes.
            T[pos++] = 0x04;
            T[pos++] = 0x20;

            System.arraycopy(H, 0, T, pos, H.length);
        }
        else {
            T = new byte[KSOid.digestAlgorithmSha1.length + H.length + 4];

            System.arraycopy(KSOid.digestAlgorithmSha1, 0, T, pos, KSOid.digestAlgorithmSha1.length);
            pos += KSOid.digestAlgorithmSha1.length;

            // OCTET STRING tag, length 0x14 = 20 digest bytes.
            T[pos++] = 0x04;
            T[pos++] = 0x14;

            System.arraycopy(H, 0, T, pos, H.length);
        }

        T[0] = 0x30;                // tag
        // A single length byte, so the content must stay under 128 bytes.
        T[1] = (byte)(T.length - 2); // length of the DigestInfo content

        if (emLen < T.length + 10)  // 1st byte 0x01, at least 8 byte 0xff, 0x00 separator
            throw new KSException("intended encoded message length too short : "+emLen);


        // @ [3]
        byte[]  PS = new byte[emLen - T.length - 2];
        // Padding is all 0xff with no randomness, so verification can rebuild EM and compare byte
        // for byte.
        for (int i=0; i<PS.length; i++)
            PS[i] = (byte)0xff;

        // @ [4]
        byte[]  EM = new byte[emLen];

        EM[0] = 0x01;

        System.arraycopy(PS, 0, EM, 1, PS.length);

        EM[1+PS.length] = 0x00;

        System.arraycopy(T, 0, EM, 1+PS.length+1, T.length);

        return EM;
    }
    public int[] RSAEP(KSPkcs1PublicKey pubKey, int[] m) throws KSException {

        int outputSize = 0;

        KSBigInt bigInt = new KSBigInt();
        if (m.length > pubKey.nWordSize)
            throw new KSException( "message representative out of range : m.length = "+m.length
                                 + ", pubKey.nWordSize = "+pubKey.nWordSize );

        int[]   c; //  c=a^b mod n, big integer output
	
	c = bigInt.modExpWindowMont(m, m.length, pubKey.e, pubKey.e.length, pubKey.n, pubKey.n.length);
	 

	return c;
    }
    public int[] RSADP(KSPkcs1PrivateKey K, int[] c) throws KSException {

        KSBigInt bigInt = new KSBigInt();
        if (c.length > K.nWordSize)
            throw new KSException("ciphertext representative out of range : c.length = "+c.length);

        int m[];

        // without CRT parameters fall back to plain exponentiation with d
        if (( K.dPWordSize == 0 ) || (K.dQWordSize == 0) || (K.qInvWordSize == 0)) {

            m = bigInt.modExp(c, K.d, K.n);

        } else {

            int[] m_1;
            int[] m_2;
            int[] temp;

            int[] tmpC = new int[c.length];

            toOneDimensional:
            {

                // m_1 = c^dP mod p
                System.arraycopy(c, 0, tmpC, 0, c.length);
                temp  = bigInt.modReduction(tmpC, tmpC.length, K.p, K.pWordSize);
                m_1 = bigInt.modExpWindowMont(temp, temp.length, K.dP, K.dPWordSize, K.p, K.pWordSize);

                // m_2 = c^dQ mod q
                System.arraycopy(c, 0, tmpC, 0, c.length);
                temp  = bigInt.modReduction(tmpC, tmpC.length, K.q, K.qWordSize);
                m_2 = bigInt.modExpWindowMont(temp, temp.length, K.dQ, K.dQWordSize, K.q, K.qWordSize);
            }

            int  len;
            // CRT recombination: h = (m_1 - m_2) * qInv mod p, then m = m_2 + q*h. When m_1 < m_2,
            // p is added until the subtraction stays nonnegative.
            if (bigInt.compare(m_1, m_1.length, m_2, m_2.length) < 0) {

                len = bigInt.add(m_1, m_1.length, K.p, K.pWordSize);

                // m_2 is below q and can exceed p, so one addition of p may not be enough.
                while (bigInt.compare(bigInt.mBigIntAddResult, len, m_2, m_2.length) < 0) {

                    len = bigInt.add(bigInt.mBigIntAddResult, len, K.p, K.pWordSize);
                }

                len = bigInt.sub(bigInt.mBigIntAddResult, len, m_2, m_2.length); // m_1 - m_2 + K.p

            } else {
                len = bigInt.sub(m_1, m_1.length, m_2, m_2.length); // m_1 - m_2

            }

            // Reads the difference left in mBigIntSubResult by whichever sub ran above.
            int[] resInt32Mult = bigInt.mult(bigInt.mBigIntSubResult, len, K.qInv, K.qInvWordSize);
            int[] h;
            h = bigInt.modReduction(resInt32Mult, resInt32Mult.length, K.p, K.pWordSize);

            resInt32Mult = bigInt.mult(h, h.length, K.q, K.qWordSize);

            len = bigInt.add(m_2, m_2.length, resInt32Mult, resInt32Mult.length);

            m = new int[len];
            // add leaves its len-word result in bigInt.mBigIntAddResult; only those len words are
            // copied out.
            System.arraycopy(bigInt.mBigIntAddResult, 0, m, 0, len);

        }
        return m;
    }
    public int[] RSASP1(KSPkcs1PrivateKey K, int[] m) throws KSException {

        KSBigInt bigInt = new KSBigInt();
        if (m.length > K.nWordSize)                  // message representative m between 0 and n
            throw new KSException("message representative out of range : m.length = "+m.length);

        int[]   s;
        // Signing is the same private-key exponentiation as decryption.
        s = RSADP(K, m);

        return s;
    }
    public int[] RSAVP1(KSPkcs1PublicKey pubKey, int[] s) throws KSException {

        int outputSize = 0;

        KSBigInt bigInt = new KSBigInt();
        if (s.length > pubKey.nWordSize)                  // siganture representative s between 0 and n
            throw new KSException("siganture representative out of range");

        int[]   m;
        // Verification is the same public-key exponentiation as RSAEP.
        m = RSAEP(pubKey, s);

        return m;
    }




    /**
     * SHA-1 output length in bytes, used by OAEP and MGF1.
     */
    int hLen = 20;
    // SHA-1 hash of the empty label
    byte[] lHash = {    (byte)0xda, 0x39, (byte)0xa3, (byte)0xee, 0x5e, 0x6b, 0x4b, 0x0d, 0x32, 0x55,
                        (byte)0xbf, (byte)0xef, (byte)0x95, 0x60, 0x18, (byte)0x90, (byte)0xaf, (byte)0xd8, 0x07, 0x09 };


    public byte[] RsaesOaepEncrypt(KSPkcs1PublicKey pubKey, byte[] M) throws KSException {

        int     k;              //  k = byte length of the RSA modulus
        k = KSBigInt.getByteLength(pubKey.n, pubKey.nWordSize);

        int mLen = M.length;
        // Room for two hLen blocks plus two octets, e.g. k=256 allows 214 message bytes.
        if (mLen > k - 2 * hLen - 2)
            throw new KSException("message too long : "+mLen);

        byte[]  EM;             //  encoded message, type:octets
        // EM is k-1 bytes, so maskedSeed starts at offset 0 with the leading 0x00 implicit.
        EM = EmeOaepEncode(M, k-1);

        int[]   m;              //  converted EM
        m = OS2IP(EM);

        int[]   c;              //  converted m
        c = RSAEP(pubKey, m);

        byte[]  C;              //  char[], 0x00~0xff
        C = I2OSP(c, k);

        return C;
    }
    public byte[] RsaesOaepDecrypt(KSPkcs1PrivateKey K, byte[] C) throws KSException {

        int     k;              //  k = byte length of the RSA modulus
        k = KSBigInt.getByteLength(K.n, K.nWordSize);

        if (k != C.length)
            throw new KSException("decryption error");

        int[]   c;              //  converted C
        c = OS2IP(C);

        int[]   m;              //  converted c
        m = RSADP(K, c);

        byte[]  EM;             //  converted m, type : octets, 0~255
        EM = I2OSP(m, k-1);

        byte[]  M;              //  1st octet had been removed from EM
        M = EmeOaepDecode(EM);

        return M;
    }
    public byte[] EmeOaepEncode(byte[] M, int emLen) throws KSException {

        int mLen = M.length;

        // @ PS
        byte[]  PS = new byte[emLen - mLen - 2 * hLen - 1];

        // @ (lHash || PS || 0x01 || M)
        byte[]  DB = new byte[emLen - hLen];

        int pos = 0;

        System.arraycopy(lHash, 0, DB, pos, lHash.length);
        pos += lHash.length;

        // PS is all zeros from array initialisation. E.g. emLen=255 and mLen=10 give PS=204, so DB
        // = 20+204+1+10 = 235.
        System.arraycopy(PS, 0, DB, pos, PS.length);
        pos += PS.length;

        DB[pos++] = 0x01;

        System.arraycopy(M, 0, DB, pos, M.length);

        // @ random seed : octet string of length hLen

        KSRand rand = new KSRand((short)2);

        byte[] seed = rand.getRandByte(hLen);

        // @ mask
        byte[] dbMask = MGF(seed, emLen - hLen);

        // @ masked
        byte[] maskedDB = xor(DB, dbMask);

        // The seed mask is derived from the already-masked DB, so maskedDB must be computed first.
        byte[] seedMask = MGF(maskedDB, hLen);

        byte[] maskedSeed = xor(seed, seedMask);

        byte[]  EM;
        // maskedSeed || maskedDB (leading 0x00 omitted)
        EM = new byte[emLen];

        pos = 0;
        System.arraycopy(maskedSeed, 0, EM, pos, maskedSeed.length);
        pos += maskedSeed.length;

        System.arraycopy(maskedDB, 0, EM, pos, maskedDB.length);

        return EM;
    }
    public byte[] EmeOaepDecode(byte[] EM) throws KSException {

        // @ separate EM into octet strings

        int k = EM.length;

        if (k < 2 * hLen + 1)
            throw new KSException("decryption error");

        // 20 equals hLen here.
        byte[]  maskedSeed = new byte[20];

        System.arraycopy(EM, 0, maskedSeed, 0, 20);

        byte[]  maskedDB = new byte[EM.length - 20];

        System.arraycopy(EM, 20, maskedDB, 0, EM.length - 20);


        // @ seed from maskedSeed

        byte[] seedMask = MGF(maskedDB, hLen);

        byte[] seed = xor(maskedSeed, seedMask);

        // @ DB

        byte[] dbMask = MGF(seed, maskedDB.length);

        byte[]  DB = xor(maskedDB, dbMask);


        // @ separate DB into lHash', PS, M

        byte[] lHash_ = new byte[20];
        System.arraycopy(DB, 0, lHash_, 0, 20);

        // Mismatches in lHash and nonzero PS octets both set bad. It is tested once after both
        // loops.
        int bad = 0;
        for (int j = 0; j < hLen; j++)
            bad |= (lHash_[j] ^ lHash[j]);

        // @ look for the 0x01 octet after PS, PS must consist of 0x00 octets
        int sep = 0;
        boolean inPS = true;
        // j starts at hLen, so a real separator is never at 0; sep == 0 means no 0x01 was found.
        for (int j = hLen; j < DB.length; j++) {
            int b = DB[j] & 0xff;
            if (inPS) {
                if (b == 1) {
                    sep = j;
                    inPS = false;
                } else if (b != 0) {
                    bad |= 1;
                }
            }
        }

        // @ check lHash', PS and whether 0x01 octet exists or not
        if (bad != 0 || sep == 0)
            throw new KSException("decryption error");

        // M may be empty when 0x01 is the last DB octet.
        int i = sep + 1;

        // @ extract M

        byte[] M = new byte[DB.length - i];
        System.arraycopy(DB, i, M, 0, DB.length - i);

        return M;

    }
    public byte[] xor(byte[] a, byte[] b) {

        byte []c = new byte[a.length];

        // a sets the length; b must be at least as long.
        for(int i=0; i<a.length; i++)
            c[i] = (byte) (a[i] ^ b[i]);

        return c;
    }
    public byte[] MGF(byte[] mgfSeed, int maskLen) {

        return MGF1(mgfSeed, maskLen);

    }
    public byte[] MGF1(byte[] mgfSeed, int maskLen) {

        byte []T = null;
        byte []C = new byte[4];

        int len = maskLen;
        // The number of hash blocks, e.g. maskLen=235 needs 12 blocks, the last giving 235-220=15
        // bytes.
        int max = (len + hLen -1) / hLen;
        byte[] hash = new byte[20];
        T = new byte[len];

        // Each block is SHA-1(mgfSeed || counter), with counter as 4 big-endian bytes.
        for (int counter = 0; counter < max; counter++) {

            // i2osp

            C[0] = (byte) ((counter >>> 24) & 0xff);
            C[1] = (byte) ((counter >>> 16) & 0xff);
            C[2] = (byte) ((counter >>>  8) & 0xff);
            C[3] = (byte) ((counter       ) & 0xff);

            // @ hash

            KSSha1 digest = new KSSha1();
            digest.update(mgfSeed, 0, mgfSeed.length);
            digest.update(C, 0, 4);

            digest.doFinal( hash, 0 );

            int i = 0;

            if (counter < max - 1) {
                i = hLen;
            }
            else {
                // The last block is cut to the remaining length.
                i = len - (counter * hLen);
            }

            System.arraycopy(hash, 0, T, counter * hLen, i);

        }

        return T;
    }




}
