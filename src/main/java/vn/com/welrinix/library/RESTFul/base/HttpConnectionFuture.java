/*
 * Adds callback lists to HttpFuture. setError records the failure once, then calls the callbacks
 * of the matching kind. add either queues a callback or, when a failure is already known, calls it
 * at once.
 */
package vn.com.welrinix.library.RESTFul.base;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Future of a connection: a failure goes to the timeout callbacks when it is a SocketTimeoutException,
 * otherwise to the error callbacks, including callbacks added after it happened.
 */
public class HttpConnectionFuture extends HttpFuture<Response> {
	public interface ResponseCallback {
		void onResponse(Response response) throws Exception;
	}

	private final List<ErrorCallback> mErrorCallbacks = new ArrayList<ErrorCallback>();
	private final List<ErrorCallback> mTimeoutCallbacks = new ArrayList<ErrorCallback>();

	public HttpConnectionFuture onError(ErrorCallback callback) {
		return add(callback, false);
	}

	public HttpConnectionFuture onTimeout(ErrorCallback callback) {
		return add(callback, true);
	}

	@Override
	public boolean setError(Throwable error) {
		List<ErrorCallback> callbacks;
		synchronized (this) {
			if (!super.setError(error))
				return false;
			// The matching list is copied and both lists are cleared under the lock, then the copy
			// is fired outside it, so no callback runs while the future's lock is held.
			callbacks = new ArrayList<ErrorCallback>(isTimeout(error) ? mTimeoutCallbacks : mErrorCallbacks);
			mErrorCallbacks.clear();
			mTimeoutCallbacks.clear();
		}
		for (ErrorCallback callback : callbacks)
			fire(callback, error);
		return true;
	}

	private HttpConnectionFuture add(ErrorCallback callback, boolean timeout) {
		Throwable error;
		synchronized (this) {
			if (!isDone()) {
				(timeout ? mTimeoutCallbacks : mErrorCallbacks).add(callback);
				return this;
			}
			error = getError();
		}
		// After a success getError is null, so a late callback is never called; after a failure
		// only a callback of the matching kind fires.
		if (error != null && isTimeout(error) == timeout)
			fire(callback, error);
		return this;
	}

	private static boolean isTimeout(Throwable error) {
		return error instanceof SocketTimeoutException;
	}

	/**
	 * A RuntimeException from one callback is printed and swallowed, so the remaining callbacks
	 * still run.
	 */
	private static void fire(ErrorCallback callback, Throwable error) {
		try {
			callback.onError(error);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
