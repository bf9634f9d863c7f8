/*
 * Synchronous network helpers: canConnect probes a host with a plain TCP socket on a worker
 * thread, and uploadObject serializes an object with Gson, POSTs it and reports success by status
 * code.
 */
package vn.com.welrinix.library.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import vn.com.welrinix.library.RESTFul.base.DateSerializer;

/**
 * Blocking HTTP helpers: a reachability check and a JSON upload.
 */
public class HttpUtils {
	private static final int CONNECT_CHECK_TIMEOUT = 3000;
	/**
	 * Shared Gson with DateSerializer registered, so Date fields are written as numbers such as
	 * 1500 rather than as formatted text.
	 */
	private static final Gson DEFAULT_GSON = new GsonBuilder().registerTypeAdapter(Date.class, new DateSerializer()).create();

	/**
	 * True when a TCP connection to the URL's host and port opens within a few seconds. The
	 * connection is made on a thread of its own, as callers ask from the main thread.
	 */
	public static boolean canConnect(final URL url) {
		// With no explicit port getPort is -1, so the scheme's default is used, e.g. 443 for
		// https.
		final int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				try (Socket socket = new Socket()) {
					socket.connect(new InetSocketAddress(url.getHost(), port), CONNECT_CHECK_TIMEOUT);
					return true;
				}
			}
		});
		new Thread(task).start();
		try {
			// get has no limit of its own, so the caller blocks until the attempt ends; only the
			// connect step is limited to 3000 ms. Unknown hosts and refused connections arrive as
			// an ExecutionException and give false.
			return task.get();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * POSTs the object as JSON (with the given Gson, or one writing Date as epoch milliseconds when null),
	 * each {name, value} of headers as a request header; true exactly when the status is 200.
	 */
	public static boolean uploadObject(Object object, String url, String[][] headers, Gson gson, int connectTimeout, int readTimeout) throws Exception {
		if (gson == null)
			gson = DEFAULT_GSON;
		byte[] body = gson.toJson(object).getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			if (connectTimeout > 0)
				connection.setConnectTimeout(connectTimeout);
			if (readTimeout > 0)
				connection.setReadTimeout(readTimeout);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			if (headers != null) {
				for (String[] header : headers) {
					// Entries that are null, shorter than two, or hold a null name or value are
					// skipped.
					if (header != null && header.length >= 2 && header[0] != null && header[1] != null)
						connection.setRequestProperty(header[0], header[1]);
				}
			}
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				try {
					// The response body is read and discarded, so the exchange completes before
					// the connection is released.
					Utils.CopyStream(in, new ByteArrayOutputStream());
				} finally {
					in.close();
				}
			}
			// Only 200 counts, so 201 or 204 return false; network failures are thrown instead.
			return status == 200;
		} finally {
			connection.disconnect();
		}
	}
}
