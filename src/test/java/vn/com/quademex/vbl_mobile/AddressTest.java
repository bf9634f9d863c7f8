/*
 * Robolectric tests for address data. The first test loads the data through
 * AddressController.setup and reads it back by level. The second feeds the provinces to an
 * AddressEditText and types into it. Setup records SETUP:ADDRESS in Preferences, and a later setup
 * reads that flag.
 */
package vn.com.quademex.vbl_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vn.com.quademex.vbl_mobile.core.Preferences;
import vn.com.quademex.vbl_mobile.data.AddressController;
import vn.com.quademex.vbl_mobile.entities.AddressInfo;
import vn.com.quademex.vbl_mobile.ui.AddressEditText;

/** The address data from assets/address.json, and the field that suggests its names. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

	/**
	 * Maps rows to their AddressName in list order, so a whole level can be checked with a single
	 * assertEquals.
	 */
	private static List<String> names(List<AddressInfo> rows) {
		List<String> names = new ArrayList<String>();
		for (AddressInfo row : rows)
			names.add(row.getAddressName());
		return names;
	}

	@Test
	public void addressesAreLoadedOnceAndListedByLevel() {
		AddressController address = new AddressController();
		address.setup();
		// Setup leaves this flag behind, and the reload check at the end of the test depends on
		// it.
		assertTrue(Preferences.getBoolean("SETUP:ADDRESS"));
		List<AddressInfo> provinces = address.listProvince();
		assertEquals(List.of("Hà Nội", "Hồ Chí Minh", "Đà Nẵng"), names(provinces));
		// Provinces are the top level, so their ParentId is null.
		assertNull(provinces.get(0).getParentId());
		assertEquals(List.of("Quận Ba Đình", "Quận Hoàn Kiếm"), names(address.listDistrict(1)));
		// A null parent id returns every district: four in total, across all provinces.
		assertEquals(4, address.listDistrict(null).size());
		assertEquals(List.of("Phường Điện Biên", "Phường Kim Mã"), names(address.listTown(11)));
		// District 12 has no towns, and the result is null rather than an empty list.
		assertNull(address.listTown(12));

		// Province 3 is deleted and a fresh controller runs setup again. The flag stops the JSON
		// from being loaded a second time, so 3 − 1 = 2 provinces remain.
		address.delete(AddressInfo.class, "Id=3");
		new AddressController().setup();
		assertEquals(2, address.listProvince().size());
	}

	@Test
	public void unaccentedTypingSuggestsAndPicksAnAddress() {
		AddressController controller = new AddressController();
		controller.setup();
		// The field is given a real activity window, because its dropdown needs one.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AddressEditText edit = new AddressEditText(activity);
		activity.setContentView(edit);
		edit.setData(controller.listProvince());
		List<AddressInfo> changed = new ArrayList<AddressInfo>();
		// Records each address the field reports as picked, so the test can check it is reported
		// exactly once.
		edit.setOnChangeListener(changed::add);
		edit.requestFocus();

		// Unaccented "ha noi" has to match "Hà Nội".
		edit.setText("ha noi");
		ListAdapter adapter = edit.getAdapter();
		// Filtering finishes off the main thread. waitFor runs the main looper until the adapter
		// shows exactly the one match.
		TestSupport.waitFor(() -> adapter.getCount() == 1);
		assertEquals("Hà Nội", ((AddressInfo) adapter.getItem(0)).getAddressName());
		// Typing alone picks nothing; an address is set only on completion.
		assertNull(edit.getAddress());

		// Robolectric's window reports GONE, so the field does not open its list by itself.
		edit.showDropDown();
		// Each idle lets the popup's posted work run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
		edit.setListSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Completion picks row 0: province 1, one change event, and the text replaced by the full
		// name.
		edit.performCompletion();
		assertEquals(1, edit.getAddress().getId());
		assertEquals(List.of(edit.getAddress()), changed);
		assertEquals("Hà Nội", edit.getText().toString());

		// Typed marks are dropped too.
		edit.setText("Đà Nẵ");
		// The partial "Đà Nẵ" has to bring "Đà Nẵng" to the top of the list.
		TestSupport.waitFor(() -> "Đà Nẵng".equals(((AddressInfo) adapter.getItem(0)).getAddressName()));
	}
}
