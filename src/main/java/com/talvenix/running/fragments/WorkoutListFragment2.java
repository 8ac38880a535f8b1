/*
 * Lists the workouts of one training level and starts the selected one. onActivityCreated loads
 * the level from the "level" argument, clamps the saved selection for that level and hands both to
 * the adapter. Tapping row 1 runs checkGpsAndStart. When GPS is on in the app settings, it
 * requests location and then storage permission, checks the GPS provider and may offer the
 * location settings before startWorkout. Permission denials come back through
 * onRequestPermissionsResult as dialogs that still let the workout start. The reset and previous
 * menu items follow the stored and adapter selections.
 */
package com.talvenix.running.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.WorkoutService;
import com.talvenix.running.adapters.WorkoutMasterAdapter2;
import com.talvenix.running.core.DataRecord;
import com.talvenix.running.core.Workout;
import com.talvenix.running.data.LevelsLoader;
import com.talvenix.running.data.PlanLoader;
import com.talvenix.running.utils.Navigator;
import com.talvenix.running.utils.Theme;
import com.talvenix.sportsprofile.fragments.settings.SettingsUserFragment;
import com.talvenix.sportsprofile.utils.SettingsSync;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;

import java.util.List;
import java.util.UUID;

public class WorkoutListFragment2 extends BaseFragment implements RecyclerClickHandler.SelectionGate,
		RecyclerClickHandler.OnItemClickListener, RecyclerClickHandler.OnItemLongClickListener,
		RecyclerClickHandler.OnScrollListener {

	private RecyclerView list;
	private RecyclerClickHandler listHelper;
	private WorkoutMasterAdapter2 adapter = new WorkoutMasterAdapter2();

	private MenuItem resetItem;
	private MenuItem previousItem;
	/**
	 * Static, so it keeps one value per process. Masking with 0xFFFF keeps only the low 16 bits,
	 * as fragment permission requests require: a hash of 0x12345678 gives 0x5678.
	 */
	private static int permissionRequestCode = UUID.randomUUID().hashCode() & 0xFFFF;

	private DataRecord workout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list, container, false);
		list = (RecyclerView) v.findViewById(R.id.list);
		return v;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results are checked in request order, and only the first denied location or storage
		// permission gets a dialog. Other denied permissions are skipped, and when all are granted
		// nothing more happens here.
		if (requestCode == permissionRequestCode) {
			for (int i = 0; i < permissions.length; ++i) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
						showLocationDeniedDialog();
						return;
					} else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						showStorageDeniedDialog();
						return;
					}
				}
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		workout = LevelsLoader.getLevel(Program.getContext(), getArguments().getInt("level"));

		int selected = AppSettings.getSelectedWorkout(workout.type);
		List<Workout> workouts = PlanLoader.getWorkoutsForLevel(Program.getContext(), workout);
		// A stored index past the end is pulled back to the last workout: 7 with five workouts
		// becomes 4, and with no workouts it becomes -1.
		if (selected >= workouts.size())
			selected = workouts.size() - 1;

		adapter.setWorkout(workout);
		adapter.setSelected(selected);

		list.setLayoutManager(new LinearLayoutManager(Program.getContext()));
		list.setAdapter(adapter);

		super.onActivityCreated(savedInstanceState);
		Theme.applyBackground((AppCompatActivity) getActivity(), 0);
		setSubtitle(getString(R.string.level_n, workout.type));

		listHelper = new RecyclerClickHandler(list, this);
		askHeightAndWeight();

		if (!AppSettings.isShareDialogShown())
			showShareDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinds every row each time the screen returns, so changes made while it was paused show
		// in the list.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemSelected(int position) {
		// Only a selection of row 0 refreshes the menu, and it does so 100 ms later on the list's
		// message queue rather than at once.
		if (position == 0) {
			list.postDelayed(new Runnable() {
				public void run() {
					updateMenuItems();
				}
			}, 100);
		}
	}

	@Override
	public void onItemClick(RecyclerView parent, View view, int position) {
		// Only row 1 starts a workout; clicks on other rows still refresh the menu items.
		switch (position) {
		case 1:
			checkGpsAndStart();
			break;
		}

		updateMenuItems();
	}

	@Override
	public void onItemLongClick(RecyclerView parent, View view, int position) {
		if (position == 1) {
			showResetLevelDialog();
		}
		updateMenuItems();
	}

	@Override
	public void onScrolled(int x, int y) {
		updateToolbarAlpha();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.workout_master, menu);
		resetItem = menu.findItem(R.id.reset);
		previousItem = menu.findItem(R.id.previous_workout);
		updateMenuItems();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.reset:
			showResetLevelDialog();
			break;
		case R.id.previous_workout:
			// The previous item is shown only while the adapter selection is nonzero, so this step
			// back starts from at least 1.
			adapter.setSelected(adapter.getSelected() - 1);
			break;
		}
		updateMenuItems();
		return true;
	}

	public boolean isSelectionEnabled() {
		return true;
	}

	private void updateMenuItems() {
		// Both items are null until onCreateOptionsMenu runs. Reset shows while the stored
		// selection for this level is nonzero, and previous shows while the adapter's selection is
		// nonzero; the two values can differ.
		if (resetItem != null)
			resetItem.setVisible(workout != null && AppSettings.getSelectedWorkout(workout.type) != 0);
		if (previousItem != null)
			previousItem.setVisible(adapter != null && adapter.getSelected() != 0);
	}

	private void checkGpsAndStart() {
		// With GPS off in the app settings, no permission or provider check is made and the
		// workout starts at once.
		if (!AppSettings.isGpsEnabled()) {
			startWorkout();
			return;
		}

		// A false result from Program.requestPermission ends this attempt. Location is asked for
		// before storage, and both use permissionRequestCode, the code onRequestPermissionsResult
		// matches.
		if (!Program.requestPermission(permissionRequestCode, getActivity(), this,
				Manifest.permission.ACCESS_FINE_LOCATION))
			return;

		if (!Program.requestPermission(permissionRequestCode, getActivity(), this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			return;

		LocationManager locationManager = (LocationManager) Program.getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			startWorkout();
		} else {
			final Intent intent = new Intent();
			intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// If no activity resolves the location settings intent, or the fragment has no
			// activity, the workout starts without asking.
			if (!Program.canResolveIntent(intent)) {
				startWorkout();
				return;
			}

			final Activity activity = getActivity();
			if (activity == null) {
				startWorkout();
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.gps_disabled_title);
			builder.setMessage(R.string.gps_disabled_text);
			// Opening the settings does not start the workout; from this dialog only Cancel starts
			// it.
			builder.setPositiveButton(R.string.location_settings_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivity(intent);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startWorkout();
				}
			});
			builder.show();
		}
	}

	private void startWorkout() {
		// The adapter's current selection is the workout index passed to the service together with
		// the level record.
		WorkoutService.startWorkout(workout, adapter.getSelected());
		Navigator.openRunningWorkout();
	}

	private void showLocationDeniedDialog() {
		final Activity activity = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.permission_denied_title);
		builder.setMessage(R.string.gps_permission_denied_text);
		// Once the user has chosen not to be asked again, only the app settings can grant it
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
			// "Try again" only closes the dialog; a new tap on row 1 goes through checkGpsAndStart
			// and asks for the permission again.
			builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		} else {
			builder.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
					intent.setData(uri);
					activity.startActivity(intent);
				}
			});
		}
		builder.setNegativeButton(R.string.start_without_gps, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startWorkout();
			}
		});
		builder.show();
	}

	/**
	 * Same layout as showLocationDeniedDialog but for storage, and its negative button also starts
	 * the workout.
	 */
	private void showStorageDeniedDialog() {
		final Activity activity = getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.permission_denied_title);
		builder.setMessage(R.string.storage_permission_denied_text);
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		} else {
			builder.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
					intent.setData(uri);
					activity.startActivity(intent);
				}
			});
		}
		builder.setNegativeButton(R.string.start_without_gps, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startWorkout();
			}
		});
		builder.show();
	}

	private void showResetLevelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.level_n, workout.type));
		builder.setMessage(com.talvenix.running.R.string.reset_level);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The stored selection is cleared before the adapter and menu are refreshed and
				// before SettingsSync is told of the change.
				AppSettings.setSelectedWorkout(workout.type, 0);
				adapter.setSelected(0);
				updateMenuItems();
				SettingsSync.notifyChanged();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	private void askHeightAndWeight() {
		// The prompt appears when either height or weight is still 0, and its OK button opens the
		// user settings screen.
		if (AppSettings.getHeight() != 0.0f && AppSettings.getWeight() != 0.0f)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Calories");
		builder.setMessage(R.string.enter_height_and_weight);
		AlertDialog dialog = builder.create();

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Navigator.openSettingsFragment(SettingsUserFragment.class);
			}
		});

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	// Fades the toolbar background in while the first list item scrolls away
	private void updateToolbarAlpha() {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity == null)
			return;
		if (activity.getSupportActionBar() == null)
			return;
		int firstPosition = ((LinearLayoutManager) (list.getLayoutManager())).findFirstVisibleItemPosition();
		int a = 255;
		if (firstPosition == 0) {
			View view = list.findViewHolderForAdapterPosition(0).itemView;

			// The fade runs over the first row's height minus the action bar height. For a 600 px
			// row and a 150 px bar, max is 450. A top of -30 gives alpha 0.067 and a = 170, while
			// a top of -60 gives alpha 0.13 and a = 255. The fade therefore finishes within the
			// first tenth of that range.
			float max = (float) view.getHeight() - Theme.getActionBarHeight();
			float alpha = Math.min(1.0f, (float) -view.getTop() / max);
			if (alpha > 0.1) {
				a = 255;
			} else {
				a = (int) (alpha * 255 * 10);
			}
			Theme.applyBackground(activity, a);
		} else {
			// Once row 0 is out of view, the toolbar stays fully opaque.
			Theme.applyBackground(activity, 255);
		}
	}
}
