package com.norteren.app;

/**
 * Names a layout resource; getAttributeValue gives a reference such as "@layout/_gen42".
 */
public interface LayoutSource extends AttributeSource {
}
