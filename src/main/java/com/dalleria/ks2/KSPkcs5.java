package com.dalleria.ks2;

import java.io.Serializable;

/**
 * PBE(Password-Based-Encryption) 암·복호화를 처리하기 위한 클래스입니다.
 * 알고리즘 ID를 설정하기 위한 {@link #setAlgorithmId(int)}, {@link #getAlgorithmId()} 메소드와
 * 관련 암·복호화를 처리하는 PBKDF1, Pbes1Decrypt, Pbes1Encrypt, PBKDF2, Pbes2Decrypt,
 * Pbes2Encrypt 함수를 제공합니다.
 */
public class KSPkcs5 implements Serializable{
	public static final int PKCS5OID_PBEWithSHA1And3KeyTDES = 0x03;
   	public static final int PKCS5OID_PBEWithSHA1AndSEED = 0x04;
   	public static final int PKCS5OID_PBKDF2 = 0x0C;
   	public static final int PKCS5OID_PBES2 = 0x0D;
   	public static final int PKCS5OID_PBEWithSHA1AndSEED1 = 0x0F;
   	public int mAlgorithmId;             // 	PBE Algorithm ID
   	public byte[] mIv;                   //	PBE Initial Vector
	
	/**
     * Pkcs5 encrypt/decrypt class create
     */
    public KSPkcs5() {
        // mIv stays null here until PBKDF1 sets it.
        mAlgorithmId = PKCS5OID_PBEWithSHA1AndSEED1;
    }

    /**
     * Pkcs5 encrypt/decrypt class create
     * 
     * @param iv 복호화 작업 시 사용되는 Initial Vector입니다. 앞의 16바이트가 복사됩니다.
     */
    public KSPkcs5(byte[] iv) {
        mAlgorithmId = PKCS5OID_PBEWithSHA1AndSEED;
        mIv = new byte[16];
        // iv must hold at least 16 bytes, or arraycopy throws. Any bytes after the first 16 are
        // ignored.
        System.arraycopy(iv, 0, mIv, 0, mIv.length);
    }


	/**
     * PrivateKey를 PBE 방식으로 암호화 합니다. (Iteration Count 1024)
     * 
     * @param M {@link KSPkcs5#Pbes1Encrypt(byte[],byte[],byte[], int) Pbes1Encrypt} 와 동일.
     * @param P {@link KSPkcs5#Pbes1Encrypt(byte[],byte[],byte[], int) Pbes1Encrypt} 와 동일.
     * @param S {@link KSPkcs5#Pbes1Encrypt(byte[],byte[],byte[], int) Pbes1Encrypt} 와 동일.
     * @return	{@link KSPkcs5#Pbes1Encrypt(byte[],byte[],byte[], int) Pbes1Encrypt} 와 동일.
     * @throws KSException	키 유도 또는 암호화 과정에서 발생할 수 있는 에러 메시지를 전달하기 위한 예외 객체입니다.
     */
    public byte[] Pbes1Encrypt(byte[] M, byte[] P, byte[] S) throws KSException {
        return Pbes1Encrypt(M, P, S, 1024);
    }
    
    /**
     * PbeWithSHA1AndSEED-CBC method
     * @param M Target for PBE Encryption
     * @param P Password
     * @param S Salt
     * @param c Iteration Count
     * @return PBE Encrypted ciphertext
     * @throws KSException	키 유도 또는 암호화 과정에서 발생할 수 있는 에러 메시지를 전달하기 위한 예외 객체입니다.
     */
    public byte[] Pbes1Encrypt(byte[] M, byte[] P, byte[] S, int c) throws KSException {
        // PBKDF1 also overwrites mIv for the SEED ids, so the key must be derived before mIv is
        // read on the next lines. Reversing the two steps would encrypt with a stale or null IV.
        byte DK[] = PBKDF1(P, S, c, 16);
        byte K[] = DK;
        byte IV[] = mIv;

        int i;
        // This always gives 1 to 16 pad bytes, so a whole extra block is added when the length is
        // already a multiple of 16. For example, 30 bytes get two 0x02 bytes to make 32, and 32
        // bytes get sixteen 0x10 bytes to make 48.
        int nPadLen = 16 - M.length % 16;
        byte[] EM = new byte[M.length + nPadLen];
        System.arraycopy(M, 0, EM, 0, M.length);
        
        for (i = 0; i < nPadLen; i++)
            EM[M.length + i] = (byte) nPadLen;

        KSSeed seed = new KSSeed();
        byte[] C = seed.CBCEncrypt(EM, IV, K);
        return C;
    }
    
