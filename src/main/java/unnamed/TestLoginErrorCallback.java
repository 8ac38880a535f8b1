/*
 * A continuation that passes the finished task and the held fragment to
 * SettingsCloudFragment.onTestUserLoginError, and returns whatever that gives back to the chain.
 */
package unnamed;

import com.talvenix.sportsprofile.fragments.settings.SettingsCloudFragment;

import bolts.Continuation;
import bolts.Task;

/**
 * SettingsCloudFragment's last step of the test login and of the account deletion: shows the
 * error of a failed chain.
 */
@SuppressWarnings("rawtypes")
public class TestLoginErrorCallback implements Continuation {
    private final SettingsCloudFragment fragment;

    /**
     * The fragment stays referenced until the chain reaches this last step.
     */
    public TestLoginErrorCallback(SettingsCloudFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object then(Task task) {
        return SettingsCloudFragment.onTestUserLoginError(fragment, task);
    }
}
