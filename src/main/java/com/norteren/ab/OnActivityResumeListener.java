package com.norteren.ab;

import android.app.Activity;

/**
 * Called by an ActivityEventProvider after its onResume.
 */
public interface OnActivityResumeListener {
	void onActivityResume(Activity activity);
}
