/*
 * Lists the exercises of a Workout plan, one row per exercise, with an icon and text tinted by the
 * exercise type and its time shown as minutes. WorkoutMasterAdapter2 creates one each time it
 * binds the plan row.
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
import com.talvenix.running.core.Workout;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ThemeColors;

public class WorkoutPlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final Workout plan;

	public WorkoutPlanAdapter(Workout plan) {
		this.plan = plan;
	}

	@Override
	public int getItemCount() {
		// A null plan gives zero rows, so onBindViewHolder is not called and never reads it.
		return plan==null ? 0 : plan.getExerciseCount();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new PlanHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_plan, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		PlanHolder holder = (PlanHolder) viewHolder;
		Workout.ExerciseItem exercise = plan.getExercise(position);
		// Null and unknown types fall to the walk icon and lightest color, since equals is called
		// on the literal.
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
		// exercise.time goes to the minutes plural unchanged, without any conversion.
		holder.title.setText(Program.getQuantityText(R.plurals.minutes, exercise.time));
	}

	static class PlanHolder extends RecyclerView.ViewHolder {

		final ImageView icon;
		final TextView title;

		public PlanHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.icon);
			title = (TextView) view.findViewById(R.id.title);
		}
	}
}
