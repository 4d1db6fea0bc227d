/*
 * Sets the fullscreen flag on the hosting activity's window while the node is set up.
 */
package com.norteren.app.activity;

import android.view.WindowManager;

import com.norteren.ab.easy.Easy;
import com.norteren.app.AppObject;

/**
 * Declared on an Activity: hides the status bar. Applied to the window of the hosting activity
 * when the node is set up, which is before the content view is set.
 */
public class FullScreen extends AppObject {

	@Override
	public void setup(Easy easy) {
		super.setup(easy);
		// Passing the flag as both value and mask changes only that bit and leaves the window's
		// other flags as they are.
		if (easy.activity != null)
			easy.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
