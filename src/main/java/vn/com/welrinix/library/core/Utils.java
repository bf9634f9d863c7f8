/*
 * Copies a stream to its end through an 8 KB buffer and flushes the output; neither stream is
 * closed, so callers close both.
 */
package vn.com.welrinix.library.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	public static void CopyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		out.flush();
	}
}
