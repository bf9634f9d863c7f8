/*
 * Unchecked exception for operations that are not supported, carrying a message, a cause or both.
 */
package vn.com.welrinix.library;

public class NotSupportedException extends RuntimeException {
	private static final long serialVersionUID = 7981700819317130584L;

	public NotSupportedException(String detailMessage) {
		super(detailMessage);
	}

	public NotSupportedException(Throwable throwable) {
		super(throwable);
	}

	public NotSupportedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
