package com.norteren.ab;

import android.app.Activity;

/**
 * Called by an ActivityEventProvider after its onPause.
 */
public interface OnActivityPauseListener {
	void onActivityPause(Activity activity);
}
