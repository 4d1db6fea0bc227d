/*
 * Evaluates its value, and when the result is a script function it calls that function with no
 * arguments and the scope as its scope, putting the outcome in the scope result.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;

import org.mozilla.javascript.Function;

public class Execute extends AppObject implements Action {
    private LazyField<Action> value;

    @Override
    public Object execute(Scope scope) {
        Object value = executeIfAction(this.value, scope);
        // Values other than functions pass through unchanged.
        if (value instanceof Function)
            value = ((Function) value).call(easy.cx(), scope.toScriptable(), null,
                    new Object[0]);
        scope.putResult(value);
        return scope.result();
    }
}
