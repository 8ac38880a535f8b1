/*
 * Builds the level list: one row per level, then a custom workouts row, then a rating row while
 * the app is not yet liked. A level row compares the completed workout count with the level's
 * planned workouts. While the level is unfinished, the row shows its week count, a horizontal
 * strip of its workouts and the goal, with a 2:1 frame. Once it is finished, the row shows a check
 * mark and the result with a 2.2:1 frame. Taps on the row parts of a level all call
 * Navigator.openLevel for that level.
 */
package com.talvenix.running.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.percent.PercentRelativeLayout;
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
import com.talvenix.running.utils.Navigator;
import com.talvenix.running.utils.Theme;
import com.talvenix.sportsprofile.utils.DrawableCache;

import java.util.List;

public class LevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private List<DataRecord> levels;

	@Override
	public int getItemCount() {
		// A null list gives no rows, including the two extra ones.
		if (levels == null)
			return 0;

		// Строка оценки (пока не понравилось) и строка своих тренировок
		int count = levels.size();
		// With 5 levels and the app not liked there are 7 rows: levels at 0 to 4, custom at 5 and
		// rating at 6. Once liked, there are 6 rows and no rating row.
		if (!AppSettings.isLiked())
			count++;
		count++;

		return count;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View root = inflater.inflate(R.layout.item_level, parent, false);
		LevelViewHolder holder = new LevelViewHolder(root);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
		LevelViewHolder holder = (LevelViewHolder) viewholder;
		Context context = holder.itemView.getContext();

		if (position < levels.size()) {
			final DataRecord level = levels.get(position);

			holder.icon.setImageResource(Theme.getDrawableOrDefault(level.name));
			holder.title.setText(context.getString(R.string.level_n, level.type));
			holder.title.setVisibility(View.VISIBLE);

			final View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Navigator.openLevel(level);
				}
			};

			// level.type is both the key for the completed count and the number shown in the
			// title; a level counts as finished once the count reaches the size of its plan.
			int done = AppSettings.getCompletedWorkouts(level.type);
			List<Workout> planList = PlanLoader.getWorkoutsForLevel(Program.getContext(), level);
			if (done < planList.size()) {
				// The week count is the inclusive range from duration to distance, so distance 8
				// and duration 3 give 6 weeks.
				int weeks = level.distance - level.duration + 1;
				holder.duration.setText(context.getResources().getQuantityString(R.plurals.weeks, weeks, weeks));
				holder.duration.setVisibility(View.VISIBLE);

				// Создаем список тренировок уровня
				LinearLayoutManager layoutManager = new LinearLayoutManager(holder.plan.getContext());
				layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
				holder.plan.setLayoutManager(layoutManager);
				holder.plan.setClickable(true);
				holder.plan.setOnClickListener(listener);
				holder.plan.setAdapter(new WorkoutProgressAdapter(level, listener));
				holder.plan.setVisibility(View.VISIBLE);

				holder.done.setVisibility(View.INVISIBLE);
				
				// level.rest is shown as the goal in minutes.
				holder.goal.setText(context.getString(R.string.goal, Program.getQuantityText(R.plurals.minutes, level.rest)));
				// The cast requires the frame to sit in a PercentRelativeLayout; requestLayout is
				// needed so that the changed aspect ratio is applied.
				PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) holder.frame.getLayoutParams();
				params.getPercentLayoutInfo().aspectRatio = 2f;
				holder.frame.requestLayout();
			} else {
				holder.plan.setVisibility(View.INVISIBLE);
				holder.duration.setVisibility(View.INVISIBLE);

				holder.done.setVisibility(View.VISIBLE);
				holder.done.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.check_circle, Color.WHITE));
				holder.done.setOnClickListener(listener);

				holder.goal.setText(context.getString(R.string.result, Program.getQuantityText(R.plurals.minutes, level.rest)));
				PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) holder.frame.getLayoutParams();
				params.getPercentLayoutInfo().aspectRatio = 2.2f;
				holder.frame.requestLayout();
			}
		} else if (position == levels.size()) {
			holder.icon.setImageResource(R.drawable.custom);
			holder.title.setVisibility(View.INVISIBLE);
			holder.duration.setVisibility(View.INVISIBLE);
			holder.done.setVisibility(View.VISIBLE);
			holder.done.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.create, Color.WHITE));
			// Not clickable, so a tap on it goes to the row, which opens the custom workouts.
			holder.done.setClickable(false);
			holder.goal.setText(R.string.custom_workouts_title);
			holder.plan.setVisibility(View.INVISIBLE);
		} else {
			holder.icon.setImageResource(R.drawable.like);
			holder.title.setVisibility(View.INVISIBLE);
			holder.duration.setVisibility(View.INVISIBLE);
			holder.goal.setText(R.string.rate_text);
			holder.done.setVisibility(View.INVISIBLE);
			holder.plan.setVisibility(View.INVISIBLE);
		}
	}

	public void setLevels(List<DataRecord> levels) {
		this.levels = levels;
		notifyDataSetChanged();
	}

	static class LevelViewHolder extends RecyclerView.ViewHolder {
		final FrameLayout frame;
		final ImageView icon;
		final TextView title;
		final TextView duration;
		final TextView goal;
		final RecyclerView plan;
		final ImageView done;

		public LevelViewHolder(View view) {
			super(view);
			frame = (FrameLayout) view.findViewById(R.id.frame);
			icon = (ImageView) view.findViewById(R.id.icon);
			title = (TextView) view.findViewById(R.id.title);
			duration = (TextView) view.findViewById(R.id.duration);
			goal = (TextView) view.findViewById(R.id.goal);
			plan = (RecyclerView) view.findViewById(R.id.plan);
			done = (ImageView) view.findViewById(R.id.done);
		}
	}
}
