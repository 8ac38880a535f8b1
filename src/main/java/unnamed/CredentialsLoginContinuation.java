/*
 * Holds the user name and password typed into the credentials dialog. As a Bolts continuation, it
 * hands them with the previous task to SettingsCloudFragment.buildTestLoginTask.
 */
package unnamed;

import com.talvenix.sportsprofile.fragments.settings.SettingsCloudFragment;

import bolts.Continuation;
import bolts.Task;

/**
 * SettingsCloudFragment's test login step: logs in with the credentials the user typed.
 */
@SuppressWarnings("rawtypes")
public class CredentialsLoginContinuation implements Continuation {
    private final String login;
    private final String password;

    public CredentialsLoginContinuation(String login, String password) {
        this.login = login;
        this.password = password;
    }

    @Override
    public Object then(Task task) {
        // Whatever buildTestLoginTask returns becomes the result of this step.
        return SettingsCloudFragment.buildTestLoginTask(login, password, task);
    }
}
