/*
 * Join step: on(condition) takes the join condition and returns to IFrom.
 */
package vn.com.welrinix.library.data.interfaces;

public interface IJoin {
	IFrom on(String condition);
}
