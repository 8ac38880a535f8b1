/*
 * Shows the weekly workout reminder notification and schedules or cancels the repeating alarms
 * that trigger it. setAlarm registers one weekly RTC_WAKEUP alarm per weekday, each a broadcast
 * back to this receiver keyed by its weekday. onReceive holds a partial wake lock while
 * showWorkoutNotification builds and posts the reminder. The notification, its tap PendingIntent
 * and cancelNotification all use the id 1365, so a new reminder replaces the previous one and
 * cancel removes it.
 */
package com.talvenix.running;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PowerManager;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.fragments.MainFragment;
import com.talvenix.running.utils.Navigator;

import java.util.Calendar;

import unnamed.Preferences;

public class Alarm extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null)
            return;
        // A partial wake lock keeps the CPU running with the screen off while the notification is
        // built. The timeout on acquire caps it at ten minutes, and the finally block releases it
        // as soon as posting returns or throws.
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fitness:running");
        try {
            wl.acquire(10 * 60 * 1000L /*10 minutes*/);
            showWorkoutNotification(context);
        } finally {
            wl.release();
        }
    }

    public static void showWorkoutNotification(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // From Android 13, posting needs the runtime POST_NOTIFICATIONS grant. Without it the
            // reminder is dropped silently and no request is made here.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                return;
        }
        final Intent notificationIntent = Navigator.createIntent(context, MainActivity.class, MainFragment.class, new Bundle(), true);

        CharSequence channelName = context.getString(R.string.title_workout);
        // The workout services use the same channel id, so reminders and the ongoing workout
        // notification post under one channel.
        NotificationChannel channel = new NotificationChannel("com.talvenix.running.workout", channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.talvenix.running.workout");
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.notification);

        String text = context.getString(R.string.workout_time);
        builder.setContentText(text);
        builder.setTicker(text);
        builder.setWhen(System.currentTimeMillis());

        // Sound, vibration and lights each default to on when their preference is unset. Example:
        // melody on with the default ringtone, vibration off and lights on gives DEFAULT_SOUND |
        // DEFAULT_LIGHTS. With melody on but the default ringtone off, no sound bit is set and the
        // stored ringtone Uri is used instead.
        int defaults = 0;
        if (Preferences.getBoolean("pref_notify_melody", true)) {
            if (Preferences.getBoolean("pref_ringtone_default", true)) {
                defaults |= Notification.DEFAULT_SOUND;
            } else {
                builder.setSound(Preferences.getRingtoneUri());
            }
        }
        if (Preferences.getBoolean("pref_notify_vibration", true))
            defaults |= Notification.DEFAULT_VIBRATE;
        if (Preferences.getBoolean("pref_notify_lights", true))
            defaults |= Notification.DEFAULT_LIGHTS;
        // With the lights default, setDefaults also sets the show-lights flag.
        builder.setDefaults(defaults);

        builder.setAutoCancel(true);
        // Tapping opens the main screen and auto-cancel then removes the notification.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 1365 instead of keeping the old ones.
        builder.setContentIntent(PendingIntent.getActivity(context, 1365, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        NotificationManagerCompat.from(context).notify(1365, builder.build());
    }

    public static void cancelNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(1365);
    }

    /**
     * Schedules the weekly reminder for a Calendar weekday (1 = Sunday .. 7 = Saturday) at the
     * given time. A time already past this week starts next week. The weekday is the request code,
     * so setting a day again replaces its alarm.
     */
    public static void setAlarm(Context context, int day, int hour, int minute) {
        // Example: on a Wednesday at 10:00, setAlarm(context, Calendar.WEDNESDAY, 9, 0) first
        // resolves to 09:00 today. That is not after now, so one week is added and the first alarm
        // fires next Wednesday at 09:00; later ones follow every seven days.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis())
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, getAlarmIntent(context, day));
    }

    /**
     * Pass the same weekday that was given to setAlarm, because the alarm is found by the request
     * code of its PendingIntent.
     */
    public static void cancelAlarm(Context context, int day) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.cancel(getAlarmIntent(context, day));
    }

    /**
     * The intent carries no extras, so onReceive acts the same for every weekday; only the request
     * code tells the seven possible alarms apart.
     */
    private static PendingIntent getAlarmIntent(Context context, int day) {
        return PendingIntent.getBroadcast(context, day, new Intent(context, Alarm.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
