/*
 * Narrows a drawable-or-colour attribute to one that resolves to a drawable id.
 */
package com.norteren.app;

/**
 * An attribute value that names a drawable. getIntRef resolves it to a resource id.
 */
public interface DrawableAttributeSource extends DrawableOrColorAttributeSource {
	int getIntRef();
}
