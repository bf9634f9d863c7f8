/*
 * Runs the daily work screen, where a worker opens and closes trips with check-in and check-out
 * photos, adds extra photos and sends the day's report. Camera requests go through startCamera,
 * return in onActivityResult and are handled by onImage according to the request code: 1000 for
 * check-in, 1001 for check-out, any other code for a free photo. WORKING holds the open trip and
 * the WORKID preference mirrors its UID, so both are set or cleared together. Two adapters show
 * today's trips and photos, reloaded through loadData and loadPhoto. Uploading starts a service,
 * then waits for an UPLOADED broadcast or a five-minute timeout, whichever comes first.
 */
package vn.com.quademex.vbl_mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import vn.com.quademex.vbl_mobile.core.DefaultActivity;
import vn.com.quademex.vbl_mobile.core.Preferences;
import vn.com.quademex.vbl_mobile.core.YApp;
import vn.com.quademex.vbl_mobile.data.FileController;
import vn.com.quademex.vbl_mobile.entities.FileInfo;
import vn.com.quademex.vbl_mobile.entities.WorkingInfo;
import vn.com.quademex.vbl_mobile.entities.WorkingPhotoInfo;
import vn.com.quademex.vbl_mobile.services.GPSService;
import vn.com.quademex.vbl_mobile.services.UploaderService;
import vn.com.welrinix.library.annotation.Clicked;
import vn.com.welrinix.library.core.CameraUtils;
import vn.com.welrinix.library.core.Helper;
import vn.com.welrinix.library.core.HttpUtils;
import vn.com.welrinix.library.core.ImageLoader;
import vn.com.welrinix.library.core.ImageUtils;
import vn.com.welrinix.library.core.StringUtils;

public class WorkingActivity extends DefaultActivity implements View.OnClickListener {

	/**
	 * The open trip, or null when none is open; check-out and free photos read its UID.
	 */
	private WorkingInfo WORKING = null;
	private LocationManager manager = null;
	private List<WorkingInfo> data;
	private List<WorkingPhotoInfo> photos;
	private ImageView imgCheckIn, imgCheckOut;
	private FileController fileController = new FileController();
	private ImageLoader imageLoader;
	/**
	 * Reset by each startCamera call, so a free photo is stamped with the moment the camera was
	 * opened, not the moment the result came back.
	 */
	private long PhotoTime = System.currentTimeMillis();
	private ProgressDialog progressDialog;
	
