/*
 * Forwards a click on the delete-account preference to
 * SettingsCloudFragment.onDeleteAccountClicked with the fragment it was built for. Its answer is
 * returned as whether the click was handled.
 */
package unnamed;

import androidx.preference.Preference;

import com.talvenix.sportsprofile.fragments.settings.SettingsCloudFragment;

/**
 * The delete-account entry of SettingsCloudFragment: asks for confirmation.
 */
public class DeleteAccountClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsCloudFragment fragment;

    public DeleteAccountClickListener(SettingsCloudFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return SettingsCloudFragment.onDeleteAccountClicked(fragment, preference);
    }
}
