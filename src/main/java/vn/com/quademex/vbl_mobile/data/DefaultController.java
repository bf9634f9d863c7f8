/*
 * Common base for data controllers; it adds nothing to YDataContext, so each controller uses the
 * per-user database.
 */
package vn.com.quademex.vbl_mobile.data;

public abstract class DefaultController extends YDataContext {
}
