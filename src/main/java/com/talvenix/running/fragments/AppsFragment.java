/*
 * Shows a list of other apps and launches the one the user taps. onCreateView finds the
 * RecyclerView. onActivityCreated then attaches the adapter and a RecyclerClickHandler, which
 * routes taps to onItemClick, where the row position picks a fixed package.
 */
package com.talvenix.running.fragments;

import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.adapters.AppsAdapter;
import com.talvenix.sportsprofile.utils.AppLauncher;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;

public class AppsFragment extends BaseFragment implements RecyclerClickHandler.OnItemClickListener {
    private RecyclerClickHandler sportsHelper;
    private RecyclerView recyclerView;
    private AppsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        return v;
    }

    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        // Row 0 and row 1 each launch their own package. A tap on any other row does nothing.
        switch (position) {
            case 0:
                AppLauncher.launchApp(getActivity(), "com.talvenix.sportsman");
                break;
            case 1:
                AppLauncher.launchApp(getActivity(), "com.talvenix.tabatatraining");
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is built before super.onActivityCreated, and recyclerView is already set,
        // because onCreateView runs before this callback.
        adapter = new AppsAdapter();

        super.onActivityCreated(savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getContext()));
        recyclerView.setAdapter(adapter);

        sportsHelper = new RecyclerClickHandler(recyclerView, this);
    }

}
