/*
 * Gates the cloud sync on the pref_sync_cloud setting, and provides the key-by-key three-way merge
 * and the data comparison that SyncGlobals and UserSync both use. Values are compared by their
 * JSON text, so numbers read back as different Java types still match.
 */
package com.talvenix.sportsprofile.utils;

import com.talvenix.running.utils.CloudSync;
import com.talvenix.sportsprofile.Settings2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the cloud sync, and holds the three-way merge of key/value data that the settings and
 * globals syncs share.
 */
public class SyncUtils {
	/**
	 * Merges the local data with the cloud unless "pref_sync_cloud" is off (unset counts as on).
	 * CloudSync itself skips the run when nobody is signed in or a run started in the last 30 s.
	 */
	public static void sync() {
		if (!Settings2.getPrefs().getBoolean("pref_sync_cloud", true))
			return;
		CloudSync.sync();
	}

	/**
	 * base is the data as of the last sync. A key whose local value differs from base was changed
	 * here and keeps its local value; every other key of cloud takes the cloud value, and the keys
	 * whose local value must change for it are put into toLocal.
	 *
	 * @return the merged data, which the cloud should hold afterwards
	 */
	static JSONObject merge(JSONObject base, JSONObject local, JSONObject cloud, JSONObject toLocal) throws JSONException {
		// merged starts as a copy of local made through its JSON text, so later puts leave local
		// untouched, and keys found only locally survive the merge.
		JSONObject merged = new JSONObject(local.toString());
		for (Iterator<String> keys = cloud.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// A key whose local value differs from base was edited here since the last sync and
			// keeps its local value. A key missing both locally and in base counts as unedited.
			if (!same(local.opt(key), base.opt(key)))
				continue;
			Object value = cloud.get(key);
			merged.put(key, value);
			// toLocal gets only real changes: local 80 and cloud 80.0 compare as the same and are
			// not sent back.
			if (!same(local.opt(key), value))
				toLocal.put(key, value);
		}
		return merged;
	}

	/** Whether both objects hold the same keys with the same values. */
	static boolean sameData(JSONObject a, JSONObject b) {
		// The union of both key sets is checked, and a key missing on one side compares as null,
		// so {a:null} and {} count as the same.
		Set<String> keys = new HashSet<>();
		for (Iterator<String> it = a.keys(); it.hasNext(); )
			keys.add(it.next());
		for (Iterator<String> it = b.keys(); it.hasNext(); )
			keys.add(it.next());
		for (String key : keys)
			if (!same(a.opt(key), b.opt(key)))
				return false;
		return true;
	}

	/** Values compare by their JSON text, so 1.8f and 1.8, or 80.0 and 80, are the same. */
	private static boolean same(Object a, Object b) {
		return text(a).equals(text(b));
	}

	private static String text(Object value) {
		// Missing values and JSON null both read as "null".
		if (value == null || value == JSONObject.NULL)
			return "null";
		if (value instanceof Number) {
			try {
				// numberToString drops a whole double's ".0", so 80.0 gives "80". A NaN or
				// infinite value makes it throw, and toString is used instead.
				return JSONObject.numberToString((Number) value);
			} catch (JSONException e) {
				return value.toString();
			}
		}
		return value.toString();
	}
}
