/*
 * restoreFromString takes text produced by persistToString and changes this object rather than
 * building a new one.
 */
package com.norteren.ab.easy;

/**
 * A value that can be saved as a string and restored from it in place.
 */
public interface Persistable {
	String persistToString();

	void restoreFromString(String data);
}
