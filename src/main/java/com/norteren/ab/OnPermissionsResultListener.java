package com.norteren.ab;

import android.app.Activity;

/**
 * Receives the result of a runtime permission request made on behalf of the listener.
 */
public interface OnPermissionsResultListener {
	void onPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
