/*
 * Lists training days under one summary row and lets the user select days and remove them. setDays
 * stores the list, recomputes the distance, step, duration and calorie totals for the summary, and
 * refreshes. Row position 0 is the summary, and positions 1 to size map to list indices in
 * reverse, so the last list element is shown first. Selection is kept as adapter positions, not
 * list indices; getDay and removeSelected turn positions back into indices with the same
 * size-minus-position formula used when binding.
 */
package com.talvenix.running.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.data.WorkoutUtils;
import com.talvenix.running.utils.Theme;
import com.talvenix.sportsprofile.feed.CenteredImageSpan;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ImageSpanBuilder;
import com.talvenix.sportsprofile.utils.ThemeColors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StatisticsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static int TYPE_SUMMARY = 0;
    public static int TYPE_ITEM = 1;

    /**
     * Set only through setDays; until then it is null and getItemCount returns 0.
     */
    private List<TrainingLog> days;
    /**
     * Holds adapter positions (1 and up), not indices into days, as boxed Integers, so removal
     * must go by value.
     */
    private List<Integer> selectedPositions = new ArrayList<>();

    /**
     * Recomputed only in setDays, so removeSelected leaves these totals as they were.
     */
    private int totalDistance = 0;
    private int totalSteps = 0;
    private int totalDuration = 0;
    private float totalCalories = 0;

    static class SummaryHolder extends RecyclerView.ViewHolder {

        final TextView distance;
        final TextView calories;
        final TextView duration;

        SummaryHolder(View view) {
            super(view);
            distance = (TextView) view.findViewById(R.id.distance);
            calories = (TextView) view.findViewById(R.id.calories);
            duration = (TextView) view.findViewById(R.id.duration);
        }
    }

    static class DayHolder extends RecyclerView.ViewHolder {

        final TextView icon;
        final TextView title;
        final TextView subtitle;
        final TextView subtitle2;
        final TextView calories;
        final TextView duration;

        DayHolder(View view) {
            super(view);
            icon = (TextView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
            subtitle2 = (TextView) view.findViewById(R.id.subtitle2);
            calories = (TextView) view.findViewById(R.id.calories);
            duration = (TextView) view.findViewById(R.id.duration);
        }
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives no rows at all, not even the summary; otherwise there is one
        // extra row for the summary.
        return days == null || days.isEmpty() ? 0 : (days.size() + 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_SUMMARY;
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SUMMARY) {
            return new SummaryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_statistics_summary, parent, false));
        } else {
            return new DayHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_statistics, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (getItemViewType(position) == TYPE_SUMMARY) {
            bindSummary((SummaryHolder) viewHolder);
        } else {
            // days follow the summary row, newest first
            int index = days.size() - position;
            // With three days, position 1 reads index 2 and position 3 reads index 0.
            TrainingLog day = days.get(index);
            // Selection is matched by adapter position, so the highlight belongs to the row slot
            // rather than to the day object.
            boolean selected = selectedPositions.contains(Integer.valueOf(position));
            bindDay((DayHolder) viewHolder, day, selected);
        }
    }

    private void bindSummary(SummaryHolder holder) {
        Context context = holder.itemView.getContext();

        // A distance over 100 is shown in large text; otherwise the same view falls back to the
        // step total in a smaller size.
        if (totalDistance > 100) {
            holder.distance.setText(TrainingLog.formatDistance(context, totalDistance));
            holder.distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        } else {
            holder.distance.setText(TrainingLog.formatSteps(context, totalSteps));
            holder.distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        }

        // Below 100 one decimal is kept, e.g. 42.35 shows "42.4" while 250.6 shows "251";
        // String.format uses the default locale, so the decimal separator follows it.
        String pattern = totalCalories < 100 ? "%.1f" : "%.0f";
        holder.calories.setText(String.format(pattern, totalCalories));
        // setCompoundDrawables uses each drawable's current bounds as they are, unlike
        // setCompoundDrawablesWithIntrinsicBounds.
        holder.calories.setCompoundDrawables(null, DrawableCache.getTintedDrawable(R.drawable.burn_18, ThemeColors.getAttrColor(R.attr.theme_color_200)), null, null);

        holder.duration.setText(WorkoutUtils.formatDuration(totalDuration));
        holder.duration.setCompoundDrawables(null, DrawableCache.getTintedDrawable(R.drawable.timer_18, ThemeColors.getAttrColor(R.attr.theme_color_200)), null, null);
    }

    private void bindDay(DayHolder holder, TrainingLog day, boolean selected) {
        Context context = holder.itemView.getContext();

        // A selected day swaps the weekday text for an empty check circle; the text color is set
        // only in the other branch.
        if (selected) {
            holder.icon.setText("");
            holder.icon.setBackgroundDrawable(DrawableCache.getTintedDrawable(R.drawable.circle_select, ThemeColors.getAccentColor()));
        } else {
            // Pattern "E" gives the abbreviated weekday name in the default locale, such as "Mon".
            SimpleDateFormat sdf = new SimpleDateFormat("E");
            holder.icon.setText(sdf.format(new Date(day.date)));
            holder.icon.setTextColor(Theme.getTextColor(context));
            holder.icon.setBackgroundDrawable(DrawableCache.getTintedDrawable(R.drawable.circle, ThemeColors.getAccentColor()));
        }

        // Day of month with two digits and the full month name, such as "05 March".
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM");
        holder.title.setText(sdf.format(new Date(day.date)));

        // Only run and sprint count toward the shown minutes, floored by integer division: a sum
        // of 150 shows 2 and 59 shows 0.
        int totalTime = day.countByType("run") + day.countByType("sprint");
        int minutes = totalTime / 60;
        holder.subtitle.setVisibility(View.VISIBLE);
        ImageSpanBuilder spanBuilder = new ImageSpanBuilder();
        spanBuilder.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.run_18, ThemeColors.getAccentColor())));
        spanBuilder.append(" ").append(Program.getQuantityText(R.plurals.minutes, minutes));
        holder.subtitle.setText(spanBuilder);

        String steps = day.formatSummary(context);
        // TextUtils.isEmpty treats null and "" alike, so the second subtitle is hidden for either.
        holder.subtitle2.setVisibility(TextUtils.isEmpty(steps) ? View.GONE : View.VISIBLE);
        holder.subtitle2.setText(steps);

        // Visibility is set in both branches because holders are reused and may still carry the
        // state of another day.
        if (day.calories == 0) {
            holder.calories.setVisibility(View.GONE);
        } else {
            holder.calories.setVisibility(View.VISIBLE);
            String pattern = day.calories < 100 ? "%.1f" : "%.0f";
            holder.calories.setText(String.format(pattern, day.calories));
            holder.calories.setCompoundDrawables(DrawableCache.getTintedDrawable(R.drawable.burn_18, ThemeColors.getAccentColor()), null, null, null);
        }

        if (day.duration == 0) {
            holder.duration.setVisibility(View.GONE);
        } else {
            holder.duration.setVisibility(View.VISIBLE);
            holder.duration.setText(WorkoutUtils.formatDuration(day.duration));
            holder.duration.setCompoundDrawables(DrawableCache.getTintedDrawable(R.drawable.timer_18, ThemeColors.getAttrColor(R.attr.theme_color_200)), null, null, null);
        }
    }

    /**
     * days must be non-null since the loop reads it directly; the list is kept as given rather
     * than copied, so removeSelected changes the caller's list. Totals are reset first so repeated
     * calls do not add up.
     */
    public void setDays(List<TrainingLog> days) {
        this.days = days;

        totalDistance = 0;
        totalSteps = 0;
        totalDuration = 0;
        totalCalories = 0;
        for (TrainingLog day : days) {
            totalDistance += day.distance;
            totalSteps += day.steps;
            totalDuration += day.duration;
            totalCalories += day.calories;
        }

        notifyDataSetChanged();
    }

    public boolean hasSelection() {
        return !selectedPositions.isEmpty();
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Takes an adapter position from 1 to size; position 0, the summary, would map to index size,
     * one past the end.
     */
    public TrainingLog getDay(int position) {
        int index = days.size() - position;
        return days.get(index);
    }

    public void clearSelection() {
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // contains autoboxes the int; remove is handed an Integer so List.remove(Object) drops the
        // value instead of List.remove(int) dropping by index.
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(Integer.valueOf(position));
        } else {
            selectedPositions.add(position);
        }
        // Only the toggled row is rebound; the summary row is left alone.
        notifyItemChanged(position);
    }

    public List<TrainingLog> removeSelected() {
        List<TrainingLog> result = new ArrayList<>();
        // Ascending positions mean descending indices, so each removal comes after every index
        // still to be removed and leaves them valid; daysSize is read once for the same reason.
        // Example: size 4 with positions 1 and 3 removes index 3, then index 1.
        Collections.sort(selectedPositions);
        int daysSize = days.size();
        for (Integer selected : selectedPositions) {
            int index = daysSize - selected;
            result.add(days.remove(index));
        }

        // Removals are announced from the highest position down, so each notifyItemRemoved names a
        // position not yet shifted by earlier ones.
        Collections.sort(selectedPositions, Collections.reverseOrder());
        for (Integer selected : selectedPositions) {
            notifyItemRemoved(selected);
        }

        // Cleared after notifying, since the old positions no longer match any rows.
        selectedPositions.clear();

        return result;
    }

    public void selectAll() {
        selectedPositions.clear();
        // day rows occupy positions 1..size, position 0 is the summary
        for (int i = 1; i <= days.size(); i++) {
            selectedPositions.add(i);
        }
        notifyDataSetChanged();
    }
}
