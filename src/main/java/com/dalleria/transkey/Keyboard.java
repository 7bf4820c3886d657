/*
 * Serializable holder for four keyboard settings: two flags, a path string and a long index. Each
 * is set by the constructor and can be read or replaced through its getter and setter, with no
 * checks.
 */
package com.dalleria.transkey;

import java.io.Serializable;

public class Keyboard implements Serializable {
	/**
	 * Fixed serialVersionUID; changing it makes streams written with the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -3689082103861026773L;
	private boolean isTwin;
	private String path;
	private long index;
	private boolean isTextType;

	/**
	 * Stores the arguments as given, so path may be null.
	 */
	public Keyboard(boolean isTwin, String path, long index, boolean isTextType) {
		this.isTwin = isTwin;
		this.path = path;
		this.index = index;
		this.isTextType = isTextType;
	}

	public boolean isTwin() {
		return this.isTwin;
	}

	public void setTwin(boolean isTwin) {
		this.isTwin = isTwin;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getIndex() {
		return this.index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public boolean isTextType() {
		return this.isTextType;
	}

	public void setTextType(boolean isTextType) {
		this.isTextType = isTextType;
	}
}
