/*
 * Declares a layout element that carries a lazily evaluated class name.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;

/**
 * Fragment.
 */
public class LayoutFragment extends LayoutElement {

  private LazyField<StringValue> className;
}
