/*
 * Foreground service that runs a guided workout on top of WorkoutService2. Its static start,
 * pause, resume and stop methods send commands to it with the application context, so Program must
 * already be initialized. Its ongoing notification shows the current exercise with elapsed time,
 * or that the workout is over, and announcements are spoken through Speech.
 */
package com.talvenix.running;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.core.DataRecord;
import com.talvenix.running.core.Workout;
import com.talvenix.running.core.WorkoutService2;
import com.talvenix.running.utils.Speech;

import java.util.Locale;

import unnamed.DeferredAction;

public class WorkoutService extends WorkoutService2 {

    public static void stopWorkout() {
        final Context context = Program.appContext;
        // The shared stopped flag makes repeat calls do nothing: only the first sends a stop
        // command until the flag is reset elsewhere.
        if (WorkoutService2.stopped)
            return;
        WorkoutService2.stopped = true;
        Intent targetIntent = new Intent(context, WorkoutService.class);
        targetIntent.putExtra("command", "stop");
        context.startService(targetIntent);
    }

    public static void startWorkout(Workout workout) {
        sendStartWorkoutCommand(Program.appContext, WorkoutService.class, workout);
    }

    /**
     * Starts from a level record and a day index rather than from a single Workout.
     */
    public static void startWorkout(DataRecord level, int currentDay) {
        sendStartLevelCommand(Program.appContext, WorkoutService.class, level, currentDay);
    }

    public static void pauseWorkout() {
        sendPauseCommand(Program.appContext, WorkoutService.class);
    }

    public static void resumeWorkout() {
        sendResumeCommand(Program.appContext, WorkoutService.class);
    }

    private static final int DEFAULT_ID = 1912;

    @Override
    public final void onCreate() {
        super.onCreate();
        Speech.init();
    }

    @Override
    public final void announce(String action) {
        Speech.speak(action);
    }

    public final void speakLater(String id, final long delay) {
        // Unlike the tracker service, which always waits 700 ms, the caller sets the delay, in
        // milliseconds.
        DeferredAction.handler.postDelayed(new DeferredAction(id), delay);
    }

    @Override
    public final Notification createNotification() {
        NotificationChannel channel = new NotificationChannel("com.talvenix.running.workout", getString(R.string.title_workout), NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false);
        // Same silent, high-importance channel id as the tracker service and the reminder, so they
        // share one channel.
        channel.setSound(null, null);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.talvenix.running.workout");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        builder.setSmallIcon(R.drawable.notification);
        builder.setContentIntent(PendingIntent.getActivity(this, DEFAULT_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.app_name));

        WorkoutState workout = WorkoutService2.state;
        if (workout != null) {
            String textTitle = null;
            // A completed workout shows only the end message, with no timer.
            if (workout.status == WorkoutState.Status.Complete)
                textTitle = getString(R.string.workout_is_over);
            else {
                String action = workout.currentExercise.type;
                if ("run".equals(action))
                    textTitle = getString(R.string.running);
                else if ("sprint".equals(action))
                    textTitle = getString(R.string.sprint);
                else if ("walk".equals(action))
                    textTitle = getString(R.string.walking);
                WorkoutState current = WorkoutService2.state;
                // Elapsed seconds are the exercise length in minutes, converted to milliseconds,
                // less the milliseconds remaining. Example: time 5 with 90,000 ms remaining gives
                // (300,000 − 90,000) / 1000 = 210 s, shown as "3:30".
                long total = (current == null) ? 0 : (current.currentExercise.time * 60 * 1000L - current.exerciseTimeRemaining) / 1000;
                // Locale.ENGLISH keeps ASCII digits. %02d pads the seconds, so 65 s reads 1:05.
                textTitle += " " + String.format(Locale.ENGLISH, "%d:%02d", total / 60, total % 60);
            }

            builder.setContentText(textTitle);
            builder.setTicker(textTitle);
        }
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        return builder.build();
    }
}
