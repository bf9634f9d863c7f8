/*
 * HttpConnectionFuture calls onError once on each registered callback of the matching kind.
 */
package vn.com.welrinix.library.RESTFul.base;

/**
 * Told about a failed (or timed out) HTTP call.
 */
public interface ErrorCallback {
	void onError(Throwable error);
}
