/*
 * Stops an Android service using the intent from getIntent, in the same way Start launches one.
 * Failures while building the intent or stopping the service are passed to onError, with the
 * throwable stored as "error" in the scope, or rethrown if no handler is set.
 */
package com.norteren.app.service;

import android.content.Intent;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

public class Stop extends AppObject implements Action {
    private Action intent;
    private Action onError;

    @Override
    public Object execute(Scope scope) {
        try {
            Intent intent = getIntent(scope);

            // stopService only matches an already running service, so the intent must identify its
            // class. Without any intent action, an empty Intent is used.
            easy.context.stopService(intent);
        } catch (Throwable error) {
            if (onError != null) {
                scope.put("error", error);
                easy.execute(onError, scope);
            } else
                throw error;
        }
        return null;
    }

    public Intent getIntent(Scope scope) {
        Intent intent_value;
        if (intent != null) {
            // Accepts a platform Intent or the app's Intent wrapper. Any other result, null
            // included, raises an AppError naming the "intent" field.
            Object o = executeIfAction(intent, scope);
            if (o instanceof Intent)
                intent_value = (Intent) o;
            else if (o instanceof com.norteren.app.Intent)
                intent_value = ((com.norteren.app.Intent) o).getIntent(scope);
            else
                throw new CommonNode.AppError("Invalid intent value: " + o, "intent");
        } else
            intent_value = new Intent();
        return intent_value;
    }
}
