/*
 * A resource entry whose only field holds the drawable to generate.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;

public class DrawableResource extends Resource {
    private LazyField<Drawable> drawable;
}
