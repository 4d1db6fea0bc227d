package com.norteren.app;

/**
 * An attribute value that is a string (literal text or a string resource reference).
 */
public interface StringAttributeSource extends AttributeSource {
}
