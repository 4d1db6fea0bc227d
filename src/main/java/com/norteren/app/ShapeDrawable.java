/*
 * Declares the size, fill color, padding, gradient and stroke shared by concrete shape drawables
 * as lazily resolved fields. It is abstract and has no methods of its own.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.app.shape_drawable.Gradient;
import com.norteren.app.shape_drawable.Padding;
import com.norteren.app.shape_drawable.Stroke;

public abstract class ShapeDrawable extends XmlDrawable {
    private LazyField<DimensionSource> width;
    private LazyField<DimensionSource> height;
    private LazyField<ColorAttributeSource> color;
    private LazyField<Padding> padding;
    // A gradient to be drawn inside the shape.
    private LazyField<Gradient> gradient;
    private LazyField<Stroke> stroke;
    
}
