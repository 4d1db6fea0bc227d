/*
 * Adds an action button to a snackbar: the label field sets its text, and the onClick field runs
 * when it is tapped.
 */
package com.norteren.app.material.snackbar;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.norteren.ab.easy.Scope;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

public class Action extends AppObject {

    private com.norteren.app.Action label;
    private com.norteren.app.Action onClick;

    public void setupSnackbar(final Snackbar sb, Scope scope) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap gets a fresh scope holding the tapped view and the snackbar, separate
                // from the setup scope.
                Scope scope = makeNewScope();
                scope.put("view", v);
                scope.put("snackbar", sb);
                executeBoxed("onClick", onClick, scope);
            }
        };
        executeBoxed("label", label, scope);
        Object labelValue = scope.result();
        // An Integer label is used as a string resource id, anything else through toString.
        if (labelValue == null) throw new CommonNode.AppError("The field 'label' evaluated to null");
        if (labelValue instanceof Integer) {
            sb.setAction((Integer) labelValue, listener);
        } else {
            sb.setAction(labelValue.toString(), listener);
        }
    }
}
