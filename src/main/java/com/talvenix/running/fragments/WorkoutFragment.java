/*
 * Shows the live state of a running workout by polling the static WorkoutService.state.
 * onActivityCreated starts a Runnable that calls updateViews and reposts itself every 200 ms, and
 * onDestroyView removes it. Each tick copies the pause status into both TimerViews, shows the
 * timer that matches the current exercise type, and writes the workout time left and the distance.
 * A Complete status hands off to the finish screen. Tapping a timer pauses or resumes the service,
 * and the back key opens a save, discard or cancel dialog.
 */
package com.talvenix.running.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvenix.running.R;
import com.talvenix.running.WorkoutService;
import com.talvenix.running.core.WorkoutService2.WorkoutState;
import com.talvenix.running.ui.TimerView;
import com.talvenix.running.utils.Navigator;
import com.talvenix.running.utils.Theme;

import java.util.Locale;

public class WorkoutFragment extends BaseFragment implements View.OnClickListener {
    private TimerView runTimer, walkTimer;
    private TextView timeRemaining;
    private TextView distance;

    /**
     * Comes from the close_on_finish argument and is passed unchanged to the finish screen.
     */
    private boolean closeOnFinish;

    private Handler handler = new Handler();
    // Refreshes the views every 200 ms while the fragment is shown
    private Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            updateViews();
            handler.postDelayed(timerRunnable, 200);
        }
    };

    /**
     * Drops the leftover milliseconds and never rolls minutes into hours: 125,900 ms becomes 125 s
     * and shows "02:05", and 3,720,000 ms shows "62:00".
     */
    private static void formatTime(TextView view, long ms) {
        long allSeconds = ms / 1_000;
        long minutes = allSeconds / 60;
        long seconds = allSeconds % 60;
        view.setText(String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds));
    }

    private void updateViews() {

        WorkoutState state = WorkoutService.state;
        if (state == null) {
            return;
        }

        if (state.status == WorkoutState.Status.Complete) {
            // Returns before any timer is touched for a finished workout; the loop itself keeps
            // posting until onDestroyView removes it.
            Navigator.openFinishScreen(closeOnFinish);
            return;
        }

        // The pause flags are copied from the service on every tick, so a pause made anywhere else
        // shows here within 200 ms.
        if (!WorkoutService.isPaused()) {
            runTimer.paused = false;
            walkTimer.paused = false;
        } else {
            runTimer.paused = true;
            walkTimer.paused = true;
        }

        // "run" and "sprint" share runTimer and differ only in its title; "walk" uses walkTimer,
        // and any other type leaves both timers as the previous tick set them.
        if ("run".equals(state.currentExercise.type) || "sprint".equals(state.currentExercise.type)) {
            runTimer.setVisibility(View.VISIBLE);
            walkTimer.setVisibility(View.INVISIBLE);
            runTimer.setTitle(getString("run".equals(state.currentExercise.type) ? R.string.running : R.string.sprint));
            // The full length is currentExercise.time taken as minutes. For example, 5 gives
            // 300,000 ms.
            runTimer.setTime(state.exerciseTimeRemaining, state.currentExercise.time * 60 * 1000);
        } else if ("walk".equals(state.currentExercise.type)) {
            runTimer.setVisibility(View.INVISIBLE);
            walkTimer.setVisibility(View.VISIBLE);
            walkTimer.setTime(state.exerciseTimeRemaining, state.currentExercise.time * 60 * 1000);
        }

        formatTime(timeRemaining, state.workoutTimeRemaining);
        // state.distance is divided by 1000 for the kilometre label and shown with one decimal, so
        // 2,360 gives "2.4".
        distance.setText(getString(R.string.distance_in_km, String.format(Locale.ENGLISH, "%.1f", state.distance / 1000d)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_workout, container, false);
        walkTimer = (TimerView) v.findViewById(R.id.walkTimer);
        runTimer = (TimerView) v.findViewById(R.id.runTimer);
        timeRemaining = (TextView) v.findViewById(R.id.timeRemaining);
        distance = (TextView) v.findViewById(R.id.distance);
        return v;
    }

    /**
     * Set by the save and discard buttons, so the activity back call they make re-enters
     * onBackPressed, gets false, and leaves instead of reopening the dialog.
     */
    private boolean exitConfirmed = false;

    // While a workout is active, asks whether to save it before leaving
    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back key while the dialog is up. With no workout state, or
        // once exitConfirmed is set, false lets the activity handle it.
        if (WorkoutService.state != null && !exitConfirmed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.workout);
            builder.setMessage(R.string.workout_exit_title);
            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitConfirmed = true;
                    // Save writes the result before stopping. "Do not save" only stops.
                    WorkoutService.saveStatistics();
                    WorkoutService.stopWorkout();
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNeutralButton(getString(R.string.do_not_save), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitConfirmed = true;
                    WorkoutService.stopWorkout();
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                }
            });
            builder.show();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        closeOnFinish = getArguments().getBoolean("close_on_finish", false);

        super.onActivityCreated(savedInstanceState);
        Theme.applyBackground((AppCompatActivity) getActivity(), 255);
        setTitleResource(R.string.workout);
        if (WorkoutService.state != null) {
            if (WorkoutService.state.level != null) {
                setSubtitle(getString(R.string.level_n, WorkoutService.state.level.type));
            } else {
                setSubtitle(WorkoutService.state.workout.getTitle());
            }
        }

        runTimer.setOnClickListener(this);
        runTimer.setVisibility(View.INVISIBLE);
        runTimer.setTitle(getString(R.string.running));
        walkTimer.setOnClickListener(this);
        walkTimer.setTitle(getString(R.string.walking));
        // Calling run() directly does the first refresh now instead of 200 ms later, and it also
        // schedules every later tick.
        timerRunnable.run();
    }

    @Override
    public void onDestroyView() {
        // Removing the pending callback ends the loop; without it the Runnable would keep
        // reposting and writing to views that are gone.
        handler.removeCallbacks(timerRunnable);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Tapping either timer toggles it. It pauses the workout while the service runs and
        // resumes it otherwise.
        if (view.equals(runTimer)) {
            // The tapped timer's flag is set at once, so it reacts before the next tick re-reads
            // the service.
            if (!WorkoutService.isPaused()) {
                runTimer.paused = true;
                WorkoutService.pauseWorkout();
            } else {
                runTimer.paused = false;
                WorkoutService.resumeWorkout();
            }
        } else if (view.equals(walkTimer)) {
            if (!WorkoutService.isPaused()) {
                walkTimer.paused = true;
                WorkoutService.pauseWorkout();
            } else {
                walkTimer.paused = false;
                WorkoutService.resumeWorkout();
            }
        }

    }
}
