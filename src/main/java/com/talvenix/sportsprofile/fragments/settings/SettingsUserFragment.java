/*
 * Shows the user's height and weight with summaries in the chosen units, read from Settings2. Both
 * preferences open their own dialogs from onDisplayPreferenceDialog. After a change,
 * onPreferenceChange refreshes the matching summary and merges global data when a user is logged
 * in.
 */
package com.talvenix.sportsprofile.fragments.settings;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.talvenix.running.R;
import com.talvenix.sportsprofile.Settings2;
import com.talvenix.sportsprofile.ui.UserHeightPreference;
import com.talvenix.sportsprofile.ui.UserWeightPreference;

import java.util.Locale;

import unnamed.CloudManager;
import com.talvenix.sportsprofile.utils.SyncGlobals;

public class SettingsUserFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {
	private UserHeightPreference heightPreference;
	private UserWeightPreference weightPreference;

	private String getHeightSummary() {
		// The stored height is scaled by 100 and labelled in cm, and 0 means it is unset. Any unit
		// other than "ft" shows cm. Example: 1.80 gives "180 cm". In feet, 180 / 2.54 + 0.5 =
		// 71.37 truncates to 71 in, shown as "5 ft 11 in".
		float height = Settings2.getHeight() * 100f;
		if (height == 0) {
			return getString(R.string.pref_undefined);
		} else if (!"ft".equals(Settings2.getHeightUnits())) {
			return String.format(Locale.US, "%.0f %s",
					height,
					getString(R.string.units_cm)
			);
		} else {
			int heightInches = (int) (height / 2.54f + 0.5f);
			return String.format(Locale.US, "%d %s %d %s",
					heightInches / 12, getString(R.string.units_ft),
					heightInches % 12, getString(R.string.units_in)
			);
		}
	}

	/**
	 * Any unit other than "lb" shows kilograms. Pounds divide by 0.45359236 kg per lb, e.g. 70 kg
	 * gives "154.3 lb".
	 */
	private String getWeightSummary() {
		float weight = Settings2.getWeight();
		if (weight == 0) {
			return getString(R.string.pref_undefined);
		} else if (!"lb".equals(Settings2.getWeightUnits())) {
			return String.format(Locale.US, "%.1f %s",
					weight,
					getString(R.string.units_kg)
			);
		} else {
			return String.format(Locale.US, "%.1f %s",
					weight / 0.45359236f,
					getString(R.string.units_lb)
			);
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.settings_user);

		heightPreference = findPreference("dummy_key_height");
		heightPreference.setSummary(getHeightSummary());
		heightPreference.setOnPreferenceChangeListener(this);

		weightPreference = findPreference("dummy_key_weight");
		weightPreference.setSummary(getWeightSummary());
		weightPreference.setOnPreferenceChangeListener(this);
	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {
		// The two custom preferences show their own dialogs, and any other preference falls back
		// to the default handling.
		if (preference == heightPreference) {
			heightPreference.showDialog(this);
		} else if (preference == weightPreference) {
			weightPreference.showDialog(this);
		} else {
			super.onDisplayPreferenceDialog(preference);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		try {
			// The summaries read Settings2, not newValue. Other keys skip the summary update.
			switch (preference.getKey()) {
				case "dummy_key_height":
					preference.setSummary(getHeightSummary());
					break;
				case "dummy_key_weight":
					preference.setSummary(getWeightSummary());
					break;
			}

			if (CloudManager.isLoggedIn()) {
				SyncGlobals.mergeGlobals();
			}
			// true accepts the new value. Any exception, including one from the merge, is printed
			// and false rejects the change.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
