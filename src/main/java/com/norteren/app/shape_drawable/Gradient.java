/*
 * Holds the settings of a shape's gradient as lazily resolved fields: its type, up to three
 * colours, direction, centre, radius and level use.
 */
package com.norteren.app.shape_drawable;

import com.norteren.ab.easy.LazyField;
import com.norteren.app.AppObject;
import com.norteren.app.BooleanValue;
import com.norteren.app.ColorAttributeSource;
import com.norteren.app.DimensionSource;
import com.norteren.app.DoubleValue;
import com.norteren.app.IntegerValue;
import com.norteren.app.StringValue;

/**
 * A gradient drawn inside a ShapeDrawable (the &lt;gradient&gt; element of a shape): type is
 * "linear", "radial" or "sweep". It is only input to the generated drawable XML.
 */
public class Gradient extends AppObject {
	private LazyField<StringValue> type;
	private LazyField<ColorAttributeSource> startColor;
	private LazyField<ColorAttributeSource> centerColor;
	private LazyField<ColorAttributeSource> endColor;
	/**
	 * The angle is in degrees, where 0 runs left to right.
	 */
	private LazyField<IntegerValue> angle;
	/**
	 * The centre coordinates are fractions of the shape's size, from 0 to 1.
	 */
	private LazyField<DoubleValue> centerX;
	private LazyField<DoubleValue> centerY;
	/**
	 * Only radial gradients use the radius.
	 */
	private LazyField<DimensionSource> gradientRadius;
	private LazyField<BooleanValue> useLevel;
}
