/*
 * Lists the user's custom workouts in a two-column grid, with a trailing tile for creating a new
 * one. A tap opens a workout or, on the trailing tile, the editor or the activation screen. A long
 * press asks before removing a workout. reloadWorkouts fills the shared workouts list, and a local
 * broadcast receiver calls it again whenever "workouts.updated" is sent while the view exists.
 */
package com.talvenix.running.fragments.workouts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.adapters.CustomWorkoutAdapter;
import unnamed.BillingManager;
import com.talvenix.running.core.Workout;
import com.talvenix.running.core.WorkoutPrefs;
import com.talvenix.running.fragments.BaseFragment;
import com.talvenix.running.utils.Navigator;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;

import java.util.List;

public class WorkoutListFragment extends BaseFragment implements
        RecyclerClickHandler.OnItemClickListener, RecyclerClickHandler.OnItemLongClickListener {
    private RecyclerView list;
    private CustomWorkoutAdapter adapter;
    private RecyclerClickHandler helper;

    /**
     * Shared by the click handlers and the adapter; positions at or past its size belong to the
     * trailing create tile.
     */
    private List<Workout> workouts;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_list_margin_top, container, false);
        list = (RecyclerView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // Creating a workout depends on activation: activated users go to the editor, and others
        // go to the activation screen.
        if (position < workouts.size()) {
            Navigator.openWorkout(workouts.get(position));
        } else {
            if (BillingManager.isActivated(Program.getContext())) {
                Navigator.openNewWorkoutEditor();
            } else {
                Navigator.openActivation();
            }
        }
    }

    @Override
    public void onItemLongClick(RecyclerView parent, View view, final int position) {
        // The create tile cannot be deleted.
        if (position >= workouts.size()) return;
        final Workout workout = workouts.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.remove_workout_title);
        builder.setMessage(R.string.remove_workout_text);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming marks the workout deleted in the preferences, then removes it from
                // the list by the position captured at long-press time and animates only that row
                // away.
                WorkoutPrefs.markWorkoutDeleted(workout.getId());
                workouts.remove(position);
                adapter.notifyItemRemoved(position);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Reloads on "workouts.updated" so workouts saved elsewhere appear without reopening the
     * screen.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "workouts.updated":
                    reloadWorkouts();
                    break;
            }
        }
    };

    @Override
    public void onDestroyView() {
        // This unregisters the receiver that onActivityCreated registers, so it does not outlive the view.
        LocalBroadcastManager.getInstance(Program.getContext()).unregisterReceiver(updateReceiver);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is created before the reload so that reloadWorkouts can hand it the
        // list.
        adapter = new CustomWorkoutAdapter();
        reloadWorkouts();

        super.onActivityCreated(savedInstanceState);
        setSubtitleResource(R.string.custom_workouts_title);

        // Two columns per row.
        GridLayoutManager lm = new GridLayoutManager(Program.getContext(), 2);

        list.setLayoutManager(lm);
        list.setAdapter(adapter);

        helper = new RecyclerClickHandler(list, this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("workouts.updated");
        LocalBroadcastManager.getInstance(Program.getContext()).registerReceiver(updateReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until onActivityCreated has run.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void reloadWorkouts() {
        // Replaces the list object itself, so the click handlers read the new list while the
        // adapter gets it through setWorkouts.
        workouts = WorkoutPrefs.getWorkouts(false);
        if (adapter != null) {
            adapter.setWorkouts(workouts);
        }
    }
}
