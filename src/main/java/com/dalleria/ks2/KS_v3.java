/*
 * Wraps either a KSClient3 or a KSServer3, chosen by the constructor, and forwards key exchange,
 * encoding, decoding and message settings to whichever matches mode (1 client, 2 server). The
 * constructor creates only the delegate for its own side, so a call that routes to the other side
 * finds a null field. keyInit and the int keyFinal overloads always use the client. Envelope
 * encryption and decryption use neither delegate, and each of those calls builds its own
 * KSPkcs7Util.
 */
package com.dalleria.ks2;

import java.io.Serializable;

public class KS_v3 implements Serializable {
    /** client 구간 사용 */
    KSClient3  mClient = null;
    /** server 구간 사용 */
    KSServer3  mServer = null;
    private String   pass       = null;
    private String   conf       = null;
	/** client=1, server=2 */
    private int      mode       = 0;

    private static int     result     = 0;

    // constructor for client
    public KS_v3(){
        mClient = new KSClient3();
        mode = 1;
    }
    
    // constructor for client
    public KS_v3(byte[] cert) throws KSException{
        mClient = new KSClient3(cert);
        mode = 1;
    }

    // constructor for server
    public KS_v3(byte[] cert, byte[] key, String pass) throws KSException {
        mServer = new KSServer3(cert, key, pass);
        mode = 2;
    }

    public void close() {
        return ;
    }

    /**
     * Requires a non-null conf and a mode of 1 or 2, then stores the three values and returns 1;
     * pass may be null. Neither delegate is created here, so mode must name the side the
     * constructor built.
     */
    public int init(String pass, String conf, int mode) throws KSException {
        if(conf==null) 
            throw new KSException("pass or conf is null.");

        if((mode!=1)&&(mode!=2))
            throw new KSException("mode is neither 1[client] nor 2[server].");

        this.pass = pass;
        this.conf = conf;
        this.mode = mode;

        return 1;
    }
    /**
     * Both overloads call mClient only, so they need a client-mode instance.
     */
    public String keyInit(byte[] cert) throws KSException {
        return mClient.keyInitB64(cert);
    }
    public String keyInit() throws KSException {
        return mClient.keyInitB64();
    }

    /**
     * A mode of 0 falls back to the stored mode. On the client side the int status becomes text:
     * -100 gives "new profile" and any other value gives "hand shake ok". The server's text is
     * returned unchanged.
     */
    public String keyFinal(String base64, int mode) throws KSException {
        if(mode==0) mode = this.mode;
        
        if(mode==1) {
            int ret = mClient.keyFinalB64(base64);
            if (ret==-100 )
                return new String("new profile");
            else
                return new String("hand shake ok");
        }
        else
            return mServer.keyFinalB64(base64);
    }

    /**
     * Same as the Base64 overload, except that the server's byte result is Base64-encoded here
     * before being returned as text.
     */
    public String keyFinal(byte[] token, int mode) throws KSException {
        if(mode==0) mode = this.mode;
        
        if(mode==1){
            int ret = mClient.keyFinal(token);
            if (ret==-100 )
                return new String("new profile");
            else
                return new String("hand shake ok");
        }
        else
            return new String(KSBase64.encode(mServer.keyFinal(token)));
    }

    /**
     * Client-only. The token is decoded with KSBase64.
     */
    public int keyFinal(String base64) throws KSException {
        byte[] token = KSBase64.decode(base64);
        return keyFinal(token);
    }

    /**
     * Returns the client's raw status, including the -100 that the String overloads turn into "new
     * profile".
     */
    public int keyFinal(byte[] token) throws KSException {
        return mClient.keyFinal(token);
    }

    public String encode(String plain) throws KSException {
        return mode==1 ? mClient.encodeB64(plain) : mServer.encodeB64(plain);
    }

