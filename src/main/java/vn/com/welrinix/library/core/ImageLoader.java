/*
 * Loads pictures asynchronously. DisplayImage tags the view with the path and shows the
 * placeholder. Two shared pool threads decode the file, and the main-thread handler applies the
 * bitmap only if the view's tag still names that path.
 */
package vn.com.welrinix.library.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows local pictures: the loading image at once, then the picture decoded off the main thread
 * and scaled down, or the no-image one when the file can't be read.
 */
public class ImageLoader {
	private static final int REQUIRED_SIZE = 400;
	/**
	 * Static pool of two threads, shared by all ImageLoader instances, which limits how many
	 * decodes run at once.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int loadingResId;
	private final int noImageResId;

	public ImageLoader(Context context, int loadingResId, int noImageResId) {
		this.loadingResId = loadingResId;
		this.noImageResId = noImageResId;
	}

	public void DisplayImage(final String path, final ImageView imageView) {
		// The tag remembers the latest path asked for, so a recycled row shows only its own picture.
		imageView.setTag(path);
		imageView.setImageResource(loadingResId);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(path);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A view reused for another path in the meantime keeps its newer request;
						// a null path compares against a null tag.
						if (path == null ? imageView.getTag() != null : !path.equals(imageView.getTag()))
							return;
						if (bitmap != null)
							imageView.setImageBitmap(bitmap);
						else
							imageView.setImageResource(noImageResId);
					}
				});
			}
		});
	}

	private static Bitmap decode(String path) {
		if (path == null)
			return null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		// The bounds pass reads only the header; a zero or negative size means the file is missing
		// or not an image.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;
		int scale = 1;
		// Halves while both sides would stay at least 400: a 3000x2000 image gives scale 4 and
		// decodes at about 750x500.
		while (bounds.outWidth / scale / 2 >= REQUIRED_SIZE && bounds.outHeight / scale / 2 >= REQUIRED_SIZE)
			scale *= 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, options);
	}
}
