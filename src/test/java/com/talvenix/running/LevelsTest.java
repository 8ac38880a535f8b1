/*
 * Checks the level list on the home pager, a level's plan screen and the flow that starts a day's
 * workout, including height, weight and location prompts. Tests open MainActivity through intents,
 * lay out RecyclerView rows so their holders exist and tap them with synthetic touches. Expected
 * counts come from PlanLoader and LevelsLoader instead of fixed numbers, so assertions follow the
 * bundled plan data. Progress is put in place first through AppSettings.setCurrentDay, and
 * setProfile sets height and weight so the profile prompt stays away.
 */
package com.talvenix.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.activities.SettingsActivity;
import com.talvenix.running.data.LevelsLoader;
import com.talvenix.running.data.PlanLoader;
import com.talvenix.running.fragments.WorkoutFragment;
import com.talvenix.running.fragments.WorkoutListFragment2;
import com.talvenix.running.utils.Navigator;
import com.talvenix.sportsprofile.Settings2;
import com.talvenix.sportsprofile.fragments.settings.SettingsUserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LevelsTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Scrolling only requests a layout, so the list is measured and laid out at its own size
        // to bind a holder at the position before it is looked up.
        idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A finger's tap in the middle of the row, as the list's click handler reads it. */
    private static void tap(RecyclerView list, int position) {
        View row = row(list, position);
        tap(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
    }

    private static void tap(RecyclerView list, float x, float y) {
        // Down and up at one point, 50 ms apart and sharing one down time, are short enough to
        // count as a click rather than a long press; x and y are in the list's coordinates.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static MainActivity open(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static MainActivity openPlan(int level) {
        // The level goes in the "level" param of the intent that opens the plan screen.
        Bundle params = new Bundle();
        params.putInt("level", level);
        return open(Navigator.createIntent(RuntimeEnvironment.getApplication(), MainActivity.class,
                WorkoutListFragment2.class, params, false));
    }

    private static RecyclerView planList(MainActivity activity) {
        Fragment plan = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        return plan.getView().findViewById(R.id.list);
    }

    private static int planSize(int level) {
        // The day count of a level's plan; setting it as the current day marks the level finished
        // in these tests.
        return PlanLoader.getWorkoutsForLevel(RuntimeEnvironment.getApplication(),
                LevelsLoader.getLevel(RuntimeEnvironment.getApplication(), level)).size();
    }

    private static int exercises(int level, int day) {
        // The exercise count of one day, which is the expected size of the routine row when that
        // day is shown.
        return PlanLoader.getWorkout(RuntimeEnvironment.getApplication(),
                LevelsLoader.getLevel(RuntimeEnvironment.getApplication(), level), day).getExerciseCount();
    }

    /** The number of segments in the plan's routine row. */
    private static int routine(RecyclerView list) {
        // Position 2 of the plan list holds the routine row.
        return ((RecyclerView) row(list, 2).findViewById(R.id.plan)).getAdapter().getItemCount();
    }

    /** The shown dialog that asks for height and weight, or null. */
    private static AlertDialog prompt() {
        // Every shown dialog is searched, not just the latest, so the prompt is found even when
        // another dialog came after it; it is recognised by the start of its message.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().startsWith("Enter your height and weight"))
                return (AlertDialog) dialog;
        }
        return null;
    }

    private static void setProfile() {
        Settings2.setHeight(1.8f);
        Settings2.setWeight(70);
    }

    @Test
    public void levelsListShowsProgressCustomAndRateRowsAndATapOpensThePlan() {
        // Level 2 set to its last day counts as done.
        AppSettings.setCurrentDay(2, planSize(2));
        MainActivity home = open(new Intent(Intent.ACTION_MAIN));
        RecyclerView levels = ((ViewPager) home.findViewById(R.id.viewPager)).findViewById(R.id.list);

        // Four level rows, then the custom row and the rate row.
        assertEquals(4 + 2, levels.getAdapter().getItemCount());
        View level1 = row(levels, 0);
        assertEquals("Level 1", text(level1, R.id.title));
        assertEquals("Goal: 12 minutes", text(level1, R.id.goal));
        // Level 1 has no progress, so its done mark is invisible and still keeps its space.
        assertEquals(View.INVISIBLE, level1.findViewById(R.id.done).getVisibility());
        assertEquals(planSize(1), ((RecyclerView) level1.findViewById(R.id.plan)).getAdapter().getItemCount());
        View level2 = row(levels, 1);
        assertEquals(View.VISIBLE, level2.findViewById(R.id.done).getVisibility());
        // A finished level shows a result line where an open one shows its goal.
        assertEquals("Result: 20 minutes", text(level2, R.id.goal));
        assertEquals("Custom workouts", text(row(levels, 4), R.id.goal));
        assertEquals("Do you like the app? Rate it", text(row(levels, 5), R.id.goal));

        tap(levels, 0);
        MainActivity plan = open(app().getNextStartedActivity());
        assertTrue(plan.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WorkoutListFragment2);
        // The plan screen shows the tapped level's name as the action bar subtitle.
        assertEquals("Level 1", plan.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void rateRowOpensTheStoreOnceAndTheCustomRowItsList() {
        // finished levels, whose rows the custom row may be bound to again
        for (int level = 1; level <= 4; level++)
            AppSettings.setCurrentDay(level, planSize(level));
        MainActivity home = open(new Intent(Intent.ACTION_MAIN));
        RecyclerView levels = ((ViewPager) home.findViewById(R.id.viewPager)).findViewById(R.id.list);
        // scrolled down on a landscape screen, the custom row takes the holder of a level that
        // scrolled away: a tap on its icon opens its list too
        int[] at = new int[2], list = new int[2];
        levels.getLocationInWindow(list);
        View icon;
        // Scrolls 20 px at a time until position 4 has a holder and its icon's bottom edge is
        // inside the list's visible bottom, so a tap on the icon lands in the list.
        do {
            levels.scrollBy(0, 20);
            RecyclerView.ViewHolder custom = levels.findViewHolderForAdapterPosition(4);
            icon = custom == null ? null : custom.itemView.findViewById(R.id.done);
            if (icon != null)
                icon.getLocationInWindow(at);
        } while (icon == null || at[1] + icon.getHeight() > list[1] + levels.getHeight());
        // Window coordinates become list coordinates by subtracting the list's origin; an icon at
        // (40, 900), 48 px square, in a list at (0, 100) is tapped at (64, 824).
        tap(levels, at[0] - list[0] + icon.getWidth() / 2f, at[1] - list[1] + icon.getHeight() / 2f);
        assertEquals(com.talvenix.running.fragments.workouts.WorkoutListFragment.class.getName(),
                app().getNextStartedActivity().getStringExtra("fragment"));
        tap(levels, 4);
        assertEquals(com.talvenix.running.fragments.workouts.WorkoutListFragment.class.getName(),
                app().getNextStartedActivity().getStringExtra("fragment"));

        // The rate row starts a store intent.
        tap(levels, 5);
        Intent store = app().getNextStartedActivity();
        assertEquals("market://details?id=com.talvenix.running", store.getDataString());
        // Afterwards the rate row is gone, leaving four levels and the custom row.
        assertEquals(4 + 1, levels.getAdapter().getItemCount());
    }

    @Test
    public void planShowsTheDaysRoutineRepeatsADoneDayStepsBackAndResets() {
        setProfile();
        // Level 1 set to day 6 gives a day that is not done yet, so the plan offers to start it.
        AppSettings.setCurrentDay(1, 6);
        MainActivity activity = openPlan(1);
        RecyclerView list = planList(activity);
        assertEquals("Start workout", text(row(list, 1), R.id.title));
        assertEquals(exercises(1, 6), routine(list));

        RecyclerView strip = row(list, 0).findViewById(R.id.plan);
        // Day 3 is already done, so picking it in the strip switches the screen to repeating that
        // day; day 7 lies beyond the current day.
        row(strip, 3).performClick();
        row(strip, 7).performClick(); // not done yet: ignored
        assertEquals("Repeat workout", text(row(list, 1), R.id.title));
        assertEquals(exercises(1, 3), routine(list));

        // The previous-workout menu item steps the shown day back from 3 to 2.
        shadowOf(activity).clickMenuItem(R.id.previous_workout);
        assertEquals(exercises(1, 2), routine(list));

        shadowOf(activity).clickMenuItem(R.id.reset);
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reset dialog is titled with the level's name.
        assertEquals("Level 1", ((TextView) reset.findViewById(R.id.alertTitle)).getText().toString());
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After OK the level's current day is 0 and its first day is offered again.
        assertEquals(0, AppSettings.getCurrentDay(1));
        assertEquals("Start workout", text(row(list, 1), R.id.title));
    }

    @Test
    public void heightAndWeightPromptOpensTheProfileUntilBothAreSet() {
        // With no height or weight set, opening a plan shows the prompt.
        openPlan(1);
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = app().getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        // OK on the prompt leads to SettingsActivity showing the user profile fragment.
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsUserFragment);

        setProfile();
        // Clearing the recorded dialogs means prompt() can only see dialogs from the second open,
        // and with both values set none appears.
        ShadowDialog.reset();
        openPlan(1);
        assertNull(prompt());
    }

    @Test
    public void startRunsTheDayWithLocationGrantedAndWithoutGpsWhenDenied() {
        setProfile();
        AppSettings.setCurrentDay(1, 2);
        app().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 1 is the start row; with both permissions granted it starts WorkoutService for level
        // 1, day 2, and opens WorkoutFragment.
        tap(planList(openPlan(1)), 1);
        Intent service = app().getNextStartedService();
        assertEquals(WorkoutService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, service.getIntExtra("level", 0));
        assertEquals(2, service.getIntExtra("currentDay", 0));
        assertEquals(WorkoutFragment.class.getName(), app().getNextStartedActivity().getStringExtra("fragment"));

        app().denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = openPlan(1);
        tap(planList(activity), 1);
        // With location denied, the tap asks for the permission and no service starts yet.
        assertNull(app().getNextStartedService());
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The denial goes back under the request code the activity used, so the activity treats it
        // as the answer to its own request.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button of the dialog that follows starts the workout without GPS, for the
        // same day.
        denied.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, app().getNextStartedService().getIntExtra("currentDay", 0));
    }
}
