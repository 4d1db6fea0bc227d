/*
 * Binds a PendingIntent to clicks on one view, after Operation has resolved the RemoteViews and
 * the view id.
 */
package com.norteren.app.remote_views;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

/** Sets the pending intent launched when the view is clicked. */
public class SetOnClickPendingIntent extends Operation {
    private Action pendingIntent;

    @Override
    public void doOperation(Scope scope, RemoteViews remoteViews, int id) {
        // The field should yield a PendingIntent, for example the result of StartActivity.
        PendingIntent pendingIntent = this.evalToType(
                this.pendingIntent, PendingIntent.class, scope);
        remoteViews.setOnClickPendingIntent(id, pendingIntent);
    }
}
