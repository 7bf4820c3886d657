/*
 * Serializable wrapper around one session key string, set by constructor, setter or the public
 * field.
 */
package com.dalleria.transkey;

import java.io.Serializable;

public class SSKey implements Serializable {
	private static final long serialVersionUID = 1608685129311625167L;
	public String sessionKey;

	public SSKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	/**
	 * Leaves sessionKey null until it is set.
	 */
	public SSKey() {
	}

	public String getSessionKey() {
		return this.sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}
}
