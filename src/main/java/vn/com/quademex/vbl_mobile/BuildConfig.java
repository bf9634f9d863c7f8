package vn.com.quademex.vbl_mobile;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
