package com.norteren.ab;

import android.content.Context;

/**
* Override this class to do user defined checks.
*/
public class Access {
	/**
	 * Empty by default, so Check passes. Any exception thrown here makes Check disable the app.
	 */
	public static void check(Context ctx) {
	}
}
