/*
 * Robolectric tests of paid activation. They drive the home screen's activation bar, the purchase
 * screen's four buttons and the start reminder against the test BillingClient. startApp creates
 * the main activity and lets two seconds pass, so work delayed at start also runs. openActivation
 * builds the activation screen from the intent that the bar click records.
 */
package com.talvenix.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.talvenix.running.activities.ActivationActivity;
import com.talvenix.running.activities.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppBilling;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @Before
    public void unpaid() {
        // Purchases recorded on the test BillingClient are cleared here, so each test starts
        // unpaid.
        BillingClient.clearTestPurchases();
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The home screen's activation bar opens the activation screen. */
    private static ActivityController<ActivationActivity> openActivation(MainActivity home) {
        home.findViewById(R.id.bottomBar).performClick();
        // The bar starts an activity for a result; Robolectric only records that intent, so the
        // test builds the activity from it.
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        ActivityController<ActivationActivity> controller = Robolectric.buildActivity(ActivationActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static ActivityController<MainActivity> startApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Moves the paused clock on two seconds, so tasks posted with a delay at start also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return controller;
    }

    @Test
    public void everyBuyButtonEndsUnpaid() {
        ActivationActivity activation = openActivation(startApp().get()).get();
        // With nothing recorded, every buy flow fails, so each of the four clicks adds one error
        // toast.
        for (int id : new int[] {R.id.buy, R.id.buy_pro, R.id.subscribe_1, R.id.subscribe_2}) {
            activation.findViewById(id).performClick();
            idle();
        }
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(activation.getString(R.string.purchase_error), ShadowToast.getTextOfLatestToast());
        // A failed purchase leaves the screen open.
        assertFalse(activation.isFinishing());
        assertFalse(AppBilling.isActivated());
    }

    @Test
    public void recordedPurchaseActivates() {
        ActivityController<MainActivity> home = startApp();
        // The purchase is recorded before the activation screen opens and connects.
        BillingClient.recordTestPurchase("com.talvenix.running.activation", "inapp");
        ActivationActivity activation = openActivation(home.get()).get();
        assertTrue(AppBilling.isActivated());
        // A found purchase finishes the screen with RESULT_OK and shows the activated toast.
        assertTrue(activation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activation).getResultCode());
        assertEquals(activation.getString(R.string.activated), ShadowToast.getTextOfLatestToast());
        // After a pause and resume, the home screen has hidden its activation bar.
        home.pause().resume();
        assertEquals(View.GONE, home.get().findViewById(R.id.bottomBar).getVisibility());
    }

    @Test
    public void reminderFromTheEleventhStartWhileUnpaid() {
        // Each startApp is one start; ten of them bring no reminder.
        for (int start = 1; start <= 10; start++)
            startApp();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        ActivityController<MainActivity> eleventh = startApp();
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reminder.isShowing());
        // The reminder's positive button leads to the activation screen.
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ActivationActivity.class.getName(),
                shadowOf(eleventh.get()).getNextStartedActivity().getComponent().getClassName());

        // Once paid, and after a resume, a further start adds no reminder, so the total stays at
        // one.
        BillingClient.recordTestPurchase("com.talvenix.running.activation", "inapp");
        eleventh.pause().resume();
        idle();
        startApp();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
