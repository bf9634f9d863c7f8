/*
 * Thin fluent wrapper over an Android View. Static factories find, inflate or wrap a view,
 * instance lookups return further YViews, and setters return this for chaining. Every factory
 * returns null instead of wrapping a missing view, so chained lookups must check for null.
 */
package vn.com.welrinix.library;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Wraps a View for chained set-up calls and lookups by id or by id name.
 */
public class YView {
	private final View view;

	private YView(View view) {
		this.view = view;
	}

	private static YView wrap(View view) {
		return view == null ? null : new YView(view);
	}

	public static YView find(Activity activity, int id) {
		return wrap(activity.findViewById(id));
	}

	public static YView find(View parent, int id) {
		return parent == null ? null : wrap(parent.findViewById(id));
	}

	public static YView from(Activity activity) {
		return wrap(activity.getWindow().getDecorView());
	}

	public static YView from(View view) {
		return wrap(view);
	}

	public static YView from(Context context, int layoutId, ViewGroup parent) {
		// attachToRoot is false: the parent only supplies layout parameters, and the caller adds
		// the view where it wants.
		return wrap(LayoutInflater.from(context).inflate(layoutId, parent, false));
	}

	public YView find(int id) {
		return find(view, id);
	}

	/**
	 * Null when the name is no id of the application's package or no such view is inside.
	 */
	public YView find(String idName) {
		Context context = view.getContext();
		// getIdentifier looks the name up among the ids of the context's package and returns 0
		// when there is none, e.g. for a misspelled name.
		int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
		return id == 0 ? null : find(id);
	}

	public View getView() {
		return view;
	}

	/**
	 * The wrapped view must be an AdapterView, or the cast throws ClassCastException; the raw type
	 * lets any Adapter be set.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public YView setAdapter(Adapter adapter) {
		((AdapterView) view).setAdapter(adapter);
		return this;
	}

	public YView setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		((AdapterView<?>) view).setOnItemClickListener(listener);
		return this;
	}

	public YView setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		((AdapterView<?>) view).setOnItemSelectedListener(listener);
		return this;
	}

	public YView setOnClickListener(View.OnClickListener listener) {
		view.setOnClickListener(listener);
		return this;
	}

	/**
	 * A TextView shows the value as text (empty for null); an ImageView takes an Integer as its
	 * image resource.
	 */
	public void setValue(Object value) {
		// Any other view type, or a non-Integer value for an ImageView, is left unchanged.
		if (view instanceof TextView)
			((TextView) view).setText(value == null ? "" : String.valueOf(value));
		else if (view instanceof ImageView && value instanceof Integer)
			((ImageView) view).setImageResource((Integer) value);
	}

	public ListView AsListView() {
		return (ListView) view;
	}
}
