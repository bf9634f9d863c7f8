/*
 * Maps annotated entity classes onto the tables of one Android SQLite database by reflection, and
 * runs their reads and writes. registerFor reads each class's table and column metadata once and
 * caches it in two static maps that every DbContext shares; createTable, the select paths and
 * fromCursor all read from those maps. Most public methods open the connection on demand and close
 * it before they return, so each call is its own short session. Overloads with a closeConnection
 * flag let a caller chain statements on one connection. Queries are built as SQL text, run through
 * rawQuery, and turned back into entities by fromCursor, and DbSet puts the same calls behind the
 * List interface.
 */
package vn.com.welrinix.library.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import vn.com.welrinix.library.DbContextException;
import vn.com.welrinix.library.NotSupportedException;
import vn.com.welrinix.library.core.StringUtils;
import vn.com.welrinix.library.data.interfaces.IFrom;
import vn.com.welrinix.library.data.interfaces.IQuery;
import vn.com.welrinix.library.data.mapping.Column.ColumnAttribute;
import vn.com.welrinix.library.data.mapping.ReflectionAnnotated;
import vn.com.welrinix.library.data.mapping.Table.TableAttribute;
import vn.com.welrinix.library.entities.EntityInfo;
import vn.com.welrinix.library.entities.SettingInfo;
import vn.com.welrinix.library.logs.Logs;

public class DbContext {
	/**
	 * Table metadata cached per entity class and shared by every DbContext. A null result from
	 * ReflectionAnnotated.getTable is stored as well, so containsKey stays true and an unmapped
	 * class is not inspected again.
	 */
	private static final Map<Class<?>, TableAttribute> TABLES = Collections
			.synchronizedMap(new LinkedHashMap<Class<?>, TableAttribute>());
	/**
	 * Column metadata per entity class, filled and keyed the same way as TABLES.
	 */
	private static final Map<Class<?>, ColumnAttribute[]> COLUMNS = Collections
			.synchronizedMap(new LinkedHashMap<Class<?>, ColumnAttribute[]>());

	private final Context context;
	/**
	 * The single live handle. openConnection replaces it when it is null, closed or read-only.
	 * close() closes it but keeps the reference, so open() has to test isOpen rather than null.
	 */
	private SQLiteDatabase db;
	private final int dbVersion;
	private final String dbName;

	/**
	 * Each call returns a new wrapper. The wrapper holds no rows and sends every operation back
	 * through this context.
	 */
	public synchronized <T extends EntityInfo> DbSet<T> DbSet(Class<T> classTable) {
		return new DbSet<T>(this, classTable);
	}

	public DbContext(Context context, String dbName, int dbVersion) {
		super();
		this.context = context;
		this.dbVersion = dbVersion;
		this.dbName = dbName;
	}

