package com.talvenix.running;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talvenix.running.activities.MainActivity;

import unnamed.BaseTrackerService;
import unnamed.DeferredAction;
import unnamed.NotificationBuilder;
import unnamed.Speech;

/**
 * Foreground tracker service that speaks prompts and shows an ongoing notification for the current
 * session.
 */
public class TrackerWorkoutService extends BaseTrackerService {

    private static final int DEFAULT_ID = 1912;

    public static void stopTracking() {
        Context context = Program.appContext;
        // The stopping flag is set before the stop command is sent.
        BaseTrackerService.stopping = true;
        Intent targetIntent = new Intent(context, TrackerWorkoutService.class);
        targetIntent.putExtra("command", "stop");

        context.startService(targetIntent);
    }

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
    public final void speakLater(final String id) {
        // Prompts are spoken 700 ms later.
        Speech.handler.postDelayed(new DeferredAction(id, (byte) 4), 700L);
    }

    @Override
    public final Notification buildNotification() {
        NotificationChannel channel = new NotificationChannel("com.talvenix.running.workout", getString(R.string.title_workout), NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false);
        // A silent channel keeps updates to the ongoing notification quiet. Importance is fixed if
        // the channel already exists.
        channel.setSound(null, null);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        NotificationBuilder builder = new NotificationBuilder(this, "com.talvenix.running.workout");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Single top reuses MainActivity when it is already on top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        builder.notification.icon = R.drawable.notification;
        builder.contentIntent = PendingIntent.getActivity(this, DEFAULT_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.category = "service";
        builder.setFlag(2);
        builder.contentTitle = NotificationBuilder.limitLength(getString(R.string.app_name));

        Session workout = BaseTrackerService.session;
        // Without a session, or with a type other than run, sprint or walk, no text is set.
        if (workout != null) {
            String textTitle = null;
            String action = workout.type;
            if ("run".equals(action))
                textTitle = getString(R.string.running);
            else if ("sprint".equals(action))
                textTitle = getString(R.string.sprint);
            else if ("walk".equals(action))
                textTitle = getString(R.string.walking);

            builder.contentText = NotificationBuilder.limitLength(textTitle);
            builder.notification.tickerText = NotificationBuilder.limitLength(textTitle);
        }
        builder.priority = 1;
        return builder.build();
    }
}
