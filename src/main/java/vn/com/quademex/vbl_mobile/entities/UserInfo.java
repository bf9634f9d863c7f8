/*
 * Entity mapped to the Users table, with Username and Password columns exposed read-only; nothing
 * in the class assigns them.
 */
package vn.com.quademex.vbl_mobile.entities;

import vn.com.welrinix.library.data.mapping.Column;
import vn.com.welrinix.library.data.mapping.Table;
import vn.com.welrinix.library.entities.EntityInfo;

/**
 * The signed-in user, as login.ashx returns it in "Employee".
 */
@Table("Users")
public class UserInfo extends EntityInfo {

    /**
     * Fixed serialization id, so serialized forms stay readable while this value stays the same.
     */
    private static final long serialVersionUID = -6118920351379035215L;

    @Column
    private String Username;
    @Column
    private String Password;

    public String getUsername() {
        return Username;
    }

    public String getPassword() {
        return Password;
    }
}
