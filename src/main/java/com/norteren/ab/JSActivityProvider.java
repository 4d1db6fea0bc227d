package com.norteren.ab;

/**
 * An activity that owns a JSActivity, the bridge object pages and views use to reach it.
 */
public interface JSActivityProvider {
	/** The activity's JSActivity, or null before it is initialised. */
	Object getJSActivity();
}
