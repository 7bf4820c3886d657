/*
 * Checked exception XSSValidater throws for a parameter holding a rejected character.
 */
package com.dalleria.transkey;

public class XSSValueExpection extends Exception {
	private static final long serialVersionUID = -5278218900205840591L;

	public XSSValueExpection() {
	}

	public XSSValueExpection(String msg) {
		super(msg);
	}
}