    /**
     * When base64 is true the decoded bytes are Base64-encoded again; otherwise they become a
     * String in the platform default charset.
     */
    public String decode(String cipher, boolean base64) throws KSException {
        byte[] tmp = mode==1 ? mClient.decodeB64(cipher) : mServer.decodeB64(cipher);
        String out = base64 ? new String(KSBase64.encode(tmp)) : new String(tmp);
        return out;
    }

    /**
     * As in the String forms, every mode other than 1 goes to mServer.
     */
    public byte[] encode(byte[] plain) throws KSException {
        return mode==1 ? mClient.encode(plain) : mServer.encode(plain);
    }

    public String decode(byte[] cipher, boolean base64)  throws KSException {
        byte[] tmp = mode==1 ? mClient.decode(cipher) : mServer.decode(cipher);
        String out = base64 ? new String(KSBase64.encode(tmp)) : new String(tmp);
        return out;
    }

    public String verify(String signed) throws KSException, Exception {
        return verify(signed.getBytes());
    }

    public String verify(byte[] signed)  throws KSException {
        return new String("Not yet supported method");
    }

    /**
     * Builds a fresh KSPkcs7Util for each call and gives it the data and the server certificate;
     * it behaves the same in either mode.
     */
    public byte[] envenc(byte[] src, byte[] serverCert) throws KSException {
        KSPkcs7Util p7 = new KSPkcs7Util();
		return p7.envelope(src,serverCert);
    }

    /**
     * The server certificate, key and password go to a new KSPkcs7Util, which then opens the
     * envelope.
     */
    public byte[] envdec(byte[] envelope, byte[]serverCert, byte[]serverKey, String password) throws KSException{
		KSPkcs7Util p7 = new KSPkcs7Util(serverCert, serverKey, password);
		return p7.envelopeVerify(envelope);
    }

    public void error(String file)  {
        return ;
    }

    public void binout(byte[] data, int len) {
        return ;
    }

    public void fbinOut(String filename, byte[] data, int len) {
        return ;
    }

    /**
     * The four setting methods forward to the delegate for the current mode and keep no state in
     * this class.
     */
    public void seqCheckOn() {
        if(mode==1) mClient.seqCheckOn();
        else        mServer.seqCheckOn();
    }

    public void seqCheckOff() {
        if(mode==1) mClient.seqCheckOff();
        else        mServer.seqCheckOff();
    }

    public void msgLong() {
        if(mode==1) mClient.msgLong();
        else        mServer.msgLong();
    }
    public void msgShort() {
        if(mode==1) mClient.msgShort();
        else        mServer.msgShort();
    }

    public String sign(String msg)  throws KSException{
        return sign(msg.getBytes());
    }
	
    public String sign(byte[] msg)  throws KSException{
        return new String("not yet suppoted method");
    }

	public String sign(byte[] msg, byte[] cert, byte[] key, String pass)  throws KSException{
       	return new String("not yet suppoted method");
	}

	public void tracein(String filename) {
        return ;
	}	

	public void traceout() {
        return ;
	}

	// plain setIdv
	public String setIdv() throws KSException {
        return setIdv(null);
    }

	public String setIdv(String idn) throws KSException {
   		return new String("not yet suppoted method");
	}

	// idv signed data
	public String signIdv(String msg, String idn) throws KSException {
   		return new String("not yet suppoted method");
	}
	public String signIdv(String msg) throws KSException {
   		return new String("not yet suppoted method");
	}

	public String getCertInfo(String b64, int field, int type, String characset) throws KSException {
        return  new String("not yet suppoted method");
	}
	
	public String getCertInfo(byte[] input, int field, int type, String characset) throws KSException {
        return  new String("not yet suppoted method");
	}

   	public int idvVerify(String msg, String idn) throws KSException {
        return 0;
	}

	public int idvVerify(byte[] msg, String idn) throws KSException {
        return 0;
	}

	public String signIdvVerify(String signed, String idn) throws KSException {
        return  new String("not yet suppoted method");
	}
	public String signIdvVerify(byte[] signed, String idn) throws KSException {
        return  new String("not yet suppoted method");
	}
}
