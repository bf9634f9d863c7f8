/*
 * Gson deserialization helpers over one shared plain Gson without DateSerializer; the Type
 * overload serves generic targets such as lists.
 */
package vn.com.welrinix.library.core;

import com.google.gson.Gson;

import java.io.Reader;
import java.lang.reflect.Type;

public class JsonUtils {
	private static final Gson GSON = new Gson();

	public static <T> T fromJson(String json, Class<T> clss) {
		return GSON.fromJson(json, clss);
	}

	public static <T> T fromJson(Reader reader, Class<T> clss) {
		return GSON.fromJson(reader, clss);
	}

	public static <T> T fromJson(Reader reader, Type type) {
		return GSON.fromJson(reader, type);
	}
}
