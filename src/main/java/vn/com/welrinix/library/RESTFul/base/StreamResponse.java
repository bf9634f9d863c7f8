/*
 * Response that takes its body from the stream AndroidHttpConnection hands over, decoding it once
 * and caching the text.
 */
package vn.com.welrinix.library.RESTFul.base;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import vn.com.welrinix.library.core.Utils;

/**
 * Response whose body is read from a stream; the stream is read once and the text kept.
 */
public class StreamResponse extends Response {
	private final InputStream mStream;
	private String mText;

	public StreamResponse(String httpMethod, InputStream stream, int status, Map<String, List<String>> headers) {
		super(status);
		mStream = stream;
	}

	/** Reads the stream to its end and closes it; a missing stream gives "". Later calls return the same text. */
	@Override
	public synchronized String readToEnd() throws Exception {
		// The cached text and the synchronized method mean that concurrent or repeated calls
		// consume the stream only once.
		if (mText == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (mStream != null) {
				try {
					Utils.CopyStream(mStream, out);
				} finally {
					mStream.close();
				}
			}
			// Bytes are collected first and decoded together, so a multi-byte UTF-8 character
			// split across reads stays intact.
			mText = out.toString("UTF-8");
		}
		return mText;
	}
}
