/*
 * Opens the shared "users.app" database, version 1, and creates the UserInfo table before passing
 * creation on to DbContext. Unlike the per-user data database, its name does not depend on who is
 * logged in.
 */
package vn.com.quademex.vbl_mobile.data;

import android.database.sqlite.SQLiteDatabase;

import vn.com.quademex.vbl_mobile.core.YApp;
import vn.com.quademex.vbl_mobile.entities.UserInfo;
import vn.com.welrinix.library.data.DbContext;

public class UserContext extends DbContext {

    public UserContext() {
        super(YApp.getContext(), "users.app", 1);
    }

    @Override
    public void onDbCreate(SQLiteDatabase db) {

        createTable(UserInfo.class, db);

        super.onDbCreate(db);
    }
}
