/*
 * When run, shows a dialog over the current activity with the activation reminder text. Its
 * positive button opens the activation screen through Navigator, and its negative button only
 * closes the dialog.
 */
package unnamed;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.utils.Navigator;

/**
 * Reminds the user that the app is not activated and offers the activation screen.
 */
public class ActivationReminder implements Runnable {
    @Override
    public void run() {
        Activity activity = Program.getCurrentActivity();
        // With no live, unfinished activity there is nowhere to show the dialog, so the reminder
        // is dropped, not queued.
        if (activity == null || activity.isFinishing())
            return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.activation_reminder)
                .setPositiveButton(R.string.activate, (dialog, which) -> Navigator.openActivation())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
