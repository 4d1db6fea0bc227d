/*
 * Resolves the app icon's resource id at run time.
 */
package com.norteren.app.app;

import com.norteren.app.AppObject;

/**
 * Packaging settings of the app. They are used when the app is built; at run time only the icon
 * is needed.
 */
public class Packaging extends AppObject {

	/**
	 * The drawable app_icon that the build generates from the packaging icon. Without it, the
	 * manifest icon of the application.
	 */
	public int getIconIntRef() {
		int id = easy.getIntRef("app_icon", "drawable");
		// A 0 from the lookup means no generated app_icon, so the manifest icon is used; that can
		// itself be 0 when the manifest declares none.
		if (id == 0)
			id = easy.context.getApplicationInfo().icon;
		return id;
	}
}
