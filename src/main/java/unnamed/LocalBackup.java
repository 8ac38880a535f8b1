/*
 * Starts a background thread that copies tracks.json from the app's files directory into
 * Running/backup on external storage, replacing any earlier copy.
 */
package unnamed;

import android.os.Environment;

import com.talvenix.running.Program;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies the saved tracks to "Running/backup" on external storage.
 */
public class LocalBackup {
    public static void start() {
        new Thread(() -> {
            try {
                File tracks = new File(Program.appContext.getFilesDir(), "tracks.json");
                // With no saved tracks there is nothing to back up, so the thread ends before the
                // folder is made.
                if (!tracks.exists())
                    return;
                File folder = new File(Environment.getExternalStorageDirectory(), "Running/backup");
                // The result of mkdirs is not checked; a folder that cannot be made shows up as a
                // copy error instead.
                folder.mkdirs();
                Files.copy(tracks.toPath(), new File(folder, "tracks.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                // Failures are only printed, because start has already returned to its caller.
                e.printStackTrace();
            }
        }).start();
    }
}
