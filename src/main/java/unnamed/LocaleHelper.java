/*
 * Keeps the app's current locale and translation tags in static fields, and applies a saved
 * language to contexts and activities. wrap reads the stored tag on every call. applyLocale uses
 * the static locale instead, so that field must hold the wanted language before it is called.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The app language: the locale its resources are shown in and the language tags it is translated
 * into. A language chosen in the app is kept in the "APP_LOCALE" preferences under "lang".
 */
public class LocaleHelper {
    /**
     * Holds the default locale as the class loads; applyLocale pushes whatever this holds.
     */
    public static Locale locale = Locale.getDefault();
    /**
     * Empty until filled elsewhere; while empty, AppLocale finds no supported language.
     */
    public static String[] languageTags = new String[0];

    private static Locale savedLocale(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("APP_LOCALE", Context.MODE_PRIVATE);
        String langTag = prefs.getString("lang", null);
        // A missing or empty tag counts as no choice; a tag such as "de" becomes the German
        // locale.
        return TextUtils.isEmpty(langTag) ? null : Locale.forLanguageTag(langTag);
    }

    /**
     * A context whose resources use the saved language; the base itself when none is saved.
     */
    public static Context wrap(Context base) {
        Locale saved = savedLocale(base);
        if (saved == null)
            return base;
        // Works on a copy, so the base context's own resources keep their configuration.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocales(new LocaleList(saved));
        return base.createConfigurationContext(config);
    }

    /**
     * Makes the activity's resources use the app language and recreates it to show the change.
     */
    public static void applyLocale(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        // This changes the configuration object the resources hand out; updateConfiguration then
        // makes it take effect.
        config.setLocales(new LocaleList(locale));
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        // Recreating reloads the views, so text already on screen is shown in the new language.
        activity.recreate();
    }
}
