/*
 * Hosts the main screen: a four-page ViewPager with icon-only tabs, an action bar menu for profile
 * and settings, and a bottom bar that offers activation until the app is activated.
 * onActivityCreated wires the pager and tabs, then picks the start page from saved settings. The
 * page listener sets the subtitle and saves the tab, and onResume replays it for the saved tab. An
 * activation result comes back through onActivityResult, which refreshes the bottom bar, and back
 * presses are handed to the page currently shown.
 */
package com.talvenix.running.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvenix.running.Alarm;
import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.adapters.AppsAdapter;
import unnamed.BillingManager;
import com.talvenix.running.utils.Navigator;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;

public class MainFragment extends BaseFragment {
    // Request code for the activation screen
    private static final int ACTIVATION_REQUEST = 9481;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private FrameLayout bottomBar;
    private MainPagerAdapter pagerAdapter;

    /**
     * The pager calls this listener on page changes, and onResume calls it directly. Each
     * onPageSelected call sets the page subtitle, resets the title to the app name and saves the
     * position.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // A position outside 0 to 3 gets no subtitle but is still saved.
            switch (position) {
                case 0:
                    setSubtitleResource(R.string.title_workouts);
                    break;
                case 1:
                    setSubtitleResource(R.string.statistics);
                    break;
                case 2:
                    setSubtitleResource(R.string.progress);
                    break;
                case 3:
                    // Stores the current app count. The forced jump to this tab in onActivityCreated stops
                    // until the count changes.
                    AppSettings.setKnownApps(AppsAdapter.getCount());
                    setSubtitleResource(R.string.title_apps);
                    break;
            }
            setTitleResource(R.string.app_name);

            // This saved tab is restored in onActivityCreated and applied again in onResume.
            AppSettings.setTab(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Reads the activation state on every call, so it can run again after activation and on each
     * resume. When the app is not activated, the bar reuses the workout row added in onCreateView
     * as a single "activate" line with a white icon. A tap starts activation with
     * ACTIVATION_REQUEST.
     */
    private void updateBottomBar() {
        boolean available = BillingManager.isActivated(Program.getContext());
        if (available) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);

            ImageView icon = (ImageView) bottomBar.findViewById(R.id.icon);
            TextView title = (TextView) bottomBar.findViewById(R.id.title);
            TextView subtitle = (TextView) bottomBar.findViewById(R.id.subtitle);

            title.setTextColor(0xFFFFFFFF);
            subtitle.setTextColor(0x99FFFFFF);
            icon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.activate, 0xFFFFFFFF));
            title.setText(R.string.activate);
            subtitle.setVisibility(View.GONE);

            bottomBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.startActivationForResult(ACTIVATION_REQUEST);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        bottomBar = (FrameLayout) v.findViewById(R.id.bottomBar);
        // The bar's content is a workout row layout, whose icon, title and subtitle views
        // updateBottomBar fills.
        bottomBar.addView(inflater.inflate(R.layout.item_workout, bottomBar, false));
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from activation refreshes the bar. A cancelled one leaves the
        // bar shown.
        if (requestCode == ACTIVATION_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                updateBottomBar();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
        menu.findItem(R.id.profile).setIcon(DrawableCache.getTintedDrawable(R.drawable.person_24, 0xFFFFFFFF));
        menu.findItem(R.id.settings).setIcon(DrawableCache.getTintedDrawable(R.drawable.settings_24, 0xFFFFFFFF));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.profile:
                // The profile opens only when a Google account is linked, but the item counts as
                // handled either way.
                if (ParseManager.isGoogleLinked()) {
                    com.talvenix.sportsprofile.utils.Navigator.showProfile(ParseUser.getCurrentUser());
                }
                return true;
            case R.id.settings:
                Navigator.openSettings();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Asks Alarm to cancel its notification each time the main screen is set up.
        Alarm.cancelNotification(Program.getContext());

        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Tabs 0 to 3 exist because setupWithViewPager made one tab per adapter page, and the
        // adapter reports four pages.
        tabLayout.getTabAt(0).setIcon(DrawableCache.getTintedDrawable(R.drawable.run_24, 0xFFFFFFFF));
        tabLayout.getTabAt(1).setIcon(DrawableCache.getTintedDrawable(R.drawable.list_24, 0xFFFFFFFF));
        tabLayout.getTabAt(2).setIcon(DrawableCache.getTintedDrawable(R.drawable.statistics_24, 0xFFFFFFFF));
        tabLayout.getTabAt(3).setIcon(DrawableCache.getTintedDrawable(R.drawable.shop_24, 0xFFFFFFFF));

        super.onActivityCreated(savedInstanceState);

        viewPager.addOnPageChangeListener(pageChangeListener);

        int tab;

        // After more than five runs, a change in the app count since tab 3 was last shown forces
        // tab 3. For example, a run count of 6, a stored count of 2 and a current count of 3 open
        // tab 3. Showing it stores 3, so later launches return to the saved tab. A saved tab past
        // the last one falls back to 0.
        if (AppSettings.getAppRunCount() > 5 && AppSettings.getKnownApps() != AppsAdapter.getCount()) {
            tab = 3;
        } else {
            tab = AppSettings.getTab();
        }
        if (tab >= tabLayout.getTabCount()) {
            tab = 0;
        }

        viewPager.setCurrentItem(tab);

        updateBottomBar();
    }

    // Back goes first to the shown tab's own back hook.
    @Override
    public boolean onBackPressed() {
        // Returns false, leaving back to the host, when the page was never created, its fragment
        // has been collected, or it is not a BaseFragment.
        Fragment tab = pagerAdapter.getCachedFragment(viewPager.getCurrentItem());
        return tab instanceof BaseFragment && ((BaseFragment) tab).onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays the listener for the saved tab. This restores the title and subtitle and, when
        // the saved tab is 3, stores the current app count again.
        pageChangeListener.onPageSelected(AppSettings.getTab());
        updateBottomBar();
    }

    /**
     * Creates and caches the four pages. Fragments are held through weak references, so the cache
     * does not keep a page alive. A cleared or missing entry reads as null, and getItem then
     * builds a fresh page.
     */
    class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * The array's length of four is also the page count that getCount reports.
         */
        WeakReference<Fragment>[] fragmentRefs = new WeakReference[4];

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = getCachedFragment(position);
            if (fragment == null) {
                // Each page gets its own copy of the Bundle from getArguments().
                Bundle args = new Bundle(MainFragment.this.getArguments());
                // The position picks the page: 0 is the workouts, 1 the statistics list, 2 the
                // statistics chart and 3 the apps.
                if (position == 0) {
                    fragment = new WorkoutListFragment();
                } else if (position == 1) {
                    fragment = new StatisticsListFragment();
                } else if (position == 2) {
                    fragment = new StatisticsChartFragment();
                } else if (position == 3) {
                    fragment = new AppsFragment();
                }
                fragment.setArguments(args);
                fragmentRefs[position] = new WeakReference<Fragment>(fragment);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The pager can return an existing fragment here without calling getItem, so the cache
            // takes whatever it returns.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentRefs[position] = new WeakReference<Fragment>(fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragmentRefs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No titles, so the tabs show only the icons set in onActivityCreated.
            return null;
        }

        /**
         * Returns null when the position was never filled or its fragment has been collected. A
         * position outside 0 to 3 throws an array index exception.
         */
        public Fragment getCachedFragment(int position) {
            return fragmentRefs[position] == null ? null : fragmentRefs[position].get();
        }
    }
}
