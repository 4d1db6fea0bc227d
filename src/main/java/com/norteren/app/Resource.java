package com.norteren.app;

import com.norteren.app.app.Feature;

/**
 * An app resource definition (colour, dimension, drawable, layout, menu, string, style). It is a
 * feature, so it is found by name in the feature table.
 */
public abstract class Resource extends Feature {
}
