/*
 * Sets a CheckedTextView's checked state from a boolean expression evaluated in the current scope,
 * using the view found through the inherited getView lookup; any other view type raises an
 * AppError on the "view" field.
 */
package com.norteren.app.checked_text_view;

import android.view.View;
import android.widget.CheckedTextView;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.CommonNode;
import com.norteren.app.view.ViewAction;

public class SetChecked extends ViewAction {
	private Action checked;

	@Override
	public Object execute(Scope s) {
		View v = getView(s);
		if (!(v instanceof CheckedTextView))
			throw new CommonNode.AppError("Wrong view type: " + v.getClass().getName(),
					"view");
		CheckedTextView ctv = (CheckedTextView) v;
		Boolean c = evalToBoolean(checked, null, s);
		if (debug()) debug("checked evaluated to " + c);
		// A null result from the expression unchecks the view instead of leaving its state
		// unchanged.
		ctv.setChecked(c != null ? c.booleanValue() : false);
		return s.result();
	}

}
