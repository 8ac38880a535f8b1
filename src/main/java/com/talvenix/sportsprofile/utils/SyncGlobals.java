/*
 * Stores values common to the user's apps as one JSON text in the local preferences, and merges it
 * with a single AppGlobals cloud record per user. The getters and putGlobal each read or rewrite
 * the whole text under the class lock. mergeGlobals queries the record in the background, takes
 * the same lock for the three-way SyncUtils.merge and the local write, then saves the merged data.
 * It records the merged data as the new base once the cloud holds it.
 */
package com.talvenix.sportsprofile.utils;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.talvenix.sportsprofile.Settings2;
import com.talvenix.sportsprofile.models.AppGlobals;

import java.util.Iterator;
import java.util.List;

import bolts.Continuation;
import bolts.Task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Values shared by all of the user's apps (height, weight and their units), kept as JSON in the
 * NO_SYNC preferences ("globals") and merged with the user's one "Globals" cloud record. The data
 * as of the last merge is kept as "globals_synced".
 */
public class SyncGlobals {
	/**
	 * Missing or unreadable text gives an empty object, so damaged data reads as no globals.
	 */
	private static JSONObject read(String key) {
		try {
			return new JSONObject(Settings2.getLocalPrefs().getString(key, "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static void write(String key, JSONObject value) {
		Settings2.getLocalPrefs().edit().putString(key, value.toString()).apply();
	}

	public static synchronized boolean hasGlobal(String key) {
		return read("globals").has(key);
	}

	/**
	 * Reads, changes and rewrites the whole object under the class lock, so concurrent puts and
	 * the merge cannot lose each other's keys. A null value removes the key, as JSONObject.put
	 * does.
	 */
	public static synchronized void putGlobal(String key, Object value) {
		JSONObject globals = read("globals");
		try {
			globals.put(key, value);
		} catch (JSONException e) {
			// A value JSON cannot hold, such as a NaN or infinite number, comes out as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
		write("globals", globals);
	}

	/** 0 when the value is missing. */
	public static synchronized double getGlobalDouble(String key) {
		// optDouble also parses a stored numeric string, e.g. "72.5" gives 72.5; a non-numeric
		// value gives 0, like a missing one.
		return read("globals").optDouble(key, 0);
	}

	/** null when the value is missing. */
	public static synchronized String getGlobalString(String key) {
		JSONObject globals = read("globals");
		// has() keeps a stored value apart from a missing one: 180 comes back as "180", a missing
		// key as null.
		return globals.has(key) ? globals.optString(key) : null;
	}

	/**
	 * Values changed here since the last merge win; other values take the cloud's. The cloud
	 * record is written (or made) without waiting for the result.
	 *
	 * @return whether local values changed
	 */
	public static Task<Boolean> mergeGlobals() {
		ParseQuery<AppGlobals> query = ParseQuery.getQuery(AppGlobals.class);
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		return query.findInBackground().onSuccess(new Continuation<List<AppGlobals>, Boolean>() {
			@Override
			public Boolean then(Task<List<AppGlobals>> task) throws Exception {
				List<AppGlobals> list = task.getResult();
				// Only the first record found for the user is used; with none, a new record is
				// made.
				AppGlobals cloud = list.isEmpty() ? ParseObject.create(AppGlobals.class) : list.get(0);
				// A record without data merges against an empty object: merged is then just the
				// local globals, and nothing changes locally.
				JSONObject cloudData = cloud.getData() != null ? cloud.getData() : new JSONObject();
				JSONObject toLocal = new JSONObject();
				final JSONObject merged;
				// The lock spans reading globals, the merge and the write, so a putGlobal made
				// meanwhile is not overwritten by an older copy.
				synchronized (SyncGlobals.class) {
					JSONObject globals = read("globals");
					// Example: base {h:180}, local {h:182}, cloud {h:175, w:80}. h was changed
					// here, so 182 stays. w is missing both locally and in base, so merged gets
					// w:80 and toLocal gets {w:80}.
					merged = SyncUtils.merge(read("globals_synced"), globals, cloudData, toLocal);
					// Only keys in toLocal are copied in; keys that exist only locally stay as
					// they are.
					for (Iterator<String> keys = toLocal.keys(); keys.hasNext(); ) {
						String key = keys.next();
						globals.put(key, toLocal.get(key));
					}
					write("globals", globals);
				}
				// A new record is always saved, so the user gets one; an existing record is saved
				// only when the merge changed its data.
				if (list.isEmpty() || !SyncUtils.sameData(merged, cloudData)) {
					if (list.isEmpty())
						cloud.setUser(ParseUser.getCurrentUser());
					cloud.setData(merged);
					// The base advances only when the save succeeds. After a failed save, the next
					// merge still sees the local edits as changed here and uploads them again.
					cloud.saveInBackground().onSuccess(new Continuation<Void, Void>() {
						@Override
						public Void then(Task<Void> task) {
							write("globals_synced", merged);
							return null;
						}
					});
				} else {
					write("globals_synced", merged);
				}
				// True when the cloud changed any local global; this is known before the save
				// finishes.
				return toLocal.length() > 0;
			}
		});
	}
}
