/*
 * During setup, lets the hosting activity show over the lock screen, and does nothing when Easy
 * has no activity.
 */
package com.norteren.app.activity;

import android.os.Build;
import android.view.WindowManager;

import com.norteren.ab.easy.Easy;
import com.norteren.app.AppObject;

/**
 * Declared on an Activity: shows the activity on top of the lock screen. Applied to the hosting
 * activity when the node is set up.
 */
public class ShowWhenLocked extends AppObject {

	@Override
	public void setup(Easy easy) {
		super.setup(easy);
		if (easy.activity != null) {
			// Activity.setShowWhenLocked exists from API 27; older releases get the window flag
			// instead.
			if (Build.VERSION.SDK_INT >= 27)
				easy.activity.setShowWhenLocked(true);
			else
				easy.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
	}
}
