/*
 * Static helpers that replace the content of R.id.container with a new fragment, either in a given
 * activity or in whichever activity Program reports as current. Transactions are committed
 * asynchronously; commit runs the pending ones, so callers can read the fragment manager after it.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talvenix.running.Program;
import com.talvenix.running.R;

/**
 * Shows screens (fragments) in the container of the current NavigationActivity. A screen opened
 * over another goes on the back stack, so back returns to the one below.
 */
public class Navigator {
    /**
     * Shows the screen at once in the given activity. clearStack drops the screens below it;
     * "skip_stack" in args keeps it off the back stack.
     */
    public static void show(NavigationActivity activity, Class<? extends Fragment> screen, Bundle args, boolean clearStack) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (clearStack)
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The manager's fragment factory builds the screen, so a custom factory set on the manager
        // can supply constructor arguments.
        Fragment fragment = fm.getFragmentFactory().instantiate(screen.getClassLoader(), screen.getName());
        // Screens always get a bundle, so they can read their arguments without a null check.
        fragment.setArguments(args == null ? new Bundle() : args);
        // The first screen is never stacked, so back from it leaves instead of showing an empty
        // container. For example, with A shown, opening B with no flags stacks B, and back returns
        // to A.
        boolean stacked = fm.findFragmentById(R.id.container) != null && !clearStack
                && (args == null || !args.getBoolean("skip_stack"));
        // The class name serves as both the fragment tag and the back-stack entry name.
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction().replace(R.id.container, fragment, screen.getName());
        if (stacked)
            transaction.addToBackStack(screen.getName());
        transaction.commit();
    }

    public static void open(Class<? extends Fragment> screen, Bundle args, boolean clearStack) {
        Activity activity = Program.getCurrentActivity();
        // Nothing happens when there is no current activity or it is of another type.
        if (activity instanceof NavigationActivity)
            show((NavigationActivity) activity, screen, args, clearStack);
    }

    public static void openScreen(Class<? extends Fragment> screen) {
        open(screen, new Bundle(), false);
    }

    /**
     * Carries out the screens opened so far.
     */
    public static void commit() {
        Activity activity = Program.getCurrentActivity();
        if (activity instanceof NavigationActivity)
            ((NavigationActivity) activity).getSupportFragmentManager().executePendingTransactions();
    }
}
