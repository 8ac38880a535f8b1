/*
 * Thin static wrappers over the default SharedPreferences of the context field. Every call looks
 * the preferences up again. Writes use apply, so they are visible at once and reach disk later.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * The app's default preferences. Program sets context before the first call.
 */
public class Preferences {
    public static Context context;

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    /**
     * The default comes before the key here, the reverse of getBoolean.
     */
    public static int getInt(int defaultValue, String key) {
        return getPrefs().getInt(key, defaultValue);
    }

    /**
     * The value comes first and the key second, mirroring getInt.
     */
    public static void putInt(int value, String key) {
        getPrefs().edit().putInt(key, value).apply();
    }

    /**
     * "ft" or "cm", as chosen for the user's height.
     */
    public static String getHeightUnits() {
        return getPrefs().getString("pref_key_height_units", "cm");
    }

    /**
     * The chosen notification ringtone, or the system default one.
     */
    public static Uri getRingtoneUri() {
        // When nothing is saved, the settings content URI string is parsed instead.
        return Uri.parse(getPrefs().getString("pref_ringtone", "content://settings/system/notification_sound"));
    }
}
