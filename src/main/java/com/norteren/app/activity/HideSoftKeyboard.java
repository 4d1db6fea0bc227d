/*
 * Action that hides the on-screen keyboard for the current activity and returns the scope's
 * result.
 */
package com.norteren.app.activity;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class HideSoftKeyboard extends AppObject implements Action {

    @Override
    public Object execute(Scope scope) {
        try {

            InputMethodManager imm =
                    (InputMethodManager) easy.context.getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
            View view = easy.activity.getCurrentFocus();
            // The focused view supplies the window token; with nothing focused, a newly made View
            // stands in.
            if (view == null) {
                // no view has focus, create a temporary view
                view = new View (easy.activity);
            };
            imm.hideSoftInputFromWindow(
                    view.getWindowToken(),
                    0);
        } catch (Throwable e) {

        }
        return scope.result();
    }

}
