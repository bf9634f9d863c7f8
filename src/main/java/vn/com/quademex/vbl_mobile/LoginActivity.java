/*
 * Collects a username and password, posts them with the device IMEI to the login service, and on
 * success stores the returned employee and opens WorkingActivity. onClick checks the input, hides
 * the keyboard and shows a progress dialog that cannot be cancelled. The HTTP result then arrives
 * in onResponse, or in onError for timeouts and failures. Every outcome dismisses that dialog
 * through runOnUiThread, so a failed login leaves the form usable for another try.
 */
package vn.com.quademex.vbl_mobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.List;

import vn.com.quademex.vbl_mobile.core.Http;
import vn.com.quademex.vbl_mobile.data.UserController;
import vn.com.quademex.vbl_mobile.entities.AddressInfo;
import vn.com.quademex.vbl_mobile.entities.UserInfo;
import vn.com.welrinix.library.RESTFul.base.ErrorCallback;
import vn.com.welrinix.library.RESTFul.base.HttpConnectionFuture;
import vn.com.welrinix.library.RESTFul.base.Response;
import vn.com.welrinix.library.YActivity;
import vn.com.welrinix.library.core.Helper;
import vn.com.welrinix.library.core.JsonUtils;
import vn.com.welrinix.library.core.StringUtils;

public class LoginActivity extends YActivity implements View.OnClickListener, HttpConnectionFuture.ResponseCallback, ErrorCallback {
	private EditText txtUsername, txtPassword;
	private UserController controller = new UserController();
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_login);

		findViewById(R.id.action_login).setOnClickListener(this);

		txtUsername = (EditText) findViewById(R.id.txtUsername);
		txtPassword = (EditText) findViewById(R.id.txtPassword);

		// Built once here and reused for every attempt. Because it is not cancellable, each
		// response path must dismiss it or the screen stays blocked.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Đang đăng nhập …");
		progressDialog.setCancelable(false);
	}

	@Override
	public void onClick(View v) {
		// Fields are checked in order and only the first empty one is reported. A request is sent
		// only when both fields have text.
		if (StringUtils.isEmpty(txtUsername.getText().toString())) {
			alert("Vui lòng nhập tên đăng nhập");
		} else if (StringUtils.isEmpty(txtPassword.getText().toString())) {
			alert("Vui lòng nhập mật khẩu");
		} else {
			View view = this.getCurrentFocus();

			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			progressDialog.show();

			// The same object handles the response, the timeout and the error. The callbacks are
			// chained after execute, so they attach to the returned future.
			Http.post("http://service.example:1234/login.ashx")
					.Form("Username", txtUsername.getText().toString())//
					.Form("Password", txtPassword.getText().toString())//
					.Form("IMEI", Helper.getIMEI(getApplicationContext()))//
					.execute(this).onTimeout(this).onError(this);
		}
	}

	public void alert(String Message) {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setIcon(R.drawable.ic_launcher);
		alert.setCancelable(false);
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.setMessage(Message);
		alert.show();
	}

	@Override
	public void onResponse(Response response) throws Exception {
		// Any status other than 200 counts as a failed login, whatever the body says.
		if (response.getStatus() != 200) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					alert("Đăng nhập không thành công");
				}
			});
		} else {
			// The body is mapped onto LoginInfo. A missing or null Employee is treated like a
			// rejected login.
			LoginInfo result = JsonUtils.fromJson(response.readToEnd(), LoginInfo.class);

			if (result == null || result.Employee == null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						alert("Đăng nhập không thành công");
					}
				});
			} else {
				UserInfo user = result.Employee;

				// The user is stored before any UI work is queued, so it is already set when
				// WorkingActivity starts.
				controller.setUser(user);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage("Đang khởi tạo dữ liệu");
					}
				});

				// Runnables posted with runOnUiThread run in order, so the message change above
				// runs before this dismiss. LoginActivity is finished after WorkingActivity
				// starts, so Back does not return to the login form.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();

						Intent intent = new Intent(LoginActivity.this, WorkingActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						LoginActivity.this.finish();
					}
				});
			}
		}
	}

	@Override
	public void onError(Throwable error) {
		// Used for both timeouts and errors. The user sees the same failure message as for a
		// rejected login.
		error.printStackTrace();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				alert("Đăng nhập không thành công");
			}
		});
	}

	
	/**
	 * Shape of the JSON login reply. Field names must match the JSON keys exactly for JsonUtils to
	 * fill them.
	 */
	public class LoginInfo{
		public UserInfo Employee;
		public List<AddressInfo> Address;
	}
}
