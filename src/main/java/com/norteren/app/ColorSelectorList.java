package com.norteren.app;

/**
 * The items (ColorSelectorItem) of a colour state list, in selection order.
 */
public class ColorSelectorList extends List {
}
