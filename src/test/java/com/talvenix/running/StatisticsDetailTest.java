/*
 * Robolectric tests that drive a real WorkoutService through part of level 1's first workout,
 * feeding simulated GPS fixes on the looper's fake clock, then save the log and open its
 * statistics detail and track screens. detailOfRun builds the run, open follows each navigation by
 * building the MainActivity it started, and text and assertRoute read what the screens show.
 * Without location permission no fixes reach the service, so that log's detail is checked to have
 * no map and no distance.
 */
package com.talvenix.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.core.WorkoutPrefs;
import com.talvenix.running.data.LevelsLoader;
import com.talvenix.running.fragments.StatisticsDetailFragment;
import com.talvenix.running.fragments.TrackFragment;
import com.talvenix.running.ui.MarkerOverlay;
import com.talvenix.running.utils.Navigator;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;

/**
 * Instrumenting the app's own package lets Robolectric route its System time calls through
 * ShadowSystem, so the service's clock moves with idleFor just as the fixes' times do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talvenix.running")
public class StatisticsDetailTest {
    private static void idle(Duration d) {
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    private static void fix(double north) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // north is the offset in metres named in the doc comment below; only latitude moves, so
        // the fixes lie on one line north of the first.
        l.setLatitude(55.75 + north / 111195d);
        l.setLongitude(37.6);
        l.setAccuracy(5);
        l.setTime(ShadowSystem.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /**
     * Level 1's first workout (walk 5, run 1, walk 2 min, ...) run for 6.5 minutes with fixes 0,
     * 600 and 1200 m north (walking, running, running), saved as the workout screen's Save does;
     * then its detail opened as the statistics list's tap opens it.
     */
    private static Fragment detailOfRun(boolean gps) {
        Application app = RuntimeEnvironment.getApplication();
        if (gps)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppSettings.setWeight(70);
        WorkoutService.startWorkout(LevelsLoader.getLevel(app, 1), 0);
        // startWorkout only asks for the service with an intent, which Robolectric records, so the
        // service is built from that intent and given start id 1 by hand.
        ServiceController<WorkoutService> service = Robolectric.buildService(WorkoutService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        fix(0);
        // On the fake clock the fixes come at 0 s, 310 s and 350 s and the run ends at 390 s, the
        // 6.5 minutes above; the 5-minute walk ends at 300 s, so the last two fixes fall in the
        // run.
        idle(Duration.ofSeconds(310));
        fix(600);
        idle(Duration.ofSeconds(40));
        fix(1200);
        idle(Duration.ofSeconds(40));
        WorkoutService.saveStatistics();
        WorkoutService.stopWorkout();
        // The stop command is handed to the same service as start id 2, then the service is
        // destroyed.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2).destroy();
        return open(Robolectric.buildActivity(MainActivity.class).setup().get(),
                () -> Navigator.openStatisticsSummary(WorkoutPrefs.getStatistics(false).get(0)));
    }

    private static Fragment open(MainActivity from, Runnable navigate) {
        navigate.run();
        // Navigation starts a new MainActivity rather than changing from's fragments, so the
        // recorded intent builds it; one second of looper time lets its fragment settle.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        idle(Duration.ofSeconds(1));
        return opened.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** A row's text without its icons, or "" when the row is hidden. */
    private static String text(Fragment screen, int id) {
        TextView view = screen.getView().findViewById(id);
        // Whitespace runs collapse to one space, so a two-line value reads as 0.6 km 0.6 km.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString().replaceAll("\\s+", " ").trim() : "";
    }

    /** The route line (3 points), then the start, the 1 km and the end markers. */
    private static void assertRoute(Fragment screen) {
        List<Overlay> overlays = ((MapView) screen.getView().findViewById(R.id.map)).getOverlays();
        assertEquals(4, overlays.size());
        assertEquals(3, ((Polyline) overlays.get(0)).getActualPoints().size());
        for (int i = 1; i < 4; i++)
            assertTrue(overlays.get(i) instanceof MarkerOverlay);
    }

    @Test
    public void detailAndTrackScreenShowFiguresPlanAndRoute() {
        Fragment detail = detailOfRun(true);
        assertTrue(detail instanceof StatisticsDetailFragment);
        assertEquals("6 minutes", text(detail, R.id.timeTotal));
        assertEquals("1 minute", text(detail, R.id.timeRun));
        assertEquals("1.2 km", text(detail, R.id.distance));
        assertEquals("0.6 km 0.6 km", text(detail, R.id.distanceDetails));
        // The calories rest on the 70 kg weight set in detailOfRun.
        assertEquals("32 kcal", text(detail, R.id.calories));
        assertEquals(3, ((RecyclerView) detail.getView().findViewById(R.id.plan)).getAdapter().getItemCount());
        assertRoute(detail);

        Fragment track = open((MainActivity) detail.getActivity(), () -> detail.getView().findViewById(R.id.click).performClick());
        assertTrue(track instanceof TrackFragment);
        assertEquals("6 minutes", text(track, R.id.timeTotal));
        assertEquals("1.2 km", text(track, R.id.distance));
        assertRoute(track);
    }

    @Test
    public void logWithoutATrackHasNoMapAndNoDistance() {
        Fragment detail = detailOfRun(false);
        // With no fine-location grant no fixes are recorded, so the layout holds no map view at
        // all and the distance row is hidden.
        assertNull(detail.getView().findViewById(R.id.map));
        assertEquals("", text(detail, R.id.distance));
        assertEquals("6 minutes", text(detail, R.id.timeTotal));
    }
}
