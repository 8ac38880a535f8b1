/*
 * Builds the detail screen for one saved workout, which onCreate parses from the "statistics"
 * argument. onCreateView picks a layout with or without a map, depending on whether RouteMap holds
 * a track for the workout's date. Any view the chosen layout lacks stays null, which is why later
 * steps check those fields before use. onActivityCreated fills the time, distance, calorie and
 * step lines as icon-prefixed text, binds the plan list, starts the nearby-users query and draws
 * the route. That query runs in the background through Parse, and its result is filtered and shown
 * on the UI thread.
 */
package com.talvenix.running.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.adapters.NearUserAdapter;
import com.talvenix.running.adapters.ProgramPlanAdapter;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.core.WorkoutPrefs;
import com.talvenix.running.utils.Navigator;
import com.talvenix.running.utils.Theme;
import com.talvenix.running.map.RouteMap;
import com.talvenix.sportsprofile.feed.CenteredImageSpan;
import com.talvenix.sportsprofile.feed.ListDividerDecoration;
import com.talvenix.sportsprofile.models.LocationRecord;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ImageSpanBuilder;
import com.talvenix.sportsprofile.utils.SearchViewUtils;
import com.talvenix.sportsprofile.utils.ThemeColors;
import com.talvenix.sportsprofile.utils.UnitConverter;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.osmdroid.views.MapView;

