package com.norteren.ab;

import android.app.Activity;

/**
 * Called by an ActivityEventProvider after its onStart.
 */
public interface OnActivityStartListener {
	void onActivityStart(Activity activity);
}
