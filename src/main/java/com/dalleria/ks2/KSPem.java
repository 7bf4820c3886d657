package com.dalleria.ks2;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class KSPem {
    
    /**
     * pem 처리 함수
     * @param input 원본 byte 데이터. 48 byte 단위로 base64 인코딩하여 헤더와 마지막줄을 포함한 pem 형식 문자열을 생성한다.
     */
    public static String encodePem(byte[] input, String pemHeader) {
        byte[] buf = new byte[48];
        String output = "-----BEGIN ";

        output += pemHeader;
        output += "-----\n";
        int i;
        // Every full 48-byte chunk encodes to one 64-character base64 line. Example: 100 bytes
        // give two full lines plus one line for the last 4 bytes.
        for(i=0; i < input.length / 48 ; i++) {
            System.arraycopy(input, i * 48, buf, 0, 48);
            String buf_enc = new String(KSBase64.encode(buf));
            output += buf_enc;
            output += "\n";
        }

        // The tail shorter than 48 bytes gets its own line. Empty input gives only the BEGIN and
        // END lines.
        if(input.length % 48 > 0) {
            buf = new byte[input.length % 48];
            System.arraycopy(input, i * 48, buf, 0, input.length % 48);
            String buf_enc = new String(KSBase64.encode(buf));
            output += buf_enc;
            output += "\n";
        }
        output += "-----END ";
        output += pemHeader;
        output += "-----\n";

        output.getBytes();
        
        return output;
    }

    /**
     * pem 형식 문자열의 decoding
     * @param  input - pem 형식 문자열. 첫 줄(헤더)과 마지막 줄은 제외하고 나머지 줄을 base64 디코딩한다.
     * @return  디코딩된 byte 데이터
     */
    public static byte[] decodePem(String input) throws Exception {
        String buf = "";
        StringTokenizer token = new StringTokenizer(input, "\r\n");

        // Skips the BEGIN line. Empty input throws NoSuchElementException here.
        token.nextToken();
        // Stops while one token is left, so the last line (END) is dropped. Blank lines never
        // appear as tokens because StringTokenizer merges adjacent delimiters.
        while(token.countTokens() > 1)
            buf += token.nextToken();

        return KSBase64.decode(buf);
    }
    
    public static String encodePemFile(String fname, String pemheader) throws FileNotFoundException, IOException 
    {
        FileInputStream fi = null;
        
        File f = new File(fname);
        int fsize = (int) f.length();
        
        byte[] tmp = new byte[fsize];
        fi = new FileInputStream(fname);
        try {
            // readFully either fills all fsize bytes or throws EOFException.
            new DataInputStream(fi).readFully(tmp);
        } finally {
            fi.close();
        }

        return encodePem(tmp, pemheader);
    }
    
    /**
     * pem 형식 문자열을 decoding 하여 파일로 저장한다.
     * @param  fname     - 저장할 파일명
     * @param  input     - pem 형식 문자열
     */
    public static void decodePemFile(String fname, String input) throws FileNotFoundException, IOException, Exception, KSException 
    {
        if(fname == null)
            throw new KSException("file name is null.");
        
        if(input == null)
            throw new KSException("input cert is null.");
        
        FileOutputStream fo = null;
        
        byte[] f = decodePem(input); 
        
        // The file is opened only after decoding succeeds, so bad input leaves any existing file
        // untouched.
        fo = new FileOutputStream(fname);
        try {
            fo.write(f);
        } finally {
            fo.close();
        }
    }

}
