/*
 * Binds rows of Parse users for a SectionedAdapter through the bindItem and createItemHolder
 * hooks. Each row shows a circular photo and full name, or a lock icon and placeholder name for a
 * private account, plus a follow control. The control is hidden for the current user, shows a
 * check when already following, and otherwise shows an add icon whose tap starts a follow.
 */
package com.talvenix.sportsprofile.adapters;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvenix.sportsprofile.R;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.utils.BitmapBlur;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ThemeColors;
import com.bumptech.glide.Glide;
import com.parse.ParseUser;

public class UserAdapter extends SectionedAdapter<ParseUser> {

	@Override
	public void bindItem(RecyclerView.ViewHolder holder, final ParseUser user) {
		UserViewHolder viewHolder = (UserViewHolder) holder;
		Context context = viewHolder.itemView.getContext();

		if (ParseManager.isPrivate(user)) {
			viewHolder.photo.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.lock_24, ThemeColors.getAccentColor()));
			viewHolder.name.setText(context.getString(R.string.private_account_first_name) + " " + context.getString(R.string.private_account_last_name));
		} else {
			Glide.with(context)
				.load(user.getString("photo"))
				.transform(new BitmapBlur.CircleTransform(context))
				.into(viewHolder.photo);

			// Unlike the profile header, this reads fields with getString directly and joins first
			// and last name with one space.
			viewHolder.name.setText(user.getString("first_name") + " " + user.getString("last_name"));
		}

		// INVISIBLE keeps the button's space in the row; the icon and listener below are still set
		// even when the button is hidden.
		viewHolder.followButton.setVisibility(ParseManager.isCurrentUser(user) ? View.INVISIBLE : View.VISIBLE);
		if (ParseManager.isFollowing(user)) {
			viewHolder.followButton.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.check_24, ThemeColors.getAccentColor()));
			viewHolder.followButton.setOnClickListener(null);
		} else {
			viewHolder.followButton.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.add_circle_24, ThemeColors.getAccentColor()));
			viewHolder.followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ImageView imageView = (ImageView) view;
					// The check is shown at once, before the follow request finishes; the list
					// rebinds only when the follow task failed.
					imageView.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.check_24, ThemeColors.getAccentColor()));
					// On failure, the rebind makes bindItem recompute the icon from
					// ParseManager.isFollowing and restore the add icon and listener if the follow
					// did not take hold.
					ParseManager.follow(user)
						.continueWith(new Continuation<Void, Void>() {
							@Override
							public Void then(Task<Void> task) {
								if (task.isFaulted()) {
									notifyDataSetChanged();
								}
								return null;
							}
						});
				}
			});
		}
	}

	@Override
	public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder holder = new UserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user, parent, false));
		return holder;
	}

	/**
	 * Caches the row's views once per inflation, for bindItem to use.
	 */
	static class UserViewHolder extends RecyclerView.ViewHolder {
		final ImageView photo;
		final TextView name;
		final TextView data;
		final ImageView followButton;

		public UserViewHolder(View root) {
			super(root);
			photo = (ImageView) root.findViewById(R.id.photo);
			name = (TextView) root.findViewById(R.id.name);
			data = (TextView) root.findViewById(R.id.data);
			followButton = (ImageView) root.findViewById(R.id.follow);
		}
	}
}
