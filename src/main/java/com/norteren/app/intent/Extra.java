/*
 * Reads one extra from an intent. The name is evaluated first, then the intent action; when that
 * action is absent, easy.intent is used instead. The value stored under the name becomes the scope
 * result and the return value.
 */
package com.norteren.app.intent;

import android.content.Intent;
import android.os.Bundle;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class Extra extends AppObject implements Action
{
    private Action name;
    private Action intent;

    @Override
    public Object execute(final Scope scope)
    {
        String name = evalToString(this.name, null, scope);
        if (name == null || name.length() == 0)
            throw new AppError("The name is null or empty", "name");

        Object intent = executeIfAction(this.intent, scope);

        Bundle extras;
        // A non-null intent result must be an Intent; any other type raises an AppError on the
        // intent field.
        if (intent != null) {
            if (!(intent instanceof Intent))
                throw new AppError("Wrong type, expected Intent, got " + typeOf(intent), "intent");

            extras = ((Intent)intent).getExtras();
        } else {
            if (easy.intent == null)
                throw new AppError("No intent", "intent");

            extras = easy.intent.getExtras();
        }

        // getExtras can give no bundle at all; that case yields null, the same as a name that is
        // not present.
        if (extras != null)
            scope.putResult(extras.get(name));
        else
            scope.putResult(null);

        debug("name=" + name + ", value=" + scope.result());

        return scope.result();
    }
}
