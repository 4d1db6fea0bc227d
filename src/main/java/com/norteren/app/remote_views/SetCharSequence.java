/*
 * Calls the RemoteViews method named by the inherited method field on the resolved view, passing a
 * string value.
 */
package com.norteren.app.remote_views;

import android.widget.RemoteViews;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

public class SetCharSequence extends Update {
    private Action value;

    @Override
    public void updateViews(RemoteViews remoteViews, Scope scope, int id, String method) {
        // An absent value becomes an empty string.
        String value = evalToString(this.value, "", scope);
        remoteViews.setCharSequence(id, method, value);
    }
}
