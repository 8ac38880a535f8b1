/*
 * Builds the height dialog by hand: one or two number fields filled from the stored height, read
 * back and converted to metres when OK is pressed. Cancel closes the dialog without storing
 * anything. The two field helpers are shared with UserWeightPreference.
 */
package com.talvenix.sportsprofile.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.talvenix.running.R;
import com.talvenix.sportsprofile.Settings2;
import com.talvenix.sportsprofile.utils.UnitConverter;

/**
 * The user's height. The dialog asks for centimetres, or for feet and inches while the height
 * units are "ft"; Settings2 keeps the height in metres, and the change listener gets that value.
 */
public class UserHeightPreference extends DialogPreference {
	public UserHeightPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	static EditText numberField(Context context, int hintResId, boolean decimal) {
		EditText field = new EditText(context);
		field.setHint(hintResId);
		// Without the decimal flag, only whole numbers can be typed.
		field.setInputType(InputType.TYPE_CLASS_NUMBER | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
		// Width 0 with weight 1 makes the fields share the row equally.
		field.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return field;
	}

	/**
	 * 0 for an empty or unreadable field.
	 */
	static float valueOf(EditText field) {
		try {
			return Float.parseFloat(field.getText().toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void showDialog(PreferenceFragmentCompat fragment) {
		Context context = fragment.requireContext();
		// The units are read when the dialog opens, so the OK handler converts with the same units
		// that the fields were filled in.
		final boolean imperial = "ft".equals(Settings2.getHeightUnits());
		float cm = Settings2.getHeight() * 100f;

		LinearLayout layout = new LinearLayout(context);
		final EditText first = numberField(context, imperial ? R.string.units_ft : R.string.units_cm, false);
		final EditText inches = numberField(context, R.string.units_in, false);
		layout.addView(first);
		if (imperial) {
			layout.addView(inches);
			if (cm > 0) {
				// Rounded to whole inches, then split: 180 cm is 70.87 in, which rounds to 71 and
				// shows as 5 ft 11 in.
				int totalInches = (int) (cm / 2.54f + 0.5f);
				first.setText(String.valueOf(totalInches / 12));
				inches.setText(String.valueOf(totalInches % 12));
			}
		} else if (cm > 0) {
			// Whole centimetres, so 175.4 shows as 175.
			first.setText(String.valueOf(Math.round(cm)));
		}

		new AlertDialog.Builder(context)
				.setTitle(getTitle())
				.setView(layout)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// Feet and inches are joined into feet first, so 5 ft 11 in is 5.917 ft before
					// feetToCm converts it; empty fields count as 0, so an empty dialog stores a
					// height of 0.
					float height = imperial ? UnitConverter.feetToCm(valueOf(first) + valueOf(inches) / 12f) : valueOf(first);
					Settings2.setHeight(height / 100f);
					callChangeListener(height / 100f);
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
