/*
 * Mutable description of one HTTP request, read by AndroidHttpConnection when sending; every body
 * part set here is kept, and the sender chooses which ones to use.
 */
package vn.com.welrinix.library.RESTFul.base;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What to send: verb, URL, headers, timeouts, and a body (raw content, form values, files, bytes).
 */
public class Request {
	/**
	 * Fixed at construction and passed as given to setRequestMethod, e.g. "GET" or "POST".
	 */
	private final String mHttpVerb;
	private String mUrl;
	private String mContent;
	private int mSocketTimeout;
	private int mConnectionTimeout;
	/**
	 * Linked maps keep insertion order, so headers and multipart parts go out in the order they
	 * were added.
	 */
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
	private final Map<String, String> mFormValues = new LinkedHashMap<String, String>();
	private final Map<String, File> mFiles = new LinkedHashMap<String, File>();
	private final Map<String, byte[]> mBytes = new LinkedHashMap<String, byte[]>();

	public Request(String httpVerb) {
		mHttpVerb = httpVerb;
	}

	public String getHttpVerb() {
		return mHttpVerb;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void addFormValue(String formName, String formValue) {
		// Adding a name that is already present replaces its value but keeps its original
		// position.
		mFormValues.put(formName, formValue);
	}

	/**
	 * Returns the live map, so changes made through it affect what is sent.
	 */
	public Map<String, String> getFormValues() {
		return mFormValues;
	}

	public void addFile(String formName, File file) {
		mFiles.put(formName, file);
	}

	public Map<String, File> getFiles() {
		return mFiles;
	}

	public void addBytes(String formName, byte[] bytes) {
		mBytes.put(formName, bytes);
	}

	public Map<String, byte[]> getBytes() {
		return mBytes;
	}

	public void addHeader(String headerName, String headerValue) {
		mHeaders.put(headerName, headerValue);
	}

	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	/** Raw body, sent as UTF-8 in place of any form values, files or bytes. */
	public void setContent(String raw) {
		mContent = raw;
	}

	public String getContent() {
		return mContent;
	}

	/** Read timeout in milliseconds; 0 or less leaves the default. */
	public void setSocketTimeout(int socketTimeout) {
		mSocketTimeout = socketTimeout;
	}

	public int getSocketTimeout() {
		return mSocketTimeout;
	}

	/** Connect timeout in milliseconds; 0 or less leaves the default. */
	public void setConnectionTimeout(int connectionTimeout) {
		mConnectionTimeout = connectionTimeout;
	}

	public int getConnectionTimeout() {
		return mConnectionTimeout;
	}
}
