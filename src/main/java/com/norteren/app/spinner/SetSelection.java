/*
 * Selects the spinner item at the evaluated position, passing 0 as the fallback when resolving the
 * position action.
 */
package com.norteren.app.spinner;

import android.widget.Spinner;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

public class SetSelection extends SpinnerAction {
    private Action position;
    public Object execute(Scope scope) {
        int pos = evalToInteger(position, 0, scope);
        Spinner spinner = getSpinner(scope);

        spinner.setSelection(pos);
        if (debug())
            debug("Set selection to " + pos);
        return scope.result();
    }
}
