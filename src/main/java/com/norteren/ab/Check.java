/*
 * Calls Access.check by reflection and reports whether it returned normally; if loading or calling
 * it throws anything, the error is logged, the whole app package is disabled, and false is
 * returned.
 */
package com.norteren.ab;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Run user defined checks.
 * @see Access
 *
 */
public class Check {
	public static boolean check(Context ctx) {
		boolean result = false;
		try {
			Class<?> access = Class.forName("com.norteren.ab.Access");
			Method method = access.getMethod("check", new Class<?>[] {Context.class});
			method.invoke(null, ctx);
			result = true;
		} catch (Throwable ex){
			Log.e("Check", "error", ex);
			PackageManager pm = ctx.getPackageManager(); 
			String name = ctx.getPackageName();
			pm.setApplicationEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		}
		return result;
	}
}
