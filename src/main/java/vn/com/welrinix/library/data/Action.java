/*
 * Per-item callback for loops that also need the item's index.
 */
package vn.com.welrinix.library.data;

/**
 * Called for each item with its index.
 */
public interface Action<T> {
	void run(T item, int index);
}
