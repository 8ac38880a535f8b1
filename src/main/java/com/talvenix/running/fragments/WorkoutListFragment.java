/*
 * Lists the training levels and opens what the user taps. Taps past the last level open the custom
 * workouts or the store. onActivityCreated loads the levels into the adapter, attaches a
 * RecyclerClickHandler that calls onItemClick, and registers a local broadcast receiver that
 * reloads the levels when statistics change. It also restores the last scroll position.
 * onDestroyView unregisters the receiver, so each registration is paired with one removal per
 * view.
 */
package com.talvenix.running.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.adapters.LevelAdapter;
import com.talvenix.running.core.DataRecord;
import com.talvenix.running.data.LevelsLoader;
import com.talvenix.running.utils.Navigator;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;

import java.util.List;

public class WorkoutListFragment extends BaseFragment implements RecyclerClickHandler.OnItemClickListener {
    private RecyclerClickHandler sportsHelper;
    private RecyclerView recyclerView;
    private LevelAdapter adapter;

    private List<DataRecord> workouts;

    /**
     * Skips until onActivityCreated has made the adapter. Each call replaces workouts with a fresh
     * load, which onItemClick then indexes.
     */
    private void reloadLevels() {
        if (adapter != null) {
            workouts = LevelsLoader.getLevels(Program.getContext());
            adapter.setLevels(workouts);
        }
    }

    private BroadcastReceiver statisticsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registered in onActivityCreated admits only this action.
            switch (action) {
                case "statistics.updated":
                    reloadLevels();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        return v;
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // With 8 levels, positions 0 to 7 open a level, 8 the custom workouts, and anything above
        // opens the store.
        if (position < workouts.size()) {
            // The tapped position is saved so that onActivityCreated can scroll back to it next
            // time.
            AppSettings.setLevelsScrollPosition(position);
            DataRecord level = workouts.get(position);
            Navigator.openLevel(level);
        } else if (position == workouts.size()) {
            AppSettings.setLevelsScrollPosition(position);
            Navigator.openCustomWorkouts();
        } else {
            // The store row opens this app's store page. The flags keep that page out of the
            // history stack and start it in a new task, and the app is marked as liked as soon as
            // the page is started.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Program.getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            AppSettings.setLiked(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onActivityCreated, before super.onDestroyView runs.
        LocalBroadcastManager.getInstance(Program.getContext())
                .unregisterReceiver(statisticsReceiver);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        adapter = new LevelAdapter();

        // Loaded before super.onActivityCreated, so workouts is filled before any click arrives.
        reloadLevels();

        super.onActivityCreated(savedInstanceState);

        LinearLayoutManager llManager = new LinearLayoutManager(Program.getContext());
        recyclerView.setLayoutManager(llManager);
        recyclerView.setAdapter(adapter);

        sportsHelper = new RecyclerClickHandler(recyclerView, this);

        // Подписываемся на обновление статистики
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("statistics.updated");
        LocalBroadcastManager.getInstance(Program.getContext())
                .registerReceiver(statisticsReceiver, intentFilter);

        // INVALID_POSITION, which is -1, means no position was saved. The scroll is posted to the
        // list with a 200 ms delay rather than run at once.
        final int position = AppSettings.getLevelsScrollPosition();
        if (position != ListView.INVALID_POSITION) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(position);
                }
            }, 200);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows from the current list without reloading it. Only the statistics broadcast
        // and onActivityCreated reload the levels.
        adapter.notifyDataSetChanged();
    }

}