    /**
     * PBE 알고리즘 방식으로 암호화 처리 및 그 데이터를 반환합니다. (Iteration Count 1024)
     * 
     * @param M {@link KSPkcs5#Pbes2Encrypt(byte[],byte[],byte[], int) Pbes2Encrypt} 와 동일.
     * @param P {@link KSPkcs5#Pbes2Encrypt(byte[],byte[],byte[], int) Pbes2Encrypt} 와 동일.
     * @param S {@link KSPkcs5#Pbes2Encrypt(byte[],byte[],byte[], int) Pbes2Encrypt} 와 동일.
     * @return	{@link KSPkcs5#Pbes2Encrypt(byte[],byte[],byte[], int) Pbes2Encrypt} 와 동일.
     * @throws KSException	키 유도 또는 암호화 과정에서 발생할 수 있는 에러 메시지를 전달하기 위한 예외 객체입니다.
     */
    public byte[] Pbes2Encrypt(byte[] M, byte[] P, byte[] S) throws KSException {
        return Pbes2Encrypt(M, P, S, 1024);
    }

    /**
     * PBES2 encrypt method
     * @param M Message object
     * @param P Password
     * @param S Salt
     * @param c Iteration
     * @return Byte array of Paded Encrypted Message
     * @throws KSException	키 유도 또는 암호화 과정에서 발생한 에러 메시지를 전달하기 위한 예외객체입니다.
     */
    public byte[] Pbes2Encrypt(byte[] M, byte[] P, byte[] S, int c) throws KSException {
        int dkLen = 16;
        byte DK[] = PBKDF2(P, S, c, dkLen);
        byte K[] = DK;
        // PBKDF2 never sets mIv, so the IV here comes only from the constructor or an earlier
        // PBKDF1 call on this object.
        byte IV[] = mIv;
        
        int i;
        int nPadLen = 16- M.length % 16;
        byte[] EM = new byte[M.length + nPadLen];
        System.arraycopy(M, 0, EM, 0, M.length);
        
        for (i = 0; i < nPadLen; i++)
            EM[M.length + i] = (byte) nPadLen;

        KSSeed seed = new KSSeed();
        byte C[] = seed.CBCEncrypt(EM, IV, K);
        return C;
    }
    
    /**
     * PbeWithSHA1AndSEED-CBC 방식으로 데이터를 복호화 처리 및 반환합니다.
     * (복호화 처리는 SEED만 구현되어 있습니다.)
     * @param C 복호화 할 암호화된 데이터 원본.
     * @param P Password.
     * @param S Salt Field값.
     * @param c Iteration Count.
     * @return 복호화된 byte[], 첫 바이트가 0x30이 아니거나 패딩이 올바르지 않으면 null
     * @throws KSException	키 유도 또는 복호화 과정에서 발생할 수 있는 에러 메시지를 전달하기 위한 예외 객체입니다.
     */
    public byte[] Pbes1Decrypt(byte[] C, byte[] P, byte[] S, int c)  throws KSException{
        // As in encryption, deriving the key first also sets mIv, which the CBC decryption below
        // then uses.
        byte DK[] = PBKDF1(P, S, c, 16);
        byte K[] = DK;
        byte IV[] = mIv;
        
        int i; 
        KSSeed seed = new KSSeed();
        byte[] EM = seed.CBCDecrypt(C, IV, K);

        // The last byte gives the pad length, which must be 1 to 16. The plaintext must also start
        // with 0x30. Any mismatch returns null instead of throwing.
        int nPadLen = EM[EM.length - 1] & 0xff;
        if (EM[0] != 0x30 || nPadLen < 1 || nPadLen > 16)
            return null;

        for (i = 0; i < nPadLen; i++) {
            if (EM[EM.length - 1 - i] != (byte) nPadLen)
                return null;
        }
        
        byte[] M = new byte[EM.length - nPadLen];
        System.arraycopy(EM, 0, M, 0, M.length);
        return M;
    }
    

    /**
     * PBES2 해독 메소드
     * @param C Ciphered byte array
     * @param P Password byte array
     * @param S Salt byte array
     * @param c Iteration count
     * @return Decoded byte array, 첫 바이트가 0x30이 아니거나 패딩이 올바르지 않으면 null
     * @throws KSException	키 유도 또는 복호화 과정에서 발생한 에러 메시지를 전달하기 위한 예외객체입니다.
     */
    public byte[] Pbes2Decrypt(byte[] C, byte[] P, byte[] S, int c) throws KSException{
        byte DK[] = PBKDF2(P, S, c, 16);
        byte K[] = DK;
        byte IV[] = mIv;
        
        int i; 
        KSSeed seed = new KSSeed();
        byte[] EM = seed.CBCDecrypt(C, IV, K);

        int nPadLen = EM[EM.length - 1] & 0xff;
        if (EM[0] != 0x30 || nPadLen < 1 || nPadLen > 16)
            return null;
        
        for (i = 0; i < nPadLen; i++) {
            if (EM[EM.length - 1 - i] != (byte) nPadLen)
                return null;
        }
        
        byte[] M = new byte[EM.length - nPadLen];
        System.arraycopy(EM, 0, M, 0, M.length);

        return M;
    }
    
