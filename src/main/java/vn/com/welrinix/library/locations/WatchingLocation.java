package vn.com.welrinix.library.locations;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;

/**
 * Polls every enabled provider's last known fix on this thread and posts the best one to the
 * listener through the handler, so onChanged runs on the handler's thread, not here.
 */
public class WatchingLocation extends Thread implements LocationListener {

	private final Context context;
	private final LocationManager locationManager;
	private final Criteria criteria;
	private List<String> providers;
	private final Handler handler;
	private final long time;
	private final WatchingLocationListener listener;
	private volatile boolean isStop = false;
	private Location lastLocation = null;
	private boolean isFirst = true;

	public WatchingLocation(Context context, LocationManager locationManager, Criteria criteria, Handler handler, long time,
			WatchingLocationListener listener) {
		this.context = context;
		this.locationManager = locationManager;
		this.criteria = criteria;
		this.handler = handler;
		// time arrives in seconds; below 1 it falls back to 10 seconds. Example: time 5 gives 5000
		// ms, used both as the sleep interval and as the newer/older window in isBetterLocation.
		if (time < 1)
			this.time = 10000;
		else
			this.time = 1000 * time;
		this.listener = listener;
		this.isStop = false;

		init();
	}

	private void init() {
		providers = locationManager.getAllProviders();
		if (providers != null) {
			for (String provider : providers) {
				if (provider != null) {
					try {
						// Registers for 1000 ms, 0 m updates so providers keep producing fixes;
						// the callbacks stay empty because run() reads getLastKnownLocation
						// instead.
						locationManager.requestLocationUpdates(provider, 1000, 0, this);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// Any exception is swallowed so one provider that cannot be cleared does
						// not stop the rest of the loop.
						locationManager.removeTestProvider(provider);
						locationManager.clearTestProviderEnabled(provider);
						locationManager.clearTestProviderLocation(provider);
						locationManager.clearTestProviderStatus(provider);
					} catch (Exception e) {
					}
				}
			}

			// The thread starts only when getAllProviders returned a list; otherwise no location
			// is ever posted.
			this.start();
		}
	}

	private boolean isProviderEnabled(String provider) {
		return locationManager.isProviderEnabled(provider);
	}

	@Override
	public void run() {
		isFirst = true;
		while (!isStop) {
			try {
				// Starting from lastLocation means a poll reports only when some provider beats
				// the fix already delivered.
				Location currentBestLocation = lastLocation;
				for (String provider : providers) {
					if (provider != null && this.isProviderEnabled(provider)) {
						Location location = null;
						try {
							location = locationManager.getLastKnownLocation(provider);
							if (location != null) {
								if (isBetterLocation(location, currentBestLocation)) {
									currentBestLocation = location;
								}
							}
						} catch (Exception e) {
							Log.w("WatchingLocation", e.getMessage(), e);
						}

					}
				}

				// The first pass always posts, even when no provider had a fix, so the listener
				// can receive null.
				if (isFirst) {
					lastLocation = currentBestLocation;
					isFirst = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Reads the field when the runnable executes, not when it was posted,
							// so a later poll may already have replaced it.
							listener.onChanged(lastLocation);
						}
					});
				} else if (isBetterLocation(currentBestLocation, lastLocation)) {
					lastLocation = currentBestLocation;
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onChanged(lastLocation);
						}
					});
				}
			} catch (Exception e) {
				Log.w("WatchingLocation", e.getMessage(), e);
			}
			try {
				Thread.sleep(time);
			} catch (Exception e) {
				Log.w("WatchingLocation", e.getMessage(), e);
			}
		}

		// Reached after setStop(true) ends the loop, at most one sleep interval later.
		locationManager.removeUpdates(this);
	}

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return location != null;
		}

		if (location != null) {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// Example with a 10000 ms window: a fix 12 s newer wins outright, one 12 s older loses
			// outright.
			boolean isSignificantlyNewer = timeDelta > this.time;
			boolean isSignificantlyOlder = timeDelta < -this.time;
			boolean isNewer = timeDelta > 0;

			// If more than the polling interval has passed since the current location, use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				return true;
				// If the new location is older by more than the polling interval, it must be worse
			} else if (isSignificantlyOlder) {
				return false;
			}

			// Check whether the new location fix is more or less accurate
			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			// Example: 50 m against 300 m is a delta of 250, so a newer fix from the same provider
			// is still rejected.
			boolean isSignificantlyLessAccurate = accuracyDelta > 200;

			// Check if the old and new location are from the same provider
			boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

			// Determine location quality using a combination of timeliness and accuracy
			if (isMoreAccurate) {
				return true;
			} else if (isNewer && !isLessAccurate) {
				return true;
			} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
				return true;
			}

			return false;
		}

		// A null candidate never replaces an existing fix.
		return false;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same provider.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * A finished Thread cannot be restarted, so passing false after the loop has ended has no
	 * effect.
	 */
	public void setStop(boolean isStop) {
		if (isStop) {
			locationManager.removeUpdates(this);
		}
		this.isStop = isStop;
	}
}
