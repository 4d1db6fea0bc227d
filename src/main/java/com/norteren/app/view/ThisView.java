/*
 * Returns the view that the view event handlers store under _ThisView_, for example the click and
 * text-change listeners. It throws when that entry is not a View.
 */
package com.norteren.app.view;

import android.view.View;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class ThisView extends AppObject implements Action
{
	@Override
	public Object execute(Scope scope)
	{
		Object result = scope.get("_ThisView_");
		if (!(result instanceof View))
			throw new AppError("The value is not available");
		scope.putResult(result);
		if (debug()) debug("view="+result);
		return scope.result();
	}

}
