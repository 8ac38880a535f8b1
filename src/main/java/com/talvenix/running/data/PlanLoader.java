/*
 * Loads the workout plan XML once into a static cached list of Workout, then serves workouts
 * filtered by a level's week range. getWorkout and getWorkoutsForLevel both read through
 * getWorkouts, which parses lazily on first call. The week range comes from the DataRecord filled
 * by LevelsLoader, whose duration and distance hold the first and last week. describeSegment and
 * getActivityName turn the run, walk and sprint type strings into localized text. diffPlanWorkouts
 * hands two plan lists to ListMerger with a resolver that ranks removal state, then change
 * counters.
 */
package com.talvenix.running.data;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.talvenix.running.core.AppResources;
import com.talvenix.running.core.DataRecord;
import com.talvenix.running.core.Workout;
import com.talvenix.running.tracking.XmlAttributes;
import com.talvenix.sportsprofile.utils.ListMerger;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PlanLoader {
	private static List<Workout> workouts;

	public static Workout getWorkout(Context context, DataRecord level, int index) {
		List<Workout> result = getWorkoutsForLevel(context, level);
		// An index past the end falls back to the last workout of the level: with 5 workouts,
		// index 7 returns index 4.
		if (index >= result.size())
			return result.get(result.size() - 1);
		return result.get(index);
	}

	public static String describeSegment(Context context, Workout.ExerciseItem item) {
		StringBuilder result = new StringBuilder();

		if ("run".equals(item.type)) {
			// The prefix depends on the segment type, which is the XML tag name stored by
			// loadWorkouts.
			result.append(context.getString(AppResources.StringResources.running_for));
		} else if ("walk".equals(item.type)) {
			result.append(context.getString(AppResources.StringResources.walking_for));
		} else if ("sprint".equals(item.type)) {
			result.append(context.getString(AppResources.StringResources.sprint_for));
		} else {
			result.append((String) null);
		}

		result.append(". ");
		// item.time serves both as the plural quantity and as the format argument, so a time of 5
		// selects the plural form for 5 and inserts 5.
		result.append(context.getResources().getQuantityString(AppResources.PluralResources.minutes, item.time, item.time));
		return result.toString();
	}

	public static String getActivityName(Context context, String type) {
		if ("run".equals(type))
			return context.getString(AppResources.StringResources.running);
		else if ("walk".equals(type))
			return context.getString(AppResources.StringResources.walking);
		else if ("sprint".equals(type))
			return context.getString(AppResources.StringResources.sprint);
		// Unknown types yield null rather than a label.
		return null;
	}

	private static List<Workout> getWorkouts(Context context) {
		if (workouts == null)
			loadWorkouts(context);
		return workouts;
	}

	public static List<Workout> getWorkoutsForLevel(Context context, DataRecord level) {
		List<Workout> all = getWorkouts(context);
		List<Workout> result = new ArrayList<>();

		for (Workout item : all) {
			// Both bounds are inclusive: a level spanning weeks 3 to 5 keeps weeks 3, 4 and 5 in
			// plan order.
			if (item.week < level.duration || item.week > level.distance) continue;
			result.add(item);
		}

		return result;
	}

	public static List<ListMerger.Change<Workout>> diffPlanWorkouts(List<Workout> old, List<Workout> updated) {

		return ListMerger.merge(old, updated, new ListMerger.ChangeResolver<Workout>() {
			@Override
			public int resolve(Workout a, Workout b) {
				// A differing removal flag decides first: -1 when only a is removed, 1 when only b
				// is.
				if (a.isRemoved() != b.isRemoved())
					return a.isRemoved() ? -1 : 1;
				// With equal removal flags, the higher changeCounter ranks first; equal counters
				// give 0.
				if (a.changeCounter > b.changeCounter) return -1;
				if (a.changeCounter < b.changeCounter) return 1;
				return 0;
			}
		});
	}

	private static void loadWorkouts(Context context) {
		try (XmlResourceParser parser = context.getResources().getXml(AppResources.ResourceIds.plan)) {

			workouts = new ArrayList<>();
			Workout workout = null;

			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				String name = parser.getName();
				switch (eventType) {
					case XmlPullParser.START_TAG:
						// A workout tag starts a new Workout with week and day; segment tags that
						// follow attach to it until the closing tag.
						if ("workout".equals(name)) {
							workout = new Workout();
							workout.week = XmlAttributes.getIntAttribute(parser, "week", 0);
							workout.day = XmlAttributes.getIntAttribute(parser, "day", 0);
						} else if ("walk".equals(name)) {
							// Each of the three segment tags stores its tag name as the type and
							// its time attribute, defaulting to 0.
							workout.addExercise(new Workout.ExerciseItem(name, XmlAttributes.getIntAttribute(parser, "time", 0)));
						} else if ("run".equals(name)) {
							workout.addExercise(new Workout.ExerciseItem(name, XmlAttributes.getIntAttribute(parser, "time", 0)));
						} else if ("sprint".equals(name)) {
							workout.addExercise(new Workout.ExerciseItem(name, XmlAttributes.getIntAttribute(parser, "time", 0)));
						}
						break;
					case XmlPullParser.END_TAG:
						if ("workout".equals(name)) {
							// The workout joins the cache only at its closing tag, in document
							// order.
							workouts.add(workout);
							workout = null;
						}
						break;
				}
			}
		} catch (Exception e) {
			// On any failure the partly filled list is dropped and the cache reset, so the next
			// call parses again.
			workouts = null;
			e.printStackTrace();
		}
	}
}
