package com.norteren.app;

/**
 * An attribute value that names a mipmap or drawable, such as a launcher icon.
 */
public interface MipmapSource extends AttributeSource {
}
