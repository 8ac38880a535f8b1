/*
 * Robolectric tests of the statistics tab. It lists logged workouts under a summary row of their
 * total duration, enters selection on a long press, deletes the selection after a confirming
 * dialog, refreshes on a local broadcast, and lets back clear the selection before leaving.
 * openStatisticsTab stores logs and opens MainActivity on tab 1; the other helpers act on the list
 * and toolbar it found, advancing the fake clock after each step.
 */
package com.talvenix.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.fragments.StatisticsListFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StatisticsListTest {
    private MainActivity activity;
    /**
     * Set by openStatisticsTab; stays null if no StatisticsListFragment is among the home screen's
     * child fragments.
     */
    private RecyclerView list;

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Logs workouts of 10, 20, 30 ... minutes on successive days and opens home tab 1. */
    private void openStatisticsTab(int logs) {
        for (int i = 1; i <= logs; i++) {
            TrainingLog log = new TrainingLog();
            // Log i is dated i days of milliseconds after the base, and its duration i*600 seconds
            // gives 10, 20 and 30 minutes.
            log.date = 1_700_000_000_000L + i * 86_400_000L;
            log.duration = i * 600;
            log.addExercise("run", i * 600);
            AppSettings.addStatistic(log);
        }
        // The tab is stored before the activity is built, so home opens on the statistics list.
        AppSettings.setTab(1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(100);
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        for (Fragment tab : home.getChildFragmentManager().getFragments())
            if (tab instanceof StatisticsListFragment)
                list = tab.getView().findViewById(R.id.list);
    }

    private void longPress(int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        long t = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding 1000 ms of fake time before the up passes the long-press timeout, so this starts
        // a selection rather than a tap.
        run(1000);
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        run(100);
    }

    private MenuItem menuItem(String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (title.contentEquals(menu.getItem(i).getTitle()))
                return menu.getItem(i);
        throw new AssertionError("no menu item " + title);
    }

    private void click(String title) {
        shadowOf(activity).clickMenuItem(menuItem(title).getItemId());
        run(100);
    }

    private void delete(int button) {
        click("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // One second lets the deletion and the list's refresh finish.
        run(1000);
    }

    private String summaryDuration() {
        // Adapter position 0 is the summary row with the total duration of all logs.
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.duration)).getText().toString();
    }

    @Test
    public void deletingAsksFirstThenLeavesTheTotalsOfTheRestOrTheEmptyView() {
        openStatisticsTab(3);
        // 10 + 20 + 30 minutes gives 01:00:00; the adapter holds the three logs plus the summary
        // row, four items.
        assertEquals("01:00:00", summaryDuration());
        longPress(2);
        delete(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, list.getAdapter().getItemCount());

        delete(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, list.getAdapter().getItemCount());
        // The remaining 40:00 is 10 + 30 minutes, so row 2 was the 20-minute log; under one hour
        // the hour part is dropped.
        assertEquals("40:00", summaryDuration());
        assertEquals(2, AppSettings.getTrainingLogs(false).size());

        longPress(1);
        click("Select all");
        delete(DialogInterface.BUTTON_POSITIVE);
        // With every log deleted the summary row goes too, leaving zero items and the empty view.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, AppSettings.getTrainingLogs(false).size());
        View empty = ((View) list.getParent()).findViewById(R.id.emptyView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Nothing here yet", ((TextView) empty).getText().toString());
    }

    @Test
    public void statisticsUpdatedFromTheCloudTakeTheEmptyViewAway() {
        openStatisticsTab(0);
        View empty = ((View) list.getParent()).findViewById(R.id.emptyView);
        assertEquals(View.VISIBLE, empty.getVisibility());
        TrainingLog log = new TrainingLog();
        log.date = 1_700_000_000_000L;
        log.duration = 600;
        // The log is stored directly, so the list does not show it until the broadcast below.
        AppSettings.addStatistic(log);
        // what CloudSync sends when a merge brought logs
        Program.dispatchLocalBroadcast(new Intent("statistics.updated"));
        run(100);
        // Two items: the new log and its summary row.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void selectAllShowsOnlyWhileSomeLogsAreNotSelected() {
        openStatisticsTab(3);
        longPress(1);
        assertTrue(menuItem("Select all").isVisible());
        click("Select all");
        assertFalse(menuItem("Select all").isVisible());
        assertTrue(menuItem("Delete").isVisible());
    }

    @Test
    public void backClearsTheSelectionFirstAndThenLeaves() {
        openStatisticsTab(3);
        longPress(1);
        assertTrue(menuItem("Delete").isVisible());

        activity.getOnBackPressedDispatcher().onBackPressed();
        run(100);
        assertFalse(menuItem("Delete").isVisible());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // The second back has no selection to clear and finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
