/*
 * Draws one icon per plan that PlanLoader returns for a workout's level, marking how far the user
 * has progressed and which plan is selected. Progress is read from AppSettings on every bind, so
 * days reached after construction show as done once the list refreshes. Each item carries its
 * position as a tag for the shared click listener, which decides what a tap does.
 */
package com.talvenix.running.adapters;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.core.DataRecord;
import com.talvenix.running.core.Workout;
import com.talvenix.running.data.PlanLoader;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ThemeColors;

import java.util.List;

public class WorkoutProgressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final DataRecord workout;
	private final List<Workout> plans;
	private final View.OnClickListener clickListener;
	/**
	 * Starts at the stored progress, so the current day is highlighted before any tap.
	 */
	private int selected;

	public WorkoutProgressAdapter(DataRecord workout, View.OnClickListener clickListener) {
		this.workout = workout;
		this.plans = PlanLoader.getWorkoutsForLevel(Program.getContext(), workout);
		this.selected = AppSettings.getProgress(workout.type);
		this.clickListener = clickListener;
	}

	@Override
	public int getItemCount() {
		return plans == null ? 0 : plans.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ProgressHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		ProgressHolder holder = (ProgressHolder) viewHolder;

		if (clickListener != null) {
			// Listener and tag are set only when a listener was given; otherwise items stay
			// unclickable.
			holder.itemView.setOnClickListener(clickListener);
			holder.itemView.setTag(Integer.valueOf(position));
		}
		int progress = AppSettings.getProgress(workout.type);
		// Days up to and including the stored progress get an opaque white run icon and later days
		// a walk icon in partly transparent white; with progress 2, positions 0 to 2 show run
		// icons.
		if (position <= progress) {
			holder.icon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.run_24, 0xFFFFFFFF));
			holder.icon.setPadding(0, 0, 0, 0);
		} else {
			holder.icon.setBackground(null);
			holder.icon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.walk_24, 0x6FFFFFFF));
			holder.icon.setPadding(0, 0, 0, 0);
		}
		// The selected day overrides the icon with a run icon in the primary color on a white
		// circle; the other branch clears the background so a recycled holder does not keep it.
		if (position == selected) {
			holder.icon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.run_24, ThemeColors.getPrimaryColor()));
			holder.icon.setBackground(DrawableCache.getTintedDrawable(R.drawable.circle, 0xFFFFFFFF));
		} else {
			holder.icon.setBackground(null);
		}
	}

	public void setSelected(int selected) {
		// A negative value stands for the stored progress, so the highlight returns to the current
		// day.
		this.selected = selected<0 ? AppSettings.getProgress(workout.type) : selected;
		notifyDataSetChanged();
	}

	static class ProgressHolder extends RecyclerView.ViewHolder {
		final ImageView icon;

		public ProgressHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.icon);
		}
	}
}
