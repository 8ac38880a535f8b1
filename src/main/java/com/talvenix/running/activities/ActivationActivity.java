/*
 * Shows the activation purchase screen and closes it once billing reports the app as activated.
 * onCreate applies the theme and fills in the four product identifiers before calling the base
 * class's onCreate. It then adds three benefit lines and a checkbox for backing up tracks to the
 * benefits list, and adjusts the start paddings of the list's children. When a purchase update
 * confirms activation, the checkbox state is saved under "syncTracks", RESULT_OK is returned and
 * the screen finishes.
 */
package com.talvenix.running.activities;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvenix.running.R;

import unnamed.AppBilling;
import unnamed.BackupSettings;
import com.talvenix.sportsprofile.utils.ThemeColors;
import unnamed.Preferences;
import unnamed.PurchaseActivityBase;
import com.talvenix.running.utils.Theme;

public class ActivationActivity extends PurchaseActivityBase {

    /**
     * The track-backup checkbox, stored at the end of the layout setup so onPurchasesUpdated can
     * read it. It stays null until onCreate reaches that point, which is why the reader checks for
     * null.
     */
    public CheckBox syncCheckBox;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate because Android only applies a theme to views
        // inflated after setTheme.
        int theme = Theme.getThemeResId(this);
        if (theme != 0) {
            setTheme(theme);
        }
        themeApplied = true;
        // These identifiers are filled in before super.onCreate, so they are already set when the
        // base class's creation code runs.
        sku = "com.talvenix.running.activation";
        skuPro = "com.talvenix.running.activation.5";
        skuSubscription1 = "com.talvenix.running.subscription.1";
        skuSubscription2 = "com.talvenix.running.subscription.2";
        super.onCreate(savedInstanceState);
        addBenefit(R.string.activation_text_workouts);
        addBenefit(R.string.activation_text_statistics);
        addBenefit(R.string.activation_text_unlimited);

        // The checkbox starts checked exactly when track backup is currently enabled.
        boolean backup = BackupSettings.isTrackBackupEnabled();
        String title = getString(R.string.activation_text_backup_tracks);
        LinearLayout layoutOptions = (LinearLayout) findViewById(R.id.benefits_list);
        CheckBox cb = new CheckBox(this);
        cb.setText(title);
        cb.setTextColor(ThemeColors.getAttrColor(R.attr.colorAccent));
        // getDimension returns pixels, and dividing by density turns that back into a
        // density-independent size for COMPLEX_UNIT_SP. For example, 32 px at density 2.0 gives 16
        // sp.
        cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) getResources().getDimension(R.dimen.m_text_size_16) / getResources().getDisplayMetrics().density);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int padding = (int) getResources().getDimension(R.dimen.m_size_8);
        params.setMargins(0, 0, 0, padding);
        cb.setLayoutParams(params);
        cb.setChecked(backup);
        layoutOptions.addView(cb);
        layoutOptions.setVisibility(View.VISIBLE);
        // The first child keeps its own start padding, with m_size_4 added on top.
        View topMostLayout = layoutOptions.getChildAt(0);
        int paddingLeft = topMostLayout.getPaddingStart() +
                (int) getResources().getDimension(R.dimen.m_size_4);
        topMostLayout.setPaddingRelative(paddingLeft, 0, 0, 0);
        // The loop starts at index 1 because child 0 was handled above. CheckBox is a subclass of
        // TextView, so it must be filtered out first, or the backup checkbox would lose its start
        // padding. Each remaining TextView has its start padding replaced with m_size_4, and its
        // other paddings set to 0.
        for (int i = 1; i < layoutOptions.getChildCount(); i++) {
            if (layoutOptions.getChildAt(i) instanceof CheckBox)
                continue;
            if (!(layoutOptions.getChildAt(i) instanceof TextView))
                continue;
            TextView tv = (TextView) layoutOptions.getChildAt(i);
            paddingLeft = (int) getResources().getDimension(R.dimen.m_size_4);
            tv.setPaddingRelative(paddingLeft, 0, 0, 0);
        }
        syncCheckBox = cb;

        // Billing is created only after syncCheckBox has been assigned.
        billing = new AppBilling(this, this);
        if (savedInstanceState == null) {
            getIntent();
        }
    }

    @Override
    public final void onPurchasesUpdated() {
        // Nothing happens until activation is confirmed, so the screen stays open after updates
        // that do not activate the app.
        if (AppBilling.isActivated()) {
            if (syncCheckBox != null)
                Preferences.putBoolean("syncTracks", syncCheckBox.isChecked());
            setResult(RESULT_OK);
            // The toast uses Preferences.context rather than this activity, which finishes on the
            // next line.
            Toast.makeText(Preferences.context, R.string.activated, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
