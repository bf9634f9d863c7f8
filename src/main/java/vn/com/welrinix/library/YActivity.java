/*
 * Activity base that fills annotated and name-matched fields whenever content is set. It also
 * offers simple alert and yes/no dialogs, and looks up views by id or by id name.
 */
package vn.com.welrinix.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import vn.com.welrinix.library.core.StringUtils;

abstract public class YActivity extends Activity {

	private EngineContext engine;

	/**
	 * Resolved once and then reused. It falls back to the shared ENTRY engine when the Application
	 * is not an EngineContext.
	 */
	public EngineContext getEngine() {
		if (this.engine == null) {
			if (getApplication() instanceof EngineContext)
				this.engine = (EngineContext) getApplication();
			else
				this.engine = EngineContext.ENTRY;
		}
		return this.engine;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replaces the process-wide default handler for uncaught exceptions on every thread, each
		// time an activity of this type is created.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
	}

	@Override
    public void setContentView(int layoutResID) {
		// Field filling must come after the content is set, because fields are filled from the
		// views that content creates.
		super.setContentView(layoutResID);
		EngineContext.autoLoadFields(this);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		EngineContext.autoLoadFields(this);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		EngineContext.autoLoadFields(this);
	}

	@Override
	final protected void onStart() {
		super.onStart();
		afterStart();
	}

	protected void afterStart() {
	}

	private AlertDialog alert = null;

	public void Alert(String Message) {
		Alert(0, null, Message);
	}

	/**
	 * Back and outside taps cannot dismiss the dialog; only its OK button closes it. An icon of
	 * zero or less and an empty title are left unset.
	 */
	public void Alert(int icon, String Title, String Message) {
		alert = new AlertDialog.Builder(YActivity.this).create();
		if (icon > 0)
			alert.setIcon(icon);
		alert.setCancelable(false);
		if (!StringUtils.isEmpty(Title))
			alert.setTitle(Title);
		alert.setMessage(Message);
		alert.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	public void Confirm(String Message,
			final DialogInterface.OnClickListener yesButton) {
		Confirm(0, null, Message, yesButton);
	}

	public void Confirm(int icon, String Title, String Message,
			final DialogInterface.OnClickListener yesButton) {
		alert = new AlertDialog.Builder(YActivity.this).create();
		if (icon > 0)
			alert.setIcon(icon);
		alert.setIcon(icon);
		alert.setCancelable(false);
		if (!StringUtils.isEmpty(Title))
			alert.setTitle(Title);
		alert.setTitle(Title);
		alert.setMessage(Message);

		alert.setButton("YES", yesButton);

		alert.setButton2("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert.show();
	}

	public YView find(int id) {
		return YView.find(this, id);
	}

	public YView find(String name) {
		YView result = null;
		int id = getIdByName(name);
		// getIdByName returns zero when no id of that name exists, which gives null here.
		if (id > 0)
			result = YView.find(this, id);
		return result;
	}

	public <T extends View> T findView(int id) {
		return (T) findViewById(id);
	}
	
	public static <T extends View> T findView(View v, int id) {
		return (T) v.findViewById(id);
	}

	public <T extends View> T findView(String Name) {
		T v = null;
		int id = getIdByName(Name);

		if (id > 0)
			v = (T) findViewById(id);
		return v;
	}

	public int getIdByName(String name) {
		// Looks up resources of type id in the app's own package by their resource name.
		return getResources().getIdentifier(name, "id", getPackageName());
	}
}
