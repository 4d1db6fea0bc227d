package com.norteren.app;

/**
 * Node of an android.widget.FrameLayout (or a subclass): a group that stacks its children.
 */
public class FrameLayout extends ViewGroup {
}
