package com.norteren.ab;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Asked first when an options menu item of an ActivityEventProvider is selected; returning true consumes the selection.
 */
public interface OnMenuItemSelectedListener {
	boolean onMenuItemSelected(Activity activity, MenuItem item);
}