	/**
	 * Returns the installed app's versionCode, so a database version passed from here rises with
	 * each app release.
	 */
	public static int getVersion(Context context, int defaultVersion) {
		int versionCode;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			// Falls back to defaultVersion when the package cannot be found.
			versionCode = defaultVersion;
		}
		return versionCode;
	}

	/**
	 * Copies the raw database file into exportDir as bk_ plus the database name plus a 14-digit
	 * year-to-second timestamp, so exports made a second apart get different names.
	 */
	@SuppressLint("SimpleDateFormat")
	public synchronized void export(File exportDir) {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

		if (!exportDir.exists()) {
			// mkdir creates only the last directory level, and its result is not checked; a
			// missing parent makes the copy below fail, and that failure is only logged.
			exportDir.mkdir();
		}

		// getDbPath opens the connection and then closes it, so this context does not hold the
		// file open while it is copied.
		String currentDBPath = getDbPath();
		String backupDBPath = "bk_" + getDbName() + format.format(calendar.getTime());
		File currentDB = new File(currentDBPath);
		File backupDB = new File(exportDir, backupDBPath);
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(currentDB).getChannel();
			destination = new FileOutputStream(backupDB).getChannel();
			// Copies the whole file from offset 0 in one call. The toast is shown only after the
			// copy succeeds.
			destination.transferFrom(source, 0, source.size());
			Toast.makeText(getContext(), "DB Export!", Toast.LENGTH_LONG)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
			Logs.e("Export", e.getMessage(), e);
		} finally {
			if (source != null) {
				try {
					source.close();
				} catch (Exception ex) {
				}
			}
			if (destination != null) {
				try {
					destination.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/***** Database to Data *******/
	public synchronized <T> void createTable(Class<T> clss, boolean closeConnection)
			throws NotSupportedException {
		// Opens first because the two-argument createTable writes through the db field. Passing
		// false leaves the connection open for the next statement, as dropColumn does.
		open();
		createTable(clss, db);
		if (closeConnection)
			close();
	}

	public synchronized <T> void createTable(Class<T> clss)
			throws NotSupportedException {
		createTable(clss, true);
	}

	public synchronized <T> void dropTable(Class<T> clss, boolean closeConnection) {
		// Same connection handling as createTable: open, run, and close only when asked.
		open();
		dropTable(clss, db);
		if (closeConnection)
			close();
	}

	public synchronized <T> void dropTable(Class<T> clss)
			throws NotSupportedException {
		dropTable(clss, true);
	}

	/**
	 * Runs a single statement with no bind arguments, so any values in sql must already be quoted
	 * and escaped by the caller.
	 */
	public synchronized void execSQL(String sql, boolean closeConnection) {
		open();
		db.execSQL(sql);
		if (closeConnection)
			close();
	}

	public synchronized void execSQL(String sql) {
		execSQL(sql, true);
	}

	/**
	 * Leaves the connection open because the returned Cursor still reads from it. The caller
	 * closes the cursor and then calls close().
	 */
	public synchronized Cursor rawQuery(String sql) {
		open();
		return db.rawQuery(sql, null);
	}

	/**
	 * Each String array is one group of column names to drop. The copy list starts from the live
	 * table's columns, and removeAll matches names exactly, including case. Example: live columns
	 * _id, name, age with colsToRemove {"age"} give "_id,name" for the INSERT ... SELECT.
	 */
	public synchronized <T extends EntityInfo> void dropColumn(Class<T> clss,
			String[]... colsToRemove) {
		registerFor(clss);
		TableAttribute table = TABLES.get(clss);
		if (table == null) {
			throw new NotSupportedException("Class " + clss.getName()
					+ " not register annotation @Table");
		}
		List<String> updatedTableColumns = getTableColumns(table.getName(), false);
		if (colsToRemove != null) {
			for (String[] cols : colsToRemove) {
				if (cols != null) {
					updatedTableColumns.removeAll(Arrays.asList(cols));
				}
			}
		}
		String columnsSeperated = TextUtils.join(",", updatedTableColumns);
		// Rebuild sequence: rename the old table and drop its key index (it moved with it and
		// holds the name createTable uses), create a fresh one under the original name from
		// the current annotations, copy the surviving columns, then drop the renamed copy. The
		// copy needs both tables at once, so the steps cannot be reordered. The last statement
		// also closes the connection.
		execSQL("ALTER TABLE " + table.getName() + " RENAME TO "
				+ table.getName() + "_old;", false);
		execSQL("DROP INDEX IF EXISTS " + keyIndexName(table) + ";", false);
		createTable(clss, false);
		execSQL("INSERT INTO " + table.getName() + "(" + columnsSeperated + ") "
				+ "SELECT " + columnsSeperated + " FROM "
				+ table.getName() + "_old;", false);
		execSQL("DROP TABLE " + table.getName() + "_old;");
	}

	/**
	 * Matches the column name against the live table's columns, ignoring case. A table that does
	 * not exist yields no columns and so false. The finally block closes the connection on every
	 * path, including an early true.
	 */
	public synchronized boolean existsColumn(String tableName, String columnName) {
		if (StringUtils.IsNullOrWhiteSpace(columnName)) {
			throw new NullPointerException("Column name not empty");
		}
		open();
		try {
			List<String> cols = getTableColumns(tableName, false);
			for (String string : cols) {
				if (string.equalsIgnoreCase(columnName)) {
					return true;
				}
			}
		} catch (Exception e) {
			throw new DbContextException(e);
		} finally {
			close();
		}
		return false;
	}

	private synchronized ArrayList<String> getTableColumns(String tableName,
			boolean closeConnection) {
		ArrayList<String> columns = new ArrayList<String>();
		String cmd = "pragma table_info(" + tableName + ");";
		open();
		Cursor cur = rawQuery(cmd);
		while (cur.moveToNext()) {
			columns.add(cur.getString(cur.getColumnIndex("name")));
		}
		cur.close();
		close();
		return columns;
	}

	/**
	 * Returns false and changes nothing when the class has no table mapping or the column already
	 * exists. Otherwise it appends the column and returns true. dbType is written verbatim after
	 * the name, for example "TEXT DEFAULT ''". Failures are rethrown as DbContextException.
	 */
	public synchronized <T extends EntityInfo> boolean addColumn(Class<T> clss,
			String columnName, String dbType) {
		registerFor(clss);
		TableAttribute table = TABLES.get(clss);
		if (table != null) {
			try {
				if (existsColumn(table.getName(), columnName)) {
					return false;
				}
				String sql = "ALTER TABLE " + table.getName() + " ADD COLUMN "
						+ columnName + " " + dbType;
				execSQL(sql, false);
				close();
				return true;
			} catch (Exception e) {
				throw new DbContextException(e);
			} finally {
				close();
			}
		}
		return false;
	}

	/**
	 * Same as the class overload, but takes the table name as written.
	 */
	public synchronized boolean addColumn(String tableName, String columnName,
			String dbType) {
		try {
			if (existsColumn(tableName, columnName)) {
				return false;
			}
			String sql = "ALTER TABLE " + tableName + " ADD COLUMN "
					+ columnName + " " + dbType;
			execSQL(sql);
			close();
			return true;
		} catch (Exception e) {
			throw new DbContextException(e);
		} finally {
			close();
		}
	}

	/***** Entity data actions *****/

	public synchronized <T extends EntityInfo> List<T> all(Class<T> clss) {
		// Loads every row of the mapped table. On an empty table the result is null rather than an
		// empty list, because fromCursor returns null when the cursor has no first row.
		registerFor(clss);
		TableAttribute table = TABLES.get(clss);
		return select(clss, "SELECT * FROM " + table.getName());
	}

	/**
	 * Runs SQL written by the caller and maps each result column onto the field with the same
	 * name. Both the cursor and the connection are closed before returning.
	 */
	public synchronized <T extends EntityInfo> List<T> select(Class<T> clss, String sql) {
		List<T> data;
		try {
			Cursor cur = rawQuery(sql);
			data = fromCursor(clss, cur);
			if (cur != null) {
				cur.close();
			}
		} finally {
			close();
		}
		return data;
	}

	public synchronized <T extends EntityInfo> T first(Class<T> clss, String sql) {
		List<T> data;
		try {
			// Appends LIMIT 1 unless the lowercased text already contains " limit " with a space
			// on both sides. Example: "SELECT * FROM t" becomes "SELECT * FROM t LIMIT 1 ".
			if (StringUtils.lowerCase(sql).indexOf(" limit ") == -1) {
				sql += " LIMIT 1 ";
			}
			Cursor cur = rawQuery(sql);
			data = fromCursor(clss, cur);
			if (cur != null) {
				cur.close();
			}
		} finally {
			close();
		}
		return (data == null || data.size() == 0) ? null : data.get(0);
	}

	/**
	 * Query by example. For each name in whereFields, the matching mapped column is found ignoring
	 * case, and the entity's own field value becomes an equality test. A name with no mapped
	 * column adds no condition, and so does a value whose type is not handled below.
	 */
	public synchronized <T extends EntityInfo> List<T> select(T entity,
			String[] whereFields, int startRow, int rows) {
		@SuppressWarnings("unchecked")
		Class<T> _cls = (Class<T>) entity.getClass();
		registerFor(_cls);
		TableAttribute table = TABLES.get(_cls);
		ColumnAttribute[] fields = COLUMNS.get(_cls);
		if (table == null || fields == null || fields.length == 0) {
			return null;
		}
		String sql = "SELECT * FROM " + table.getName();

		// create where condition
		if (whereFields != null && whereFields.length != 0) {
			// 1=1 lets every condition that follows begin with AND.
			sql += " WHERE 1=1 ";
			for (int i = 0; i < whereFields.length; i++) {
				for (ColumnAttribute field : fields) {
					if (field.getName().equalsIgnoreCase(whereFields[i])) {
						Object _value = null;
						// set field accessible
						if (!field.getField().isAccessible()) {
							// Fields may be private, so reflection must make them readable before
							// get().
							field.getField().setAccessible(true);
						}
						final Class<?> fieldType = field.getField().getType();
						try {
							_value = field.getField().get(entity);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						// Null is checked before the type, so a null field of any type becomes IS
						// NULL and never reaches the conversions below.
						if (_value == null) {
							sql += " AND [" + field.getName() + "] IS NULL";
						} else if (String.class.isAssignableFrom(fieldType)) {
							String val = String.valueOf(_value);
							// Single quotes are doubled, the SQL way to escape them inside a
							// literal: O'Hara becomes 'O''Hara'.
							val = val.replace("'", "''");
							sql += " AND [" + field.getName() + "] ='" + val + "'";
						} else if (boolean.class.isAssignableFrom(fieldType)
								|| Boolean.class.isAssignableFrom(fieldType)) {
							sql += " AND [" + field.getName() + "] ="
									+ (_value == null ? "0" : (Boolean.valueOf(_value.toString()) ? "1" : "0"));
						} else if (int.class.isAssignableFrom(fieldType)
								|| Integer.class.isAssignableFrom(fieldType)
								|| long.class.isAssignableFrom(fieldType)
								|| Long.class.isAssignableFrom(fieldType)
								|| Number.class.isAssignableFrom(fieldType)
								|| double.class.isAssignableFrom(fieldType)
								|| Double.class.isAssignableFrom(fieldType)
								|| float.class.isAssignableFrom(fieldType)
								|| Float.class.isAssignableFrom(fieldType)) {
							// Number catches boxed numeric types not listed above. The value's
							// text is written unquoted.
							sql += " AND [" + field.getName() + "] =" + String.valueOf(_value);
						} else if (Date.class.isAssignableFrom(fieldType)) {
							Date val = (Date) _value;
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(val);
							// Dates compare as epoch milliseconds, which is how fromCursor reads a
							// Date column back with getLong.
							sql += " AND [" + field.getName() + "] ="
									+ calendar.getTimeInMillis();
						}
					}
				}
			}
		}

		// startRow is a row offset and rows a count. startRow 10 with rows 5 gives LIMIT 10,5,
		// which is rows 11 to 15. Rows 0 with startRow 3 gives LIMIT 3,2147483646, a very large
		// count so that only the offset limits the result. Both 0 adds no LIMIT.
		if (rows >= 1) {
			if (startRow >= 1) {
				sql += " LIMIT " + startRow + "," + rows;
			} else {
				sql += " LIMIT " + rows;
			}
		} else {
			if (startRow >= 1) {
				sql += " LIMIT " + startRow + "," + 2147483646;
			}
		}
		Log.i("SQL", sql);

		// get List<T> from cursor
		return select(_cls, sql);
	}

	/**
	 * Without paging. With no field names every row is returned.
	 */
	public synchronized <T extends EntityInfo> List<T> select(T entity, String... whereFields) {
		return select(entity, whereFields, 0, 0);
	}

	public synchronized <T extends EntityInfo> T first(T entity, String... whereFields) {
		// Loads every matching row and returns the first; no LIMIT is added on this path.
		List<T> data = select(entity, whereFields);
		return (data == null || data.size() == 0) ? null : data.get(0);
	}

	public synchronized <T extends EntityInfo> T getEntity(T entity, String... whereFields) {
		return first(entity, whereFields);
	}

	private synchronized <T> void registerFor(T entity) {
		registerFor(entity.getClass());
	}

	/**
	 * Fills both caches for a class on its first use; later calls are only map lookups.
	 */
	private synchronized void registerFor(Class<?> clss) {
		// get table attribute and column attribute
		if (!TABLES.containsKey(clss)) {
			TableAttribute table = ReflectionAnnotated.getTable(clss);
			TABLES.put(clss, table);
		}
		if (!COLUMNS.containsKey(clss)) {
			ColumnAttribute[] fields = ReflectionAnnotated.getColumns(clss);
			COLUMNS.put(clss, fields);
		}
	}

	/**
	 * Returns null when the class has no table or columns, or when no row has that _id.
	 */
	public synchronized <T extends EntityInfo> T getById(Class<T> clss, long _id) {
		registerFor(clss);
		TableAttribute table = TABLES.get(clss);
		ColumnAttribute[] fields = COLUMNS.get(clss);
		T entity = null;
		if (table != null && fields != null && fields.length != 0) {
			String sql = "SELECT * FROM " + table.getName() + " WHERE _id="
					+ _id;
			List<T> data = select(clss, sql);
			if (data != null && data.size() != 0) {
				entity = data.get(0);
			}
		}
		return entity;
	}

	public synchronized <T extends EntityInfo> T getEntity(T entity) {
		@SuppressWarnings("unchecked")
		final Class<T> clss = (Class<T>) entity.getClass();
		// Reloads the stored row with the entity's _id into a new instance; the argument itself is
		// not changed.
		return getById(clss, entity.get_id());
	}

	/**
	 * Expects the connection to be open already; callers own opening and transactions. toValues
	 * decides which columns are written. SQLiteDatabase.insert returns -1 on failure, and that -1
	 * is stored into the entity before null is returned.
	 */
	private synchronized <T extends EntityInfo> T _insert(T entity) {
		registerFor(entity);
		TableAttribute table = TABLES.get(entity.getClass());
		ContentValues values = entity.toValues();
		long _id = db.insert(table.getName(), null, values);
		entity.set_id(_id);
		return entity.get_id() == -1 ? null : entity;
	}

	/**
	 * Opens, inserts and closes in one call, for a single entity outside any transaction.
	 */
	public synchronized <T extends EntityInfo> T insert(T entity) {
		open();
		try {
			entity = _insert(entity);
		} finally {
			close();
		}
		// null when the row was not stored; the entity's id is then -1.
		return entity;
	}

	public synchronized <T extends EntityInfo> boolean insert(List<T> items) {
		// Passes no per-row callback.
		return insert(items, (Action) null);
	}

	/**
	 * Inserts every row inside one transaction, which is marked successful only after the last row
	 * is stored. onRow receives each result with an index counting from 0, including the null of a
	 * failed row just before false is returned. An empty or null list returns true without
	 * touching the database.
	 */
	public synchronized <T extends EntityInfo> boolean insert(List<T> items, Action<T> onRow) {
		if (items == null || items.size() == 0) {
			return true;
		}
		int index = 0;
		open();
		db.beginTransaction();
		try {
			for (T t : items) {
				t = _insert(t);
				// If other connections are waiting, this lets them run between rows.
				db.yieldIfContendedSafely();
				if (onRow != null)
					onRow.run(t, index++);
				if (t == null) {
					// the transaction is ended and the connection closed in finally
					return false;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
		return true;
	}

	/**
	 * Helper for the three-list insert. It expects the caller to have opened the connection and
	 * begun the transaction, and stops at the first row that fails. A null or empty list counts as
	 * success, so a batch can leave any list out.
	 */
	private synchronized <T extends EntityInfo> boolean insertTransaction(List<T> list) {
		if (list == null || list.size() == 0) {
			return true;
		}

		for (T t : list) {
			t = _insert(t);
			db.yieldIfContendedSafely();
			if (t == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false when all three lists are null or empty, unlike the single-list insert, which
	 * returns true for empty input. The lists are stored in order list1, list2, list3 in one
	 * transaction, and a failure stops before any later list.
	 */
	public synchronized <T extends EntityInfo, V extends EntityInfo, Z extends EntityInfo> boolean insert(
			List<T> list1, List<V> list2, List<Z> list3) {
		if ((list1 == null || list1.size() == 0)
				&& (list2 == null || list2.size() == 0)
				&& (list3 == null || list3.size() == 0)) {
			return false;
		}
		open();
		db.beginTransaction();
		try {
			// the transaction is ended and the connection closed in finally
			if (!insertTransaction(list1)) {
				return false;
			}

			if (!insertTransaction(list2)) {
				return false;
			}

			if (!insertTransaction(list3)) {
				return false;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			close();
		}
		return true;
	}

	/**
	 * Opens only to ask the handle for its file path, then closes again.
	 */
	public synchronized String getDbPath() {
		open();
		String f = db.getPath();
		close();
		return f;
	}

	/**
	 * Writes every value from toValues to the row whose _id equals the entity's. Returns null when
	 * no row matched, for example an id that was deleted. The connection is closed on both
	 * outcomes.
	 */
	public synchronized <T extends EntityInfo> T update(T entity) {
		try {
			registerFor(entity);
			TableAttribute table = TABLES.get(entity.getClass());
			ContentValues values = entity.toValues();
			open();
			int count = db.update(table.getName(), values, "_id=?",
					new String[] { String.valueOf(entity.get_id()) });
			if (count == 0) {
				return null;
			}
			close();
			return entity;
		} finally {
			close();
		}
	}

	public synchronized <T extends EntityInfo> boolean saveOrUpdate(T entity) {
		// An _id of zero or less means the entity was never stored. A new entity with id 0 is
		// inserted; one with id 7 is updated, and if row 7 is gone the result is false with no
		// insert.
		if (entity.get_id() <= 0) {
			return insert(entity) != null;
		} else {
			return update(entity) != null;
		}
	}

	public synchronized <T extends EntityInfo> void deleteAll(Class<T> clss) {
		registerFor(clss);
		TableAttribute table = TABLES.get(clss);
		// Removes all rows but keeps the table and its index.
		String sql = "DELETE FROM " + table.getName();
		execSQL(sql);
	}

	public synchronized void delete(String tableName, String Where) {
		// Where is appended as raw SQL after WHERE. Null deletes every row in the table.
		String sql = "DELETE FROM " + tableName + " "
				+ (Where == null ? "" : "WHERE " + Where);
		execSQL(sql);
	}

	public synchronized <T extends EntityInfo> void delete(Class<T> clss, String Where) {
		registerFor(clss);
		TableAttribute table = TABLES.get(clss);
		// A class with no table mapping deletes nothing and raises nothing.
		if (table != null) {
			delete(table.getName(), Where);
		}
	}

	/**
	 * Works on the given handle without opening or closing it. It reads the mapping from
	 * ReflectionAnnotated directly instead of the cache. A failure to drop the index is only
	 * printed, so the table is still dropped.
	 */
	public synchronized void dropTable(Class<?> _cls, SQLiteDatabase db) {
		if (_cls == null) {
			return;
		}
		TableAttribute table = ReflectionAnnotated.getTable(_cls);
		if (table == null) {
			return;
		}
		String sql;
		sql = "DROP INDEX IF EXISTS " + keyIndexName(table);
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sql = "DROP TABLE IF EXISTS " + table.getName();
		db.execSQL(sql);
	}

	/**
	 * The unique key index's name, one for createTable, dropTable and dropColumn. Negative hash
	 * codes get '-' replaced by '_', which keeps the identifier unquoted: -123 gives
	 * IX__123_PrimaryKeys.
	 */
	private static String keyIndexName(TableAttribute table) {
		// hashCode of the TableAttribute gives the number; '-' is replaced so the name needs no
		// quoting.
		return "IX_" + String.valueOf(table.hashCode()).replace('-', '_') + "_PrimaryKeys";
	}

	/**
	 * Called from onCreate after the settings table is created; it runs no statements.
	 */
	private synchronized void autoCreateTable(SQLiteDatabase db) {
	}

	/**
	 * Writes the mapped columns in array order, skips any column named _id, and always appends _id
	 * as the autoincrementing key last. Columns marked primary key become one shared unique index,
	 * not an SQL primary key. Example: code TEXT (key) and name TEXT give t(code TEXT,name
	 * TEXT,_id INTEGER PRIMARY KEY AUTOINCREMENT) plus a unique index on (code). Because of IF NOT
	 * EXISTS, an existing table keeps its old columns; columns added to the mapping later need
	 * addColumn.
	 */
	public synchronized void createTable(Class<?> _cls, SQLiteDatabase db) {
		if (_cls == null) {
			return;
		}
		registerFor(_cls);
		TableAttribute table = TABLES.get(_cls);
		if (table == null) {
			return;
		}
		ColumnAttribute[] columns = COLUMNS.get(_cls);

		if (columns == null || columns.length == 0) {
			return;
		}

		String sql = "CREATE TABLE IF NOT EXISTS " + table.getName();
		sql += "(";
		List<String> unique = new ArrayList<String>();
		for (ColumnAttribute field : columns) {
			if ("_id".equalsIgnoreCase(field.getName()))
				continue;
			sql += field.getName() + " " + field.getDbType() + ",";
			if (field.isPrimaryKey()) {
				unique.add(field.getName());
			}
		}
		sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT); ";
		db.execSQL(sql);
		if (unique.size() > 0) {
			sql = "CREATE UNIQUE INDEX IF NOT EXISTS " + keyIndexName(table)
					+ " ON " + table.getName() + " ("
					+ TextUtils.join(",", unique) + ");";
			try {
				// The table already exists at this point, so an index failure is only printed and
				// the table stays.
				db.execSQL(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Safe to call repeatedly; on a handle that is already closed it does nothing further.
	 */
	public synchronized void close() {
		if (db != null) {
			db.close();
		}
	}

	/**
	 * Returns a new query builder bound to this context. Query() below does the same.
	 */
	public synchronized IQuery getQuery() {
		return Query.create(this);
	}

	public synchronized IQuery Query() {
		return Query.create(this);
	}

	private synchronized boolean openConnection() {
		// A read-only handle is replaced, so callers always write through a writable one.
		if (db == null || !db.isOpen() || db.isReadOnly()) {
			if (db != null) {
				db.close();
			}

			// A new helper is built on each reopen. getWritableDatabase creates the file and calls
			// onCreate, or calls onUpgrade when the stored version is lower than dbVersion.
			SQLiteOpenHelper mOpenHelper = new SQLiteOpenHelper(getContext(),
					dbName, null, dbVersion) {

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion,
						int newVersion) {
					onDbUpgrade(db, oldVersion, newVersion);
				}

				@Override
				public void onCreate(SQLiteDatabase db) {
					// create system tables
					createTable(SettingInfo.class, db);

					// create application tables
					autoCreateTable(db);

					onDbCreate(db);
				}
			};
			db = mOpenHelper.getWritableDatabase();
			return true;
		}

		// Reached only when an open, writable handle already exists; true means a new handle was
		// opened.
		return false;
	}

	/**
	 * Leaves the connection open; the caller closes it through close().
	 */
	public synchronized SQLiteDatabase getDatabase() {
		open();
		return db;
	}

	public synchronized boolean open() {
		// Cheap when the handle is already open; otherwise openConnection builds a new one.
		if (db != null && db.isOpen()) {
			return true;
		}
		return openConnection();
	}

	public Context getContext() {
		return context;
	}

	public String getDbName() {
		return dbName;
	}

	public int getDbVersion() {
		return dbVersion;
	}

	/**
	 * Empty hook for subclasses. It runs inside SQLiteOpenHelper.onCreate and receives the
	 * database being created.
	 */
	public void onDbCreate(SQLiteDatabase db) {

	}

	/**
	 * Empty hook for subclasses, called from onUpgrade with the stored and the requested version.
	 */
	public void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public synchronized <T extends EntityInfo> int count(Class<T> _clss) {
		try {
			registerFor(_clss);
			TableAttribute table = TABLES.get(_clss);
			// COUNT(_id) counts every row, because _id is the integer primary key and never null.
			// The table name is quoted in brackets.
			String sql = "SELECT COUNT(_id) AS COUNTROWS FROM [" + table.getName() + "]";
			Cursor cursor = rawQuery(sql);
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		} finally {
			close();
		}
	}

	public synchronized int count(String tableName, String where) {
		try {
			String sql = "SELECT COUNT(_id) AS COUNTROWS FROM [" + tableName + "] ";
			// A blank where counts every row; any other text is appended verbatim after WHERE.
			if (!StringUtils.IsNullOrWhiteSpace(where)) {
				sql += " WHERE " + where;
			}
			Cursor cursor = rawQuery(sql);
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			cursor.close();
			return count;
		} finally {
			close();
		}
	}

	/**
	 * Builds one new instance per row with the no-argument constructor and fills each mapped field
	 * from the result column of the same name. Returns null for a null, closed or empty cursor.
	 */
	private synchronized <T> List<T> fromCursor(Class<T> _clss, Cursor cur) {
		try {
			if (cur != null && !cur.isClosed() && cur.moveToFirst()) {
				List<T> list = new ArrayList<T>();
				registerFor(_clss);
				ColumnAttribute[] fields = COLUMNS.get(_clss);
				Map<String, Integer> cols = new LinkedHashMap<String, Integer>();
				// Result column names are lowercased and cut after the first dot, so "T.Name" and
				// "name" both match a field named Name. When two columns reduce to the same name,
				// the later one wins.
				for (int i = 0; i < cur.getColumnCount(); i++) {
					String name = cur.getColumnName(i);
					name = name.toLowerCase(Locale.US);
					int index = name.indexOf('.');
					if (index != -1) {
						name = name.substring(index + 1);
					}
					cols.put(name, i);
				}
				do {
					try {
						// A row whose instance cannot be built is skipped, and the remaining rows
						// are still read.
						T entity = _clss.newInstance();
						for (ColumnAttribute field : fields) {
							// set field accessible
							if (!field.getField().isAccessible()) {
								field.getField().setAccessible(true);
							}

							final Class<?> fieldType = field.getField()
									.getType();
							try {
								final String fieldName = field.getName().toLowerCase(Locale.US);
								// A field with no matching column, or whose column holds SQL NULL,
								// keeps the value the constructor gave it.
								if (cols.containsKey(fieldName)) {
									int index = cols.get(fieldName);
									if (cur.isNull(index)) {
										continue;
									}
									// The order of these type tests matters: Integer is also a
									// Number, so it is caught here before the Number branch
									// further down, which only takes numeric types not matched
									// earlier.
									if (int.class.isAssignableFrom(fieldType) || Integer.class.isAssignableFrom(fieldType)) {
										if (cur.isNull(index)
												&& Integer.class.isAssignableFrom(fieldType)) {
											field.getField().set(entity, null);
										} else {
											field.getField().set(entity, cur.getInt(index));
										}
									} else if (boolean.class.isAssignableFrom(fieldType) || Boolean.class.isAssignableFrom(fieldType)) {
										if (cur.isNull(index)
												&& Boolean.class.isAssignableFrom(fieldType)) {
											field.getField().set(entity, null);
										} else {
											int value = cur.getInt(index);
											// Only a stored 1 reads as true: 0 and 2 both give
											// false.
											field.getField().set(entity, value == 1);
										}
									} else if (float.class.isAssignableFrom(fieldType) || Float.class.isAssignableFrom(fieldType)) {
										if (cur.isNull(index)
												&& Float.class.isAssignableFrom(fieldType)) {
											field.getField().set(entity, null);
										} else {
											field.getField().set(entity, cur.getFloat(index));
										}
									} else if (long.class.isAssignableFrom(fieldType) || Long.class.isAssignableFrom(fieldType)) {
										if (cur.isNull(index)
												&& Long.class.isAssignableFrom(fieldType)) {
											field.getField().set(entity, null);
										} else {
											field.getField().set(entity, cur.getLong(index));
										}
									} else if (short.class.isAssignableFrom(fieldType) || Short.class.isAssignableFrom(fieldType)) {
										if (cur.isNull(index)
												&& Short.class.isAssignableFrom(fieldType)) {
											field.getField().set(entity, null);
										} else {
											field.getField().set(entity, cur.getShort(index));
										}
									} else if (double.class.isAssignableFrom(fieldType) || Double.class.isAssignableFrom(fieldType)|| Number.class.isAssignableFrom(fieldType)) {
										if (cur.isNull(index)
												&& (Double.class.isAssignableFrom(fieldType) || Number.class.isAssignableFrom(fieldType))) {
											field.getField().set(entity, null);
										} else {
											field.getField().set(entity, cur.getDouble(index));
										}
									} else if (Date.class.isAssignableFrom(fieldType)) {
										if (cur.isNull(index)) {
											field.getField().set(entity, null);
										} else {
											field.getField().set(entity, new Date(cur.getLong(index)));
										}
									} else if (byte[].class.isAssignableFrom(fieldType)) {
										if (cur.isNull(index)) {
											field.getField().set(entity, null);
										} else {
											field.getField().set(entity, cur.getBlob(index));
										}
									} else if (Byte.class.isAssignableFrom(fieldType)) {
										if (cur.isNull(index)) {
											field.getField().set(entity, null);
										} else {
											// The int is narrowed to a byte, so a stored 300
											// becomes 44.
											field.getField().set(entity, (byte) cur.getInt(index));
										}
									} else if (String.class.isAssignableFrom(fieldType)) {
										if (cur.isNull(index)) {
											field.getField().set(entity, null);
										} else {
											field.getField().set(entity, cur.getString(index));
										}
									} else if (Serializable.class.isAssignableFrom(fieldType)) {
										if (cur.isNull(index)) {
											field.getField().set(entity, null);
										} else {
											byte[] data = cur.getBlob(index);
											field.getField().set(entity, EntityInfo.toObject(data));
										}
									}
								}
							} catch (Exception e) {
								// A field that fails to convert is only printed, and the rest of
								// the row is still filled.
								e.printStackTrace();
							}

						}
						list.add(entity);
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}

				} while (cur.moveToNext());
				cur.close();
				return list;
			}
		} finally {
			cur.close();
		}
		return null;
	}

	/**
	 * A List view over one table. add, clear, contains, isEmpty, size, remove and removeAll go to
	 * the database. Iteration works on a snapshot from all(); an empty table iterates over nothing.
	 */
	public static class DbSet<T extends EntityInfo> implements List<T> {
		private final DbContext dbContext;
		private final Class<T> classTable;

		public DbSet(DbContext dbContext, Class<T> classTable) {
			super();
			this.dbContext = dbContext;
			this.classTable = classTable;
		}

		public DbContext getDbContext() {
			return dbContext;
		}

		public boolean update(T entity) {
			return dbContext.update(entity) != null;
		}

		/**
		 * Returns null when no row has that _id.
		 */
		public T byId(long _id) {
			return dbContext.getById(classTable, _id);
		}

		public boolean insert(T entity) {
			return dbContext.insert(entity) != null;
		}

		public boolean insert(List<T> list) {
			return dbContext.insert(list);
		}

		public boolean saveOrUpdate(T entity) {
			return dbContext.saveOrUpdate(entity);
		}

		public IFrom Query() {
			// The returned builder is already pointed at this set's table.
			return dbContext.Query().from(classTable);
		}

		@Override
		public boolean add(T object) {
			return insert(object);
		}

		@Override
		public void add(int location, T object) {
			add(object);
		}

		@Override
		public boolean addAll(Collection<? extends T> list) {
			return true;
		}

		@Override
		public boolean addAll(int arg0, Collection<? extends T> list) {
			return true;
		}

		@Override
		public void clear() {
			dbContext.deleteAll(classTable);
		}

		@Override
		public boolean contains(Object object) {
			// Throws ClassCastException for objects that are not entities. Otherwise it looks the
			// object up by _id, so a stored row with that id counts as contained even when its
			// other fields differ.
			EntityInfo info = (EntityInfo) object;
			return byId(info.get_id()) != null;
		}

		@Override
		public boolean containsAll(Collection<?> collection) {
			return false;
		}

		@Override
		public T get(int location) {
			return null;
		}

		@Override
		public int indexOf(Object object) {
			return 0;
		}

		@Override
		public boolean isEmpty() {
			// Runs a COUNT query on every call.
			return dbContext.count(classTable) == 0;
		}

		@Override
		public Iterator<T> iterator() {
			List<T> list = dbContext.all(classTable);
			return list != null ? list.iterator() : Collections.<T>emptyList().iterator();
		}

		@Override
		public int lastIndexOf(Object object) {
			return 0;
		}

		@Override
		public ListIterator<T> listIterator() {
			List<T> list = dbContext.all(classTable);
			return list != null ? list.listIterator() : Collections.<T>emptyList().listIterator();
		}

		@Override
		public ListIterator<T> listIterator(int location) {
			return null;
		}

		@Override
		public T remove(int location) {
			return null;
		}

		@Override
		public boolean remove(Object object) {
			EntityInfo info = (EntityInfo) object;
			// Deletes by _id and returns true whether or not a row matched.
			dbContext.delete(classTable, "_id=" + info.get_id());
			return true;
		}

		@Override
		public boolean removeAll(Collection<?> collection) {
			if (collection != null && collection.size() > 0) {
				// Builds an id list, so ids 3 and 5 give "_id IN(3,5)". Only entities are
				// accepted, and a null or empty collection deletes nothing and returns false.
				String in = "(";
				for (Object object : collection) {
					EntityInfo info = (EntityInfo) object;
					in += info.get_id() + ",";
				}
				in = in.substring(0, in.length() - 1) + ")";
				dbContext.delete(classTable, "_id IN" + in);
				return true;
			}
			return false;
		}

		@Override
		public boolean retainAll(Collection<?> arg0) {
			return false;
		}

		@Override
		public T set(int location, T object) {
			return null;
		}

		@Override
		public int size() {
			// Issues a fresh COUNT on each call instead of caching, so the size follows other
			// writers.
			return dbContext.count(classTable);
		}

		@Override
		public List<T> subList(int start, int end) {
			try {
				T entity = classTable.newInstance();
				// A blank instance with null field names adds no WHERE, only paging: subList(10,
				// 15) gives LIMIT 10,5, and subList(0, 5) gives LIMIT 5.
				return dbContext.select(entity, null, start, end - start);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Object[] toArray() {
			return null;
		}

		@Override
		public <T> T[] toArray(T[] array) {
			return null;
		}
	}

}
