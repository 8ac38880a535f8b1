/*
 * Edits the title and exercise list of a workout, or builds a new one when the "id" argument is
 * null. onActivityCreated either loads the stored workout or creates an empty one, binds it to the
 * adapter and wires the title field so each change is saved at once. A long press selects an
 * exercise, and updateMenuVisibility then swaps the add action for up, down and delete actions
 * that work on that selection. Tapping the last row opens a dialog that appends a walk, run or
 * sprint item. In create mode the check action assigns a new id and leaves the screen.
 */
package com.talvenix.running.fragments.workouts;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.adapters.EditWorkoutAdapter;
import com.talvenix.running.core.Workout;
import com.talvenix.running.fragments.BaseFragment;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.widgets.RecyclerClickHandler;

public class WorkoutEditorFragment extends BaseFragment implements
        RecyclerClickHandler.OnItemClickListener, RecyclerClickHandler.OnItemLongClickListener {
    private EditText title;
    private EditWorkoutAdapter adapter;
    private RecyclerView list;
    private RecyclerClickHandler helper;
    /**
     * Kept from onCreateOptionsMenu so updateMenuVisibility can show and hide items later; it
     * stays null until the menu is built.
     */
    private Menu menu;

    private Workout workout;
    /**
     * A null value means the screen is creating a new workout. It decides the title text, whether
     * the title field is prefilled and whether the add action can show.
     */
    private String workoutId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_workout, container, false);
        title = (EditText) view.findViewById(R.id.title);
        list = (RecyclerView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Any tap first clears the long-press selection and hides the selection actions. Only the last
     * row, the add row, goes on to open the exercise dialog.
     */
    @Override
    public void onItemClick(RecyclerView parent, View view, int position) {
        adapter.selectPosition(-1);
        updateMenuVisibility();

        if (position != adapter.getItemCount() - 1) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_add_exercise);

        final AlertDialog dialog = builder.create();
        View dialogView = dialog.getLayoutInflater().inflate(R.layout.dialog_add_exercise, null);

        final RadioGroup exerciseGroup = (RadioGroup) dialogView.findViewById(R.id.exercises);
        // Walking is checked by default, so OK always has a choice unless the user clears it.
        exerciseGroup.check(R.id.walking);

        dialog.setView(dialogView);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Each choice appends one item with its own number (walk 5, run 10, sprint 5).
                    // An unmatched id adds nothing, but the workout is still saved and the list
                    // redrawn.
                    switch (exerciseGroup.getCheckedRadioButtonId()) {
                        case R.id.walking:
                            workout.addExercise(new Workout.ExerciseItem("walk", 5));
                            break;

                        case R.id.running:
                            workout.addExercise(new Workout.ExerciseItem("run", 10));
                            break;

                        case R.id.sprint:
                            workout.addExercise(new Workout.ExerciseItem("sprint", 5));
                            break;
                    }
                    adapter.notifyDataSetChanged();
                    AppSettings.saveWorkout(workout);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Stored before the items are added so that the updateMenuVisibility call at the end of
        // this method can find them.
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.add_workout, menu);
        MenuItem addItem = menu.findItem(R.id.add);
        addItem.setIcon(DrawableCache.getTintedDrawable(R.drawable.check_24, -1));
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        addItem.setVisible(false);

        // The up, down and delete items are added in code with the ids declared below, and every
        // item starts hidden. Only updateMenuVisibility decides which ones show.
        MenuItem downItem = menu.add(Menu.NONE, ITEM_DOWN, 0, R.string.down);
        downItem.setIcon(DrawableCache.getTintedDrawable(R.drawable.down_24, -1));
        downItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        downItem.setVisible(false);

        MenuItem upItem = menu.add(Menu.NONE, ITEM_UP, 0, R.string.up);
        upItem.setIcon(DrawableCache.getTintedDrawable(R.drawable.up_24, -1));
        upItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        upItem.setVisible(false);

        MenuItem deleteItem = menu.add(Menu.NONE, ITEM_DELETE, 0, R.string.delete);
        deleteItem.setIcon(DrawableCache.getTintedDrawable(R.drawable.delete, -1));
        deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        deleteItem.setVisible(false);

        updateMenuVisibility();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Move and delete act on the adapter's current selection; afterwards the menu is refreshed
        // in case the selection changed. Every item is reported as consumed.
        switch (item.getItemId()) {
            case R.id.add:
                saveNewWorkout();
                break;
            case ITEM_UP:
                adapter.moveSelectedUp();
                break;
            case ITEM_DOWN:
                adapter.moveSelectedDown();
                break;
            case ITEM_DELETE:
                adapter.deleteSelected();
                break;

        }
        updateMenuVisibility();
        return true;
    }

    /**
     * Item ids for the actions added in code; they are compared against the id of the selected
     * menu item.
     */
    private static final int ITEM_UP = 1;
    private static final int ITEM_DOWN = 2;
    private static final int ITEM_DELETE = 3;

    @Override
    public void onItemLongClick(RecyclerView parent, View view, int position) {
        adapter.selectPosition(position);
        updateMenuVisibility();
    }

    private void saveNewWorkout() {
        // A new workout needs a non-empty title and at least one exercise; otherwise the tap does
        // nothing and no message is shown.
        if (TextUtils.isEmpty(workout.getTitle()) || (workout.getExerciseCount() == 0)) {
            return;
        }
        // The id is "#" followed by the current time in epoch milliseconds, so it differs from the
        // id of a workout saved at another millisecond.
        workout.setId("#" + System.currentTimeMillis());
        AppSettings.saveWorkout(workout);
        getActivity().onBackPressed();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loads the workout to edit, or starts from a new Workout when no id was passed. The
        // adapter needs this workout before it is attached to the list.
        workoutId = getArguments().getString("id");
        if (workoutId != null) {
            workout = AppSettings.getWorkout(workoutId);
        } else {
            workout = new Workout();
        }

        adapter = new EditWorkoutAdapter();
        adapter.setWorkout(workout);

        super.onActivityCreated(savedInstanceState);
        if (workoutId != null) {
            setTitle(workout.getTitle());
        } else {
            setTitleResource(R.string.create_workout);
        }
        setSubtitleResource(R.string.workout_routine);

        list.setLayoutManager(new LinearLayoutManager(Program.getContext()));
        // FOCUS_AFTER_DESCENDANTS lets the list take focus only when none of its child views wants
        // it.
        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        list.setAdapter(adapter);

        helper = new RecyclerClickHandler(list, this);

        if (workoutId != null) {
            // The text is set before the watcher is added, so prefilling the field does not
            // trigger a save.
            title.setText(workout.getTitle());
        }

        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int after) {
                // Each keystroke copies the full text into the workout and saves it, so the stored
                // title follows the field without a separate save step.
                workout.setTitle(title.getText().toString());
                AppSettings.saveWorkout(workout);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        title.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The Next key only hides the keyboard and consumes the event, so focus does not
                // move on.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    InputMethodManager imm = (InputMethodManager) Program.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns early when the menu has not been built yet or the fragment is detached.
     */
    private void updateMenuVisibility() {
        if (menu == null) return;
        if (getActivity() == null) return;

        MenuItem addItem = menu.findItem(R.id.add);
        if (addItem != null) {
            // The add action shows only while creating a new workout and nothing is selected. The
            // other three actions show only while an exercise is selected.
            addItem.setVisible(workoutId == null && !adapter.hasSelection());
        }

        MenuItem deleteItem = menu.findItem(ITEM_DELETE);
        if (deleteItem != null) {
            deleteItem.setVisible(adapter.hasSelection());
        }

        MenuItem upItem = menu.findItem(ITEM_UP);
        if (upItem != null) {
            upItem.setVisible(adapter.hasSelection());
        }

        MenuItem downItem = menu.findItem(ITEM_DOWN);
        if (downItem != null) {
            downItem.setVisible(adapter.hasSelection());
        }
    }
}
