/*
 * Stores typed cache entries in a Caches table and optional field/value pairs in a Searchs table,
 * each pair pointing back to its entry by id. The saveCache overloads turn Bundle or Object-array
 * pairs into SearchInfo lists, then insert the entry followed by its pairs. The getCache overloads
 * build an INTERSECT query over the pairs to get candidate ids, then load the first candidate
 * whose key also matches. getGlobal opens a shared file and getUser opens one file per user name.
 */
package vn.com.welrinix.library.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import vn.com.welrinix.library.NotSupportedException;
import vn.com.welrinix.library.core.StringUtils;
import vn.com.welrinix.library.data.DbContext;

public class CacheProvider extends DbContext {

    public static final int DbVersion = 1;
    private static final String DbName = "Cache";

    private CacheProvider(Context context, String DbName) {
        super(context, DbName, DbVersion);
    }

    public static CacheProvider getGlobal(Context context) {
        // Uses the shared file Cache.db, which is separate from the per-user files named
        // Cache_<user>.db.
        return new CacheProvider(context, "Cache.db");
    }

    public static CacheProvider getUser(Context context, String Username) {
        // Rejects a null or empty user name, which would otherwise produce the file Cache_.db.
        if (StringUtils.isEmpty(Username))
            throw new RuntimeException("Username is not null or empty");
        // Example: user1 gives Cache_user1.db; the name goes into the file name unchanged.
        return new CacheProvider(context, DbName + "_" + Username + ".db");
    }

    @Override
    public void onDbCreate(SQLiteDatabase db) {
        createTable(CacheInfo.class, db);
        createTable(SearchInfo.class, db);
    }

    public DbSet<SearchInfo> Search() {
        return DbSet(SearchInfo.class);
    }

