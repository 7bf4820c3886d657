package com.dalleria.ks2;

import java.io.File;
import java.io.Serializable;

/**
 * PKCS#8(EncryptedPrivateKeyInfo) 를 encode,decode 하며, 비밀번호를 변경할수 있다.
 */
public class KSPkcs8Util extends KSPkcs8 implements Serializable {

	static final String SEP = System.getProperty("file.separator");
	static final String CERTFILE	= "signCert.der";
	static final String KEYFILE	 	= "signPri.key";

	KSPrivateKeyInfo mInfo = null;
 
	/**
	* Check Password of PKCS8
	* @param encryptedPrivateKeyInfo byte[] which want to check password
	* @param pwd password of pkcs8
	* @return if ret is 1, it is true 
	*/
	public int CheckPassword(byte[] encryptedPrivateKeyInfo, String pwd) throws KSException{
		// getBytes uses the platform default charset, so non-ASCII passwords only match across
		// platforms with the same default.
		KSPrivateKeyInfo info = dEncryptedPrivateKeyInfo(encryptedPrivateKeyInfo, pwd.getBytes());
		
		if( info == null ) return -1;
		else return 1;
	}

	/**
	* Change Password of PKCS8
	* @param encryptedPrivateKeyInfo byte[] which want to change password
	* @param old old password
	* @param newPwd new password
	* @return new encryped pkcs8
	*/
	public byte[] ChangePassword(byte[] encryptedPrivateKeyInfo, String old, String newPwd) throws KSException{
		KSPrivateKeyInfo info = dEncryptedPrivateKeyInfo(encryptedPrivateKeyInfo, old.getBytes());
		
		if( info == null ) return null;

		// The stored random is carried over, so the IDV attribute survives a password change; a
		// new salt is also drawn.
		byte[] newencryptedPrivateKeyInfo = EncryptedPrivateKeyInfo(info.getDerPrivateKey(), newPwd.getBytes(), info.getRandom());
		
		return newencryptedPrivateKeyInfo;
	}

	public boolean ChangePassword(String path, String old, String newPwd) throws KSException{
		boolean flag = true;

		String keypath = path + SEP + KEYFILE;

		//Get the Private Key.
		byte[] encryptedPrivateKeyInfo = KSUtil.readFile(keypath);

		byte[] newencryptedPrivateKeyInfo = ChangePassword(encryptedPrivateKeyInfo, old, newPwd);

		if( newencryptedPrivateKeyInfo != null) {
			// The new key is saved beside the old one first; if saving fails, the old key file
			// remains.
			KSUtil.saveFile(keypath + ".tmp", newencryptedPrivateKeyInfo);
			File io = new File(keypath);
			if(io.isFile()){
				io.delete();
			}

			// Set New Private Key.
			flag = new File(keypath + ".tmp").renameTo(io);
		} else {
			flag = false;
		}

		return flag;
	}

	public boolean ChangePassword(byte[] src, String path, String old, String newPwd) throws KSException{
		boolean flag = true;
			
		// A null source reports false instead of throwing.
		if(src != null){
			byte[] newencryptedPrivateKeyInfo = ChangePassword(src, old, newPwd);
			
			//Change Password Success
			if( newencryptedPrivateKeyInfo != null) {
				//Set file path.
				String keypath = path + SEP + KEYFILE;
				
				// Store Private Key, beside the old one first.
				KSUtil.saveFile(keypath + ".tmp", newencryptedPrivateKeyInfo);
				File io = new File(keypath);
				if(io.isFile()){
					io.delete();
				}
		
				flag = new File(keypath + ".tmp").renameTo(io);
			} else{
				flag = false;
			}
		}else{
			flag = false;
		}
		
		return flag;
	}

	/**
	* Get PKCS8(EncryptedPrivateKeyInfo) and get DER. 
	* @param encryptedPrivateKeyInfo byte[] which from PKCS8
	* @param pwd password to decrypt PKCS8
	* @return return private key in PKCS8
	*/
	public byte[] GetDecryptedPrivateKey(byte[] encryptedPrivateKeyInfo, String pwd) throws KSException{
		return GetDecryptedPrivateKey(encryptedPrivateKeyInfo, pwd.getBytes());
	}
	
	public byte[] GetDecryptedPrivateKey(byte[] encryptedPrivateKeyInfo, byte[] pwd) throws KSException{
		KSPrivateKeyInfo info = dEncryptedPrivateKeyInfo(encryptedPrivateKeyInfo, pwd);

		if( info == null ) return null;
		
		// Kept only on success, for GetPrivateKeyInfo; a failed call leaves any earlier value.
		mInfo = info;
		
		return info.getDerPrivateKey();
	}
	
	/**
	 * Valid only after a successful GetDecryptedPrivateKey on this instance.
	 */
	public KSPrivateKeyInfo GetPrivateKeyInfo() throws KSException{
		if(mInfo == null){
			throw new KSException ("XCPrivateKeyInfo is null");
		}
		
		return mInfo;
	}
}
