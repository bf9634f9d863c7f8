/*
 * Keeps log records in their own SQLite database, "Logs.db", through the DbContext base class. The
 * SystemLogs table is made from LogInfo's mapping when the database is first created. The query
 * methods then read or delete rows from that table by raw SQL, so the table name in those strings
 * must match LogInfo's @Table name.
 */
package vn.com.welrinix.library.logs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import vn.com.welrinix.library.NotSupportedException;
import vn.com.welrinix.library.data.DbContext;

public class LogController extends DbContext {

	private static final String dbName = "Logs.db";

	public LogController(Context context) {
		super(context, dbName, 1);
	}

	@Override
	public void onDbCreate(SQLiteDatabase db) {
		try {
			// A mapping error is only printed, so the database can end up with no SystemLogs
			// table, and later queries would then fail.
			this.createTable(LogInfo.class, db);
		} catch (NotSupportedException e) {
			e.printStackTrace();
		}
	}

	public void Add(LogInfo logInfo) {
		this.insert(logInfo);
	}

	public List<LogInfo> All() {
		return this.select(LogInfo.class, "SELECT * FROM SystemLogs");
	}

	public void deleteById(long id) {
		this.execSQL("DELETE FROM SystemLogs WHERE _id=" + id);
	}

	/**
	 * Removes only the rows whose IsUploaded column was set to 1; rows still not uploaded stay.
	 */
	public void ClearUpdated() {
		this.execSQL("DELETE FROM SystemLogs WHERE IsUploaded=1");
	}

	public void Clear() {
		this.deleteAll(LogInfo.class);
	}
}
