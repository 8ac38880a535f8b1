/*
 * Shows the common settings screen from an XML resource and reacts to changes in the app's default
 * shared preferences. The fragment registers itself as a listener in onCreate and unregisters in
 * onDestroy, so it reacts only while it exists. A theme change reopens the workouts screen and
 * finishes the task's activities, while a voice change reinitializes speech for the current
 * activity.
 */
package com.talvenix.running.fragments.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.PreferenceFragmentCompat;

import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.activities.SettingsActivity;
import com.talvenix.running.utils.Navigator;
import com.talvenix.running.utils.Speech;

public class SettingsCommonFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast assumes the host is a SettingsActivity with an action bar; any failure is only
		// logged, so the screen still opens without the subtitle.
		try {
			((SettingsActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.pref_cat_common);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SharedPreferences.OnSharedPreferenceChangeListener listener = this;
		// This registers on the default preferences of the application context, so it must be
		// paired with the unregister in onDestroy or the listener would outlive the fragment.
		PreferenceManager.getDefaultSharedPreferences(Program.getContext()).registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.settings_common);
	}

	@Override
	public void onDestroy() {
		SharedPreferences.OnSharedPreferenceChangeListener listener = this;
		PreferenceManager.getDefaultSharedPreferences(Program.getContext()).unregisterOnSharedPreferenceChangeListener(listener);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("pref_key_theme")) {
			// Opening workouts before finishAffinity means the new screen replaces every activity
			// of this task, so the stack is rebuilt under the new theme value.
			Navigator.openWorkouts(true);

			Activity activity = getActivity();
			// getActivity returns null once the fragment is detached, and the change is then
			// ignored.
			if (activity != null) {
				activity.finishAffinity();
			}
		} else if (key.equals("pref_voice")) {
			Activity activity = getActivity();
			if (activity != null) {
				Speech.initForActivity(activity);
			}
		}
	}
}
