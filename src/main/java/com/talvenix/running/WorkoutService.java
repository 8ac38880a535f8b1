package com.talvenix.running;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talvenix.running.activities.MainActivity;

import java.util.Locale;

import unnamed.BaseWorkoutService;
import unnamed.DeferredAction;
import unnamed.NotificationBuilder;
import unnamed.Speech;

/**
 * Foreground workout service that speaks prompts and shows the segment type and elapsed time.
 */
public class WorkoutService extends BaseWorkoutService {

    public static void stopWorkout() {
        final Context context = Program.appContext;
        // Repeated calls after the first send no further stop command.
        if (BaseWorkoutService.stopping)
            return;
        BaseWorkoutService.stopping = true;
        Intent targetIntent = new Intent(context, WorkoutService.class);
        targetIntent.putExtra("command", "stop");
        context.startService(targetIntent);
    }

    /**
     * Request code for the notification's PendingIntent. It is the same value
     * TrackerWorkoutService uses.
     */
    private static final int DEFAULT_ID = 1912;

    @Override
    public final void onCreate() {
        super.onCreate();
        Speech.init(getApplicationContext(), Program.appContext.getString(R.string.lang));
    }

    @Override
    public final void speak(String action) {
        Speech.speak(action);
    }

    @Override
    public final void speakLater(String id, final long delay) {
        // The delay is given by the caller, in milliseconds.
        Speech.handler.postDelayed(new DeferredAction(id, (byte) 4), delay);
    }

    @Override
    public final Notification buildNotification() {
        NotificationChannel channel = new NotificationChannel("com.talvenix.running.workout", getString(R.string.title_workout), NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false);
        // A silent channel keeps frequent timer updates quiet. Importance is fixed if the channel
        // already exists.
        channel.setSound(null, null);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        NotificationBuilder builder = new NotificationBuilder(this, "com.talvenix.running.workout");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        builder.notification.icon = R.drawable.notification;
        builder.contentIntent = PendingIntent.getActivity(this, DEFAULT_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.category = "service";
        builder.setFlag(2);
        builder.contentTitle = NotificationBuilder.limitLength(getString(R.string.app_name));

        State workout = BaseWorkoutService.state;
        if (workout != null) {
            String textTitle = null;
            // A completed workout shows the end text without a time.
            if (workout.status == State.Status.Complete)
                textTitle = getString(R.string.workout_is_over);
            else {
                String action = workout.segment.type;
                if ("run".equals(action))
                    textTitle = getString(R.string.running);
                else if ("sprint".equals(action))
                    textTitle = getString(R.string.sprint);
                else if ("walk".equals(action))
                    textTitle = getString(R.string.walking);
                State current = BaseWorkoutService.state;
                // Elapsed time as minutes:seconds, e.g. 125000 ms is 125 s, shown as "2:05".
                // Locale.ENGLISH keeps the digits ASCII.
                long total = (current == null) ? 0 : current.timeMs / 1000;
                textTitle += " " + String.format(Locale.ENGLISH, "%d:%02d", total / 60, total % 60);
            }

            builder.contentText = NotificationBuilder.limitLength(textTitle);
            builder.notification.tickerText = NotificationBuilder.limitLength(textTitle);
        }
        builder.priority = 1;
        return builder.build();
    }
}
