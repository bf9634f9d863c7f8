/*
 * Robolectric tests of the DbContext ORM on a file database named shop.db. They cover entity
 * insert, lookup, update and delete, adding and dropping columns, the DbSet list view, how failed
 * rows are reported, the name of the primary-key index, the Query builder's SQL and results, and
 * DbLoader. DbLoader runs queries on a worker and hands rows back through a main-looper Handler or
 * a broadcast. Each test gets a new ShopDb from fill, and its expected counts start from rows A
 * (tea, 2), B (tea, 3) and C (rice, 5).
 */
package vn.com.welrinix.library.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vn.com.quademex.vbl_mobile.TestSupport;
import vn.com.welrinix.library.NotSupportedException;
import vn.com.welrinix.library.data.DbContext.DbSet;
import vn.com.welrinix.library.data.mapping.Column;
import vn.com.welrinix.library.data.mapping.Table;
import vn.com.welrinix.library.entities.EntityInfo;

@RunWith(RobolectricTestRunner.class)
public class DbContextTest {
	/**
	 * Maps to the Items table with Code as primary key. The uniqueness of Code is what makes every
	 * later duplicate insert fail.
	 */
	@Table("Items")
	public static class ItemInfo extends EntityInfo {
		@Column(IsPrimaryKey = true)
		String Code;
		@Column
		String Name;
		@Column
		int Qty;
		@Column
		Date Made;
		List<String> Tags;

		static ItemInfo of(String code, String name, int qty) {
			ItemInfo item = new ItemInfo();
			item.Code = code;
			item.Name = name;
			item.Qty = qty;
			// Every item gets the same fixed millisecond value, so the Date read back can be
			// compared exactly.
			item.Made = new Date(1700000000000L);
			return item;
		}
	}

	public static class Plain extends EntityInfo {
	}

	/**
	 * Creates only the Items table in onDbCreate. The Settings table checked later therefore does
	 * not come from this subclass.
	 */
	static class ShopDb extends DbContext {
		ShopDb() {
			super(RuntimeEnvironment.getApplication(), "shop.db", 1);
		}

		@Override
		public void onDbCreate(SQLiteDatabase db) {
			createTable(ItemInfo.class, db);
		}
	}

	private ShopDb db;

	/**
	 * Two rows share the Name "tea"; the group-by, self-join and union tests rely on that pair.
	 */
	@Before
	public void fill() {
		db = new ShopDb();
		db.insert(ItemInfo.of("A", "tea", 2));
		db.insert(ItemInfo.of("B", "tea", 3));
		db.insert(ItemInfo.of("C", "rice", 5));
	}

	/**
	 * Closes the context after reading. The last assertion of
	 * uniqueIndexNameIsTheSameForEveryContext calls this again on the same db, so a closed context
	 * must still answer rawQuery.
	 */
	private static String indexName(DbContext db) {
		Cursor cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type='index' AND tbl_name='Items'");
		String name = cur.moveToFirst() ? cur.getString(0) : null;
		cur.close();
		db.close();
		return name;
	}

