/*
 * Turns the default preferences into a JSON object whose string values carry a one-letter type
 * prefix, and writes such objects back. UserSync can then merge them with a cloud record and
 * restore each value with its original type. toJson and apply are inverses for the supported
 * types, and getSynced and setSynced hold the merge base. UserSync holds the SettingsSync class
 * lock around toJson and apply.
 */
package com.talvenix.sportsprofile.utils;

import android.content.SharedPreferences;

import com.talvenix.sportsprofile.Settings2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local side of the settings sync: the default preferences as flat JSON, each value written
 * as "TYPE:TEXT" (i int, l long, f float, b boolean, s string, S string set as a JSON array), so
 * that they come back with their types. The data as of the last sync is kept in the NO_SYNC
 * preferences ("settings_synced"). The account's own state (LOCAL_KEYS) stays on this device.
 */
public class SettingsSync {
	/**
	 * toJson skips these keys, so they never appear in the data uploaded from this device.
	 */
	private static final Set<String> LOCAL_KEYS = new HashSet<>(java.util.Arrays.asList("pref_test_user", "pref_sync_cloud", "last_sync_time"));

	/**
	 * Announces a change of the synced settings: the sync runs, and the merge keeps the values
	 * changed here.
	 */
	public static void notifyChanged() {
		// Merge and upload go through SyncUtils.sync, which does nothing when pref_sync_cloud is
		// false.
		SyncUtils.sync();
	}

	/**
	 * Values of any other type are dropped. Example: an int 5 under "laps" becomes "laps":"i:5",
	 * and a set {b,a} becomes "S:[\"a\",\"b\"]". The TreeSet sorts the members, so one set always
	 * gives one text and SyncUtils sees no change.
	 */
	static JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, ?> entry : Settings2.getPrefs().getAll().entrySet()) {
			Object value = entry.getValue();
			if (LOCAL_KEYS.contains(entry.getKey()))
				continue;
			if (value instanceof Integer)
				json.put(entry.getKey(), "i:" + value);
			else if (value instanceof Long)
				json.put(entry.getKey(), "l:" + value);
			else if (value instanceof Float)
				json.put(entry.getKey(), "f:" + value);
			else if (value instanceof Boolean)
				json.put(entry.getKey(), "b:" + value);
			else if (value instanceof String)
				json.put(entry.getKey(), "s:" + value);
			else if (value instanceof Set)
				json.put(entry.getKey(), "S:" + new JSONArray(new TreeSet<>((Set<?>) value)));
		}
		return json;
	}

	/** Writes values in the form of toJson into the default preferences. */
	static void apply(JSONObject values) throws JSONException {
		SharedPreferences.Editor editor = Settings2.getPrefs().edit();
		for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
			String key = keys.next();
			String value = values.optString(key);
			// Values without a one-letter prefix and a colon are skipped instead of failing.
			if (value.length() < 2 || value.charAt(1) != ':')
				continue;
			// Example: "f:1.5" gives type 'f' and text "1.5", which becomes putFloat(key, 1.5f). A
			// malformed number throws NumberFormatException out of apply before editor.apply runs,
			// so none of this batch is written.
			String text = value.substring(2);
			// An unknown type letter matches no case, and that key is left alone.
			switch (value.charAt(0)) {
				case 'i':
					editor.putInt(key, Integer.parseInt(text));
					break;
				case 'l':
					editor.putLong(key, Long.parseLong(text));
					break;
				case 'f':
					editor.putFloat(key, Float.parseFloat(text));
					break;
				case 'b':
					editor.putBoolean(key, Boolean.parseBoolean(text));
					break;
				case 's':
					editor.putString(key, text);
					break;
				case 'S': {
					// The array text is parsed back into a HashSet, so the sorted order from
					// toJson is not kept locally.
					JSONArray array = new JSONArray(text);
					Set<String> set = new HashSet<>();
					for (int i = 0; i < array.length(); i++)
						set.add(array.getString(i));
					editor.putStringSet(key, set);
					break;
				}
			}
		}
		// One apply commits all keys together and writes to disk asynchronously.
		editor.apply();
	}

	/**
	 * Returns the merge base. Missing or unreadable stored text gives an empty object, which makes
	 * every key present locally count as changed here.
	 */
	static JSONObject getSynced() {
		try {
			return new JSONObject(Settings2.getLocalPrefs().getString("settings_synced", "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	/**
	 * UserSync calls this only once the merged data is in the cloud, or already was, so the base
	 * never runs ahead of the cloud.
	 */
	static void setSynced(JSONObject data) {
		Settings2.getLocalPrefs().edit().putString("settings_synced", data.toString()).apply();
	}
}
