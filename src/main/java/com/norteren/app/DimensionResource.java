/*
 * A resource entry whose only field holds the source of a dimension value.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;

public class DimensionResource extends Resource {
    private LazyField<DimensionSource> dimension;
}
