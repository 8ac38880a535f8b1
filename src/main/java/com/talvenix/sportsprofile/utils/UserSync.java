/*
 * Keeps the current user's settings for this app in step with one UserPrefs cloud record, selected
 * by user and app key. mergeUsers runs the same three-way merge as SyncGlobals. SettingsSync
 * provides the local JSON, the base and the write-back, and the base advances only once the cloud
 * holds the merged data.
 */
package com.talvenix.sportsprofile.utils;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.models.UserPrefs;

import java.util.List;

import bolts.Continuation;
import bolts.Task;

import org.json.JSONObject;

/**
 * Merges this app's settings of the current user (the default preferences, see SettingsSync) with
 * the user's "Prefs" cloud record of this app.
 */
public class UserSync {
	/**
	 * Settings changed here since the last merge win; other settings take the cloud's. The cloud
	 * record is written (or made) without waiting for the result.
	 *
	 * @return whether local settings changed
	 */
	public static Task<Boolean> mergeUsers() {
		ParseQuery<UserPrefs> query = ParseQuery.getQuery(UserPrefs.class);
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		// The app key filter gives each app of one user its own settings record.
		query.whereEqualTo("app", ParseManager.getAppKey());
		return query.findInBackground().onSuccess(new Continuation<List<UserPrefs>, Boolean>() {
			@Override
			public Boolean then(Task<List<UserPrefs>> task) throws Exception {
				List<UserPrefs> list = task.getResult();
				UserPrefs cloud = list.isEmpty() ? ParseObject.create(UserPrefs.class) : list.get(0);
				JSONObject cloudData = cloud.getData() != null ? cloud.getData() : new JSONObject();
				JSONObject toLocal = new JSONObject();
				final JSONObject merged;
				// Locks the SettingsSync class, so reading the preferences, merging and writing
				// back form one step for code that takes the same lock.
				synchronized (SettingsSync.class) {
					// Example: base "b:true", local "b:false", cloud "b:true" keeps false, because
					// the change was made here.
					merged = SyncUtils.merge(SettingsSync.getSynced(), SettingsSync.toJson(), cloudData, toLocal);
					// Only cloud values that differ locally are written. A malformed number from
					// the cloud throws out of then and fails the task.
					SettingsSync.apply(toLocal);
				}
				if (list.isEmpty() || !SyncUtils.sameData(merged, cloudData)) {
					if (list.isEmpty()) {
						cloud.setUser(ParseUser.getCurrentUser());
						cloud.setApp(ParseManager.getAppKey());
					}
					cloud.setData(merged);
					// The base advances only after a successful save, so edits from a failed save
					// are uploaded again next time.
					cloud.saveInBackground().onSuccess(new Continuation<Void, Void>() {
						@Override
						public Void then(Task<Void> task) {
							SettingsSync.setSynced(merged);
							return null;
						}
					});
				} else {
					SettingsSync.setSynced(merged);
				}
				// True when cloud values were written into the preferences; this is known before
				// the save completes.
				return toLocal.length() > 0;
			}
		});
	}
}
