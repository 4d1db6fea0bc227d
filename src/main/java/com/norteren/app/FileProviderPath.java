/*
 * Holds two string-valued fields, path and root, and defines no behaviour of its own.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;

public class FileProviderPath extends AppObject {
    private LazyField<StringValue> path;
    private LazyField<StringValue> root;
}
