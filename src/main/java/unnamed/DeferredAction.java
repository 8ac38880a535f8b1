package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.talvenix.running.utils.Speech;

/**
 * A step run later on the main looper through handler. Mode 4 speaks the text.
 */
public class DeferredAction implements Runnable {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private final String text;
    private final byte mode;

    public DeferredAction(String text, byte mode) {
        this.text = text;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 4) {
            Speech.speak(text);
        }
    }
}
