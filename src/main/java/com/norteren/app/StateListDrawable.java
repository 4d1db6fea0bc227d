package com.norteren.app;

import com.norteren.ab.easy.LazyField;

/**
 * The flags apply to the whole state list; items holds the per-state choices.
 */
public class StateListDrawable extends XmlDrawable {
    private LazyField<BooleanValue> constantSize;
    private LazyField<BooleanValue> variablePadding;
    private LazyField<BooleanValue> dither;
    // The list of drawables to select for various states.
    private LazyField<DrawableSelectorList> items;
}
