/*
 * Lets resource-name lookups accept a leading '@', as Android's getIdentifier does. It replaces
 * Robolectric's ResourcesImpl shadow: getIdentifier strips the '@', then calls the real
 * ResourcesImpl method through a reflector. The Picker always chooses this class, so every
 * ResourcesImpl in a test run gets this shadow.
 */
package com.dalrivex.easyrecharge;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.ResourcesImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.ShadowPicker;
import org.robolectric.shadows.ShadowArscResourcesImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Android's getIdentifier skips a leading '@' ("@layout/x"), Robolectric's does not.
 * Registered in robolectric.properties, so tests and the start command both get it.
 */
@Implements(value = ResourcesImpl.class, isInAndroidSdk = false, shadowPicker = ShadowResourceNames.Picker.class)
public class ShadowResourceNames extends ShadowArscResourcesImpl {
	/**
	 * The ResourcesImpl instance being shadowed; the reflector needs it to reach the real method.
	 */
	@RealObject
	private ResourcesImpl real;

	@Implementation
	protected int getIdentifier(String name, String defType, String defPackage) {
		// Only one leading '@' is removed, so "@layout/x" becomes "layout/x". A null name is
		// passed on unchanged.
		if (name != null && name.startsWith("@"))
			name = name.substring(1);
		return reflector(ResourcesImplReflector.class, real).getIdentifier(name, defType, defPackage);
	}

	@ForType(ResourcesImpl.class)
	interface ResourcesImplReflector {
		@Direct
		int getIdentifier(String name, String defType, String defPackage);
	}

	/**
	 * Returning the same class every time makes this shadow apply whatever the SDK level.
	 */
	public static class Picker implements ShadowPicker<ShadowResourceNames> {
		@Override
		public Class<? extends ShadowResourceNames> pickShadowClass() {
			return ShadowResourceNames.class;
		}
	}
}
