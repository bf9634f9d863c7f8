/*
 * Application context that holds the login state and one shared WorkingController. The logged-in
 * username lives under the "AUTHORIZATION" preference, and getCurrentUser turns it into a UserInfo
 * by looking it up in the user database. logout only removes that preference. After creation, the
 * GPS service is started.
 */
package vn.com.quademex.vbl_mobile.core;

import android.content.Intent;

import vn.com.quademex.vbl_mobile.data.UserController;
import vn.com.quademex.vbl_mobile.data.WorkingController;
import vn.com.quademex.vbl_mobile.entities.UserInfo;
import vn.com.quademex.vbl_mobile.services.GPSService;
import vn.com.welrinix.library.Builder;
import vn.com.welrinix.library.EngineContext;
import vn.com.welrinix.library.core.StringUtils;

public class YApp extends EngineContext {
    private static WorkingController Controller = null;

    /**
     * The controller is created lazily on first use and then reused. After setController(null),
     * the next call builds a fresh one, whose database name depends on the username stored at that
     * moment.
     */
    public static final WorkingController getController(){
        if(Controller == null)
            Controller = new WorkingController();

        return Controller;
    }

    public static final void setController(WorkingController controller){
        Controller = controller;
    }

    @Override
    public void builder(Builder builder) {

    }

    public static void logout(){
        Preferences.remove("AUTHORIZATION");
    }

    public static String getUsername(){
        return Preferences.getString("AUTHORIZATION");
    }


    /**
     * Returns null when no username is stored or when UserController finds no matching row.
     */
    public static UserInfo getCurrentUser(){
        UserInfo user = null;
        String username = Preferences.getString("AUTHORIZATION");
        if(!StringUtils.isEmpty(username)){
            user = UserController.getUser(username);
        }
        return user;
    }

    @Override
    public void afterCreate() {
        Intent service = new Intent(this, GPSService.class);
        startService(service);
    }
}
