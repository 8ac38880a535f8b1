/*
 * Shows a workout as three fixed rows: a header with the goal and a horizontal strip of its day
 * plans, a start or repeat button, and the plan of the selected day as a nested list. setWorkout
 * must run before the first bind, since it supplies both the DataRecord and the
 * WorkoutProgressAdapter the header uses. One selected day index drives the button text, the plan
 * row and the strip highlight; tapping a strip item calls setSelected, which updates the strip and
 * rebinds all three rows.
 */
package com.talvenix.running.adapters;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.core.DataRecord;
import com.talvenix.running.core.Workout;
import com.talvenix.running.data.PlanLoader;
import com.talvenix.running.utils.Theme;
import com.talvenix.sportsprofile.feed.CenteredImageSpan;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ImageSpanBuilder;
import com.talvenix.sportsprofile.utils.ThemeColors;

public class WorkoutMasterAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until setWorkout; every bind dereferences it.
     */
    private DataRecord workout;
    private WorkoutProgressAdapter progressAdapter;
    /**
     * Index of the day whose plan is shown; as an int field it starts at 0, and setSelected raises
     * negative values to 0.
     */
    private int selected;

    static class MasterHolder extends RecyclerView.ViewHolder {

        final FrameLayout frame;
        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final TextView subtitle2;
        final RecyclerView plan;
        final ImageView done;

        MasterHolder(View view) {
            super(view);
            frame = (FrameLayout) view.findViewById(R.id.frame);
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
            subtitle2 = (TextView) view.findViewById(R.id.subtitle2);
            plan = (RecyclerView) view.findViewById(R.id.plan);
            done = (ImageView) view.findViewById(R.id.done);
        }
    }

    /**
     * Loads the plan anew on each call from the workout record and the selected index.
     */
    private Workout getCurrentPlan() {
        return PlanLoader.getWorkout(Program.getContext(), workout, selected);
    }

    @Override
    public int getItemCount() {
        // The row count is fixed and does not depend on how many plans the workout has.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // View types -1, 0 and 1 map positions 0, 1 and 2 to the header, start and plan layouts.
        if (position == 0) return -1;
        if (position == 1) return 0;
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType==-1 ? R.layout.item_workout_master_header : viewType == 0 ? R.layout.item_workout_master_start : R.layout.item_workout_master_plan;
        return new MasterHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MasterHolder holder = (MasterHolder) viewHolder;
        Context context = viewHolder.itemView.getContext();

        // Holders are recycled, so the subtitle is reset to hidden with no drawables first; the
        // null check covers a layout without R.id.subtitle, where findViewById returns null.
        if (holder.subtitle != null) {
            holder.subtitle.setVisibility(View.GONE);
            holder.subtitle.setCompoundDrawables(null, null, null, null);
        }

        switch (position) {
            case 0: // header with the goal and the progress strip
                holder.icon.setImageResource(Theme.getDrawableOrDefault(workout.name));
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(context.getString(R.string.goal, Program.getQuantityText(R.plurals.minutes, workout.rest)));
                // The strip reuses the single progressAdapter built in setWorkout, so its
                // selection survives rebinding; only the horizontal layout manager is new on each
                // bind.
                LinearLayoutManager layoutManager = new LinearLayoutManager(holder.plan.getContext());
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                holder.plan.setLayoutManager(layoutManager);
                holder.plan.setAdapter(progressAdapter);
                holder.plan.setVisibility(View.VISIBLE);
                holder.done.setVisibility(View.INVISIBLE);
                break;
            case 1: // the start button (repeat, if an earlier workout is selected)
                holder.title.setBackgroundDrawable(DrawableCache.getTintedDrawable(R.drawable.badge_fill, ThemeColors.getAccentColor()));
                holder.title.setTextColor(Theme.getTextColor(Program.getContext()));
                // The button says start when the selected index is -1 or equals the stored
                // progress for this workout type, and repeat otherwise; with progress 3, selecting
                // day 1 shows repeat.
                if(selected==-1 || selected==AppSettings.getProgress(workout.type))
                    holder.title.setText(R.string.start_workout);
                else
                    holder.title.setText(R.string.repeat_workout);
                break;
            case 2: // the plan of the selected workout
                Workout plan = getCurrentPlan();
                // The title is one spannable line: timer icon, total minutes, run icon, run
                // minutes.
                ImageSpanBuilder spanBuilder = new ImageSpanBuilder();
                spanBuilder.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.timer_18, ThemeColors.getAccentColor())));
                spanBuilder.append(" ").append(Program.getQuantityText(R.plurals.minutes, plan.getTotalTime())).append(" ");
                spanBuilder.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.run_18, ThemeColors.getAccentColor())));
                spanBuilder.append(" ").append(Program.getQuantityText(R.plurals.minutes, plan.countByType("run")));
                holder.title.setText(spanBuilder);
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(context.getString(R.string.workout_routine));
                // Reuses the variable declared under case 0, since all cases of a switch share one
                // scope; this layout manager keeps the default vertical orientation.
                layoutManager = new LinearLayoutManager(holder.plan.getContext());
                holder.plan.setLayoutManager(layoutManager);
                // A new WorkoutPlanAdapter is made on each bind, so the nested list shows the plan
                // loaded just above.
                holder.plan.setAdapter(new WorkoutPlanAdapter(plan));
                break;
        }
    }

    public void setWorkout(DataRecord workout) {
        this.workout = workout;
        // A new strip adapter is built for each workout; the listener captures this workout
        // parameter.
        this.progressAdapter = new WorkoutProgressAdapter(workout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strip items carry their position as an Integer tag; a missing or other tag is
                // ignored.
                if (v.getTag() == null || !(v.getTag() instanceof Integer)) return;
                Integer i = (Integer) v.getTag();
                // Days past the stored progress cannot be chosen, so taps on them do nothing.
                if(i>AppSettings.getProgress(workout.type)) return;
                setSelected(i);
            }
        });
        notifyDataSetChanged();
    }

    public int getSelected() {
        return selected;
    }
    /**
     * Needs setWorkout first because progressAdapter is dereferenced; negative values are raised
     * to 0 before being passed on.
     */
    public void setSelected(int day) {
        if(day<0) day=0;
        this.selected = day;
        progressAdapter.setSelected(day);
        // Rebinds all three rows so the button text and the plan row follow the new selection.
        notifyDataSetChanged();
    }
}
