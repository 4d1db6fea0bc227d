/*
 * Base for generated image resources, named from the node's int id and stored under mipmap or
 * drawable according to isMipMap. getReference builds the reference, getIntRef resolves it, and
 * execute loads the Drawable into the scope result.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;

public abstract class Drawable extends AppObject implements Action,
        ResourceReferenceProvider, DrawableAttributeSource,
        MipmapSource {
    private LazyField<BooleanValue> isMipMap;

    @Override
    public Object execute(Scope scope) {
        int id = easy.getIntRef(getReference(), "drawable");
        android.graphics.drawable.Drawable drawable =
                easy.resources.getDrawable(id);
        scope.putResult(drawable);
        return scope.result();
    }

    public boolean isMipMap() {
        // An absent flag means drawable rather than mipmap.
        return isMipMap != null && isMipMap.get().getBoolean();
    }

    public String getResourceName() {
        return "_gen" + getIntId();
    }

    @Override
    public String getReference() {
        // Example: int id 12 with isMipMap false gives @drawable/_gen12.
        return (isMipMap() ? "@mipmap/": "@drawable/") + getResourceName();
    }

    @Override
    public String getAttributeValue() {
        return getReference();
    }

    @Override
    public int getIntRef() {
        return easy.getIntRef(getReference(), "drawable");
    }
}
