/*
 * A single static slot holding a fragment class and a workout; until something sets pending it
 * stays null.
 */
package unnamed;

import androidx.fragment.app.Fragment;

import com.talvenix.running.core.Workout;

/**
 * A screen or training program to open when the main activity starts, if one is pending.
 */
public class Launch {
    public static Target pending;

    public static class Target {
        public Class<? extends Fragment> screen;
        public Workout program;
    }
}
