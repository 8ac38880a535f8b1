/*
 * Static accessors over the app's preferences for the selected tab, per-weekday reminder times and
 * on/off switches, notification sound, vibration and lights, keeping the screen on, the training
 * list scroll position, and activation and like flags. Per-day keys end in the day index passed
 * in, and each getter supplies its own default when a key is absent. applyNotificationSettings
 * combines the melody, ringtone, vibration and lights switches into one NotificationCompat.Builder
 * setup.
 */
package com.talvenix.running;

import android.app.Notification;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import unnamed.BillingManager;
import com.talvenix.running.core.WorkoutPrefs;

public class AppSettings extends WorkoutPrefs {

	// Текущий таб
	public static int getTab() {
		return getPrefs().getInt("tab", 0);
	}

	public static void setTab(int value) {
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		getPrefs().edit().putInt("tab", value).apply();
	}

	// Время оповещения для дня недели
	public static void setNotificationTime(int day, int h, int m) {
		// Saved without zero padding, so 7:05 is stored as "7:5".
		putString("pref_notification_time_" + day, Integer.toString(h) + ":" + Integer.toString(m));
	}

	// Время оповещения для дня недели, по умолчанию 12:00
	public static int[] getNotificationTime(int day) {
		int[] result = new int[] { 12, 0 };
		String s = getString("pref_notification_time_" + day);
		if (TextUtils.isEmpty(s))
			return result;

		String[] a = s.split(":");
		// Falls back to 12:00 when the value is empty or not exactly two parts; a non-numeric part
		// makes parseInt throw NumberFormatException.
		if (a.length != 2)
			return result;

		// For "7:5" the result is {7, 5}.
		result[0] = Integer.parseInt(a[0]);
		result[1] = Integer.parseInt(a[1]);
		return result;
	}

	// Включено ли оповещение для дня недели
	public static void setNotificationEnabled(int day, boolean value) {
		putBoolean("pref_notification_enabled_" + day, value);
	}

	// Включено ли оповещение для дня недели
	public static boolean isNotificationEnabled(int day) {
		// Day indexes 0..6; the alarm of day d is weekday d + 1. A missing key means off.
		return getBoolean("pref_notification_enabled_" + day, false);
	}

	// Звук уведомления
	public static Uri getNotificationSound() {
		// While the default flag is set, any stored pref_ringtone is ignored.
		if (isRingtoneDefault())
			return Uri.parse("content://settings/system/notification_sound");
		// Reads the default SharedPreferences directly; a missing key gives the system
		// notification sound.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Program.getContext());
		return Uri.parse(pref.getString("pref_ringtone", "content://settings/system/notification_sound"));
	}

	public static boolean isRingtoneDefault() {
		return getBoolean("pref_ringtone_default", true);
	}

	public static boolean isMelodyEnabled() {
		return getBoolean("pref_notify_melody", true);
	}

	public static boolean isVibrationEnabled() {
		return getBoolean("pref_notify_vibration", true);
	}

	public static boolean isLightsEnabled() {
		return getBoolean("pref_notify_lights", true);
	}

	// Звук, вибрация и индикатор для уведомления
	public static void applyNotificationSettings(NotificationCompat.Builder builder) {
		// Example: melody on with the default ringtone, vibration off, lights on gives
		// DEFAULT_SOUND | DEFAULT_LIGHTS; with a custom ringtone, sound comes from setSound
		// instead.
		int defaults = 0;
		if (isMelodyEnabled()) {
			if (isRingtoneDefault())
				defaults |= Notification.DEFAULT_SOUND;
			else
				builder.setSound(getNotificationSound());
		}
		if (isVibrationEnabled())
			defaults |= Notification.DEFAULT_VIBRATE;
		if (isLightsEnabled())
			defaults |= Notification.DEFAULT_LIGHTS;
		// Called even when defaults is 0, replacing any defaults set on the builder earlier.
		builder.setDefaults(defaults);
	}

	// Не выключать экран
	public static boolean isScreenOn() {
		return getBoolean("pref_screen_on", false);
	}

	// Скролл списка в панели тренировок
	public static int getLevelsScrollPosition() {
		// -1 when no position has been saved.
		return getInt("levels_scroll_position", -1);
	}

	// Скролл списка в панели тренировок
	public static void setLevelsScrollPosition(int value) {
		putInt("levels_scroll_position", value);
	}

	// Активации
	public static boolean isActivated() {
		// A billing activation short-circuits; otherwise pref_activated decides, which is true
		// when never stored.
		if (BillingManager.isActivated(Program.getContext()))
			return true;
		return getBoolean("pref_activated", true);
	}

	public static boolean isLiked() {
		return getBoolean("pref_liked", false);
	}

	public static void setLiked(boolean value) {
		putBoolean("pref_liked", value);
	}
}
