/*
 * A one-line EditText that accepts a number with comma grouping, reformats it as the user types,
 * and keeps the parsed Double in value. For each edit, beforeTextChanged saves the old text.
 * onTextChanged then checks the new text and works out the text to show (Text) and the value.
 * Next, afterTextChanged detaches the watcher, writes Text back through setText with isLocal set,
 * and reattaches the watcher. Text set from code, with isLocal false, is parsed instead.
 */
package vn.com.welrinix.library.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import vn.com.welrinix.library.core.Helper;
import vn.com.welrinix.library.core.StringUtils;

public class InputNumber extends EditText {

	/**
	 * Fixed symbols make the output the same on every device locale; for example, 1234567.5
	 * formats as "1,234,567.5", with up to ten fraction digits.
	 */
	private static DecimalFormat decimalFormat = null;
	/**
	 * '-' is left out on purpose: the watcher allows it only as the first character.
	 */
	private static final List<Character> CHARS = new ArrayList<Character>();
	static {
		final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator(',');
		symbols.setDecimalSeparator('.');
		decimalFormat = new DecimalFormat("#,###.##########", symbols);

		CHARS.clear();
		CHARS.add('.');
		CHARS.add(',');
		CHARS.add('0');
		CHARS.add('1');
		CHARS.add('2');
		CHARS.add('3');
		CHARS.add('4');
		CHARS.add('5');
		CHARS.add('6');
		CHARS.add('7');
		CHARS.add('8');
		CHARS.add('9');
	}

	private View inputView;
	/**
	 * A one-shot flag: when true, the next setText shows its text unparsed and then resets the
	 * flag.
	 */
	private boolean isLocal = false;
	/**
	 * The text that afterTextChanged will write back, as worked out by onTextChanged.
	 */
	private CharSequence Text;
	private Double value = null;
	public Object inputSync = new Object();
	private boolean isValid = true;
	public OnChangeValue onChangeValue;

	public OnChangeValue getOnChangeValue() {
		return onChangeValue;
	}

	public void setOnChangeValue(OnChangeValue onChangeValue) {
		this.onChangeValue = onChangeValue;
	}

	public InputNumber(Context context) {
		super(context);
		init();
	}

	public InputNumber(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public InputNumber(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		inputView = this;
		setSingleLine(true);
		this.addTextChangedListener(watcher);
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {

		if (isLocal) {
			isLocal = false;
			super.setText(text, type);
		} else {
			// When a comma-free parse fails, for example on "12a", both the text and the value end
			// up null.
			if (StringUtils.IsNullOrWhiteSpace(text)) {
				value = null;
				super.setText(text, type);
			} else {
				value = null;
				String val = text.toString();
				if (StringUtils.IsNullOrWhiteSpace(val)) {
					val = null;
					value = null;
				} else {
					try {
						value = Double.valueOf(val.replace(",", ""));
						val = Helper.format(value);
					} catch (Exception e) {
						val = null;
						value = null;
					}
				}
				super.setText(val, type);
			}
		}
	}

	public Double getValue() {
		return value;
	}

	public interface OnChangeValue {
		void onChange(View inputNumber, Double value);
	}

	private TextWatcher watcher = new TextWatcher() {

		private String before;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The first character may be '-' or any allowed character, and later ones must be
			// allowed characters.
			if (!StringUtils.IsNullOrWhiteSpace(s)) {
				isValid = true;
				for (int i = 0; i < s.length(); i++) {
					if (i == 0) {// -number
						if (s.charAt(i) != '-' && !CHARS.contains(s.charAt(i))) {
							isValid = false;
							break;
						}
					} else if (!CHARS.contains(s.charAt(i))) {
						isValid = false;
						break;
					}
				}

				// On a rejected edit, the saved text is put back and value is left unchanged; for
				// example, typing "x" after "12" leaves "12".
				if (!isValid) {
					Text = this.before;
					return;
				}

				int countDot = 0;
				for (int i = 0; i < s.length(); i++) {
					if ('.' == s.charAt(i)) {
						countDot++;
					}
				}

				// A second decimal point is rolled back in the same way.
				if (countDot > 1) {
					Text = this.before;
					return;
				}

				String val = s.toString();
				// A trailing dot, or a trailing zero after the dot, is kept as typed so fraction
				// digits can follow; value is read from it, e.g. "1,234." gives 1234.0 and ".0" gives 0.0.
				if (val.charAt(val.length() - 1) == '.' || (countDot == 1 && val.charAt(val.length() - 1) == '0')) {
					Text = val;
					try {
						val = val.replace(",", "");
						value = Double.valueOf(val);

						if (onChangeValue != null)
							onChangeValue.onChange(inputView, value);
					} catch (Exception e) {
						// A lone dot, or "-.", holds no number yet.
						value = null;
						if (onChangeValue != null)
							onChangeValue.onChange(inputView, value);
					}

					return;
				} else if (val.length() == 1 && val.charAt(0) == '-') {
					Text = val;
					try {
						value = null;

						if (onChangeValue != null)
							onChangeValue.onChange(inputView, value);

					} catch (Exception e) {

					}

					return;
				} else {
					// For example, "12345" gives a value of 12345.0 and the text "12,345"; a lone
					// "," parses as empty and falls through to clearing.
					try {
						val = val.replace(",", "");
						value = Double.valueOf(val);
						Text = decimalFormat.format(value);

						if (onChangeValue != null)
							onChangeValue.onChange(inputView, value);
						return;
					} catch (Exception e) {

					}
				}
			}

			// Reached for blank text or text that cannot be parsed: everything is reset, and
			// listeners get null.
			Text = null;
			this.before = null;
			value = null;

			if (onChangeValue != null)
				onChangeValue.onChange(inputView, value);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// This saved text is what a rejected edit rolls back to.
			before = s == null ? "" : s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {
			synchronized (inputSync) {
				// Detaching stops the write-back from running this watcher again. isLocal makes
				// setText show Text without parsing it, and the cursor moves to the end because
				// reformatting changes the length.
				removeTextChangedListener(this);
				isLocal = true;

				setText(Text);
				if (!StringUtils.IsNullOrWhiteSpace(Text)) {
					setSelection(Text.length());
				}
				addTextChangedListener(this);
			}
		}
	};

	public void clearWhenFocus(boolean bo) {
		if (bo) {
			setOnFocusChangeListener(focusChangeListener);
		} else {
			setOnFocusChangeListener(null);
		}
	}

	/**
	 * Used only when clearWhenFocus(true) is called; gaining focus empties both the field and
	 * value.
	 */
	private final OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				isLocal = true;
				Text = null;
				value = null;
				setText(Text);
			}
		}
	};
}
