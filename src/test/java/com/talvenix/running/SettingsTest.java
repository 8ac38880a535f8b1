/*
 * Walks the settings screens reached from the home screen's menu. openSettings builds the
 * SettingsActivity that the menu item starts. pane and openHeader find the header list and the
 * detail pane inside its header fragment, and the click helpers tap rows of those preference
 * lists. The tests check the header order, the theme and language choices that restart the home
 * screen, the voice and screen-on switches, and the schedule's weekly reminder alarms. Steps end
 * with an idle of the main looper, since fragment changes, dialogs and restarts only happen once
 * posted work runs.
 */
package com.talvenix.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.activities.SettingsActivity;
import com.talvenix.running.fragments.settings.SettingsCommonFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import unnamed.LocaleHelper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class SettingsTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ActivityController<MainActivity> startHome() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return home;
    }

    /** The home screen's settings menu item opens the settings headers. */
    private static SettingsActivity openSettings(MainActivity home) {
        // The menu click only records the started intent; the settings activity is built from that
        // intent here.
        shadowOf(home).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(home).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    private static Fragment pane(SettingsActivity settings, int id) {
        // The header list and the detail pane are both children of the fragment in
        // R.id.fragment_container, under R.id.preferences_header and R.id.preferences_detail.
        Fragment headers = settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return headers.getChildFragmentManager().findFragmentById(id);
    }

    private static void click(RecyclerView list, int position) {
        // The row must already be bound. The idle afterwards lets the fragment or dialog the click
        // opens appear.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Taps the header at position and returns the screen it opens. */
    private static Fragment openHeader(SettingsActivity settings, int position) {
        click(((PreferenceFragmentCompat) pane(settings, R.id.preferences_header)).getListView(), position);
        return pane(settings, R.id.preferences_detail);
    }

    private static void click(PreferenceFragmentCompat screen, String key) {
        // The preference list's adapter implements PreferencePositionCallback, which maps a
        // preference key to its row. Tests can therefore name a preference by key instead of by
        // position.
        int position = ((PreferenceGroup.PreferencePositionCallback) screen.getListView().getAdapter()).getPreferenceAdapterPosition(key);
        click(screen.getListView(), position);
    }

    @Test
    public void headersInOrderWithCloudAndSubscriptions() {
        SettingsActivity settings = openSettings(startHome().get());
        PreferenceScreen headers = ((PreferenceFragmentCompat) pane(settings, R.id.preferences_header)).getPreferenceScreen();
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < headers.getPreferenceCount(); i++)
            titles.add(headers.getPreference(i).getTitle());
        List<CharSequence> expected = new ArrayList<>();
        // Titles are compared with these string resources in this order, so adding, dropping or
        // moving a header fails here. Position 4 is the schedule, 5 the subscriptions and 6 the
        // language header.
        for (int id : new int[] {R.string.pref_cat_common, R.string.pref_user, R.string.pref_cloud_sync, R.string.pref_notifications,
                R.string.pref_schedule, R.string.subscriptions, R.string.pref_language, R.string.pref_translate, R.string.privacy_policy})
            expected.add(settings.getString(id));
        assertEquals(expected, titles);
        assertTrue(openHeader(settings, 0) instanceof SettingsCommonFragment);
        // Subscriptions opens no detail screen; it starts a view of the Play subscriptions page.
        openHeader(settings, 5);
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void themeChoiceReopensTheHomeInIt() {
        SettingsActivity settings = openSettings(startHome().get());
        PreferenceFragmentCompat common = (PreferenceFragmentCompat) openHeader(settings, 0);
        click(common, "pref_key_theme");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        // The choice finishes the settings activity and restarts the home screen.
        assertTrue(settings.isFinishing());
        Intent reopen = shadowOf(settings).getNextStartedActivity();
        // a cleared task is a new one
        int task = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags and comparing against both requires each flag to be set, not
        // just one of them.
        assertEquals(task, reopen.getFlags() & task);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, reopen).setup().get();
        // The home screen built from that intent must use the chosen theme.
        assertEquals(R.style.AppTheme_Black, (int) shadowOf(home).callGetThemeResId());
    }

    @Test
    public void voiceSwitchReleasesTheSpeechAndScreenOnKeepsTheHomeLit() {
        ActivityController<MainActivity> home = startHome();
        PreferenceFragmentCompat common = (PreferenceFragmentCompat) openHeader(openSettings(home.get()), 0);
        // The speech engine created when the screens opened.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        click(common, "pref_voice");
        // Turning voice off shuts this engine down without creating another, so the latest
        // instance stays the same.
        assertTrue(shadowOf(engine).isShutdown());
        assertEquals(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
        click(common, "pref_voice");
        // Turning voice back on creates a fresh engine.
        assertNotSame(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());

        click(common, "pref_screen_on");
        // The keep-screen-on flag is applied to the home window on resume, hence the pause and
        // resume.
        home.pause().resume();
        assertTrue((home.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void scheduleDaySetsItsAlarmWhichPostsTheReminder() throws Exception {
        // Granted so that the reminder notification can be posted when the alarm fires.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PreferenceFragmentCompat schedule = (PreferenceFragmentCompat) openHeader(openSettings(startHome().get()), 4);
        RecyclerView days = schedule.getListView();
        // Checking the day at position 1 schedules its alarm at once, on Monday at 12:00 according
        // to the assertion below.
        days.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.check).performClick();
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(Arrays.asList(Calendar.MONDAY, 12, 0), Arrays.asList(at.get(Calendar.DAY_OF_WEEK), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));

        // Tapping the row itself opens the time picker for that day.
        click(days, 1);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The new time replaces the earlier alarm instead of adding one, and the alarm repeats
        // every 7 days.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(Arrays.asList(Calendar.MONDAY, 7, 30), Arrays.asList(at.get(Calendar.DAY_OF_WEEK), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval);

        // fires: the system hands the alarm's intent to the receiver that the manifest declares
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // getReceiverInfo throws NameNotFoundException when the manifest declares no such
        // receiver. This line therefore checks the declaration before the receiver is built by
        // reflection and handed the intent.
        RuntimeEnvironment.getApplication().getPackageManager().getReceiverInfo(fired.getComponent(), 0);
        ((BroadcastReceiver) Class.forName(fired.getComponent().getClassName()).getDeclaredConstructor().newInstance()).onReceive(RuntimeEnvironment.getApplication(), fired);
        // The reminder is posted under id 1365, with the workout_time text.
        Notification reminder = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1365);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.workout_time), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Unchecking the day cancels its alarm, leaving none scheduled.
        days.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.check).performClick();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void chosenLanguageIsStoredAndTheAppRestarts() {
        SettingsActivity settings = openSettings(startHome().get());
        // Position 6 is the language header; its screen holds a RecyclerView of languages.
        RecyclerView languages = openHeader(settings, 6).getView().findViewById(R.id.list);
        View row = languages.getLayoutManager().findViewByPosition(2);
        // Row 2 is tapped with touch events at its centre, as ProgressAppsTest taps rows; that
        // row's language is "de".
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        languages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        languages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The choice reaches both AppCompat's application locales and LocaleHelper.locale.
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals("de", LocaleHelper.locale.toLanguageTag());
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task, so the new home screen starts a task of its own.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
