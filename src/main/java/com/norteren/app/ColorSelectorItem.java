package com.norteren.app;

import com.norteren.ab.easy.LazyField;

/**
 * An item of a color selector: a color and the states it applies to.
 */
public class ColorSelectorItem extends AppObject {

    private LazyField<ColorAttributeSource> color;
    /**
     * The states this item's color applies to, one optional flag per state.
     */
    private LazyField<BooleanValue> state_pressed;
    private LazyField<BooleanValue> state_focused;
    private LazyField<BooleanValue> state_selected;
    private LazyField<BooleanValue> state_checkable;
    private LazyField<BooleanValue> state_checked;
    private LazyField<BooleanValue> state_enabled;
    private LazyField<BooleanValue> state_activated;
    private LazyField<BooleanValue> state_window_focused;
    private LazyField<BooleanValue> state_hovered;

}
