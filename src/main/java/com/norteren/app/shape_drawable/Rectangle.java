/*
 * Holds a rectangle's corner radii as lazily resolved dimensions.
 */
package com.norteren.app.shape_drawable;

import com.norteren.ab.easy.LazyField;
import com.norteren.app.DimensionSource;
import com.norteren.app.ShapeDrawable;

/**
 * A rectangle shape (android:shape="rectangle"), optionally with rounded corners.
 */
public class Rectangle extends ShapeDrawable {
	/**
	 * radius applies to all four corners, and a per-corner value overrides it for that corner.
	 */
	private LazyField<DimensionSource> radius;
	private LazyField<DimensionSource> topLeftRadius;
	private LazyField<DimensionSource> topRightRadius;
	private LazyField<DimensionSource> bottomLeftRadius;
	private LazyField<DimensionSource> bottomRightRadius;
}
