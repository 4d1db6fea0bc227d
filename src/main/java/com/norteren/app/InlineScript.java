/*
 * A Script whose source text is the inline code string, reported under the source name
 * "InlineScript"; executing it defers to executeCommon.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class InlineScript extends Script {
    private LazyField<StringValue> code;
    @Override
    public String getText() {
        return code.get().getString();
    }

    @Override
    public String getSourceName() {
        return "InlineScript";
    }

    @Override
    public Object execute(Scope scope) {
        return super.executeCommon(scope);
    }
}
