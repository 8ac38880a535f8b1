/*
 * Builds the weekly schedule screen in code rather than from XML, with one ScheduleItemPreference
 * per day. On Android 13 and later it first requests notification permission if that is not yet
 * granted.
 */
package com.talvenix.sportsprofile.fragments.settings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.talvenix.sportsprofile.ui.ScheduleItemPreference;

import androidx.core.content.ContextCompat;

public class SettingsScheduleFragment extends PreferenceFragmentCompat {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			Context ctx = getContext();
			if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
				getActivity().requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		updateData();
	}

	/**
	 * The new screen is attached before rows are added. Each of the seven rows gets its day index,
	 * 0 through 6, in order.
	 */
	private void updateData() {
		PreferenceManager preferenceManager = getPreferenceManager();
		PreferenceScreen screen = preferenceManager.createPreferenceScreen(getActivity());
		setPreferenceScreen(screen);
		for (int nDay = 0; nDay < 7; nDay++)
			screen.addPreference(new ScheduleItemPreference(getActivity(), nDay));
	}
}
