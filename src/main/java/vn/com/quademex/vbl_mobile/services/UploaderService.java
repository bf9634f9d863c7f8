/*
 * Queues location fixes handed in by start commands and, on a background thread, folds each one
 * into its working record (distance, speeds, addresses) before posting it for tracking. While
 * online with an empty queue, the same pass uploads pending workings and unsent photos, then
 * reloads stored fixes into the queue. The static LOCATION map is the shared queue: onStartCommand
 * fills it and run drains it. On destroy, exit clears the run flag, waits up to ten seconds for a
 * running pass to notify, then stores queued fixes that were never saved.
 */
package vn.com.quademex.vbl_mobile.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import vn.com.quademex.vbl_mobile.core.YApp;
import vn.com.quademex.vbl_mobile.entities.LocationInfo;
import vn.com.quademex.vbl_mobile.entities.UserInfo;
import vn.com.quademex.vbl_mobile.entities.WorkingInfo;
import vn.com.quademex.vbl_mobile.entities.WorkingPhotoInfo;
import vn.com.welrinix.library.RESTFul.AndroidBase64Encoder;
import vn.com.welrinix.library.core.Helper;
import vn.com.welrinix.library.core.HttpUtils;
import vn.com.welrinix.library.core.StringUtils;

public class UploaderService extends Service implements Runnable {

	/**
	 * Guards queue inserts and the exit handshake; run notifies it in its finally block so exit
	 * can stop waiting early.
	 */
	private final Object lock = new Object();

	/**
	 * Keyed by fix time in milliseconds and kept in insertion order, so the drain loop sees fixes
	 * in the order they were queued.
	 */
	public static final Map<Long, LocationInfo> LOCATION = Collections
			.synchronizedMap(new LinkedHashMap<Long, LocationInfo>());
	private Thread thread;
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder {
		UploaderService getService() {
			return UploaderService.this;
		}
	}

