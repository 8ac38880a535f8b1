/*
 * Answers whether a cloud user is signed in, and wraps login, user refresh and a credentials
 * dialog as Bolts tasks or callbacks. isLoggedIn drives both task methods. A signed-in user is
 * refreshed or kept; otherwise the current user is returned as it is, or a login runs with the
 * user name and password held in loginParams.
 */
package unnamed;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.parse.ParseUser;
import com.talvenix.running.R;

import java.util.Map;

import bolts.Task;

/**
 * The user's cloud account.
 */
public class CloudManager {
    /**
     * The key of loginParams that holds the user name; the password is under "password".
     */
    public static String usernameField;
    /**
     * loginTask reads this only when it has to log in, and then needs it set; a missing entry
     * passes null to the login.
     */
    public static Map<String, String> loginParams;

    public interface CredentialsCallback {
        void onCancel();

        void onSuccess(String login, String password);
    }

    public static boolean isLoggedIn() {
        ParseUser user = ParseUser.getCurrentUser();
        // A cached user who is not authenticated counts as logged out.
        return user != null && user.isAuthenticated();
    }

    /**
     * The current user, fetched again from the server while logged in, else as it is here (null
     * when there is none).
     */
    public static Task<ParseUser> currentUserTask() {
        // The task already holds the local user, or null, without a server call.
        if (!isLoggedIn())
            return Task.forResult(ParseUser.getCurrentUser());
        // The fetch refreshes the user's fields from the server; a failure comes back as a faulted
        // task.
        return ParseUser.getCurrentUser().fetchInBackground();
    }

    /**
     * Logs in with the user name and password of loginParams; that user becomes the current user.
     * Without force, a user who is logged in already stays.
     */
    public static Task<ParseUser> loginTask(boolean force) {
        // force logs in again even over a current session, e.g. to switch users.
        if (!force && isLoggedIn())
            return Task.forResult(ParseUser.getCurrentUser());
        return ParseUser.logInInBackground(loginParams.get(usernameField), loginParams.get("password"));
    }

    /**
     * Asks for a user name and password; cancelling the dialog calls onCancel.
     */
    public static void requestCredentials(Activity activity, final CredentialsCallback callback) {
        final EditText login = new EditText(activity);
        login.setHint(R.string.login_hint);
        login.setSingleLine();
        final EditText password = new EditText(activity);
        password.setHint(R.string.password_hint);
        // The password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(login);
        layout.addView(password);
        // OK passes both texts as typed, even when empty. Cancel, and Back, cancel the dialog,
        // which fires the cancel listener and so onCancel.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.pref_test_user_category)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        callback.onSuccess(login.getText().toString(), password.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> callback.onCancel())
                .show();
    }
}
