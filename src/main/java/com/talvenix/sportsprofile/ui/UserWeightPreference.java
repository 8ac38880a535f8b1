/*
 * Shows a one-field weight dialog filled from the stored weight; on OK it converts the typed value
 * to kilograms, stores it and reports it to the change listener.
 */
package com.talvenix.sportsprofile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.talvenix.running.R;
import com.talvenix.sportsprofile.Settings2;
import com.talvenix.sportsprofile.utils.UnitConverter;

import java.util.Locale;

/**
 * The user's weight. The dialog asks for kilograms, or pounds while the weight units are "lb";
 * Settings2 keeps the weight in kilograms, and the change listener gets that value.
 */
public class UserWeightPreference extends DialogPreference {
	public UserWeightPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showDialog(PreferenceFragmentCompat fragment) {
		Context context = fragment.requireContext();
		// The units are read once when the dialog opens, so the display and the conversion on OK
		// always agree.
		final boolean imperial = "lb".equals(Settings2.getWeightUnits());
		float kg = Settings2.getWeight();

		LinearLayout layout = new LinearLayout(context);
		final EditText field = UserHeightPreference.numberField(context, imperial ? R.string.units_lb : R.string.units_kg, true);
		layout.addView(field);
		if (kg > 0)
			field.setText(String.format(Locale.US, "%.1f", imperial ? UnitConverter.kgToPounds(kg) : kg));

		new AlertDialog.Builder(context)
				.setTitle(getTitle())
				.setView(layout)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// An empty or unreadable field gives 0, and that 0 is stored as the weight.
					float value = UserHeightPreference.valueOf(field);
					float weight = imperial ? UnitConverter.poundsToKg(value) : value;
					Settings2.setWeight(weight);
					callChangeListener(weight);
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
