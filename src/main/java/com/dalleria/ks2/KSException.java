package com.dalleria.ks2;

/**
 * If an error is occured during the key operation, this exception will be thrown.
 *
 */
public class KSException extends Exception implements java.io.Serializable{
	public KSException() {super();}
	/**
	 * Messages get the library prefix; the int constructor uses the number alone as the message,
	 * without the prefix.
	 */
	public KSException(String msg) {super("[Key# Lib Err] "+msg);}
	public KSException(int retval) {super(Integer.toString(retval));}

	public static final String _CERTDATE_VALIDATION_FAILED_EXPIRED = "KSPvd retured CERTDATE_VALIDATION_FAILED_EXPIRED";
	public static final String _CERTCHAIN_VALIDATION_FAILED_DN = "KSPvd retured CERTCHAIN_VALIDATION_FAILED_DN";
	public static final String _CERTCHAIN_VALIDATION_FAILED_SIGN = "KSPvd retured CERTCHAIN_VALIDATION_FAILED_SIGN";
	
}
