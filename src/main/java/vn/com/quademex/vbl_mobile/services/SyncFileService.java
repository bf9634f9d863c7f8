/*
 * Uploads queued image files to a server on a background worker thread while an ongoing
 * notification is shown. The FILES queue is filled two ways: an ACTION_UPLOAD_IMAGE broadcast adds
 * one FileInfo, and the handler reloads rows from fileController.listFiles(0) one second after
 * creation and then every two minutes. Both paths notify lock to wake the worker. The worker posts
 * one file at a time with the current user's basic credentials and waits on lockUpload up to
 * UPLOAD_TIMEOUT for a callback; a 200 response sets the row's status to 1. onDestroy clears
 * isRuning and notifies lock so the loop can end.
 */
package vn.com.quademex.vbl_mobile.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vn.com.quademex.vbl_mobile.R;
import vn.com.quademex.vbl_mobile.core.Http;
import vn.com.quademex.vbl_mobile.core.YApp;
import vn.com.quademex.vbl_mobile.data.FileController;
import vn.com.quademex.vbl_mobile.entities.FileInfo;
import vn.com.quademex.vbl_mobile.entities.UserInfo;
import vn.com.welrinix.library.RESTFul.AndroidBase64Encoder;
import vn.com.welrinix.library.RESTFul.base.ErrorCallback;
import vn.com.welrinix.library.RESTFul.base.HttpConnectionFuture;
import vn.com.welrinix.library.RESTFul.base.Response;

public class SyncFileService extends Service implements Runnable {
	/**
	 * Worker running run(); startThread replaces it once it has terminated.
	 */
	private Thread t;
	/**
	 * Guards the wait for queued files; the broadcast receiver, the handler and onDestroy notify
	 * it.
	 */
	private static Object lock = new Object();
	/**
	 * Held by the worker for its whole run and released only inside wait, so an upload callback
	 * cannot notify before the worker is waiting.
	 */
	private static Object lockUpload = new Object();
	private final FileController fileController = new FileController();
	private NotificationManager notificationManager;

	public static final String ACTION_UPLOAD_IMAGE = "FILESERVICE.SHS.ACTION.UPLOAD.IMAGE";
	public static final String EXTRA_IMAGE = "FILESERVICE.EXTRA.IMAGE";

