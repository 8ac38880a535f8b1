package com.talvenix.sportsprofile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.talvenix.running.R;

import java.util.ArrayList;

import unnamed.AppBar;
import unnamed.BaseActivity;
import unnamed.Checks;
import unnamed.CompatActivity;
import unnamed.CompatDelegate;
import unnamed.DecorAppBar;
import unnamed.Drawables;
import unnamed.FragmentsManager;
import unnamed.PreferenceHeadersFragment;
import unnamed.SlidingPane;
import unnamed.ToolbarAppBar;

public abstract class SettingsActivityBase extends BaseActivity {
    public static final class HeaderItem {
        public int titleResId;
        public CharSequence title;
        public int iconResId;
        public String summary;
        public Intent intent;
    }

    public final ArrayList<HeaderItem> headers = new ArrayList<HeaderItem>();

    @Override
    public final void onApplyThemeResource(Resources.Theme theme, int i, boolean z) {
        theme.applyStyle(i, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        CompatDelegate delegate = (CompatDelegate) getCompatDelegate();
        Object host = delegate.host;
        if (host instanceof Activity) {
            delegate.initDecorAppBar();
            AppBar currentBar = delegate.appBar;
            if (currentBar instanceof DecorAppBar) {
                Checks.fail("This Activity already has an action bar supplied by the window decor. Do not request Window.FEATURE_SUPPORT_ACTION_BAR and set windowActionBar to false in your theme to use a Toolbar instead.");
                return;
            }
            delegate.menuInflater = null;
            if (currentBar != null) {
                currentBar.destroy();
            }
            delegate.appBar = null;
            if (toolbar != null) {
                ToolbarAppBar toolbarBar = new ToolbarAppBar(toolbar, ((Activity) host).getTitle(), delegate.windowCallback);
                delegate.appBar = toolbarBar;
                delegate.windowCallback.actionBarCallback = toolbarBar.menuCallback;
                toolbar.setBackInvokedCallbackEnabled(true);
            } else {
                delegate.windowCallback.actionBarCallback = null;
            }
            delegate.invalidateOptionsMenu();
        }

        AppBar actionBar = getAppBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.title_settings);
            try {
                final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                actionBar.setSubtitle(packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
                localNameNotFoundException.printStackTrace();
            }
        }

        final Intent intent = getIntent();
        String fragmentName = intent.getStringExtra(":android:show_fragment");
        if (fragmentName == null) {
            addHeaders(headers);

            FragmentsManager fragmentsManager = getFragmentsManager();
            androidx.fragment.app.a transaction = new androidx.fragment.app.a(fragmentsManager);
            HeadersFragment fragment = new HeadersFragment();
            fragment.headers = headers;
            transaction.e(R.id.fragment_container, fragment, null);
            transaction.g(false);
        } else {
            FragmentsManager fragmentsManager = getFragmentsManager();
            androidx.fragment.app.a transaction = new androidx.fragment.app.a(fragmentsManager);
            Fragment fragment = Fragment.instantiate(this, fragmentName);
            transaction.e(R.id.fragment_container, fragment, null);
            transaction.g(false);
        }
    }

    public abstract void addHeaders(ArrayList<HeaderItem> headers);

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class HeadersFragment extends PreferenceHeadersFragment {
        public ArrayList<HeaderItem> headers;

        @Override
        public final HeadersFragmentImpl createHeaderFragment() {
            ArrayList<HeaderItem> headers = this.headers;
            HeadersFragmentImpl fragmentImpl = new HeadersFragmentImpl();
            fragmentImpl.headers = headers;
            return fragmentImpl;
        }

        @Override
        public final void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            final SlidingPane slidingPane = (SlidingPane) requireView();
            final SlidingPane.PanelListener listener = new SlidingPane.PanelListener() {
                @Override
                public final void onPanelClosed(View panel) {
                    Fragment fragment = HeadersFragment.this;
                    final String title = fragment.getContext().getString(R.string.title_settings);
                    final CompatActivity activity = (CompatActivity) fragment.getActivity();
                    if (activity != null) {
                        AppBar actionBar = activity.getAppBar();
                        if (actionBar != null) {
                            actionBar.setTitle(title);
                        }
                    }
                }
            };
            slidingPane.panelListeners.add(listener);
        }

        @Override
        public final boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference headerPreference) {
            final CharSequence title = headerPreference.mTitle;
            final CompatActivity activity = (CompatActivity) getActivity();
            if (activity != null) {
                AppBar actionBar = activity.getAppBar();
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
                PreferenceScreen screen = new PreferenceScreen(context, null);
                screen.onAttachedToHierarchy(preferenceManager);
                if (headers != null) {
                    for (HeaderItem header : headers) {
                        Preference preference = new Preference(getContext());
                        Context preferenceContext = preference.mContext;
                        if (header.titleResId != 0) {
                            String title = preferenceContext.getString(header.titleResId);
                            if (!TextUtils.equals(title, preference.mTitle)) {
                                preference.mTitle = title;
                                preference.notifyChanged();
                            }
                        } else {
                            CharSequence title = header.title;
                            if (!TextUtils.equals(title, preference.mTitle)) {
                                preference.mTitle = title;
                                preference.notifyChanged();
                            }
                        }

                        if (header.iconResId != 0) {
                            Drawable icon = Drawables.get(preferenceContext, header.iconResId);
                            if (preference.mIcon != icon) {
                                preference.mIcon = icon;
                                preference.mIconResId = 0;
                                preference.notifyChanged();
                            }
                            preference.mIconResId = header.iconResId;
                        }

                        if (header.summary != null) {
                            preference.mFragment = header.summary;
                        }

                        if (header.intent != null) {
                            preference.mIntent = header.intent;
                        }

                        screen.addPreference(preference);
                    }
                }

                setPreferenceScreen(screen);
            }
        }
    }
}
