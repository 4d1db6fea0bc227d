/*
 * Finds a Dialog feature by name and shows it, optionally passing a value that is stored as text
 * under "argument" in its arguments bundle.
 */
package com.norteren.app.dialog;

import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;
import com.norteren.app.CommonNode;
import com.norteren.app.Dialog;
import com.norteren.app.StringValue;

public class Show extends AppObject implements Action {
	private StringValue dialog;
	private Action argument;

	public Object execute(Scope s) {
		String d = evalToString(dialog, null, s);
		if (d == null) {
			throw new CommonNode.AppError("The dialog name is null", "dialog");
		}
		Dialog d1 = easy.app.findFeature(d, Dialog.class);
		if (d1 == null) {
			throw new CommonNode.AppError("No dialog with name: " + d, "dialog");
		}
		Object a = executeIfAction(argument, s);
		// The value is stored through toString, so the number 5 arrives as "5"; a null value
		// writes no entry.
		if (a != null)
			d1.getArguments().putString("argument", a.toString());
		d1.show();
		return s;
	}

}
