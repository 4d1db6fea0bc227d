/*
 * Returns the app icon resource id taken from the packaging node.
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.app.app.Packaging;

public abstract class AppBase extends AppObject {
	private LazyField<Packaging> packaging;

	public int getAppIcon() {
		return packaging.get().getIconIntRef();
	}
}
