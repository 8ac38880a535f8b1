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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.b;
import com.talvenix.running.Program;
import com.talvenix.running.R;

import unnamed.Account;
import unnamed.ActivationReminder;
import unnamed.AppBilling;
import unnamed.BackupSettings;
import unnamed.BaseFragment;
import unnamed.BillingEvents;
import unnamed.BillingManager;
import unnamed.BillingQuery;
import unnamed.Colors;
import unnamed.CompatActionBar;
import unnamed.CompatDelegateImpl;
import unnamed.ConnectionCallback;
import unnamed.DecorActionBar;
import unnamed.Errors;
import unnamed.HomeFragment;
import unnamed.ImageCaches;
import unnamed.Launch;
import unnamed.LocalBackup;
import unnamed.LocaleHelper;
import unnamed.MainMenuListener;
import unnamed.NavigationActivity;
import unnamed.NavigationMenu;
import unnamed.Navigator;
import unnamed.Prefs;
import unnamed.ProductInfo;
import unnamed.ProgramFragment;
import unnamed.Session;
import unnamed.SessionDetailsFragment;
import unnamed.SessionFragment;
import unnamed.Speech;
import unnamed.Startup;
import unnamed.ThemeHelper;
import unnamed.ToolbarBackedActionBar;
import unnamed.TrainingProgram;

