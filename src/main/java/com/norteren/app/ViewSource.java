package com.norteren.app;

import com.norteren.ab.easy.ResourceReferenceProvider;

/**
 * Names a view; getReference gives its id reference such as "@id/_gen42".
 */
public interface ViewSource extends ResourceReferenceProvider {
}
