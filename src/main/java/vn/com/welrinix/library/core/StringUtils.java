/*
 * Null-tolerant string helpers for emptiness checks, locale-independent lower-casing and removing
 * diacritics.
 */
package vn.com.welrinix.library.core;

import java.text.Normalizer;
import java.util.Locale;

public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Null, or text (String.valueOf for other objects) that is empty after trimming.
	 */
	public static boolean IsNullOrWhiteSpace(Object value) {
		// Unlike isEmpty, whitespace counts as empty here: " " gives true here and false there.
		return value == null || String.valueOf(value).trim().length() == 0;
	}

	public static String lowerCase(String value) {
		// Locale.ROOT gives the same result on every device, even where the locale would map "I"
		// to a dotless i.
		return value == null ? null : value.toLowerCase(Locale.ROOT);
	}

	/**
	 * Drops Vietnamese tone and vowel marks: "Hà Nội" gives "Ha Noi", "Đà Nẵng" gives "Da Nang".
	 */
	public static String unAccent(String value) {
		if (value == null)
			return null;
		String text = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		return text.replace('đ', 'd').replace('Đ', 'D');
	}
}
