/*
 * Compares the language of the system's first locale with the language of each tag in
 * LocaleHelper.languageTags, ignoring the region.
 */
package y1;

import android.content.res.Resources;

import java.util.Locale;

import unnamed.LocaleHelper;

/**
 * The device language, compared with the languages the app is translated into.
 */
public class AppLocale {
    /**
     * Whether the app has a translation into the device's language.
     */
    public static boolean isLanguageSupported() {
        String language = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        for (String tag : LocaleHelper.languageTags) {
            // Only the language parts are compared, so a "pt-BR" tag matches a device set to
            // "pt-PT".
            if (Locale.forLanguageTag(tag).getLanguage().equals(language))
                return true;
        }
        return false;
    }
}
