/*
 * Shows one workout in exactly three rows: a header, a start button and the exercise plan.
 * getItemViewType gives each row its own type, and onCreateViewHolder turns each type into a
 * layout. One holder class serves all three layouts. The header lists run, sprint and total
 * minutes with icons, and shows a touch hint when the workout has no image. The plan row nests a
 * vertical WorkoutPlanAdapter over the same workout. Binding reads the workout field directly, so
 * setWorkout has to supply one before rows are laid out.
 */
package com.talvenix.running.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.core.Workout;
import com.talvenix.running.utils.Theme;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ImageSpanBuilder;
import com.talvenix.sportsprofile.utils.ThemeColors;
import com.talvenix.sportsprofile.feed.CenteredImageSpan;

public class WorkoutMasterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Workout workout;

	@Override
	public int getItemCount() {
		// The count is fixed at three and does not depend on the workout's content.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0)
			return -1;

		if (position == 1)
			return 0;

		return 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		int layout;
		switch (viewType) {
			case 0: {
				layout = R.layout.item_workout_master_start;
				break;
			}
			case -1: {
				layout = R.layout.item_custom_workout_master_header;
				break;
			}
			// Type 1, the plan row, falls through to this default.
			default: {
				layout = R.layout.item_workout_master_plan;
				break;
			}
		}

		View root = inflater.inflate(layout, parent, false);
		// findViewById returns null for ids a layout lacks, so some holder fields are null
		// depending on the layout used.
		RecyclerView.ViewHolder viewHolder = new MasterViewHolder(root);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		MasterViewHolder viewHolder = (MasterViewHolder) holder;
		Context context = holder.itemView.getContext();

		// The guard lets a layout without a subtitle bind. The subtitle is hidden first, and only
		// the header and the plan row show it again.
		if (viewHolder.subtitle != null) {
			viewHolder.subtitle.setVisibility(View.GONE);
			viewHolder.subtitle.setCompoundDrawables(null, null, null, null);
		}

		switch (position) {
			case 0: {
				ImageSpanBuilder b = new ImageSpanBuilder();

				// The variable holds a count and is reused for sprint. Each type's part is added
				// only when its count is above 0, and the count is shown as minutes. With run 20,
				// sprint 0 and a total of 30, the text gets a run part and a timer part but no
				// sprint part.
				int distance = workout.countByType("run");
				if (distance > 0) {
					b.append("  ").appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.run_18, Color.WHITE)));
					b.append(" ").append(Program.getQuantityText(R.plurals.minutes, workout.countByType("run")));
				}
				distance = workout.countByType("sprint");
				if (distance > 0) {
					b.append("  ").appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.sprint_18, Color.WHITE)));
					b.append(" ").append(Program.getQuantityText(R.plurals.minutes, workout.countByType("sprint")));
				}
				b.append("  ").appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.timer_18, Color.WHITE)));
				b.append(" ").append(Program.getQuantityText(R.plurals.minutes, workout.getTotalTime())).append(" ");

				viewHolder.icon.setImageResource(Theme.getDrawableOrDefault(workout.getImage()));
				viewHolder.subtitle.setVisibility(View.VISIBLE);
				viewHolder.subtitle.setText(b);
				// The touch hint appears only when the workout's image key is empty.
				viewHolder.touch.setVisibility(TextUtils.isEmpty(workout.getImage()) ? View.VISIBLE : View.INVISIBLE);
				break;
			}

			case 1: {
				Drawable bgAccent = DrawableCache.getTintedDrawable(R.drawable.badge_fill, ThemeColors.getAccentColor());
				// The title gets an accent-tinted badge as its background and the theme's text
				// colour.
				viewHolder.title.setBackgroundDrawable(bgAccent);
				viewHolder.title.setTextColor(Theme.getTextColor(Program.getContext()));
				viewHolder.title.setText(R.string.start_workout);
				break;
			}

			case 2: {
				// The plan row hides its title and uses the subtitle as its heading.
				viewHolder.title.setVisibility(View.GONE);

				viewHolder.subtitle.setVisibility(View.VISIBLE);
				viewHolder.subtitle.setText(context.getString(R.string.workout_routine));

				// The default LinearLayoutManager orientation is vertical, and a new
				// WorkoutPlanAdapter is created on every bind.
				LinearLayoutManager layoutManager = new LinearLayoutManager(viewHolder.plan.getContext());
				viewHolder.plan.setLayoutManager(layoutManager);
				viewHolder.plan.setAdapter(new WorkoutPlanAdapter(workout));
				break;
			}
		}
	}

	/**
	 * A full refresh is needed because all three rows read the workout.
	 */
	public void setWorkout(Workout workout) {
		this.workout = workout;
		notifyDataSetChanged();
	}

	static class MasterViewHolder extends RecyclerView.ViewHolder {
		final FrameLayout frame;
		final ImageView icon;
		final TextView title;
		final TextView subtitle;
		final TextView subtitle2;
		final ImageView touch;
		final RecyclerView plan;

		MasterViewHolder(View view) {
			super(view);
			frame = (FrameLayout) view.findViewById(R.id.frame);
			icon = (ImageView) view.findViewById(R.id.icon);
			title = (TextView) view.findViewById(R.id.title);
			subtitle = (TextView) view.findViewById(R.id.subtitle);
			subtitle2 = (TextView) view.findViewById(R.id.subtitle2);
			touch = (ImageView) view.findViewById(R.id.touch);
			plan = (RecyclerView) view.findViewById(R.id.plan);
		}
	}
}
