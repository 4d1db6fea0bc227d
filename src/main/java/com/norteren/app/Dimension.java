/*
 * Exposes a generated dimension resource, named from the node id, both as a script action and as a
 * dimension source. getAttributeValue gives the reference, getIntRef resolves it to an id, and
 * getValue and execute read the dimension in pixels from the resources.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

/** The value of this dimension is accessible through easy.resources.
 */
public class Dimension extends AppObject implements Action, DimensionSource {
    private LazyField<DoubleValue> value;
    private LazyField<DimensionUnit> unit;

    @Override
    public Object execute(Scope scope) {
        scope.putResult(getValue());
        return scope.result();
    }

    @Override
    public int getIntRef() {
        return easy.getIntRef(getAttributeValue(), "dimen");
    }

    @Override
    public float getValue() {
        return easy.resources.getDimension(getIntRef());
    }

    @Override
    public String getAttributeValue() {
        // Example: node id 7 gives @dimen/_gen7.
        return "@dimen/_gen" + getNodeId();
    }
}
