/*
 * A static array of package names that stays empty until something fills it.
 */
package unnamed;

/**
 * Packages of the maker's other apps.
 */
public class RelatedApps {
    public static String[] packages = new String[0];
}
