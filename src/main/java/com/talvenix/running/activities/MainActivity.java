/*
 * Hosts the app's main navigation and ties billing, theme, speech and the first screen together.
 * onCreate creates the billing helper, runs startup, clears the colour and drawable caches,
 * applies the theme and toolbar, and initialises speech, which onDestroy releases. On each resume,
 * owned in-app products and subscriptions are queried again and the keep-screen-on preference is
 * reapplied. onPostCreate chooses the first screen: a pending launch target first, then a running
 * workout; otherwise it counts app launches and may schedule an activation reminder. Billing
 * callbacks send the local "app.activated" broadcast.
 */
package com.talvenix.running.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.talvenix.running.Program;
import com.talvenix.running.R;

import unnamed.CloudManager;
import unnamed.ActivationReminder;
import unnamed.AppBilling;
import unnamed.BackupSettings;
import com.talvenix.running.fragments.BaseFragment;
import unnamed.BillingEvents;
import unnamed.BillingManager;
import unnamed.BillingQuery;
import com.talvenix.sportsprofile.utils.ThemeColors;
import unnamed.ConnectionCallback;
import com.talvenix.running.fragments.MainFragment;
import com.talvenix.sportsprofile.utils.DrawableCache;
import unnamed.Launch;
import unnamed.LocalBackup;
import unnamed.LocaleHelper;
import unnamed.MainMenuListener;
import unnamed.NavigationActivity;
import unnamed.NavigationMenu;
import unnamed.Navigator;
import unnamed.Preferences;
import unnamed.ProductInfo;
import com.talvenix.running.core.WorkoutService2;
import com.talvenix.running.fragments.WorkoutFragment;
import com.talvenix.running.fragments.WorkoutResultFragment;
import com.talvenix.running.fragments.workouts.WorkoutDetailFragment;
import com.talvenix.running.utils.Speech;
import com.talvenix.running.utils.Theme;
import unnamed.Startup;
import com.talvenix.running.core.Workout;

public class MainActivity extends NavigationActivity implements BillingEvents.Listener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The helper is created before anything else, so onResume can always read its client and
        // connection state.
        billingHelper = new AppBilling(this, this);
        Startup.init();
        // Window features must be requested before setContentView, which is called further down.
        getDelegate().requestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY);
        // While this activity is in front, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The colour and drawable caches are emptied before the theme is chosen, so later lookups
        // are resolved again.
        ThemeColors.clearCache();
        DrawableCache.clearCaches();
        int theme = Theme.getThemeResId(this);
        if (theme != 0) {
            setTheme(theme);
        }
        int t = Theme.getThemeResId(this);
        if (t != 0) {
            setTheme(t);
        }
        themeApplied = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackInvokedCallbackEnabled(true);
        Speech.initForActivity(this);
    }

    /**
     * Created in onCreate and read by onResume as the BillingManager whose queries are run.
     */
    public AppBilling billingHelper;

    @Override
    public final String getStartFragment() {
        return MainFragment.class.getName();
    }

    @Override
    public final NavigationMenu createNavigation() {
        return new NavigationMenu(new MainMenuListener(this));
    }

    @Override
    public final boolean handleBackPressed(Fragment fragment) {
        if (fragment instanceof BaseFragment)
            return ((BaseFragment) fragment).onBackPressed();
        return false;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // refresh owned in-app products and subscriptions
        BillingManager manager = billingHelper;
        // Each query runs at once if the client is already connected. Otherwise a connection is
        // started with a callback that holds the query. If the client is null, nothing is queried.
        BillingQuery inAppQuery = new BillingQuery(manager, "inapp", (byte) 2);
        BillingClient inAppClient = manager.client;
        if (inAppClient != null) {
            if (manager.connected) {
                inAppQuery.run();
            } else {
                inAppClient.startConnection(new ConnectionCallback(manager, inAppQuery));
            }
        }
        // The same pattern is used for subscriptions. manager.client is read again, so each query
        // is checked against the client as it is at that moment.
        BillingQuery subsQuery = new BillingQuery(manager, "subs", (byte) 2);
        BillingClient subsClient = manager.client;
        if (subsClient != null) {
            if (manager.connected) {
                subsQuery.run();
            } else {
                subsClient.startConnection(new ConnectionCallback(manager, subsQuery));
            }
        }

        Window window = getWindow();
        if (window != null) {
            // The flag is added or cleared on every resume, so a change made in settings takes
            // effect when the user comes back here.
            if (Preferences.getBoolean("pref_screen_on", false)) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The checks run in priority order, and each branch returns: a pending target with a
        // screen, then a pending target with a workout program, then a set WorkoutService2.state,
        // then launch counting.
        Launch.Target initialResultValue = Launch.pending;
        if (initialResultValue != null) {
            if (initialResultValue.screen != null) {
                Navigator.openScreen(initialResultValue.screen);
                Navigator.commit();
                return;
            }

            Workout program = initialResultValue.program;
            Bundle args = new Bundle();
            // The detail fragment receives the program's id under "id".
            args.putString("id", program.getId());
            Navigator.open(WorkoutDetailFragment.class, args, false);
            Navigator.commit();
            return;
        }

        if (WorkoutService2.state != null) {
            Navigator.open(WorkoutFragment.class, new Bundle(), false);
            return;
        }

        // Only a fresh creation counts as a launch; recreating with saved state does not. For
        // example, a stored count of 10 becomes 11, which is over 10, so the reminder is posted
        // 2000 ms later if the app is not activated. A stored 9 becomes 10 and posts nothing.
        if (savedInstanceState == null) {
            int count = Preferences.getInt(0, "app_run_count") + 1;
            Preferences.putInt(count, "app_run_count");
            if (count > 10) {
                if (!AppBilling.isActivated()) {
                    findViewById(R.id.toolbar).postDelayed(new ActivationReminder(), 2000);
                }
            }
        }
    }

    @Override
    public final void onProductDetails(ProductInfo skuDetails) {
        // Program.initialized is true only when the locale's ISO 639-2 language is "rus" and the
        // product's currency is RUB, both compared ignoring case. The broadcast is sent whatever
        // the result.
        String iso3 = LocaleHelper.locale.getISO3Language();
        Program.initialized = "rus".equalsIgnoreCase(iso3) && "RUB".equalsIgnoreCase(skuDetails.currencyCode);
        Intent intent = new Intent("app.activated");
        Program.dispatchLocalBroadcast(intent);
    }

    @Override
    public final void onPurchaseError(String sku) {
    }

    @Override
    public final void onPurchasesUpdated() {
        // "app.activated" is broadcast only once activation is confirmed.
        if (AppBilling.isActivated()) {
            Intent intent = new Intent("app.activated");
            Program.dispatchLocalBroadcast(intent);
        }
    }

    @Override
    public final void onDestroy() {
        // Speech resources are released before the base class tears the activity down.
        Speech.release();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request 7654, each granted WRITE_EXTERNAL_STORAGE entry starts a local backup. This
        // happens only below Android Q, when the user is logged in to the cloud and track backup
        // is enabled. grantResults is read at the same index as permissions.
        if (requestCode == 7654) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && CloudManager.isLoggedIn() && BackupSettings.isTrackBackupEnabled()) {
                        LocalBackup.start();
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