	boolean photoTaken = false;
	/**
	 * Reloads the trip list on UPDATE_ADDRESS broadcasts; it is registered only between onResume
	 * and onPause.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					loadData();
				}
			});
		}
	};
	
	/**
	 * Registered only when an upload starts; on success it unregisters itself and cancels the
	 * timeout, so only one of the two paths closes the dialog.
	 */
	private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if("UPLOADED".equals(intent.getAction())){
				unregisterReceiver(uploadReceiver);
				handler.removeCallbacks(runnable);
				Alert("Đã tải báo cáo về công ty");
				
				progressDialog.dismiss();
			}
		}
	};
	
	Handler handler = new Handler();
	/**
	 * Timeout path for the upload: it undoes the receiver registration and reports failure if no
	 * UPLOADED broadcast arrived in time.
	 */
	private Runnable runnable=new Runnable(){
	    public void run() {
	        unregisterReceiver(uploadReceiver);
	        progressDialog.dismiss();
	        Alert("Chưa gửi được báo cáo, vui lòng thực hiện lại.");
	    }};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_working);
		find(R.id.listView1).setAdapter(adapter);
		find(R.id.gridView1).setAdapter(adapterPhoto);
		
		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Intent intent = new Intent(this, GPSService.class);
		startService(intent);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		WORKING = YApp.getController().currentWorking();
		// Keeps WORKID in step with the open trip that the controller returns, removing a stale
		// value when no trip is open.
		if(WORKING != null){
			prefs.edit().putString("WORKID", WORKING.getUID()).commit();
		}else{
			prefs.edit().remove("WORKID").commit();
		}
		imageLoader = new ImageLoader(this, R.drawable.loading,
				R.drawable.noimage);
		if(WORKING != null) {
			if(!StringUtils.isEmpty(WORKING.getStartImage())){
				imageLoader.DisplayImage(WORKING.getStartImage(), imgCheckIn);
				imgCheckIn.setEnabled(false);
			} 
			if(!StringUtils.isEmpty(WORKING.getEndImage())){
				imageLoader.DisplayImage(WORKING.getEndImage(), imgCheckOut);
				imgCheckOut.setEnabled(false);
			}
		} else {
			// Check-out needs an open trip: it is enabled by check-in.
			imgCheckOut.setEnabled(false);
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Vui lòng chờ ...");
		
	}

	/**
	 * GPS is preferred. If the device has a GPS provider, that provider alone decides the result,
	 * and the network provider is consulted only when GPS is absent. Returns true only when the
	 * chosen provider is enabled. Otherwise it shows a non-cancelable dialog whose OK button
	 * finishes the screen and opens the location settings.
	 */
	private boolean checkPermistion() {
		if (isProviderSupported(LocationManager.GPS_PROVIDER)) {
			boolean res = false;
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setIcon(R.drawable.ic_launcher);
				alert.setCancelable(false);
				alert.setButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				alert.setMessage("Vui lòng cho phép xác định vị trí của bạn(vệ tinh GPS và mạng không dây) trước khi làm việc.");
				alert.show();
			} else {
				res = true;
			}
			return res;
		} else if (isProviderSupported(LocationManager.NETWORK_PROVIDER)) {
			boolean res = false;
			if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				AlertDialog alert = new AlertDialog.Builder(this).create();
				alert.setIcon(R.drawable.ic_launcher);
				alert.setCancelable(false);
				alert.setButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
				alert.setMessage("Vui lòng cho phép xác định vị trí của bạn(vệ tinh GPS và mạng không dây) trước khi làm việc.");
				alert.show();
			} else {
				res = true;
			}
			return res;
		}

		// Reached only when neither GPS nor a network provider exists on the device; OK just
		// finishes the screen.
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setIcon(R.drawable.ic_launcher);
		alert.setCancelable(false);
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		alert.setMessage("Thiết bị của bạn không hỗ trợ định vị vị trí");
		alert.show();
		return false;
	}

	/*
	 * Check whether Provider is supported in this device
	 */
	public boolean isProviderSupported(String provider) {
		// Linear scan of every provider the manager lists; null entries are skipped and a null
		// list gives false.
		boolean res = false;
		List<String> providers = manager.getAllProviders();
		if (providers != null) {
			for (String p : providers) {
				if (p != null && p.equals(provider)) {
					res = true;
					break;
				}
			}
		}
		return res;
	}

	/**
	 * Creates the folder tree one level at a time; the mkdir results are ignored.
	 */
	private File getImageDir() {
		File file = new File(Environment.getExternalStorageDirectory(),
				"HBL Mobile");
		if (!file.exists()) {
			file.mkdir();
		}

		File fileImg = new File(file, "Images");
		if (!fileImg.exists()) {
			fileImg.mkdir();
		}
		return fileImg;
	}

	/**
	 * Only the hash of the joined user, date, time, IMEI, random UUID and class name is kept, so
	 * the name is a possibly negative int followed by ".query". Two names can collide, which is
	 * why startCamera loops until it finds an unused one.
	 */
	private String getFileName() {
		String filename = "IMAGE_" + getCurrentUser().getUsername();
		filename += "_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		filename += "_" + System.currentTimeMillis();
		filename += "_" + Helper.getIMEI(getApplicationContext());
		filename += "_" + UUID.randomUUID().toString();
		filename += "_" + getClass().getName();
		return filename.hashCode() + ".query";
	}
	
	/**
	 * Only RESULT_OK is handled. The photo path comes from the returned intent, or from PHOTO_URL
	 * if that file is absent. A copy prefixed with "I" (for example 123.query becomes I123.query)
	 * is recorded and handed to onImage, and the original is then deleted whether or not the copy
	 * succeeded. Exceptions are logged and swallowed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			try {
				String str = CameraUtils.getResultPhotoPath(getApplicationContext(), data, getImageDir().getPath());
				File photo = new File(str);
				// Fall back to the path stored before the camera was started
				if(!photo.exists()) {
					photo = new File(Preferences.getString("PHOTO_URL"));
				}
				
				if(photo.exists()) {
					File copyPhoto = new File(photo.getParent(), "I" + photo.getName());
					if(ImageUtils.copy60(photo.getPath(), copyPhoto.getPath(), 400)) {
						if(copyPhoto.exists()) {
							FileInfo file = new FileInfo(copyPhoto);
							fileController.saveFile(file);
							onImage(file.get_id(), requestCode, copyPhoto.getPath());
							super.onActivityResult(requestCode, resultCode, data);
						} 
					}
					photo.delete(); 
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void onImage(long fileId, int requestCode, String filePath) {
		if(requestCode == 1000){
			// Check-in opens a new trip with distance 0 and a random UID, saves it, records WORKID
			// and starts GPSService again. Check-out is then enabled.
			WORKING = new WorkingInfo();
			WORKING.setStartImage(filePath);
			WORKING.setDistance(0D);
			WORKING.setStartTime(System.currentTimeMillis());
			WORKING.setUID(UUID.randomUUID().toString());
			YApp.getController().saveOrUpdate(WORKING);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putString("WORKID", WORKING.getUID()).commit();
			Intent intent = new Intent(this, GPSService.class);
			startService(intent);
			if(!StringUtils.isEmpty(WORKING.getStartImage())){
				imageLoader.DisplayImage(WORKING.getStartImage(), imgCheckIn);
				imgCheckIn.setEnabled(false);
				imgCheckOut.setEnabled(true);
			} 
		} else if(1001 == requestCode) {
			// Requires an open trip in WORKING, set either by check-in or by currentWorking() in
			// onCreate; imgCheckOut is enabled only then. The stored row is read again, so what
			// tracking recorded stays.
			WORKING = YApp.getController().byUID(WORKING.getUID());
			WORKING.setEndImage(filePath);
			WORKING.setEndTime(System.currentTimeMillis());
			WORKING.setStatus(1);
			YApp.getController().saveOrUpdate(WORKING);
			if(!StringUtils.isEmpty(WORKING.getEndImage())){
				imgCheckIn.setImageResource(R.drawable.noimage);
				imgCheckIn.setEnabled(true);
				imgCheckOut.setImageResource(R.drawable.noimage);
				imgCheckOut.setEnabled(false);
			}
			loadData();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// WORKID is cleared only after the closed trip is saved and the list reloaded; no trip
			// is open any more.
			prefs.edit().remove("WORKID").commit();
			WORKING = null;
		} else{
			// Free photos, such as those with code 1003 from the camera button, are stored with
			// status 0 and linked to the open trip only if there is one.
			WorkingPhotoInfo info = new WorkingPhotoInfo();
			info.setTime(PhotoTime);
			if(WORKING != null)
				info.setUID(WORKING.getUID());
			info.setPhotoUrl(filePath);
			info.setStatus(0);
			YApp.getController().saveOrUpdate(info);
		}
	}

	/*
	 * Start camera
	 */
	public synchronized boolean startCamera(int requestCode) {
		PhotoTime = System.currentTimeMillis();
		String filename = getFileName();
		File photo = null;
		File file = getImageDir();
		photo = new File(file, filename);
		// Regenerates the name until no file with it exists in the image folder.
		while(photo.exists()){
			filename = getFileName();
			photo = new File(file, filename);
		}
		// Stored so that onActivityResult can find the photo when the camera result does not point
		// to an existing file.
		Preferences.put("PHOTO_URL", photo.getPath());
		// The CameraUtils result is both recorded in photoTaken and returned.
		return photoTaken = CameraUtils.takePhoto(this, getImageDir().getPath(), filename, requestCode);
	}
	private BaseAdapter adapter = new BaseAdapter() {

		private SimpleDateFormat format = new SimpleDateFormat(
				"HH:mm 'ngày' dd-MM-yyyy");

		@SuppressWarnings("unused")
		private double getDistance(double meter) {
			// Converts metres to kilometres, truncated to one decimal: 2345 m gives 23.45, cut to
			// 23, which is 2.3.
			return (int) (meter / 1000d * 10) / 10f;
		}
		
		@SuppressWarnings("unused")
		private float getSpeed(Float meter) {
			if(meter == null)
				meter = 0f;
			// Converts metres per second to km/h, truncated to one decimal; a null value counts as
			// 0. For example, 5.5 m/s gives 19.8.
			return (int) (meter * 3.6f * 10) / 10f;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are labelled with the count minus the position, so with 3 trips row 0 shows
			// trip 3.
			WorkingInfo item = (WorkingInfo) getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater
						.from(getEngine())
						.inflate(R.layout.item_request_view, null);
			}
			((TextView) convertView.findViewById(R.id.txtPosition))
					.setText("CHUYẾN ĐI THỨ "
							+ (getCount() - position));
			((TextView) convertView.findViewById(R.id.txtStartAddress)).setText(item.getSAddress());
			try {
				String s = null;
				if (item.getStartTime() != null)
					s = format.format(new Date(item.getStartTime()));
				((TextView) convertView.findViewById(R.id.txtStartDate)).setText(s);
				s = null;
				String address = null;
				// End time and end address are filled only when the status is non-zero, which
				// check-out sets to 1. An open trip shows blank end fields, because both stay
				// null.
				if (item.getStatus() != 0) {
					if (item.getEndTime() != null)
						s = format.format(new Date(item.getEndTime()));
					address = item.getEAddress(); 
				}
				((TextView) convertView.findViewById(R.id.txtEndAddress)).setText(address);
				((TextView) convertView.findViewById(R.id.txtEndDate)).setText(s);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			// Returns 0 for an empty or missing list instead of indexing into it.
			return data == null || data.size() == 0 ? 0 : data
					.get(position).get_id();
		}

		@Override
		public Object getItem(int position) {
			return data == null || data.size() == 0 ? null : data.get(position);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}
	};

	/**
	 * Maps each button to a camera request code, or, for save, to the upload flow.
	 */
	@SuppressWarnings("deprecation")
	@Override
	@Clicked({R.id.imgCheckIn, R.id.imgCheckOut, R.id.btnCamera, R.id.btnSave})
	public void onClick(View v) {
		if(v.getId() == R.id.imgCheckIn) {
			startCamera(1000);
		} else if(v.getId() == R.id.imgCheckOut) {
			startCamera(1001);
		}else if(v.getId() == R.id.btnCamera) {
			startCamera(1003);
		}else if(v.getId() == R.id.btnSave) {
			try {
				// Requires both a network connection and a reachable public address before
				// uploading.
				if(Helper.haveInternet(this) && HttpUtils.canConnect(new URL("https://www.google.com.vn"))) {
					IntentFilter intentFilter = new IntentFilter("UPLOADED");
					registerReceiver(uploadReceiver, intentFilter);
					startService(new Intent(this, UploaderService.class).putExtra("UPLOADED", true));
					progressDialog.show();
					// 5 * 60 * 1000 = 300000 ms, a five-minute limit before the runnable reports
					// failure.
					handler.postDelayed(runnable, 5 * 60 * 1000);
					return;
				} 
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			// Reached when there is no connectivity or the URL cannot be built.
			Alert("Không có internet, vui lòng thực hiện mở 3G hoặc kết nối Wifi và thử lại.");
		} 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered on every resume to pair with the unregister in onPause; data
		// loads only if the location check passes.
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATE_ADDRESS");
        
		registerReceiver(receiver, intentFilter);
		if(checkPermistion()){
			loadData();
			loadPhoto();
		} 
	}
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}
	@Override
	protected void onDestroy() {
		// Still waiting for the upload: the receiver and the timeout go with this screen.
		if(progressDialog.isShowing()) {
			unregisterReceiver(uploadReceiver);
			handler.removeCallbacks(runnable);
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	/**
	 * Replaces the list with today's trips from the controller and refreshes the list view.
	 */
	public void loadData() {
		data = YApp.getController().todayWorking();
		adapter.notifyDataSetChanged();
	}
	private void loadPhoto() {
		photos = YApp.getController().todayWorkingPhotos();
		adapterPhoto.notifyDataSetChanged();
	}
	/**
	 * The item id is simply the position. Each cell loads its photo through the shared
	 * imageLoader, showing the loading and noimage drawables as placeholders.
	 */
	private final BaseAdapter adapterPhoto = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WorkingPhotoInfo info = (WorkingPhotoInfo) getItem(position);
			if(convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.display_view_image, null);
			ImageView img = (ImageView) convertView.findViewById(R.id.imageView);
			imageLoader.DisplayImage(info.getPhotoUrl(), img);
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return photos != null && photos.size() != 0 ? photos.get(position) : null;
		}

		@Override
		public int getCount() {
			return photos != null && photos.size() != 0 ? photos.size() : 0;
		}
	};
}
