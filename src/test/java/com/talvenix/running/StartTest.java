/*
 * Robolectric checks of how the app starts. They cover the home fragment with its tabs and level
 * list, the activation bar tied to a recorded in-app purchase, opening a screen by intent or in
 * place with back returning home, and duration wording. Each test builds its own MainActivity and
 * idles the main looper so posted work and fragment transactions finish before anything is
 * asserted.
 */
package com.talvenix.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.tabs.TabLayout;
import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.fragments.MainFragment;
import com.talvenix.running.fragments.WorkoutListFragment2;
import com.talvenix.running.utils.Navigator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.AppBilling;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void unpaid() {
        // Clears purchases recorded by earlier tests, so every test starts without an owned
        // activation.
        BillingClient.clearTestPurchases();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment screen(MainActivity activity) {
        // The fragment shown in R.id.container; every test identifies the current screen this way.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startsToHomeScreenWithFourTabsAndTheLevels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(screen(activity) instanceof MainFragment);
        assertEquals("Running", activity.getSupportActionBar().getTitle().toString());
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        // The first R.id.list found among the pager's loaded pages is taken as the levels list;
        // only more than four rows is checked.
        RecyclerView levels = pager.findViewById(R.id.list);
        assertTrue(levels.getAdapter().getItemCount() > 4);
    }

    @Test
    public void activationBarShowsUntilAPurchaseIsOwned() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        View bar = controller.get().findViewById(R.id.bottomBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(AppBilling.isActivated());

        BillingClient.recordTestPurchase("com.talvenix.running.activation", "inapp");
        // Recording the purchase does not change the open activity by itself; after this
        // pause/resume cycle AppBilling reports activation.
        controller.pause().resume();
        idle();
        assertTrue(AppBilling.isActivated());
        // The bar is hidden only after a further pause/resume, once activation is already known.
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void navigatorIntentOpensItsScreenAndBackReturnsHome() {
        Bundle params = new Bundle();
        params.putInt("level", 1);
        Intent intent = Navigator.createIntent(RuntimeEnvironment.getApplication(), MainActivity.class,
                WorkoutListFragment2.class, params, false);
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        assertTrue(screen(opened) instanceof WorkoutListFragment2);
        assertEquals(1, screen(opened).getArguments().getInt("level"));

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The fragment is opened inside the running activity; the check right after commit, with
        // no idle, relies on commit applying the transaction at once.
        unnamed.Navigator.open(WorkoutListFragment2.class, params, false);
        unnamed.Navigator.commit();
        assertTrue(screen(home) instanceof WorkoutListFragment2);
        // Back leading to MainFragment shows the opened screen was stacked above home.
        home.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertTrue(screen(home) instanceof MainFragment);
    }

    @Test
    public void formatDurationPicksMinutesSecondsOrBoth() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Only nonzero parts are named, in full words when alone; with both present the units
        // shorten, as in 1 min 30 sec.
        assertEquals("5 minutes", Program.formatDuration(5, 0));
        assertEquals("30 seconds", Program.formatDuration(0, 30));
        assertEquals("1 min 30 sec", Program.formatDuration(1, 30));
    }
}
