/*
 * Creates, when it is absent, a FileCache folder under the app's cache directory and hands it out
 * through getRoot.
 */
package vn.com.welrinix.library.core;

import android.content.Context;

import java.io.File;

/**
 * Folder for cached files such as thumbnails, inside the application's cache directory.
 */
public class FileCache {
	private final File root;

	public FileCache(Context context) {
		root = new File(context.getCacheDir(), "FileCache");
		if (!root.exists())
			root.mkdirs();
	}

	public File getRoot() {
		return root;
	}
}