	@Test
	public void entityGoesThroughTheOrm() {
		// Looks up by the value of the listed column only, Code "C"; the null Name and zero Qty of
		// the example do not filter the result, since "rice" comes back.
		ItemInfo found = db.first(ItemInfo.of("C", null, 0), "Code");
		assertEquals("rice", found.Name);
		assertEquals(1700000000000L, found.Made.getTime());
		found.Qty = 7;
		// The found entity already has an id, so saveOrUpdate updates that row, and getById sees
		// Qty 7. A fresh entity with Code D is inserted instead, taking the count from 3 to 4.
		assertTrue(db.saveOrUpdate(found));
		assertEquals(7, db.getById(ItemInfo.class, found.get_id()).Qty);
		assertTrue(db.saveOrUpdate(ItemInfo.of("D", "salt", 1)));
		assertEquals(4, db.count(ItemInfo.class));
		assertEquals("C", db.first(ItemInfo.class, "SELECT * FROM Items ORDER BY Qty DESC").Code);
		assertEquals(2, db.select(ItemInfo.class, "SELECT * FROM Items WHERE Name='tea'").size());
		db.delete(ItemInfo.class, "Code='D'");
		assertEquals(3, db.count(ItemInfo.class));

		// The second call differs only in case and is refused, matching SQLite's case-insensitive
		// column names.
		assertTrue(db.addColumn(ItemInfo.class, "Note", "TEXT"));
		assertFalse(db.addColumn(ItemInfo.class, "note", "TEXT"));
		// Dropping the column keeps the data: row C still has the Qty 7 written above.
		db.dropColumn(ItemInfo.class, new String[] { "Note" });
		assertFalse(db.existsColumn("Items", "Note"));
		assertEquals(7, db.first(ItemInfo.of("C", null, 0), "Code").Qty);
		assertNull(db.insert(ItemInfo.of("A", "twin", 1)));

		// DbSet is a List view that writes through to Items. At this point the table holds A, B
		// and C, and adding E makes four.
		DbSet<ItemInfo> set = db.DbSet(ItemInfo.class);
		ItemInfo salt = ItemInfo.of("E", "salt", 1);
		set.add(salt);
		assertFalse(set.add(ItemInfo.of("A", "twin", 1)));
		// The batch fails on the duplicate B, and F is not kept either: the size stays 4 and the
		// codes are A, B, C, E.
		assertFalse(set.insert(List.of(ItemInfo.of("F", "x", 1), ItemInfo.of("B", "x", 1))));
		assertEquals(4, set.size());
		assertTrue(set.contains(salt));
		List<String> codes = new ArrayList<String>();
		for (ItemInfo item : set)
			codes.add(item.Code);
		assertEquals(List.of("A", "B", "C", "E"), codes);
		// subList(1, 3) takes the second and third rows in that order, B and C.
		List<ItemInfo> middle = set.subList(1, 3);
		assertEquals(2, middle.size());
		assertEquals("C", middle.get(1).Code);
		set.remove(salt);
		assertFalse(set.contains(salt));
		set.clear();
		assertTrue(set.isEmpty());
		// The body must never run once the set is cleared; reaching it fails the test with the
		// leftover code.
		for (ItemInfo item : set)
			throw new AssertionError(item.Code);
		assertFalse(set.listIterator().hasNext());

		salt.set("tags", new ArrayList<String>(List.of("fine")));
		assertEquals(List.of("fine"), salt.Tags);
	}

	@Test
	public void uniqueIndexNameIsTheSameForEveryContext() {
		// String.hashCode is fixed by the Java spec, so this name is the same in every context and
		// process. Its '-' becomes '_' only when the hash is negative.
		String expected = "IX_" + String.valueOf("Items".hashCode()).replace('-', '_') + "_PrimaryKeys";
		assertEquals(expected, indexName(db));
		assertTrue(db.existsColumn("Settings", "Key"));
		ShopDb other = new ShopDb();
		// dropTable removes the index with the table. createTable from a second context then
		// recreates it under the same name, which the first context also sees.
		other.dropTable(ItemInfo.class);
		assertNull(indexName(other));
		other.createTable(ItemInfo.class);
		assertEquals(expected, indexName(db));
	}

	@Test
	public void failedRowsAreReported() {
		ItemInfo twin = ItemInfo.of("A", "copy", 1);
		// A failed insert returns null and leaves the entity's id at -1.
		assertNull(db.insert(twin));
		assertEquals(-1, twin.get_id());
		// The new entity has no id, so saveOrUpdate inserts it, collides with B and reports false.
		assertFalse(db.saveOrUpdate(ItemInfo.of("B", "copy", 1)));
		List<String> rows = new ArrayList<String>();
		// The callback gets each index with its item, or a null item for the row that failed.
		// Reporting stops there, so G is never seen, and the count staying at 3 shows F was undone
		// as well.
		assertFalse(db.insert(List.of(ItemInfo.of("F", "x", 1), ItemInfo.of("A", "x", 1), ItemInfo.of("G", "x", 1)),
				(item, index) -> rows.add(index + ":" + (item == null ? null : item.Code))));
		assertEquals(List.of("0:F", "1:null"), rows);
		assertEquals(3, db.count(ItemInfo.class));
		// Updating a Code with no row returns null.
		assertNull(db.update(ItemInfo.of("Z", "none", 1)));
		// A query that matches nothing gives null rather than an empty list.
		assertNull(db.select(ItemInfo.class, "SELECT * FROM Items WHERE Qty > 100"));
		try {
			db.dropColumn(Plain.class, new String[] { "x" });
			throw new AssertionError("no @Table accepted");
		} catch (NotSupportedException expected) {
		}
	}

