/*
 * Gson adapter that writes a Date as its getTime value and reads a JSON number back into a Date; a
 * Date 1500 ms after the epoch becomes 1500.
 */
package vn.com.welrinix.library.RESTFul.base;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Writes and reads a Date as epoch milliseconds (a JSON number).
 */
public class DateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date> {
	@Override
	public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
		return new JsonPrimitive(src.getTime());
	}

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		try {
			return new Date(json.getAsLong());
		} catch (RuntimeException e) {
			throw new JsonParseException("Not epoch milliseconds: " + json, e);
		}
	}
}
