/*
 * Application class that sets up process-wide state before any activity runs: theme, locale, the
 * preference and sync stores, purchases, the Parse backend with its model classes, and the
 * osmdroid map cache. It then moves tracks left in an older DiskLruCache folder into Tracks. The
 * application context is kept in a static field, and lifecycle callbacks track the current
 * activity and reapply the chosen language to each new activity. The static helpers for
 * permissions, sharing, unit conversion, duration text and local broadcasts read appContext, so
 * they work only after onCreate has run.
 */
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

import androidx.fragment.app.Fragment;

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

import com.talvenix.sportsprofile.Settings2;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.SyncGlobals;
import com.talvenix.sportsprofile.utils.ThemeColors;
import org.osmdroid.config.DefaultConfigurationProvider;
import com.jakewharton.disklrucache.DiskLruCache;
import java.nio.charset.StandardCharsets;
import unnamed.Languages;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.LocaleHelper;
import androidx.core.content.ContextCompat;
import unnamed.Preferences;
import unnamed.Purchases;
import unnamed.RelatedApps;
import com.talvenix.sportsprofile.models.AppGlobals;
import com.talvenix.sportsprofile.models.Comment;
import com.talvenix.sportsprofile.models.LocationRecord;
import com.talvenix.sportsprofile.models.Post;
import com.talvenix.sportsprofile.models.UserPrefs;
import com.talvenix.sportsprofile.models.Workout;
import com.talvenix.running.utils.Theme;
import unnamed.Tracks;

public class Program extends Application {
    /**
     * Set in onCreate and null before that, so any helper that reads it must not run earlier.
     */
    public static Context appContext;
    public static boolean initialized = false;

    /**
     * Held weakly so a finished activity can still be garbage-collected; getCurrentActivity then
     * returns null.
     */
    public static WeakReference<Activity> currentActivity;

