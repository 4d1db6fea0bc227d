/*
 * Holds process-wide runtime state in statics: the Application given to setup, the AssetAccess
 * built by reflection on first use, the app image parsed once from an asset, and one shared
 * Bundle. setup must run before getRuntime, because the asset is opened through the stored
 * Application.
 */
package com.norteren.ab.easy;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.norteren.ab.AssetAccess;
import com.norteren.ab.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The process-wide part of the runtime: the Application, the packed app image read once from the
 * app.runtime asset, the asset access and one Bundle for the whole process.
 */
public class EasyApp {
	private static final String ASSETS_CLASS = "com.norteren.ab.Assets";
	private static final String RUNTIME_ASSET = "app.runtime";

	private static Application application;
	private static AssetAccess assets;
	private static AppRuntime runtime;
	private static final Bundle bundle = new Bundle();

	public static void setup(Application app) {
		application = app;
	}

	public static Context getAppContext() {
		return application;
	}

	public static Bundle getBundle() {
		return bundle;
	}

	public static synchronized AssetAccess getAssets() throws ReflectiveOperationException {
		// The AssetAccess is created from its class name on the first call. The synchronized
		// method keeps it to a single instance.
		if (assets == null)
			assets = (AssetAccess) Class.forName(ASSETS_CLASS).newInstance();
		return assets;
	}

	public static synchronized AppRuntime getRuntime() {
		if (runtime == null) {
			try (InputStream in = getAssets().open(application, RUNTIME_ASSET)) {
				runtime = new AppRuntime(IOUtils.readStream(in));
			} catch (IOException | ReflectiveOperationException e) {
				// On failure runtime stays null, so a later call reads and parses the asset again.
				throw new RuntimeException("cannot read " + RUNTIME_ASSET, e);
			}
		}
		return runtime;
	}
}
