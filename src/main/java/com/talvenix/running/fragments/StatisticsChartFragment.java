/*
 * Shows the saved workout statistics as a chart. Unless BillingManager.isActivated reports true,
 * it covers the chart with a blurred copy and a lock view whose click opens activation. updateData
 * refreshes the chart in three cases: after the activity is created, on every resume, and whenever
 * the "pref_statistics" key changes in the default shared preferences. The preference listener
 * lives only between onCreateView and onDestroyView, so updates never reach views that have been
 * torn down.
 */
package com.talvenix.running.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.R;
import unnamed.BillingManager;
import com.talvenix.running.utils.Navigator;
import com.talvenix.running.ui.BlurringView;
import com.talvenix.running.ui.ChartView;

public class StatisticsChartFragment extends androidx.fragment.app.Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ChartView chartView;
    private BlurringView blurView;
    private View lockView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_chart, container, false);
        chartView = (ChartView) root.findViewById(R.id.chart);
        blurView = (BlurringView) root.findViewById(R.id.blur);
        lockView = root.findViewById(R.id.lock);

        // размывает график
        blurView.setBlurredView(chartView);
        lockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openActivation();
            }
        });
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(Program.getContext());
        // Registered on the default preferences here and unregistered from the same preferences in
        // onDestroyView.
        defaultPrefs.registerOnSharedPreferenceChangeListener(this);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateData();
    }

    @Override
    public void onDestroyView() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(Program.getContext());
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Other keys in the same preferences are ignored, so unrelated settings changes do not
        // reload the chart.
        if (key.equals("pref_statistics")) {
            updateData();
        }
    }

    private void updateData() {
        // Data is set before the lock state is decided, so the blur below samples the current
        // chart.
        chartView.setData(AppSettings.loadStatistics(false));

        // Activation is checked on each call, so a change in its state takes effect at the next
        // resume or statistics change.
        if (BillingManager.isActivated(Program.getContext())) {
            blurView.setVisibility(View.INVISIBLE);
            lockView.setVisibility(View.INVISIBLE);
        } else {
            lockView.setVisibility(View.VISIBLE);
            blurView.setVisibility(View.VISIBLE);
            // The blur is drawn from chartView's pixels, so it must be invalidated to redraw after
            // setData has changed them.
            blurView.invalidate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateData();
    }
}
