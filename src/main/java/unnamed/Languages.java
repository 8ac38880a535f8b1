/*
 * Lists the resource qualifiers of the app's translations. "b+es+419" is the BCP 47 qualifier form
 * for Latin American Spanish, and "in" is the legacy code Android uses for Indonesian.
 */
package unnamed;

/**
 * Resource qualifiers of the languages the app is translated into.
 */
public class Languages {
    public static final String[] resourceNames = {
            "en", "ru", "de", "fr", "es", "b+es+419", "it", "pt", "pl", "uk",
            "tr", "nl", "sv", "cs", "hu", "ro", "el", "fi", "da", "nb",
            "ja", "ko", "zh", "ar", "in"};
}
