package com.norteren.ab;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

/**
 * Receives the activity callbacks that an ActivityEventProvider (AppActivity) forwards to its
 * registered listeners.
 */
public interface ActivityEventListener {
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	void onConfigurationChanged(Activity activity, Configuration newConfig);

	void onNewIntent(Activity activity, Intent intent);

	void onActivityPause(Activity activity);

	void onActivityResume(Activity activity);

	void onActivityDestroy(Activity activity);
}
