/*
 * Looks up and records users in the users database. getUser finds a row by username. setUser
 * stores the username as the login and drops the shared WorkingController. It inserts the user
 * only when no row with that name exists, so an existing row is kept unchanged.
 */
package vn.com.quademex.vbl_mobile.data;

import java.util.List;

import vn.com.quademex.vbl_mobile.core.Preferences;
import vn.com.quademex.vbl_mobile.core.YApp;
import vn.com.quademex.vbl_mobile.entities.UserInfo;

public class UserController {

    public static UserInfo getUser(String Username){
        UserContext context = new UserContext();
        // quotes are doubled so the name stays a single SQL literal
        String sql = "SELECT * FROM Users WHERE username='"+(Username == null ? null : Username.replace("'", "''"))+"'";
        List<UserInfo> infos = context.select(UserInfo.class, sql);
        // If several rows match, the first one returned wins; if none match, the result is null.
        return infos!=null&&infos.size() > 0 ? infos.get(0) : null;
    }

    public void setUser(UserInfo user){
        // The username is stored before the controller is cleared. That way, the WorkingController
        // that YApp.getController builds next names its database after this user.
        Preferences.put("AUTHORIZATION", user.getUsername());
        // the kept controller holds the previous user's database
        YApp.setController(null);
        UserContext context = new UserContext();
        String username = user.getUsername();
        String sql = "SELECT * FROM Users WHERE username='"+(username == null ? null : username.replace("'", "''"))+"'";
        List<UserInfo> infos = context.select(UserInfo.class, sql);
        if(infos==null || infos.size() == 0){
            context.saveOrUpdate(user);
        }
    }

}
