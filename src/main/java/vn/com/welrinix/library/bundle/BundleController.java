/*
 * Persists Android Bundles in a small SQLite database, one row per string key. Writing turns a
 * Bundle into a Parcel, gzip-compresses its bytes and Base64-encodes them into text; reading
 * reverses each step in the opposite order. putBundle deletes any row for the key before
 * inserting, so each key keeps a single row. A schema upgrade drops the table and discards every
 * stored bundle.
 */
package vn.com.welrinix.library.bundle;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import vn.com.welrinix.library.NotSupportedException;
import vn.com.welrinix.library.data.DbContext;

public class BundleController extends DbContext {

    public BundleController(Context context) {
        super(context, "BundleShare", 1);
    }

    @Override
    public void onDbCreate(SQLiteDatabase db) {
        try {
            createTable(BundleInfo.class, db);
        } catch (NotSupportedException ex) {
            // A failure to create the table is only logged and not rethrown.
            ex.printStackTrace();
        }
    }

    @Override
    public void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTable(BundleInfo.class, db);
    }

    public Bundle getBundle(String bundleKey) {
        BundleInfo bundleInfo = new BundleInfo();
        bundleInfo.setBundleKey(bundleKey);
        // getEntity finds the row through the BundleKey column, using the key set on the probe
        // object.
        bundleInfo = (BundleInfo) getEntity(bundleInfo, "BundleKey");
        return deserializeBundle(bundleInfo.getBundleValue());
    }

    public void putBundle(String bundleKey, Bundle value) {
        BundleInfo bundleInfo = new BundleInfo();
        bundleInfo.setBundleKey(bundleKey);
        String bundleValue = serializeBundle(value);
        bundleInfo.setBundleValue(bundleValue);
        // Delete-then-insert keeps one row per key. The key is escaped because it is pasted into
        // the WHERE text.
        delete(BundleInfo.class, "BundleKey='" + escape(bundleKey) + "'");
        insert(bundleInfo);
    }

    public void removeKey(String key) {
        delete(BundleInfo.class, "BundleKey='" + escape(key) + "'");
    }

    public void removeAll() {
        deleteAll(BundleInfo.class);
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private String serializeBundle(Bundle bundle) {
        String bundleAsString = null;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream zos = new GZIPOutputStream(new BufferedOutputStream(bos));
            zos.write(parcel.marshall());
            // Closing the gzip stream flushes the buffered output and writes the gzip trailer, so
            // bos must be read only after this.
            zos.close();
            // Base64.DEFAULT inserts line breaks. The decode uses the same flag.
            bundleAsString = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            // After a failure the method returns null, and putBundle stores that null as the
            // value.
            e.printStackTrace();
        } finally {
            // Parcels come from a pool and are recycled whether or not the writing succeeded.
            parcel.recycle();
        }
        return bundleAsString;
    }

    private Bundle deserializeBundle(String bundleAsString) {
        Parcel parcel = Parcel.obtain();
        try {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            GZIPInputStream zis = new GZIPInputStream(new ByteArrayInputStream(
                    Base64.decode(bundleAsString, Base64.DEFAULT)));
            // Copies the decompressed bytes in 1 KB chunks until the stream ends.
            while ((len = zis.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            zis.close();
            parcel.unmarshall(byteBuffer.toByteArray(), 0, byteBuffer.size());
            // unmarshall leaves the position at the end, so it is rewound before readBundle.
            parcel.setDataPosition(0);
            return parcel.readBundle();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parcel.recycle();
        }
        // Reached only after an IOException, so gzip data that fails to read yields null and not
        // an exception.
        return null;
    }
}
