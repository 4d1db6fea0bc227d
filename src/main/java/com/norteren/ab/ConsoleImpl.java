/*
 * An inactive Console: isActive returns false, so Console's helper methods return before calling
 * output.
 */
package com.norteren.ab;

import android.content.Context;

import org.json.JSONObject;

public class ConsoleImpl extends Console {

	public ConsoleImpl(Context ctx) {
		
	}
	
	public boolean isActive() {
		return false;
	}
	
	public void output(String target, JSONObject message) {
	}

}
