package com.norteren.app;

import com.norteren.ab.easy.LazyField;

/**
 * This resource contains a view instance.
 */
public class LayoutResource extends Resource {

  private LazyField<View> view;
  
  /**
   * @return the view instance.
   */
  public View getView() {
    // Resolves the lazy field on each call, so the field must be set.
    return view.get();
  }
}
