/*
 * Sends the up button through the activity's back dispatcher, so it runs the same callbacks as a
 * system back press.
 */
package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Handles the up button of the main activity: it goes back one screen.
 */
public class MainMenuListener {
    private final AppCompatActivity activity;

    public MainMenuListener(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void onNavigationClick() {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }
}
