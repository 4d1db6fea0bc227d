package com.norteren.app;

/**
 * The items (DrawableSelectorItem) of a state list drawable, in selection order.
 */
public class DrawableSelectorList extends List {
}
