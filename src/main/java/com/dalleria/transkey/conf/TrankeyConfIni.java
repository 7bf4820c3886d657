/*
 * Concrete IniFile for the given path whose category is null.
 */
package com.dalleria.transkey.conf;

public class TrankeyConfIni extends IniFile {
	public TrankeyConfIni(String path) {
		super(path);
	}

	@Override
	public String getCategory() {
		return null;
	}
}
