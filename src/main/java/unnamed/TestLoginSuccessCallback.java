/*
 * A continuation that passes the task and the held fragment to
 * SettingsCloudFragment.onTestUserLoggedIn, and returns its result to the chain.
 */
package unnamed;

import com.talvenix.sportsprofile.fragments.settings.SettingsCloudFragment;

import bolts.Continuation;
import bolts.Task;

/**
 * SettingsCloudFragment's step after a successful test login: marks the test user on.
 */
@SuppressWarnings("rawtypes")
public class TestLoginSuccessCallback implements Continuation {
    private final SettingsCloudFragment fragment;

    /**
     * The fragment stays referenced until the chain reaches this step.
     */
    public TestLoginSuccessCallback(SettingsCloudFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object then(Task task) {
        return SettingsCloudFragment.onTestUserLoggedIn(fragment, task);
    }
}
