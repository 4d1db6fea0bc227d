/*
 * Action that sets the activity result, with resultCode defaulting to RESULT_OK and the intent
 * optional.
 */
package com.norteren.app.activity;

import android.content.Intent;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class SetResult extends AppObject implements Action {

    private Action intent;
    private Action resultCode;

    @Override
    public Object execute(Scope scope) {
        Intent intent = getIntent(scope);
        int resultCodeValue = evalToInteger(resultCode, android.app.Activity.RESULT_OK, scope);
        if (intent != null) {
            easy.activity.setResult(resultCodeValue, intent);
        } else {
            easy.activity.setResult(resultCodeValue);
        }
        return scope.result();
    }

    /**
     * A platform Intent is returned as is, an app Intent wrapper is converted through its own
     * getIntent, and any other value, null included, raises AppError; with no intent action it
     * returns null, so execute calls setResult without data.
     */
    public Intent getIntent(Scope scope) {
        if (intent != null) {
            Object intentValue = executeIfAction(intent, scope);
            if (intentValue instanceof Intent) {
                return (Intent) intentValue;
            } else if (intentValue instanceof com.norteren.app.Intent) {
                return ((com.norteren.app.Intent) intentValue).getIntent(scope);
            } else {
                throw new AppError("Invalid intent value: " + intentValue, "intent");
            }
        } else {
            return null;
        }
    }

}
