/*
 * Starts MainActivity as a normal launch would, on a fixed 360x640 dp xhdpi screen with native
 * graphics, so the window can be drawn to a bitmap. The fragment and params system properties are
 * turned into the intent extras; params builds the Bundle from the k=v text. After one second of
 * looper time, start prints the fragment in R.id.container and every visible text found by
 * printTexts, walking the view tree depth first, and saves a PNG of the whole window.
 */
package com.talvenix.running;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvenix.running.activities.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's start command (README): Robolectric creates Program as Android would, then this
 * starts MainActivity, optionally with the "fragment" and "params" extras that
 * running.utils.Navigator puts in its intent, prints the texts on the screen and writes
 * target/screen.png. Run: mvn -B test -Dtest=Launcher [-Dfragment=CLASS] [-Dparams=k=v,k=v]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String fragment = System.getProperty("fragment", "");
        // With no fragment property the intent carries no extras and the params property is
        // ignored.
        if (!fragment.isEmpty()) {
            intent.putExtra("fragment", fragment);
            intent.putExtra("params", params(System.getProperty("params", "")));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // idleFor also moves the clock a second forward, so work posted with a delay inside that
        // second runs before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("SCREEN " + activity.getSupportFragmentManager().findFragmentById(R.id.container));
        printTexts(root);
        // The bitmap has the decor view's laid-out size, so the capture covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREENSHOT target/screen.png");
    }

    /** "k=v,k=v": whole numbers become ints, true/false booleans, the rest strings. */
    static Bundle params(String text) {
        Bundle bundle = new Bundle();
        // Each pair is split at its first '=', so a value may hold more '=';
        // "level=2,free=true,name=a=b" gives int 2, boolean true and string "a=b".
        for (String pair : text.split(",")) {
            int eq = pair.indexOf('=');
            // eq of -1 (no '=') or 0 (empty key) drops the pair; an empty property gives one empty
            // pair and so an empty bundle.
            if (eq <= 0)
                continue;
            String key = pair.substring(0, eq), value = pair.substring(eq + 1);
            // A run of digits with an optional minus matches; a value beyond the int range matches
            // too, and parseInt then throws NumberFormatException.
            if (value.matches("-?\\d+"))
                bundle.putInt(key, Integer.parseInt(value));
            else if (value.equals("true") || value.equals("false"))
                bundle.putBoolean(key, Boolean.parseBoolean(value));
            else
                bundle.putString(key, value);
        }
        return bundle;
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("TEXT " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
