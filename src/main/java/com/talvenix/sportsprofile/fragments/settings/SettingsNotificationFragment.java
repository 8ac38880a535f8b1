/*
 * Shows the notification settings: a melody switch, a "use default ringtone" toggle and a custom
 * ringtone picker. The picker is visible only when melody is on and the default toggle is off, and
 * the toggle only when melody is on. The listener recomputes these rules on each related change
 * and onCreatePreferences applies them at build time. A picker click sends the system
 * ringtone-picker intent through the activity's result registry, with the preference as the result
 * callback. On Android 13 and later, notification permission is requested when the fragment is
 * created.
 */
package com.talvenix.sportsprofile.fragments.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.talvenix.running.R;
import com.talvenix.sportsprofile.ui.RingtonePreference;

import unnamed.Preferences;
import unnamed.RingtonePickerContract;

public class SettingsNotificationFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	private RingtonePreference ringtonePreference;

	/**
	 * A missing or empty stored ringtone sends a null existing URI, so the picker opens with
	 * nothing selected. A default URI is added only when the preference asks to show the default
	 * entry.
	 */
	private void onRingtoneClicked() {
		ComponentActivity activity = getActivity();
		boolean showDefault = ringtonePreference.showDefault;
		int ringtoneType = ringtonePreference.ringtoneType;

		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

		String ringtone = ringtonePreference.getPersistedString(null);
		Uri ringtoneUri = TextUtils.isEmpty(ringtone) ? null : Uri.parse(ringtone);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtoneUri);

		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, ringtonePreference.getTitle());
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, ringtonePreference.showSilent);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, showDefault);
		if (showDefault) {
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, ringtoneType);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, uri);
		}

		ActivityResultRegistry registry = activity.getActivityResultRegistry();
		// Registered under a fixed key with RingtonePickerContract. The ringtone preference is the
		// callback and receives the picker's result.
		ActivityResultLauncher<Intent> launcher = registry.register("com.talvenix.ringtone.picker", new RingtonePickerContract(), ringtonePreference);
		launcher.launch(intent, null);
	}

	/**
	 * Returns null when RingtoneManager cannot resolve the stored URI, which leaves the summary
	 * empty.
	 */
	private String getRingtoneName() {
		Uri uri = Preferences.getRingtoneUri();
		String ringtoneName = null;
		Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), uri);
		if (ringtone != null) {
			ringtoneName = ringtone.getTitle(Preferences.context);
		}
		return ringtoneName;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runtime notification permission exists only from API 33, so older versions skip the
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			Context ctx = getContext();
			if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
				getActivity().requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
		}
		PreferenceManager.getDefaultSharedPreferences(Preferences.context).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(Preferences.context).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A null key arrives when the preferences are cleared. It is ignored here.
		if (key == null) {
			return;
		}
		if (key.equals("pref_ringtone") || key.equals("pref_ringtone_default") || key.equals("pref_notify_melody")) {
			findPreference("pref_ringtone_default").setVisible(Preferences.getBoolean("pref_notify_melody", true));
			// Example with both defaults true: the default toggle is visible and the picker is
			// hidden. Turning the default toggle off shows the picker.
			ringtonePreference.setVisible(Preferences.getBoolean("pref_notify_melody", true) && !Preferences.getBoolean("pref_ringtone_default", true));
			ringtonePreference.setSummary(getRingtoneName());
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.settings_notification);

		findPreference("pref_ringtone_default").setVisible(Preferences.getBoolean("pref_notify_melody", true));

		ringtonePreference = findPreference("pref_ringtone");
		ringtonePreference.setVisible(Preferences.getBoolean("pref_notify_melody", true) && !Preferences.getBoolean("pref_ringtone_default", true));
		ringtonePreference.setSummary(getRingtoneName());
		ringtonePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(@NonNull Preference preference) {
				onRingtoneClicked();
				// Returning true marks the click as handled by this picker flow.
				return true;
			}
		});
	}

	/**
	 * Static entry point that forwards to onRingtoneClicked.
	 */
	public static void handleRingtoneClick(SettingsNotificationFragment fragment) {
		fragment.onRingtoneClicked();
	}
}
