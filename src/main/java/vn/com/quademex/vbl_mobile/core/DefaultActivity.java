/*
 * Guards the screens that need a signed-in user: onCreate asks getCurrentUser, which reads the
 * user from YApp, and opens LoginActivity when there is none.
 */
package vn.com.quademex.vbl_mobile.core;

import android.content.Intent;
import android.os.Bundle;

import vn.com.quademex.vbl_mobile.LoginActivity;
import vn.com.quademex.vbl_mobile.entities.UserInfo;
import vn.com.welrinix.library.YActivity;

/**
 * Base of the screens that need a signed-in user: with nobody signed in it opens LoginActivity
 * and finishes.
 */
public abstract class DefaultActivity extends YActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() only schedules closing, so a subclass's onCreate still carries on after
        // super.onCreate returns.
        if (getCurrentUser() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    public UserInfo getCurrentUser() {
        return YApp.getCurrentUser();
    }
}
