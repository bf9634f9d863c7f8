/*
 * Converts Android bitmaps to and from Base64 text, writes downscaled and upright JPEG copies of
 * image files (optionally stamped with text and then encrypted), builds cached thumbnails, and
 * encrypts or decrypts streams and files with AES. The copy methods share one pipeline: a
 * bounds-only decode to read the size, a subsampled decode, a rotation taken from the EXIF
 * orientation tag, then JPEG compression to the target. Encryption and decryption derive the key
 * through makeAESKey, pass data through a CipherInputStream into the output, and close both
 * streams whatever the outcome. Overloads without a key use one fixed default key string, so data
 * written by one keyless overload is read back by the matching keyless counterpart.
 */
package vn.com.welrinix.library.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public class ImageUtils {
	/**
	 * Compresses at JPEG quality 100, then Base64-encodes with DEFAULT flags, which insert line
	 * breaks; decodeBase64 accepts that output.
	 */
	public static String encodeToBase64(Bitmap image) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		String imageEncoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
		baos.close();
		Log.i("LOOK", imageEncoded);
		return imageEncoded;
	}

	/**
	 * Returns null when the decoded bytes are not an image BitmapFactory can read.
	 */
	public static Bitmap decodeBase64(String input) {
		byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory
				.decodeByteArray(decodedByte, 0, decodedByte.length);
	}

	/**
	 * Maps only the three pure rotation codes to degrees; normal, flipped and transposed
	 * orientations all give 0, so mirroring is never corrected.
	 */
	private static int exifToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/**
	 * Writes a JPEG copy at quality 80 with inSampleSize set to the longer side divided by
	 * SampleSize. Example: a 4000x3000 file with SampleSize 1000 gives inSampleSize 4 and a decode
	 * of about 1000x750; the decoder may round the factor down to a power of two. Returns false
	 * for a blank path, a missing file or unreadable bounds, and a SampleSize of 0 throws
	 * ArithmeticException.
	 */
	public static boolean copy(String imagePath, String newImage,
			int SampleSize) throws Exception {
		if (StringUtils.IsNullOrWhiteSpace(imagePath))
			return false;
		File image = new File(imagePath);

		if (!image.exists())
			return false;
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels; -1 marks a
		// file the decoder cannot read.
		bounds.inJustDecodeBounds = true;

		Bitmap b = BitmapFactory.decodeFile(image.getPath(), bounds);
		if ((bounds.outWidth == -1) || (bounds.outHeight == -1)) {
			if (b != null)
				b.recycle();
			return false;
		}

		// The longer side sets the factor, so that side ends up near SampleSize pixels.
		int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
				: bounds.outWidth;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = originalSize / SampleSize;

		Bitmap bmp = BitmapFactory.decodeFile(image.getPath(), opts);

		ExifInterface exif = new ExifInterface(image.getPath());
		// A missing tag defaults to ORIENTATION_NORMAL, which exifToDegrees maps to 0.
		int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		int rotationInDegrees = exifToDegrees(rotation);
		Matrix matrix = new Matrix();
		// Tests the raw tag code rather than the degrees; for codes that exifToDegrees leaves at
		// 0, preRotate(0) leaves the matrix unchanged.
		if (rotation != 0f) {
			matrix.preRotate(rotationInDegrees);
		}

		// Applying the matrix swaps width and height for 90 and 270 degrees; the filter flag
		// smooths the resampled pixels.
		Bitmap adjustedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), matrix, true);

		File newImg = new File(newImage);

		// createNewFile returns false when the file already exists, and the FileOutputStream below
		// truncates and overwrites it in either case.
		newImg.createNewFile();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(newImg.getPath());
			adjustedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			adjustedBitmap.recycle();
			bmp.recycle();
			return true;
		} finally {
			if (fos != null)
				fos.close();
			adjustedBitmap.recycle();
			bmp.recycle();
		}
	}

	/**
	 * Follows the same pipeline as copy, but compresses at JPEG quality 60.
	 */
	public static boolean copy60(String imagePath, String newImage,
			int SampleSize) throws Exception {
		if (StringUtils.IsNullOrWhiteSpace(imagePath))
			return false;
		File image = new File(imagePath);

		if (!image.exists())
			return false;
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;

		Bitmap b = BitmapFactory.decodeFile(image.getPath(), bounds);
		if ((bounds.outWidth == -1) || (bounds.outHeight == -1)) {
			if (b != null)
				b.recycle();
			return false;
		}

		int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
				: bounds.outWidth;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = originalSize / SampleSize;

		Bitmap bmp = BitmapFactory.decodeFile(image.getPath(), opts);

		ExifInterface exif = new ExifInterface(image.getPath());
		int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		int rotationInDegrees = exifToDegrees(rotation);
		Matrix matrix = new Matrix();
		if (rotation != 0f) {
			matrix.preRotate(rotationInDegrees);
		}

		Bitmap adjustedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), matrix, true);

		File newImg = new File(newImage);

		newImg.createNewFile();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(newImg.getPath());
			adjustedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
			fos.close();
			adjustedBitmap.recycle();
			bmp.recycle();
			return true;
		} finally {
			if (fos != null)
				fos.close();
			adjustedBitmap.recycle();
			bmp.recycle();
		}
	}

	/**
	 * Delegates with no signature text and the default key.
	 */
	public static boolean copyAndEncrypt(String imagePath, String newImage,
			int SampleSize) throws Exception {
		return copyAndEncrypt(null, imagePath, newImage, SampleSize, "ENCRYPTION_KEY_PLACEHOLDER");
	}

	/**
	 * Follows the copy pipeline, can stamp signature text near the bottom-right corner, then
	 * writes a quality-100 JPEG to a temp_ file beside the target. It encrypts that file into
	 * newImage with key, deletes the temp file and returns the result of encrypt.
	 */
	public static boolean copyAndEncrypt(String signature, String imagePath,
			String newImage, int SampleSize, String key) throws Exception {
		if (StringUtils.IsNullOrWhiteSpace(imagePath))
			return false;
		File image = new File(imagePath);

		if (!image.exists())
			return false;
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;

		Bitmap b = BitmapFactory.decodeFile(image.getPath(), bounds);
		if ((bounds.outWidth == -1) || (bounds.outHeight == -1)) {
			if (b != null)
				b.recycle();
			return false;
		}

		int originalSize = (bounds.outHeight > bounds.outWidth) ? bounds.outHeight
				: bounds.outWidth;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = originalSize / SampleSize;
		opts.inMutable = true;

		Bitmap bmp = BitmapFactory.decodeFile(image.getPath(), opts);

		ExifInterface exif = new ExifInterface(image.getPath());
		int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		int rotationInDegrees = exifToDegrees(rotation);
		Matrix matrix = new Matrix();
		if (rotation != 0f) {
			matrix.preRotate(rotationInDegrees);
		}

		Bitmap adjustedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), matrix, true);

		if (!StringUtils.isEmpty(signature)) {
			Paint mPaint = new Paint();
			mPaint.setColor(Color.BLACK);
			mPaint.setStrokeWidth(1);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setAntiAlias(true);

			Canvas c = new Canvas(adjustedBitmap);
			Rect rc = new Rect();
			mPaint.getTextBounds(signature, 0, signature.length(), rc);

			// drawText treats y as the baseline, using the default Paint text size. Example: a
			// 1000x750 bitmap with text bounds of 80x12 gives left 900 and a baseline at 718.
			int left = (adjustedBitmap.getWidth() - rc.width() - 20);
			int top = adjustedBitmap.getHeight() - rc.height() - 20;

			c.drawText(signature, left, top, mPaint);
			c.save();
		}

		File newImg = new File(newImage);
		// The temp file sits in the target's directory, so that directory must be writable.
		File tempImg = new File(newImg.getParent(), "temp_" + newImg.getName());
		newImg.createNewFile();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tempImg);
			adjustedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
			adjustedBitmap.recycle();
			bmp.recycle();

			// encrypt closes both of these streams itself, whether it succeeds or fails.
			boolean encrypted = encrypt(new FileInputStream(tempImg), new FileOutputStream(newImg),
					key);
			if (tempImg.exists())
				tempImg.delete();
			return encrypted;
		} finally {
			if (fos != null)
				fos.close();
			adjustedBitmap.recycle();
			bmp.recycle();
			if (tempImg.exists())
				tempImg.delete();
		}
	}

	/**
	 * Writes a JPEG thumbnail of the file at url into the FileCache root, named by
	 * cacheName.hashCode(), and returns true at once if that file already exists. Out-of-memory
	 * and I/O errors are printed and return false.
	 */
	public static boolean createThumb(Context context, String url,
			String cacheName) {
		try {
			final int THUMBNAIL_SIZE = 200;
			FileCache fileCache = new FileCache(context);
			// Different cache names with equal hash codes share one file, so the first thumbnail
			// written is returned for both.
			String filename = String.valueOf(cacheName.hashCode());
			File f = new File(fileCache.getRoot(), filename);
			if (f.exists())
				return true;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// A missing file throws FileNotFoundException here, which the outer IOException
			// handler turns into false.
			try (FileInputStream in = new FileInputStream(url)) {
				BitmapFactory.decodeStream(in, null, o);
			}

			final int REQUIRED_SIZE = THUMBNAIL_SIZE;
			int scale = 1;

			// Halve the size until either side would drop below the thumbnail size
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			// Example: 1600x1200 halves to 800x600 (scale 2) and 400x300 (scale 4), then stops
			// because 150 < 200, so the decode is about 400x300. Unreadable bounds of -1 stop the
			// loop at once with scale 1.
			while (true) {
				if ((width_tmp / 2 < REQUIRED_SIZE)
						|| (height_tmp / 2 < REQUIRED_SIZE)) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			Bitmap bitmap = BitmapFactory.decodeFile(url, o2);
			// A file that is no picture decodes to null.
			if (bitmap == null)
				return false;

			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(f);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				outputStream.close();
				return true;
			} catch (Exception ex) {
				return false;
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Recycling in finally frees the pixels on both the success path and the failure
				// path.
				bitmap.recycle();
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public static boolean decrypt(InputStream in, OutputStream out)
			throws Exception {
		return decrypt(in, out, "ENCRYPTION_KEY_PLACEHOLDER");
	}

	/**
	 * Copies the decrypted bytes from the CipherInputStream to out with Utils.CopyStream. Any
	 * exception is printed and yields false, and out may already hold partial output. Both streams
	 * are closed in finally, so callers must not reuse them.
	 */
	public static boolean decrypt(InputStream in, OutputStream out, String key)
			throws Exception {
		boolean ret = true;
		try {
			SecretKeySpec keySpec = new SecretKeySpec(makeAESKey(key), "AES");
			Cipher cipher = Cipher.getInstance(KEYSPEC);
			cipher.init(Cipher.DECRYPT_MODE, keySpec);

			CipherInputStream cis = new CipherInputStream(in, cipher);
			Utils.CopyStream(cis, out);
			out.close();
			cis.close();
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		} finally {
			in.close();
			out.close();
		}
		return ret;
	}

	public static boolean decrypt(String inFilePath, String outFilePath)
			throws Exception {
		return decrypt(inFilePath, outFilePath, "ENCRYPTION_KEY_PLACEHOLDER");
	}

	public static boolean decrypt(String filePath, String newFilePath,
			String key) throws Exception {
		return decrypt(new FileInputStream(filePath), new FileOutputStream(
				newFilePath), key);
	}

	/**
	 * Decrypts with the default key into temp_ plus the input name in the same directory, and
	 * returns that path or null. The caller owns the result and must delete it.
	 */
	public static String decrypt(String inFilePath) throws Exception {
		File inFile = new File(inFilePath);
		File outFile = new File(inFile.getParent(), "temp_" + inFile.getName());
		if (decrypt(inFilePath, outFile.getPath(), "ENCRYPTION_KEY_PLACEHOLDER"))
			return outFile.getPath();
		else
			return null;
	}

	public static boolean encrypt(InputStream in, OutputStream out)
			throws Exception {
		return encrypt(in, out, "ENCRYPTION_KEY_PLACEHOLDER");
	}

	@SuppressLint("TrulyRandom")
	public static boolean encrypt(InputStream in, OutputStream out, String key)
			throws Exception {
		boolean ret = true;
		try {
			SecretKeySpec keySpec = new SecretKeySpec(makeAESKey(key), "AES");
			Cipher cipher = Cipher.getInstance(KEYSPEC);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);

			CipherInputStream cis = new CipherInputStream(in, cipher);
			Utils.CopyStream(cis, out);
			out.close();
			cis.close();
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		} finally {
			in.close();
			out.close();
		}
		return ret;
	}

	public static boolean encrypt(String inFilePath, String outFilePath)
			throws Exception {
		return encrypt(inFilePath, outFilePath, "ENCRYPTION_KEY_PLACEHOLDER");
	}

	public static boolean encrypt(String filePath, String newFilePath,
			String key) throws Exception {
		return encrypt(new FileInputStream(filePath), new FileOutputStream(
				newFilePath), key);
	}

	/**
	 * Encrypts with the default key into temp_ plus the input name beside the input, and returns
	 * that path or null.
	 */
	public static String encrypt(String inFilePath) throws Exception {
		File inFile = new File(inFilePath);
		File outFile = new File(inFile.getParent(), "temp_" + inFile.getName());
		if (encrypt(inFilePath, outFile.getPath(), "ENCRYPTION_KEY_PLACEHOLDER"))
			return outFile.getPath();
		else
			return null;
	}

	/**
	 * Keeps the first 16 bytes of the SHA-1 digest of the UTF-8 key, so any string yields an
	 * AES-128 key. A null key raises an exception that is wrapped and rethrown.
	 */
	private static byte[] makeAESKey(String key) throws Exception {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			return Arrays.copyOf(sha.digest(key.getBytes("UTF-8")), 16);
		} catch (Exception ex) {
			throw new Exception("Exception in makeAESKey", ex);
		}
	}

	/**
	 * ECB mode takes no IV, so cipher.init needs only the key, and the same key string alone
	 * reverses the encryption.
	 */
	private static final String KEYSPEC = "AES/ECB/ISO10126Padding";
}
