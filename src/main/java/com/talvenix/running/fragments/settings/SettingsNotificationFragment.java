/*
 * Shows the notification settings screen from an XML resource and keeps the two ringtone entries'
 * enabled state and summary in step with stored settings. onCreate registers the fragment as a
 * listener on the default shared preferences and onDestroy unregisters it, so changes made while
 * the screen exists re-run the same checks used at startup. On Android 13 and above it also asks
 * for the notification permission if it is not yet granted.
 */
package com.talvenix.running.fragments.settings;

import com.talvenix.running.AppSettings;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.activities.SettingsActivity;

public class SettingsNotificationFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Returns null when RingtoneManager cannot resolve the stored sound, which leaves the ringtone
     * entry with no summary.
     */
    private String getRingtoneTitle() {
        final Ringtone r = RingtoneManager.getRingtone(getActivity(), AppSettings.getNotificationSound());
        return r != null ? r.getTitle(Program.getContext()) : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failed cast or a null action bar is only logged, so the title stays unchanged and
        // setup continues.
        try {
            ((SettingsActivity) getActivity()).getSupportActionBar().setTitle(R.string.pref_notifications);
        } catch (Exception e) {
            e.printStackTrace();
        }
        addPreferencesFromResource(R.xml.pref_notification);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Program.getContext());
        prefs.registerOnSharedPreferenceChangeListener(this);

        findPreference("pref_ringtone_default").setEnabled(AppSettings.isMelodyEnabled());
        // The picker is usable only with melody on and the default-ringtone option off; for
        // example, melody on with default on disables it.
        findPreference("pref_ringtone").setEnabled(AppSettings.isMelodyEnabled() && !AppSettings.isRingtoneDefault());
        findPreference("pref_ringtone").setSummary(getRingtoneTitle());

        // Notifications need a runtime permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            getActivity().requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops preference changes from calling back into a fragment being
        // destroyed.
        PreferenceManager.getDefaultSharedPreferences(Program.getContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences p, String key) {
        // Only these three keys affect the ringtone entries, so other changes are ignored.
        if ("pref_ringtone".equals(key) || "pref_ringtone_default".equals(key) || "pref_notify_melody".equals(key)) {
            findPreference("pref_ringtone_default").setEnabled(AppSettings.isMelodyEnabled());
            findPreference("pref_ringtone").setEnabled(AppSettings.isMelodyEnabled() && !AppSettings.isRingtoneDefault());
            findPreference("pref_ringtone").setSummary(getRingtoneTitle());
        }
    }
}
