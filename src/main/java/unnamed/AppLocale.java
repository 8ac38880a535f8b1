/*
 * Applies a newly chosen language and restarts the screens. restart reads the choice from where
 * the running API level keeps it, and makes it both the JVM default and LocaleHelper.locale. It
 * then opens the workouts screen before finishing the task's activities.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;

import com.talvenix.running.utils.Navigator;

import java.util.Locale;

/**
 * Switches the app to the language just chosen in the settings.
 */
public class AppLocale {
    /**
     * Takes the chosen language (kept in "APP_LOCALE" under "lang" below API 33, else the
     * application locales) as LocaleHelper.locale, then reopens the workouts screen and finishes
     * the activities of this task, so that every screen is shown again in that language.
     */
    public static void restart(Activity activity) {
        Locale locale = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // An unset or empty tag leaves locale null.
            String langTag = activity.getSharedPreferences("APP_LOCALE", Context.MODE_PRIVATE).getString("lang", null);
            if (!TextUtils.isEmpty(langTag))
                locale = Locale.forLanguageTag(langTag);
        } else {
            // From API 33 the system's per-app language list is used, and its first entry is taken
            // as the choice.
            locale = AppCompatDelegate.getApplicationLocales().get(0);
        }
        // When no locale is found, the default and LocaleHelper.locale stay as they were; the
        // screens are still restarted.
        if (locale != null) {
            Locale.setDefault(locale);
            LocaleHelper.locale = locale;
        }
        Navigator.openWorkouts(true);
        // finishAffinity closes every activity of this task below the current one too, so none
        // keeps its old language.
        activity.finishAffinity();
    }
}