    @Override
    public final void onCreate() {
        // Cached colors and drawables are cleared first so nothing built under a previous theme is
        // reused.
        ThemeColors.clearCache();
        DrawableCache.clearCaches();

        // The theme is applied before super.onCreate. A result of 0 means there is no theme
        // resource, and the manifest theme stays in place.
        int theme = Theme.getThemeResId(this);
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
        // R.string.lang gives the language of the resources the app loaded, used as the starting
        // locale before any saved choice is applied.
        String lang = appContext.getString(R.string.lang);
        LocaleHelper.locale = Locale.forLanguageTag(lang);

        // Copies the first 25 resource names into language tags. The resource qualifier b+es+419
        // becomes the BCP 47 tag es-419 so that entries compare with Locale.toLanguageTag output.
        // Languages.resourceNames must hold at least 25 entries.
        LocaleHelper.languageTags = new String[25];
        for (int i = 0; i < 25; i++)
            if ("b+es+419".equals(Languages.resourceNames[i]))
                LocaleHelper.languageTags[i] = "es-419";
            else
                LocaleHelper.languageTags[i] = Languages.resourceNames[i];

        // Below Android 13 there is no per-app language setting. A tag saved under "lang" in
        // APP_LOCALE is applied here to the default locale and the app resources. It is skipped
        // when empty or when it already equals LocaleHelper.locale, and a failure is only logged.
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
                e.printStackTrace();
            }
        }

        // Assigned ahead of the Preferences reads that follow.
        Preferences.context = appContext.getApplicationContext();
        Settings2.init(appContext);
        // A default is stored only when no equipmentWeightUnits global exists yet: height units
        // "ft" give "lb", and anything else gives "kg". An existing value is never overwritten.
        String weightUnits = SyncGlobals.hasGlobal("equipmentWeightUnits") ? null : "ft".equals(Preferences.getHeightUnits()) ? "lb" : "kg";
        if (weightUnits != null)
            SyncGlobals.putGlobal("equipmentWeightUnits", weightUnits);
        // Registered in onCreate so every activity of the process passes through the callbacks.
        registerActivityLifecycleCallbacks(activityCallbacks);

        Purchases.appName = "running";
        Purchases.prefs = getSharedPreferences("spurchases", Context.MODE_PRIVATE);

        // Parse requires that subclasses are registered and the local datastore enabled before
        // Parse.initialize.
        Parse.enableLocalDatastore(this);
        ParseObject.registerSubclass(UserPrefs.class);
        ParseObject.registerSubclass(Workout.class);
        ParseObject.registerSubclass(LocationRecord.class);
        ParseObject.registerSubclass(AppGlobals.class);
        ParseObject.registerSubclass(Post.class);
        ParseObject.registerSubclass(Comment.class);
        ParseObject.registerSubclass(com.talvenix.sportsprofile.models.PostLike.class);
        // The stored "server" choice, Server_1 by default, selects the primary endpoint; any other
        // value selects the reserve one.
        boolean isMain = TextUtils.equals(Purchases.prefs.getString("server", "Server_1"), "Server_1");
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("PARSE_APP_ID")
                .server(isMain ? "https://primary.example:1338/parse" : "https://reserve.example:1338/parse")
                .enableLocalDataStore()
                .build()
        );
        // New objects get public read access by default. The true argument also grants access to
        // the current user.
        ParseACL defaultACL = new ParseACL();
        defaultACL.setPublicReadAccess(true);
        ParseACL.setDefaultACL(defaultACL, true);
        com.talvenix.sportsprofile.models.ParseManager.setApp(this, Purchases.appName);

        // для загрузки и отображения карт
        DefaultConfigurationProvider config = (DefaultConfigurationProvider) org.osmdroid.config.Configuration.getInstance();
        // osmdroid sends the package name as its user agent. Its base and tile folders live under
        // the app cache dir and are created if missing.
        config.setUserAgentValue(getPackageName());
        File base = new File(getCacheDir(), "osmdroid");
        if (!base.exists())
            base.mkdirs();
        File tiles = new File(base, "tiles");
        if (!tiles.exists()) {
            tiles.mkdirs();
        }
        config.setOsmdroidBasePath(base);
        config.setOsmdroidTileCache(tiles);

        // переносим сохранённые треки
        try {
            // The old tracks folder is on external storage below Android 10 and in internal files
            // from Android 10 on.
            File tracksFile = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                tracksFile = new File(Environment.getExternalStorageDirectory(), "Running/tracks");
            else
                tracksFile = new File(Preferences.context.getFilesDir(), "tracks");
            // Opened with app version 1, one value per entry and a 64 MiB size cap.
            try (DiskLruCache tracksFolder = DiskLruCache.open(tracksFile, 1, 1, 64 * 1024 * 1024)) {
                // Keys are taken from the file names because DiskLruCache has no key listing. get
                // returns null for keys without a readable entry, and those are skipped.
                ArrayList<String> pathes = keysOf(tracksFile);
                int size = pathes.size();
                for (int i = 0; i < size; i++) {
                    String id = pathes.get(i);
                    DiskLruCache.Snapshot snapshot = tracksFolder.get(id);
                    if (snapshot == null)
                        continue;

                    String content = null;
                    // Value 0 is read in full as UTF-8 text, in chunks of 1024 chars.
                    try (Reader reader = new InputStreamReader(snapshot.getInputStream(0), StandardCharsets.UTF_8)) {
                        StringWriter textWriter = new StringWriter();
                        char buffer[] = new char[1024];
                        int n;
                        while ((n = reader.read(buffer)) != -1)
                            textWriter.write(buffer, 0, n);
                        content = textWriter.toString();
                    }
                    if (!TextUtils.isEmpty(content)) {
                        snapshot.close();

                        // преобразуем в long
                        long trackId = Long.parseLong(id);

                        JSONArray path = new JSONArray(content);
                        JSONObject result = new JSONObject();
                        result.put("id", trackId);
                        result.put("data", path);

                        Tracks.add(result);
                        // удаляем старый
                        tracksFolder.remove(id);
                    }
                }
            }

        } catch (final Exception e) {
            // Errors are only logged so startup continues.
            e.printStackTrace();
        }
    }

    // DiskLruCache keeps value 0 of each clean entry in the file "<key>.0".
    private static ArrayList<String> keysOf(File dir) {
        // Example: the names "42.0", "42.1" and "journal" yield only "42". A missing folder gives
        // an empty list, because list returns null for it.
        ArrayList<String> keys = new ArrayList<>();
        String[] names = dir.list();
        if (names != null)
            for (String name : names)
                if (name.endsWith(".0"))
                    keys.add(name.substring(0, name.length() - 2));
        return keys;
    }

    @Override
    public final void attachBaseContext(Context base) {
        // The base context is wrapped before it is attached, so the application's resources use
        // LocaleHelper's locale from the start.
        base = LocaleHelper.wrap(base);
        super.attachBaseContext(base);
    }

    public static final ActivityLifecycleCallbacks activityCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Each of these callbacks changes currentActivity only when the activity differs from
            // the one held, so repeated events for the same activity keep the existing reference.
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
                    // Below Android 13, the tag saved in APP_LOCALE is reapplied to each new
                    // activity's resources when their first locale differs from it.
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
                // Errors are only logged, so a locale problem never stops the activity from being
                // created.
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
     * Null when no activity has been seen yet or the last one has been collected.
     */
    public static Activity getCurrentActivity() {
        if (currentActivity == null)
            return null;
        return currentActivity.get();
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * True when the permission is already held. Otherwise asks for it, the answer coming back to
     * the fragment's onRequestPermissionsResult with requestCode, and returns false.
     */
    public static boolean requestPermission(int requestCode, Activity activity, Fragment fragment, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        fragment.requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    /**
     * True when some activity can handle the intent.
     */
    public static boolean canResolveIntent(Intent intent) {
        return intent.resolveActivity(appContext.getPackageManager()) != null;
    }

    /**
     * Offers the app's share text to the apps that can send it.
     */
    public static void shareApp() {
        Activity activity = getCurrentActivity();
        if (activity == null)
            return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_link));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // перевод единиц из dp в px
    public static int dpToPx(float dp) {
        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        // Example: 8.5 dp at density 2.0 gives 17 px. The result is rounded to the nearest pixel.
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    public static String getQuantityText(int resId, int number) {
        // number both selects the plural form and fills the format argument, so for 5 the form for
        // 5 is chosen and formatted with 5.
        return appContext.getResources().getQuantityString(resId, number, number);
    }

    public static String formatDuration(int minutes, int seconds) {
        // Example: (5, 0) gives the minutes plural for 5, and (0, 30) gives the seconds plural for
        // 30. (2, 15) gives "2 <short minutes> 15 <short seconds>" in LocaleHelper.locale. (0, 0)
        // takes this first branch.
        if (seconds == 0)
            return getQuantityText(R.plurals.minutes, minutes);
        if (minutes == 0)
            return getQuantityText(R.plurals.seconds, seconds);
        return String.format(LocaleHelper.locale, "%d %s %d %s", minutes, appContext.getString(R.string.short_minutes), seconds, appContext.getString(R.string.short_seconds));
    }

    public static void dispatchLocalBroadcast(Intent intent) {
        // Only receivers registered with LocalBroadcastManager inside this process receive it.
        LocalBroadcastManager.getInstance(Program.appContext).sendBroadcast(intent);
    }
}
