/*
 * Holds the outline's width and colour and an optional dash pattern, each as a lazily resolved
 * field.
 */
package com.norteren.app.shape_drawable;

import com.norteren.ab.easy.LazyField;
import com.norteren.app.AppObject;
import com.norteren.app.ColorAttributeSource;
import com.norteren.app.DimensionSource;

/**
 * The outline of a ShapeDrawable (the &lt;stroke&gt; element of a shape). A dash width and gap
 * make it dashed. It is only input to the generated drawable XML.
 */
public class Stroke extends AppObject {
	private LazyField<DimensionSource> width;
	private LazyField<ColorAttributeSource> color;
	/**
	 * Android draws dashes only when dashWidth is above zero; dashGap is the space between them.
	 */
	private LazyField<DimensionSource> dashWidth;
	private LazyField<DimensionSource> dashGap;
}
