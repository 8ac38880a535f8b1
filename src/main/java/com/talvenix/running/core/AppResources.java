/*
 * Collects resource ids from R into four nested groups of constants, one group per resource kind,
 * so that code outside the screens can reach them through one class. Every value is final and
 * fixed when its nested class is first loaded.
 */
package com.talvenix.running.core;

import com.talvenix.running.R;

/**
 * Names the resources that the model, the loaders and the workout service read.
 */
public class AppResources {
    /**
     * Text ids, including the two distance formats, one in kilometres and one in miles.
     */
    public static class StringResources {
        public static final int distance_in_km = R.string.distance_in_km;
        public static final int distance_in_mi = R.string.distance_in_mi;
        public static final int half_way_point = R.string.half_way_point;
        public static final int running = R.string.running;
        public static final int running_for = R.string.running_for;
        public static final int sprint = R.string.sprint;
        public static final int sprint_for = R.string.sprint_for;
        public static final int walking = R.string.walking;
        public static final int walking_for = R.string.walking_for;
        public static final int workout_is_over = R.string.workout_is_over;
    }

    /**
     * Quantity strings, to be looked up together with a count.
     */
    public static class PluralResources {
        public static final int minutes = R.plurals.minutes;
        public static final int minutes_remaining = R.plurals.minutes_remaining;
        public static final int steps = R.plurals.steps;
    }

    public static class RawResources {
        public static final int beep = R.raw.beep;
        public static final int beep_long = R.raw.beep_long;
    }

    /**
     * Ids of the XML data files, such as the levels that LevelsLoader reads into DataRecord.
     */
    public static class ResourceIds {
        public static final int levels = R.xml.levels;
        public static final int plan = R.xml.plan;
    }
}
