/*
 * Forwards the declining button of the delete-account dialog, with the dialog and button id, to
 * SettingsCloudFragment.onDeleteDialogNoop. It holds no fragment, since that call takes none.
 */
package unnamed;

import android.content.DialogInterface;

import com.talvenix.sportsprofile.fragments.settings.SettingsCloudFragment;

/**
 * The no button of SettingsCloudFragment's delete-account dialog.
 */
public class DialogCancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsCloudFragment.onDeleteDialogNoop(dialog, which);
    }
}
