/*
 * Helpers around TrainingLog: the longest stretch of non-walking time, a social Post built from a
 * finished log, clock-style duration text, JSON list conversion and list diffing through
 * ListMerger. createPost and toJson catch every exception and return null, while fromJson returns
 * whatever it parsed before a failure.
 */
package com.talvenix.running.data;

import android.content.Context;
import android.text.TextUtils;

import com.talvenix.running.core.AppResources;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.models.Post;
import com.talvenix.sportsprofile.utils.ListMerger;
import com.talvenix.sportsprofile.utils.ThemeColors;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkoutUtils {

	// Longest total time of consecutive non-walking segments
	public static int getLongestRunStreak(TrainingLog workout) {
		// Sprint counts as non-walking: run 60, walk 30, run 120, sprint 30 gives streaks 60 and
		// 150, so 150.
		int result = 0;
		int streak = 0;
		for (TrainingLog.ExerciseRecord record : workout.exercises) {
			if (TextUtils.equals(record.type, "walk")) {
				if (result < streak) result = streak;
				streak = 0;
			} else {
				streak += record.count;
			}
		}

		// Catches a streak that lasts to the end of the list, which no walk closes.
		if (result < streak) result = streak;
		return result;
	}

	public static Post createPost(Context context, TrainingLog workout) {
		try {
			Post post = ParseObject.create(Post.class);
			// The current user is attached only when the account is linked; otherwise the post
			// carries no user.
			if (ParseManager.isGoogleLinked())
				post.setUser(ParseUser.getCurrentUser());
			post.setDate(workout.date);
			post.setApp("run");
			JSONObject data = new JSONObject();

			data.put("title", context.getString(AppResources.StringResources.running));
			data.put("photo", "http://media.example/post-images/Blue.png");
			data.put("cover", ThemeColors.getPrimaryColor());

			// Run and sprint counts are summed as seconds and truncated to minutes: 1500 plus 150
			// gives 27.
			int count = (workout.countByType("run") + workout.countByType("sprint")) / 60;
			data.put("desc", context.getString(AppResources.StringResources.running_for) + " " + context.getResources().getQuantityString(AppResources.PluralResources.minutes, count, count));
			String str = workout.formatSummary(context);
			// The second description line is added only when the summary text is non-empty.
			if (!TextUtils.isEmpty(str))
				data.put("desc2", str);
			// Calories and duration are written only when set, leaving them out for zero values.
			if (workout.calories > 0)
				data.put("calories", workout.calories);
			if (workout.duration != 0)
				data.put("duration", workout.duration);

			post.setData(data);
			return post;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String formatDuration(long durationInSeconds) {
		int mins = (int) (durationInSeconds / 60);
		int secs = (int) (durationInSeconds % 60);

		// Below one hour the text is minutes and seconds: 3599 gives 59:59.
		if (mins < 60)
			return String.format("%02d:%02d", mins, secs);

		// From one hour on, hours are split off: 3725 gives 01:02:05.
		int hours = mins / 60;
		mins = mins % 60;

		return String.format("%02d:%02d:%02d", hours, mins, secs);
	}

	public static String toJson(List<TrainingLog> list) {
		try {
			JSONArray result = new JSONArray();
			// A failure on any item makes the whole result null instead of a partial array.
			for (TrainingLog item : list)
				result.put(item.toJson());
			return result.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static List<TrainingLog> fromJson(String json) {
		List<TrainingLog> list = new ArrayList<>();
		try {
			// Null or empty input yields an empty list.
			if (TextUtils.isEmpty(json)) return list;
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				// getJSONObject throws on a non-object entry, which ends parsing and keeps only
				// the earlier logs.
				TrainingLog log = TrainingLog.fromJson(jsonArray.getJSONObject(i));
				list.add(log);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public static List<ListMerger.Change<TrainingLog>> diffWorkouts(List<TrainingLog> old, List<TrainingLog> updated) {
		return ListMerger.merge(old, updated, new ListMerger.ChangeResolver<TrainingLog>() {
			@Override
			public int resolve(TrainingLog a, TrainingLog b) {
				// Only the removed flag is compared: -1 when only a is removed, 1 when only b is,
				// otherwise 0.
				if (a.removed != b.removed)
					return a.removed ? -1 : 1;
				return 0;
			}
		});
	}
}
