/*
 * Hides the resolved view.
 */
package com.norteren.app.view;

import android.view.View;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

public class Hide extends ViewAction
{
	private Action invisible;
	
	@Override
	public Object execute(Scope scope)
	{		
		View v = getView(scope);
		boolean isInvisible = evalToBoolean(invisible,false,scope);
		// INVISIBLE keeps the view's layout space, while GONE, the default, removes it from
		// layout.
		v.setVisibility(isInvisible ? View.INVISIBLE : View.GONE);
		return scope.result();
	}
}
