package com.dalleria.transkey;

import java.awt.Polygon;

/**
 * One key of a keyboard layout: its name (a character, "" for a blank dummy key, or a function
 * key's name) and its bounds on the keyboard image.
 */
public class Key {
	public String name;
	/**
	 * TransKey fills it with the four corners of a key's rectangle, in keyboard-image pixels.
	 */
	public Polygon bounds;

	public Key(String name, Polygon bounds) {
		this.name = name;
		this.bounds = bounds;
	}
}
