/*
 * A click listener that hands each toolbar tap, with the tapped view, to
 * SettingsCloudFragment.handleToolbarClick for the held fragment.
 */
package unnamed;

import android.view.View;

import com.talvenix.sportsprofile.fragments.settings.SettingsCloudFragment;

/**
 * Counts taps on the settings toolbar for SettingsCloudFragment.
 */
public class ToolbarClickListener implements View.OnClickListener {
    private final SettingsCloudFragment fragment;

    /**
     * Each listener serves one fragment, which is passed on unchanged with every tap.
     */
    public ToolbarClickListener(SettingsCloudFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SettingsCloudFragment.handleToolbarClick(fragment, view);
    }
}
