/*
 * Turns an auto-complete text field into a picker for AddressInfo entries. The inner adapter keeps
 * two lists: dataAll, the full set given through setData, and data, the rows the drop-down shows.
 * As the user types, the adapter's filter scans dataAll off the UI thread, and its results replace
 * data on the UI thread. Tapping a row stores that entry as the selected address and passes it to
 * the change listener, while the field's text becomes the entry's name.
 */
package vn.com.quademex.vbl_mobile.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import vn.com.quademex.vbl_mobile.R;
import vn.com.quademex.vbl_mobile.entities.AddressInfo;
import vn.com.welrinix.library.core.StringUtils;

public class AddressEditText extends AutoCompleteTextView implements AdapterView.OnItemClickListener {

	private AddressAdapter adapter;

	/**
	 * Last entry picked from the drop-down. It is null until a row is tapped, and editing the text
	 * by hand does not reset it.
	 */
	private AddressInfo Address;
	private OnChangeListener onChangeListener;

	public AddressEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// AutoCompleteTextView treats a threshold at or below zero as one, so suggestions appear
		// after the first typed character.
		setThreshold(0);
		setSingleLine(true);
		adapter = new AddressAdapter();
		setAdapter(adapter);
		setOnItemClickListener(this);
		
	}

	public AddressEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AddressEditText(Context context) {
		super(context);
		init();
	}

	public final Editable getText() {
		return super.getText();
	}
	
	public final AddressInfo getAddress(){
		return Address;
	}
	
	private final void setAddress(AddressInfo value){
		Address = value;
	}

	private class AddressAdapter extends BaseAdapter implements Filterable {

		/**
		 * Rows currently shown in the drop-down, replaced by each non-empty filter result.
		 */
		private ArrayList<AddressInfo> data;
		/**
		 * Full list from setData that every filter pass searches and that getData returns.
		 */
		private ArrayList<AddressInfo> dataAll;

		public final List<AddressInfo> getData() {
			return dataAll;
		}

		/**
		 * Copies the given list twice, so the shown and full lists are independent of each other
		 * and of the caller's list. A null value gives two empty lists.
		 */
		public final void setData(List<AddressInfo> value) {
			if (value != null) {
				data = new ArrayList<AddressInfo>(value);
				dataAll = new ArrayList<AddressInfo>(value);
			} else {
				data = new ArrayList<AddressInfo>();
				dataAll = new ArrayList<AddressInfo>();
			}
			notifyDataSetChanged();
		}

		/**
		 * Only publishResults uses clear and add. Neither notifies, so the view refreshes once,
		 * after the whole result is copied in.
		 */
		public void clear() {
			data = new ArrayList<AddressInfo>();
		}

		public void add(AddressInfo value) {
			if (data == null)
				data = new ArrayList<AddressInfo>();
			data.add(value);
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			// An empty list gives null here instead of failing on get.
			return data == null || data.size() == 0 ? null : data
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return data == null || data.size() == 0 ? 0 : data.get(position)
					.getId();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			AddressInfo a = (AddressInfo) getItem(position);
			if (view == null) {
				view = View.inflate(getContext(), R.layout.item_addressview,
						null);
			}
			TextView label = (TextView) view.findViewById(R.id.label);
			label.setText(a.getAddressName());
			return view;
		}

		@Override
		public View getDropDownView(int position, View view, ViewGroup parent) {
			AddressInfo a = (AddressInfo) getItem(position);
			if (view == null) {
				view = View.inflate(getContext(), R.layout.item_addressview,
						null);
			}
			TextView label = (TextView) view.findViewById(R.id.label);
			label.setText(a.getAddressName());
			return view;
		}
		
		@Override
		public Filter getFilter() {
			return nameFilter;
		}
		Filter nameFilter = new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                // Makes the field show the address name after a row is chosen, rather than the
                // entry's toString.
                String str = ((AddressInfo) resultValue).getAddressName();
                return str;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint returns results with count zero, which publishResults ignores.
                if(constraint != null && dataAll != null) {
                    ArrayList<AddressInfo> suggestions = new ArrayList<AddressInfo>();
                    for (AddressInfo item : dataAll) {
                        // Case-insensitive substring test on the accent-stripped name and typed
                        // text.
                        if ((StringUtils.lowerCase(StringUtils.unAccent(item.getAddressName())).contains(StringUtils.lowerCase(StringUtils.unAccent(constraint.toString()))))) {
                            suggestions.add(item);
                        }
                    }
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                    return filterResults;
                } else {
                    return filterResults;
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                @SuppressWarnings("unchecked")
				ArrayList<AddressInfo> filteredList = (ArrayList<AddressInfo>) results.values;
                // When nothing matches, data and the drop-down keep their previous rows. Example:
                // with 3 addresses and a query matching 2, data is rebuilt with those 2; a later
                // query matching 0 leaves those 2 in place.
                if(results != null && results.count > 0) {
                	clear();
                    for (AddressInfo c : filteredList) {
                        add(c);
                    }
                    notifyDataSetChanged();
                }
            }
        };
	}

	/**
	 * Returns the full list, not the filtered rows.
	 */
	public final List<AddressInfo> getData() {
		return adapter.getData();
	}

	public final void setData(List<AddressInfo> value) {
		adapter.setData(value);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the filtered rows in data, which are the rows the drop-down shows.
		AddressInfo a = (AddressInfo)adapter.getItem(position);
		setAddress(a);
		if(onChangeListener != null)
			onChangeListener.onChange(a);
	}
	
	public final OnChangeListener getOnChangeListener() {
		return onChangeListener;
	}

	public final void setOnChangeListener(OnChangeListener value) {
		this.onChangeListener = value;
	}

	public interface OnChangeListener {
		void onChange(AddressInfo address);
	}
}
