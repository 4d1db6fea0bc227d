package com.norteren.ab;

import android.app.Activity;

/**
 * Called by an ActivityEventProvider after its onStop.
 */
public interface OnActivityStopListener {
	void onActivityStop(Activity activity);
}
