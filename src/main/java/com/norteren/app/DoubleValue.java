/*
 * A constant double action that puts its value into the scope result.
 */
package com.norteren.app;

import com.norteren.ab.easy.Scope;

public class DoubleValue extends PrimitiveValue implements AttributeSource {
    private double value_;
    @Override
    public Object execute(Scope scope) {
        scope.putResult(value_);
        return scope.result();
    }

    public double getDouble() {
        return value_;
    }

    /**
     * Returns null, so a double is never used as a view attribute value.
     */
    @Override
    public String getAttributeValue() {
        // This is not a view attribute !
        return null;
    }
}
