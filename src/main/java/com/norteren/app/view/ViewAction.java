/*
 * Base class for actions on one view. getView evaluates the view field and throws when it yields
 * null, so subclasses always receive a non-null view.
 */
package com.norteren.app.view;

import android.view.View;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public abstract class ViewAction extends AppObject implements Action
{
	private Action view;
	
	public View getView(Scope scope)
	{
		View v = evalToView(view, scope);
		if (v==null)
			throw new AppError("View not found","view");
		return v;
	}

	
}
