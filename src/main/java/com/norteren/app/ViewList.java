package com.norteren.app;

/**
 * The child views of a ViewGroup, in layout order.
 */
public class ViewList extends List {
}
