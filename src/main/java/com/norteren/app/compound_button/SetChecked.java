/*
 * Checks or unchecks a CompoundButton, such as a CheckBox or Switch, from a boolean expression
 * evaluated in the current scope; any other view type raises an AppError on the "view" field.
 */
package com.norteren.app.compound_button;

import android.view.View;
import android.widget.CompoundButton;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.CommonNode;
import com.norteren.app.view.ViewAction;

public class SetChecked extends ViewAction {
	private Action checked;

	@Override
	public Object execute(Scope s) {
		View v = getView(s);
		if (!(v instanceof CompoundButton))
			throw new CommonNode.AppError("Wrong view type: " + v.getClass().getName(),
					"view");
		CompoundButton cb = (CompoundButton) v;
		Boolean c = evalToBoolean(checked, null, s);
		if (debug()) debug("checked evaluated to " + c);
		// A null result from the expression unchecks the button instead of leaving its state
		// unchanged.
		cb.setChecked(c != null ? c.booleanValue() : false);
		return s.result();
	}

}
