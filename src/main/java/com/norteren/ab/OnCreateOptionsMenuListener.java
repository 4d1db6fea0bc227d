package com.norteren.ab;

import android.app.Activity;
import android.view.Menu;

/**
 * Asked first when an ActivityEventProvider creates its options menu; returning true consumes the call.
 */
public interface OnCreateOptionsMenuListener {
	boolean onCreateOptionsMenu(Activity activity, Menu menu);
}
