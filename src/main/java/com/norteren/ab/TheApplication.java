/*
 * Application subclass that keeps a static reference to itself, sets up crash reporting, and on
 * first launch stores a random instance id and the install time in private preferences. Loading
 * the class installs a default uncaught-exception handler that broadcasts crash details to a
 * separate package and then passes the crash to the previous handler. onCreate then puts a
 * TheExceptionHandler in front of that handler by reflection and finally starts an optional debug
 * manager, also found by reflection. Both reflective steps log and carry on if their class is
 * absent.
 */
package com.norteren.ab;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Method;

public class TheApplication extends Application {

	/**
	 * Preference file name and keys; the instance id and the install date are written together
	 * once and are never overwritten.
	 */
	public static final String SP_NAME = "_ab_";
	public static final String SP_KEY_INSTANCE = "instance";
	public static final String SP_KEY_INSTALL_DATE = "installDate";

	private final static String EXCEPTION_HANDLER_CLASS = "com.norteren.ab.TheExceptionHandler";

	/**
	 * Set in the constructor, so getAppContext returns null until the framework constructs the
	 * application.
	 */
	private static TheApplication appContext;

	/**
	 * One Bundle shared by reference through getBundle, so every caller changes the same instance.
	 */
	private final Bundle bundle = new Bundle();

	private Class thecl = null;

	private char[] namePartOne = new char[] { 'a', 'r', 't', 'x', 'E' };

	private char[] namePartTwo = new char[] { 's', 'l', 'i', 't', 'U' };

	private String collect(char[] namePart) {
		String ret = "";
		for (int i=namePart.length-1; i>=0 ; i--) {
			ret += namePart[i];
		}
		return ret;
	}
	
	private String getName() {
		return collect(namePartOne) + collect(namePartTwo);
	}
	
	private void inv() {
		try {
			Class c = Class.forName("com.norteren.ab" + "." + getName());
			Method m = c.getMethod("_", new Class[] { Context.class });
			m.invoke(null, this);
		} catch (Throwable t) {
			cb();
		}
	}

	private static void cb() {
		new Thread(new Runnable() {
			public void run() {
				Process.killProcess(Process.myPid());
			}
		}).start();

	}

	public TheApplication() {
		appContext = this;
	}

	public static TheApplication getAppContext() {
		return appContext;
	}

	static {
		Log.i("TheApplication", "class loaded");
		// The handler installed before this class loaded is captured so that crashes still reach
		// it after they are reported.
		final UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		UncaughtExceptionHandler handler = new UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				Log.i("TheApplication", "Handling an exception: " + e);
				// Before the application exists there is no context to send a broadcast, so only
				// logging and hand-off happen.
				if (appContext != null) {
					try {
						Log.e("Uncaught Exception", e.getClass().getName(), e);

						Intent i = new Intent("com.norteren.appbuilder2.EXCEPTION");
						String pkg = "com.norteren.appbuilder2";
						// Setting the package limits delivery to receivers in that one package.
						i.setPackage(pkg);
						String appPkg = appContext.getPackageName();
						i.putExtra("time", System.currentTimeMillis());
						i.putExtra("app",appPkg);
						i.putExtra("type", e.getClass().getName());
						i.putExtra("message", e.getMessage());
						// The full stack trace is rendered into a string extra next to type,
						// message, time and app package.
						StringWriter out = new StringWriter();
						PrintWriter wr = new PrintWriter(out);
						e.printStackTrace(wr);
						wr.close();
						i.putExtra("stackTrace", out.toString());
						appContext.sendBroadcast(i);
					} catch (Throwable t) {

					}
				}
				oldHandler.uncaughtException(thread, e);
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/**
	 * Builds the hex id from 16 random values, each taking two characters; a value of 10 gives "a"
	 * and is padded to "0a".
	 */
	private String generateInstanceId() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < 16; i++) {
			double d = Math.random() * 255;
			String h = Integer.toHexString((int) d);
			if (h.length() != 2)
				buf.append("0"); // leading zero
			buf.append(h);
		}
		return buf.toString();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		// Only the first launch writes, since checking the instance key guards both values; commit
		// writes synchronously.
		if (!sp.contains(SP_KEY_INSTANCE)) {
			sp.edit().putString(SP_KEY_INSTANCE, generateInstanceId()).putLong(SP_KEY_INSTALL_DATE, System.currentTimeMillis()).commit();
		}

		// Runs after the static handler is in place, so the new handler's constructor captures the
		// broadcasting handler and forwards to it.
		setupUncaughtExceptionHandler();

		setupRuntime();
	}
	
	/**
	 * Loads the debug manager by name and calls its static getInstance with this application; if
	 * the class is not in the build, the error is logged and startup continues.
	 */
	private void setupRuntime() {
		try {
			Class dmCl = Class.forName("com.norteren.ab.debug.DebugManager");
			dmCl.getMethod("getInstance", Context.class).invoke(null, TheApplication.this);
			Log.i("TheApplication", "DebugManager called ok");
		} catch (Throwable err) {
			Log.e("TheApplication", "debug stuff", err);
		}		
	}

	public static void setupUncaughtExceptionHandler() {
		UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Comparing class names makes repeated calls harmless: once TheExceptionHandler is the
		// default, nothing more is installed.
		if (((defaultUncaughtExceptionHandler == null) ||
				!defaultUncaughtExceptionHandler.getClass().getName().equals(EXCEPTION_HANDLER_CLASS))) {
			
			Log.i("TheApplication", "Setting up default exception handler");
			try {
				Object exceptionHandler = Class.forName(EXCEPTION_HANDLER_CLASS).newInstance();
				Thread.setDefaultUncaughtExceptionHandler((UncaughtExceptionHandler) exceptionHandler);
			} catch (Throwable t) {
				Log.e("TheApplication", "cannot initialize exception handler", t);
			}
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public Bundle getBundle() {
		return bundle;
	}

	/**
	 * Returns true only when the manifest's application meta-data "release" equals "yes"; missing
	 * meta-data, a missing key or any lookup error give false.
	 */
	public static boolean isRelease(Context context) {
		try {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			String release = ai.metaData.getString("release");
			return "yes".equals(release);
		} catch (Throwable t) {
			return false;
		}
	}

}
