/*
 * Uncaught-exception handler that forwards each exception to whichever default handler was
 * installed when it was constructed, and drops it if there was none.
 */
package com.norteren.ab;

import java.lang.Thread.UncaughtExceptionHandler;

public class TheExceptionHandler implements UncaughtExceptionHandler {

	private UncaughtExceptionHandler oldHandler;

	public TheExceptionHandler() {
		oldHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public void uncaughtException(Thread thread, Throwable e) {
		if (oldHandler != null) {
			oldHandler.uncaughtException(thread, e);
		}
	}

}
