/*
 * Shows one stored workout as a list and lets the user start it. onActivityCreated loads the
 * workout named by the "id" argument into the adapter. Row 0 opens an image picker whose result
 * onActivityResult saves back. Row 1 runs checkGpsAndStart, which checks the GPS tracking setting,
 * runtime permissions and the GPS provider before startWorkout hands the workout to the service.
 * Permission answers return through onRequestPermissionsResult, where a denial opens a dialog that
 * can still start the workout. Scrolling drives updateToolbarAlpha, which fades the toolbar
 * background in as the first row moves under it.
 */
package com.talvenix.running.fragments.workouts;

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
import com.talvenix.running.activities.SelectImageActivity;
import com.talvenix.running.adapters.WorkoutMasterAdapter;
import com.talvenix.running.core.Workout;
import com.talvenix.running.fragments.BaseFragment;
import com.talvenix.running.utils.Navigator;
import com.talvenix.running.utils.Theme;
import com.talvenix.sportsprofile.fragments.settings.SettingsUserFragment;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;

import java.util.UUID;

public class WorkoutDetailFragment extends BaseFragment implements RecyclerClickHandler.OnItemClickListener, RecyclerClickHandler.OnScrollListener {
    /**
     * Created with the fragment so it exists before onActivityCreated gives it the workout and
     * attaches it to the list.
     */
    private WorkoutMasterAdapter adapter = new WorkoutMasterAdapter();
    private RecyclerView list;
    /**
     * Held so the click and scroll handler attached to the list stays referenced for the life of
     * the fragment.
     */
    private RecyclerClickHandler helper;

