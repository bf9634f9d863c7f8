/*
 * Sends one Request through HttpURLConnection. execute starts a worker thread running send, which
 * picks the body kind, sets headers and Basic credentials and writes the body. It then hands a
 * StreamResponse to the callback and stores it in the returned future. Any exception along the way
 * goes to future.setError. The username and password are read when send runs, so set them before
 * execute.
 */
package vn.com.welrinix.library.RESTFul;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import vn.com.welrinix.library.RESTFul.base.HttpConnectionFuture;
import vn.com.welrinix.library.RESTFul.base.Request;
import vn.com.welrinix.library.RESTFul.base.StreamResponse;
import vn.com.welrinix.library.core.Utils;

/**
 * Runs a Request with HttpURLConnection on its own thread, adding Basic credentials when set.
 */
public class AndroidHttpConnection {
	private static final String UTF8 = "UTF-8";
	private static final String CRLF = "\r\n";

	private String mUsername;
	private String mPassword;

	public void setUsername(String username) {
		mUsername = username;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	/**
	 * Starts the request on a new thread and returns at once. The callback runs on that thread; a failure,
	 * or an exception from the callback, goes to the future's timeout or error callbacks.
	 */
	public HttpConnectionFuture execute(final Request request, final HttpConnectionFuture.ResponseCallback callback) {
		final HttpConnectionFuture future = new HttpConnectionFuture();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					send(request, callback, future);
				} catch (Throwable e) {
					future.setError(e);
				}
			}
		}, "AndroidHttpConnection").start();
		return future;
	}

	private void send(Request request, HttpConnectionFuture.ResponseCallback callback, HttpConnectionFuture future) throws Exception {
		// Body precedence: raw content first, then multipart when there are files or bytes (form
		// values then travel as text parts), then form values, else no body.
		String boundary = null;
		String contentType = null;
		byte[] content = null;
		String url = request.getUrl();
		if (request.getContent() != null) {
			content = request.getContent().getBytes(UTF8);
		} else if (!request.getFiles().isEmpty() || !request.getBytes().isEmpty()) {
			// The boundary is four dashes plus the 32 hex digits of a random UUID, so part data is
			// unlikely to contain it.
			boundary = "----" + UUID.randomUUID().toString().replace("-", "");
			contentType = "multipart/form-data; boundary=" + boundary;
		} else if (!request.getFormValues().isEmpty()) {
			String form = urlEncode(request.getFormValues());
			if ("GET".equalsIgnoreCase(request.getHttpVerb())) {
				// For GET the form goes on the query string: /p?a=1 with {b: "x y"} becomes
				// /p?a=1&b=x+y, and /p becomes /p?b=x+y.
				url += (url.indexOf('?') < 0 ? "?" : "&") + form;
			} else {
				content = form.getBytes(UTF8);
				contentType = "application/x-www-form-urlencoded; charset=UTF-8";
			}
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod(request.getHttpVerb());
			if (request.getConnectionTimeout() > 0)
				connection.setConnectTimeout(request.getConnectionTimeout());
			if (request.getSocketTimeout() > 0)
				connection.setReadTimeout(request.getSocketTimeout());
			boolean hasAuthorization = false;
			boolean hasContentType = false;
			for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
				if ("Content-Type".equalsIgnoreCase(header.getKey())) {
					// With multipart the caller's Content-Type is dropped, because only the
					// generated one carries the matching boundary.
					if (boundary != null)
						continue;
					hasContentType = true;
				}
				hasAuthorization |= "Authorization".equalsIgnoreCase(header.getKey());
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			// An Authorization header set on the request wins over the stored credentials; a null
			// password is sent as empty, so user u gives u: before encoding.
			if (mUsername != null && !hasAuthorization) {
				String credentials = mUsername + ":" + (mPassword == null ? "" : mPassword);
				connection.setRequestProperty("Authorization", "Basic " + new AndroidBase64Encoder().encodeBytes(credentials.getBytes(UTF8)));
			}
			// A caller's Content-Type is kept for url-encoded form bodies; raw content gets none
			// unless the caller supplied one.
			if (contentType != null && (boundary != null || !hasContentType))
				connection.setRequestProperty("Content-Type", contentType);

			// setDoOutput is called only when there is a body, since HttpURLConnection would
			// otherwise turn a GET into a POST.
			if (content != null || boundary != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				try {
					if (boundary != null)
						writeMultipart(out, boundary, request);
					else
						out.write(content);
				} finally {
					out.close();
				}
			}

			int status = connection.getResponseCode();
			// Status 400 and above carries its body on the error stream, which may be null when
			// the server sent none; StreamResponse then reads it as empty.
			InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			StreamResponse response = new StreamResponse(request.getHttpVerb(), stream, status, connection.getHeaderFields());
			try {
				// The callback must read the body now: the stream is closed right after it
				// returns.
				if (callback != null)
					callback.onResponse(response);
			} finally {
				if (stream != null)
					stream.close();
			}
			// The result is set only after the callback returns normally; if the callback throws,
			// the exception leaves send and execute records it as the error instead.
			future.setResult(response);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Joins the pairs as key=value with &, URL-encoding both and sending a null value as empty:
	 * {a: "1", b: null} gives a=1&b=.
	 */
	private static String urlEncode(Map<String, String> values) throws Exception {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> value : values.entrySet()) {
			if (form.length() > 0)
				form.append('&');
			form.append(URLEncoder.encode(value.getKey(), UTF8)).append('=')
					.append(URLEncoder.encode(value.getValue() == null ? "" : value.getValue(), UTF8));
		}
		return form.toString();
	}

	/**
	 * Parts go out in a fixed order (form values, then files, then byte arrays), each followed by
	 * CRLF, and the body ends with the closing delimiter --boundary--.
	 */
	private static void writeMultipart(OutputStream out, String boundary, Request request) throws Exception {
		for (Map.Entry<String, String> value : request.getFormValues().entrySet()) {
			writePartHeader(out, boundary, value.getKey(), null, null);
			out.write((value.getValue() == null ? "" : value.getValue()).getBytes(UTF8));
			out.write(CRLF.getBytes(UTF8));
		}
		for (Map.Entry<String, File> file : request.getFiles().entrySet()) {
			String name = file.getValue().getName();
			String type = URLConnection.guessContentTypeFromName(name);
			writePartHeader(out, boundary, file.getKey(), name, type == null ? "application/octet-stream" : type);
			InputStream in = new FileInputStream(file.getValue());
			try {
				Utils.CopyStream(in, out);
			} finally {
				in.close();
			}
			out.write(CRLF.getBytes(UTF8));
		}
		for (Map.Entry<String, byte[]> bytes : request.getBytes().entrySet()) {
			// Byte arrays have no file name of their own, so the form name doubles as the file
			// name.
			writePartHeader(out, boundary, bytes.getKey(), bytes.getKey(), "application/octet-stream");
			out.write(bytes.getValue());
			out.write(CRLF.getBytes(UTF8));
		}
		out.write(("--" + boundary + "--" + CRLF).getBytes(UTF8));
	}

	private static void writePartHeader(OutputStream out, String boundary, String name, String filename, String type) throws Exception {
		StringBuilder header = new StringBuilder("--").append(boundary).append(CRLF)
				.append("Content-Disposition: form-data; name=\"").append(quote(name)).append('"');
		if (filename != null)
			header.append("; filename=\"").append(quote(filename)).append('"');
		header.append(CRLF);
		if (type != null)
			header.append("Content-Type: ").append(type).append(CRLF);
		out.write(header.append(CRLF).toString().getBytes(UTF8));
	}

	/**
	 * Escapes the quote, CR and LF as %22, %0D and %0A, so a name can't end the quoted value or
	 * the header line.
	 */
	private static String quote(String value) {
		return value.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
	}
}
