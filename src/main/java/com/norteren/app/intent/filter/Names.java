package com.norteren.app.intent.filter;

import android.content.Context;
import android.util.Log;

/**
 * Expands the short forms of intent action and category names, as Receiver does for its filter
 * action: ".x" becomes "&lt;package&gt;.x", and a dotless constant name such as ACTION_SCREEN_ON or
 * CATEGORY_DEFAULT is read from android.content.Intent (falling back to the usual prefix).
 * Other names are used as given.
 */
final class Names {
	private Names() {
	}

	static String expand(String name, Context context, String constantPrefix, String namePrefix) {
		if (name == null)
			return null;
		int dot = name.indexOf('.');
		if (dot == 0) {
			if (context != null)
				return context.getPackageName() + name;
			return name;
		}
		if (dot < 0 && name.startsWith(constantPrefix)) {
			try {
				return (String) android.content.Intent.class.getField(name).get(null);
			} catch (Throwable t) {
				Log.i("IntentFilter", "Could not get field from Intent: " + t.toString());
				return namePrefix + name.substring(constantPrefix.length());
			}
		}
		return name;
	}
}
