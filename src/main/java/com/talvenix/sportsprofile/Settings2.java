/*
 * Gives static access to settings in the default SharedPreferences and moves body height, weight
 * and their units from those prefs into SyncGlobals. init must run before anything else, because
 * getPrefs and getLocalPrefs throw until it has. Each height, weight or units getter checks for
 * its old pref key. If the key exists, the getter copies the value into SyncGlobals (height and
 * weight converted to metric), deletes the key, and then reads SyncGlobals, so each key moves only
 * once. The setters write SyncGlobals directly.
 */
package com.talvenix.sportsprofile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.talvenix.sportsprofile.utils.SyncGlobals;
import com.talvenix.sportsprofile.utils.UnitConverter;

public class Settings2 {

    /**
     * Holds the application context, so this static field does not keep an activity alive.
     */
    private static Context context;

    protected static Context getContext() {
        return context;
    }

    /**
     * Начальная инициализация контекста.
     */
    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static SharedPreferences getPrefs() {
        if (context == null) {
            throw new RuntimeException("Settings must be initialized!");
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected static void remove(String name) {
        getPrefs().edit()
                .remove(name)
                .apply();
    }

    /**
     * apply() saves to disk in the background, but later reads through getPrefs see the new value
     * at once.
     */
    protected static void putInt(String name, int value) {
        getPrefs().edit()
                .putInt(name, value)
                .apply();
    }

    protected static void putString(String name, String value) {
        getPrefs().edit()
                .putString(name, value)
                .apply();
    }

    protected static void putBoolean(String name, boolean value) {
        getPrefs().edit()
                .putBoolean(name, value)
                .apply();
    }

    protected static boolean contains(String name) {
        return getPrefs().contains(name);
    }

    protected static int getInt(String name, int defValue) {
        return getPrefs().getInt(name, defValue);
    }

    // -1 будет возвращено в случае отсутствия настройки
    protected static int getIntOrNegative(String name) {
        return getInt(name, -1);
    }

    protected static String getString(String name, String defValue) {
        return getPrefs().getString(name, defValue);
    }

    protected static boolean getBoolean(String name, boolean defValue) {
        return getPrefs().getBoolean(name, defValue);
    }

    protected static String getRawString(String name) {
        return getPrefs().getString(name, null);
    }

    public static void setKnownApps(int value) {
        putInt("known_apps", value);
    }

    /**
     * @return the stored "known_apps" value, or -1 if it is not set
     */
    public static int getKnownApps() {
        return getIntOrNegative("known_apps");
    }

    /**
     * @return number of times the app was run
     */
    public static int getAppRunCount() {
        return getInt("app_run_count", 0);
    }

    /**
     * Increments the app run count.
     */
    public static void incrementAppRunCount() {
        // The count starts at 0 when no value is stored, so the first run stores 1.
        int count = getAppRunCount();
        ++count;
        putInt("app_run_count", count);
    }

    public static float getHeight() {
        try {
            float height = 0;
            // The old key is handled only while it exists; after that, the SyncGlobals value is
            // returned.
            if (contains("pref_key_height")) {
                String sHeight = getRawString("pref_key_height");
                // An empty string counts as a height of 0.
                if (TextUtils.isEmpty(sHeight)) {
                    height = 0;
                } else {
                    // A NumberFormatException lands in the catch below. The getter then returns 0
                    // and the key is kept, so parsing is tried again on the next call.
                    height = Float.parseFloat(sHeight);
                }
                // Reads the old units key directly, so a feet value is converted only while that
                // key still exists.
                if ("ft".equals(getRawString("pref_key_height_units"))) {
                    height = UnitConverter.feetToCm(height);
                }

                // Stored in metres, so 180 cm becomes 1.8; a value already in SyncGlobals is not
                // overwritten.
                if (!SyncGlobals.hasGlobal("height")) {
                    SyncGlobals.putGlobal("height", height / 100.0f);
                }
                // The key is removed only after a successful parse.
                remove("pref_key_height");
            }
            return (float) SyncGlobals.getGlobalDouble("height");
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static float getWeight() {
        try {
            float weight = 0;
            if (contains("pref_key_weight")) {
                String sWeight = getRawString("pref_key_weight");
                if (TextUtils.isEmpty(sWeight)) {
                    weight = 0;
                } else {
                    weight = Float.parseFloat(sWeight);
                }
                // getWeightUnits moves the units key first, so the check reads the units from
                // SyncGlobals. Pounds are stored as kilograms.
                if ("lb".equals(getWeightUnits())) {
                    weight = UnitConverter.poundsToKg(weight);
                }
                if (!SyncGlobals.hasGlobal("weight")) {
                    SyncGlobals.putGlobal("weight", weight);
                }
                remove("pref_key_weight");
            }
            return (float) SyncGlobals.getGlobalDouble("weight");
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static SharedPreferences getLocalPrefs() {
        if (context == null) {
            throw new RuntimeException("Settings must be initialized!");
        }
        // A separate private prefs file, apart from the default one that getPrefs returns.
        return context.getSharedPreferences("NO_SYNC", Context.MODE_PRIVATE);
    }

    public static void setHeightUnits(String value) {
        SyncGlobals.putGlobal("heightUnits", value);
    }

    public static void setWeightUnits(String value) {
        SyncGlobals.putGlobal("weightUnits", value);
    }

    public static void setWeight(float val) {
        SyncGlobals.putGlobal("weight", val);
    }

    /**
     * getHeight returns this value unchanged, and the migration stores metres here.
     */
    public static void setHeight(float val) {
        SyncGlobals.putGlobal("height", val);
    }

    public static String getHeightUnits() {
        if (contains("pref_key_height_units")) {
            // Unlike getWeightUnits, this overwrites any units already in SyncGlobals.
            SyncGlobals.putGlobal("heightUnits", getString("pref_key_height_units", "cm"));
            remove("pref_key_height_units");
        }
        return SyncGlobals.getGlobalString("heightUnits");
    }

    public static String getWeightUnits() {
        if (contains("pref_key_weight_units")) {
            // An existing SyncGlobals value wins over the old pref.
            if (!SyncGlobals.hasGlobal("weightUnits")) {
                SyncGlobals.putGlobal("weightUnits", getString("pref_key_weight_units", "kg"));
            }
            remove("pref_key_weight_units");
        }
        return SyncGlobals.getGlobalString("weightUnits");
    }

    public static boolean isImperialHeight() {
        // True only for the exact string "ft"; any other value, null included, gives false.
        return "ft".equals(getHeightUnits());
    }
}
