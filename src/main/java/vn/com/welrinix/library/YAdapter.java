/*
 * List adapter that binds entities to row views by name. For each key an entity reports, the
 * TextView whose id resource has that name shows the key's string value. The adapter attaches
 * itself to the given ListView and keeps its rows in data. setData, addItems and sort change data
 * and then refresh the list.
 */
package vn.com.welrinix.library;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import vn.com.welrinix.library.entities.EntityInfo;

public class YAdapter<T extends EntityInfo> extends BaseAdapter {

	private final Context context;
	private final Resources resources;
	protected ArrayList<T> data;
	private final ListView lv;
	private final int idItemView;
	
	public YAdapter(Context context, ListView lv, int idItemView) {
		this.context = context;
		this.lv = lv;
		if (this.lv != null)
			this.lv.setAdapter(this);
		resources = context.getResources();
		this.idItemView = idItemView;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T p = (T) getItem(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(idItemView, parent, false);
		}
		// A key without a matching id, view or TextView is skipped, e.g. a key price fills only a
		// TextView with id price.
		Set<String> keys = p.keys();
		for (String key : keys) {
			int id = resources.getIdentifier(key, "id",context.getPackageName());
			if (id <= 0)
				continue;
			View view = convertView.findViewById(id);
			if (view == null)
				continue;
			if (!(view instanceof TextView))
				continue;
			TextView tv = (TextView) view;
			try {
				tv.setText(p.getString(key));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The row keeps its entity as its tag, so the entity can be looked up from the view later.
		convertView.setTag(p);
		return convertView;
	}
	
	public void sort(Comparator<T> com) {
		if (data != null) {
			Collections.sort(data, com);
			notifyDataSetChanged();
		}
	}
	
	public void setData(ArrayList<T> data) {
		// Keeps the given list itself rather than a copy, so later changes to it show after the
		// next refresh.
		this.data = data;
		notifyDataSetChanged();
	}
	
	public void addItems(Collection<T> items) {
		// A null collection adds nothing, but the list still refreshes.
		if (items != null) {
			if (data == null)
				data = new ArrayList<T>();
			data.addAll(items);
		}
		Log.i("COUNT", String.valueOf(getCount()));
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public Object getItem(int position) {
		return data == null ? null : data.get(position);
	}
	
	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}
}
