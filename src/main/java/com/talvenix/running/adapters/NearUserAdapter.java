/*
 * Shows nearby users, one LocationRecord per row. Each bind parses the record's JSON into a
 * TrainingLog and fills the row from it and from the attached ParseUser: a round photo loaded
 * through Glide, the full name, the day of the training, running minutes with an optional summary
 * tag, and calorie and duration badges. A badge is hidden when its value is zero. setUsers
 * replaces the list and redraws every row, and getUser gives callers the user behind a position.
 */
package com.talvenix.running.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.core.TrainingLog;
import com.talvenix.running.data.WorkoutUtils;
import com.talvenix.sportsprofile.models.LocationRecord;
import com.talvenix.sportsprofile.utils.BitmapBlur;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ImageSpanBuilder;
import com.talvenix.sportsprofile.utils.ThemeColors;
import com.talvenix.sportsprofile.feed.CenteredImageSpan;
import com.bumptech.glide.Glide;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NearUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * The list stays null until setUsers is called, and the row count is 0 until then.
	 */
	List<LocationRecord> users;

	@Override
	public int getItemCount() {
		return users == null ? 0 : users.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View root = inflater.inflate(R.layout.item_near_user, parent, false);
		RecyclerView.ViewHolder viewHolder = new NearUserViewHolder(root);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		NearUserViewHolder viewHolder = (NearUserViewHolder) holder;
		Context context = holder.itemView.getContext();

		LocationRecord user = users.get(position);
		// The JSON is parsed again on every bind, not cached per record.
		TrainingLog trainingLog = TrainingLog.fromJson(user.getData());
		ParseUser parseUser = user.getUser();

		// Glide loads the "photo" URL asynchronously and crops it to a circle before it is put
		// into the view.
		Glide.with(context).load(parseUser.getString("photo"))
				.transform(new BitmapBlur.CircleTransform(context)).into(viewHolder.photo);
		viewHolder.name.setText(parseUser.getString("first_name") + " " + parseUser.getString("last_name"));
		viewHolder.subtitle.setVisibility(View.VISIBLE);
		// The pattern gives the day and the full month name in the default locale, and the Date
		// constructor reads trainingLog.date as epoch milliseconds.
		SimpleDateFormat fmt = new SimpleDateFormat("dd MMMM");
		viewHolder.subtitle.setText(fmt.format(new Date(trainingLog.date)));

		// The run and sprint counts are added, then divided by 60 with integer division, so 150 +
		// 45 = 195 gives 3.
		int minutes = (trainingLog.countByType("run") + trainingLog.countByType("sprint")) / 60;
		ImageSpanBuilder b = new ImageSpanBuilder();
		b.appendImage(new CenteredImageSpan(DrawableCache.getTintedDrawable(R.drawable.run_18, ThemeColors.getAttrColor(R.attr.theme_color_200))));
		b.append(" ").append(Program.getQuantityText(R.plurals.minutes, minutes));
		String tag = trainingLog.formatSummary(context);
		// The separator and the tag are added only when the summary is not empty.
		if (!TextUtils.isEmpty(tag))
			b.append("  /  ").append(tag);
		viewHolder.subtitle2.setText(b);

		// A calorie value of exactly zero hides the badge with GONE, so it takes no space.
		if (trainingLog.calories == 0f) {
			viewHolder.calories.setVisibility(View.GONE);
		} else {
			viewHolder.calories.setVisibility(View.VISIBLE);
			// Values below 100 get one decimal and larger ones none, so 42.36 shows as "42.4" and
			// 250.6 as "251". The default locale decides the decimal mark.
			final String fmtFloat = (trainingLog.calories < 100f) ? "%.1f" : "%.0f";
			viewHolder.calories.setText(String.format(fmtFloat, trainingLog.calories));
			viewHolder.calories.setCompoundDrawables(DrawableCache.getTintedDrawable(R.drawable.burn_18, ThemeColors.getAccentColor()), null, null, null);
		}
		// A duration of zero hides the badge the same way.
		if (trainingLog.duration == 0) {
			viewHolder.duration.setVisibility(View.GONE);
		} else {
			viewHolder.duration.setVisibility(View.VISIBLE);
			viewHolder.duration.setText(WorkoutUtils.formatDuration(trainingLog.duration));
			viewHolder.duration.setCompoundDrawables(DrawableCache.getTintedDrawable(R.drawable.timer_18, ThemeColors.getAttrColor(R.attr.theme_color_200)), null, null, null);
		}
	}

	public void setUsers(List<LocationRecord> users) {
		this.users = users;
		notifyDataSetChanged();
	}

	/**
	 * The position must be valid for the current list.
	 */
	public ParseUser getUser(int position) {
		return users.get(position).getUser();
	}

	static class NearUserViewHolder extends RecyclerView.ViewHolder {
		final ImageView photo;
		final TextView name;
		final TextView subtitle;
		final TextView subtitle2;
		final TextView calories;
		final TextView duration;

		public NearUserViewHolder(View view) {
			super(view);
			photo = (ImageView) view.findViewById(R.id.photo);
			name = (TextView) view.findViewById(R.id.name);
			subtitle = (TextView) view.findViewById(R.id.subtitle);
			subtitle2 = (TextView) view.findViewById(R.id.subtitle2);
			calories = (TextView) view.findViewById(R.id.calories);
			duration = (TextView) view.findViewById(R.id.duration);
		}
	}
}
