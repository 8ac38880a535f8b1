/*
 * Two static fields that other code fills: the app name and the preferences that hold the
 * purchases.
 */
package unnamed;

import android.content.SharedPreferences;

/**
 * Where the owned products are kept ("spurchases" preferences, set by Program).
 */
public class Purchases {
    public static String appName;
    public static SharedPreferences prefs;
}
