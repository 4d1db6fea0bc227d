/*
 * Sets the background color of the resolved view from the evaluated color integer.
 */
package com.norteren.app.view;

import android.view.View;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;

public class SetBackgroundColor extends ViewAction
{
	private Action color;

	@Override
	public Object execute(Scope scope)
	{
		Integer value = evalToIntColor(color, null, scope);
		// A null color throws before the view is looked up.
		if (value==null)
			throw new AppError("The color is null or of wrong type","color");
		View v = getView(scope);
		v.setBackgroundColor(value);
		// The color prints as hex; for example, opaque red, 0xFFFF0000, prints as #ffff0000.
		if (debug()) debug("Background color set to #"+Integer.toHexString(value)+" on view="+v);
		return scope.result();
	}
}