	/**
	 * The thread ends when offline with an empty queue, so any connectivity change starts a new
	 * drain.
	 */
	private BroadcastReceiver ConnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startThread();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		startThread();
		registerReceiver(ConnectReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (intent.hasExtra("UPLOADED")) {
				startThread();
				Intent _intent = new Intent(this, SyncFileService.class);
				startService(_intent);
			}

			Location l = intent.getParcelableExtra("location");
			String WORKUID = intent.getStringExtra("WORKUID");
			if (l != null) {
				synchronized (lock) {
					LocationInfo info = new LocationInfo(WORKUID, l);
					// A fix whose time is already queued is dropped, keeping the first one.
					if (!LOCATION.containsKey(info.getTime())) {
						LOCATION.put(info.getTime(), info);
					}
					startThread();
				}
			}
		}
		return START_STICKY;
	}

	/**
	 * Set by every startThread call and cleared only by exit; a pass can still end on its own
	 * through a break while this stays true.
	 */
	private volatile boolean isRuning = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(ConnectReceiver);
		exit();
	}

	/**
	 * Starts a thread only when none exists, it was never started, or it has finished; a live
	 * thread picks up new entries because it rereads the map on every iteration.
	 */
	private void startThread() {
		isRuning = true;
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		} else if (thread.getState() == Thread.State.NEW) {
			thread.start();
		} else if (thread.getState() == Thread.State.TERMINATED) {
			thread = new Thread(this);
			thread.start();
		}
	}

	private void exit() {
		synchronized (lock) {
			isRuning = false;
			try {
				// Waits only for a pass that still runs: its end notifies.
				if (thread != null && thread.isAlive())
					lock.wait(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (LOCATION.size() > 0) {
				// Values are copied before iterating; only fixes with no database id are inserted,
				// since stored ones already have rows.
				for (LocationInfo locationInfo : new ArrayList<LocationInfo>(LOCATION.values())) {
					if (locationInfo.get_id() < 1) {
						YApp.getController().insert(locationInfo);
					}
				}
			}
		}
	}

	@Override
	public void run() {
		// The pass holds no lock, so commands and exit on the main thread don't wait for its uploads.
		try {
			// With no user the pass ends without the UPLOADED broadcast, though the finally block
			// still notifies.
			UserInfo user = YApp.getCurrentUser();
			if (user == null)
				return;
			String username = user.getUsername();
			String password = user.getPassword();
			String headerValue = username + ":" + password;
			// Basic credentials are the base64 of "username:password", trimmed.
			String Authorization = new AndroidBase64Encoder().encodeBytes(headerValue.getBytes()).trim();
			// Stored fixes are read at most once per thread run.
			boolean reloaded = false;
			while (isRuning) {
				// Online with nothing queued: upload pending workings and photos, then reload stored locations
				if (Helper.haveInternet(getApplicationContext()) && LOCATION.size() == 0) {
					List<WorkingInfo> list = YApp.getController().listUpload();
					if (list != null && list.size() != 0) {
						for (WorkingInfo info : list) {
							try {
								// Each working is sent on its own; a failed one keeps its status
								// and is retried on a later pass.
								if (HttpUtils.uploadObject(info, "http://upload.example:1234/working.ashx",
										new String[][] { { "Authorization", "Basic " + Authorization } }, null, 2000,
										5000)) {
									YApp.getController()
											.execSQL("UPDATE Workings SET Status=2 WHERE _id=" + info.get_id(), false);
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
					List<WorkingPhotoInfo> photos = YApp.getController().select(WorkingPhotoInfo.class,
							"SELECT * FROM WorkingPhotos WHERE Status=0");
					try {
						// Photos go as one batch and are all marked sent only when the whole batch
						// is accepted.
						if (HttpUtils.uploadObject(photos, "http://upload.example:1234/WorkingPhoto.ashx",
								new String[][] { { "Authorization", "Basic " + Authorization } }, null, 2000, 5000)) {
							for (WorkingPhotoInfo info : photos) {
								YApp.getController()
										.execSQL("UPDATE WorkingPhotos SET Status=1 WHERE _id=" + info.get_id(), false);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Kept points are read once a pass: those the server refuses wait for the next pass.
					List<LocationInfo> locations = reloaded ? null : YApp.getController().all(LocationInfo.class);
					reloaded = true;
					if (locations != null && locations.size() > 0) {
						for (LocationInfo locationInfo : locations) {
							LOCATION.put(locationInfo.getTime(), locationInfo);
						}
					} else {
						break;
					}
					continue;
				}
				Long min = null;
				// Keeps the first key in insertion order, which is the earliest queued fix.
				for (Long key : new ArrayList<Long>(LOCATION.keySet())) {
					if (min == null) {
						min = key;
					}
				}
				if (min == null) {
					// Offline with nothing queued; the connectivity receiver restarts the thread
					break;
				}
				LocationInfo info = LOCATION.remove(min);
				// Only fixes not yet stored update their working; reloaded ones go straight to the
				// upload.
				if (info.get_id() < 1) {
					try {
						if (!StringUtils.IsNullOrWhiteSpace(info.getUID())) {
							WorkingInfo work = YApp.getController().byUID(info.getUID());
							if (work != null) {
								// Fixes within 60 s of the start are skipped entirely, neither
								// uploaded nor stored. Example: start 1,000,000 and fix 1,050,000
								// gives 1,060,000 > 1,050,000, so it is skipped.
								if (work.getStartTime() + 60 * 1000 > info.getTime()) {
									continue;
								}
								if (info.getSpeed() != null) {
									if (work.getMinSpeed() == null) {
										work.setMinSpeed(0f);
									}
									// A zero minimum or maximum counts as unset and is replaced by
									// the first speed seen.
									if (work.getMinSpeed() == 0 || work.getMinSpeed() > info.getSpeed()) {
										work.setMinSpeed(info.getSpeed());
									}
									if (work.getMaxSpeed() == null) {
										work.setMaxSpeed(0f);
									}
									if (work.getMaxSpeed() == 0 || work.getMaxSpeed() < info.getSpeed()) {
										work.setMaxSpeed(info.getSpeed());
									}
								}
								if (work.getSLatitude() == null) {
									work.setSLatitude(info.getLatitude());
									work.setSLongitude(info.getLongitude());
								}
								// The first fix sets distance to 0; later fixes add the
								// straight-line metres from the previous position.
								if (work.getLatitude() == null) {
									work.setDistance(0.0);
								} else {
									double d = work.getDistance();
									Location a = new Location(info.getProvider());
									a.setLatitude(work.getLatitude());
									a.setLongitude(work.getLongitude());
									Location b = new Location(info.getProvider());
									b.setLatitude(info.getLatitude());
									b.setLongitude(info.getLongitude());
									d = d + a.distanceTo(b);
									work.setDistance(d);
								}
								work.setLatitude(info.getLatitude());
								work.setLongitude(info.getLongitude());
								work.setEndTime(info.getTime());
								if (work.getStartTime() == 0) {
									work.setStartTime(info.getTime());
								}

								long time = work.getEndTime() - work.getStartTime();

								if (time != 0) {
									// Average speed in metres per second. Example: 1,200 m over
									// 600,000 ms is 600 s, giving 2.0.
									work.setSpeed((float) (work.getDistance() / (time / 1000f)));
								} else {
									if (work.getSpeed() == null)
										work.setSpeed(0f);
								}
								// The average is folded into the stored minimum and maximum, with
								// null read as 0.
								work.setMinSpeed(Math.min(work.getSpeed() == null ? 0 : work.getSpeed(),
										work.getMinSpeed() == null ? 0 : work.getMinSpeed()));
								work.setMaxSpeed(Math.max(work.getSpeed() == null ? 0 : work.getSpeed(),
										work.getMaxSpeed() == null ? 0 : work.getMaxSpeed()));

								boolean update_address = false;
								try {
									if (Helper.haveInternet(getApplicationContext())) {
										if (StringUtils.IsNullOrWhiteSpace(work.getStartAddress())) {
											String s = getAddress(info);
											if (!StringUtils.IsNullOrWhiteSpace(s)) {
												update_address = true;
												work.setStartAddress(s);
											}

										}
										// Once the working's status is nonzero, the end address is
										// looked up again for every fix.
										if (work.getStatus() != 0) {
											String s = getAddress(info);
											if (!StringUtils.IsNullOrWhiteSpace(s)) {
												update_address = true;
												work.setEndAddress(s);
											}
										}
										// The upload result is ignored; the working is saved
										// locally either way.
										HttpUtils.uploadObject(work, "http://upload.example:1234/working.ashx",
												new String[][] { { "Authorization", "Basic " + Authorization } }, null,
												2000, 5000);
									}
								} catch (Exception e1) {
									e1.printStackTrace();
								}

								YApp.getController().saveOrUpdate(work);
								// The broadcast follows the save, so listeners read the new
								// addresses.
								if (update_address) {
									Intent intent = new Intent("UPDATE_ADDRESS");
									sendBroadcast(intent);
								}
							} else {
								Log.i("WORK", "work == null");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					// Status 2 marks a fix the server accepted; offline, no upload is tried.
					if (Helper.haveInternet(getApplicationContext()) && HttpUtils.uploadObject(info,
							"http://upload.example:1234/tracking.ashx",
							new String[][] { { "Authorization", "Basic " + Authorization } }, null, 2000, 5000)) {
						info.setStatus(2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A stored fix that is accepted has its row deleted; a new fix that is refused is
				// inserted so a later pass reloads it.
				if (info.get_id() > 0) {
					if (info.getStatus() == 2) {
						YApp.getController().delete("WorkLocations", "_id=" + info.get_id());
					}
				} else if (info.getStatus() != 2) {
					YApp.getController().insert(info);
				}
			}
			// Sent only when the loop ends without an exception.
			Intent intent = new Intent("UPLOADED");
			sendBroadcast(intent);
		} finally {
			synchronized (lock) {
				lock.notify();
			}
		}
	}

	public String getAddress(LocationInfo loc) {
		StringBuilder result = null;
		if (loc == null)
			return null;
		double lon = loc.getLongitude();
		double lat = loc.getLatitude();
		Geocoder geocoder = new Geocoder(this.getApplicationContext());
		// Coordinates outside the valid latitude and longitude ranges skip the lookup.
		if (lat <= 90 && lat >= -90 && lon <= 180 && lon >= -180) {
			try {
				List<Address> list = geocoder.getFromLocation(lat, lon, 1);
				if (list != null && list.size() == 1) {
					Address address = list.get(0);
					if (address != null) {
						result = new StringBuilder();
						// All address lines are joined with ", ", and the trailing separator is
						// removed below.
						for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
							result.append(address.getAddressLine(i)).append(", ");
						}
					}
				}
			} catch (IOException e) {
				Log.d(e.getClass().getName(), "Exception thrown by getFromLocation() " + e.getMessage());
			}
		}
		try {
			// When no address was built, result is null and the catch returns null.
			String res = result.toString();
			if (res.endsWith(", ")) {
				res = res.substring(0, res.length() - 2);
			}
			return res;
		} catch (Exception e) {
			return null;
		}
	}
}
