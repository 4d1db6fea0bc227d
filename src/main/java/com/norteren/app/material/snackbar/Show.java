/*
 * Evaluates the snackbar field and shows that snackbar, optionally replacing its text first; a
 * value that is not a snackbar throws AppError.
 */
package com.norteren.app.material.snackbar;

import com.google.android.material.snackbar.Snackbar;
import com.norteren.ab.easy.Scope;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

public class Show extends AppObject implements com.norteren.app.Action {
    private com.norteren.app.Action snackbar;
    private com.norteren.app.Action text;

    @Override
    public Object execute(Scope scope) {
        executeBoxed("snackbar", snackbar, scope);
        Object snackbarValue = scope.result();
        if (snackbarValue instanceof Snackbar) {
            Snackbar s = (Snackbar) snackbarValue;
            // When the text evaluates to null the existing text is kept; an Integer is used as a
            // string resource id.
            if (this.text != null) {
                executeBoxed("text", text, scope);
                Object textValue = scope.result();
                if (textValue instanceof Integer) {
                    s.setText((Integer) textValue);
                } else if (textValue != null){
                    s.setText(textValue.toString());
                }
            }
            s.show();
        } else
            throw new CommonNode.AppError("Wrong  type for snackbar: " + typeOf(snackbarValue));
        // Returns the same snackbar so a later Dismiss can act on it.
        scope.putResult(snackbarValue);
        return scope.result();
    }
}
