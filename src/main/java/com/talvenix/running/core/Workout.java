/*
 * Models an editable workout: an ordered list of exercise segments timed in minutes, plus title,
 * image, week, day and a removed flag. Most mutators bump changeCounter, which toJson writes as
 * "sc" and fromJson reads back, so a stored copy carries its edit count. A removed workout
 * serializes as just its id and the flag. compareTo orders workouts by id.
 */
package com.talvenix.running.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Workout implements Comparable {
    private String id;
    private String title;
    private String image;
    private boolean removed;
    public int week;
    public int day;
    private List<ExerciseItem> exercises;
    /**
     * Bumped by addExercise, setRemoved, addTime, removeExercise, swapExercises, setTitle and
     * setImage, but not by setId or by direct writes to week and day.
     */
    public int changeCounter;

    public Workout() {
        this.exercises = new ArrayList<>();
    }

    public int compareById(Workout d) {
        // Both ids must be non-null, or this throws NullPointerException; a new Workout starts
        // with a null id.
        return this.id.compareTo(d.id);
    }

    public int countByType(String type) {
        int count = 0;
        for (ExerciseItem item : exercises) {
            if (TextUtils.equals(type, item.type)) {
                // Exercise times are minutes, so this totals minutes for one type.
                count += item.time;
            }
        }
        return count;
    }

    public void addExercise(ExerciseItem item) {
        exercises.add(item);
        changeCounter++;
    }

    public void setRemoved(boolean value) {
        this.removed = value;
        changeCounter++;
    }

    public ExerciseItem getExercise(int index) {
        return exercises.get(index);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Title, image and the removed flag are written only inside this branch, so a workout
            // without an id serializes just week, day, exercises and the counter.
            if (!TextUtils.isEmpty(this.id)) {
                json.put("id", id);
                if (this.removed) {
                    json.put("removed", removed);
                    return json;
                }
                if (!TextUtils.isEmpty(this.title)) {
                    json.put("title", title);
                }
                if (!TextUtils.isEmpty(this.image)) {
                    json.put("image", image);
                }
            }
            if (week != 0) {
                json.put("week", week);
            }
            if (day != 0) {
                json.put("day", day);
            }
            if (exercises != null) {
                JSONArray arr = new JSONArray();
                for (ExerciseItem item : exercises) {
                    JSONObject jo = new JSONObject();
                    jo.put("type", item.type);
                    jo.put("time", item.time);
                    arr.put(jo);
                }
                json.put("exercises", arr);
            }
            if (changeCounter != 0) {
                json.put("sc", changeCounter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public void addTime(int idx, int add) {
        ExerciseItem item = getExercise(idx);
        // add is in minutes and may be negative; idx must be a valid index or getExercise throws.
        item.time += add;
        changeCounter++;
    }

    public int getTotalTime() {
        int sum = 0;
        for (ExerciseItem item : exercises) {
            sum += item.time;
        }
        return sum;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void removeExercise(int idx) {
        exercises.remove(idx);
        changeCounter++;
    }

    public void swapExercises(int a, int b) {
        // set returns the element it replaced, so one statement swaps. For [X, Y, Z] with a=0 and
        // b=2, Z goes to 0 and returns X, which lands at 2, giving [Z, Y, X].
        exercises.set(b, exercises.set(a, exercises.get(b)));
        changeCounter++;
    }

    public String getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
        changeCounter++;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setImage(String image) {
        this.image = image;
        changeCounter++;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public int getExerciseCount() {
        return exercises.size();
    }

    public static Workout fromJson(JSONObject json) {
        Workout d = new Workout();
        try {
            // optString yields an empty string for a missing key, so a loaded workout without an
            // id holds "" rather than null, and toJson then skips the id branch.
            d.id = json.optString("id");
            d.removed = json.optBoolean("removed");
            if (d.removed) {
                return d;
            }
            d.title = json.optString("title");
            d.image = json.optString("image");
            d.week = json.optInt("week");
            d.day = json.optInt("day");
            JSONArray exercises = json.optJSONArray("exercises");
            if (exercises != null) {
                for (int i = 0; i < exercises.length(); i++) {
                    JSONObject item = exercises.optJSONObject(i);
                    if (item != null) {
                        d.exercises.add(new ExerciseItem(item.optString("type"), item.optInt("time")));
                    }
                }
            }
            // The short key wins; "syncCounter" is read only when "sc" is absent, and the result
            // is 0 when neither is present.
            d.changeCounter = json.optInt("sc", json.optInt("syncCounter"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return d;
    }

    static public class ExerciseItem {
        public String type;
        /**
         * Length in minutes; WorkoutService2 multiplies it by 60 * 1000 to get milliseconds.
         */
        public int time;

        public ExerciseItem(String type, int time) {
            this.type = type;
            this.time = time;
        }
    }

    @Override
    public int compareTo(Object o) {
        // The argument must be a Workout, or the cast throws ClassCastException.
        return this.compareById((Workout) o);
    }
}
