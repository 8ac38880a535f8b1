/*
 * Drives the custom-workout screens under Robolectric, from the workout list through the editor,
 * the detail screen, the image picker and the workout service. Each test opens MainActivity
 * through an intent and finds the fragment in R.id.container. It works that fragment's
 * RecyclerView with synthetic touches and dialog button presses, then checks what AppSettings
 * stored and what was started next. The helpers are used in one order: open builds and idles the
 * activity, row lays out the list so a holder exists, tap sends down and up on that row, and press
 * clicks a button of the latest dialog.
 */
package com.talvenix.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.talvenix.running.activities.ActivationActivity;
import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.activities.SelectImageActivity;
import com.talvenix.running.core.Workout;
import com.talvenix.running.fragments.workouts.WorkoutDetailFragment;
import com.talvenix.running.fragments.workouts.WorkoutEditorFragment;
import com.talvenix.running.fragments.workouts.WorkoutListFragment;
import com.talvenix.running.utils.Navigator;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CustomWorkoutsTest {
    /**
     * Runs before every test, so a purchase recorded by one test cannot make the next one start as
     * owned.
     */
    @Before
    public void unpaid() {
        BillingClient.clearTestPurchases();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted work such as fragment transactions,
        // adapter updates and click callbacks has happened before the test reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static MainActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // fragment views exist once the queued work has run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static MainActivity openList() {
        // The list screen starts with an empty params bundle, so nothing but stored data decides
        // its rows.
        return open(Navigator.createIntent(RuntimeEnvironment.getApplication(), MainActivity.class,
                WorkoutListFragment.class, new Bundle(), false));
    }

    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static RecyclerView list(MainActivity activity) {
        return screen(activity).getView().findViewById(R.id.list);
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        // Scrolling only requests a layout, so the list is measured and laid out at its own size
        // to bind a holder at the position before it is looked up.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger on the row's title, held for the long press when asked. */
    private static void tap(RecyclerView list, int position, boolean hold) {
        View row = row(list, position);
        View title = row.findViewById(R.id.title);
        float x = row.getLeft() + row.getWidth() / 2f;
        // The y coordinate is in list coordinates: the row's top plus the middle of its title, or
        // the row's middle when it has no title; a row at top 200 with a title at 16, 40 high, is
        // touched at y 236.
        float y = row.getTop() + (title != null ? title.getTop() + title.getHeight() / 2f : row.getHeight() / 2f);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the clock two seconds with the finger down lets the long-press timeout fire
        // before the up event, so the list sees a long press instead of a click.
        if (hold)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        long up = SystemClock.uptimeMillis() + 50;
        // The up event keeps the down time t, so both events belong to one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /**
     * Stores a one-exercise workout directly, so a test can begin with a saved workout without
     * going through the editor; the returned id is used for later lookups.
     */
    private static String saveWorkout(String title) {
        Workout workout = new Workout();
        workout.setId("#1");
        workout.setTitle(title);
        workout.addExercise(new Workout.ExerciseItem("run", 10));
        AppSettings.saveWorkout(workout);
        return workout.getId();
    }

    @Test
    public void unpaidCreateWorkoutOpensTheActivationScreen() {
        RecyclerView list = list(openList());
        // Unpaid, the list holds only the create row, and its lock icon is visible.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Create workout", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.lock).getVisibility());
        tap(list, 0, false);
        assertEquals(ActivationActivity.class.getName(), app().getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownedEditorRefusesAnEmptyTitleAndSavesAFullWorkout() {
        // The recorded activation purchase lets the create row open the editor instead of the
        // activation screen.
        BillingClient.recordTestPurchase("com.talvenix.running.activation", "inapp");
        tap(list(openList()), 0, false);
        // The tap only recorded an intent; open builds the editor's MainActivity from it.
        MainActivity activity = open(app().getNextStartedActivity());
        RecyclerView exercises = list(activity);
        tap(exercises, 0, false);
        ((RadioGroup) dialog().findViewById(R.id.exercises)).check(R.id.running);
        // Picking running in the first row's dialog and confirming adds an exercise row, so the
        // count goes from 1 to 2.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, exercises.getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.add);
        // The first save is pressed while the title is still empty, and nothing is stored.
        assertTrue(AppSettings.getWorkouts(false).isEmpty());
        ((EditText) screen(activity).getView().findViewById(R.id.title)).setText("Park loop");
        shadowOf(activity).clickMenuItem(R.id.add);
        List<Workout> saved = AppSettings.getWorkouts(false);
        assertEquals(1, saved.size());
        assertEquals("Park loop", saved.get(0).getTitle());
        assertEquals(10, saved.get(0).countByType("run"));
    }

    @Test
    public void detailTakesAPickedImageEditsStartsAndTheListRemovesIt() {
        // Saving up front puts the workout at position 0 of the list.
        String id = saveWorkout("Park loop");
        RecyclerView workouts = list(openList());
        tap(workouts, 0, false);
        MainActivity detail = open(app().getNextStartedActivity());
        assertTrue(screen(detail) instanceof WorkoutDetailFragment);

        tap(list(detail), 0, false);
        // The first detail row starts the picker for a result; the test builds SelectImageActivity
        // from that same intent.
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        SelectImageActivity images = Robolectric.buildActivity(SelectImageActivity.class, pick).setup().get();
        idle();
        tap(images.recyclerView, 1, false);
        assertTrue(images.isFinishing());
        // The picker's result intent is handed back to the detail activity, as the system does
        // once the picker finishes, and the detail stores the image on the workout.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, shadowOf(images).getResultIntent());
        assertEquals("workout_park", AppSettings.getWorkout(id).getImage());

        shadowOf(detail).clickMenuItem(R.id.edit);
        MainActivity editor = open(app().getNextStartedActivity());
        assertTrue(screen(editor) instanceof WorkoutEditorFragment);
        ((EditText) screen(editor).getView().findViewById(R.id.title)).setText("Hill loop");
        // No save is pressed: the title stored for the workout must already hold the text typed in
        // the editor.
        assertEquals("Hill loop", AppSettings.getWorkout(id).getTitle());

        // Both permissions are granted first, so the start row starts the service at once instead
        // of asking for them.
        app().grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(list(detail), 1, false);
        assertEquals(id, app().getNextStartedService().getStringExtra("workout"));

        // A long press on the workout row shows the confirmation dialog; after OK only the create
        // row is left and storage is empty.
        tap(workouts, 0, true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, workouts.getAdapter().getItemCount());
        assertTrue(AppSettings.getWorkouts(false).isEmpty());
    }
}
