/*
 * A base activity that swaps fragment screens in one container and ties the back press and the up
 * arrow to the fragment back stack. onCreate builds the navigation and registers a back callback
 * that first asks the subclass, then pops the stack or finishes. onPostCreate shows the intent's
 * screen only on a fresh start. The up arrow is shown exactly while the back stack holds entries.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import com.talvenix.running.R;

/**
 * Hosts the app's screens, one fragment at a time in R.id.container. The intent's "fragment"
 * extra (a class name) and "params" (its arguments), as running.utils.Navigator puts them, choose
 * the screen; without them getStartFragment() is shown when the activity is created.
 */
public abstract class NavigationActivity extends ThemedActivity {
    /**
     * Set in onCreate from createNavigation; onOptionsItemSelected ignores the home item while
     * this is null.
     */
    public NavigationMenu navigation;

    public abstract String getStartFragment();

    public abstract NavigationMenu createNavigation();

    /**
     * Lets the shown screen take the back press; false goes back one screen.
     */
    public abstract boolean handleBackPressed(Fragment fragment);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigation = createNavigation();
        // The callback is tied to this activity's lifecycle, so it only takes back presses while
        // the activity is started.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The fragment passed in is null while no screen is in the container; the subclass
                // decides what that means.
                if (handleBackPressed(getSupportFragmentManager().findFragmentById(R.id.container)))
                    return;
                // An empty stack means the first screen is showing, so back leaves the activity.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                    getSupportFragmentManager().popBackStack();
                else
                    finish();
            }
        });
        // Keeps the up arrow in step with every push and pop.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateUpButton);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After a recreation the fragment manager restores the screens itself; showing the screen
        // again would stack a duplicate.
        if (savedInstanceState == null)
            showScreen(getIntent());
        updateUpButton();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent.
        setIntent(intent);
        // An intent that names no screen (a running workout's notification) keeps the shown one.
        if (intent.hasExtra("fragment"))
            showScreen(intent);
    }

    @SuppressWarnings("unchecked")
    private void showScreen(Intent intent) {
        String name = intent.getStringExtra("fragment");
        Bundle params = intent.getBundleExtra("params");
        if (name == null)
            name = getStartFragment();
        try {
            Class<? extends Fragment> screen = (Class<? extends Fragment>) Class.forName(name);
            // For example, params with clear_stack true drop every stacked screen before this one
            // is shown.
            Navigator.show(this, screen, params, params != null && params.getBoolean("clear_stack"));
            // Runs the commit at once, so the screen is in place and the back stack is current
            // when updateUpButton reads it.
            getSupportFragmentManager().executePendingTransactions();
        } catch (ClassNotFoundException e) {
            // A name with no class behind it stops the activity with this exception rather than
            // leaving the container empty.
            throw new IllegalArgumentException("No screen " + name, e);
        }
    }

    private void updateUpButton() {
        // Some themes give no action bar, so the arrow is only set when there is one.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; it goes through the navigation listener, which
        // presses back.
        if (item.getItemId() == android.R.id.home && navigation != null) {
            navigation.listener.onNavigationClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
