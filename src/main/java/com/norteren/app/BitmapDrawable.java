/*
 * Describes a bitmap drawable through lazily loaded attributes: its source drawable, how it tiles
 * and aligns, and its rendering flags.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.app.bitmap.TileMode;

public class BitmapDrawable extends XmlDrawable {

    private LazyField<DrawableAttributeSource> drawable;

    private LazyField<BooleanValue> antialias;

    private LazyField<TileMode> tileMode;

    private LazyField<Gravity> gravity;

    private LazyField<BooleanValue> dither;

    private LazyField<BooleanValue> filter;

}
