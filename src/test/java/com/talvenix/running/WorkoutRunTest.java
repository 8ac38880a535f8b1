/*
 * Robolectric tests that run level 1's workout end to end. The plan screen is opened by intent,
 * and a tap on its start row makes the app start WorkoutService and show MainActivity again. The
 * looper's fake clock then drives the timers, spoken prompts, pausing, the back dialog, saving and
 * the result screen. Robolectric only queues the commands the app sends the service and the
 * activity intents it starts, so deliverCommands and openStartedScreen hand them over and must
 * follow each step that sends one. One test swaps in LocalParseProgram to record the calls the app
 * makes to a Parse server.
 */
package com.talvenix.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.core.WorkoutService2.WorkoutState.Status;
import com.talvenix.running.fragments.WorkoutFragment;
import com.talvenix.running.fragments.WorkoutListFragment2;
import com.talvenix.running.fragments.WorkoutResultFragment;
import com.talvenix.running.utils.Navigator;

import com.parse.ParseUser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.CloudManager;
import unnamed.Preferences;

/**
 * Instrumenting the app package makes its time calls follow the shadow clock that run advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talvenix.running")
public class WorkoutRunTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> activity;
    private ServiceController<WorkoutService> service;
    /**
     * Counts every command delivered during a test, so each one gets a new start id.
     */
    private int startId;

    @Before
    public void voiceAndLocation() {
        // English is made available so the speech engine accepts the app's language and the
        // prompts can be checked.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopService() throws InterruptedException {
        if (service != null)
            service.destroy();
        // server is set only when LocalParseProgram was the application; logging out goes through
        // it before it stops, and the earlier parse.server value is put back or the property
        // removed.
        if (server != null) {
            ParseUser.logOutInBackground().waitForCompletion();
            server.stop(0);
            server = null;
            if (setting == null)
                System.clearProperty("parse.server");
            else
                System.setProperty("parse.server", setting);
        }
    }

    /**
     * Static because Robolectric, not the test, constructs the application, and the test reads
     * what it set up.
     */
    private static HttpServer server;
    private static String setting;
    /**
     * Filled from the HttpServer's handler threads while the test thread reads it, hence a
     * concurrent list.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    /** The app with its Parse server setting pointed at a server in this test that records the calls. */
    public static class LocalParseProgram extends Program {
        public LocalParseProgram() throws IOException {
            // Port 0 lets the system pick a free port, read back below to form the server URL.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                // Every path gets the same successful JSON reply, enough for the login the sync
                // test makes to succeed.
                byte[] body = "{\"objectId\":\"u1\",\"sessionToken\":\"s1\",\"results\":[]}".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            // The previous value is kept for the teardown to restore.
            setting = System.getProperty("parse.server");
            // Set in the constructor, which runs before the application's onCreate.
            System.setProperty("parse.server", "http://localhost:" + server.getAddress().getPort() + "/parse/");
        }
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Fragment screen() {
        return activity.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens level 1's plan, optionally steps to the previous workout, and taps its start row. */
    private void startLevel1(boolean previous) {
        if (activity != null)
            activity.pause().stop().destroy();
        Bundle params = new Bundle();
        params.putInt("level", 1);
        activity = Robolectric.buildActivity(MainActivity.class,
                Navigator.createIntent(app, MainActivity.class, WorkoutListFragment2.class, params, false)).setup();
        // Robolectric's speech engine never reports its start by itself.
        voice().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // One second lets the plan screen load before its list is used.
        run(1000);
        if (previous)
            shadowOf(activity.get()).clickMenuItem(R.id.previous_workout);
        run(100);
        RecyclerView list = activity.get().findViewById(R.id.list);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        long t = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same instant make a plain tap, not a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // The tap only sends a start intent; the service is built from it here and receives its
        // first command.
        service = Robolectric.buildService(WorkoutService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, ++startId);
        openStartedScreen();
    }

    private static ShadowTextToSpeech voice() {
        // The last TextToSpeech instance created is taken as the app's, whose spoken text the
        // tests check.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** Shows the screen that the app last asked MainActivity for (it is single top). */
    private void openStartedScreen() {
        // The intent is delivered to the existing activity with newIntent; clearing the queue
        // keeps a later call from picking up a stale one.
        Intent intent = shadowOf(activity.get()).getNextStartedActivity();
        shadowOf(activity.get()).clearNextStartedActivities();
        activity.newIntent(intent);
        run(1000);
    }

    /** Hands the service the commands the app sent it; a stopped service is destroyed. */
    private void deliverCommands() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            service.withIntent(intent).startCommand(0, ++startId);
        // Nulling the field lets tests assert the service ended, and the teardown then skips it.
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    private void back(int button) {
        // Back opens a dialog; the chosen button decides, and any command it sent the service is
        // delivered afterwards.
        activity.get().getOnBackPressedDispatcher().onBackPressed();
        run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        run(100);
        deliverCommands();
    }

    /**
     * Gathers every TextView's text under view, depth first and one per line, so a test can search
     * the whole screen.
     */
    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    @Test
    public void aWorkoutRunsWithPromptsToItsEndAndOnlyTheCurrentDayAdvances() {
        startLevel1(false);
        assertTrue(screen() instanceof WorkoutFragment);
        assertEquals("Walk. 5 minutes", voice().getLastSpokenText());

        // 27 minutes of fake time runs past the whole workout, so it completes by itself, is
        // logged once and moves level 1's current day from 0 to 1.
        run(27 * 60_000);
        assertEquals(Status.Complete, WorkoutService.state.status);
        assertEquals("Workout is over", voice().getLastSpokenText());
        assertEquals(1, AppSettings.getTrainingLogs(false).size());
        assertEquals(1, AppSettings.getCurrentDay(1));

        // Completion starts the result screen and stops the service, so both are delivered before
        // checking.
        openStartedScreen();
        deliverCommands();
        assertTrue(screen() instanceof WorkoutResultFragment);
        assertTrue(texts(screen().getView()).contains("Run 6 minutes"));
        assertNull(service);

        // The previous workout, replayed to its end, is logged but does not advance the level.
        startLevel1(true);
        run(27 * 60_000);
        assertEquals(Status.Complete, WorkoutService.state.status);
        assertEquals(2, AppSettings.getTrainingLogs(false).size());
        assertEquals(1, AppSettings.getCurrentDay(1));
    }

    @Test
    public void tappingTheTimerPausesAndResumesTheWorkout() {
        startLevel1(false);
        run(10_000);
        activity.get().findViewById(R.id.walkTimer).performClick();
        deliverCommands();
        // Read once the pause command has reached the service; a minute later the value must be
        // unchanged.
        long left = WorkoutService.state.workoutTimeRemaining;
        run(60_000);
        assertTrue(WorkoutService.isPaused());
        assertEquals(left, WorkoutService.state.workoutTimeRemaining);

        activity.get().findViewById(R.id.walkTimer).performClick();
        deliverCommands();
        run(5_000);
        assertFalse(WorkoutService.isPaused());
        // After resuming, 5 s of clock takes about 5,000 ms off, within 300 ms.
        assertEquals(left - 5_000, WorkoutService.state.workoutTimeRemaining, 300);
    }

    @Test
    public void backOffersCancelDoNotSaveAndSave() {
        startLevel1(false);
        run(60_000);
        // Negative cancels the dialog: the same screen stays and the workout keeps working.
        back(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen() instanceof WorkoutFragment);
        assertEquals(Status.Working, WorkoutService.state.status);

        // Neutral leaves without saving: the service stops, the plan list returns and nothing is
        // logged.
        back(DialogInterface.BUTTON_NEUTRAL);
        assertNull(service);
        assertTrue(screen() instanceof WorkoutListFragment2);
        assertEquals(0, AppSettings.getTrainingLogs(false).size());

        startLevel1(false);
        run(60_000);
        // Positive saves the unfinished minute as a log but leaves the current day at 0; only a
        // completed workout advances it.
        back(DialogInterface.BUTTON_POSITIVE);
        assertNull(service);
        assertEquals(1, AppSettings.getTrainingLogs(false).size());
        assertEquals(0, AppSettings.getCurrentDay(1));
    }

    @Test
    public void reopeningTheAppMidRunShowsTheLiveWorkoutWhichGoesOn() {
        startLevel1(false);
        run(60_000);
        // The foreground notification's content intent is what tapping it would send; it is reused
        // for the running activity and then for a rebuilt one.
        Intent content = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        activity.newIntent(content);
        run(1000);
        assertTrue(screen() instanceof WorkoutFragment);

        activity.pause().stop().destroy();
        // A fresh activity built from that intent must find the service still working and show its
        // live time, which changes over 5 s.
        activity = Robolectric.buildActivity(MainActivity.class, content).setup();
        run(1000);
        deliverCommands();
        assertTrue(screen() instanceof WorkoutFragment);
        TextView time = activity.get().findViewById(R.id.timeRemaining);
        String shown = time.getText().toString();
        run(5_000);
        assertEquals(Status.Working, WorkoutService.state.status);
        assertNotEquals(shown, time.getText().toString());
    }

    @Test
    @Config(application = LocalParseProgram.class)
    public void aFinishedWorkoutStartsNoSyncWhileTheSyncSwitchIsOff() throws Exception {
        requests.clear();
        ParseUser.logInInBackground("runner", "secret").waitForCompletion();
        assertTrue(CloudManager.isLoggedIn());
        // Login goes through the local server first; cloud sync is then switched off in
        // preferences.
        Preferences.putBoolean("pref_sync_cloud", false);

        startLevel1(false);
        run(27 * 60_000);
        assertEquals(Status.Complete, WorkoutService.state.status);
        // The post of the run goes up at once; a sync would ask for the user and more besides.
        for (int i = 0; i < 100 && !requests.contains("POST /parse/classes/Post"); i++)
            Thread.sleep(100);
        // Once the Post appears, or after about 10 s of polling, one more second gives any sync
        // request time to arrive.
        Thread.sleep(1000);
        // Exactly these two requests, in this order, means no sync call was made.
        assertEquals(Arrays.asList("POST /parse/login", "POST /parse/classes/Post"), requests);
    }
}
