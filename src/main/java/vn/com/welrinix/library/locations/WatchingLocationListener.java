/*
 * Single-method callback that receives an android Location.
 */
package vn.com.welrinix.library.locations;

import android.location.Location;

/**
 * Receives the best fix that WatchingLocation found.
 */
public interface WatchingLocationListener {
	void onChanged(Location location);
}
