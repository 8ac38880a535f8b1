/*
 * Shows the schedule settings screen, built in code rather than from XML, as seven alarm entries,
 * one per day index. onCreate sets the action bar title and builds the screen. On Android 13 and
 * above it then requests the notification permission if it is missing.
 */
package com.talvenix.running.fragments.settings;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import androidx.core.content.ContextCompat;

import com.talvenix.running.R;
import com.talvenix.running.activities.SettingsActivity;

import com.talvenix.running.ui.AlarmPreference;

public class SettingsScheduleFragment extends PreferenceFragment {

    /**
     * Builds the screen in code with one AlarmPreference per day index 0 to 6, shown in index order.
     */
    private void addDayPreferences() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
        setPreferenceScreen(root);
        for (int day = 0; day < 7; day++) {
            AlarmPreference dayPref = new AlarmPreference(root.getContext(), day);
            root.addPreference(dayPref);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failed cast or a null action bar is only logged, so the day entries are still built.
        try {
            ((SettingsActivity) getActivity()).getSupportActionBar().setTitle(R.string.pref_schedule);
        } catch (Exception e) {
            e.printStackTrace();
        }

        addDayPreferences();

        // Notifications need a runtime permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // The request goes through the activity with request code 0, so the result is
            // delivered to the activity, not to this fragment.
            getActivity().requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }
}
