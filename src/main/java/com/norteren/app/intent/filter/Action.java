package com.norteren.app.intent.filter;

import android.content.IntentFilter;

import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

/**
 * An action element of an intent filter.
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
		String a = Names.expand(getName(), easy != null ? easy.context : null,
				"ACTION_", "android.intent.action.");
		if (a != null)
			filter.addAction(a);
	}
}
