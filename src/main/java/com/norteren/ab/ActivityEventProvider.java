package com.norteren.ab;

/**
 * An activity that forwards its callbacks to listeners. A listener receives the callbacks of
 * every listener interface it implements (ActivityEventListener, On...Listener).
 */
public interface ActivityEventProvider {
	void addActivityEventListener(Object listener);

	void removeActivityEventListener(Object listener);
}
