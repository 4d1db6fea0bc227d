/*
 * Lets a spinner adapter's data be replaced after the adapter is created.
 */
package com.norteren.app.spinner;

/**
 * An adapter whose data can be replaced.
 */
public interface Updatable {
	void update(Object data);
}
