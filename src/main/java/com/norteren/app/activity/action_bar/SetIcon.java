/*
 * Evaluates the icon field to a Drawable and shows it as the home icon of the current activity's
 * support action bar. A missing drawable, activity or action bar causes no error: the step is
 * skipped with a debug message, and the scope's existing result is returned unchanged.
 */
package com.norteren.app.activity.action_bar;

import android.graphics.drawable.Drawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.Scope;
import com.norteren.app.Action;
import com.norteren.app.AppObject;

public class SetIcon extends AppObject implements Action {

	private LazyField<Action> icon;
	
	@Override
	public Object execute(Scope scope) {
		Drawable drawable = evalToDrawable(icon, scope);
		if (drawable != null) {
			if (easy.activity != null) {
				AppCompatActivity act = easy.activity;
				ActionBar ab = act.getSupportActionBar();
				if (ab != null) {
					// The action bar icon is only visible when home display is enabled, so that is
					// switched on before the icon is set.
					ab.setDisplayShowHomeEnabled(true);
					ab.setIcon(drawable);
					debug("w=" + drawable.getIntrinsicWidth() + ", h=" + drawable.getIntrinsicHeight());
					if (debug())
						debug("Icon is set");
				} else if (debug()) {
					debug("No action bar, icon is not set");
				}
			} else if (debug()) {
				debug("Not in activity, icon is not set");
			}
		} else if (debug()) {
			debug("Icon is null or is of wrong type");
		}
		return scope.result();
	}

}
