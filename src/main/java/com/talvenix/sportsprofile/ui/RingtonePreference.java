/*
 * Reads the picker options from XML once, at construction, and persists a picked ringtone URI as a
 * string, unless the change listener refuses it.
 */
package com.talvenix.sportsprofile.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.activity.result.ActivityResultCallback;
import androidx.preference.Preference;

/**
 * A ringtone kept as its URI string. The settings screen opens the system ringtone picker with
 * ringtoneType, showDefault and showSilent (android:ringtoneType, android:showDefault and
 * android:showSilent in XML); the picked URI comes back to onActivityResult.
 */
public class RingtonePreference extends Preference implements ActivityResultCallback<Uri> {
	/**
	 * This order sets indexes 0 to 2 read in the constructor; reordering one without the other
	 * mixes up the options.
	 */
	private static final int[] ATTRS = {android.R.attr.ringtoneType, android.R.attr.showDefault, android.R.attr.showSilent};

	public int ringtoneType;
	public boolean showDefault;
	public boolean showSilent;

	public RingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		// Absent attributes give the ringtone type, with both the default and the silent entries
		// shown.
		ringtoneType = a.getInt(0, RingtoneManager.TYPE_RINGTONE);
		showDefault = a.getBoolean(1, true);
		showSilent = a.getBoolean(2, true);
		a.recycle();
	}

	@Override
	public String getPersistedString(String defaultReturnValue) {
		// Only widens the inherited protected method to public, so that the settings screen can
		// read the stored URI.
		return super.getPersistedString(defaultReturnValue);
	}

	/**
	 * A null URI (the picker was cancelled) changes nothing.
	 */
	@Override
	public void onActivityResult(Uri uri) {
		if (uri == null)
			return;
		String value = uri.toString();
		// A listener that returns false vetoes the change, and nothing is stored.
		if (callChangeListener(value))
			persistString(value);
	}
}
