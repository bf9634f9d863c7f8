/*
 * Lists recorded work trips with distance, times, addresses, speeds and check-in/check-out images,
 * and offers a drop-down menu with logout. One row at a time can open its detail panel. The list
 * adapter reads the shared data field, which onResume reloads from WorkingController. openRows
 * tracks the open rows and is shared by the click handler, back handling and getView. onCreate
 * also starts GPSService, and onResume jumps to WorkingActivity whenever a work is in progress.
 */
package vn.com.quademex.vbl_mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vn.com.quademex.vbl_mobile.core.DefaultActivity;
import vn.com.quademex.vbl_mobile.core.YApp;
import vn.com.quademex.vbl_mobile.data.WorkingController;
import vn.com.quademex.vbl_mobile.entities.WorkingInfo;
import vn.com.quademex.vbl_mobile.services.GPSService;
import vn.com.welrinix.library.core.ImageLoader;
import vn.com.welrinix.library.core.StringUtils;

public class MainActivity extends DefaultActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	private WorkingController controller = null;
	private ImageLoader imageLoader;
	private List<WorkingInfo> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		controller = new WorkingController();
		imageLoader = new ImageLoader(this, R.drawable.loading, R.drawable.noimage);

		setContentView(R.layout.activity_main);
		// noinspection ConstantConditions
		find(R.id.listView1)//
				.setAdapter(adapter)//
				.setOnItemClickListener(this);
		find(R.id.btnAdd).setOnClickListener(this);
		find(R.id.spMenu)
				.setAdapter(menuAdapter)
				.setOnItemSelectedListener(menuListener);

		// The GPS service is started on every onCreate, separately from the list and menu setup.
		Intent startServiceIntent = new Intent(this, GPSService.class);
		startService(startServiceIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads the list on every resume, so trips saved in WorkingActivity show up on return.
		data = controller.listWorking();
		adapter.notifyDataSetChanged();

		// If a work is still in progress, WorkingActivity is reopened at once with that work's UID
		// under the WORKUID extra.
		WorkingInfo info = controller.currentWorking();
		if (info != null) {
			Intent intent = new Intent(this, WorkingActivity.class);
			intent.putExtra("WORKUID", info.getUID());
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes any open detail panels. The activity only exits when no row is open.
		if (!openRows.isEmpty()) {
			for (int key : openRows.keySet()) {
				View v = openRows.remove(key);
				v.findViewById(R.id.panel_container).setVisibility(View.GONE);
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the row that is already open does nothing. Tapping another row first closes
		// every open row, then opens the tapped one, so at most one panel stays open.
		if (!openRows.containsKey(position)) {
			if (!openRows.isEmpty()) {
				for (int key : openRows.keySet()) {
					View v = openRows.remove(key);
					v.findViewById(R.id.panel_container).setVisibility(View.GONE);
				}
			}

			view.findViewById(R.id.panel_container).setVisibility(View.VISIBLE);
			openRows.put(position, view);
		}
	}

	/**
	 * Maps a list position to the row view whose detail panel is open. getView also reads it so
	 * that recycled views show the right panel state.
	 */
	private final Map<Integer, View> openRows = new HashMap<Integer, View>();

	private BaseAdapter adapter = new BaseAdapter() {
		private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// Converts metres to kilometres, truncated to one decimal. For example, 12345 m becomes
		// 123.45 after scaling, truncates to 123, and gives 12.3 km.
		private double getDistance(double value) { // km
			return (int) (value / 1000F * 10) / 10F;
		}

		// Converts metres per second to km/h, truncated to one decimal, with null read as 0. For
		// example, 5 m/s gives 18.0 and 4.17 m/s gives 15.0.
		private float getSpeed(Float value) { // km/h
			if (value == null) {
				value = 0F;
			}

			return (int) (value * 3.6F * 10F) / 10F;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return data == null || data.size() == 0 ? null : data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return data == null || data.size() == 0 ? 0 : data.get(position).get_id();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			WorkingInfo item = (WorkingInfo) getItem(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(getEngine()).inflate(R.layout.item_jobview, null);
			}

			// Backgrounds cycle through four drawables by position. For example, position 5 gives
			// 5 % 4 = 1 and uses bg_item_jobview1.
			if (position % 4 == 0) {
				convertView.setBackgroundResource(R.drawable.bg_item_jobview);
			} else if (position % 4 == 1) {
				convertView.setBackgroundResource(R.drawable.bg_item_jobview1);
			} else if (position % 4 == 2) {
				convertView.setBackgroundResource(R.drawable.bg_item_jobview2);
			} else if (position % 4 == 3) {
				convertView.setBackgroundResource(R.drawable.bg_item_jobview3);
			}

			// Visibility is set on every bind because convertView may be a recycled row that was
			// open at another position.
			if (openRows.containsKey(position)) {
				convertView.findViewById(R.id.panel_container).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.panel_container).setVisibility(View.GONE);
			}

			// The distance is cast to int, so 12.3 km shows as 12. Start and end times are epoch
			// milliseconds, and a null time leaves its label empty.
			try {
				((TextView) convertView.findViewById(R.id.txtYear)).setText(String.valueOf((int) getDistance(item.getDistance())));
				String val;

				val = null;
				if (item.getStartTime() != null) {
					val = format.format(new Date(item.getStartTime()));
				}
				((TextView) convertView.findViewById(R.id.lblFromDate)).setText(val);

				val = null;
				if (item.getEndTime() != null) {
					val = format.format(new Date(item.getEndTime()));
				}
				((TextView) convertView.findViewById(R.id.lblToDate)).setText(val);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			((TextView) convertView.findViewById(R.id.lblStartAddress)).setText(item.getStartAddress());
			((TextView) convertView.findViewById(R.id.lblEndAddress)).setText(item.getEndAddress());
			((TextView) convertView.findViewById(R.id.lblNote)).setText("Vận tốc TB: " + getSpeed(item.getSpeed()) + " km/h\n"//
					+ "Vận tốc Min: " + getSpeed(item.getMinSpeed()) + " km/h\n"//
					+ "Vận tốc Max: " + getSpeed(item.getMaxSpeed()) + " km/h\n");

			ImageView imgCheckIn = (ImageView) convertView.findViewById(R.id.imgCheckIn);
			ImageView imgCheckOut = (ImageView) convertView.findViewById(R.id.imgCheckOut);
			// An empty image name passes null to the loader, so a recycled row does not keep the
			// previous row's picture.
			if (!StringUtils.isEmpty(item.getStartImage())) {
				imageLoader.DisplayImage(item.getStartImage(), imgCheckIn);
			} else {
				imageLoader.DisplayImage(null, imgCheckIn);
			}
			if (!StringUtils.isEmpty(item.getEndImage())) {
				imageLoader.DisplayImage(item.getEndImage(), imgCheckOut);
			} else {
				imageLoader.DisplayImage(null, imgCheckOut);
			}
			return convertView;
		}
	};

	private class MenuInfo {
		public int Id;
		public int Icon;
		public String Title;

		public MenuInfo(int Id, int Icon, String Title) {
			this.Id = Id;
			this.Icon = Icon;
			this.Title = Title;
		}
	}

	/**
	 * The Id of each entry becomes the adapter item id and, through menuListener, the Handler
	 * message code. Id 2 is the logout entry.
	 */
	public final List<MenuInfo> MENUS = Arrays.asList(//
			new MenuInfo(1, R.drawable.ic_action_user, "Thông tin tài khoản"), //
			new MenuInfo(2, R.drawable.ic_action_logout, "Đăng xuất"));

	private AdapterView.OnItemSelectedListener menuListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
			// Forwards the selected entry's Id as the message what value, so the action runs in
			// handleMessage.
			handler.sendEmptyMessage((int) id);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {
		}
	};

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Only code 2 acts. After confirmation it clears the session with YApp.logout, opens
			// the login screen and finishes this activity.
			if (msg.what == 2) {
				Confirm("Bạn chắc chắn muốn thoát ứng dụng?", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						YApp.logout();

						Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
						startActivity(intent);

						MainActivity.this.finish();
					}
				});
			}

			return false;
		}
	});

	public BaseAdapter menuAdapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_menu_view, null);
			}

			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			final MenuInfo item = (MenuInfo) getItem(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.item_menu_dropdownlist, null);
			}

			((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.Icon);
			((TextView) convertView.findViewById(R.id.title)).setText(item.Title);
			return convertView;
		}

		@Override
		public int getCount() {
			return MENUS.size();
		}

		@Override
		public long getItemId(int position) {
			return MENUS.get(position).Id;
		}

		@Override
		public Object getItem(int position) {
			return MENUS.get(position);
		}
	};

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, WorkingActivity.class);
		startActivity(intent);
	}
}
