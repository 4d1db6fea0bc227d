/*
 * Gives the icon's resource reference from the legacy icon attribute, with every "drawable"
 * replaced by "mipmap": "@drawable/ic" becomes "@mipmap/ic". execute and getIntRef both resolve
 * that reference with the type "drawable".
 */
package com.norteren.app;

import com.norteren.ab.easy.LazyField;
import com.norteren.ab.easy.ResourceReferenceProvider;
import com.norteren.ab.easy.Scope;

public class AdaptiveIcon extends Drawable implements ResourceReferenceProvider {
	private LazyField<DrawableOrColorAttributeSource> background;
	private LazyField<DrawableOrColorAttributeSource> foreground;
	private LazyField<MipmapSource> legacyIcon;

	public String getReference() {
		return legacyIcon.get().getAttributeValue().replace("drawable", "mipmap");
	}

	@Override
	public Object execute(Scope scope) {
		int intRef = easy.getIntRef(getReference(), "drawable");
		scope.putResult(intRef);
		return scope.result();
	}

	@Override
	public int getIntRef() {
		return easy.getIntRef(getReference(), "drawable");
	}
}
