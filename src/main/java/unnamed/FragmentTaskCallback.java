/*
 * Routes one Bolts continuation to one of two SettingsCloudFragment handlers, chosen by the kind
 * byte. The continuation passes the fragment and the previous task, and the handler's result
 * becomes this step's result.
 */
package unnamed;

import com.talvenix.sportsprofile.fragments.settings.SettingsCloudFragment;

import bolts.Continuation;
import bolts.Task;

/**
 * A step of SettingsCloudFragment's task chains: kind 0 refreshes the screen after a preference
 * change, kind 1 clears the cloud settings after the account was deleted.
 */
@SuppressWarnings("rawtypes")
public class FragmentTaskCallback implements Continuation {
    private final SettingsCloudFragment fragment;
    private final byte kind;

    public FragmentTaskCallback(SettingsCloudFragment fragment, byte kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public Object then(Task task) {
        // Any kind other than 1, not only 0, takes the preference-change path.
        if (kind == 1)
            return SettingsCloudFragment.onDeleteAccountFinished(fragment, task);
        return SettingsCloudFragment.onPreferenceChangeFinished(fragment, task);
    }
}
