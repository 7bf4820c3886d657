/*
 * Serializable holder for one uuid's state: a seed key, keyboards by id, input names mapped to
 * transkey ids, and a boolean flag that starts false. Both maps are raw HashMaps, so adding under
 * a key that is already present replaces the earlier value.
 */
package com.dalleria.transkey.data;

import com.dalleria.transkey.Keyboard;
import com.dalleria.transkey.SSKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TranskeyBean implements Serializable {
	private SSKey seeeKey;
	
	/**
	 * Holds Keyboard values keyed by keyboard id; the getter returns this live map, so callers
	 * cast its values.
	 */
	private Map keyboardMap = new HashMap();

	// tag name(inputId) / transkey id
	private Map inputMap = new HashMap();
	
	private boolean isPainType = false;

	public SSKey getSeeeKey() {
		return seeeKey;
	}

	public void setSeeeKey(SSKey seeeKey) {
		this.seeeKey = seeeKey;
	}

	public Map getKeyboardMap() {
		return keyboardMap;
	}

	public void setKeyboardMap(Map keyboardMap) {
		this.keyboardMap = keyboardMap;
	}

	public Map getInputMap() {
		return inputMap;
	}

	public void setInputMap(Map inputMap) {
		this.inputMap = inputMap;
	}
	
	public void addKeyboard(String keyboardId, Keyboard keyboard) {
		this.keyboardMap.put(keyboardId, keyboard);
	}
	
	public void addInput(String inputName, String transkeyId) {
		// Key and value order is input name, then transkey id, the reverse of the parameter order
		// in AbstractTranskeyDataProcces.addTranskeyInput.
		this.inputMap.put(inputName, transkeyId);
	}
	
	public boolean isPainType() {
		return isPainType;
	}

	public void setPainType(boolean isPainType) {
		this.isPainType = isPainType;
	}

}