    public <T extends ICache> DbSet<CacheInfo<T>> Caches(Class<CacheInfo<T>> clss) {
        return DbSet(clss);
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public <T extends ICache> long saveCache(String key, T data) {
        CacheInfo<T> cache = new CacheInfo<T>();
        cache.setKey(key);
        cache.setData(data);
        cache.setTimeCreated(new Date(System.currentTimeMillis()));
        // Returns -1 when insert reports failure with null; otherwise returns the id read from the
        // entity after insert.
        if (insert(cache) == null)
            return -1;
        return cache.get_id();
    }

    /**
     * Saves the cache together with searchInfos, used to find it again exactly.
     */
    public <T extends ICache> long saveCache(String key, T data,
                                             List<SearchInfo> searchInfos) {
        CacheInfo<T> cache = new CacheInfo<T>();
        cache.setKey(key);
        cache.setData(data);
        cache.setTimeCreated(new Date(System.currentTimeMillis()));

        long id = insert(cache) == null ? -1 : cache.get_id();

        if (id != -1) {
            List<SearchInfo> nSearchInfos = new ArrayList<SearchInfo>();
            if (searchInfos != null)
                for (SearchInfo searchInfo : searchInfos) {
                    // Pairs without a field name are dropped. Kept pairs are tied to the new entry
                    // through CacheId by changing the caller's objects in place.
                    if (!StringUtils.isEmpty(searchInfo.getSearchField())) {
                        searchInfo.setCacheId(id);
                        nSearchInfos.add(searchInfo);
                    }
                }
            // Pairs are inserted only once the entry has an id, and are skipped entirely when the
            // entry insert failed.
            insert(nSearchInfos);
        }
        return id;
    }

    public <T extends ICache> long saveCache(String key, T data,
                                             Bundle searchInfos) {
        List<SearchInfo> nSearchInfos = new ArrayList<SearchInfo>();
        if (searchInfos != null)
            for (String Field : searchInfos.keySet()) {
                SearchInfo searchInfo = new SearchInfo();
                searchInfo.setSearchField(Field);
                // String.valueOf turns a null value into the text "null", which is then set back
                // to a real null. A stored string equal to "null" is also read as null.
                String Value = String.valueOf(searchInfos.get(Field));
                if ("null".equals(Value))
                    Value = null;
                searchInfo.setSearchValue(Value);
                nSearchInfos.add(searchInfo);
            }
        return saveCache(key, data, nSearchInfos);
    }

    /**
     * @param searchInfos {Object[]{"luong","50"},Object[]{"tang","3"}}
     */
    public <T extends ICache> long saveCache(String key, T data,
                                             Object[]... searchInfos) {
        List<SearchInfo> nSearchInfos = new ArrayList<SearchInfo>();
        // Unlike the list and Bundle overloads, this one rejects a call with no pairs at all.
        if (searchInfos == null || searchInfos.length <= 0)
            throw new NotSupportedException("searchInfos not empty");
        for (Object[] searchInfo : searchInfos) {
            // A pair is kept only when element 0 is a non-blank String. For example, {"tang"} with
            // no value is kept with a null value, and {5,"x"} is dropped.
            if (searchInfo != null
                    && searchInfo.length > 0
                    && searchInfo[0] instanceof String
                    && !StringUtils.IsNullOrWhiteSpace(searchInfo[0])) {
                SearchInfo nSearchInfo = new SearchInfo();
                nSearchInfo.setSearchField(searchInfo[0].toString());
                String Value = "null";
                if (searchInfo.length > 1)
                    Value = String.valueOf(searchInfo[1]);
                if ("null".equals(Value))
                    Value = null;
                nSearchInfo.setSearchValue(Value);
                nSearchInfos.add(nSearchInfo);
            }
        }
        return saveCache(key, data, nSearchInfos);
    }

    public <T extends ICache> CacheInfo<T> getCache(String key) {
        CacheInfo<T> cache = new CacheInfo<T>();
        // Returns the first row with this key; when a key has several rows, SQLite decides which
        // one comes first.
        String sql = "SELECT * FROM Caches WHERE key='" + escape(key) + "'";
        List<CacheInfo<T>> caches = (List<CacheInfo<T>>) select(
                cache.getClass(), sql);
        if (caches == null || caches.size() == 0)
            return null;
        return caches.get(0);
    }

    public boolean hasCache(String key) {
        // count takes a table name and a WHERE fragment. The key is escaped so that quotes in it
        // cannot end the literal.
        return count("Caches", "key='" + escape(key) + "'") != 0;
    }

    /**
     * Finds the cache ids whose search rows match every given pair, then returns the first of those
     * rows that also has this key. For example, {"luong","50"},{"tang","3"} selects ids having
     * luong=50 AND tang=3; no pairs select every cache id.
     */
    public <T extends ICache> CacheInfo<T> getCache(String key,
                                                    List<SearchInfo> searchInfos) {
        String sql = "SELECT _id FROM Caches";
        if (searchInfos != null) {
            for (SearchInfo searchInfo : searchInfos) {
                // A pair without a field name adds no INTERSECT, so it narrows nothing.
                if (!StringUtils.isEmpty(searchInfo.getSearchField())) {
                    // Each pair keeps only the ids that have it too.
                    sql += " INTERSECT SELECT CacheId FROM Searchs WHERE";
                    sql += " ([SearchField]='" + escape(searchInfo.getSearchField())
                            + "' ";
                    // A null value needs IS NULL, because a comparison with = NULL is never true
                    // in SQL.
                    if (searchInfo.getSearchValue() == null)
                        sql += " AND [SearchValue] IS NULL )";
                    else
                        sql += " AND [SearchValue]='"
                                + escape(searchInfo.getSearchValue()) + "' )";
                }
            }
        }
        // For example, the single pair luong=50 gives SELECT _id FROM Caches INTERSECT SELECT
        // CacheId FROM Searchs WHERE ([SearchField]='luong' AND [SearchValue]='50').
        Cursor cursor = rawQuery(sql);
        List<Long> ids = new ArrayList<Long>();
        if (cursor.moveToFirst()) {
            do {
                ids.add(cursor.getLong(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (ids.size() > 0) {
            // Each candidate id costs one more query. The loop stops at the first id whose row
            // also has the key.
            for (Long id : ids) {
                CacheInfo<T> cache = new CacheInfo<T>();
                cache.set_id(id);
                cache.setKey(key);
                // The id is numeric and appended directly; only the key needs escaping.
                sql = "SELECT * FROM Caches WHERE _id=" + id + " AND Key='"
                        + escape(key) + "'";
                List<CacheInfo<T>> caches = (List<CacheInfo<T>>) select(
                        cache.getClass(), sql);
                Log.i("sql", key + "");
                if (caches != null && caches.size() > 0)
                    return caches.get(0);
            }
        }
        return null;
    }

    public <T extends ICache> CacheInfo<T> getCache(String key, Object[]... searchInfos) {
        List<SearchInfo> nSearchInfos = new ArrayList<SearchInfo>();
        if (searchInfos == null || searchInfos.length <= 0)
            throw new NotSupportedException("searchInfos not empty");
        for (Object[] searchInfo : searchInfos) {
            if (searchInfo != null
                    && searchInfo.length > 0
                    && searchInfo[0] instanceof String
                    && !StringUtils.IsNullOrWhiteSpace(searchInfo[0])) {
                SearchInfo nSearchInfo = new SearchInfo();
                nSearchInfo.setSearchField(searchInfo[0].toString());
                String Value = "null";
                if (searchInfo.length > 1)
                    Value = String.valueOf(searchInfo[1]);
                if ("null".equals(Value))
                    Value = null;
                nSearchInfo.setSearchValue(Value);
                nSearchInfos.add(nSearchInfo);
            }
        }
        // Pairs are parsed exactly as in the Object-array saveCache, so a lookup matches how its
        // values were stored.
        return getCache(key, nSearchInfos);
    }
}
