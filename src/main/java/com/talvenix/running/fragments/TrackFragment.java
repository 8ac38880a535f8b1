/*
 * Shows one finished workout: total and running time, distance, calories and its route on an
 * OpenStreetMap map, with an optional share action. onCreate parses the workout from the
 * "statistics" argument and loads the map library settings. onCreateView finds the views, and
 * onActivityCreated fills the texts and then calls setupMap. The workout must be parsed in
 * onCreate before onActivityCreated reads it.
 */
package com.talvenix.running.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.map.RouteMap;
import com.talvenix.running.utils.Theme;
import com.talvenix.sportsprofile.feed.CenteredImageSpan;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ImageSpanBuilder;
import com.talvenix.sportsprofile.utils.SearchViewUtils;
import com.talvenix.sportsprofile.utils.ThemeColors;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.osmdroid.views.MapView;

public class TrackFragment extends BaseFragment {
    private TextView timeTotalView;
    private TextView runTimeView;
    private TextView distanceView;
    private TextView caloriesView;
    private MapView mapView;
    private View copyrightView;
    private View shareView;

    private TrainingLog workout;

    /**
     * Skips when the layout has no map. Tiles come from the Mapnik source, colours are inverted
     * when the black theme is active, and the route is looked up by the workout's date.
     */
    private void setupMap() {
        if (mapView == null) return;

        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);

        if (Theme.getThemeResId(Program.getContext()) == R.style.AppTheme_Black) {
            mapView.getOverlayManager().getTilesOverlay().setColorFilter(org.osmdroid.views.overlay.TilesOverlay.INVERT_COLORS);
        }

        RouteMap.showRoute(mapView, workout.date);

        mapView.setMultiTouchControls(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map, container, false);

        // находим необходимые View
        timeTotalView = (TextView) v.findViewById(R.id.timeTotal);
        runTimeView = (TextView) v.findViewById(R.id.timeRun);
        distanceView = (TextView) v.findViewById(R.id.distance);
        caloriesView = (TextView) v.findViewById(R.id.calories);
        mapView = (MapView) v.findViewById(R.id.map);
        mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        shareView = v.findViewById(R.id.shareView);
        copyrightView = v.findViewById(R.id.copyright);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // The workout is parsed before super.onCreate, so it is ready for every later callback.
        workout = TrainingLog.parse(args.getString("statistics", null));

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The map library loads its configuration from the default shared preferences here, before
        // onCreateView inflates the MapView.
        org.osmdroid.config.Configuration.getInstance().load(Program.getContext(), PreferenceManager.getDefaultSharedPreferences(Program.getContext()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The share item is added only when the layout has a share view, because sharing captures
        // that view.
        if (shareView != null) {
            inflater.inflate(R.menu.workout_result, menu);
            menu.findItem(R.id.share).setIcon(DrawableCache.getTintedDrawable(R.drawable.share_24, 0xFFFFFFFF));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, not just share, is reported as handled.
        if (item.getItemId() == R.id.share) {
            SearchViewUtils.shareView(shareView, getString(R.string.share_link));
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_and_time));
        // The title is set after super.onActivityCreated, which would otherwise replace it with
        // the app name. The subtitle shows the workout date in the resource's date pattern.
        setTitleResource(R.string.track);
        setSubtitle(sdf.format(new Date(workout.date)));

        ImageSpanBuilder timeBuilder = new ImageSpanBuilder();
        timeBuilder.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.timer_18, ThemeColors.getAccentColor())));
        // Integer division of the duration by 60 gives whole minutes, so 1830 becomes 30.
        timeBuilder.append(" ").append(Program.getQuantityText(R.plurals.minutes, (int) (workout.duration / 60)));
        timeTotalView.setText(timeBuilder);

        ImageSpanBuilder runBuilder = new ImageSpanBuilder();
        runBuilder.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.run_18, ThemeColors.getAccentColor())));
        // Run and sprint counts are added before dividing, so 600 and 90 give 690, shown as 11
        // minutes rather than 10 plus 1.
        runBuilder.append(" ").append(Program.getQuantityText(R.plurals.minutes, (workout.countByType("run") + workout.countByType("sprint")) / 60));
        runTimeView.setText(runBuilder);

        String distSum = workout.formatSummary(getActivity());

        // The distance row is hidden when formatSummary gives null or an empty string.
        if (TextUtils.isEmpty(distSum)) {
            distanceView.setVisibility(View.GONE);
        } else {
            distanceView.setVisibility(View.VISIBLE);
            ImageSpanBuilder distBuilder = new ImageSpanBuilder();
            distBuilder.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.track_18, ThemeColors.getAccentColor())));
            distBuilder.append(" ").append(distSum);
            distanceView.setText(distBuilder);
        }

        // Zero calories hide the row. Otherwise the resource string is used as a format pattern,
        // with the calorie value as its one argument.
        if (workout.calories == 0) {
            caloriesView.setVisibility(View.GONE);
        } else {
            caloriesView.setVisibility(View.VISIBLE);
            StringBuilder text = new StringBuilder(getString(R.string.calories_number_0));
            ImageSpanBuilder calBuilder = new ImageSpanBuilder();
            calBuilder.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.burn_18, ThemeColors.getAccentColor())));
            calBuilder.append(" ").append(String.format(text.toString(), workout.calories));
            caloriesView.setText(calBuilder);
        }
        setupMap();

        if (copyrightView != null) {
            copyrightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.openstreetmap.org/copyright"));
                        TrackFragment.this.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
