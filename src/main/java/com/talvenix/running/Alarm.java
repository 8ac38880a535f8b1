package com.talvenix.running;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;

import unnamed.BaseReceiver;
import unnamed.Intents;
import unnamed.NotificationBuilder;
import unnamed.Notifier;
import unnamed.PermissionUtils;
import unnamed.Preferences;
import unnamed.WorkoutScreen;

/**
 * Shows the workout reminder notification when the broadcast arrives.
 */
public class Alarm extends BaseReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Without a PowerManager no wake lock can be held, so nothing is shown.
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null)
            return;
        // A partial wake lock keeps the CPU running while the notification is built.
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fitness:running");
        try {
            // The 10-minute timeout caps the lock in case release is never reached.
            wl.acquire(10 * 60 * 1000L /*10 minutes*/);
            showWorkoutNotification(context);
        } finally {
            wl.release();
        }
    }

    public static void showWorkoutNotification(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the reminder is skipped without notification permission.
            if (PermissionUtils.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                return;
        }
        final Intent notificationIntent = Intents.createScreenIntent(context, WorkoutScreen.class, new Bundle(), true);

        CharSequence namChannel = context.getString(R.string.title_workout);
        // The channel id is shared with both workout services. Importance is fixed by whichever
        // code creates the channel first; later calls only update the name.
        NotificationChannel channel = new NotificationChannel("com.talvenix.running.workout", namChannel, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        NotificationBuilder builder = new NotificationBuilder(context, "com.talvenix.running.workout");
        builder.contentTitle = NotificationBuilder.limitLength(context.getString(R.string.app_name));
        builder.notification.icon = R.drawable.notification;

        String text = context.getString(R.string.workout_time);
        builder.contentText = NotificationBuilder.limitLength(text);
        builder.notification.tickerText = NotificationBuilder.limitLength(text);
        builder.notification.when = System.currentTimeMillis();

        // Sound is used only when the melody preference is on. It is either the default sound or
        // the chosen ringtone with notification audio attributes.
        int defaults = 0;
        if (Preferences.getBoolean("pref_notify_melody", true)) {
            if (Preferences.getBoolean("pref_ringtone_default", true)) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                builder.notification.sound = Preferences.getRingtoneUri();
                builder.notification.audioStreamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
                AudioAttributes.Builder attributes = new AudioAttributes.Builder();
                attributes.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                attributes.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                builder.notification.audioAttributes = attributes.build();
            }
        }
        if (Preferences.getBoolean("pref_notify_vibration", true))
            defaults |= Notification.DEFAULT_VIBRATE;
        if (Preferences.getBoolean("pref_notify_lights", true))
            defaults |= Notification.DEFAULT_LIGHTS;
        builder.notification.defaults = defaults;
        // The lights flag is set only when the lights default is requested.
        if ((defaults & Notification.DEFAULT_LIGHTS) != 0)
            builder.notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        builder.autoCancel = true;
        // Request code and notification id 1365 are reused, so a new reminder replaces the
        // previous one and its intent.
        builder.contentIntent = PendingIntent.getActivity(context, 1365, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        new Notifier(context).show(1365, builder.build());
    }
}
