/*
 * Adds numeric accessors to an attribute value that holds a dimension.
 */
package com.norteren.app;

/**
 * A dimension. getValue gives it in pixels, getIntRef its resource id.
 */
public interface DimensionSource extends AttributeSource {
	float getValue();

	int getIntRef();
}
