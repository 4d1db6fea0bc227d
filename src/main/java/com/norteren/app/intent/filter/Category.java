package com.norteren.app.intent.filter;

import android.content.IntentFilter;

import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

/**
 * A category element of an intent filter.
 */
public class Category extends AppObject implements Element {
	private StringValue name;

	public String getName() {
		return name != null ? name.getString() : null;
	}

	@Override
	public void addSelf(IntentFilter filter) {
		String c = Names.expand(getName(), easy != null ? easy.context : null,
				"CATEGORY_", "android.intent.category.");
		if (c != null)
			filter.addCategory(c);
	}
}
