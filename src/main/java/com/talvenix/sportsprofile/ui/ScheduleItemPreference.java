/*
 * Each bind reads the day's enabled flag and time from AppSettings and paints the row from them,
 * dimming it while the day is off. Toggling the switch or picking a time writes AppSettings first,
 * then calls notifyChanged to rebind the row, then sets or cancels the day's alarm.
 */
package com.talvenix.sportsprofile.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.talvenix.running.Alarm;
import com.talvenix.running.AppSettings;
import com.talvenix.running.R;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ThemeColors;

import java.util.Locale;

/**
 * Settings row for one weekday's workout reminder (androidx counterpart of running.ui.AlarmPreference):
 * the day's name, its time and a switch. The day index picks the name from the weekDays array;
 * alarms are keyed by day + 1.
 */
public class ScheduleItemPreference extends Preference {
	private final int day;

	public ScheduleItemPreference(Context context, int day) {
		super(context);
		this.day = day;
		setLayoutResource(R.layout.item_notification);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		// Read once per bind; the switch listener below does not use it.
		final boolean isEnabled = AppSettings.isNotificationEnabled(day);

		ImageView icon = (ImageView) holder.findViewById(R.id.icon);
		TextView title = (TextView) holder.findViewById(R.id.title);
		TextView subtitle = (TextView) holder.findViewById(R.id.subtitle);
		SwitchCompat checkBox = (SwitchCompat) holder.findViewById(R.id.check);

		int accent = ThemeColors.getAccentColor();
		int text = ThemeColors.getAttrColor(R.attr.theme_color_300);
		// Disabled rows keep their RGB at alpha 0x33.
		if (!isEnabled) {
			// For an opaque colour the alpha byte becomes 0x33, so 0xFF336699 becomes 0x33336699;
			// the mask leaves the RGB bytes unchanged.
			accent = accent & 0x33ffffff;
			text = text & 0x33ffffff;
		}

		icon.setImageDrawable(DrawableCache.getTintedDrawable(isEnabled ? R.drawable.notification : R.drawable.notification_off, accent));
		// day must be a valid index into the weekDays array.
		title.setText(getContext().getResources().getStringArray(R.array.weekDays)[day]);
		title.setTextColor(accent);
		int[] time = AppSettings.getNotificationTime(day);
		// The time comes as an hour and a minute; Locale.US keeps ASCII digits, so 7 and 5 show as
		// "07:05".
		subtitle.setText(String.format(Locale.US, "%02d:%02d", time[0], time[1]));
		subtitle.setTextColor(text);

		// The listener is detached first, so that rebinding sets or cancels no alarm.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(isEnabled);
		checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			// The time is read when the switch flips, not at bind, so the alarm uses the latest
			// stored time.
			int[] stored = AppSettings.getNotificationTime(day);
			AppSettings.setNotificationEnabled(day, isChecked);
			// Rebinds the row, so that the icon and colours follow the new state.
			notifyChanged();
			if (isChecked)
				Alarm.setAlarm(getContext(), day + 1, stored[0], stored[1]);
			else
				Alarm.cancelAlarm(getContext(), day + 1);
		});
	}

	/**
	 * Picks the day's time (24-hour); picking a time also turns the day on.
	 */
	@Override
	protected void onClick() {
		int[] time = AppSettings.getNotificationTime(day);
		// The dialog opens at the stored time; cancelling it changes nothing.
		new TimePickerDialog(getContext(), (view, hour, minute) -> {
			AppSettings.setNotificationTime(day, hour, minute);
			AppSettings.setNotificationEnabled(day, true);
			notifyChanged();
			Alarm.setAlarm(getContext(), day + 1, hour, minute);
		}, time[0], time[1], true).show();
	}
}
