/*
 * Activity base that shows the protected data list in a ListView. Each row's child views are
 * filled from the entity's keys by matching view names. Subclasses supply the list and row layout
 * ids, set data, and may adjust each row in buildItemView.
 */
package vn.com.welrinix.library;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;
import java.util.Set;

import vn.com.welrinix.library.entities.EntityInfo;

abstract public class ListFragmentActivity<T extends EntityInfo> extends YFragmentActivity {
	
	private ListFragmentAdapter adapter;
	protected List<T> data;
	
	private class ListFragmentAdapter extends BaseAdapter {
		
		private final ListView lv;
		public ListFragmentAdapter(ListView lv) {
			this.lv = lv;
			this.lv.setAdapter(this);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			T item = (T)getItem(position);
			YView v = null;
			if(convertView == null){
				// A new row inflates the subclass's row layout; a recycled row is wrapped instead.
				v = YView.from(getApplicationContext(),getItemViewId(), parent);
			}else
				v = YView.from(convertView);
			Set<String> keys = item.keys();
			if(keys != null && keys.size() > 0){
				for(String key : keys){
					// A key with no view of the same name is skipped. setValue errors are printed
					// and the row still builds.
					YView prop = v.find(key);
					if(prop != null){
						try {
							prop.setValue(item.get(key));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			buildItemView(position, v);
			return v.getView();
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
	
	protected void buildItemView(int position, YView v){}
	
	protected abstract int getListViewId();
	protected abstract int getItemViewId();
	
	private ListView getListView(){
		return find(getListViewId()).AsListView();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		// A new adapter is made and attached on every resume, so the rows reflect data as it
		// stands at that moment.
		adapter = new ListFragmentAdapter(getListView());
		super.onResume();
	}
}
