/*
 * Holds the server endpoint addresses, each built by appending a handler path to ROOT, which
 * combines DOMAIN with a fixed port. Changing DOMAIN therefore moves every endpoint.
 */
package vn.com.quademex.vbl_mobile.core;

public class URLs {

    public static final String DOMAIN = "app-server.example";
    public static final String ROOT = "http://" + DOMAIN + ":1234/";
    public static final String UPLOAD_IMAGE = ROOT + "UploadImage.ashx";
    public static final String WORKING_PHOTO = ROOT + "WorkingPhoto.ashx";
    public static final String WORKING = ROOT + "working.ashx";
    public static final String UPLOAD_ATTENDANT = ROOT + "UploadAttendant.ashx";
    public static final String LOGIN = ROOT + "login.ashx";
    public static final String TRACKING = ROOT + "tracking.ashx";


}
