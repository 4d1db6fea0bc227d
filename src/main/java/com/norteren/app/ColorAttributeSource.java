package com.norteren.app;

/**
 * An attribute value that names a colour (a colour resource or a theme attribute).
 */
public interface ColorAttributeSource extends DrawableOrColorAttributeSource {
}
