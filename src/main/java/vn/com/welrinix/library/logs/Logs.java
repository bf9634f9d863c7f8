/*
 * A static front end over one LogController. It writes each error both to the Android log and to
 * the log database. init must be called first, since every other method goes through the logs
 * field, which is otherwise null. Saving to the database is best effort: failures are printed and
 * never reach the caller.
 */
package vn.com.welrinix.library.logs;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.List;

import vn.com.welrinix.library.core.Helper;

public class Logs {

	private static LogController logs;
	/**
	 * Kept so that each saved record can be tagged with the device IMEI when it is logged.
	 */
	private static Context Context = null;

	public static void init(Context context) {
		logs = new LogController(context);
		Context = context;
	}

	public static List<LogInfo> All() {
		return logs.All();
	}

	public static void update(LogInfo logInfo) {
		logs.update(logInfo);
	}

	public static void clearUpdated() {
		logs.ClearUpdated();
	}

	public static void clearAll() {
		logs.Clear();
	}

	/**
	 * The Android log write comes first, so the message is still shown even if saving to the
	 * database throws.
	 */
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		try {
			LogInfo info = new LogInfo(tag, msg);
			info.setIMEI(Helper.getIMEI(Context));
			logs.Add(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
		try {
			// The throwable's stack trace is printed into an in-memory buffer and decoded as UTF-8
			// text, which is then stored in the record's tr column.
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			PrintStream printStream = new PrintStream(outStream);
			tr.printStackTrace(printStream);

			String valString = new String(outStream.toByteArray(), Charset.forName("UTF-8"));
			printStream.close();
			outStream.close();

			LogInfo info = new LogInfo(tag, msg, valString);
			info.setIMEI(Helper.getIMEI(Context));
			logs.Add(info);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
