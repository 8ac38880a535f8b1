/*
 * Foreground workout service for tracking sessions, built on WorkoutService2. It starts speech on
 * creation, speaks announcements, and supplies the ongoing notification, whose text names the
 * current exercise type. stopTracking sets the shared stopped flag and then sends a stop command
 * to the service through startService.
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
import com.talvenix.running.core.WorkoutService2;
import com.talvenix.running.utils.Speech;

import unnamed.DeferredAction;

public class TrackerWorkoutService extends WorkoutService2 {

    /**
     * Request code of the tap PendingIntent; WorkoutService uses the same value.
     */
    private static final int DEFAULT_ID = 1912;

    public static void stopTracking() {
        Context context = Program.appContext;
        // The flag is set before the command is sent. There is no early return, unlike
        // WorkoutService.stopWorkout, so each call sends a stop command.
        WorkoutService2.stopped = true;
        Intent targetIntent = new Intent(context, TrackerWorkoutService.class);
        targetIntent.putExtra("command", "stop");

        context.startService(targetIntent);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Speech.init();
    }

    @Override
    public final void announce(String action) {
        Speech.speak(action);
    }

    public final void speakLater(final String id) {
        // The action is spoken 700 ms later on DeferredAction's handler.
        DeferredAction.handler.postDelayed(new DeferredAction(id), 700L);
    }

    @Override
    public final Notification createNotification() {
        // High importance with no sound keeps the notification prominent while its updates stay
        // silent; announcements are spoken instead.
        NotificationChannel channel = new NotificationChannel("com.talvenix.running.workout", getString(R.string.title_workout), NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false);
        channel.setSound(null, null);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.talvenix.running.workout");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        builder.setSmallIcon(R.drawable.notification);
        builder.setContentIntent(PendingIntent.getActivity(this, DEFAULT_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setOngoing(true);
        builder.setContentTitle(getString(R.string.app_name));

        WorkoutState workout = WorkoutService2.state;
        if (workout != null) {
            String textTitle = null;
            String action = workout.currentExercise.type;
            // Only run, sprint and walk have a label; any other type leaves the content text null.
            if ("run".equals(action))
                textTitle = getString(R.string.running);
            else if ("sprint".equals(action))
                textTitle = getString(R.string.sprint);
            else if ("walk".equals(action))
                textTitle = getString(R.string.walking);

            builder.setContentText(textTitle);
            builder.setTicker(textTitle);
        }
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        return builder.build();
    }
}
