/*
 * Syncs the current user's local workouts and training statistics both ways with Parse, scoped to
 * this app's key. sync runs a Bolts chain in this order: refresh the user and fill lowercase name
 * fields, merge users, merge globals, merge workouts, merge statistics, and finally store the sync
 * time and announce any change. Each onSuccessTask step runs only if the one before it succeeded,
 * so a failure skips the remaining merges and the timestamp. Each merge fetches cloud records,
 * diffs them against local data with local as the left side, saves left-side changes locally and
 * uploads right-side changes as one background batch.
 */
package com.talvenix.running.utils;

import bolts.Continuation;
import bolts.Task;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.core.Workout;
import com.talvenix.running.data.PlanLoader;
import com.talvenix.running.data.WorkoutUtils;
import com.talvenix.sportsprofile.models.LocationRecord;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.utils.ListDeduplicator;
import com.talvenix.sportsprofile.utils.ListMerger;
import com.talvenix.sportsprofile.utils.SyncGlobals;
import com.talvenix.sportsprofile.utils.UserSync;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class CloudSync {
	/**
	 * Held in memory only and starts at 0, so the first sync after the process starts is always
	 * due.
	 */
	private static long lastSyncTime;

	public static void sync() {
		// This check comes before isSyncDue, so an unlinked call does not use up the 30-second
		// window.
		if (!ParseManager.isGoogleLinked())
			return;

		if (!isSyncDue())
			return;

		updateUserNames().onSuccessTask(new Continuation<Void, Task<Boolean>>() {
			@Override
			public Task<Boolean> then(Task<Void> task) {
				return UserSync.mergeUsers();
			}
		}).onSuccessTask(new Continuation<Boolean, Task<Boolean>>() {
			@Override
			public Task<Boolean> then(Task<Boolean> task) {
				return SyncGlobals.mergeGlobals();
			}
		}).onSuccessTask(new Continuation<Boolean, Task<Void>>() {
			@Override
			public Task<Void> then(Task<Boolean> task) {
				// The Void result of mergeWorkouts carries nothing forward; workout changes are
				// announced inside mergeWorkouts itself.
				return mergeWorkouts();
			}
		}).onSuccessTask(new Continuation<Void, Task<Boolean>>() {
			@Override
			public Task<Boolean> then(Task<Void> task) {
				return mergeStatistics();
			}
		}).onSuccess(new Continuation<Boolean, Void>() {
			@Override
			public Void then(Task<Boolean> task) {
				// the cloud screen shows the time of the last sync that has run
				unnamed.Preferences.getPrefs().edit().putLong("last_sync_time", System.currentTimeMillis()).apply();
				// The result is mergeStatistics' haveChanges, so "statistics.updated" goes out
				// only when local statistics were changed.
				if (task.getResult()) {
					Program.dispatchLocalBroadcast(new Intent("statistics.updated"));
				}
				return null;
			}
		});
	}

	public static Task<Void> mergeWorkouts() {
		Log.d("# Parse merge", "mergeWorkouts");
		ParseQuery<com.talvenix.sportsprofile.models.Workout> query = ParseQuery.getQuery(com.talvenix.sportsprofile.models.Workout.class);
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		query.whereEqualTo("app", ParseManager.getAppKey());
		// At most 1000 workout records are fetched in one query.
		query.setLimit(1000);
		return query.findInBackground().onSuccessTask(new Continuation<List<com.talvenix.sportsprofile.models.Workout>, Task<Boolean>>() {
			@Override
			public Task<Boolean> then(Task<List<com.talvenix.sportsprofile.models.Workout>> task) throws Exception {
				try {
					List<com.talvenix.sportsprofile.models.Workout> list = task.getResult();

					List<Workout> cloudWorkouts = new ArrayList<>();
					for (com.talvenix.sportsprofile.models.Workout item : list) {
						cloudWorkouts.add(Workout.fromJson(item.getData()));
					}
					// Cloud workouts are put into Workout's natural order before the diff.
					Collections.sort(cloudWorkouts);

					List<Workout> localWorkouts = AppSettings.getWorkouts(true);

					List<ListMerger.Change<Workout>> changes = PlanLoader.diffPlanWorkouts(localWorkouts, cloudWorkouts);
					boolean haveChanges = false;
					List<com.talvenix.sportsprofile.models.Workout> saved = new ArrayList<>();
					// Left is the local list and right is the cloud list, matching the argument
					// order of diffPlanWorkouts. AppendLeft and UpdateInLeft write locally and set
					// haveChanges; the two Right cases only queue cloud objects.
					for (ListMerger.Change<Workout> change : changes) {
						switch (change.changeType) {
							case AppendLeft:
							case UpdateInLeft:
								AppSettings.saveWorkout(change.value);
								haveChanges = true;
								break;
							case AppendRight:
								saved.add(createWorkoutObject(change.value.getId(), change.value.toJson()));
								break;
							case UpdateInRight:
								// Reuses the fetched ParseObject with the same id, so saving it
								// updates that cloud record and does not create a new one.
								com.talvenix.sportsprofile.models.Workout workout = com.talvenix.sportsprofile.models.Workout.findById(list, change.value.getId());
								workout.setData(change.value.toJson());
								saved.add(workout);
								break;
						}
					}

					if (!saved.isEmpty()) {
						// The upload is started but not awaited, so the returned task completes
						// before the save finishes.
						ParseObject.saveAllInBackground(saved);
					}

					return Task.forResult(haveChanges);
				} catch (Exception ex) {
					ex.printStackTrace();
					// Rethrowing makes the task fail, which stops sync's later onSuccessTask
					// steps, including mergeStatistics.
					throw ex;
				}
			}
		}).onSuccess(new Continuation<Boolean, Void>() {
			@Override
			public Void then(Task<Boolean> task) {
				Log.d("# Parse merge", "mergeWorkouts finished");
				// "workouts.updated" is sent only when something was written locally; cloud-only
				// changes send no broadcast.
				if (task.getResult()) {
					Program.dispatchLocalBroadcast(new Intent("workouts.updated"));
				}
				return null;
			}
		});
	}

	/**
	 * Builds a new cloud record for a local entry, including its location field alongside the JSON
	 * data.
	 */
	private static LocationRecord createStatisticObject(TrainingLog item) {
		LocationRecord obj = ParseObject.create(LocationRecord.class);
		obj.setUser(ParseUser.getCurrentUser());
		obj.setApp(ParseManager.getAppKey());
		obj.setData(item.toJson());
		obj.setLocation(item.location);
		return obj;
	}

	/**
	 * Finds the cloud record by the "date" in its stored JSON; optLong yields 0 when the key is
	 * missing. The first record with a matching date is changed and saved right away. Null is
	 * returned when none matches, and the caller then skips the change.
	 */
	private static LocationRecord updateStatistic(List<LocationRecord> list, TrainingLog item) {
		long date = item.date;
		for (LocationRecord obj : list) {
			long recordDate = obj.getData().optLong("date");
			if (date == recordDate) {
				obj.setData(item.toJson());
				obj.saveInBackground();
				return obj;
			}
		}
		return null;
	}

	private static com.talvenix.sportsprofile.models.Workout createWorkoutObject(String id, JSONObject json) {
		com.talvenix.sportsprofile.models.Workout obj = ParseObject.create(com.talvenix.sportsprofile.models.Workout.class);
		obj.setUser(ParseUser.getCurrentUser());
		obj.setApp(ParseManager.getAppKey());
		obj.setId(id);
		obj.setData(json);
		return obj;
	}

	public static Task<Boolean> mergeStatistics() {
		Log.d("# Parse merge", "mergeStatistics");
		ParseQuery<LocationRecord> query = ParseQuery.getQuery(LocationRecord.class);
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		query.whereEqualTo("app", ParseManager.getAppKey());
		// At most 10000 statistic records are fetched in one query.
		query.setLimit(10000);

		return query.findInBackground().onSuccess(new Continuation<List<LocationRecord>, Boolean>() {
			@Override
			public Boolean then(Task<List<LocationRecord>> task) {
				List<LocationRecord> list = task.getResult();

				List<TrainingLog> cloudItems = new ArrayList<>();
				for (LocationRecord item : list) {
					cloudItems.add(TrainingLog.fromJson(item.getData()));
				}
				Collections.sort(cloudItems);
				// Duplicates are removed only from the parsed copies used for the diff; the raw
				// list is kept so updateStatistic can find records to change.
				List<TrainingLog> dedupCloudItems = ListDeduplicator.deduplicate(cloudItems);

				List<TrainingLog> localStatistics = AppSettings.getStatistics(true);

				List<ListMerger.Change<TrainingLog>> changes = WorkoutUtils.diffWorkouts(localStatistics, dedupCloudItems);
				boolean haveChanges = false;
				List<LocationRecord> saved = new ArrayList<>();
				for (ListMerger.Change<TrainingLog> change : changes) {
					switch (change.changeType) {
						// New local entries are added and existing ones updated, which are two
						// separate AppSettings calls, unlike the workout merge.
						case AppendLeft:
							AppSettings.addStatistic(change.value);
							haveChanges = true;
							break;
						case UpdateInLeft:
							AppSettings.updateStatistic(change.value);
							haveChanges = true;
							break;
						case AppendRight:
							saved.add(createStatisticObject(change.value));
							break;
						case UpdateInRight:
							LocationRecord res = updateStatistic(list, change.value);
							if (res != null) {
								saved.add(res);
							}
							break;
					}
				}

				if (!saved.isEmpty()) {
					ParseObject.saveAllInBackground(saved);
				}

				Log.d("# Parse merge", "mergeStatistics finished");

				return haveChanges;
			}
		});
	}

	// Allows at most one sync every 30 seconds.
	private static boolean isSyncDue() {
		long currentTime = System.currentTimeMillis();
		// The gap must be strictly more than 30000 ms. The timestamp moves only when a sync is
		// allowed, so refused calls do not extend the wait. After a sync at 0 s, a call at 20 s is
		// refused and a call at 31 s runs.
		boolean result = (currentTime - lastSyncTime) > 30000;
		if (result) {
			lastSyncTime = currentTime;
		}
		return result;
	}

	/**
	 * Refreshes the current user, then starts loading following and likes. It fills first_name_l
	 * and last_name_l with the trimmed, lowercased name only when they are empty, so "  ABC "
	 * becomes "abc". The user is saved in the background whenever one is signed in, even if
	 * nothing changed.
	 */
	private static Task<Void> updateUserNames() {
		return ParseManager.refreshCurrentUser().onSuccess(new Continuation<ParseUser, Void>() {
			@Override
			public Void then(Task<ParseUser> task) {
				ParseManager.loadFollowing();
				ParseManager.loadLikes();

				ParseUser user = ParseUser.getCurrentUser();
				if (user != null) {
					if (TextUtils.isEmpty(user.getString("first_name_l"))) {
						String name = user.getString("first_name");
						if (!TextUtils.isEmpty(name)) {
							user.put("first_name_l", name.trim().toLowerCase());
						}
					}

					if (TextUtils.isEmpty(user.getString("last_name_l"))) {
						String name = user.getString("last_name");
						if (!TextUtils.isEmpty(name)) {
							user.put("last_name_l", name.trim().toLowerCase());
						}
					}

					user.saveInBackground();
				}

				return null;
			}
		});
	}
}
