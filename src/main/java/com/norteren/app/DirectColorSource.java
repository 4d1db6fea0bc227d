package com.norteren.app;

/**
 * A colour defined in the app tree itself (a colour or a colour state list node), as opposed to
 * a reference to one.
 */
public interface DirectColorSource extends ColorAttributeSource {
}
