/*
 * Holds behaviour shared by the app's fragments: action bar title and subtitle setters, a back
 * hook, a dialog that offers activation or sharing, and a screenshot share that first asks for
 * storage permission. The permission flow leaves from takeScreenshotAndShare and comes back
 * through onRequestPermissionsResult with the same request code. The dialog and screenshot paths
 * catch and print every exception, so callers never see one thrown.
 */
package com.talvenix.running.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import androidx.fragment.app.Fragment;
import androidx.core.app.ShareCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.utils.Navigator;
import com.talvenix.running.utils.Theme;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Base for the app's fragments. It sets the background and a default title in onActivityCreated,
 * hides the soft keyboard in onDestroyView, and ties the optional MediaPlayer to onResume, onPause
 * and onDestroy.
 */
public class BaseFragment extends Fragment {
    /**
     * The request code is picked once per class load and masked to 16 bits, so it falls in 0 to
     * 65535, the range fragment permission requests accept. The same value is used both to ask and
     * to match the answer.
     */
    private static final int STORAGE_PERMISSION_REQUEST = UUID.randomUUID().hashCode() & 0xFFFF;

    private boolean isResumed;
    private MediaPlayer mediaPlayer;

    /**
     * Builds a three-button dialog. Activate opens the activation screen. Share starts app sharing
     * and marks it as shared at once, without waiting for the share to finish. Cancel only closes
     * the dialog. Any exception, such as both activity sources giving null, is printed and no
     * dialog shows.
     */
    private void showPayOrShareDialog() {
        try {
            Activity activity = getActivity();
            // Falls back to the app's current activity when this fragment has no host.
            if (activity == null) activity = Program.getCurrentActivity();

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.pay_or_share);
            builder.setPositiveButton(activity.getString(R.string.activate), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Navigator.openActivation();
                }
            });
            builder.setNeutralButton(activity.getString(R.string.share), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Program.shareApp();
                    AppSettings.setShared(true);
                }
            });
            builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                  String permissions[], int[] grantResults) {
        // Only the first result is read, because one permission is asked for. A denial or an empty
        // result leaves the screenshot untaken.
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takeScreenshotAndShare();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void setTitle(CharSequence title) {
        // The cast assumes the host is an AppCompatActivity. With no host or no action bar, the title is skipped.
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (activity == null) return;
        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setTitle(title);
    }

    /**
     * Each music helper acts only when a player is held and in the opposite state, so calling
     * either one twice changes nothing the second time.
     */
    protected void pauseMusic() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    protected void resumeMusic() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    // The host activity's back hook; subclasses override it to consume back.
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Gives subclasses access to the pay-or-share dialog, which is private.
     */
    protected void showShareDialog() {
        showPayOrShareDialog();
    }

    protected void takeScreenshotAndShare() {
        try {
            Activity activity = getActivity();
            // Returns here unless the permission is already held. A granted request comes back
            // through onRequestPermissionsResult, which calls this method again.
            if (!Program.requestPermission(STORAGE_PERMISSION_REQUEST, activity, this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return;
            }

            // Captures the whole window through the root view's drawing cache, then halves each
            // side, so a 1080 by 1920 capture is saved as 540 by 960. The cache is switched off
            // only after the scaled copy has been made from it.
            View view = activity.getWindow().getDecorView().getRootView();
            view.setDrawingCacheEnabled(true);
            Bitmap originalBmp = view.getDrawingCache();
            Bitmap scaledBmp = Bitmap.createScaledBitmap(originalBmp, originalBmp.getWidth() / 2, originalBmp.getHeight() / 2, false);
            view.setDrawingCacheEnabled(false);

            // The file is named by the current time in milliseconds inside the public Pictures
            // folder, so each capture gets a new name unless two fall in the same millisecond.
            File pictureFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(pictureFolder, System.currentTimeMillis() + ".jpg");

            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Writes the image as a JPEG at quality 60. Try-with-resources closes the stream
                // even if writing fails.
                scaledBmp.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                fos.flush();
            }

            // Shares the image by a file URI together with the share link text, through a chooser
            // titled with the share string.
            Intent shareIntent = ShareCompat.IntentBuilder.from(activity).setText(activity.getText(R.string.share_link)).setType("image/jpg").setStream(Uri.fromFile(file)).getIntent();
            CharSequence title = activity.getResources().getText(R.string.share);
            activity.startActivity(Intent.createChooser(shareIntent, title));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void releasePlayer() {
        // Clearing the field after release makes pauseMusic and resumeMusic skip the player from
        // then on.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    protected void setSubtitle(CharSequence subtitle) {
        // Uses the same guards as setTitle: with no host or no action bar, the subtitle is left as
        // it is.
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (activity == null) return;
        androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setSubtitle(subtitle);
    }

    protected void setTitleResource(int titleResId) {
        // The null check must come before getString, which needs an attached activity.
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (activity == null) return;
        setTitle(activity.getString(titleResId));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Theme.applyBackground((androidx.appcompat.app.AppCompatActivity) getActivity(), 0xFF);
        // Every fragment starts with the app name as its title. Subclasses replace it after
        // calling super.onActivityCreated.
        setTitleResource(R.string.app_name);
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard from the focused view before super.onDestroyView, so it does not stay open
        // after this fragment goes.
        Activity activity = getActivity();
        if (activity != null) {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        super.onDestroyView();
    }

    protected void setSubtitleResource(int subtitleResId) {
        // Resolves the string through the host, then passes it to setSubtitle, which has its own
        // guards.
        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity) getActivity();
        if (activity == null) return;
        setSubtitle(activity.getString(subtitleResId));
    }

    @Override
    public void onResume() {
        super.onResume();

        resumeMusic();

        // isResumed is set true after super.onResume and set false only after super.onPause, so it
        // stays true across that whole span.
        isResumed = true;
    }

    @Override
    public void onPause() {
        // Music pauses before super.onPause and restarts after super.onResume, so it only plays while
        // the fragment is resumed.
        pauseMusic();

        super.onPause();

        isResumed = false;
    }



    @Override
    public void onDestroy() {
        // Released before super.onDestroy. A new player must be assigned to play again.
        releasePlayer();

        super.onDestroy();
    }
}
