/*
 * Hands the application to EasyApp.setup right after the platform's onCreate.
 */
package com.dalrivex.easyrecharge;

import android.app.Application;

import com.norteren.ab.easy.EasyApp;

public class TheApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		EasyApp.setup(this);
	}

}
