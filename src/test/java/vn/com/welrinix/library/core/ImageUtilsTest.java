/*
 * Robolectric tests of ImageUtils covering several behaviours: resizing copies that follow the
 * EXIF orientation, a stream cipher round trip, a key-based encrypt-to-file with decrypt, a Base64
 * bitmap round trip and thumbnails written into FileCache. Source pictures are drawn with java.awt
 * and written with ImageIO into a per-test TemporaryFolder. Results are measured by reading the
 * written files back with ImageIO, so each check depends only on what ImageUtils writes to disk.
 */
package vn.com.welrinix.library.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes an 800x600 RGB JPEG with its top-left quarter filled, so every source has a 4:3 ratio
	 * and some content. The name must be new within the folder, because TemporaryFolder.newFile
	 * throws when the file already exists.
	 */
	private File jpeg(String name) throws Exception {
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().fillRect(0, 0, 400, 300);
		File file = folder.newFile(name);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/**
	 * ImageIO.read returns null for a file it cannot decode, so an unreadable output fails here
	 * with a NullPointerException rather than a size mismatch.
	 */
	private static void assertSize(int width, int height, File file) throws Exception {
		BufferedImage image = ImageIO.read(file);
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
	}

	@Test
	public void copyWritesASmallerJpeg() throws Exception {
		File copy = new File(folder.getRoot(), "Iphoto.jpg");
		// With a limit of 200 the 800x600 source is expected to become 200x150: the larger side
		// drops to 200 and the other side keeps the 4:3 ratio.
		assertTrue(ImageUtils.copy(jpeg("photo.jpg").getPath(), copy.getPath(), 200));
		assertSize(200, 150, copy);
	}

	@Test
	public void copyTurnsByExifAndRefusesAMissingFile() throws Exception {
		File photo = jpeg("turned.jpg");
		// Only the EXIF orientation tag changes; saveAttributes rewrites the file in place, so the
		// stored pixels stay 800x600.
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		File copy = new File(folder.getRoot(), "copy.jpg");
		assertTrue(ImageUtils.copy(photo.getPath(), copy.getPath(), 200));
		// The copy is scaled to 200x150 and then turned a quarter, so 150x200 is expected rather
		// than 200x150.
		assertSize(150, 200, copy);

		// A missing source gives false instead of an exception, even though the target path was
		// already written by the call above.
		assertFalse(ImageUtils.copy(new File(folder.getRoot(), "none.jpg").getPath(), copy.getPath(), 200));
	}

	@Test
	public void encryptThenDecryptGivesTheBytesBack() throws Exception {
		// The raw file bytes are kept so the decrypted output can be compared byte for byte, not
		// just decoded as a picture.
		byte[] plain = Files.readAllBytes(jpeg("plain.jpg").toPath());
		ByteArrayOutputStream secret = new ByteArrayOutputStream();
		assertTrue(ImageUtils.encrypt(new ByteArrayInputStream(plain), secret));
		// ISO-8859-1 maps every byte to one char, so the JFIF marker text of the plain JPEG header
		// would show up here if it passed through unchanged.
		assertFalse(new String(secret.toByteArray(), "ISO-8859-1").contains("JFIF"));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		assertTrue(ImageUtils.decrypt(new ByteArrayInputStream(secret.toByteArray()), back));
		assertArrayEquals(plain, back.toByteArray());
	}

	@Test
	public void signedCopyOfAnUprightPhotoDecryptsToAPicture() throws Exception {
		File secret = new File(folder.getRoot(), "signed.jpg");
		// A limit of 400 on the 800x600 source should decrypt with the same key to a 400x300
		// picture, so whatever the signature text adds must not stop it decoding.
		assertTrue(ImageUtils.copyAndEncrypt("signature text", jpeg("upright.jpg").getPath(), secret.getPath(), 400, "key"));
		File back = new File(folder.getRoot(), "back.jpg");
		assertTrue(ImageUtils.decrypt(secret.getPath(), back.getPath(), "key"));
		assertSize(400, 300, back);
		// A null key makes copyAndEncrypt report false; the target path is the one written
		// successfully just above.
		assertFalse(ImageUtils.copyAndEncrypt("signature text", jpeg("nokey.jpg").getPath(), secret.getPath(), 400, null));
	}

	@Test
	public void base64RoundTripKeepsThePicture() throws Exception {
		// A blank bitmap is enough, since only the width and height are compared after the round
		// trip.
		Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		Bitmap back = ImageUtils.decodeBase64(ImageUtils.encodeToBase64(bitmap));
		assertEquals(120, back.getWidth());
		assertEquals(80, back.getHeight());
	}

	@Test
	public void createThumbWritesIntoFileCache() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		assertTrue(ImageUtils.createThumb(context, jpeg("big.jpg").getPath(), "big"));
		// The thumbnail lives in the FileCache root under the decimal hashCode of the name given
		// to createThumb. The 400x300 expectation shows the 800x600 source is brought to a larger
		// side of 400.
		File thumb = new File(new FileCache(context).getRoot(), String.valueOf("big".hashCode()));
		assertSize(400, 300, thumb);
		// As on a device, a file that is no picture decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		assertFalse(ImageUtils.createThumb(context, folder.newFile("notes.txt").getPath(), "notes"));
	}
}
