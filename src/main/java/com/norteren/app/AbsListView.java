package com.norteren.app;

/**
 * Node of an android.widget.AbsListView subclass: a scrolling list of adapter views.
 */
public class AbsListView extends ViewGroup {
}
