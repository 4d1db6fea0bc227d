package com.norteren.app.shape_drawable;

import com.norteren.ab.easy.LazyField;
import com.norteren.app.BooleanValue;
import com.norteren.app.DimensionSource;
import com.norteren.app.DoubleValue;
import com.norteren.app.ShapeDrawable;

/**
 * A ring shape (android:shape="ring").
 */
public class Ring extends ShapeDrawable {
	private LazyField<DimensionSource> innerRadius;
	private LazyField<DoubleValue> innerRadiusRatio;
	private LazyField<DimensionSource> thickness;
	private LazyField<DoubleValue> thicknessRatio;
	private LazyField<BooleanValue> useLevel;
}