public class MainActivity extends NavigationActivity implements BillingEvents.Listener {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Created first so the billing manager exists by the time onResume queries it.
        billingHelper = new AppBilling(this, this);
        Startup.init();
        getCompatDelegate().requestFeature(109);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Cleared before the theme is applied, so nothing cached before this creation is reused.
        Colors.cache.clear();
        ImageCaches.main.evictAll();
        ImageCaches.extra.evictAll();
        int theme = ThemeHelper.getThemeId(this);
        if (theme != 0) {
            setTheme(theme);
        }
        int t = ThemeHelper.getThemeId(this);
        if (t != 0) {
            setTheme(t);
        }
        themeApplied = true;
        // The theme must be applied before super.onCreate inflates any views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Installs the toolbar as the action bar. This fails if the window decor already supplies
        // one. Otherwise the old bar is destroyed and the menu inflater is reset. The menu
        // callback then points at the toolbar, or is cleared when there is no toolbar.
        CompatDelegateImpl delegate = (CompatDelegateImpl) getCompatDelegate();
        Object host = delegate.host;
        if (host instanceof Activity) {
            delegate.ensureSubDecor();
            CompatActionBar actionBar = delegate.actionBar;
            if (actionBar instanceof DecorActionBar) {
                Errors.illegalState("This Activity already has an action bar supplied by the window decor. Do not request Window.FEATURE_SUPPORT_ACTION_BAR and set windowActionBar to false in your theme to use a Toolbar instead.");
                return;
            }
            delegate.menuInflater = null;
            if (actionBar != null) {
                actionBar.destroy();
            }
            delegate.actionBar = null;
            if (toolbar != null) {
                ToolbarBackedActionBar toolbarBar = new ToolbarBackedActionBar(toolbar, ((Activity) host).getTitle(), delegate.windowCallback);
                delegate.actionBar = toolbarBar;
                delegate.windowCallback.menuCallback = toolbarBar.menuCallback;
                toolbar.setBackInvokedCallbackEnabled(true);
            } else {
                delegate.windowCallback.menuCallback = null;
            }
            delegate.invalidateOptionsMenu();
        }
        // The speech engine started here is shut down in onDestroy.
        Speech.init(this, Program.appContext.getString(R.string.lang));
    }

    public AppBilling billingHelper;

    @Override
    public final String getStartFragment() {
        return HomeFragment.class.getName();
    }

    @Override
    public final NavigationMenu createNavigation() {
        return new NavigationMenu(new MainMenuListener(this));
    }

    @Override
    public final boolean handleBackPressed(Fragment fragment) {
        // Only BaseFragment can consume back; any other fragment returns false.
        if (fragment instanceof BaseFragment)
            return ((BaseFragment) fragment).onBackPressed();
        return false;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // refresh owned in-app products and subscriptions
        BillingManager manager = billingHelper;
        // Each query runs at once if connected, otherwise after the connection callback. If there
        // is no client, nothing is refreshed.
        BillingQuery inAppQuery = new BillingQuery(manager, "inapp", (byte) 2);
        b inAppClient = manager.client;
        if (inAppClient != null) {
            if (manager.connected) {
                inAppQuery.run();
            } else {
                inAppClient.e(new ConnectionCallback(manager, inAppQuery));
            }
        }
        BillingQuery subsQuery = new BillingQuery(manager, "subs", (byte) 2);
        b subsClient = manager.client;
        if (subsClient != null) {
            if (manager.connected) {
                subsQuery.run();
            } else {
                subsClient.e(new ConnectionCallback(manager, subsQuery));
            }
        }

        Window window = getWindow();
        if (window != null) {
            // Re-applied on every resume so a changed setting takes effect on return. The default
            // is off.
            if (Prefs.getBoolean("pref_screen_on", false)) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Start order: a pending launch target wins (screen before program), then an active
        // session, then run counting. The program branch expects a program whenever screen is
        // null.
        Launch.Target initialResultValue = Launch.pending;
        if (initialResultValue != null) {
            if (initialResultValue.screen != null) {
                Navigator.openScreen(initialResultValue.screen);
                Navigator.commit();
                return;
            }

            TrainingProgram program = initialResultValue.program;
            Bundle args = new Bundle();
            args.putString("id", program.id);
            Navigator.open(ProgramFragment.class, args, false);
            Navigator.commit();
            return;
        }

        if (Session.active != null) {
            Navigator.open(SessionFragment.class, new Bundle(), false);
            Navigator.open(SessionDetailsFragment.class, new Bundle(), false);
            return;
        }

        // Counted only on a fresh start, not on recreation. The count starts at 1, so the reminder
        // appears 2 s after the 11th and later launches while not activated.
        if (savedInstanceState == null) {
            int count = Prefs.getInt(0, "app_run_count") + 1;
            Prefs.putInt(count, "app_run_count");
            if (count > 10) {
                if (!AppBilling.isActivated()) {
                    findViewById(R.id.toolbar).postDelayed(new ActivationReminder(), 2000);
                }
            }
        }
    }

    @Override
    public final void onProductDetails(ProductInfo skuDetails) {
        String iso3 = LocaleHelper.locale.getISO3Language();
        // True only when the locale language is "rus" and the price currency is "RUB"; any other
        // combination gives false.
        Program.initialized = "rus".equalsIgnoreCase(iso3) && "RUB".equalsIgnoreCase(skuDetails.currencyCode);
        Intent intent = new Intent("app.activated");
        Program.dispatchLocalBroadcast(intent);
    }

    @Override
    public final void onPurchaseError(String sku) {
    }

    /**
     * Same local broadcast action as onProductDetails sends.
     */
    @Override
    public final void onPurchasesUpdated() {
        if (AppBilling.isActivated()) {
            Intent intent = new Intent("app.activated");
            Program.dispatchLocalBroadcast(intent);
        }
    }

    @Override
    public final void onDestroy() {
        // A shutdown error is only logged, and the reference is cleared either way.
        TextToSpeech tts = Speech.tts;
        if (tts != null) {
            try {
                tts.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Speech.tts = null;
        AudioManager audioManager = Speech.audioManager;
        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
            Speech.audioManager = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Local backup starts for request 7654 only below Android Q, and only when signed in with
        // track backup enabled. It runs once for every granted storage entry.
        if (requestCode == 7654) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && Account.isSignedIn() && BackupSettings.isTrackBackupEnabled()) {
                        LocalBackup.start();
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
