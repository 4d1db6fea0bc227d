/*
 * Holds the feature's name as a StringValue node, which getName unwraps to the plain string used
 * to find the feature by name.
 */
package com.norteren.app.app;

import com.norteren.ab.easy.Named;
import com.norteren.app.AppObject;
import com.norteren.app.StringValue;

/**
 * A named part of the app (activity, service, dialog, resource, ...), found by its name through
 * the feature table or an activity's features.
 */
public abstract class Feature extends AppObject implements Named {
	private StringValue name;

	/**
	 * Null when the image gives no name.
	 */
	public String getName() {
		return name != null ? name.getString() : null;
	}
}
