/*
 * Each test writes through one store and reads the data back. For the cache, this includes lookups
 * by key plus search pairs. A pair is an array holding a name and an optional value. A value given
 * as text matches one stored as a number, as "50" matches 50. A pair holding only a name matches a
 * lookup whose value is null. Keys contain an apostrophe, and they are found like any other key.
 */
package vn.com.welrinix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vn.com.welrinix.library.bundle.BundleController;
import vn.com.welrinix.library.bundle.BundleInfo;
import vn.com.welrinix.library.cache.CacheInfo;
import vn.com.welrinix.library.cache.CacheProvider;
import vn.com.welrinix.library.cache.ICache;
import vn.com.welrinix.library.logs.LogInfo;
import vn.com.welrinix.library.logs.Logs;

/** CacheProvider, BundleController and Logs: the library's own SQLite stores. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	/**
	 * A minimal cache payload. getData returns a Note whose text equals the one saved.
	 */
	static class Note implements ICache {
		private static final long serialVersionUID = 1L;
		final String text;

		Note(String text) {
			this.text = text;
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void cacheIsFoundByKeyAndBySearchPairs() {
		CacheProvider cache = CacheProvider.getGlobal(context);
		// Saves with two pairs: one name with a value and one name alone.
		long id = cache.saveCache("price's", new Note("tea 50"), new Object[] { "luong", 50 }, new Object[] { "tang" });
		assertTrue(id > 0);
		CacheInfo<Note> byKey = cache.getCache("price's");
		assertEquals("tea 50", byKey.getData().text);
		assertTrue(cache.hasCache("price's"));
		assertFalse(cache.hasCache("price"));

		CacheInfo<Note> found = cache.getCache("price's", new Object[] { "luong", "50" });
		assertEquals(id, found.get_id());
		assertEquals(id, cache.getCache("price's", new Object[] { "tang", null }).get_id());
		// A different value for "luong" finds nothing, and so does the same pair under another
		// key.
		assertNull(cache.getCache("price's", new Object[] { "luong", "60" }));
		assertNull(cache.getCache("other", new Object[] { "luong", "50" }));

		long other = cache.saveCache("price's", new Note("tea 60"), new Object[] { "luong", 50 }, new Object[] { "tang", 4 });
		// Both entries match luong=50, but only the second has tang=4, so asking for both pairs
		// selects it.
		assertEquals(other, cache.getCache("price's", new Object[] { "luong", "50" }, new Object[] { "tang", "4" }).get_id());
		// A pair whose name is a number is stored and found the same way.
		long bare = cache.saveCache("bare", new Note("no pairs"), new Object[] { 5, "x" });
		assertEquals(bare, cache.getCache("bare", new Object[] { 5, "x" }).get_id());
	}

	@Test
	public void bundleIsPutReadAndRemoved() {
		BundleController bundles = new BundleController(context);
		Bundle first = new Bundle();
		first.putString("name", "Hà Nội");
		first.putInt("count", 3);
		bundles.putBundle("trip's", first);
		Bundle second = new Bundle();
		second.putInt("count", 4);
		// A second put under the same key replaces the whole Bundle rather than merging, so "name"
		// is gone when read back.
		bundles.putBundle("trip's", second);
		bundles.putBundle("other", first);

		Bundle read = bundles.getBundle("trip's");
		assertEquals(4, read.getInt("count"));
		assertNull(read.getString("name"));
		assertEquals("Hà Nội", bundles.getBundle("other").getString("name"));
		// Two distinct keys give two stored rows. removeKey drops one row and removeAll drops the
		// rest.
		assertEquals(2, bundles.count(BundleInfo.class));
		bundles.removeKey("trip's");
		assertEquals(1, bundles.count(BundleInfo.class));
		bundles.removeAll();
		assertEquals(0, bundles.count(BundleInfo.class));
	}

	@Test
	public void errorIsStoredWithItsStackTrace() {
		// init must run before the first Logs.e call.
		Logs.init(context);
		Logs.e("Sync", "upload failed", new IllegalStateException("boom"));
		// An error logged with no throwable is not stored, so only one entry is listed.
		Logs.e("Sync", "no trace", null);
		List<LogInfo> all = Logs.All();
		assertEquals(1, all.size());
		LogInfo info = all.get(0);
		assertEquals("Sync", info.getTag());
		assertEquals("upload failed", info.getMsg());
		// The stored trace starts with the exception's class and message and includes this test's
		// own frame. A new entry is marked as not uploaded.
		assertTrue(info.getTr(), info.getTr().startsWith("java.lang.IllegalStateException: boom"));
		assertTrue(info.getTr().contains("at " + StoresTest.class.getName()));
		assertFalse(info.isIsUploaded());
	}
}
