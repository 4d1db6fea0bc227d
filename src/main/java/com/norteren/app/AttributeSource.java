/*
 * A single getter returning the text written as an attribute value in generated resource XML.
 */
package com.norteren.app;

/**
 * A node that can stand as the value of an attribute in a generated resource XML file, e.g.
 * "@layout/_gen42", "@color/_gen5", "?attr/colorPrimary" or a plain choice value.
 */
public interface AttributeSource {
	String getAttributeValue();
}
