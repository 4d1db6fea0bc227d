/*
 * Detaches the resolved view from its parent when that parent is a ViewManager, and stores the
 * view as the scope result.
 */
package com.norteren.app.view;

import android.view.View;
import android.view.ViewManager;
import android.view.ViewParent;

import com.norteren.ab.easy.Scope;

public class Remove extends ViewAction
{
	@Override
	public Object execute(Scope scope)
	{
		View v = getView(scope);
		scope.putResult(v);
		if (v==null)
		{
			if (debug()) debug("The view is null");
		}
		else
		{
			ViewParent vp = v.getParent();
			// A view whose parent is missing or is not a ViewManager stays in place; the case is
			// only logged in debug mode.
			if (vp instanceof ViewManager)
			{
				((ViewManager)vp).removeView(v);
				if (debug()) debug("The view is removed");
			}
			else
			{
				if (debug()) debug("The view parent is not an instance of ViewManager");
			}
		}
		return scope.result();
	}
}
