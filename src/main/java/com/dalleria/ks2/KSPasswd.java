/*
 * Encrypts and decrypts short passwords with SEED in CBC mode using this instance's IV and key
 * fields; pwdEncrypt appends padLen+1 bytes of value padLen so the block is a multiple of 16, and
 * pwdDecrypt reads the last byte to strip them again.
 */
package com.dalleria.ks2;

import java.io.IOException;

public class KSPasswd
{
    public static final short SEED_BLOCK_SIZE = 16;

    // KSPasswd Class 에서 사용할 IV, KEY
    byte [] pwdIv = {0x01, 0x01, 0x01, 0x01,
                     0x01, 0x01, 0x01, 0x01,
                     0x01, 0x01, 0x01, 0x01,
                     0x01, 0x01, 0x01, 0x01};

    byte [] pwdKey = {0x00, 0x00, 0x00, 0x00,
                      0x00, 0x00, 0x00, 0x00,
                      0x00, 0x00, 0x00, 0x00,
                      0x00, 0x00, 0x00, 0x00};

    KSSeed seed = new KSSeed();

    public byte [] pwdEncrypt(byte[] plain)
        throws IOException, KSException
    {
        // padLen = 0, 1, 2 ..., 14, 15의 값을 가진다.
        byte [] block;
        int i;

        if(plain.length == 0)
            throw new KSException("Invalid input");

        // Only inputs of 1 to 100 bytes are accepted.
        if(plain.length > 100)
            throw new KSException("password is long");

        // The padding always holds one extra byte: a 5-byte password gives padLen = (16 - 6 % 16)
        // % 16 = 10, so the block is 16 bytes with bytes 5 to 15 all set to 10.
        int padLen = (SEED_BLOCK_SIZE - (plain.length +1)%SEED_BLOCK_SIZE)%SEED_BLOCK_SIZE;
        block = new byte [plain.length + padLen + 1];
        System.arraycopy(plain, 0, block, 0, plain.length);

        for(i = 0; i< padLen + 1; i++)
            block[plain.length + i] = (byte)padLen;
        byte [] encrypted = seed.CBCEncrypt(block, pwdIv, pwdKey);
        return encrypted;
    }


    public byte [] pwdDecrypt(byte[] cipher)
        throws IOException, KSException
    {
        byte  [] decrypted;

        if(cipher.length == 0)
            throw new KSException("Invalid input");

        decrypted = seed.CBCDecrypt(cipher, pwdIv, pwdKey);

        // 패딩이 정상적인 경우 padLen = 0, 1, 2 ..., 14, 15의 값을 가진다.
        if(decrypted[decrypted.length-1] < 0 || decrypted[decrypted.length-1] > 15)
            throw new KSException("Invalid padding. padLen = " + decrypted[decrypted.length-1]);

        // Removes padLen plus the byte that stores it, so a 16-byte block ending in 10 yields 5
        // bytes.
        int size = decrypted.length - (decrypted[decrypted.length-1] + 1);
        System.out.println("size : " + size);

        byte [] out = new byte[size];
        System.arraycopy(decrypted, 0, out, 0, size);

        return out;
    }
}
