/*
 * A process-wide console created lazily by getInstance. It loads com.norteren.ab.ConsoleImpl by
 * reflection through its Context constructor and falls back to a private inactive console on any
 * failure. The two helper output methods build JSON messages and pass them to the abstract output
 * only while isActive is true.
 */
package com.norteren.ab;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;

/**
 * This class creates and outputs to a console.
 * Falls back to a dummy console when no implementation is available.
 *
 */
public abstract class Console {
	
	public static Console getInstance(Context ctx) {
		// Once an instance exists, the Context passed on later calls is ignored.
		if (theInstance == null) {
			theInstance = createConsole(ctx);
		}
		return theInstance;
	}
	
	public abstract void output(String target, JSONObject message);
	public abstract boolean isActive();
	
	public void output(String target, String src, int line, String message) {
		if (!isActive())
			return;
		JSONObject msg = new JSONObject();
		try {
			msg.put("type", "message");
			msg.put("src", src);
			msg.put("line", line);
			msg.put("message", message);
			// JSON errors are swallowed, so a message that cannot be built is dropped.
			output(target, msg);
		} catch (JSONException ex) {}
	}
	
	public void output(String target, Throwable ex, String trace) {
		// This log line is written even when the console is inactive.
		Log.i("Console", "output Throwable, active=" + isActive() + ", exception=" + ex);
		if (!isActive())
			return;
		JSONObject msg = new JSONObject();
		try {
			JSONObject exception = new JSONObject();
			exception.put("type", ex.getClass().getName());
			exception.put("message", ex.getMessage());
			msg.put("exception", exception);
			msg.put("trace", trace);
			output(target, msg);
		} catch (JSONException je) {}
	}

	private static Console createConsole(Context ctx) {
		Console theConsole;
		try {
			Class<?> cls = Class.forName("com.norteren.ab.ConsoleImpl");
			Constructor<?> ctor = cls.getConstructor(new Class<?>[] {Context.class});
			theConsole = (Console) ctor.newInstance(ctx);
		} catch (Throwable t){
			Log.i("Console", "using dummy console");
			// Every Throwable is caught, including a missing class or constructor, so creating the
			// console does not throw.
			theConsole = new ConsoleImpl();
		}
		return theConsole;
	}
	
	private static class ConsoleImpl extends Console {

		public boolean isActive() {
			return false;
		}

		public void output(String target, JSONObject message) {
		}
		
	}
	
	private static Console theInstance;
}
