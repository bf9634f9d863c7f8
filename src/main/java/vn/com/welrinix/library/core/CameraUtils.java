/*
 * Camera helpers meant to be used as a pair: takePhoto starts a capture that asks the camera to
 * write dir/fileName, and getResultPhotoPath, called with the result, finds where the photo ended
 * up.
 */
package vn.com.welrinix.library.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class CameraUtils {

	/**
	 * Starts the camera for a result; the photo is to be written to dir/fileName. False when no
	 * camera can take it.
	 */
	public static boolean takePhoto(Activity activity, String dir, String fileName, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir, fileName)));
		try {
			activity.startActivityForResult(intent, requestCode);
			return true;
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The path of the Uri the camera returned, else the newest file in dir, else null.
	 */
	public static String getResultPhotoPath(Context context, Intent data, String dir) {
		if (data != null && data.getData() != null)
			return data.getData().getPath();
		File newest = null;
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File file : files) {
				// Only regular files count. With >= a file with an equal newest time replaces the
				// earlier one, so the later one in listing order wins. listFiles gives null when
				// dir is missing or unreadable.
				if (file.isFile() && (newest == null || file.lastModified() >= newest.lastModified()))
					newest = file;
			}
		}
		return newest == null ? null : newest.getPath();
	}
}
