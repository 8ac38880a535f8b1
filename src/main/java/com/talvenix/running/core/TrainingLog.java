/*
 * Holds the summary of one finished workout and converts it to and from compact JSON. The summary
 * covers start time, duration, calories, seconds per exercise type, steps, distance in metres and
 * a location. toJson writes short keys and skips zero fields. fromJson reads each short key first
 * and falls back to a long key, so both spellings load. The static formatters turn step and
 * distance values into localized display strings, and compareTo orders logs by date.
 */
package com.talvenix.running.core;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.talvenix.sportsprofile.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainingLog implements Comparable {
    /**
     * Start time in epoch milliseconds; WorkoutService2 sets it from System.currentTimeMillis and
     * later measures duration from it.
     */
    public long date;
    public long duration;
    public float calories = 0.0f;
    /**
     * One entry per finished exercise segment; several entries may share a type, and countByType
     * adds them up.
     */
    public List<ExerciseRecord> exercises;
    public int steps = 0;
    public int distance = 0;
    public Location location;
    /**
     * When set, toJson writes only the date and this flag, and fromJson stops reading after it.
     */
    public boolean removed;

    public TrainingLog() {
        this.exercises = new ArrayList<>();
    }

    public int compareByDate(TrainingLog other) {
        // Comparing instead of subtracting gives a correct sign for any two long dates, where a
        // subtraction cast to int could overflow.
        if (this.date < other.date) {
            return -1;
        } else if (this.date > other.date) {
            return 1;
        } else {
            return 0;
        }
    }

    public int countByType(String type) {
        int count = 0;
        for (ExerciseRecord item : exercises) {
            // TextUtils.equals is null-safe, so a null type sums the records whose type is also
            // null.
            if (TextUtils.equals(type, item.type)) {
                count += item.count;
            }
        }
        return count;
    }

    public void addExercise(String type, int count) {
        ExerciseRecord item = new ExerciseRecord();
        item.type = type;
        item.count = count;
        exercises.add(item);
    }

    public String formatSummary(Context context) {
        // Above 100 metres the distance is shown: 1500 gives a 1.5 km string, while 80 falls back
        // to the rounded step count.
        if (distance > 100) {
            return formatDistance(context, distance);
        } else {
            return getStepsText(context);
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("date", date);
            if (this.removed) {
                json.put("rem", removed);
            } else {
                if (duration > 0)
                    json.put("dur", duration);
                if (calories != 0)
                    json.put("cal", String.format(Locale.ENGLISH, "%.2f", calories));

                JSONArray arr = new JSONArray();
                for (ExerciseRecord item : exercises) {
                    // A record without a type has no key to be kept under.
                    if (item.type == null) continue;
                    JSONObject jo = new JSONObject();
                    jo.put(item.type, item.count);
                    arr.put(jo);
                }
                json.put("ex", arr);

                if (steps > 0)
                    json.put("st", steps);
                if (distance > 0)
                    json.put("dst", distance);
                if (location != null) {
                    JSONObject jo = new JSONObject();
                    jo.put("la", String.format(Locale.ENGLISH, "%.5f", location.getLatitude()));
                    jo.put("lo", String.format(Locale.ENGLISH, "%.5f", location.getLongitude()));
                    json.put("loc", jo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getStepsText(Context context) {
        return formatSteps(context, steps);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public static TrainingLog parse(String str) {
        // If the string is not valid JSON, this empty log is returned instead of null.
        TrainingLog obj = new TrainingLog();
        try {
            JSONObject json = new JSONObject(str);
            obj = TrainingLog.fromJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static TrainingLog fromJson(JSONObject json) {
        TrainingLog obj = new TrainingLog();
        try {
            obj.date = json.optLong("date");
            // The short key wins; the long key is only the default used when the short one is
            // absent.
            obj.removed = json.optBoolean("rem", json.optBoolean("removed"));
            if (obj.removed) {
                return obj;
            }
            obj.duration = json.optLong("dur", json.optLong("duration"));
            obj.calories = (float) json.optDouble("cal", json.optDouble("calories", 0));

            JSONArray exercises = json.optJSONArray("ex");
            if (exercises != null) {
                for (int i = 0; i < exercises.length(); i++) {
                    JSONObject item = exercises.optJSONObject(i);
                    if (item != null) {
                        ExerciseRecord e = new ExerciseRecord();
                        if (item.has("run")) {
                            e.type = "run";
                        } else if (item.has("sprint")) {
                            e.type = "sprint";
                        } else {
                            // Any record holding neither a run nor a sprint key is taken as walk,
                            // and its count is then read from the walk key, so a record with some
                            // other key gets count 0.
                            e.type = "walk";
                        }
                        e.count = item.optInt(e.type);
                        obj.exercises.add(e);
                    }
                }
            }

            obj.steps = json.optInt("st", json.optInt("steps"));
            obj.distance = json.optInt("dst", json.optInt("distance"));
            JSONObject jo = json.optJSONObject("loc");
            if (jo != null) {
                obj.location = new Location("");
                obj.location.setLatitude(jo.optDouble("la"));
                obj.location.setLongitude(jo.optDouble("lo"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public int compareTo(Object o) {
        // The argument must be a TrainingLog; anything else throws ClassCastException.
        return this.compareByDate((TrainingLog) o);
    }

    static public class ExerciseRecord {
        public String type;
        public int count;
    }

    static public String formatSteps(Context context, int steps) {
        // Rounds to the nearest ten: 1234 gives 1230 and 1235 gives 1240. Counts of 0 to 4 round
        // to 0, which returns an empty string instead of a plural.
        int t = ((steps + 5) / 10) * 10;
        if (t != 0) {
            return context.getResources().getQuantityString(AppResources.PluralResources.steps, t, t);
        } else {
            return "";
        }
    }

    static public String formatDistance(Context context, int d) {
        double k = d / 1000.0;
        int formatResId = AppResources.StringResources.distance_in_km;
        // In imperial mode k is converted to miles before the precision choice, so the 100
        // threshold then applies to miles.
        if (WorkoutPrefs.isImperial()) {
            k = UnitConverter.kmToMiles(k);
            formatResId = AppResources.StringResources.distance_in_mi;
        }

        // One decimal below 100 and none from 100 up: 5432 m gives 5.4 and 123456 m gives 123.
        String f = (k < 100) ? "%.1f" : "%.0f";
        String s = String.format(Locale.ENGLISH, f, k);
        return context.getString(formatResId, s);
    }
}
