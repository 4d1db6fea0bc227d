/*
 * Holds one lazily resolved dimension for each side of the shape's padding, which insets the
 * content drawn over the shape.
 */
package com.norteren.app.shape_drawable;

import com.norteren.ab.easy.LazyField;
import com.norteren.app.AppObject;
import com.norteren.app.DimensionSource;

/**
 * The padding of a ShapeDrawable (the &lt;padding&gt; element of a shape). It is only input to
 * the generated drawable XML; nothing reads it at runtime.
 */
public class Padding extends AppObject {
	private LazyField<DimensionSource> left;
	private LazyField<DimensionSource> top;
	private LazyField<DimensionSource> right;
	private LazyField<DimensionSource> bottom;
}
