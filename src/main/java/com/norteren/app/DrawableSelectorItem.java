/*
 * One entry of a drawable selector: a set of optional view-state flags, such as pressed or
 * checked, paired with the drawable or color attribute source for that state.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;

public class DrawableSelectorItem extends AppObject {
    private LazyField<BooleanValue> state_pressed;
    private LazyField<BooleanValue> state_focused;
    private LazyField<BooleanValue> state_window_focused;
    private LazyField<BooleanValue> state_enabled;
    private LazyField<BooleanValue> state_selected;
    private LazyField<BooleanValue> state_activated;
    private LazyField<BooleanValue> state_checkable;
    private LazyField<BooleanValue> state_checked;
    private LazyField<BooleanValue> state_hovered;
    private LazyField<DrawableOrColorAttributeSource> drawable;
}
