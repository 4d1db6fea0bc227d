/*
 * The callbacks a menu node implements so that an Android menu host can create, refresh and
 * dispatch the menu through it. A false return lets the host go on handling the selection.
 */
package com.norteren.ab.easy;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Handles the life of an Android menu on behalf of a menu node: onCreate inflates and binds it,
 * onPrepare applies the current item values, onItemSelected runs the item's action and returns
 * true when the selection was consumed.
 */
public interface MenuEventListener {
	void onCreate(Menu menu);

	void onPrepare(Menu menu);

	boolean onItemSelected(MenuItem item);
}
