package com.norteren.app.remote_views;

import android.widget.RemoteViews;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

/**
 * Base for actions on a RemoteViews: it finds the views, resolves the target view id and hands
 * both to a subclass.
 */
public abstract class Operation extends AppObject implements Action {
    /** The remote views managed by this operation.

        The context of this node must have a "_remoteViews_"
        property that holds the RemoteViews instance when this
        field is null. */
    private Action remoteViews;

    /** The view being updated. */
    private Action view;

    public Object execute(Scope scope) {
        RemoteViews rv = null;
        if (remoteViews != null) {
            // A value that is not a RemoteViews leaves rv null and fails with the same error as
            // running outside a remote view.
            Object rvRes = executeIfAction(remoteViews, scope, true);
            if (rvRes instanceof RemoteViews)
                rv = (RemoteViews) rvRes;
        } else rv = (RemoteViews) scope.get("_remoteViews_");

        if (rv == null)
            throw new CommonNode.AppError("Not in a remote view");
        doOperation(scope, rv);
        return scope.result();
    }

    /**
     * The view field is required; a missing field or a null evaluation raises AppError.
     */
    public void doOperation(Scope scope, RemoteViews rv) {
        if (view != null) {
            String vid = evalToResourceReference(view, null, scope);
            if (vid == null)
                throw new CommonNode.AppError("No view", "view");
            // The view reference is resolved as an "id" resource.
            int id = easy.getIntRef(vid, "id");
            doOperation(scope, rv, id);
        } else
            throw new CommonNode.AppError(
                    "The view reference is null", "view");
    }

    public abstract void doOperation(
            Scope scope, RemoteViews remoteViews, int id);


}
