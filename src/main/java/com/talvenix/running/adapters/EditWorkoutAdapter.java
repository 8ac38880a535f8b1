/*
 * Edits the exercises of one workout, with one row per exercise and a trailing "add exercise" row.
 * Each exercise row shows its type icon, name and time, and has minus and plus buttons that change
 * the time by one. At most one row is selected, and it is drawn on the accent colour.
 * deleteSelected, moveSelectedUp and moveSelectedDown act on that selection. Every change made
 * here saves the workout through AppSettings.saveWorkout right after refreshing the rows.
 */
package com.talvenix.running.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.core.Workout;
import com.talvenix.running.data.PlanLoader;
import com.talvenix.running.utils.Theme;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ThemeColors;

public class EditWorkoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Workout workout;
	/**
	 * A value of -1 means no selection; otherwise the value is an exercise index from 0 to
	 * exerciseCount - 1, because selectPosition never stores the add row.
	 */
	private int selectedPosition = -1;

	@Override
	public int getItemCount() {
		if (workout == null)
			return 0;

		// The extra row is the add-exercise row; a null workout gives no rows at all.
		return workout.getExerciseCount() + 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View root = inflater.inflate(R.layout.item_edit_workout, parent, false);
		RecyclerView.ViewHolder viewHolder = new EditViewHolder(root);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		EditViewHolder viewHolder = (EditViewHolder) holder;
		Context context = holder.itemView.getContext();

		// These are reset before both branches because one holder can be reused for the add row
		// and for exercise rows, and each branch changes them differently.
		viewHolder.title.setCompoundDrawables(null, null, null, null);
		viewHolder.number.setVisibility(View.VISIBLE);
		viewHolder.minus.setVisibility(View.VISIBLE);
		viewHolder.plus.setVisibility(View.VISIBLE);

		// The last position is always the add-exercise row.
		if (position == getItemCount() - 1) {
			Drawable icon = DrawableCache.getTintedDrawable(R.drawable.add_circle, ThemeColors.getAccentColor());
			// setCompoundDrawables draws a drawable only inside its bounds, so the icon is sized
			// to 24dp square here.
			icon.setBounds(0, 0, Program.dpToPx(24f), Program.dpToPx(24f));

			viewHolder.title.setCompoundDrawables(icon, null, null, null);
			viewHolder.title.setText(R.string.title_add_exercise);
			holder.itemView.setBackgroundColor(Color.TRANSPARENT);

			viewHolder.number.setVisibility(View.GONE);
			viewHolder.minus.setVisibility(View.GONE);
			viewHolder.plus.setVisibility(View.GONE);
		} else {
			Workout.ExerciseItem item = workout.getExercise(position);

			int textColor;
			// The selected row uses the theme text colour on the accent background. Other rows are
			// transparent, with text coloured by type: run uses shade 500, sprint uses 900 and any
			// other type uses 200.
			if (position == selectedPosition) {
				textColor = Theme.getTextColor(holder.itemView.getContext());
				holder.itemView.setBackgroundColor(ThemeColors.getAccentColor());
			} else {
				textColor = ThemeColors.getAttrColor(R.attr.theme_color_200);
				if ("run".equals(item.type)) {
					textColor = ThemeColors.getAttrColor(R.attr.theme_color_500);
				} else if ("sprint".equals(item.type)) {
					textColor = ThemeColors.getAttrColor(R.attr.theme_color_900);
				}
				holder.itemView.setBackgroundColor(Color.TRANSPARENT);
			}

			viewHolder.title.setTextColor(textColor);
			viewHolder.number.setTextColor(textColor);
			viewHolder.minus.setTextColor(textColor);
			viewHolder.plus.setTextColor(textColor);

			// An id of 0 means no icon, which is the case for any type other than run, sprint or
			// walk; such rows keep the empty drawables set by the reset above.
			int iconId = 0;
			if ("run".equals(item.type))
				iconId = R.drawable.run_24;
			else if ("sprint".equals(item.type))
				iconId = R.drawable.sprint_24;
			else if ("walk".equals(item.type))
				iconId = R.drawable.walk_24;
			if (iconId != 0) {
				Drawable icon = DrawableCache.getTintedDrawable(iconId, textColor);
				icon.setBounds(0, 0, Program.dpToPx(24f), Program.dpToPx(24f));
				viewHolder.title.setCompoundDrawables(icon, null, null, null);
			}
			viewHolder.title.setText(PlanLoader.getActivityName(context, item.type));
			viewHolder.number.setText(Integer.toString(item.time));

			// At a time of 1 or less, minus becomes INVISIBLE rather than GONE, so the time cannot
			// be lowered further and the row layout does not shift.
			viewHolder.minus.setVisibility((item.time > 1) ? View.VISIBLE : View.INVISIBLE);
			// The listener uses the position captured at bind time. Every structural change in
			// this class calls notifyDataSetChanged, so rows are rebound with fresh positions.
			viewHolder.minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					workout.addTime(position, -1);
					// Rebinding only this row updates the number and the minus visibility for the
					// new time.
					notifyItemChanged(position);
					AppSettings.saveWorkout(workout);
				}
			});
			viewHolder.plus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					workout.addTime(position, +1);
					notifyItemChanged(position);
					AppSettings.saveWorkout(workout);
				}
			});
		}
	}

	public void setWorkout(Workout workout) {
		this.workout = workout;
		notifyDataSetChanged();
	}

	public boolean hasSelection() {
		return selectedPosition >= 0;
	}

	/**
	 * Without a selection this does nothing; after a removal, the selection is cleared.
	 */
	public void deleteSelected() {
		if (selectedPosition < 0)
			return;
		workout.removeExercise(selectedPosition);
		selectedPosition = -1;
		notifyDataSetChanged();
		AppSettings.saveWorkout(workout);
	}

	/**
	 * A position on the add row or beyond it clears the selection; with 4 exercises the count is
	 * 5, so a tap on position 4 sets -1.
	 */
	public void selectPosition(int position) {
		if (position >= getItemCount() - 1)
			selectedPosition = -1;
		else
			selectedPosition = position;
		notifyDataSetChanged();
	}

	/**
	 * With no selection or the first row selected there is nowhere to move. Otherwise the exercise
	 * swaps with the one above, and the selection follows it: selection 2 swaps with 1 and becomes
	 * 1.
	 */
	public void moveSelectedUp() {
		if (selectedPosition <= 0)
			return;
		workout.swapExercises(selectedPosition - 1, selectedPosition);
		selectedPosition--;
		notifyDataSetChanged();
		AppSettings.saveWorkout(workout);
	}

	public void moveSelectedDown() {
		// Nothing happens with no selection (-1), and the selection does not move past the last
		// exercise.
		if (selectedPosition < 0 || selectedPosition >= workout.getExerciseCount() - 1)
			return;
		// The exercise swaps with the next one, and the selection moves with it, so selection 1
		// swaps with 2 and becomes 2.
		workout.swapExercises(selectedPosition + 1, selectedPosition);
		selectedPosition++;
		notifyDataSetChanged();
		AppSettings.saveWorkout(workout);
	}

	static class EditViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView number;
		final TextView minus;
		final TextView plus;

		public EditViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			number = (TextView) view.findViewById(R.id.number);
			minus = (TextView) view.findViewById(R.id.minus);
			plus = (TextView) view.findViewById(R.id.plus);
		}
	}
}
