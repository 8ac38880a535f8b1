/*
 * Reads and writes the running app's settings through the inherited Settings2 storage calls,
 * mostly as single keys with fixed defaults. The training log and the custom workouts are each
 * stored as one JSON string. Every change to them reads the whole list, including entries flagged
 * as removed, edits it in memory, sorts it and writes it back whole. Removal only sets the flag,
 * and the plain readers filter flagged entries out. The workout service's snapshot is the one
 * value kept in the local preferences instead, and several methods are aliases that return the
 * same stored value under other names.
 */
package com.talvenix.running.core;

import android.text.TextUtils;

import com.talvenix.running.data.WorkoutUtils;
import com.talvenix.sportsprofile.Settings2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * The running app's preferences: level progress, the training log ("pref_statistics"), the custom
 * workouts ("pref_workouts"), the workout service's saved state and the workout options. Lists
 * are kept with their removed entries, so a deletion reaches the cloud on the next sync.
 */
public class WorkoutPrefs extends Settings2 {

    /**
     * A missing key gives null, which getWorkouts treats as an empty list.
     */
    protected static String getString(String name) {
        return getString(name, null);
    }

    // Index of the level's next plan workout, which is also the number of its workouts done
    public static int getCurrentDay(int level) {
        // The key is per level, so level 3 uses "level_day_3"; a level that was never started
        // reads 0.
        return getInt("level_day_" + level, 0);
    }

    public static void setCurrentDay(int level, int day) {
        putInt("level_day_" + level, day);
    }

    /**
     * Progress, the completed count and the selected workout are all this one stored index.
     */
    public static int getProgress(int level) {
        return getCurrentDay(level);
    }

    public static int getCompletedWorkouts(int level) {
        return getCurrentDay(level);
    }

    public static int getSelectedWorkout(int level) {
        return getCurrentDay(level);
    }

    public static void setSelectedWorkout(int level, int day) {
        setCurrentDay(level, day);
    }

    // Training log, oldest first
    public static List<TrainingLog> getStatistics(boolean withRemoved) {
        // The list is rebuilt from the stored JSON on each call; changes made to it are not stored
        // until saveStatistics writes a list back.
        List<TrainingLog> list = WorkoutUtils.fromJson(getString("pref_statistics"));
        Collections.sort(list);
        if (!withRemoved) {
            for (Iterator<TrainingLog> it = list.iterator(); it.hasNext(); ) {
                if (it.next().removed)
                    it.remove();
            }
        }
        return list;
    }

    public static List<TrainingLog> loadStatistics(boolean withRemoved) {
        return getStatistics(withRemoved);
    }

    public static List<TrainingLog> getTrainingLogs(boolean withRemoved) {
        return getStatistics(withRemoved);
    }

    private static void saveStatistics(List<TrainingLog> list) {
        Collections.sort(list);
        putString("pref_statistics", WorkoutUtils.toJson(list));
    }

    /**
     * @return the number of logged workouts, the new one included
     */
    public static int addStatistic(TrainingLog log) {
        // Removed entries are read as well, so writing the list back keeps their flags for the
        // next sync.
        List<TrainingLog> list = getStatistics(true);
        // There is no check for an entry with the same date, so a second entry for that date is
        // simply added.
        list.add(log);
        saveStatistics(list);
        // The count skips removed entries: 4 stored entries with 1 removed, plus the new one,
        // gives 4.
        int count = 0;
        for (TrainingLog item : list) {
            if (!item.removed)
                count++;
        }
        return count;
    }

