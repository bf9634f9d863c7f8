/*
 * Base type for responses: subclasses fix the status at construction and supply readToEnd to
 * decode the body.
 */
package vn.com.welrinix.library.RESTFul.base;

/**
 * An HTTP response: its status code and its body as text.
 */
public abstract class Response {
	private final int mStatus;

	protected Response(int status) {
		mStatus = status;
	}

	public int getStatus() {
		return mStatus;
	}

	/** The whole body decoded as UTF-8. */
	public abstract String readToEnd() throws Exception;
}
