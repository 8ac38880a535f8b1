/*
 * Lists the saved custom workouts and ends with one extra row for creating a new workout. Each
 * workout row shows the workout's image and title. The trailing row shows a fixed icon and text,
 * and it shows a lock when BillingManager reports the product as not activated. setWorkouts
 * replaces the list and redraws every row.
 */
package com.talvenix.running.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvenix.running.R;
import unnamed.BillingManager;
import com.talvenix.running.core.Workout;
import com.talvenix.running.utils.Theme;

import java.util.List;

public class CustomWorkoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private List<Workout> workouts;

	@Override
	public int getItemCount() {
		// There is always one row more than there are workouts, for the create row, and a null
		// list gives just that one row.
		return (workouts != null) ? workouts.size() + 1 : 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View root = inflater.inflate(R.layout.item_custom_workout, parent, false);
		RecyclerView.ViewHolder viewHolder = new CustomViewHolder(root);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		CustomViewHolder h = (CustomViewHolder) holder;
		Context context = holder.itemView.getContext();

		// The lock is reset on every bind because holders are recycled, and only the create row
		// can make it visible again.
		h.lock.setVisibility(View.INVISIBLE);
		// Positions below the list size are workouts, and the position equal to the size is the
		// create row; with 3 workouts, rows 0 to 2 are workouts and row 3 is the create row.
		if (position < workouts.size()) {
			Workout workout = workouts.get(position);

			h.icon.setImageResource(Theme.getDrawableOrDefault(workout.getImage()));
			h.title.setText(workout.getTitle());
		} else {
			h.icon.setImageResource(R.drawable.pazl);
			h.title.setText(R.string.create_workout);
			if (!BillingManager.isActivated(context)) {
				h.lock.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setWorkouts(List<Workout> workouts) {
		this.workouts = workouts;
		notifyDataSetChanged();
	}

	static class CustomViewHolder extends RecyclerView.ViewHolder {
		final ImageView icon;
		final ImageView lock;
		final TextView title;
		final TextView subtitle;

		public CustomViewHolder(View view) {
			super(view);
			icon = (ImageView) view.findViewById(R.id.icon);
			lock = (ImageView) view.findViewById(R.id.lock);
			title = (TextView) view.findViewById(R.id.title);
			subtitle = (TextView) view.findViewById(R.id.subtitle);
		}
	}
}
