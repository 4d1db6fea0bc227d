/*
 * Update and Operation resolve the view id and the method name first, then this class evaluates
 * value as an integer and passes it to that method through RemoteViews.setInt.
 */
package com.norteren.app.remote_views;

import android.widget.RemoteViews;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

/** Executes a method on the given remote views. */
public class SetInt extends Update {
    private Action value;

    @Override
    public void updateViews(RemoteViews remoteViews, Scope scope, int id, String method) {
        int value = evalToInteger(this.value, null, scope);
        if (debug()) debug("execute value=" + value
                    + ", id=" + id);
        remoteViews.setInt(id, method, value);
    }
}
