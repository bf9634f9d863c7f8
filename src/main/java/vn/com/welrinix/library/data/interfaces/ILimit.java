/*
 * Last step after LIMIT: only select can follow it.
 */
package vn.com.welrinix.library.data.interfaces;

public interface ILimit {
	ISelect select(String... columns);
}
