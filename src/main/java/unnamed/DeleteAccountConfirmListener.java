/*
 * Forwards the confirming button of the delete-account dialog, with the dialog and button id, to
 * SettingsCloudFragment.onDeleteAccountConfirmed for the fragment it holds.
 */
package unnamed;

import android.content.DialogInterface;

import com.talvenix.sportsprofile.fragments.settings.SettingsCloudFragment;

/**
 * The yes button of SettingsCloudFragment's delete-account dialog.
 */
public class DeleteAccountConfirmListener implements DialogInterface.OnClickListener {
    private final SettingsCloudFragment fragment;

    public DeleteAccountConfirmListener(SettingsCloudFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsCloudFragment.onDeleteAccountConfirmed(fragment, dialog, which);
    }
}
