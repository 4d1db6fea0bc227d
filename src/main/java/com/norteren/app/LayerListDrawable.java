package com.norteren.app;

import com.norteren.ab.easy.LazyField;

/**
 * This drawable consists of a list of layered items.
 */
public class LayerListDrawable extends XmlDrawable {
  
  /**
   * The layered items of this drawable, held as a child list.
   */
  private LazyField<List> items;
}
