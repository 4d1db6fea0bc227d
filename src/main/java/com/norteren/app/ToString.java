/*
 * Converts an action's value to text, decoding byte arrays with the default charset and writing
 * null as the text null. The text is stored as the scope result and also returned.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

public class ToString extends AppObject implements Action {
    private LazyField<Action> value;

    @Override
    public Object execute(Scope scope) {
        Object v = executeIfAction(value, scope);
        if (v instanceof byte[]) v = new String((byte[])v);
        String r = v != null ? v.toString() : "null";
        scope.putResult(r);
        return r;
    }
}