    /**
     * Masking with 0xFFFF keeps the random value within 0..65535, which fits the range Android
     * accepts for permission request codes. It is static, so it is chosen once per class load and
     * shared by every instance; onRequestPermissionsResult uses it to tell its own requests from
     * others.
     */
    private static int requestCode = UUID.randomUUID().hashCode() & 0xFFFF;
    private Workout workout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        list = (RecyclerView) view.findViewById(R.id.list);
        return view;
    }

    /**
     * Handles the result of the image picker started from row 0. Only an OK result carrying the
     * picker's request code is handled: it stores the "image" extra on the workout, persists it
     * and redraws the list. Any exception, for example from a null data intent, is printed and
     * skips the redraw. All results are still passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 21863 && resultCode == Activity.RESULT_OK) {
            try {
                workout.setImage(data.getStringExtra("image"));
                AppSettings.saveWorkout(workout);
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
        // Results for other request codes go to the superclass. For this fragment's code, the
        // first denied permission that is location or storage opens its dialog and ends the loop,
        // so at most one dialog appears. Other denied permissions are ignored. When everything is
        // granted nothing more happens here, and the workout is not started from this callback.
        if (request == requestCode) {
            for (int i = 0; i < permissions.length; i++) {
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
            super.onRequestPermissionsResult(request, permissions, grantResults);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would not receive onCreateOptionsMenu, and the edit action
        // would never be added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // Row 0 is the image row and row 1 the start row; clicks on any other position do nothing.
        switch (position) {
            case 0:
                Intent intent = new Intent(getActivity(), SelectImageActivity.class);
                startActivityForResult(intent, 21863);
                break;
            case 1:
                checkGpsAndStart();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.custom_workout_master, menu);
        MenuItem editItem = menu.findItem(R.id.edit);
        // Tints the edit icon with -1, the int form of opaque white, so it shows on the toolbar.
        editItem.setIcon(DrawableCache.getTintedDrawable(R.drawable.create_24, -1));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            Navigator.openWorkoutEditor(workout.getId());
        }
        // Returns true for every item, so the event counts as consumed even when it is not the
        // edit action.
        return true;
    }

    @Override
    public void onScrolled(int scrollX, int scrollY) {
        updateToolbarAlpha();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The workout must be loaded before the adapter and the subtitle read it; this assumes the
        // "id" argument names a stored workout.
        workout = AppSettings.getWorkout(getArguments().getString("id"));
        adapter.setWorkout(workout);

        list.setLayoutManager(new LinearLayoutManager(Program.getContext()));
        list.setAdapter(adapter);

        super.onActivityCreated(savedInstanceState);
        // Starts the toolbar fully transparent, which matches the alpha updateToolbarAlpha
        // computes while the first row is still at the top.
        Theme.applyBackground((AppCompatActivity) getActivity(), 0);

        setSubtitle(workout.getTitle());
        helper = new RecyclerClickHandler(list, this);

        // The calories dialog and the share dialog are independent checks, so both can open on the
        // same visit.
        showCaloriesDialog();

        if (!AppSettings.isShared())
            showShareDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on return so edits made in the workout editor show without reloading the
        // fragment.
        adapter.notifyDataSetChanged();
    }

    /**
     * Each step either goes on to the next check or ends by starting the workout or showing a
     * dialog. With tracking off, no permission or GPS check runs at all.
     */
    private void checkGpsAndStart() {
        if (!AppSettings.isGpsTrackingEnabled()) {
            startWorkout();
            return;
        }

        // проверим разрешения и запросим их, если это нужно
        if (!Program.requestPermission(requestCode, getActivity(), this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)) return;
        // Storage is asked for only after the location request has gone through, and a false
        // result ends the attempt at either step.
        if (!Program.requestPermission(requestCode, getActivity(), this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) return;

        // проверяем GPS
        LocationManager manager = (LocationManager) Program.getContext().getSystemService(Context.LOCATION_SERVICE);
        if ((manager != null) && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
            startWorkout();
            return;
        }
        final Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // If no settings screen can handle the intent, or the fragment has no activity, the user
        // cannot be sent to turn GPS on, so the workout starts without asking.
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
        builder.setPositiveButton(R.string.location_settings_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opening the settings does not start the workout; the user has to tap start again
                // after enabling GPS.
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startWorkout();
            }
        });

        builder.show();
    }

    private void startWorkout() {
        WorkoutService.startWorkout(workout);
        Navigator.openRunningWorkout();
    }

    private void showLocationDeniedDialog() {
        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.permission_denied_title);
        builder.setMessage(R.string.gps_permission_denied_text);
        // shouldShowRequestPermissionRationale returns false once the user has chosen not to be
        // asked again. In that case the positive button opens this app's details page in system
        // settings, since only there can the permission still be granted. Otherwise the button
        // only closes the dialog so the next start can ask again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing
                }
            });
        } else {
            builder.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                }
            });
        }
        // Lets the user run the workout without the denied permission.
        builder.setNegativeButton(R.string.start_without_gps, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startWorkout();
            }
        });
        builder.show();
    }

    private void showStorageDeniedDialog() {
        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.permission_denied_title);
        builder.setMessage(R.string.storage_permission_denied_text);
        // Follows the same rule as the location dialog but for storage: "try again" only closes
        // the dialog, and a permanent denial sends the user to the app's settings page.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing
                }
            });
        } else {
            builder.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                @Override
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
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startWorkout();
            }
        });
        builder.show();
    }

    private void showCaloriesDialog() {
        // The dialog appears when either height or weight is still zero; both must be set to skip
        // it.
        if (AppSettings.getHeight() != 0.0f && AppSettings.getWeight() != 0.0f) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Calories");
        builder.setMessage(R.string.enter_height_and_weight);

        final AlertDialog dialog = builder.create();

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Sends the user to the profile settings where height and weight are entered.
                Navigator.openSettingsFragment(SettingsUserFragment.class);
            }
        });
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Does nothing when the fragment is detached or the activity has no support action bar.
     */
    private void updateToolbarAlpha() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) return;
        if (activity.getSupportActionBar() == null) return;

        // Past the first row the toolbar stays fully opaque; only while row 0 is visible does its
        // offset set the alpha.
        int position = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        if (position == 0) {
            // Relies on the holder for position 0 being bound whenever
            // findFirstVisibleItemPosition reports 0.
            View heroView = list.findViewHolderForAdapterPosition(0).itemView;
            float ab = Theme.getActionBarHeight();
            float max = heroView.getHeight() - ab;
            // delta is the scrolled share of the first row's height minus the action bar height.
            // For a row 500 tall under a 100 action bar, max is 400. With the top at -20, delta is
            // 0.05 and alpha is 255 * 0.05 * 10 = 127.5, cast to 127. From 40 pixels of scroll,
            // where delta passes 0.1, alpha is 255, so the fade spans the first tenth of that
            // distance.
            float delta = Math.min(1, -heroView.getTop() / max);
            int alpha;
            if (delta > 0.1) {
                alpha = 255;
            } else {
                alpha = (int) (255f * delta * 10);
            }
            Theme.applyBackground(activity, alpha);
        } else {
            Theme.applyBackground(activity, 255);
        }
    }
}
