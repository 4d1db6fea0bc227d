package com.norteren.app;

/**
 * Names a style. Executing it gives the style resource id.
 */
public interface StyleSource extends AttributeSource, Action {
}
