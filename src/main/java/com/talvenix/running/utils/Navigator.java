/*
 * Opens the app's screens. Most are fragments shown inside MainActivity: startScreen uses
 * createIntent to build an Intent that names the fragment class and carries a params bundle, and
 * starts it from Program.getCurrentActivity(). Settings and activation start their own activities
 * directly. Every method that starts something returns without doing anything when there is no
 * current activity.
 */
package com.talvenix.running.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import androidx.fragment.app.Fragment;

import com.talvenix.running.Program;
import com.talvenix.running.activities.ActivationActivity;
import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.activities.SettingsActivity;
import com.talvenix.running.core.DataRecord;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.core.Workout;
import com.talvenix.running.fragments.MainFragment;
import com.talvenix.running.fragments.StatisticsDetailFragment;
import com.talvenix.running.fragments.TrackFragment;
import com.talvenix.running.fragments.WorkoutFragment;
import com.talvenix.running.fragments.WorkoutListFragment2;
import com.talvenix.running.fragments.WorkoutResultFragment;
import com.talvenix.running.fragments.workouts.WorkoutDetailFragment;
import com.talvenix.running.fragments.workouts.WorkoutEditorFragment;
import com.talvenix.running.fragments.workouts.WorkoutListFragment;

public class Navigator {

	/**
	 * The fragment's class name goes under "fragment" and args under "params". With clearStack,
	 * NEW_TASK and CLEAR_TASK are added to SINGLE_TOP so the task's existing activities are
	 * finished. args also gets clear_stack=true, so it must not be null in that case and it is
	 * changed in place.
	 */
	public static Intent createIntent(Context context, Class<? extends Activity> activityClass, Class<? extends Fragment> fragmentClass, Bundle args,
			boolean clearStack) {
		Intent openMainActivity = new Intent(context, activityClass);
		if (clearStack) {
			openMainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			args.putBoolean("clear_stack", true);
		} else {
			openMainActivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		openMainActivity.putExtra("fragment", fragmentClass.getName());
		openMainActivity.putExtra("params", args);
		return openMainActivity;
	}

	public static void openRunningWorkout() {
		startScreen(MainActivity.class, WorkoutFragment.class, new Bundle(), false);
	}

	/**
	 * The result comes back under requestCode to the current activity's onActivityResult.
	 */
	public static void startActivationForResult(int requestCode) {
		Activity activity = Program.getCurrentActivity();
		if (activity == null)
			return;

		Intent intent = new Intent(activity, ActivationActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	public static void openLevel(DataRecord level) {
		Bundle params = new Bundle();
		// Only the level's type is passed, as an int under "level".
		params.putInt("level", level.type);
		startScreen(MainActivity.class, WorkoutListFragment2.class, params, false);
	}

	public static void openStatisticsSummary(TrainingLog stat ) {
		Bundle params = new Bundle();
		// The record travels as its toString() text under "statistics"; the detail fragment must
		// rebuild it from that string.
		params.putString("statistics", stat.toString());
		startScreen(MainActivity.class, StatisticsDetailFragment.class, params, false);
	}

	public static void openWorkout(Workout workout ) {
		Bundle params = new Bundle();
		params.putString("id", workout.getId());
		startScreen(MainActivity.class, WorkoutDetailFragment.class, params, false);
	}

	public static void openSettingsFragment(Class<? extends Fragment> fragmentClass) {
		Activity activity = Program.getCurrentActivity();
		if (activity == null)
			return;
		Intent intent = new Intent(activity, SettingsActivity.class);
		// EXTRA_SHOW_FRAGMENT opens the named preference screen directly, and EXTRA_NO_HEADERS
		// hides the header list.
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragmentClass.getName());
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		activity.startActivity(intent);
	}

	/**
	 * Shared by every fragment-opening method; it is the single place where the current-activity
	 * check and the Intent building happen for MainActivity screens.
	 */
	private static void startScreen(Class<? extends Activity> activityClass, Class<? extends Fragment> fragmentClass, Bundle args,
			boolean clearStack) {
		final Activity activity = Program.getCurrentActivity();
		if (activity == null)
			return;

		final Intent intent = createIntent(activity, activityClass, fragmentClass, args, clearStack);
		activity.startActivity(intent);
	}

	public static void openWorkoutEditor(String id) {
		Bundle params = new Bundle();
		params.putString("id", id);
		// An id is passed so the editor loads that workout; openNewWorkoutEditor sends an empty
		// bundle.
		startScreen(MainActivity.class, WorkoutEditorFragment.class, params, false);
	}

	public static void openWorkouts(boolean clearStack) {
		Bundle params = new Bundle();
		if (clearStack)
			params.putBoolean("clear_stack", true);
		// startScreen always gets true here, so whatever the argument is, the task is cleared and
		// params end up with clear_stack=true.
		startScreen(MainActivity.class, MainFragment.class, params, true);
	}

	public static void openCustomWorkouts() {
		startScreen(MainActivity.class, WorkoutListFragment.class, new Bundle(), false);
	}

	public static void openTrack(TrainingLog stat ) {
		Bundle params = new Bundle();
		params.putString("statistics", stat.toString());
		startScreen(MainActivity.class, TrackFragment.class, params, false);
	}

	public static void openFinishScreen(boolean closeOnFinish) {
		Bundle params = new Bundle();
		params.putBoolean("close_on_finish", closeOnFinish);
		// Both flags reach WorkoutResultFragment only through params; this class does not read
		// them.
		params.putBoolean("skip_stack", true);
		startScreen(MainActivity.class, WorkoutResultFragment.class, params, false);
	}

	/**
	 * Same editor as openWorkoutEditor, opened with no id.
	 */
	public static void openNewWorkoutEditor() {
		startScreen(MainActivity.class, WorkoutEditorFragment.class, new Bundle(), false);
	}

	public static void openSettings() {
		Activity activity = Program.getCurrentActivity();
		if (activity == null)
			return;
		activity.startActivity(new Intent(activity, SettingsActivity.class));
	}

	public static void openActivation() {
		Activity activity = Program.getCurrentActivity();
		if (activity == null)
			return;
		activity.startActivity(new Intent(activity, ActivationActivity.class));
	}
}
