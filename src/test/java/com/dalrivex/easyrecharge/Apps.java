/*
 * Test helpers that build a minimal app definition in JSON, pack it into a runtime image, and set
 * it on EasyApp's static runtime field by reflection before Robolectric launches Main.
 */
package com.dalrivex.easyrecharge;

import com.norteren.ab.easy.AppRuntime;
import com.norteren.ab.easy.EasyApp;

import java.lang.reflect.Field;

import appimage.AppImageWriter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app on an app definition of the test's own, packed by the image writer and handed to
 * EasyApp in place of the shipped asset.
 */
public final class Apps {
	private Apps() {}

	/** The definition of an app whose Main activity has these fields, with more features and scripts. */
	public static String app(String mainFields, String features, String executables) {
		// With all three arguments empty, the result holds only the App and Main nodes (ids 1 and
		// 3) and an empty executables array. Non-empty pieces are joined in after a comma, so each
		// must be a bare JSON fragment.
		return "{\"app\": {\"type\": \"App\", \"id\": 1, \"fields\": {\"packaging\": {\"type\": \"App.Packaging\"}}},"
				+ "\"features\": {\"Main\": {\"type\": \"Activity\", \"id\": 3, \"fields\": {\"name\": \"Main\""
				+ (mainFields.isEmpty() ? "" : ", " + mainFields) + "}}"
				+ (features.isEmpty() ? "" : ", " + features) + "},"
				+ "\"executables\": [" + executables + "]}";
	}

	/** Hands EasyApp this definition's image; null goes back to the shipped app.runtime asset. */
	public static void use(String definition) throws Exception {
		Field runtime = EasyApp.class.getDeclaredField("runtime");
		// Opens the field for writing whatever its access modifier.
		runtime.setAccessible(true);
		// The target is null because the field is static.
		runtime.set(null, definition == null ? null : new AppRuntime(AppImageWriter.write(definition)));
	}

	public static ActivityController<Main> start(String definition) throws Exception {
		use(definition);
		// setup drives Main through create, start and resume, so the image must be set before it.
		return Robolectric.buildActivity(Main.class).setup();
	}
}
