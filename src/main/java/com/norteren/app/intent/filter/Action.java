/*
 * Expands a declared action name to its full form and adds it to a runtime IntentFilter; an
 * unnamed action adds nothing.
 */
package com.norteren.app.intent.filter;

import android.content.IntentFilter;
import android.util.Log;

import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

/**
 * An action element of an intent filter. Its name is expanded as Receiver expands its filter
 * action: ".x" becomes "&lt;package&gt;.x", and a dotless ACTION_ name is read from
 * android.content.Intent (falling back to the android.intent.action. prefix).
 */
public class Action extends AppObject implements Element {
	private StringValue name;

	/**
	 * The action name as declared (short forms not expanded); null when not given.
	 */
	public String getName() {
		return name != null ? name.getString() : null;
	}

	@Override
	public void addSelf(IntentFilter filter) {
		String a = getName();
		if (a == null)
			return;
		int dot = a.indexOf('.');
		// With package p.q, ".PING" becomes "p.q.PING". Without easy, the name is added unchanged.
		if (dot == 0 && easy != null) {
			a = easy.context.getPackageName() + a;
		} else if (dot < 0 && a.startsWith("ACTION_")) {
			try {
				// Reads the static constant, so "ACTION_VIEW" becomes the value of
				// Intent.ACTION_VIEW.
				a = (String) android.content.Intent.class.getField(a).get(null);
			} catch (Throwable t) {
				Log.i("IntentFilter", "Could not get field from Intent: " + t.toString());
				// An unknown constant is rebuilt from the prefix: "ACTION_FOO" becomes
				// "android.intent.action.FOO".
				a = "android.intent.action." + a.substring("ACTION_".length());
			}
		}
		filter.addAction(a);
	}
}
