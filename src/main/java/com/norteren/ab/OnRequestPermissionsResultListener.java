package com.norteren.ab;

import android.app.Activity;

/**
 * Receives the runtime permission results of an ActivityEventProvider.
 */
public interface OnRequestPermissionsResultListener {
	void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
