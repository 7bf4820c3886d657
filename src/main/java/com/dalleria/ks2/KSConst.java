/*
 * Byte codes for the first byte of protocol messages, in two families, XM2 and SCP3.
 */
package com.dalleria.ks2;

import java.io.Serializable;

public class KSConst implements Serializable
{
	public static final byte XM2_CT_KEYINIT       = 0x01;   /* Key init message    */
	public static final byte XM2_CT_KEYFINAL      = 0x02;   /* Key final message   */
	public static final byte XM2_CT_ALERT         = 0x03;   /* Alert message       */
	public static final byte XM2_CT_NEW_PROFILE   = 0x0a;   /* Profile download    */
	
	/* SCP3 Content Types */
	public static final byte SCP3_CT_KEY_INIT      = 0x31;
	public static final byte SCP3_CT_KEY_FINAL     = 0x32;
	public static final byte SCP3_CT_RESUME_INIT   = 0x33;
	public static final byte SCP3_CT_RESUME_FINAL  = 0x34;
	public static final byte SCP3_CT_NEW_PROFILE   = 0x35;
	public static final byte SCP3_CT_NOKEY         = 0x36;
	/**
	 * KSClient3.decode tests this value as a bitmask, so any type byte with all of its bits set is
	 * treated as a message.
	 */
	public static final byte SCP3_CT_MESSAGE       = 0x41;
	public static final byte SCP3_CT_COMPRESSED_MESSAGE  = 0x42;
	public static final byte SCP3_CT_LONG_MESSAGE = 0x44;
	
}
