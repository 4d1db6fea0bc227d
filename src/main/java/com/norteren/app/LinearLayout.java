package com.norteren.app;

/**
 * Node of an android.widget.LinearLayout (or a subclass): a group that lines its children up in a row or column.
 */
public class LinearLayout extends ViewGroup {
}