    // Replaces the entry of the same date
    public static void updateStatistic(TrainingLog log) {
        List<TrainingLog> list = getStatistics(true);
        // Every entry with a matching date is replaced, a removed one included, and the
        // replacement's own removed flag is what gets stored; when no date matches, nothing is
        // added.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).date == log.date)
                list.set(i, log);
        }
        saveStatistics(list);
    }

    // The entries of the same dates are kept as removed
    public static void deleteStatistics(List<TrainingLog> days) {
        List<TrainingLog> list = getStatistics(true);
        // Each stored entry is checked against every given day; days that have no stored entry are
        // ignored.
        for (TrainingLog item : list) {
            for (TrainingLog day : days) {
                if (item.date == day.date)
                    item.removed = true;
            }
        }
        saveStatistics(list);
    }

    // Custom workouts, ordered by id
    public static List<Workout> getWorkouts(boolean withRemoved) {
        List<Workout> list = new ArrayList<>();
        // Any parse failure is printed and ends the loop, so the workouts read before the bad
        // entry are still returned.
        try {
            String json = getString("pref_workouts");
            if (!TextUtils.isEmpty(json)) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    Workout workout = Workout.fromJson(array.getJSONObject(i));
                    if (withRemoved || !workout.isRemoved())
                        list.add(workout);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Collections.sort(list);
        return list;
    }

    // null when no workout has this id
    public static Workout findWorkout(String id) {
        // Removed workouts are skipped, so their ids are not found here.
        for (Workout workout : getWorkouts(false)) {
            if (TextUtils.equals(id, workout.getId()))
                return workout;
        }
        return null;
    }

    public static Workout getWorkout(String id) {
        return findWorkout(id);
    }

    public static void saveWorkout(Workout workout) {
        // A workout being created has no id until the editor saves it.
        if (TextUtils.isEmpty(workout.getId()))
            return;
        // Read with removed entries, so the stored deletion flags survive the rewrite.
        List<Workout> list = getWorkouts(true);
        // Every stored entry with this id is dropped before the new version is appended, so saving
        // both inserts and replaces.
        for (Iterator<Workout> it = list.iterator(); it.hasNext(); ) {
            if (TextUtils.equals(workout.getId(), it.next().getId()))
                it.remove();
        }
        list.add(workout);
        // Sorted again because the appended workout sits at the end of the list.
        Collections.sort(list);
        JSONArray array = new JSONArray();
        for (Workout item : list)
            array.put(item.toJson());
        putString("pref_workouts", array.toString());
    }

    public static void markWorkoutDeleted(String id) {
        // A workout that is already flagged as removed is not found, so a second call does
        // nothing.
        Workout workout = findWorkout(id);
        if (workout == null)
            return;
        workout.setRemoved(true);
        saveWorkout(workout);
    }

    // The running workout's snapshot stays on this device.
    public static String getWorkoutState() {
        return getLocalPrefs().getString("workout_state", null);
    }

    public static void setWorkoutState(String value) {
        getLocalPrefs().edit().putString("workout_state", value).apply();
    }

    public static void setActivated(boolean value) {
        putBoolean("pref_activated", value);
    }

    public static boolean isShared() {
        return getBoolean("pref_shared", false);
    }

    public static void setShared(boolean value) {
        putBoolean("pref_shared", value);
    }

    public static boolean isShareDialogShown() {
        return isShared();
    }

    // Distances in miles when the height is given in feet
    public static boolean isImperial() {
        return isImperialHeight();
    }

    public static boolean isImperialUnits() {
        return isImperial();
    }

    // GPS route and distance during a workout
    public static boolean isDistanceEnabled() {
        // Defaults to on when the user never set it, as the voice options below also do.
        return getBoolean("pref_gps", true);
    }

    public static boolean isGpsEnabled() {
        return isDistanceEnabled();
    }

    public static boolean isGpsTrackingEnabled() {
        return isDistanceEnabled();
    }

    public static boolean isVoiceEnabled() {
        return getBoolean("pref_voice", true);
    }

    public static boolean isHalfWayVoiceEnabled() {
        return getBoolean("pref_voice_half_way", true);
    }

    public static boolean isRemainingVoiceEnabled() {
        return getBoolean("pref_voice_remaining", true);
    }

    // The notification is refreshed only when the exercise changes
    public static boolean isOnlyExerciseChanging() {
        return getBoolean("pref_notification_only_exercise", false);
    }
}
