/*
 * Robolectric tests of the InputNumber field, typing keys one by one. They check that commas group
 * thousands and that getValue and the change callback report the parsed number. Letters and a
 * second dot are dropped, while a trailing dot and zeros after the dot are kept.
 */
package vn.com.welrinix.library.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputNumberTest {

	private InputNumber input;
	private final List<Double> changes = new ArrayList<Double>();

	@Before
	public void setUp() {
		input = new InputNumber(RuntimeEnvironment.getApplication());
		input.setOnChangeValue((view, value) -> changes.add(value));
	}

	/**
	 * Appends one char at a time so the field's formatting runs after every key, as with real
	 * typing.
	 */
	private void type(String keys) {
		for (char c : keys.toCharArray())
			input.getText().append(c);
	}

	@Test
	public void typedNumberIsGroupedAndReported() {
		type("1234567.5");
		assertEquals("1,234,567.5", input.getText().toString());
		assertEquals(1234567.5, input.getValue(), 0);
		// Only the last callback value is checked, since earlier keys report intermediate values.
		assertEquals(Double.valueOf(1234567.5), changes.get(changes.size() - 1));
	}

	@Test
	public void keepsTrailingDotAndRefusesLettersAndSecondDot() {
		type("1234.");
		assertEquals("1,234.", input.getText().toString());
		assertEquals(1234.0, input.getValue(), 0);
		type("5a");
		// The 'a' is dropped while the 5 is kept.
		assertEquals("1,234.5", input.getText().toString());
		type(".");
		assertEquals("1,234.5", input.getText().toString());
		assertEquals(1234.5, input.getValue(), 0);
	}

	@Test
	public void zeroAfterTheDotIsKept() {
		type("1234.05");
		assertEquals("1,234.05", input.getText().toString());
		assertEquals(1234.05, input.getValue(), 0);
	}
}
