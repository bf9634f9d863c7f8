/*
 * Wraps an HTTP response stream and turns its body into a Gson JSON tree. The Gson instance is
 * built once per response with a custom Date adapter, so callers that take getGson() for their own
 * mapping get the same date handling.
 */
package vn.com.welrinix.library.RESTFul;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import vn.com.welrinix.library.RESTFul.base.DateSerializer;
import vn.com.welrinix.library.RESTFul.base.StreamResponse;

public class JsonResponse extends StreamResponse {
	private Gson mGson;
	private JsonParser mJsonParser = new JsonParser();

	public JsonResponse(String httpMethod, InputStream stream, int status, Map<String, List<String>> headers) {
		super(httpMethod, stream, status, headers);
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
		mGson = gsonBuilder.create();
	}

	public JsonElement readAsJSON() throws Exception {
		String data = readToEnd();
		// A null or empty body returns null instead of reaching Gson, so callers must check the
		// result for null.
		return (data != null && !"".equals(data)) ? getGson().fromJson(data, JsonElement.class) : null;
	}

	public Gson getGson() {
		return mGson;
	}

	public JsonParser getJsonParser() {
		return mJsonParser;
	}

}
