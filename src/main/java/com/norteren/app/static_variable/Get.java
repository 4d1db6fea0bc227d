/*
 * Reads a process-wide value from Easy.sharedData under the evaluated name and makes it the scope
 * result. An absent name yields null, which is the same outcome Set produces when it stores null.
 */
package com.norteren.app.static_variable;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

public class Get extends AppObject implements Action {
    private StringValue name;

    public Object execute(Scope scope) {
        Object value = Easy.sharedData.get(name.getString());

        scope.putResult(value);

        if (debug())
            debug("Retrieving static variable '" + name + "', value type=" + typeOf(value) + ", value=" + value);

        return scope.result();
    }
}
