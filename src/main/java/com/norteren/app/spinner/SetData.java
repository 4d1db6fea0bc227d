/*
 * Pushes freshly evaluated data into a spinner's existing adapter, which only works when that
 * adapter implements Updatable, such as the one from StringArrayAdapter. Null data and an adapter
 * that cannot update are only reported in debug output, never raised. The scope's current result
 * is returned unchanged.
 */
package com.norteren.app.spinner;

import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

public class SetData extends SpinnerAction {
    private Action data;
    public Object execute(Scope scope) {
        Object array = executeIfAction(data, scope);
        if (array != null) {
            Spinner spinner= getSpinner(scope);

            SpinnerAdapter adapter = spinner.getAdapter();

            // A null adapter also fails instanceof, so it falls into the debug-only branch.
            if (adapter instanceof Updatable) {
                ( (Updatable) adapter).update(array);
                if (debug())
                    debug("Spinner data updated");

            } else {
                if (debug())
                    debug("The adapter is null or does not allow data update");
            }
        } else {
            if (debug())
                debug("The data evaluated to null");
        }
        return scope.result();
    }
}
