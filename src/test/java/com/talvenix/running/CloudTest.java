/*
 * Robolectric tests of cloud sign-in, sync, the nearby-user list and account deletion, run against
 * a live Parse server. Tests sign in either through the settings screen's hidden credentials
 * dialog or directly through CloudManager. They create other users with anonymous sign-up and wipe
 * local preferences between roles to act as a fresh device. Parse work runs on background threads
 * while the app's continuations are posted to the main looper. waitFor therefore idles that looper
 * in a loop until a condition holds, and fails after 20 seconds.
 */
package com.talvenix.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.activities.SettingsActivity;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.core.Workout;
import com.talvenix.running.data.WorkoutUtils;
import com.talvenix.running.fragments.StatisticsDetailFragment;
import com.talvenix.running.utils.CloudSync;
import com.talvenix.running.utils.Navigator;
import com.talvenix.sportsprofile.Settings2;
import com.talvenix.sportsprofile.fragments.settings.SettingsCloudFragment;
import com.talvenix.sportsprofile.models.LocationRecord;
import com.talvenix.sportsprofile.models.Post;
import com.talvenix.sportsprofile.utils.SyncGlobals;
import com.talvenix.sportsprofile.utils.SyncUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.CloudManager;
import unnamed.LocaleHelper;
import unnamed.Preferences;

