/*
 * Removes a view previously added as an overlay window from the window manager. A missing view
 * field raises an AppError, while a view that evaluates to null is skipped silently. The current
 * scope result is returned unchanged.
 */
package com.norteren.app.system_overlay;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;

public class Destroy extends AppObject implements Action {
    private Action view;

    public Object execute(Scope scope) {
        WindowManager windowManager = (WindowManager) easy.context.getSystemService(Context.WINDOW_SERVICE);

        if (view != null) {
            View view1 = evalToView(this.view, scope);

            if (debug())
                debug("removing view=" + view1 + ", type=" + typeOf(view1));

            // WindowManager.removeView throws if the view is not currently attached, for example
            // if it was already removed.
            if (view1 != null)
                windowManager.removeView(view1);

        } else

            throw new CommonNode.AppError("The 'view' field is not specified");

        return scope.result();
    }
}
