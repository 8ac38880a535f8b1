/*
 * An activity-result contract that launches the caller's picker intent unchanged and turns the
 * returned intent into the picked ringtone URI.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Runs a RingtoneManager.ACTION_RINGTONE_PICKER intent as given; the result is the picked URI, or
 * null when the picker was cancelled or nothing was picked.
 */
public class RingtonePickerContract extends ActivityResultContract<Intent, Uri> {
    @Override
    public Intent createIntent(Context context, Intent input) {
        // The caller builds the whole picker intent, extras included.
        return input;
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        // A cancelled picker does not return RESULT_OK, so a cancel and a missing intent both give
        // null.
        if (resultCode != Activity.RESULT_OK || intent == null)
            return null;
        return intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
    }
}
