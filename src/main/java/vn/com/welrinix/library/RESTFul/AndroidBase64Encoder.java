/*
 * Encodes bytes as Base64 with NO_WRAP, so the result fits in one HTTP header value such as Basic
 * credentials.
 */
package vn.com.welrinix.library.RESTFul;

import android.util.Base64;

/**
 * Standard Base64 on one line, through android.util.Base64.
 */
public class AndroidBase64Encoder {
	public String encodeBytes(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
