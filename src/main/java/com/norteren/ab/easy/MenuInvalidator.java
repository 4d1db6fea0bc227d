/*
 * A one-method callback through which a menu node asks whichever object shows the menu to refresh
 * it.
 */
package com.norteren.ab.easy;

import android.view.Menu;

/**
 * Asks the owner of a menu (activity, navigation view, action mode) to prepare the menu again,
 * for example after a dynamic item value changed.
 */
public interface MenuInvalidator {
	void invalidate(Menu menu);
}
