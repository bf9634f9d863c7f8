/*
 * done may throw any exception, so implementations can make checked calls directly.
 */
package vn.com.welrinix.library.data;

import java.util.List;

/**
 * Receives a DbLoader result: code 1 with the rows, or 2 with null when the query failed.
 */
public interface DbCallback<T> {
	void done(int code, List<T> result) throws Exception;
}
