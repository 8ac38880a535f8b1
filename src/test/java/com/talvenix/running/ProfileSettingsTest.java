/*
 * Goes from the home menu into the profile settings and enters height and weight through their
 * preference dialogs. It checks the summaries in the units Settings2 reports, the stored metric
 * values, and that calories follow the stored weight. texts gathers every TextView text below a
 * view, and clickRow clicks the first attached list child that holds the wanted text. collect
 * gathers EditTexts in tree order, so enter fills them in the order the dialog lays them out.
 */
package com.talvenix.running;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.activities.SettingsActivity;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.data.CaloriesCalculator;
import com.talvenix.sportsprofile.Settings2;
import com.talvenix.sportsprofile.fragments.settings.SettingsUserFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickRow(RecyclerView list, String text) {
        // Only attached children are searched, so a row scrolled out of view is not found and an
        // AssertionError naming the text is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static List<String> texts(View view) {
        List<String> result = new ArrayList<>();
        if (view instanceof TextView)
            result.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return result;
    }

    /** Opens the row's dialog, types the values into its fields and presses OK. */
    private static void enter(SettingsUserFragment profile, String row, String... values) {
        clickRow(profile.getListView(), row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        // The values must match the dialog's fields one to one: feet and inches take two, weight
        // one.
        assertEquals(values.length, fields.size());
        for (int i = 0; i < values.length; i++)
            fields.get(i).setText(values[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText)
            fields.add((EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), fields);
    }

    private static <T extends Fragment> T find(Fragment parent, Class<T> type) {
        // Looks only among the parent's child fragments and returns the first of the type, or
        // null.
        for (Fragment fragment : parent.getChildFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        return null;
    }

    private static float caloriesOfHalfHourRun() {
        TrainingLog log = new TrainingLog();
        // One "run" exercise of 1800, which the method's name reads as half an hour.
        log.addExercise("run", 1800);
        return CaloriesCalculator.getCalories(log);
    }

    @Test
    public void profileTakesHeightAndWeightInTheCloudUnitsAndCaloriesUseTheWeight() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // the cloud globals give imperial units
        Settings2.setHeightUnits("ft");
        Settings2.setWeightUnits("lb");
        shadowOf(home).clickMenuItem(R.id.settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        Fragment headers = settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        clickRow(find(headers, PreferenceFragmentCompat.class).getListView(), "Profile");
        SettingsUserFragment profile = find(headers, SettingsUserFragment.class);
        assertEquals(2, profile.getPreferenceScreen().getPreferenceCount());
        assertEquals("Not set", profile.findPreference("dummy_key_weight").getSummary());

        enter(profile, "Height", "5", "11");
        // The second entry replaces the first: 6 ft 0 in is 72 in, times 0.0254 gives the 1.8288 m
        // stored.
        enter(profile, "Height", "6", "0");
        assertEquals("6 ft 0 in", profile.findPreference("dummy_key_height").getSummary());
        assertEquals(1.8288f, Settings2.getHeight(), 0.001f);
        enter(profile, "Weight", "154.3");
        assertEquals("154.3 lb", profile.findPreference("dummy_key_weight").getSummary());
        // 154.3 lb times 0.45359237 is about 69.99 kg, inside 0.02 of 70.
        assertEquals(70f, Settings2.getWeight(), 0.02f);

        // the cloud switches to kilograms: the next entry is in kilograms
        Settings2.setWeightUnits("kg");
        // Once the units are kilograms, 80 is stored unchanged and its summary has one decimal.
        enter(profile, "Weight", "80");
        assertEquals("80.0 kg", profile.findPreference("dummy_key_weight").getSummary());
        assertEquals(80f, Settings2.getWeight(), 0.001f);
        // The expected 320 is 8 times the 80 kg weight times 0.5 for the half hour, so calories
        // follow the weight entered last.
        assertEquals(8 * 80 * 0.5f, caloriesOfHalfHourRun(), 0.01f);
    }
}
