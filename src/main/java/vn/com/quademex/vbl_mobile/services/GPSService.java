/*
 * Runs as a sticky foreground service that collects location fixes and passes each accepted one to
 * UploaderService together with the current work id. Fixes arrive two ways: a listener registered
 * on every provider, and a periodic poll of the best last-known fix on a scheduled executor. Both
 * feed doLocationUpdate, which filters them, smooths them through fixLocation, stores the result
 * in lastLocation, posts it through the handler and updates the notification. The "WORKID"
 * preference sets WORKUID and checkSeconds, and a change to it restarts recording so the listeners
 * and the executor use the new interval.
 */
package vn.com.quademex.vbl_mobile.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import vn.com.quademex.vbl_mobile.R;
import vn.com.quademex.vbl_mobile.WorkingActivity;
import vn.com.welrinix.library.core.StringUtils;

public class GPSService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String TAG = GPSService.class.getName();

	/**
	 * Wall-clock time at which doLocationUpdate last accepted a fix; later unforced fixes whose
	 * own time is not greater than this are dropped.
	 */
	private long lastprovidertimestamp = 0;
	/**
	 * Wall-clock time of the gps listener's most recent callback; network fixes arriving within
	 * one check interval after it are only remembered, not reported.
	 */
	private long lastGpsTimestamp = 0;

	/**
	 * Last accepted fix, null until the first acceptance; every filter and the derived bearing and
	 * speed are measured against it.
	 */
	private Location lastLocation;
	/**
	 * Latest network fix seen; it can stand in for a less accurate gps fix.
	 */
	private Location lastNetworkLocation;

	private boolean gps_recorder_running = false;
	private Notification notification = null;
	private boolean service_running = false;
	private int NOTIFICATION_ID = 5535;
	private LocationManager locationManager;
	private String WORKUID = null;

	/**
	 * Replaced on each startRecording, because an executor that has been shut down rejects new
	 * tasks.
	 */
	private ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(5);
	/**
	 * Keeps every listener handed to LocationManager so that unregisterAllListeners can remove
	 * exactly those.
	 */
	private Vector<MyLocationListener> activeLocationListeners = new Vector<MyLocationListener>();

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Poll interval and the listeners' minimum update time, in seconds: 15 while a work id is set,
	 * 60 without one.
	 */
	private long checkSeconds = 15;

	/**
	 * Fetched lazily from the application context and then reused by every location call in this
	 * class.
	 */
	public LocationManager getLocationManager() {
		if (locationManager == null) {
			locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}
		return locationManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Registers the preference listener and reads WORKID only on the first start; START_STICKY
	 * asks the system to recreate the service if it is killed. onCreate has already run by then,
	 * so the first notification intent was built while WORKUID was still null.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!service_running) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.registerOnSharedPreferenceChangeListener(this);
			if (prefs.contains("WORKID")) {
				WORKUID = prefs.getString("WORKID", null);
			}
			service_running = true;
		}
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startRecording();
	}

	@Override
	public void onDestroy() {
		stopRecording();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		service_running = false;
	}

	/**
	 * Removes updates for every tracked listener and empties the list, so a restart never leaves
	 * two listeners on one provider.
	 */
	public void unregisterAllListeners() {
		LocationManager locationManager = getLocationManager();
		for (MyLocationListener el : activeLocationListeners) {
			locationManager.removeUpdates(el);
		}
		activeLocationListeners.clear();
	}

	/**
	 * Each call replaces the notification, the executor and the listeners. With checkSeconds 15,
	 * check_milli_secs is 15000, which becomes every provider's minimum update time, and
	 * check_secs is 15, which becomes the poll delay.
	 */
	public void startRecording() {
		notification = new Notification(R.drawable.ic_launcher, "gps recorder starting....", System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, WorkingActivity.class).putExtra("WORKUID", WORKUID), PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, "gps/uploader status", "running", contentIntent);
		startForeground(NOTIFICATION_ID, notification);

		// The old executor is shut down before the new one is made; by default, shutdown stops its
		// periodic tasks from running again, so the old poll ends.
		executor.shutdown();
		unregisterAllListeners();

		executor = new ScheduledThreadPoolExecutor(5);

		long check_milli_secs = getGPSCheckMilliSecsFromPrefs();
		long check_secs = check_milli_secs / 1000;

		LocationManager locationManager = getLocationManager();

		// One listener per provider; each listener acts only on fixes whose provider name matches
		// its own.
		List<String> providers = locationManager.getAllProviders();
		for (String provider : providers) {
			MyLocationListener locationListener = new MyLocationListener(provider);

			locationManager.requestLocationUpdates(provider, check_milli_secs, 0, locationListener);
			activeLocationListeners.add(locationListener);
		}

		gps_recorder_running = true;
		Runnable gps_recorder = new Runnable() {
			@Override
			public void run() {
				t_gpsloop();
			}
		};
		// An interval under 1000 ms gives 0 seconds, and scheduleWithFixedDelay rejects a delay
		// that is not positive, so the value is raised to 1.
		if (check_secs <= 0) {
			check_secs = 1;
		}
		// The initial delay of 0 runs the first poll at once on an executor thread.
		executor.scheduleWithFixedDelay(gps_recorder, 0, check_secs, TimeUnit.SECONDS);
	}

	/**
	 * Runs on an executor thread and submits an unforced update, so all filters in
	 * doLocationUpdate apply; a null result is only logged there.
	 */
	private void t_gpsloop() {
		long startTs = System.currentTimeMillis();
		Location loc = getBestLocation();
		long diffTs = System.currentTimeMillis() - startTs;
		if (loc != null) {
			logMessage("getBestLocation() finished after " + diffTs + " msecs. location ts=" + loc.getTime() + " provider=" + loc.getProvider());
		} else {
			logMessage("getBestLocation() finished after " + diffTs + " msecs. location=null");
		}

		doLocationUpdate(loc, false);
	}

	/**
	 * Stopping the executor and removing the listeners together ends both sources of updates;
	 * stopForeground(true) also removes the notification.
	 */
	public void stopRecording() {
		executor.shutdown();
		gps_recorder_running = false;

		stopForeground(true);
		unregisterAllListeners();
	}

	private void logMessage(String mess) {
		Log.i(TAG, "" + mess);
	}

	/**
	 * Prefers a gps fix no older than one interval, then a current network fix, then the newer of
	 * two stale fixes. Example: interval 15000 ms and now 100000 give old_ts 85000; gps at 80000
	 * is old and network at 90000 is current, so the network fix is returned.
	 */
	private Location getBestLocation() {
		Location gps_loc = getLocationByProvider(LocationManager.GPS_PROVIDER);
		Location net_loc = getLocationByProvider(LocationManager.NETWORK_PROVIDER);

		Location finalLoc = null;
		// if we have only one location available, the choice is easy
		if (gps_loc == null) {
			Log.d(TAG, "No GPS Location available.");
			finalLoc = net_loc;
		} else if (net_loc == null) {
			Log.d(TAG, "No Network Location available");
			finalLoc = gps_loc;
		} else {

			// a locationupdate is considered 'old' if its
			// older than the configured update interval
			long old_ts = System.currentTimeMillis() - getGPSCheckMilliSecsFromPrefs();

			boolean gpsIsOld = (gps_loc.getTime() < old_ts);
			boolean netIsOld = (net_loc.getTime() < old_ts);
			// gps is current and available, gps is better than network
			if (!gpsIsOld) {
				Log.d(TAG, "Returning current GPS Location");
				finalLoc = gps_loc;
			} else {
				// gps is old, we can't trust it. use network location
				if (!netIsOld) {
					Log.d(TAG, "GPS is old, Network is current, returning network");
					finalLoc = net_loc;
				} else {
					// both are old return the newer of those two
					if (gps_loc.getTime() > net_loc.getTime()) {
						Log.d(TAG, "Both are old, returning gps(newer)");
						finalLoc = gps_loc;
					} else {
						Log.d(TAG, "Both are old, returning network(newer)");
						finalLoc = net_loc;
					}
				}
			}
		}
		return finalLoc;
	}

	/**
	 * Returns null when the provider is not listed or not enabled; an IllegalArgumentException
	 * from LocationManager also gives null.
	 */
	private Location getLocationByProvider(String provider) {
		Location location = null;
		if (!isProviderSupported(provider)) {
			Log.d(TAG, "Provider " + provider + " not support.");
			return location;
		}
		try {
			LocationManager locationManager = getLocationManager();
			if (locationManager.isProviderEnabled(provider)) {
				location = locationManager.getLastKnownLocation(provider);
			} else {
				Log.d(TAG, "Provider " + provider + " not enabled.");
			}
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Cannot acces Provider " + provider);
		}
		return location;
	}

	/**
	 * Linear scan of getAllProviders, comparing names exactly.
	 */
	public boolean isProviderSupported(String providername) {
		boolean ret = false;
		List<String> providers = getLocationManager().getAllProviders();
		if (providers != null) {
			for (String el : providers) {
				if (el != null && el.equals(providername)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	private long getGPSCheckMilliSecsFromPrefs() {
		return checkSeconds * 1000;
	}

	private long getMinDistanceFromPrefs() {
		return 1;
	}

	/**
	 * Compares exact double values of latitude and longitude, so the two fixes must match exactly;
	 * a null on either side counts as different.
	 */
	private boolean isSameLocation(Location loc1, Location loc2) {
		if (loc1 != null && loc2 != null) {
			return (loc1.getLatitude() == loc2.getLatitude() && loc1.getLongitude() == loc2.getLongitude());
		}
		return false;
	}

	/**
	 * Synchronized because it is called both from the executor poll and from listener callbacks.
	 * force is true for listener fixes: it skips the distance, accuracy and timestamp filters and
	 * shows a toast when the location is null.
	 */
	public synchronized void doLocationUpdate(Location proposedLocation, boolean force) {
		long min_distance = getMinDistanceFromPrefs();
		logMessage("update received:" + proposedLocation);
		if (proposedLocation == null) {
			logMessage("Empty location");
			if (force) {
				try {
					logMessage("Current location not available");
					Toast.makeText(this, "Current location not available", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return;
		}

		// Example of the unforced filters with min_distance 1: a fix 0.5 m from the last one is
		// dropped. With a last accuracy of 10 m, a fix of 20 m accuracy that is 15 m away is
		// dropped, because 20 >= 10 and 15 < 20.
		if (lastLocation != null) {
			float distance = proposedLocation.distanceTo(lastLocation);
			logMessage("Distance to last: " + distance);
			if (proposedLocation.distanceTo(lastLocation) < min_distance && !force) {
				logMessage("Position didn't change");
				return;
			}

			if (proposedLocation.getAccuracy() >= lastLocation.getAccuracy()
					&& (proposedLocation.distanceTo(lastLocation) < proposedLocation.getAccuracy()) && !force) {
				logMessage("Accuracy got worse and we are still within the accuracy range.. Not updating");
				return;
			}
			// Do not log if timestamp is older than last fix
			if (proposedLocation.getTime() <= lastprovidertimestamp && !force) {
				logMessage("Timestamp not never than last");
				return;
			}
		} else {
			logMessage("Got no lastprovidertimestamp");
		}

		// With a 15000 ms interval and a gps callback 5000 ms ago, period is 5000, so the network
		// fix is only stored and nothing is reported.
		if (LocationManager.NETWORK_PROVIDER.equals(proposedLocation.getProvider())) {
			if (lastNetworkLocation == null)
				lastNetworkLocation = proposedLocation;

			long period = System.currentTimeMillis() - lastGpsTimestamp;
			if (period < getGPSCheckMilliSecsFromPrefs()) {
				// last gps position is still fresh enough (check interval)
				lastNetworkLocation = proposedLocation;
				return;
			}
			// If the last accepted fix has the smaller accuracy radius, it is reused with the
			// network fix's time; this changes the time on the lastLocation object itself.
			if (lastLocation != null && lastLocation.getAccuracy() < proposedLocation.getAccuracy()) {
				lastLocation.setTime(proposedLocation.getTime());
				proposedLocation = lastLocation;
			} else {
				lastNetworkLocation = proposedLocation;
			}
		} else {
			// if our old location was from network, pretend its new
			if (lastNetworkLocation != null && LocationManager.GPS_PROVIDER.equals(proposedLocation.getProvider())) {
				if (lastNetworkLocation.getAccuracy() < proposedLocation.getAccuracy()
						&& lastNetworkLocation.getTime() >= lastprovidertimestamp) {
					lastNetworkLocation.setTime(proposedLocation.getTime());
					proposedLocation = lastNetworkLocation;
				}
			}
		}

		// Fills in missing bearing and speed from the last fix. Speed is metres divided by the
		// seconds between the two fix times, for example 30 m over 10 s gives 3 m/s.
		if (!proposedLocation.hasBearing() && lastLocation != null)
			proposedLocation.setBearing(lastLocation.bearingTo(proposedLocation));
		if (!proposedLocation.hasSpeed() && lastLocation != null)
			proposedLocation.setSpeed((lastLocation.distanceTo(proposedLocation) / ((proposedLocation.getTime() - lastLocation.getTime()) / 1000f)));

		// Consecutive fixes can loop around the same position with about the
		// same accuracy and timestamps; try to 'fix' the position if such a
		// loop is detected.
		proposedLocation = fixLocation(lastLocation, proposedLocation);
		// don't report the position if lat/lon and speed are unchanged
		if (isSameLocation(lastLocation, proposedLocation) && (proposedLocation.getSpeed() == lastLocation.getSpeed())) {
			return;
		}

		// State is updated before the message is posted, so the handler gets the fix that is now
		// current.
		lastprovidertimestamp = System.currentTimeMillis();
		lastLocation = proposedLocation;

		// what = 1 is the only code the handler acts on; the message is handled on the looper of
		// the thread that created the service.
		Message msg = new Message();
		msg.obj = lastLocation;
		msg.what = 1;
		handler.sendMessage(msg);

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		String last = "";

		last = "" + df.format(new Date(proposedLocation.getTime()));
		last += " " + proposedLocation.getProvider();

		// Reuses the content intent built in startRecording, so a tap still opens WorkingActivity
		// with the WORKUID that was current at that start.
		notification.setLatestEventInfo(this, "Last position change", last, notification.contentIntent);

		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Returns either prevfix, possibly with its speed set to 0, or fix with a computed bearing and
	 * speed. Because prevfix is lastLocation, returning it causes doLocationUpdate to drop the
	 * update.
	 */
	private Location fixLocation(Location prevfix, Location fix) {

		// Consecutive fixes can loop around the same position with about the
		// same accuracy and timestamps but vary in position by meters; try to
		// 'fix' the position if such a loop is detected.

		if (fix == null) {
			return prevfix;
		} else {
			if (prevfix == null) {
				prevfix = fix;
			} else {
				// If it is exactly the same GPS position, discard the fix.
				if (isSameLocation(prevfix, fix)) {
					prevfix.setSpeed(0);
					return prevfix;
				}

				// A previous fix older than 120000 ms (two minutes) is not used for smoothing.
				if (prevfix.getTime() <= System.currentTimeMillis() - 120000l) {
					// an old value. Use the new fix just as it is
					prevfix = fix;
				} else {
					float distance = prevfix.distanceTo(fix);
					float speed_m_ms = distance / ((fix.getTime() - prevfix.getTime()) / 1000f);

					// These limits are about 27.78 m/s and 1.67 m/s. Example: 50 m in 5 s is 10
					// m/s, which is inside the range.
					float MAX_SPEED_M_MS = 100 * 1000f / 60f / 60f; //100 km/h
					float MIN_SPEED_M_MS = 6 * 1000 / 60f / 60f; //6km/h
					float bearing = prevfix.bearingTo(fix);
					float accuracy = prevfix.getAccuracy();
					float fix_accuracy = fix.getAccuracy();

					// speed outside the expected range
					if (speed_m_ms > MAX_SPEED_M_MS || speed_m_ms < MIN_SPEED_M_MS) {
						// one accuracy circle contains the other: keep the previous
						// fix if it is the more accurate one
						if (distance <= Math.abs(accuracy - fix_accuracy)) {
							if (fix_accuracy > accuracy) {
								prevfix.setSpeed(0);
								return prevfix;
							}
						} else if (Math.abs(fix_accuracy - accuracy) < distance && distance <= fix_accuracy + accuracy
								&& (accuracy <= 40 || accuracy <= fix_accuracy)) {
							// overlapping accuracy circles: keep the previous fix unless
							// it is worse than 40 meters and worse than the new one
							prevfix.setSpeed(0);
							return prevfix;
						}
						// Standard case
						fix.setBearing(bearing);
						fix.setSpeed(0);
						prevfix = fix;
					} else {
						// With a plausible speed, the new fix is adopted only when the two
						// accuracy circles do not partly overlap. Example: both accuracies 10 and
						// distance 15, so 0 < 15 < 20, the circles overlap, and prevfix is
						// returned unchanged.
						if (!(Math.abs(fix_accuracy - accuracy) < distance) || !(distance < fix_accuracy + accuracy)) {
							fix.setBearing(bearing);
							fix.setSpeed(speed_m_ms);
							prevfix = fix;
						}
					}
				}
			}
		}

		return prevfix;
	}

	/**
	 * Lets a client bound in the same process get this service instance from onBind.
	 */
	public class LocalBinder extends Binder {
		GPSService getService() {
			// Return this instance so clients can call public methods
			return GPSService.this;
		}
	}

	/**
	 * True from startRecording until stopRecording; onSharedPreferenceChanged uses it to choose
	 * between starting and restarting.
	 */
	public boolean isRecording() {
		return gps_recorder_running;
	}

	/**
	 * Bound to one provider name, so a listener that receives a fix from a different provider
	 * ignores it.
	 */
	private class MyLocationListener implements LocationListener {
		private String provider;

		public MyLocationListener() {
			this(LocationManager.GPS_PROVIDER);
		}

		public MyLocationListener(String prov) {
			provider = prov;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onLocationChanged(Location location) {
			logMessage(provider + ": Location changed, reports provider " + location.getProvider());
			// Listener fixes are forced, so they bypass the distance, accuracy and timestamp
			// filters but still go through the provider substitution and fixLocation.
			if (location.getProvider().equals(provider)) {
				doLocationUpdate(location, true);
			}
			// The gps listener records the time of every callback it gets, whatever the outcome of
			// the update.
			if ((LocationManager.GPS_PROVIDER).equals(provider)) {
				lastGpsTimestamp = System.currentTimeMillis();
			}
		}

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("WORKID")) {
			String vWorkId = sharedPreferences.getString(key, null);

			if (StringUtils.IsNullOrWhiteSpace(vWorkId)) {
				WORKUID = null;
				checkSeconds = 60;
				// stop if running and restart
				// as workid is null
				stopRecording();
				startRecording();
				return;
			}

			if (isRecording() && !vWorkId.equals(WORKUID)) {
				checkSeconds = 15;
				WORKUID = vWorkId;
				logMessage("gps settings changed -> restarting recorder");
				stopRecording();
				startRecording();
				return;
			}
			WORKUID = vWorkId;

			if (!isRecording()) {
				checkSeconds = 15;
				startRecording();
			} else {
				if (checkSeconds != 15) {
					checkSeconds = 15;
					stopRecording();
					startRecording();
				}
			}
		}
	}

	/**
	 * Forwards each accepted location, with the WORKUID current at that moment, to UploaderService
	 * through startService.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				Location location = (Location) msg.obj;
				Intent intent = new Intent(getApplicationContext(), UploaderService.class);
				intent.putExtra("location", location);
				intent.putExtra("WORKUID", WORKUID);
				startService(intent);
			}
			return false;
		}
	});

}
