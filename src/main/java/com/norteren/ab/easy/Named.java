/*
 * A single getter; the name is the key a node is found by.
 */
package com.norteren.ab.easy;

/**
 * A node with a name, by which it can be found as a feature.
 */
public interface Named {
	String getName();
}
