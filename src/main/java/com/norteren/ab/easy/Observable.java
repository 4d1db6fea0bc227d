/*
 * Adds and removes observers; each registration comes with the observer's scope.
 */
package com.norteren.ab.easy;

/**
 * Something observers can follow. The scope is the one the observer runs in.
 */
public interface Observable {
	void observe(Observer o, Scope scope);

	void unobserve(Observer o, Scope scope);
}
