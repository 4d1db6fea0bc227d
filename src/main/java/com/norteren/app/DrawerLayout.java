package com.norteren.app;

/**
 * Node of an androidx.drawerlayout.widget.DrawerLayout (or a subclass).
 */
public class DrawerLayout extends ViewGroup {
}
