package com.talvenix.running;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseObject;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DataCache;
import unnamed.DefaultMapConfigProvider;
import unnamed.DiskCache;
import unnamed.Encodings;
import unnamed.Languages;
import unnamed.LocalBroadcasts;
import unnamed.LocaleHelper;
import unnamed.MapConfig;
import unnamed.MemoryCaches;
import unnamed.PermissionUtils;
import unnamed.Preferences;
import unnamed.Purchases;
import unnamed.RelatedApps;
import unnamed.RemotePlan;
import unnamed.RemoteProfile;
import unnamed.RemoteRecord;
import unnamed.RemoteResult;
import unnamed.RemoteTrack;
import unnamed.RemoteWorkout;
import unnamed.Settings;
import unnamed.Themes;
import unnamed.Tracks;

/**
 * Application entry point. It clears caches, applies the saved language, configures Parse and
 * maps, and moves old tracks into Tracks.
 */
public class Program extends Application {
    public static Context appContext;
    public static boolean initialized = false;

    /**
     * The weak reference lets a finished activity be garbage-collected.
     */
    public static WeakReference<Activity> currentActivity;

    @Override
    public final void onCreate() {
        // Caches are emptied before any other startup step runs.
        DataCache.entries.clear();
        MemoryCaches.primary.evictAll();
        MemoryCaches.secondary.evictAll();

        // The theme is applied before super.onCreate. A theme id of 0 keeps the manifest theme.
        int theme = Themes.getThemeId(this);
        if (theme != 0)
            setTheme(theme);
        super.onCreate();

        // пакеты других приложений
        RelatedApps.packages = new String[]{
                "com.talvenix.dumbbells",
                "com.talvenix.weightloss",
                "com.talvenix.tabatatraining",
                "com.talvenix.flexibility",
                "com.talvenix.abdominal",
                "com.talvenix.kettlebell",
                "com.talvenix.pilates",
                "com.talvenix.bodybuilding",
                "com.talvenix.barbell",
                "com.talvenix.sportsman",
                "com.talvenix.legsplits",
                "com.talvenix.yoga"};

        appContext = getApplicationContext();
        String lang = appContext.getString(R.string.lang);
        LocaleHelper.locale = Locale.forLanguageTag(lang);

        // Reads exactly 25 entries, so Languages.resourceNames must hold at least 25. The resource
        // qualifier "b+es+419" becomes the language tag "es-419".
        LocaleHelper.languageTags = new String[25];
        for (int i = 0; i < 25; i++)
            if ("b+es+419".equals(Languages.resourceNames[i]))
                LocaleHelper.languageTags[i] = "es-419";
            else
                LocaleHelper.languageTags[i] = Languages.resourceNames[i];

        // Before Android 13 the language chosen in the app is kept in the "APP_LOCALE"
        // preferences. It is applied only when it differs from the resource language.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            try {
                // на старых устройствах извлекаем сохранённый вручную
                final SharedPreferences prefs = getSharedPreferences("APP_LOCALE", MODE_PRIVATE);
                final String langTag = prefs.getString("lang", null);
                if (!TextUtils.isEmpty(langTag)) {
                    final Locale locale = Locale.forLanguageTag(langTag);
                    if (!LocaleHelper.locale.equals(locale)) {
                        Locale.setDefault(locale);
                        Resources resources = getResources();
                        Configuration config = resources.getConfiguration();
                        config.setLocales(new LocaleList(locale));
                        resources.updateConfiguration(config, resources.getDisplayMetrics());
                        LocaleHelper.locale = locale;
                    }
                }
            } catch (Exception e) {
                // A failure here leaves the resource language in place and startup continues.
                e.printStackTrace();
            }
        }

        // Assigned before the first Preferences call below.
        Preferences.context = appContext.getApplicationContext();
        // Weight units are set only when none are stored: "lb" for feet distances, otherwise "kg".
        // An existing value is never overwritten.
        String weightUnits = Settings.getValues().has("equipmentWeightUnits") ? null : "ft".equals(Preferences.getDistanceUnits()) ? "lb" : "kg";
        if (weightUnits != null)
            Settings.putString("equipmentWeightUnits", weightUnits);
        registerActivityLifecycleCallbacks(activityCallbacks);

        Purchases.appName = "running";
        Purchases.prefs = getSharedPreferences("spurchases", Context.MODE_PRIVATE);

        Parse.enableLocalDatastore(this);
        // Subclasses are registered before Parse.initialize.
        ParseObject.registerSubclass(RemoteProfile.class);
        ParseObject.registerSubclass(RemoteWorkout.class);
        ParseObject.registerSubclass(RemoteTrack.class);
        ParseObject.registerSubclass(RemotePlan.class);
        ParseObject.registerSubclass(RemoteResult.class);
        ParseObject.registerSubclass(RemoteRecord.class);
        // A missing "server" value counts as Server_1 and selects the primary host.
        boolean isMain = TextUtils.equals(Purchases.prefs.getString("server", "Server_1"), "Server_1");
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("PARSE_APP_ID")
                .server(isMain ? "https://primary.example:1338/parse" : "https://reserve.example:1338/parse")
                .enableLocalDataStore()
                .build()
        );
        ParseACL defaultACL = new ParseACL();
        defaultACL.setPublicReadAccess(true);
        // New objects are publicly readable. The true argument also grants the current user
        // access.
        ParseACL.setDefaultACL(defaultACL, true);

        // для загрузки и отображения карт
        DefaultMapConfigProvider config = (DefaultMapConfigProvider) MapConfig.getInstance();
        config.userAgent = getPackageName();
        File base = new File(getCacheDir(), "osmdroid");
        // The results of mkdirs are not checked.
        if (!base.exists())
            base.mkdirs();
        File tiles = new File(base, "tiles");
        if (!tiles.exists()) {
            tiles.mkdirs();
        }
        ((DefaultMapConfigProvider) MapConfig.getInstance()).basePath = base;
        ((DefaultMapConfigProvider) MapConfig.getInstance()).tileCache = tiles;

        // переносим сохранённые треки
        try {
            File tracksFile = null;
            // Below Android 10 old tracks live on external storage, otherwise in internal files.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                tracksFile = new File(Environment.getExternalStorageDirectory(), "Running/tracks");
            else
                tracksFile = new File(Preferences.context.getFilesDir(), "tracks");
            try (DiskCache tracksFolder = DiskCache.open(tracksFile)) {
                // The keys are copied first because entries are removed inside the loop.
                ArrayList<String> pathes = new ArrayList<>(tracksFolder.entries.keySet());
                int size = pathes.size();
                for (int i = 0; i < size; i++) {
                    String id = pathes.get(i);
                    DiskCache.Snapshot snapshot = tracksFolder.get(id);
                    if (snapshot == null)
                        continue;

                    String content = null;
                    try (Reader reader = new InputStreamReader(snapshot.streams[0], Encodings.DEFAULT)) {
                        StringWriter textWriter = new StringWriter();
                        char buffer[] = new char[1024];
                        int n;
                        while ((n = reader.read(buffer)) != -1)
                            textWriter.write(buffer, 0, n);
                        content = textWriter.toString();
                    }
                    // Empty entries are left in place. Non-empty ones are closed before being
                    // removed.
                    if (!TextUtils.isEmpty(content)) {
                        snapshot.close();

                        // преобразуем в long
                        long id_long = Long.parseLong(id);

                        JSONArray path = new JSONArray(content);
                        JSONObject result = new JSONObject();
                        result.put("id", id_long);
                        result.put("data", path);

                        Tracks.add(result);
                        // удаляем старый
                        tracksFolder.remove(id);
                    }
                }
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void attachBaseContext(Context base) {
        // Wraps the base context with the app language before it is attached.
        base = LocaleHelper.wrap(base);
        super.attachBaseContext(base);
    }

    public static final ActivityLifecycleCallbacks activityCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Recording the same activity again is skipped, so no new reference is created.
            if (Program.getCurrentActivity() == activity)
                return;
            currentActivity = new WeakReference<>(activity);
            try {
                // проверяем язык приложения
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    final Locale langRes = activity.getResources().getConfiguration().getLocales().get(0);
                    if (!TextUtils.equals(langRes.getISO3Language(), LocaleHelper.locale.getISO3Language())) {
                        Log.d("# Localize", langRes.getISO3Language() + " != " + LocaleHelper.locale.getISO3Language());
                        // если выбранный язык есть среди переводов приложения
                        final String langTag = langRes.toLanguageTag();
                        for (String t : LocaleHelper.languageTags) {
                            if (t.equals(langTag)) {
                                LocaleHelper.applyLocale(activity);
                                break;
                            }
                        }
                    }
                } else {
                    // Before Android 13 every new activity gets the saved language forced into its
                    // resources.
                    final SharedPreferences prefs = activity.getSharedPreferences("APP_LOCALE", MODE_PRIVATE);
                    final String langTag = prefs.getString("lang", null);
                    if (!TextUtils.isEmpty(langTag)) {
                        final Resources resources = activity.getResources();
                        final Configuration config = resources.getConfiguration();
                        final Locale currentLocale = config.getLocales().get(0);
                        final Locale locale = Locale.forLanguageTag(langTag);
                        if (!currentLocale.equals(locale)) {
                            Locale.setDefault(locale);
                            config.setLocales(new LocaleList(locale));
                            resources.updateConfiguration(config, resources.getDisplayMetrics());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (Program.getCurrentActivity() == activity)
                return;
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (Program.getCurrentActivity() == activity)
                return;
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Returns null before any activity is created or after the last one is collected.
     */
    public static Activity getCurrentActivity() {
        if (currentActivity == null)
            return null;
        return currentActivity.get();
    }

    public static boolean hasPermission(String permission) {
        return PermissionUtils.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // перевод единиц из dp в px
    public static int dpToPx(float dp) {
        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        // Rounds to the nearest pixel, e.g. 10 dp at density 2.625 is 26.25, which gives 26.
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    public static String getQuantityText(int resId, int number) {
        // The number both selects the plural form and fills the format argument.
        return appContext.getResources().getQuantityString(resId, number, number);
    }

    /**
     * Examples: (5, 0) gives the minutes plural only, (0, 30) the seconds plural only, and (1, 30)
     * gives "1 <min> 30 <sec>". (0, 0) gives the minutes plural for 0.
     */
    public static String formatDuration(int minutes, int seconds) {
        if (seconds == 0)
            return getQuantityText(R.plurals.minutes, minutes);
        if (minutes == 0)
            return getQuantityText(R.plurals.seconds, seconds);
        return String.format(LocaleHelper.locale, "%d %s %d %s", minutes, appContext.getString(R.string.short_minutes), seconds, appContext.getString(R.string.short_seconds));
    }

    public static void dispatchLocalBroadcast(Intent intent) {
        LocalBroadcasts manager = LocalBroadcasts.getInstance(Program.appContext);
        // All matching and queuing run while holding the receivers lock.
        synchronized (manager.receivers) {
            final String action = intent.getAction();
            final String type = intent.resolveTypeIfNeeded(manager.context.getContentResolver());
            final Uri data = intent.getData();
            final String scheme = intent.getScheme();
            final Set<String> categories = intent.getCategories();

            final boolean debug = (intent.getFlags() & Intent.FLAG_DEBUG_LOG_RESOLUTION) != 0;
            if (debug)
                Log.v("LocalBroadcastManager", "Resolving type " + type + " scheme " + scheme + " of intent " + intent);

            // Receivers are looked up by action only. An action with no receivers does nothing.
            ArrayList<LocalBroadcasts.ReceiverEntry> entries = manager.actions.get(intent.getAction());
            if (entries != null) {
                if (debug)
                    Log.v("LocalBroadcastManager", "Action list: " + entries);

                ArrayList<LocalBroadcasts.ReceiverEntry> stickyEntries = null;
                for (int i = 0; i < entries.size(); i++) {
                    LocalBroadcasts.ReceiverEntry receiver = entries.get(i);
                    if (debug)
                        Log.v("LocalBroadcastManager", "Matching against filter " + receiver.filter);

                    // The broadcasting flag skips an entry already collected in this pass.
                    if (receiver.broadcasting) {
                        if (debug)
                            Log.v("LocalBroadcastManager", "  Filter's target already added");
                        continue;
                    }

                    int match = receiver.filter.match(action, type, scheme, data, categories, "LocalBroadcastManager");
                    if (match >= 0) {
                        if (debug)
                            Log.v("LocalBroadcastManager", "  Filter matched!  match=0x" + Integer.toHexString(match));
                        if (stickyEntries == null) {
                            stickyEntries = new ArrayList<>();
                        }
                        stickyEntries.add(receiver);
                        receiver.broadcasting = true;
                    } else {
                        if (debug) {
                            String reason = "unknown reason";
                            // Negative match codes are translated only for the debug log.
                            switch (match) {
                                case -4:
                                    reason = "category";
                                    break;
                                case -3:
                                    reason = "action";
                                    break;
                                case -2:
                                    reason = "data";
                                    break;
                                case -1:
                                    reason = "type";
                                    break;
                            }
                            Log.v("LocalBroadcastManager", "  Filter did not match: " + reason);
                        }
                    }
                }
                if (stickyEntries != null) {
                    for (int i = 0; i < stickyEntries.size(); i++) {
                        // Flags are cleared before queuing so later broadcasts can match these
                        // entries again.
                        stickyEntries.get(i).broadcasting = false;
                    }
                    manager.pendingBroadcasts.add(new LocalBroadcasts.PendingBroadcast(intent, stickyEntries));
                    // At most one message 1 is kept in the handler queue.
                    if (!manager.handler.hasMessages(1)) {
                        manager.handler.sendEmptyMessage(1);
                    }
                }
            }
        }
    }
}
