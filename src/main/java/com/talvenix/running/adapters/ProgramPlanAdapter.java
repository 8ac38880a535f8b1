/*
 * Shows the exercises of a TrainingLog as a list, one row for each entry in its exercises list,
 * each with a tinted icon and a minute count. The exercise's type string picks both the icon and
 * the theme color shared by icon and text, and a null log gives an empty list.
 */
package com.talvenix.running.adapters;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ThemeColors;

public class ProgramPlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final TrainingLog plan;

	public ProgramPlanAdapter(TrainingLog plan) {
		this.plan = plan;
	}

	@Override
	public int getItemCount() {
		// A null log counts as zero rows, so onBindViewHolder, which reads plan directly, is not
		// called without a log.
		return plan==null ? 0 : plan.exercises.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ProgramPlanHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_plan, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		ProgramPlanHolder holder = (ProgramPlanHolder) viewHolder;
		TrainingLog.ExerciseRecord exercise = plan.exercises.get(position);
		// Any type other than "run" or "sprint", null included because equals is called on the
		// literal, falls to the walk icon and the lightest theme color.
		if("run".equals(exercise.type)) {
			int color = ThemeColors.getAttrColor(R.attr.theme_color_500);
			holder.icon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.run_24, color));
			holder.title.setTextColor(color);
		} else if("sprint".equals(exercise.type)) {
			int color = ThemeColors.getAttrColor(R.attr.theme_color_900);
			holder.icon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.sprint_24, color));
			holder.title.setTextColor(color);
		} else {
			int color = ThemeColors.getAttrColor(R.attr.theme_color_200);
			holder.icon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.walk_24, color));
			holder.title.setTextColor(color);
		}
		// Integer division after adding one: a count of 119 shows 2 minutes, 118 shows 1, and
		// anything under 59 shows 0.
		holder.title.setText(Program.getQuantityText(R.plurals.minutes, (exercise.count+1)/60));
	}

	static class ProgramPlanHolder extends RecyclerView.ViewHolder {

		final ImageView icon;
		final TextView title;

		public ProgramPlanHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.icon);
			title = (TextView) view.findViewById(R.id.title);
		}
	}
}
