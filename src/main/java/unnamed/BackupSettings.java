/*
 * Reads whether GPS track backup is on; an unset value counts as off.
 */
package unnamed;

/**
 * Whether GPS tracks are backed up (chosen on the activation screen, "syncTracks").
 */
public class BackupSettings {
    public static boolean isTrackBackupEnabled() {
        return Preferences.getBoolean("syncTracks", false);
    }
}
