/*
 * Builds and sends HTTP requests through a fluent wrapper around one Request and one
 * AndroidHttpConnection. A static factory (post, get, delete or put) creates the instance and sets
 * the verb and URL. If someone is logged in, it also copies that user's username and password onto
 * the connection. Chained calls then add form values, files, bytes, headers, raw content and
 * timeouts to the same Request. execute hands the finished Request and a callback to the
 * connection and returns its future.
 */
package vn.com.quademex.vbl_mobile.core;

import java.io.File;
import java.util.Map;

import vn.com.quademex.vbl_mobile.entities.UserInfo;
import vn.com.welrinix.library.RESTFul.AndroidHttpConnection;
import vn.com.welrinix.library.RESTFul.base.HttpConnectionFuture;
import vn.com.welrinix.library.RESTFul.base.HttpFuture;
import vn.com.welrinix.library.RESTFul.base.Request;

public class Http {

    private final Request request;
    private final AndroidHttpConnection connection;

    /**
     * The constructor is private, so the verb and URL always come from a factory. Credentials come
     * from YApp.getCurrentUser, which reads the stored login and the user database; with no one
     * logged in, the connection gets no username or password.
     */
    private Http(String httpVerb) {
        this.request = new Request(httpVerb);
        this.connection = new AndroidHttpConnection();
        UserInfo user = YApp.getCurrentUser();
        if(user!=null){
            this.connection.setPassword(user.getPassword());
            this.connection.setUsername(user.getUsername());
        }
    }

    private void Url(String url) {
        this.request.setUrl(url);
    }

    public Http File(String formName, File file) {
        this.request.addFile(formName, file);
        return this;
    }

    public Http Header(String headerName, String headerValue) {
        this.request.addHeader(headerName, headerValue);
        return this;
    }

    public Http Bytes(String formName, byte[] bytes) {
        this.request.addBytes(formName, bytes);
        return this;
    }

    public Http Form(String formName, String formValue) {
        this.request.addFormValue(formName, formValue);
        return this;
    }

    /**
     * Any exception from setting the raw body is printed and swallowed. The chain continues, and
     * the request goes out without that content.
     */
    public Http setContent(String rawString){
        try {
            this.request.setContent(rawString);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return this;
    }

    /**
     * A null map adds nothing. Each entry becomes one form value, added in the map's own key
     * order.
     */
    public Http Form(Map<String, String> forms) {
        if (forms != null) {
            for (String key : forms.keySet()) {
                this.request.addFormValue(key, forms.get(key));
            }
        }
        return this;
    }

    public Http Timeout(int socketTimeout){
        this.request.setSocketTimeout(socketTimeout);
        return this;
    }

    public Http ConnectionTimeout(int connectionTimeout){
        this.request.setConnectionTimeout(connectionTimeout);
        return this;
    }

    /**
     * Everything set up before this call goes into the request, and the callback receives the
     * response.
     */
    public HttpConnectionFuture execute(HttpConnectionFuture.ResponseCallback callback) {
        return this.connection.execute(this.request, callback);
    }

    public class UploadStatusFuture extends HttpFuture<Void> {
        private HttpFuture<Void> future;
        private Object mSync = new Object();

    }

    public static Http post(String url){
        Http http = new Http("POST");
        http.Url(url);
        return http;
    }

    public static Http get(String url){
        Http http = new Http("GET");
        http.Url(url);
        return http;
    }

    public static Http delete(String url){
        Http http = new Http("DELETE");
        http.Url(url);
        return http;
    }

    public static Http put(String url){
        Http http = new Http("PUT");
        http.Url(url);
        return http;
    }

}
