/*
 * A script whose source text comes from a string field; execution goes through the common Script
 * path, and the trace adds that text.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class Expression extends Script {
    private LazyField<StringValue> text;

    @Override
    public String getText() {
        return text.get().getString();
    }

    @Override
    public String getSourceName() {
        return "Expression";
    }

    @Override
    public Object execute(Scope scope) {
        return super.executeCommon(scope);
    }

    @Override
    public String getTraceText() {
        // Example: the text a + 1 gives the base trace followed by a space and a + 1.
        return super.getTraceText() + " " + text.get().getString();
    }
}
