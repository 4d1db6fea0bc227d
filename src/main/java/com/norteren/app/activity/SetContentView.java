/*
 * Action that replaces the activity's content, either through the no-view setContentView on
 * easyActivity or with a view built from the view action.
 */
package com.norteren.app.activity;

import android.view.View;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class SetContentView extends AppObject implements Action {

    private Action view;
    private Action ignoreDecor;

    @Override
    public Object execute(Scope scope) {
        // ignoreDecor defaults to false and is evaluated even when no view is configured.
        boolean needToIgnore = evalToBoolean(ignoreDecor, false, scope);
        if (view == null) {
            easy.easyActivity.setContentView(scope);
        } else {
            Object boxed = executeIfAction(view, scope);
            View viewObj;
            if (boxed instanceof View) {
                viewObj = (View) boxed;
            } else try {
                viewObj = easy.inflateView(boxed, scope);
            } catch (Error error) {
                throw new AppError("Cannot inflate view: " + boxed, "view");
            }

            easy.easyActivity.setContentView(viewObj, scope, needToIgnore);
        };
        return scope.result();
    }

}
