package com.norteren.app;

import com.norteren.ab.easy.LazyField;

/**
 * A resource containing a color value
 *
 */
public class ColorResource extends Resource {

    /**
     * The color value this resource holds.
     */
    private LazyField<ColorAttributeSource> color;

}
