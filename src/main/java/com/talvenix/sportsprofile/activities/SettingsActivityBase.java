/*
 * Base settings screen that shows a toolbar with the app version and hosts either a list of
 * settings headers or one fragment named in the launching intent. Subclasses supply the headers
 * through addHeaders; HeadersFragment passes that list to HeadersFragmentImpl, which turns each
 * item into a Preference that opens a fragment or intent. On two-pane layouts the sliding pane
 * keeps the action bar title in step with the chosen header and resets it when the list pane
 * returns.
 */
package com.talvenix.sportsprofile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceHeaderFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import com.talvenix.running.R;

import java.util.ArrayList;

import unnamed.ThemedActivity;

public abstract class SettingsActivityBase extends ThemedActivity {
    /**
     * One header row; a non-zero titleResId wins over title, a zero iconResId means no icon, and
     * summary is passed to setFragment, so it holds the fragment class name the row opens.
     */
    public static final class HeaderItem {
        public int titleResId;
        public CharSequence title;
        public int iconResId;
        public String summary;
        public Intent intent;
    }

    public final ArrayList<HeaderItem> headers = new ArrayList<HeaderItem>();

    @Override
    public final void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // Applies the style with force set to true on every call, so its values replace ones
        // already in the theme.
        theme.applyStyle(resid, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.title_settings);
            try {
                // The subtitle shows the installed version name; if the package lookup fails the
                // stack trace is printed and the subtitle is left unset.
                final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                actionBar.setSubtitle(packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        final Intent intent = getIntent();
        // With no fragment extra the header list is shown; otherwise the named class is
        // instantiated by reflection and shown alone, so it must be a Fragment subclass.
        String fragmentName = intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT);
        if (fragmentName == null) {
            // addHeaders appends to the shared headers field, which the fragment then holds by
            // reference, not as a copy.
            addHeaders(headers);

            HeadersFragment fragment = new HeadersFragment();
            fragment.headers = headers;
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, null).commit();
        } else {
            Fragment fragment = Fragment.instantiate(this, fragmentName);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, null).commit();
        }
    }

    public abstract void addHeaders(ArrayList<HeaderItem> headers);

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar up arrow behaves like the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class HeadersFragment extends PreferenceHeaderFragmentCompat {
        public ArrayList<HeaderItem> headers;

        @Override
        public final HeadersFragmentImpl onCreatePreferenceHeader() {
            HeadersFragmentImpl fragmentImpl = new HeadersFragmentImpl();
            fragmentImpl.headers = headers;
            return fragmentImpl;
        }

        @Override
        public final void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The view of a PreferenceHeaderFragmentCompat is a SlidingPaneLayout, so the cast
            // holds for this class.
            final SlidingPaneLayout slidingPane = (SlidingPaneLayout) requireView();
            final SlidingPaneLayout.PanelSlideListener listener = new SlidingPaneLayout.SimplePanelSlideListener() {
                @Override
                public final void onPanelClosed(View panel) {
                    final String title = getContext().getString(R.string.title_settings);
                    final AppCompatActivity activity = (AppCompatActivity) getActivity();
                    if (activity != null) {
                        ActionBar actionBar = activity.getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setTitle(title);
                        }
                    }
                }
            };
            slidingPane.addPanelSlideListener(listener);
        }

        @Override
        public final boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference headerPreference) {
            // The header's title is shown in the action bar before super opens its fragment in the
            // detail pane.
            final CharSequence title = headerPreference.getTitle();
            final AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity != null) {
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }
            return super.onPreferenceStartFragment(caller, headerPreference);
        }

        public static class HeadersFragmentImpl extends PreferenceFragmentCompat {
            public ArrayList<HeaderItem> headers;

            @Override
            public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                PreferenceManager preferenceManager = getPreferenceManager();
                Context context = getContext();
                PreferenceScreen screen = preferenceManager.createPreferenceScreen(context);
                // A null list yields an empty screen instead of a crash.
                if (headers != null) {
                    for (HeaderItem header : headers) {
                        Preference preference = new Preference(getContext());
                        if (header.titleResId != 0) {
                            preference.setTitle(header.titleResId);
                        } else {
                            preference.setTitle(header.title);
                        }

                        if (header.iconResId != 0) {
                            preference.setIcon(header.iconResId);
                        }

                        if (header.summary != null) {
                            // Tapping the row opens this fragment class through the header
                            // fragment's onPreferenceStartFragment.
                            preference.setFragment(header.summary);
                        }

                        if (header.intent != null) {
                            // A row can carry both a fragment and an intent; both are set on the
                            // Preference when present.
                            preference.setIntent(header.intent);
                        }

                        screen.addPreference(preference);
                    }
                }

                setPreferenceScreen(screen);
            }
        }
    }
}
