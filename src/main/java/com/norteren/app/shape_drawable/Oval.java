package com.norteren.app.shape_drawable;

import com.norteren.app.ShapeDrawable;

/**
 * An oval shape (android:shape="oval").
 */
public class Oval extends ShapeDrawable {
}
