/*
 * Unchecked exception for data-context failures, carrying a message, a cause or both, so callers
 * need not declare it.
 */
package vn.com.welrinix.library;

public class DbContextException extends RuntimeException {
	private static final long serialVersionUID = -6869561600602042585L;

	public DbContextException(String detailMessage) {
		super(detailMessage);
	}

	public DbContextException(Throwable throwable) {
		super(throwable);
	}

	public DbContextException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
