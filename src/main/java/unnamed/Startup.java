/*
 * Initialises Settings2 with the application context; it must run before any screen reads those
 * settings.
 */
package unnamed;

import com.talvenix.running.Program;
import com.talvenix.sportsprofile.Settings2;

/**
 * Readies what the screens need before the first one is created.
 */
public class Startup {
    public static void init() {
        Settings2.init(Program.appContext);
    }
}
