package com.norteren.app.remote_views;

import android.widget.RemoteViews;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.CommonNode;

/** Executes a method on the remote views. */
public abstract class Update extends Operation {

    /** The name of the {@link RemoteViews} method.
        The list of available methods is shown in the official Android
        {@link RemoteViews} documentation. */
    private Action method;

    @Override
    public void doOperation(Scope scope, RemoteViews remoteViews, int id) {
        // The method field is required, and its name is passed unchanged to the subclass's
        // RemoteViews call.
        String method = evalToString(this.method, null, scope);
        if (method == null)
            throw new CommonNode.AppError("No method", "method");
        // Subclasses supply the value and choose which RemoteViews setter applies the method to
        // the view.
        updateViews(remoteViews, scope, id, method);
    }

    /** Updates the remote views using the given information. */
    public abstract void updateViews(
            RemoteViews remoteViews, Scope scope, int id, String method);
}
