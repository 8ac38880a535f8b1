/*
 * Reads and appends saved GPS tracks in one JSON file in the app's files directory. Every method
 * is synchronized on the class, so the read-modify-write in add cannot interleave with another
 * call. Each call reads the whole file again.
 */
package unnamed;

import com.talvenix.running.Program;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Saved GPS tracks, kept as one JSON array of {"id", "data"} objects in the file "tracks.json".
 */
public class Tracks {
    /**
     * This is the same path LocalBackup copies from.
     */
    private static File file() {
        return new File(Program.appContext.getFilesDir(), "tracks.json");
    }

    public static synchronized JSONArray getAll() throws Exception {
        File f = file();
        // A missing file means there are no tracks yet, not an error.
        if (!f.exists())
            return new JSONArray();
        return new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The points of the track saved under id, as JSON text, or null when there is none.
     */
    public static synchronized String get(long id) throws Exception {
        JSONArray all = getAll();
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).optLong("id") == id)
                return all.getJSONObject(i).optString("data", null);
        return null;
    }

    public static synchronized void add(JSONObject track) throws Exception {
        JSONArray all = getAll();
        all.put(track);
        // Rewrites the whole file with the old tracks plus the new one.
        try (FileOutputStream out = new FileOutputStream(file())) {
            out.write(all.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
