/*
 * Adds the keep-screen-on flag to the hosting activity's window during setup; when Easy has no
 * activity, setup changes nothing.
 */
package com.norteren.app.activity;

import android.view.WindowManager;

import com.norteren.ab.easy.Easy;
import com.norteren.app.AppObject;

/**
 * Declared on an Activity: keeps the screen on while the activity is visible. Applied to the
 * window of the hosting activity when the node is set up.
 */
public class KeepScreenOn extends AppObject {

	@Override
	public void setup(Easy easy) {
		super.setup(easy);
		if (easy.activity != null)
			easy.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
