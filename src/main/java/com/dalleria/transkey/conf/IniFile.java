/*
 * Loads a properties-format file into a map of string settings while the object is built.
 * Subclasses read settings by name and name a category; callers can take the whole map. A missing
 * file or a failed read leaves the map empty.
 */
package com.dalleria.transkey.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class IniFile {
	/**
	 * getData returns this same map, so changes made through it show in getSetting.
	 */
	private Map settings = new HashMap();

	public IniFile(String path) {
		File f = new File(path);
		if (f.exists())
			loadIniFile(f);
	}

	protected String getSetting(String settingName) {
		// Unknown names give null.
		return (String) this.settings.get(settingName);
	}

	public Map getData() {
		return this.settings;
	}

	public abstract String getCategory();

	private void loadIniFile(File f) {
		FileInputStream in = null;
		try {
			Properties p = new Properties();
			in = new FileInputStream(f);
			// Keys are copied only after load succeeds, so a failed load copies nothing.
			p.load(in);

			Set key = p.keySet();
			Iterator i = key.iterator();
			while (i.hasNext()) {
				String ikey = (String) i.next();
				this.settings.put(ikey, p.getProperty(ikey));
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			// The stream is closed even after a failure; close errors are ignored.
			if (in != null)
				try {
					in.close();
				} catch (IOException e1) {
				}
		}
	}
}
