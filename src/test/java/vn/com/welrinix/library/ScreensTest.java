/*
 * Tests the library's screen helpers under Robolectric. Screen covers Alert and Confirm,
 * LoginFragment covers YFragment's view lookup and argument binding, and Rows and YAdapter cover
 * list binding. In list binding, each @Column field of a Row is written into the TextView whose id
 * has the field's name. The click helper presses a button on the latest dialog and then idles the
 * main looper, so the dialog's handlers have run before anything is checked.
 */
package vn.com.welrinix.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import vn.com.quademex.vbl_mobile.R;
import vn.com.welrinix.library.annotation.Bind;
import vn.com.welrinix.library.data.mapping.Column;
import vn.com.welrinix.library.entities.EntityInfo;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Field names must equal view ids in item_request_view for the values to show. The int column
	 * appears as its decimal text, so 7 shows as "7".
	 */
	public static class Row extends EntityInfo {
		@Column
		String txtPosition;
		@Column
		String txtStartAddress;
		@Column
		int txtStartDate;

		Row(String position, String address, int date) {
			txtPosition = position;
			txtStartAddress = address;
			txtStartDate = date;
		}
	}

	public static class Screen extends YFragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
		}
	}

	public static class LoginFragment extends YFragment {
		EditText txtUsername;
		@Bind
		String user;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.activity_login, container, false);
		}
	}

	public static class Rows extends ListFragmentActivity<Row> {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			// The data is assigned at the end of onCreate, and the row rendered later shows these
			// values.
			data = Arrays.asList(new Row("Ha Noi", "12 Tran Phu", 7));
		}

		@Override
		protected int getListViewId() {
			return R.id.listView1;
		}

		@Override
		protected int getItemViewId() {
			return R.layout.item_request_view;
		}
	}

	private static AlertDialog click(int button) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Runs whatever the button press queued on the main looper. Without this, isShowing and
		// the click counters could be checked before they change.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void alertAndConfirmRunOnlyTheirButtons() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		screen.Alert("Xin chao");
		AlertDialog alert = click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Xin chao", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
		assertFalse(alert.isShowing());

		int[] yes = { 0 };
		// The positive button runs the listener once. The second Confirm shows that the negative
		// button closes the dialog without running it, so the count stays 1.
		screen.Confirm("Dong y?", (d, w) -> yes[0]++);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, yes[0]);
		screen.Confirm("Dong y?", (d, w) -> yes[0]++);
		assertFalse(click(AlertDialog.BUTTON_NEGATIVE).isShowing());
		assertEquals(1, yes[0]);
	}

	@Test
	public void fragmentFindsItsViewsAndArguments() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		LoginFragment fragment = new LoginFragment();
		Bundle args = new Bundle();
		args.putString("user", "tester");
		fragment.setArguments(args);
		screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Runs the add now, so the fragment's view exists and is bound before the asserts.
		screen.getSupportFragmentManager().executePendingTransactions();
		assertSame(fragment.getView().findViewById(R.id.txtUsername), fragment.txtUsername);
		// find accepts a view id or a view name and returns a wrapper whose getView is the same
		// view as the bound field.
		assertSame(fragment.txtUsername, fragment.find(R.id.txtUsername).getView());
		assertTrue(fragment.find("txtPassword").getView() instanceof EditText);
		// For a fragment, @Bind reads from the arguments Bundle.
		assertEquals("tester", fragment.user);
	}

	@Test
	public void listScreenBindsEntityKeysToRowViews() {
		Rows screen = Robolectric.buildActivity(Rows.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ha Noi", text(row, R.id.txtPosition));
		assertEquals("12 Tran Phu", text(row, R.id.txtStartAddress));
		assertEquals("7", text(row, R.id.txtStartDate));
	}

	@Test
	public void adapterSetsEntityValuesOnMatchingTextViews() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		YAdapter<Row> adapter = new YAdapter<Row>(screen, list, R.layout.item_request_view);
		Row row = new Row("Da Nang", "3 Le Loi", 9);
		adapter.setData(new ArrayList<Row>(Arrays.asList(row)));
		View view = list.getAdapter().getView(0, null, list);
		assertEquals("Da Nang", text(view, R.id.txtPosition));
		assertEquals("3 Le Loi", text(view, R.id.txtStartAddress));
		assertEquals("9", text(view, R.id.txtStartDate));
		// The adapter stores the row's entity as the view's tag.
		assertSame(row, view.getTag());
	}
}
