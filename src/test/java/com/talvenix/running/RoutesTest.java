/*
 * Runs the GPS-tracked workouts under Robolectric. fix() feeds simulated locations to the GPS
 * provider, and the looper is idled to move workout time forward. The tests then read the saved
 * TrainingLog, the track RouteMap stores under the log's date, the map screens that draw it and
 * the backup copy of its store. Workouts are started and saved through WorkoutService's static
 * calls and read through WorkoutService2.state, so each service must receive the intent those
 * calls queue before fixes arrive. savedRun() is the shared setup: a finished, saved run with
 * three points.
 */
package com.talvenix.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.core.WorkoutPrefs;
import com.talvenix.running.core.WorkoutService2;
import com.talvenix.running.data.LevelsLoader;
import com.talvenix.running.fragments.StatisticsDetailFragment;
import com.talvenix.running.fragments.TrackFragment;
import com.talvenix.running.map.RouteMap;
import com.talvenix.running.utils.Navigator;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

import unnamed.LocalBackup;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talvenix.running")
public class RoutesTest {
    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** A fix this many metres north of the start, with this accuracy, fed to the GPS provider. */
    private static void fix(double north, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // The metres become a latitude offset from 55.75; for example, 100 m adds about 0.0009
        // degrees. The longitude stays fixed, so consecutive fixes lie exactly that many metres
        // apart.
        l.setLatitude(55.75 + north / 111195d);
        l.setLongitude(37.6);
        l.setAccuracy(accuracy);
        // Both times come from Robolectric's clocks, so the fixes keep pace with the idled looper.
        l.setTime(ShadowSystem.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    private static ServiceController<? extends Service> start(Class<? extends Service> service, Intent intent) {
        // The permission is granted before the service is created, so it is already in place
        // during create and the first start command.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** Level 1's first workout with three good fixes, saved as the workout screen's Save does. */
    private static TrainingLog savedRun() {
        WorkoutService.startWorkout(LevelsLoader.getLevel(RuntimeEnvironment.getApplication(), 1), 0);
        // startWorkout only queues a start intent; the controller delivers it here.
        ServiceController<? extends Service> service = start(WorkoutService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        for (int i = 0; i < 3; i++) {
            // Fixes at 0, 100 and 200 m, 20 s apart and each with 5 m accuracy, make the three
            // track points.
            fix(100 * i, 5);
            idle(Duration.ofSeconds(20));
        }
        WorkoutService.saveStatistics();
        WorkoutService.stopWorkout();
        // stopWorkout queues another intent for the service. Delivering it as the second start
        // command and then destroying the service ends the run.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2).destroy();
        // Index 0 is the newest log, and Robolectric gives each test fresh app data, so this is
        // the log of this run.
        return WorkoutPrefs.getStatistics(false).get(0);
    }

    private static Fragment open(MainActivity from, Runnable navigate) {
        navigate.run();
        // The navigation starts a MainActivity, and building it from that intent shows the screen.
        // The second of looper time lets its fragment and map settle.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        idle(Duration.ofSeconds(1));
        return opened.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static int routePoints(Fragment screen) {
        MapView map = screen.getView().findViewById(R.id.map);
        // The route is the map's first overlay, a Polyline, and its actual points are the fixes
        // drawn.
        return ((Polyline) map.getOverlays().get(0)).getActualPoints().size();
    }

    @Test
    public void levelWorkoutKeepsGoodFixesAndSavesTheTrackUnderTheLogDate() {
        WorkoutService.startWorkout(LevelsLoader.getLevel(RuntimeEnvironment.getApplication(), 1), 0);
        start(WorkoutService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Trace: the fix at 0 m is followed 5 min 10 s later by one at 100 m, so that 100 m leg
        // counts as walk. The 50 m-accuracy fix at 150 m is dropped. The fix at 300 m, 25 s later,
        // adds a 200 m run leg, for 300 m and three points in all.
        fix(0, 5);
        idle(Duration.ofMinutes(5).plusSeconds(10)); // walk 5 min, then run
        fix(100, 5);
        idle(Duration.ofSeconds(5));
        fix(150, 50); // poor: dropped
        idle(Duration.ofSeconds(20));
        fix(300, 5);
        idle(Duration.ofSeconds(1));
        // The 1 m tolerance allows for rounding of the computed distance.
        assertEquals(300, WorkoutService2.state.distance, 1);
        // About 26.6 minutes pass in total; the workout ends on its own and saves the log without
        // any save call.
        idle(Duration.ofMinutes(21));

        List<TrainingLog> logs = WorkoutPrefs.getStatistics(false);
        assertEquals(1, logs.size());
        TrainingLog log = logs.get(0);
        assertEquals(300, log.distance);
        // The log's location is the first fix, at latitude 55.75.
        assertEquals(55.75, log.location.getLatitude(), 1e-5);
        assertEquals(3, RouteMap.loadTrack(log.date).size());
        assertEquals(100, RouteMap.sumDistance(log.date, "walk"), 1);
        assertEquals(200, RouteMap.sumDistance(log.date, "run"), 1);
    }

    @Test
    public void savedRouteShowsOnDetailAndTrackScreensAfterTheAppStartsAgain() {
        TrainingLog log = savedRun();
        ((Program) RuntimeEnvironment.getApplication()).onCreate();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment detail = open(home, () -> Navigator.openStatisticsSummary(log));
        assertTrue(detail instanceof StatisticsDetailFragment);
        assertEquals(3, routePoints(detail));
        // Tapping the detail screen's R.id.click view opens the full track screen.
        Fragment track = open((MainActivity) detail.getActivity(), () -> detail.getView().findViewById(R.id.click).performClick());
        assertTrue(track instanceof TrackFragment);
        assertEquals(3, routePoints(track));
    }

    @Test
    public void trackerServiceStartedByItsIntentStoresItsRoute() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackerWorkoutService.class);
        // The extras take the place of the startWorkout call: the service reads the command and
        // level from its intent.
        intent.putExtra("command", "start");
        intent.putExtra("level", 1);
        start(TrackerWorkoutService.class, intent);
        fix(0, 5);
        idle(Duration.ofSeconds(20));
        fix(100, 5);
        idle(Duration.ofSeconds(1));
        // Saving is called on WorkoutService2, whose state the tracker service fills.
        WorkoutService2.saveStatistics();
        TrainingLog log = WorkoutPrefs.getStatistics(false).get(0);
        // Two fixes 100 m apart give 100 m and a two-point track.
        assertEquals(100, log.distance);
        assertEquals(2, RouteMap.loadTrack(log.date).size());
    }

    @Test
    public void localBackupCopiesTheStoreTheMapReads() throws Exception {
        TrainingLog log = savedRun();
        // LocalBackup.start copies in the background. The loop therefore polls up to 50 times,
        // every 100 ms (about 5 s), until the copy is as long as tracks.json.
        LocalBackup.start();
        File copy = new File(android.os.Environment.getExternalStorageDirectory(), "Running/backup/tracks.json");
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tracks.json");
        for (int i = 0; i < 50 && copy.length() < store.length(); i++)
            Thread.sleep(100);
        JSONArray tracks = new JSONArray(new String(Files.readAllBytes(copy.toPath())));
        // The copy holds the same entries the map reads: the first track is keyed by the log date
        // and has the three saved points.
        assertEquals(log.date, tracks.getJSONObject(0).getLong("id"));
        assertEquals(3, tracks.getJSONObject(0).getJSONArray("data").length());
    }
}
