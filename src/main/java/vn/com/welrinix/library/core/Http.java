/*
 * Sends one HTTP request with Apache HttpClient and reads a JSON array from the reply into an
 * ArrayList of the caller's element class. download builds the request once, with headers and an
 * optional URL-encoded form body, then tries it up to two times. An OK or Accepted reply is parsed
 * through JsonReader and JsonUtils and returned; timeouts and other statuses lead to the next try,
 * and protocol or I/O failures are rethrown as IOException.
 */
package vn.com.welrinix.library.core;

import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.CoreConnectionPNames;

public class Http {
	public static final String UTF8 = "UTF-8";
	/**
	 * Passes reads straight to an InputStreamReader built without a charset, so the platform
	 * default charset decodes the reply.
	 */
	private static class JsonReader extends Reader {
		private final InputStreamReader stream;
		public JsonReader(InputStream _in){
			stream = new InputStreamReader(_in);
		}
		
		@Override
		public void close() throws IOException {
			stream.close();
		}

		@Override
		public int read(char[] buffer, int offset, int count) throws IOException {
			return stream.read(buffer, offset, count);
		}
		
	}

	public static <T> ArrayList<T> download(String Uri, String Method, String contenType, String Authorization, String[][] paramaters, int connectTimeout, int socketTimeout, Class<T> clss ) throws Exception {  

		// Lifts StrictMode's thread restrictions so the request can run on the calling thread,
		// including the main thread.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		ArrayList<T> list = null; 

		HttpRequest realRequest;
		realRequest = new BasicHttpEntityEnclosingRequest(Method, Uri);
		realRequest.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeout);
		realRequest.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout);
		realRequest.addHeader("Accept", "application/json");
		realRequest.addHeader("Accept-Charset", UTF8);
		realRequest.addHeader("Charset", UTF8);
		realRequest.addHeader("Content-Type", contenType);
		if (!StringUtils.isEmpty(Authorization)){
			// The value is sent as given after "Basic ", so the caller supplies already encoded
			// credentials.
			realRequest.addHeader("Authorization", "Basic " + Authorization);
		}

		if (paramaters != null && contenType.length() > 0) {
			String data = "";
			for (String[] item : paramaters) {
				if (item == null || item.length < 2)
					continue;
				// Pairs with fewer than two entries are skipped; {{"a","1"},{"b","x y"}} becomes
				// "a=1&b=x+y&", trailing '&' included.
				data += URLEncoder.encode(item[0], UTF8) + "=" + URLEncoder.encode(item[1], UTF8) + "&";
			}
			Log.d("Http paramaters", data);
			final ByteArrayEntity byteArrayEntity = new ByteArrayEntity(data.getBytes(UTF8));
			byteArrayEntity.setContentEncoding(UTF8);
			((HttpEntityEnclosingRequest) realRequest).setEntity(byteArrayEntity);
		}

		final URI uri = new URI(Uri);
		// A URI without a port gives -1, which HttpHost takes as the scheme's default port.
		final HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
		// If neither of the two attempts returns, list is still null and null is returned.
		for (int i = 0; i < 2; ++i) {
			HttpClient httpClient = null;
			try {
				httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(host, realRequest);
				switch (response.getStatusLine().getStatusCode()) {
				case HttpURLConnection.HTTP_ACCEPTED: 
				case HttpURLConnection.HTTP_OK: {
					InputStream mResponseStream = null;
					try {
						mResponseStream = response.getEntity().getContent();

						// T is erased at runtime, so the element type comes from clss.
						final Type listType = TypeToken.getParameterized(ArrayList.class, clss).getType();
						list = JsonUtils.fromJson(new JsonReader(mResponseStream), listType);

					} finally {
						if (mResponseStream != null) {
							try {
								mResponseStream.close();
							} catch (Exception ex) {
							}
						}
						httpClient.getConnectionManager().shutdown();
					}

					return list; // if everything went well leave the retry loop
				}
				case HttpURLConnection.HTTP_CLIENT_TIMEOUT: {
					httpClient.getConnectionManager().shutdown();
					continue;
				}
				default: {
					httpClient.getConnectionManager().shutdown();
					continue;
				}
				}
			} catch (SocketTimeoutException e) {
				// These catches must come before the IOException one, since both timeouts are
				// IOExceptions; here they fall through to the next attempt instead of being
				// rethrown.
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				// Only the message text is kept; the original cause is dropped.
				throw new IOException(e.toString());
			} catch (IOException e) {
				throw new IOException(e.toString());
			} finally {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}

		return list; 
	} 
}
