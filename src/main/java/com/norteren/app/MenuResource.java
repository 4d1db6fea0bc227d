/*
 * Wraps a lazily evaluated Menu and returns it on demand.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;

public class MenuResource extends Resource {

  private LazyField<Menu> menu;

  public Menu getMenu() {
    return menu.get();
  }
}
