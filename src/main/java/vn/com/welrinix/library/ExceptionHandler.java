/*
 * Logs uncaught exceptions. The constructor prepares Logs with the application context and
 * remembers the current default handler. uncaughtException logs under the tag Crash, then
 * delegates to that handler.
 */
package vn.com.welrinix.library;

import android.app.Activity;

import vn.com.welrinix.library.logs.Logs;

/**
 * Stores an uncaught exception in the SystemLogs table, then hands it on to the handler that was
 * in place before the first ExceptionHandler.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler next;

	public ExceptionHandler(Activity activity) {
		Logs.init(activity.getApplicationContext());
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// When the current default is itself an ExceptionHandler, its own next is taken instead,
		// so stacking several of them never logs one crash twice.
		next = current instanceof ExceptionHandler ? ((ExceptionHandler) current).next : current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Logs.e("Crash", thread.getName() + ": " + ex, ex);
		if (next != null)
			next.uncaughtException(thread, ex);
	}
}
