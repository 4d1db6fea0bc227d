/*
 * Builds a Material Snackbar from evaluated fields and returns it without showing it, so that Show
 * and Dismiss can act on the returned object. Text, duration and anchor view are evaluated in that
 * order in the given scope, each result read back from scope.result().
 */
package com.norteren.app.material;

import android.view.View;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

public class Snackbar extends AppObject implements Action {

    private Action text;
    private Action duration;
    private Action view;
    private com.norteren.app.material.snackbar.Action action;

    @Override
    public Object execute(Scope scope) {
        executeBoxed("text", text, scope);
        Object textValue = scope.result();
        int textId = 0;
        String textString = "";
        // An Integer text is taken as a string resource id; anything else is converted with
        // toString.
        if (textValue instanceof Integer) {
            textId = (Integer) textValue;
        } else {
            textString = textValue == null ? "" : textValue.toString();
        }
        // Without a duration field the snackbar is short; a String must be short, long or
        // indefinite, a Number is passed on as its int value, and anything else throws AppError.
        int duration = com.google.android.material.snackbar.Snackbar.LENGTH_SHORT;
        if (this.duration != null) {
            executeBoxed("duration", this.duration, scope);
            Object durationValue = scope.result();
            if (durationValue instanceof String) {
                if ("short".equals(durationValue)) duration = com.google.android.material.snackbar.Snackbar.LENGTH_SHORT;
                else if ("long".equals(durationValue)) duration = com.google.android.material.snackbar.Snackbar.LENGTH_LONG;
                else if ("indefinite".equals(durationValue)) duration = com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE;
                else throw new CommonNode.AppError("Wrong value for duration: " + durationValue);
            } else if (durationValue instanceof Number) {
                duration = ((Number) durationValue).intValue();
            } else throw new CommonNode.AppError("Wrong type for duration: " + typeOf(durationValue));
        }
        View v = null;
        if (view != null) {
            v = evalToView(view, scope);
        }
        // Fallback anchor: the view with the app id named contentHolder if that id exists, else
        // the activity's content root.
        if (v == null) {
            int id = easy.getIntRef("contentHolder", "id");
            if (id > 0) {
                v = easy.activity.findViewById(id);
            }
            if (v == null) {
                v = easy.activity.findViewById(android.R.id.content);
            }
        }
        com.google.android.material.snackbar.Snackbar snackbar;
        // Only a positive id selects the resource overload of make.
        if (textId > 0) {
            snackbar = com.google.android.material.snackbar.Snackbar.make(v, textId, duration);
        } else {
            snackbar = com.google.android.material.snackbar.Snackbar.make(v, textString, duration);
        }
        if (action != null) {
            action.setupSnackbar(snackbar, scope);
        }
        // The snackbar is stored as the scope result and also returned.
        scope.putResult(snackbar);
        return scope.result();
    }
}
