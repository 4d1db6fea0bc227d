/*
 * A functional interface, so a lambda can serve as the change callback.
 */
package com.norteren.ab.easy;

/**
 * Told when an observed object changes; source is the object that changed.
 */
@FunctionalInterface
public interface Observer {
	void objectChanged(Object source);
}
