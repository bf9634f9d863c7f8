/*
 * Opens a database named after the logged-in user and creates the working, location, address and
 * photo tables in it. getDbName builds the file name from the stored username, so each login gets
 * its own file. For example, Name "data" and username "u1" give "data_u1.app"; with no login
 * stored, string concatenation gives "data_null.app".
 */
package vn.com.quademex.vbl_mobile.data;

import android.database.sqlite.SQLiteDatabase;

import vn.com.quademex.vbl_mobile.core.YApp;
import vn.com.quademex.vbl_mobile.entities.AddressInfo;
import vn.com.quademex.vbl_mobile.entities.LocationInfo;
import vn.com.quademex.vbl_mobile.entities.WorkingInfo;
import vn.com.quademex.vbl_mobile.entities.WorkingPhotoInfo;
import vn.com.welrinix.library.data.DbContext;

public class YDataContext extends DbContext {


    public static String getDbName(String Name){
        String login = YApp.getUsername();
        return Name + "_" + login + ".app";
    }

    public YDataContext() {
        super(YApp.getContext(), getDbName("data"), getVersion(YApp.getContext(),1));
    }

    @Override
    public void onDbCreate(SQLiteDatabase db) {

        createTable(WorkingInfo.class,db);
        createTable(LocationInfo.class,db);
        createTable(AddressInfo.class,db);
        createTable(WorkingPhotoInfo.class,db);


    }

    @Override
    public void onDbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading only adds the WorkingPhotoInfo table, and the other tables are left as they
        // are.
        createTable(WorkingPhotoInfo.class,db);
    }
}
