/*
 * Sets the background of the resolved view to the evaluated drawable.
 */
package com.norteren.app.view;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

public class SetBackground extends ViewAction
{
	private Action drawable;
	
	@Override
	public Object execute(Scope scope)
	{	
		// The drawable is evaluated before the view is looked up.
		Drawable d = evalToDrawable(this.drawable, scope);
		View v = getView(scope);
		v.setBackgroundDrawable(d);
		if (debug()) debug("Background set to "+d+" on view="+v);
		return scope.result();
	}	
}