/**
 * The cloud jobs against the parse-server of stubs/parse-server (README: server.sh start), which
 * surefire names in -Dparse.server; the test user is the one server.sh makes.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * These are the credentials of the user the server's setup creates; other users are made per
     * test.
     */
    private static final String TEST_USER = "tester", TEST_PASSWORD = "test-password";

    @Test
    public void testUserSignsInWithTheRightPasswordOnly() throws Exception {
        // Reaches the cloud settings through the home screen and the settings activity, as a user
        // would.
        SettingsCloudFragment screen = openCloudSettings();
        enterCredentials(screen, TEST_USER, "wrong-password");
        // The toast is posted from a continuation on the main looper, so the test waits for it
        // instead of asserting at once.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A failed login shows this text and leaves the test-user flag off.
        assertEquals("Invalid username/password.", ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.getBoolean("pref_test_user", false));

        enterCredentials(screen, TEST_USER, TEST_PASSWORD);
        // Success is observed through the stored flag rather than the toast.
        waitFor(() -> Preferences.getBoolean("pref_test_user", false));
        assertEquals("You have enabled a test user.", ShadowToast.getTextOfLatestToast());
        assertEquals(TEST_USER, ParseUser.getCurrentUser().getString("username"));
        assertTrue(CloudManager.isLoggedIn());
    }

    @Test
    public void syncSendsDataUpAndBringsItBackToAFreshInstall() throws Exception {
        // Creates the main activity first, so the app is started as it would be on a device.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Clears any local state left by an earlier test before signing in.
        freshInstall();
        signIn(TEST_USER, TEST_PASSWORD);
        // The current time makes the workout id and log dates unique on the shared server across
        // runs.
        long date = System.currentTimeMillis();
        Workout workout = new Workout();
        workout.setId("cloud-" + date);
        workout.setTitle("Cloud run");
        workout.addExercise(new Workout.ExerciseItem("run", 5));
        AppSettings.saveWorkout(workout);
        // Two logs one second apart, so the sync has to carry more than one record.
        AppSettings.addStatistic(log(date, null));
        AppSettings.addStatistic(log(date + 1000, null));
        // A non-default setting and a global value check that preferences travel with the sync
        // too.
        Settings2.getPrefs().edit().putBoolean("pref_voice", false).commit();
        SyncGlobals.putGlobal("weight", 71.5);
        // Set locally to show later that this flag does not come back from the server.
        Preferences.putBoolean("pref_test_user", true);

        // sync starts background work; the waits below poll the server until the data arrive.
        SyncUtils.sync();
        // Waits for the later log, then checks the earlier one directly.
        waitFor(() -> cloudDates(ParseUser.getCurrentUser()).contains(date + 1000));
        assertTrue(cloudDates(ParseUser.getCurrentUser()).contains(date));
        // The workout is looked up on the server as its own object, matched by user, app and id.
        waitFor(() -> !findQuietly(ParseQuery.getQuery(com.talvenix.sportsprofile.models.Workout.class)
                .whereEqualTo("user", ParseUser.getCurrentUser()).whereEqualTo("app", "running").whereEqualTo("id", "cloud-" + date)).isEmpty());

        // Wipes local data and the throttle but leaves the Parse session alone, so the second sync
        // pulls data for the same user.
        freshInstall();
        SyncUtils.sync();
        // A nonzero last_sync_time marks that the download has finished.
        waitFor(() -> Preferences.getPrefs().getLong("last_sync_time", 0) != 0);
        assertEquals("Cloud run", AppSettings.findWorkout("cloud-" + date).getTitle());
        List<Long> dates = new ArrayList<>();
        for (TrainingLog item : AppSettings.getStatistics(false))
            dates.add(item.date);
        assertTrue(dates.contains(date) && dates.contains(date + 1000));
        assertFalse(AppSettings.isVoiceEnabled());
        // With a tolerance of 0, the weight must come back exactly.
        assertEquals(71.5, SyncGlobals.getGlobalDouble("weight"), 0);
        // the account's own state stays on its device
        assertFalse(Preferences.getBoolean("pref_test_user", false));

        // Opening the screen again shows the last sync time as the preference's summary.
        Preference sync = openCloudSettings().findPreference("pref_sync_cloud");
        long time = Preferences.getPrefs().getLong("last_sync_time", 0);
        // Formats the time with day, full month name and 24-hour clock in the app locale; the
        // result must equal the summary text exactly.
        assertEquals(new SimpleDateFormat("dd MMMM, HH:mm", LocaleHelper.locale).format(new Date(time)), sync.getSummary().toString());
    }

    @Test
    public void nearbyUsersLogShowsOnTheStatisticsDetail() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A random six-character suffix keeps these users apart from those of earlier runs.
        String name = "Runner" + UUID.randomUUID().toString().substring(0, 6);
        // The newly signed-in user owns the log synced next.
        ParseUser other = newUser("Nearby", name);
        long date = System.currentTimeMillis();
        // The own log added later at 48.11, 11.51 lies about 1.3 km from here: 0.01 degree of
        // latitude is about 1.1 km and 0.01 of longitude about 0.74 km at this latitude.
        AppSettings.addStatistic(log(date, location(48.1, 11.5)));
        SyncUtils.sync();
        waitFor(() -> cloudDates(other).contains(date));
        // a runner outside the 25 km circle (Saint Petersburg, about 1,900 km off) is not listed
        ParseUser far = newUser("Far", name);
        AppSettings.addStatistic(log(date, location(59.93, 30.36)));
        SyncUtils.sync();
        waitFor(() -> cloudDates(far).contains(date));

        // Back to the test user on a wiped device, with a log close to the first runner's.
        freshInstall();
        signIn(TEST_USER, TEST_PASSWORD);
        TrainingLog mine = log(date + 1000, location(48.11, 11.51));
        AppSettings.addStatistic(mine);
        SyncUtils.sync();
        waitFor(() -> cloudDates(ParseUser.getCurrentUser()).contains(date + 1000));

        // The detail screen receives the log as its statistics parameter, in TrainingLog's string
        // form.
        Bundle params = new Bundle();
        params.putString("statistics", mine.toString());
        // Starts the main activity with an intent naming the detail fragment, as the app's
        // navigation does.
        MainActivity detail = Robolectric.buildActivity(MainActivity.class, Navigator.createIntent(RuntimeEnvironment.getApplication(),
                MainActivity.class, StatisticsDetailFragment.class, params, false)).setup().get();
        // Other users are shown by first and last name; the lookup is asynchronous, so the test
        // waits.
        waitFor(() -> texts(detail.getWindow().getDecorView()).contains("Nearby " + name));
        // Checked only once the near user is listed, so the far one had the same chance to appear.
        assertFalse(texts(detail.getWindow().getDecorView()).contains("Far " + name));
    }

    @Test
    public void deleteAccountRemovesTheCallersObjectsAndUser() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // saveEventually followed by waitForCompletion puts the post on the server before the
        // deletion is tried.
        ParseUser user = newUser("Leaving", "Runner");
        Post post = WorkoutUtils.createPost(RuntimeEnvironment.getApplication(), log(System.currentTimeMillis(), null));
        post.saveEventually().waitForCompletion();

        SettingsCloudFragment screen = openCloudSettings();
        Preference delete = screen.findPreference("dummy_remove_account");
        // The delete entry is enabled while a user is signed in.
        assertTrue(delete.isEnabled());
        // a deletion that cannot reach the server shows its error and leaves the account as it is
        String server = System.getProperty("parse.server");
        // Points Parse at an address the test treats as unreachable, so the deletion request
        // fails.
        System.setProperty("parse.server", "http://127.0.0.1:9/parse");
        try {
            Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication()).applicationId("PARSE_APP_ID").build());
            // Clears earlier toasts, so the wait below sees only the deletion's error.
            ShadowToast.reset();
            delete.performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            System.setProperty("parse.server", server);
            Parse.initialize(new Parse.Configuration.Builder(RuntimeEnvironment.getApplication()).applicationId("PARSE_APP_ID").build());
        }
        // A failed deletion keeps the entry enabled and the user signed in.
        assertTrue(delete.isEnabled());
        assertTrue(CloudManager.isLoggedIn());

        delete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The entry becomes disabled once the deletion has finished.
        waitFor(() -> !delete.isEnabled());
        // Deletion also turns cloud sync off, both on screen and in the stored preferences.
        assertFalse(((androidx.preference.CheckBoxPreference) screen.findPreference("pref_sync_cloud")).isChecked());
        assertFalse(Preferences.getBoolean("pref_sync_cloud", true));
        assertFalse(CloudManager.isLoggedIn());
        // The post and the user are both gone: fetching either by id fails with OBJECT_NOT_FOUND.
        assertEquals(ParseException.OBJECT_NOT_FOUND, assertThrows(ParseException.class,
                () -> ParseQuery.getQuery(Post.class).get(post.getObjectId())).getCode());
        assertEquals(ParseException.OBJECT_NOT_FOUND, assertThrows(ParseException.class,
                () -> ParseQuery.getQuery(ParseUser.class).get(user.getObjectId())).getCode());
    }

    /**
     * A training log of one run exercise, with duration 600 and exercise value 600, at the given
     * date and with an optional location.
     */
    private static TrainingLog log(long date, Location location) {
        TrainingLog log = new TrainingLog();
        log.date = date;
        log.duration = 600;
        log.addExercise("run", 600);
        log.location = location;
        return log;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /** The dates of the user's training logs on the server (this app's). */
    private static List<Long> cloudDates(ParseUser user) {
        List<Long> dates = new ArrayList<>();
        // Only this app's records are read, up to 1000; each record's data carries the log date.
        for (LocationRecord record : findQuietly(ParseQuery.getQuery(LocationRecord.class).whereEqualTo("user", user).whereEqualTo("app", "running").setLimit(1000)))
            dates.add(record.getData().optLong("date"));
        return dates;
    }

    /**
     * Turns the checked ParseException into an AssertionError, so queries can run inside
     * BooleanSupplier lambdas, which cannot throw checked exceptions.
     */
    private static <T extends com.parse.ParseObject> List<T> findQuietly(ParseQuery<T> query) {
        try {
            return query.find();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's data goes, as on a new device; CloudSync's throttle lives in memory and goes too. */
    private static void freshInstall() throws Exception {
        // Clears the default preferences, the same store that Preferences reads.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Settings2.getLocalPrefs().edit().clear().commit();
        // The field is private, so reflection resets it; 0 matches a freshly loaded class.
        java.lang.reflect.Field lastSync = CloudSync.class.getDeclaredField("lastSyncTime");
        lastSync.setAccessible(true);
        lastSync.setLong(null, 0);
    }

    /** The test-user login of SettingsCloudFragment. */
    private static void signIn(String login, String password) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("username", login);
        params.put("password", password);
        // CloudManager takes the login fields through these static fields before loginTask reads
        // them.
        CloudManager.usernameField = "username";
        CloudManager.loginParams = params;
        // Blocks until the login finishes and rethrows any error it ended with.
        waitResult(CloudManager.loginTask(true));
    }

    /** Another user, signed in (anonymous sign-up) and named as the app names a new user. */
    private static ParseUser newUser(String first, String last) throws Exception {
        // Clears local data first, so the new user does not inherit the previous user's state.
        freshInstall();
        HashMap<String, String> auth = new HashMap<>();
        // A random id makes every anonymous sign-up a new account.
        auth.put("id", UUID.randomUUID().toString());
        ParseUser user = waitResult(ParseUser.logInWithInBackground("anonymous", auth));
        user.put("first_name", first);
        user.put("first_name_l", first.toLowerCase());
        user.put("last_name", last);
        user.put("last_name_l", last.toLowerCase());
        // save blocks until the names are stored on the server.
        user.save();
        return user;
    }

    private static <T> T waitResult(bolts.Task<T> task) throws Exception {
        task.waitForCompletion();
        // getError returns an Exception, so it can be thrown as it is.
        if (task.isFaulted())
            throw task.getError();
        return task.getResult();
    }

    private static SettingsCloudFragment openCloudSettings() {
        // openSettingsFragment starts an intent from the home activity, which Robolectric records
        // instead of launching.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Navigator.openSettingsFragment(SettingsCloudFragment.class);
        Intent intent = shadowOf(home).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Lets the fragment transaction finish before the screen is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsCloudFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Seven taps on the toolbar open the credentials dialog, which gets login and password. */
    private static void enterCredentials(SettingsCloudFragment screen, String login, String password) {
        // Clears toasts, so a later wait for a toast sees only this login's.
        ShadowToast.reset();
        View toolbar = screen.requireActivity().findViewById(R.id.toolbar);
        for (int i = 0; i < 7; i++)
            toolbar.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        // The first field found in view order is the login and the second is the password.
        fields.get(0).setText(login);
        fields.get(1).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void collect(View view, List<EditText> fields) {
        // The walk is depth first, so fields are collected in layout order.
        if (view instanceof EditText)
            fields.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), fields);
    }

    /**
     * Collects the text of every TextView depth first, buttons included, since a Button is a
     * TextView.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Runs the main looper (where the app's continuations run) until done, at most 20 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 seconds from now; the assertion fails the test once it has passed.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling delivers the callbacks that background Parse work has posted.
            shadowOf(Looper.getMainLooper()).idle();
            // A short sleep lets the background threads make progress between idles.
            Thread.sleep(50);
        }
    }
}
