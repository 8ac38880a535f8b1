/*
 * A Runnable that speaks its text through Speech when run. The shared handler is bound to the main
 * looper, so an instance posted to it speaks on the main thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.talvenix.running.utils.Speech;

/**
 * Speaks a text later on the main looper through handler.
 */
public class DeferredAction implements Runnable {
    /**
     * Shared by all instances, so one handler serves every deferred speech.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private final String text;

    public DeferredAction(String text) {
        this.text = text;
    }

    @Override
    public void run() {
        Speech.speak(text);
    }
}
