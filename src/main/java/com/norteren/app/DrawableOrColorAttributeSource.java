package com.norteren.app;

/**
 * An attribute value that may be either a drawable or a colour.
 */
public interface DrawableOrColorAttributeSource extends AttributeSource {
}
