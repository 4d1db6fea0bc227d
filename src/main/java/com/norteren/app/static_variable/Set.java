/*
 * Stores the evaluated value in the process-wide Easy.sharedData map under the given name, where
 * Get can read it. A null value removes the entry instead, so later reads return null either way.
 * The value also becomes the scope result.
 */
package com.norteren.app.static_variable;

import com.norteren.ab.easy.Easy;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;
import com.norteren.app.StringValue;

public class Set extends AppObject implements Action {
    private StringValue name;
    private Action value;

    public Object execute(Scope scope) {
        // Checked before the value action runs, so a missing name causes none of that action's
        // side effects.
        if (name == null || name.isEmpty() )
            throw new CommonNode.AppError("The name is null or empty", "name");

        Object result = executeIfAction(value, scope);

        scope.putResult(result);

        String name_string = name.getString();

        // Removing rather than storing null keeps the map free of null entries.
        if (result == null) {
            Easy.sharedData.remove(name_string);

            if (debug())
                debug("Removed static variable " + name_string);

        } else {

            Easy.sharedData.put(name_string, result);

            if (debug())
                debug("Assigned static variable '" + name_string + "', value type=" + typeOf(result) + ", value=" + result);

        }
        return scope.result();
    }
}
