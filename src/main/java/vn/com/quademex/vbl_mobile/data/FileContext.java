/*
 * Opens a database file named "files.app", version 1, that holds only the FileInfo table. It is
 * not tied to the logged-in user, and upgrading does nothing.
 */
package vn.com.quademex.vbl_mobile.data;

import android.database.sqlite.SQLiteDatabase;

import vn.com.quademex.vbl_mobile.core.YApp;
import vn.com.quademex.vbl_mobile.entities.FileInfo;
import vn.com.welrinix.library.data.DbContext;

public class FileContext extends DbContext {


        public FileContext() {
            super(YApp.getContext(), "files.app", 1);
        }

        @Override
        public void onDbCreate(SQLiteDatabase db) {
            createTable(FileInfo.class, db);
        }

        @Override
        public void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
}
