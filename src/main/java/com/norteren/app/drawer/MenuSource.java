package com.norteren.app.drawer;

/**
 * Marks what can be a Drawer's menu. It is not com.norteren.app.MenuSource: a drawer menu is a
 * view (NativeMenu) that sets up its own menu.
 */
public interface MenuSource {
}
