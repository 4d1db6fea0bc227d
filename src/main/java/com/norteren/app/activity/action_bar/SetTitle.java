/*
 * Sets the current activity's support action bar title to the string that the title field
 * evaluates to. A null title, no activity or no action bar leaves the bar unchanged with only a
 * debug message, and the scope's existing result is passed through.
 */
package com.norteren.app.activity.action_bar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class SetTitle extends AppObject implements Action {

	private LazyField<Action> title;

	@Override
	public Object execute(Scope scope) {
		String titleText = evalToString(title, null, scope);
		if (titleText != null) {
			if (easy.activity != null) {
				AppCompatActivity act = easy.activity;
				ActionBar ab = act.getSupportActionBar();
				if (ab != null) {
					// Title display is enabled first so that the new text shows even if the title
					// was hidden before.
					ab.setDisplayShowTitleEnabled(true);
					ab.setTitle(titleText);
					if (debug())
						debug("Title is set to '" + titleText + "'");
				} else if (debug()) {
					debug("No action bar, title is not set");
				}
			} else if (debug()) {
				debug("Not in activity, title is not set");
			}
		} else if (debug()) {
			debug("Title is null or is not a string");
		}
		return scope.result();
	}

}