	@Test
	public void queryChainBuildsItsSql() {
		// limit is called as (count, offset) but rendered as SQLite's "offset,count", so limit(5,
		// 0) becomes "LIMIT 0,5".
		String sql = db.Query().from(ItemInfo.class).where("Qty > 1").groupBy("Name").having("SUM(Qty) > 2")
				.orderBy("Name DESC").limit(5, 0).select("Name", "SUM(Qty) AS Qty").toString();
		assertEquals("SELECT Name, SUM(Qty) AS Qty FROM Items WHERE Qty > 1 GROUP BY Name"
				+ " HAVING SUM(Qty) > 2 ORDER BY Name DESC LIMIT 0,5", sql);
		// Qty > 1 keeps A, B and C; grouping gives tea 2+3=5 and rice 5, and both pass SUM > 2.
		// Name DESC then puts tea first with a summed Qty of 5.
		List<ItemInfo> rows = db.Query().from(ItemInfo.class).where("Qty > 1").groupBy("Name").having("SUM(Qty) > 2")
				.orderBy("Name DESC").limit(5, 0).select("Name", "SUM(Qty) AS Qty").asList(ItemInfo.class);
		assertEquals(2, rows.size());
		assertEquals("tea", rows.get(0).Name);
		assertEquals(5, rows.get(0).Qty);

		// The rows sorted by Code are A, B, C; limit(1, 1) skips one row and takes one, giving B.
		ItemInfo second = db.Query().from("Items").orderBy("Code").limit(1, 1).select().asList(ItemInfo.class).get(0);
		assertEquals("B", second.Code);

		// The only pair with the same Name and a.Code < b.Code is (A, B), so the result is Code A
		// with B's Qty of 3.
		List<ItemInfo> joined = db.Query().from("Items AS a").join("Items", "b").on("a.Name=b.Name AND a.Code<b.Code")
				.select("a.Code", "b.Qty").asList(ItemInfo.class);
		assertEquals(1, joined.size());
		assertEquals("A", joined.get(0).Code);
		assertEquals(3, joined.get(0).Qty);

		// The part after UnionAll names no table yet still reads Items: tea gives A and B, and Qty
		// > 4 gives C.
		List<ItemInfo> both = db.Query().from(ItemInfo.class).where("Name='tea'").select("Code").UnionAll()
				.where("Qty > 4").select("Code").asList(ItemInfo.class);
		assertEquals(List.of("A", "B", "C"), List.of(both.get(0).Code, both.get(1).Code, both.get(2).Code));
	}

	@Test
	public void loaderHandsRowsToTheCallbackAndTheBroadcast() {
		DbLoader loader = new DbLoader(db, new Handler(Looper.getMainLooper()));
		List<Object> got = new ArrayList<Object>();
		loader.load(ItemInfo.class, "SELECT * FROM Items", (code, rows) -> {
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			got.add(code);
			got.add(rows.size());
		});
		loader.load(ItemInfo.class, "SELECT * FROM Nowhere", (code, rows) -> {
			got.add(code);
			got.add(rows);
		});
		TestSupport.waitFor(() -> got.size() == 4);
		// The code is 1 when the query returned rows (three here) and 2 for the query on the
		// missing table, whose rows arrive as null.
		assertEquals(List.of(1, 3, 2), got.subList(0, 3));
		assertNull(got.get(3));

		List<Intent> sent = new ArrayList<Intent>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, new IntentFilter("ITEMS"));
		// Given an action string instead of a callback, the result is broadcast with CODE 1 and
		// the two tea rows as the serializable RESULT extra.
		loader.load(ItemInfo.class, "SELECT * FROM Items WHERE Name='tea'", "ITEMS");
		TestSupport.waitFor(() -> sent.size() == 1);
		assertEquals(1, sent.get(0).getIntExtra("CODE", 0));
		assertEquals(2, ((List<?>) sent.get(0).getSerializableExtra("RESULT")).size());
	}

	@Test
	public void loaderRunsAQueryAddedAsItsWorkerStops() throws Exception {
		CountDownLatch drained = new CountDownLatch(1);
		CountDownLatch resume = new CountDownLatch(1);
		// Holds the worker in the close it calls itself, after it found the queue empty.
		ShopDb slow = new ShopDb() {
			@Override
			public void close() {
				super.close();
				// Stack frame 1 is the caller of close. Only a close called from DbLoader pauses,
				// so closes from any other caller pass straight through.
				if (new Throwable().getStackTrace()[1].getClassName().startsWith(DbLoader.class.getName())) {
					drained.countDown();
					try {
						resume.await();
					} catch (InterruptedException e) {
					}
				}
			}
		};
		DbLoader loader = new DbLoader(slow, new Handler(Looper.getMainLooper()));
		List<Integer> got = new ArrayList<Integer>();
		loader.load(ItemInfo.class, "SELECT * FROM Items", (code, rows) -> got.add(rows.size()));
		assertTrue(drained.await(15, TimeUnit.SECONDS));
		// This load is queued while the worker sits in close after finding the queue empty. After
		// resume it must still run, not be lost, so the results are 3 and then 2 rows.
		loader.load(ItemInfo.class, "SELECT * FROM Items WHERE Name='tea'", (code, rows) -> got.add(rows.size()));
		resume.countDown();
		TestSupport.waitFor(() -> got.size() == 2);
		assertEquals(List.of(3, 2), got);
	}
}
