package com.norteren.app;

/**
 * Node of an android.widget.RelativeLayout (or a subclass): a group that places its children relative to each other.
 */
public class RelativeLayout extends ViewGroup {
}
