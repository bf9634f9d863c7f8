/*
 * Holds the single outcome of an asynchronous call. Every accessor and setter synchronizes on the
 * future, the same lock HttpConnectionFuture uses for its callback lists, and the first setResult
 * or setError wins.
 */
package vn.com.welrinix.library.RESTFul.base;

/**
 * Outcome of an asynchronous HTTP call: a result or a failure, set once.
 */
public class HttpFuture<T> {
	private boolean mDone;
	private T mResult;
	private Throwable mError;

	public synchronized boolean isDone() {
		return mDone;
	}

	public synchronized T getResult() {
		return mResult;
	}

	public synchronized Throwable getError() {
		return mError;
	}

	/** Records success; false when an outcome was already set. */
	public synchronized boolean setResult(T result) {
		if (mDone)
			return false;
		mDone = true;
		mResult = result;
		return true;
	}

	/** Records failure; false when an outcome was already set. */
	public synchronized boolean setError(Throwable error) {
		if (mDone)
			return false;
		mDone = true;
		mError = error;
		return true;
	}
}
