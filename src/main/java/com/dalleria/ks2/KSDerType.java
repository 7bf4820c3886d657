package com.dalleria.ks2;

/**
 *  DER parameter type.
 *  	<p>ret(int)		: number of bytes consumed by the decoded element (or its header for constructed types).</p>
 *  	<p>len(int)		: DER content length</p>
 *  	<p>num(int)		: integer type DER value</p>
 *  	<p>spec(int)		: context specific tag</p>
 *  	<p>unusedBit(int)	: BITSTRING unused bits</p>
 *  	<p>dest(byte[])	: decoded DER value</p>
 *  	<p>bool(boolean)	: boolean type DER value</p>
 * 
 */
public class KSDerType implements java.io.Serializable
{
	/**
	 * ret is how far the caller should advance. Fields a decoder does not set keep these defaults.
	 */
	public int ret = 0;
	public int len = 0;
	public int num = 0;
	public int spec = 0;
	public int unusedBit = 0;
	public byte[] dest = null;
	public boolean bool = false;

}