public class StatisticsDetailFragment extends BaseFragment implements RecyclerClickHandler.OnItemClickListener {
    /**
     * Shared by loadUsers, which binds it to the list, showUsers, which fills it, and onItemClick,
     * which reads users from it by position.
     */
    NearUserAdapter usersAdapter = new NearUserAdapter();
    private TrainingLog workout;
    private RecyclerClickHandler selectionManager;
    private TextView timeTotalView;
    private TextView timeRunView;
    private TextView distanceView;
    private TextView distanceDetailsView;
    private TextView caloriesView;
    private TextView stepsView;
    private RecyclerView planList;
    private MapView mapView;
    private RecyclerView usersList;
    private TextView usersTitleView;
    private View shareView;
    private View clickView;
    private View copyrightView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // workout must already be parsed from the arguments in onCreate. It is read here before
        // anything else.
        boolean hasRoute = RouteMap.hasTrack(workout.date);
        // The map layout is used only when a recorded track exists, so a workout without a route
        // gets no map view at all.
        int layout = hasRoute ? R.layout.fragment_statistics_detail_with_map : R.layout.fragment_statistics_detail;
        View root = inflater.inflate(layout, container, false);
        planList = (RecyclerView) root.findViewById(R.id.plan);
        usersList = (RecyclerView) root.findViewById(R.id.users);
        usersTitleView = (TextView) root.findViewById(R.id.usersTitle);
        timeTotalView = (TextView) root.findViewById(R.id.timeTotal);
        timeRunView = (TextView) root.findViewById(R.id.timeRun);
        distanceView = (TextView) root.findViewById(R.id.distance);
        caloriesView = (TextView) root.findViewById(R.id.calories);
        mapView = (MapView) root.findViewById(R.id.map);
        if (mapView != null) {
            mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        distanceDetailsView = (TextView) root.findViewById(R.id.distanceDetails);
        stepsView = (TextView) root.findViewById(R.id.steps);
        shareView = root.findViewById(R.id.shareView);
        clickView = root.findViewById(R.id.click);
        copyrightView = root.findViewById(R.id.copyright);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String day = args.getString("statistics", null);
        // Parsed before super.onCreate, so workout is already set when the framework later calls
        // onCreateView; the argument must be present in the bundle.
        workout = TrainingLog.parse(day);

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // osmdroid's configuration is loaded from the default preferences here, before
        // onCreateView inflates any MapView.
        org.osmdroid.config.Configuration.getInstance().load(Program.getContext(), PreferenceManager.getDefaultSharedPreferences(Program.getContext()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The pattern comes from a string resource and uses the default locale; workout.date is
        // read as epoch milliseconds, the same value that keys the RouteMap lookups.
        SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_and_time));

        setTitleResource(R.string.statistics);
        setSubtitle(formatter.format(new Date(workout.date)));

        ImageSpanBuilder timeTotalBuilder = new ImageSpanBuilder();
        timeTotalBuilder.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.timer_18, ThemeColors.getAccentColor())));
        // Integer division truncates, so a duration of 125 gives 2 minutes.
        timeTotalBuilder.append(" ").append(Program.getQuantityText(R.plurals.minutes, (int) (workout.duration / 60)));
        timeTotalView.setText(timeTotalBuilder);

        ImageSpanBuilder timeRunBuilder = new ImageSpanBuilder();
        timeRunBuilder.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.run_18, ThemeColors.getAccentColor())));
        // Run and sprint counts are summed before dividing, so 50 + 70 gives 120 and shows 2
        // minutes, where dividing each separately would give 1.
        timeRunBuilder.append(" ").append(Program.getQuantityText(R.plurals.minutes, (workout.countByType("run") + workout.countByType("sprint")) / 60));
        timeRunView.setText(timeRunBuilder);

        String distance = workout.formatSummary(getActivity());
        // An empty summary hides the line rather than showing an icon with no text.
        if (TextUtils.isEmpty(distance)) {
            distanceView.setVisibility(View.GONE);
        } else {
            distanceView.setVisibility(View.VISIBLE);
            ImageSpanBuilder distanceBuilder = new ImageSpanBuilder();
            distanceBuilder.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.track_18, ThemeColors.getAccentColor())));
            distanceBuilder.append(" ").append(distance);
            distanceView.setText(distanceBuilder);
        }

        // Zero calories hides the line; any other value is put into the resource pattern with the
        // English locale, so digits are not localized.
        if (workout.calories == 0) {
            caloriesView.setVisibility(View.GONE);
        } else {
            caloriesView.setVisibility(View.VISIBLE);
            String calories = getString(R.string.calories_number_0);
            ImageSpanBuilder caloriesBuilder = new ImageSpanBuilder();
            caloriesBuilder.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.burn_18, ThemeColors.getAccentColor())));
            caloriesBuilder.append(" ").append(String.format(Locale.ENGLISH, calories, workout.calories));
            caloriesView.setText(caloriesBuilder);
        }

        if (distanceDetailsView != null) {
            // Route sums are divided by 1000 and labelled in km or mi, so 2500 for run plus 800
            // for sprint gives 3.3.
            double distanceRun = (RouteMap.sumDistance(workout.date, "run") / 1000.0d) + (RouteMap.sumDistance(workout.date, "sprint") / 1000.0d);
            // When the run and sprint distance is zero, the whole line, walk part included, keeps
            // the visibility the layout gives it.
            if (distanceRun != 0d) {
                distanceDetailsView.setVisibility(View.VISIBLE);
                ImageSpanBuilder distanceDetailsBuilder = new ImageSpanBuilder();
                distanceDetailsBuilder.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.run_18, ThemeColors.getAccentColor())));
                distanceDetailsBuilder.append(" ");
                // Imperial units convert the kilometre value before formatting it to one decimal;
                // the English locale keeps a dot as the separator.
                if (WorkoutPrefs.isImperial()) {
                    distanceDetailsBuilder.append(getActivity().getString(R.string.distance_in_mi, String.format(Locale.ENGLISH, "%.1f", UnitConverter.kmToMiles(distanceRun))));
                } else {
                    distanceDetailsBuilder.append(getActivity().getString(R.string.distance_in_km, String.format(Locale.ENGLISH, "%.1f", distanceRun)));
                }
                distanceDetailsBuilder.append(" ");
                // The walk icon uses a lighter theme colour, unlike the accent colour of the run
                // icon.
                distanceDetailsBuilder.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.walk_18, ThemeColors.getAttrColor(R.attr.theme_color_300))));
                distanceDetailsBuilder.append(" ");
                // Walk distance is shown even when it is zero, as long as run distance is not.
                double distanceWalk = RouteMap.sumDistance(workout.date, "walk") / 1000.0d;
                if (WorkoutPrefs.isImperial()) {
                    distanceDetailsBuilder.append(getActivity().getString(R.string.distance_in_mi, String.format(Locale.ENGLISH, "%.1f", UnitConverter.kmToMiles(distanceWalk))));
                } else {
                    distanceDetailsBuilder.append(getActivity().getString(R.string.distance_in_km, String.format(Locale.ENGLISH, "%.1f", distanceWalk)));
                }
                distanceDetailsView.setText(distanceDetailsBuilder);
            }
        }

        if (stepsView != null) {
            String steps = workout.getStepsText(getActivity());
            // Empty step text leaves the view with the visibility the layout gives it.
            if (!TextUtils.isEmpty(steps)) {
                stepsView.setVisibility(View.VISIBLE);
                ImageSpanBuilder stepsBuilder = new ImageSpanBuilder();
                stepsBuilder.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.track_18, ThemeColors.getAccentColor())));
                stepsBuilder.append(" ");
                stepsBuilder.append(steps);
                stepsView.setText(stepsBuilder);
            }
        }

        planList.setNestedScrollingEnabled(false);
        planList.setLayoutManager(new LinearLayoutManager(Program.getContext()));
        planList.setAdapter(new ProgramPlanAdapter(workout));

        // Both helpers return at once when the chosen layout has no users list or no map.
        loadUsers();
        setupMap();

        //при нажатии переходим в редактор
        if (clickView != null) {
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Navigator.openTrack(workout);
                }
            });
        }

        // По клику открываем страницу авторских прав OpenStreetMap
        if (copyrightView != null) {
            copyrightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent copyrightMapIntent;
                    try {
                        // startActivity throws when no app can handle the view intent; the
                        // exception is only logged, so the tap then does nothing.
                        copyrightMapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.openstreetmap.org/copyright"));
                        startActivity(copyrightMapIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // Only rows of the users list are handled, and the position indexes usersAdapter directly.
        if (recyclerView == usersList) {
            com.talvenix.sportsprofile.utils.Navigator.openUser(usersAdapter.getUser(position));
        }
    }

    private void setupMap() {
        if (mapView == null) return;

        // OpenStreetMap
        mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
        int theme = Theme.getThemeResId(Program.getContext());
        // Only the black theme inverts the tile colours; other themes show the tiles as served.
        if (theme == R.style.AppTheme_Black) {
            mapView.getOverlayManager().getTilesOverlay().setColorFilter(org.osmdroid.views.overlay.TilesOverlay.INVERT_COLORS);
        }

        // The route for this workout's date is drawn after the tile source and colour filter are
        // set.
        RouteMap.showRoute(mapView, workout.date);

        // карта поглощает все касания
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Layouts without shareView get no share item, so onOptionsItemSelected sees R.id.share
        // only when shareView exists.
        if (shareView == null) return;

        inflater.inflate(R.menu.workout_result, menu);

        MenuItem shareItem = menu.findItem(R.id.share);
        shareItem.setIcon(DrawableCache.getTintedDrawable(R.drawable.share_24, -1));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.share) {
            // The link is shared from shareView with the share_link string; every item, share or
            // not, is reported as handled.
            SearchViewUtils.shareLink(shareView, getString(R.string.share_link));
        }

        return true;
    }

    private void loadUsers() {
        if (usersList == null) return;

        // The title stays hidden until showUsers finds at least one user to list.
        usersTitleView.setVisibility(View.GONE);
        usersList.setNestedScrollingEnabled(false);
        usersList.addItemDecoration(new ListDividerDecoration(usersList.getContext()));
        usersList.setLayoutManager(new LinearLayoutManager(usersList.getContext()));
        usersList.setAdapter(usersAdapter);
        // Wires taps on usersList to onItemClick.
        selectionManager = new RecyclerClickHandler(usersList, this);

        // Search radius in kilometres around the workout's saved location.
        final double radius = 25;

        // Without a saved location no query is made and the list stays hidden.
        if (workout.location == null) {
            usersList.setVisibility(View.GONE);
            return;
        }

        ParseQuery query = ParseQuery.getQuery(LocationRecord.class);
        // At most 100 records come back, and user is included so each record's user can be read
        // without another fetch.
        query.setLimit(100);
        query.include("user");
        query.whereWithinKilometers("location", new ParseGeoPoint(workout.location.getLatitude(), workout.location.getLongitude()), radius);
        // Newest first, so when a user appears in several records showUsers keeps the most recent
        // one.
        query.orderByDescending("_created_at");
        query.findInBackground().continueWith(new bolts.Continuation<List<LocationRecord>, Void>() {
            @Override
            public Void then(bolts.Task<List<LocationRecord>> task) {
                // Runs on the UI thread through UI_THREAD_EXECUTOR, so showUsers may touch views
                // directly.
                showUsers(task.getResult());
                return null;
            }
        }, bolts.Task.UI_THREAD_EXECUTOR);
    }

    private void showUsers(List<LocationRecord> items) {
        // A null or empty result leaves the title and list as loadUsers set them.
        if (items == null || items.isEmpty()) return;

        List<LocationRecord> users = new ArrayList<>();
        for (LocationRecord r : items) {
            ParseUser user = r.getUser();
            // Records of the current user and of private users are dropped, and only the first
            // record per user is kept.
            if (ParseManager.isCurrentUser(user)) continue;
            if (ParseManager.isPrivate(user)) continue;
            if (containsUser(users, user)) continue;
            users.add(r);
        }

        // If filtering removed every record, nothing on screen changes.
        if (users.isEmpty()) return;

        usersAdapter.setUsers(users);
        usersTitleView.setVisibility(View.VISIBLE);
        usersList.setVisibility(View.VISIBLE);
    }

    /**
     * Linear scan by user id; with the query limit of 100 this is at most 100 by 100 comparisons.
     */
    private boolean containsUser(List<LocationRecord> items, ParseUser user) {
        for (LocationRecord r : items) {
            if (user.hasSameId(r.getUser())) return true;
        }
        return false;
    }
}
