/*
 * Keeps one view's state across pauses in a private shared-preferences file keyed by the view id.
 * setupView restores any saved string at once and registers an onPause handler that saves or
 * deletes it.
 */
package com.norteren.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.norteren.ab.easy.Events;

public class Persist extends AppObject {

	private final static String spName = "viewPersistence";

	public void setupView(View viewEasy, android.view.View view) {
		var id = viewEasy.getViewId();
		SharedPreferences sp = easy.context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		easy.events.addHandler("onPause", new Events.Handler() {
			@Override
			public Object onEvent(String name, Object... params) {
				var str = viewEasy.getStateForPersistence(view);
				// A null state removes the key, so the next setup restores nothing; apply writes
				// asynchronously.
				if (str == null) {
					sp.edit().remove(id).apply();
				} else {
					sp.edit().putString(id, str).apply();
				}
				return null;
			}
		});
		var str = sp.getString(id, null);
		if (str != null)
			viewEasy.restoreState(view, str);
	}
}
