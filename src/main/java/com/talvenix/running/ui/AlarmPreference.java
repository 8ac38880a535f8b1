/*
 * Shows one weekday's notification as a settings row with the day name, the stored time as HH:MM,
 * and an on/off switch, and dims the icon and text while the day is off. Flipping the switch
 * stores the enabled flag, then sets or cancels that day's alarm. Tapping the row opens a 24-hour
 * time picker; its result stores the time, enables the day and sets the alarm. AppSettings holds
 * all values per day, and notifyChanged() makes the row bind again so it shows them.
 */
package com.talvenix.running.ui;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.preference.Preference;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talvenix.running.Alarm;
import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ThemeColors;

public class AlarmPreference extends Preference {
	/**
	 * Indexes both the weekDays string array and AppSettings, while every Alarm call uses day + 1.
	 */
	private int day;

	/**
	 * The inflated layout must contain the icon, title, subtitle and check ids that onBindView
	 * looks up.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	protected View onCreateView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.item_notification, parent, false);
	}

	public AlarmPreference(Context context, int day) {
		super(context);
		this.day = day;
	}

	/**
	 * Pads each part to two digits, so (7, 5) gives "07:05" and (14, 30) gives "14:30".
	 */
	private String formatTime(int hour, int minute) {
		StringBuilder sb = new StringBuilder();
		if (hour < 10)
			sb.append('0');
		sb.append(hour);
		sb.append(':');
		if (minute < 10)
			sb.append('0');
		sb.append(minute);
		return sb.toString();
	}

	@Override
	protected void onBindView(View view) {
		final boolean isEnabled = AppSettings.isNotificationEnabled(day);

		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
		SwitchCompat checkBox = (SwitchCompat) view.findViewById(R.id.check);

		int iconColor = ThemeColors.getAccentColor();
		int titleColor = ThemeColors.getAccentColor();
		int subtitleColor = ThemeColors.getAttrColor(R.attr.theme_color_300);

		if (!isEnabled) {
			// ANDing with 0x33ffffff keeps the RGB and cuts an opaque alpha of 0xFF down to 0x33,
			// about 20% opacity.
			iconColor = iconColor & 0x33ffffff;
			titleColor = titleColor & 0x33ffffff;
			subtitleColor = subtitleColor & 0x33ffffff;
		}

		icon.setImageDrawable(DrawableCache.getTintedDrawable(isEnabled ? R.drawable.notification : R.drawable.notification_off, iconColor));

		title.setText(getContext().getResources().getStringArray(R.array.weekDays)[day]);
		title.setTextColor(titleColor);

		int[] time = AppSettings.getNotificationTime(day);
		subtitle.setText(formatTime(time[0], time[1]));
		subtitle.setTextColor(subtitleColor);

		// The listener is cleared first so that restoring the stored state on a reused view does
		// not fire the old listener and set or cancel an alarm.
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(AppSettings.isNotificationEnabled(day));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The stored time is read here because the switch changes only the flag, not the
				// time.
				int[] time = AppSettings.getNotificationTime(day);
				AppSettings.setNotificationEnabled(day, isChecked);
				notifyChanged();
				// Reads the flag back from AppSettings rather than using isChecked.
				if (AppSettings.isNotificationEnabled(day)) {
					Alarm.setAlarm(Program.getContext(), day + 1, time[0], time[1]);
				} else {
					Alarm.cancelAlarm(Program.getContext(), day + 1);
				}
			}
		});

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerDialog.OnTimeSetListener selected = new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						AppSettings.setNotificationTime(day, hour, minute);
						// Choosing a time also turns the day on, even if its switch was off.
						AppSettings.setNotificationEnabled(day, true);
						notifyChanged();
						Alarm.setAlarm(Program.getContext(), day + 1, hour, minute);
					}
				};
				int[] time = AppSettings.getNotificationTime(day);
				// The final true asks for a 24-hour picker, which opens on the stored time.
				TimePickerDialog dialog = new TimePickerDialog(Program.getCurrentActivity(), selected, time[0], time[1], true);
				dialog.show();
			}
		});
	}
}
