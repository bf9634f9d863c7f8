/*
 * Support-library fragment base that fills annotated and name-matched fields from its view once
 * the host activity is created. It also offers alert and yes/no dialogs and view lookups scoped to
 * its own view tree.
 */
package vn.com.welrinix.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import vn.com.welrinix.library.core.StringUtils;

public class YFragment extends Fragment {

	private EngineContext engine;

	/**
	 * The fragment must be attached, since this reads the activity's Application. The choice is
	 * cached after the first call.
	 */
	public EngineContext getEngine() {
		if (this.engine == null) {
			if (getActivity().getApplication() instanceof EngineContext)
				this.engine = (EngineContext) getActivity().getApplication();
			else
				this.engine = EngineContext.ENTRY;
		}
		return this.engine;
	}

	@Override
	final public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		EngineContext.autoLoadFields(this);
		afterActivityCreated(savedInstanceState);
	}

	protected void afterActivityCreated(Bundle savedInstanceState) {
	}

	private AlertDialog alert = null;

	public void Alert(String Message) {
		Alert(0, null, Message);
	}

	/**
	 * The OK button is the only way to close the dialog. An icon of zero or less and an empty
	 * title are left unset.
	 */
	public void Alert(int icon, String Title, String Message) {
		alert = new AlertDialog.Builder(getActivity()).create();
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
		alert = new AlertDialog.Builder(getActivity()).create();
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
		// Both lookups search only under the fragment's view, which is null before onCreateView
		// returns.
		return YView.find(getView(), id);
	}

	public YView find(String name) {
		return YView.from(getView()).find(name);
	}
}