	/**
	 * Shared by the main thread and the worker, so it is a synchronized list.
	 */
	private final List<FileInfo> FILES = Collections.synchronizedList(new ArrayList<FileInfo>());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Message 1 reloads the queue, wakes the worker and schedules message 2 two minutes later;
	 * message 2 sends 1 at once, which makes the reload repeat.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			synchronized (lock) {
				if (msg.what == 1) {
					List<FileInfo> lst = fileController.listFiles(0);
					if (lst != null && lst.size() != 0) {
						// The waiting rows are the whole queue: they replace it, so no file is queued twice.
						FILES.clear();
						FILES.addAll(lst);
					}
					if (FILES.size() != 0) {
						startThread();
						lock.notify();
					}
					handler.sendEmptyMessageDelayed(2, 2 * 60 * 1000);
				} else if (msg.what == 2) {
					Log.i("handler", "SyncFileService");
					handler.sendEmptyMessage(1);

				}
				return false;
			}

		}
	});
	
	/**
	 * The receiver is registered before the first reload is scheduled, so broadcasts are queued
	 * from the start.
	 */
	public void onCreate(){
		super.onCreate();
		registerReceiver(receiver, new IntentFilter(ACTION_UPLOAD_IMAGE));
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		showNotify();
		handler.sendEmptyMessageDelayed(1, 1000);
		startThread();
	}
	
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(receiver);
		handler.removeCallbacksAndMessages(null);
		synchronized (lock) {
			isRuning = false;
			lock.notify();
		}
		cancelNotify();
		
	}
	
	/**
	 * Id 12 is shared with cancelNotify; FLAG_NO_CLEAR keeps the user from dismissing the
	 * notification.
	 */
	public void showNotify(){
		Notification notify =  new Notification.Builder(this).
				setAutoCancel(false).
				setContentTitle(getString(R.string.app_name)).
				setDefaults(Notification.DEFAULT_SOUND).
				setContentText("Đang tải hình ảnh lên").
				setSmallIcon(R.drawable.ic_launcher).getNotification();
		notify.flags = Notification.FLAG_NO_CLEAR;
		notificationManager.cancel(12);
		notificationManager.notify(12, notify);
	}
	
	public void cancelNotify(){
		notificationManager.cancel(12);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startThread();
		return START_STICKY;
	}
	
	/**
	 * A Thread can be started only once, so a terminated worker is replaced, while a running or
	 * waiting worker is left alone.
	 */
	private void startThread(){
		if(t == null){
			t = new Thread(this);
			t.start();
		}else{
			if(t.getState() == Thread.State.NEW){
				t.start();
			}else if(t.getState() == Thread.State.TERMINATED){
				t = new Thread(this);
				t.start();
			}
		}
	}
	
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		// Adds one file to the queue and wakes the worker; an intent without the extra is ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_UPLOAD_IMAGE.equals(intent.getAction())) {
				synchronized (lock) {
					FileInfo vFileInfo = (FileInfo) intent.getSerializableExtra(EXTRA_IMAGE);
					if (vFileInfo != null) {
						FILES.add(vFileInfo);
						lock.notify();
					}
				}
			}
		}
	};

	/**
	 * Maximum time, in milliseconds, that the worker waits for one upload's callback before moving
	 * on.
	 */
	private int UPLOAD_TIMEOUT = 15 * 1000;
	private boolean isRuning = true;

	@Override
	public void run() {
		synchronized (lockUpload) {
				UserInfo user = YApp.getCurrentUser();
				if (user != null) {
					String username = user.getUsername();
					String password = user.getPassword();
					String headerValue = username + ":" + password;
					String credentials = new AndroidBase64Encoder().encodeBytes(headerValue.getBytes()).trim();
					while (isRuning) {
						// Only the wait for files holds lock, so an upload's wait leaves the main thread free;
						// a stop that came during the upload is seen before waiting.
						synchronized (lock) {
							// Waits only when the queue is empty, and cancels the notification
							// while idle; isRuning is checked again after waking so that a stop
							// ends the loop.
							if (FILES.size() == 0 && isRuning) {
								cancelNotify();
								try {
									lock.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if(!isRuning) break;
						}
						Log.i("UPLOAD", "START");
						if (FILES.size() != 0) {
							// Files leave the queue in the order they were added.
							final FileInfo info = FILES.remove(0);
							Map<String, String> paramaters = new HashMap<String, String>();
							paramaters.put("FileName", info.getFileName());
							paramaters.put("FilePath", info.getFilePath());
							paramaters.put("DateModified", "" + info.getDateModified());
							paramaters.put("FileSize", "" + info.getFileSize());

							File file = new File(info.getFilePath());
							HttpConnectionFuture future = Http.post("http://files.example:1234/UploadImage.ashx").File("upload", file).Form(paramaters)
									.Header("Authorization", "Basic " + credentials).Header("Content-Type", "multipart/form-data")
									.execute(new HttpConnectionFuture.ResponseCallback() {

										@Override
										public void onResponse(Response response) throws Exception {
											// The row's status is changed only on a 200 response;
											// any response still wakes the worker.
											synchronized (lockUpload) {
												if (response.getStatus() == 200) {
													fileController.setStatus(info.get_id(), 1);
												}
												lockUpload.notify();
											}
										}
									});
							future.onError(new ErrorCallback() {
								@Override
								public void onError(Throwable error) {
									error.printStackTrace();
									synchronized (lockUpload) {
										lockUpload.notify();
									}
								}
							});
							future.onTimeout(new ErrorCallback() {
								@Override
								public void onError(Throwable error) {
									error.printStackTrace();
									synchronized (lockUpload) {
										lockUpload.notify();
									}
								}
							});
							try {
								// Returns on a callback's notify or after 15 s, and the loop goes
								// on to the next file either way.
								lockUpload.wait(UPLOAD_TIMEOUT);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
	}
}
