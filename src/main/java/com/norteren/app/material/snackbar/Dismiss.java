/*
 * Evaluates the snackbar field, dismisses that snackbar and returns it, so later steps can still
 * use it; any other value throws AppError.
 */
package com.norteren.app.material.snackbar;

import com.google.android.material.snackbar.Snackbar;
import com.norteren.ab.easy.Scope;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

public class Dismiss extends AppObject implements com.norteren.app.Action {
    private com.norteren.app.Action snackbar;

    @Override
    public Object execute(Scope scope) {
        executeBoxed("snackbar", snackbar, scope);
        Object snackbarValue = scope.result();
        if (snackbarValue instanceof Snackbar) {
            Snackbar s = (Snackbar) snackbarValue;
            s.dismiss();
        } else
            throw new CommonNode.AppError("Wrong  type for snackbar: " + typeOf(snackbarValue));
        scope.putResult(snackbarValue);
        return scope.result();
    }
}
