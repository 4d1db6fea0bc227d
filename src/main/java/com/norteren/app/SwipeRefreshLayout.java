package com.norteren.app;

/**
 * Node of an androidx.swiperefreshlayout.widget.SwipeRefreshLayout (or a subclass).
 */
public class SwipeRefreshLayout extends ViewGroup {
}
