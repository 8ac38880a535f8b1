/*
 * Drives the home screen's progress and apps tabs under Robolectric. Finished workouts and added
 * logs feed the chart on tab 2, and its drawing is read back from the canvas shadow. Packages
 * registered as installed decide what the apps list on tab 3 opens. Every test starts with no
 * recorded purchase, so the chart begins locked. Helpers idle the main looper after each step,
 * because page fragments and listeners are only attached once posted work runs.
 */
package com.talvenix.running;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.talvenix.running.activities.ActivationActivity;
import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.data.LevelsLoader;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The legacy graphics mode's canvas shadow records drawn text and circles, which the chart
 * assertions count and compare. Instrumenting the app's package puts its clock calls onto
 * Robolectric's clock, so idling the looper moves workout time forward.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(instrumentedPackages = "com.talvenix.running")
public class ProgressAppsTest {
    @Before
    public void unpaid() {
        // Runs before each test, so a purchase recorded by an earlier test cannot leave the chart
        // unlocked.
        BillingClient.clearTestPurchases();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View homeTab(MainActivity home, int tab) {
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(tab);
        idle();
        Fragment main = home.getSupportFragmentManager().findFragmentById(R.id.container);
        // Pages live in the child fragment manager of the fragment in R.id.container and are
        // tagged the way FragmentPagerAdapter tags them: "android:switcher:", the pager id, then
        // the page index. The idle above lets the pager add the page before it is looked up.
        return main.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab).getView();
    }

    /** Runs level 1's first workout to its end through the service's start intent. */
    private static void finishWorkout() {
        WorkoutService.startWorkout(LevelsLoader.getLevel(RuntimeEnvironment.getApplication(), 1), 0);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<WorkoutService> service = Robolectric.buildService(WorkoutService.class, start).create().startCommand(0, 1);
        // 27 minutes of looper time outlasts the level-1 workout, which RoutesTest sees saved
        // after about 26.6 minutes. The service therefore ends the workout and stores its log
        // before it is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(27));
        service.destroy();
    }

    /** The labels that the view draws, with where it draws them. */
    private static java.util.List<String> drawnTexts(View view) {
        Canvas canvas = new Canvas();
        view.draw(canvas);
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            org.robolectric.shadows.ShadowCanvas.TextHistoryEvent text = shadowOf(canvas).getDrawnTextEvent(i);
            // Label and position are joined as "text@x,y", so two lists are equal only when both
            // the words and where they are drawn match.
            texts.add(text.text + "@" + text.x + "," + text.y);
        }
        return texts;
    }

    private static void tap(RecyclerView list, int position) {
        // findViewByPosition returns null for a row that is not laid out, so only rows on screen
        // can be tapped.
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the row's centre, 50 ms apart, go through the list's own touch
        // dispatch. Whatever handles taps on the list or its rows sees one short tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void progressTabChartsTheLogsLockedUntilActivated() {
        // Two finished workouts give the two logs behind the circle count below.
        finishWorkout();
        finishWorkout();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        View chart = homeTab(controller.get(), 2);
        Canvas canvas = new Canvas();
        chart.findViewById(R.id.chart).draw(canvas);
        // the legend's 4 points, then a point per series for each log
        assertEquals(4 + 4, shadowOf(canvas).getCirclePaintHistoryCount());

        // new logs while the chart is shown: it draws its grid and labels as a newly opened one
        for (int i = 1; i <= 3; i++) {
            TrainingLog log = new TrainingLog();
            // i * 86_400_000 ms places the three logs one, two and three days after now, so each
            // falls on a new date on the chart.
            log.date = System.currentTimeMillis() + i * 86_400_000L;
            log.addExercise("run", 3600);
            AppSettings.addStatistic(log);
        }
        idle();
        // A chart built from scratch over the same logs is the reference. The chart already on
        // screen must draw the same labels at the same places.
        View fresh = homeTab(Robolectric.buildActivity(MainActivity.class).setup().get(), 2);
        assertEquals(drawnTexts(fresh.findViewById(R.id.chart)), drawnTexts(chart.findViewById(R.id.chart)));
        View lock = chart.findViewById(R.id.lock), blur = chart.findViewById(R.id.blur);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(View.VISIBLE, blur.getVisibility());
        // While the chart is locked, tapping the lock starts the activation screen.
        lock.performClick();
        assertEquals(ActivationActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());

        BillingClient.recordTestPurchase("com.talvenix.running.activation", "inapp");
        // The purchase is picked up only through the lifecycle. Two pause and resume rounds, each
        // followed by an idle, run before the overlay is expected hidden.
        controller.pause().resume();
        idle();
        controller.pause().resume();
        idle();
        assertEquals(View.INVISIBLE, lock.getVisibility());
        assertEquals(View.INVISIBLE, blur.getVisibility());
    }

    @Test
    public void appsTabOpensAnInstalledAppElseItsStorePage() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName tabata = new ComponentName("com.talvenix.tabatatraining", "com.talvenix.tabatatraining.Main");
        // An activity with a MAIN/LAUNCHER filter makes the tabata package appear installed to the
        // package manager, with a launcher entry.
        packages.addActivityIfNotPresent(tabata);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(tabata, launcher);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView apps = homeTab(home, 3).findViewById(R.id.list);
        // Row 0 still shows its download mark, so its package is not installed; row 1, the tabata
        // app, hides the mark.
        assertEquals(View.VISIBLE, apps.getLayoutManager().findViewByPosition(0).findViewById(R.id.download).getVisibility());
        assertEquals(View.GONE, apps.getLayoutManager().findViewByPosition(1).findViewById(R.id.download).getVisibility());

        tap(apps, 1);
        assertEquals(tabata, shadowOf(home).getNextStartedActivity().getComponent());
        tap(apps, 0);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.talvenix.sportsman", store.getDataString());
    }
}
