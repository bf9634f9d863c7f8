/*
 * Hook through which an application hands its services to a Builder during set-up.
 */
package vn.com.welrinix.library;

/**
 * Lets an application list its services: builder(Builder) registers each one.
 */
public interface BuilderCallback {
	void builder(Builder builder);
}