    /**
     * PBKDF1 method (SHA1), 알고리즘 ID에 따라 mIv도 설정합니다.
     * @param P Password byte array
     * @param S Salt byte array
     * @param c Iteration count
     * @param dkLen Length of derived key
     * @return byte array of PBE Derived Key
     * @throws KSException	키 길이가 20을 넘거나 지원하지 않는 알고리즘 ID일 때 발생하는 예외 객체입니다.
     */
    public byte[] PBKDF1(byte[] P, byte[] S, int c, int dkLen) throws KSException{
        // && binds tighter than ||, so the 20-byte limit, which is the SHA-1 output size, is
        // checked only for the two SEED ids. Every other id fails on the next branch.
        if ((dkLen > 20) && (mAlgorithmId == PKCS5OID_PBEWithSHA1AndSEED) || (dkLen > 20) && (mAlgorithmId == PKCS5OID_PBEWithSHA1AndSEED1))
        	throw new KSException("derived key too long");
        else if ((mAlgorithmId != PKCS5OID_PBEWithSHA1AndSEED) && (mAlgorithmId != PKCS5OID_PBEWithSHA1AndSEED1))
        	throw new KSException("not supported algorithm");
        byte[] src = new byte[P.length + S.length];
        System.arraycopy(P, 0, src, 0, P.length);
        System.arraycopy(S, 0, src, P.length, S.length);
        KSSha1 sha1 = new KSSha1();
        // T = SHA1(P || S), then hashed again c-1 more times. A c of 1 or less leaves a single
        // hash.
        byte[] T = sha1.digest(src);

        for (int i = 1; i < c; ++i)
            T = sha1.digest(T);

        byte[] DK = new byte[dkLen];
        System.arraycopy(T, 0, DK, 0, dkLen);
        
        if(mAlgorithmId == PKCS5OID_PBEWithSHA1AndSEED) {
            mIv = new byte[16];
            System.arraycopy("0123456789012345".getBytes(), 0, mIv, 0, 16);
        } 
        else if(mAlgorithmId == PKCS5OID_PBEWithSHA1AndSEED1) {
            // IV는 유도된 해시의 16~19 바이트를 다시 SHA1 한 값의 앞 16바이트
            byte b[] = new byte[4];
            // With dkLen 16 the key takes bytes 0 to 15 of T, so the IV is built from the
            // remaining bytes 16 to 19. These are not used in the key.
            System.arraycopy(T, 16, b, 0, 4);  
            byte[] digest = sha1.digest(b);
            mIv = new byte[16];
            System.arraycopy(digest, 0, mIv, 0, 16);
        } else {
            throw new KSException("Not supported AlgorithmId");
        }
        return DK; 
    }
    
    // Salt와 Password를 이용한 Hmac 방식(SHA1) 기반으로
    // dkLen 길이의 PBE 유도 키를 생성하여 반환합니다.
    public byte[] PBKDF2(byte[] P, byte[] S, int c, int dkLen) throws KSException
    {
        byte[] DK = new byte[dkLen];
        byte[] _S = new byte[4];
        byte[] U = new byte[20];
        int l = 1;
        int pos = 0;
        int remained = dkLen;
        
        
        // Each pass makes one 20-byte HMAC-SHA1 block, and the last block is cut to fit. For
        // example, dkLen 16 needs one block copied 16 bytes long, while dkLen 45 needs 20+20+5. A
        // dkLen of 0 returns an empty array.
        while (remained > 0) {
            // The block index is written as a big-endian 32-bit counter starting at 1.
            _S[0] = (byte)(l >>> 24);
            _S[1] = (byte)(l >>> 16);
            _S[2] = (byte)(l >>> 8);
            _S[3] = (byte)(l);
            ++l;

            KSHmacSha mac = new KSHmacSha(P);
            mac.update(S);
            mac.update(_S);
            byte[] u = mac.doFinal();
            
            // U starts as the first HMAC output. u then holds the previous iteration's output,
            // which each later HMAC takes as input and which is XORed into U.
            System.arraycopy(u, 0, U, 0, 20);

            for (int i = 2; i <= c; ++i)
            {
                mac = new KSHmacSha(P);
                mac.update(u);

                byte[] tmp = mac.doFinal();
                System.arraycopy(tmp, 0, u, 0, 20);
                for (int j = 0; j < 20; ++j) {
                    U[j] ^= u[j];
                }
            }
            
            if (remained < 20) {
                System.arraycopy(U, 0, DK, pos, remained);
                pos += remained;
                remained = 0;
            } else {
                System.arraycopy(U, 0, DK, pos, 20);
                pos += 20;
                remained -= 20;
            }
        }
        return DK;
    }
    
    /**
     * Set algoritm ID
     *
     * @param algortihmId PBE algorithm id value
     */
    public void setAlgorithmId(int algortihmId) {
        mAlgorithmId = algortihmId;
    }
    

    /**
     * Get algoritm ID
     *
     * @return PBE algorithm id value
     */
    public int getAlgorithmId() {
        return mAlgorithmId;
    }
}
