/*
 * Sets the text of a TextView that is found through the inherited view lookup, using the evaluated
 * text field.
 */
package com.norteren.app.text_view;

import android.view.View;
import android.widget.TextView;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.view.ViewAction;

public class SetText extends ViewAction
{
	private Action text;

	@Override
	public Object execute(Scope scope)
	{
		View view = getView(scope);
		// Any view other than a TextView throws instead of being skipped, and the error names the
		// field 'view'.
		if (!(view instanceof TextView))
			throw new AppError("Wrong view type: "+view.getClass().getName(),"view");
		String s = evalToString(text,"",scope);
		((TextView)view).setText(s);		
		return scope.result();
	}
}
