package com.norteren.app.shape_drawable;

import com.norteren.app.ShapeDrawable;

/**
 * A horizontal line shape (android:shape="line"); its stroke gives the line.
 */
public class Line extends ShapeDrawable {
}
