/*
 * A single getter for a reference string; CommonNode reads it instead of running the node.
 */
package com.norteren.ab.easy;

/**
 * Something that names an Android resource or id by a reference string such as "@color/_gen5",
 * "@layout/_gen42" or "@id/save". Easy.getIntRef resolves the string to a resource id.
 */
public interface ResourceReferenceProvider {
	String getReference();
}
