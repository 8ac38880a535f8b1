/*
 * Feeds a RecyclerView with a profile screen: one header row built from a Parse user, followed by
 * that user's posts. Position 0 is always the header, and each later position maps to post index
 * position minus one, so getItemCount, onBindViewHolder and removePost all shift by one. When the
 * user is private, the post rows are dropped from the count, and the header hides the photo, the
 * counts and the measures. setUser and setPosts each replace state and trigger a full rebind; the
 * header's privacy toggle also changes the user and rebinds.
 */
package com.talvenix.sportsprofile.adapters;

import android.content.Context;
import android.graphics.Color;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvenix.sportsprofile.R;
import com.talvenix.sportsprofile.Settings2;
import com.talvenix.sportsprofile.feed.PostViewHolder;
import com.talvenix.sportsprofile.fragments.settings.SettingsUserFragment;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.models.Post;
import com.talvenix.sportsprofile.utils.BitmapBlur;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.Navigator;
import com.talvenix.sportsprofile.utils.UnitConverter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.parse.ParseUser;

import java.util.List;

/**
 * Holds one user and a post list owned by the caller; getPosts returns that same list, and
 * removePost edits it in place.
 */
public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * View type ids from getItemViewType; only position 0 gets VIEW_HEADER, and every other
	 * position is a post.
	 */
	private static final int VIEW_HEADER = 1;
	private static final int VIEW_MAGAZINE = 0;

	private ParseUser user;
	/**
	 * May stay null until setPosts runs; getItemCount and removePost treat null as having no
	 * posts.
	 */
	private List<Post> posts;

	/**
	 * Holders are recycled, so every branch sets visibility and click listeners itself, and state
	 * from an earlier bind does not carry over to this user.
	 */
	private void bindHeader(ProfileHeaderHolder holder) {
		Context context = holder.itemView.getContext();

		// On the user's own profile, a tap flips the "private" field, queues the save with
		// saveEventually and rebinds at once. Because getItemCount re-reads privacy, the post rows
		// appear or vanish before the save finishes.
		holder.privacyIcon.setImageDrawable(DrawableCache.getTintedDrawable(ParseManager.isPrivate(user) ? R.drawable.lock_24 : R.drawable.unlock_24, Color.WHITE));
		if (ParseManager.isCurrentUser(user)) {
			holder.privacyIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					user.put("private", !ParseManager.isPrivate(user));
					user.saveEventually();
					notifyDataSetChanged();
				}
			});
		} else {
			// Clears the listener so a recycled header cannot keep the toggle of a different user.
			holder.privacyIcon.setOnClickListener(null);
		}

		// A private user returns early: the name becomes placeholder strings, and the photo load,
		// counts, row listeners and measures below are all skipped.
		if (ParseManager.isPrivate(user)) {
			holder.firstName.setText(R.string.private_account_first_name);
			holder.lastName.setText(R.string.private_account_last_name);
			holder.photo.setVisibility(View.INVISIBLE);
			holder.blurredPhoto.setVisibility(View.INVISIBLE);
			holder.followersCount.setVisibility(View.INVISIBLE);
			holder.followingCount.setVisibility(View.INVISIBLE);
			holder.heightView.setVisibility(View.INVISIBLE);
			holder.weightView.setVisibility(View.INVISIBLE);
			holder.itemView.findViewById(R.id.followingRow).setOnClickListener(null);
			holder.itemView.findViewById(R.id.followersRow).setOnClickListener(null);
			return;
		} else {
			// Brings back views that an earlier private bind of this holder hid.
			holder.photo.setVisibility(View.VISIBLE);
			holder.blurredPhoto.setVisibility(View.VISIBLE);
			holder.followersCount.setVisibility(View.VISIBLE);
			holder.followingCount.setVisibility(View.VISIBLE);
			holder.heightView.setVisibility(View.VISIBLE);
			holder.weightView.setVisibility(View.VISIBLE);
		}

		// Loads the same URL twice, once blurred as a backdrop and once circle-cropped. Both
		// requests cache the source data on disk, so the second can reuse the first's download.
		String photoUrl = ParseManager.getStringSafe(user, "photo");
		if (!TextUtils.isEmpty(photoUrl)) {
			Glide.with(context)
				.asBitmap()
				.load(photoUrl)
				.diskCacheStrategy(DiskCacheStrategy.DATA)
				.transform(new BitmapBlur.BlurTransform(context))
				.dontAnimate()
				.into(holder.blurredPhoto);

			Glide.with(context)
				.asBitmap()
				.load(photoUrl)
				.diskCacheStrategy(DiskCacheStrategy.DATA)
				.transform(new BitmapBlur.CircleTransform(context))
				.into(holder.photo);
		}

		holder.firstName.setText(ParseManager.getStringSafe(user, "first_name"));
		holder.lastName.setText(ParseManager.getStringSafe(user, "last_name"));

		// Counts are read through getIntSafe and printed as plain integers, so 42 gives "42".
		holder.followersCount.setText(Integer.toString(ParseManager.getIntSafe(user, "followers_count")));
		holder.followingCount.setText(Integer.toString(ParseManager.getIntSafe(user, "following_count")));

		holder.itemView.findViewById(R.id.followingRow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Navigator.openProfile(user);
			}
		});
		holder.itemView.findViewById(R.id.followersRow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Navigator.openFriends(user);
			}
		});

		// Body measures are shown only on the user's own profile
		if (ParseManager.isCurrentUser(user)) {
			// Height is scaled by 100 and printed with no decimals, so 1.8 gives "180". In "ft"
			// mode, the scaled value goes through cmToFeet and is printed with two decimals.
			// String.format uses the default locale, so the decimal separator can vary.
			int heightUnitsRes = R.string.units_cm;
			double height = Settings2.getHeight() * 100f;
			if ("ft".equals(Settings2.getHeightUnits())) {
				heightUnitsRes = R.string.units_ft;
				double heightFeet = UnitConverter.cmToFeet((float) height);
				holder.heightView.setText(String.format("%.2f", heightFeet));
			} else {
				holder.heightView.setText(String.format("%.0f", height));
			}
			holder.heightUnitsView.setText(heightUnitsRes);

			// Weight is printed with one decimal by default, so 72.5 gives "72.5". In "lb" mode,
			// it goes through kgToPounds and is rounded to a whole number.
			int weightUnitsRes = R.string.units_kg;
			double weight = Settings2.getWeight();
			if ("lb".equals(Settings2.getWeightUnits())) {
				weightUnitsRes = R.string.units_lb;
				double weightPound = UnitConverter.kgToPounds((float) weight);
				holder.weightView.setText(String.format("%.0f", weightPound));
			} else {
				holder.weightView.setText(String.format("%.1f", weight));
			}
			holder.weightUnitsView.setText(weightUnitsRes);

			// One listener is shared by the three measure views, so tapping any of them opens the
			// user settings screen.
			View.OnClickListener l = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Navigator.openSettings(SettingsUserFragment.class);
				}
			};

			holder.itemView.findViewById(R.id.measureTitles).setOnClickListener(l);
			holder.itemView.findViewById(R.id.measures).setOnClickListener(l);
			holder.itemView.findViewById(R.id.measuresUnits).setOnClickListener(l);
			holder.itemView.findViewById(R.id.measureTitles).setVisibility(View.VISIBLE);
			holder.itemView.findViewById(R.id.measures).setVisibility(View.VISIBLE);
			holder.itemView.findViewById(R.id.measuresUnits).setVisibility(View.VISIBLE);
		} else {
			// Other users' headers hide the measures block; INVISIBLE keeps its space in the
			// layout, so the header height stays the same.
			holder.itemView.findViewById(R.id.measureTitles).setVisibility(View.INVISIBLE);
			holder.itemView.findViewById(R.id.measures).setVisibility(View.INVISIBLE);
			holder.itemView.findViewById(R.id.measuresUnits).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * position is already a post index because the caller has removed the header offset; the
	 * post's content is bound first and its social part second.
	 */
	private void bindPost(PostViewHolder holder, int position) {
		Post post = posts.get(position);
		holder.bind(post);
		holder.bindSocial(post);
	}

	@Override
	public int getItemCount() {
		// For example, three posts on a public profile give 4 rows; the same posts on a private
		// profile give 1 row.
		int count = (posts == null ? 0 : posts.size());
		// A private profile shows only the header
		count = ParseManager.isPrivate(user) ? 0 : count;
		return count + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? VIEW_HEADER : VIEW_MAGAZINE;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == VIEW_HEADER) {
			// Inflated against the parent for layout params but not attached; RecyclerView
			// attaches the row itself.
			return new ProfileHeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile_header, parent, false));
		} else {
			return new PostViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false));
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (getItemViewType(position) == VIEW_HEADER) {
			bindHeader((ProfileHeaderHolder) holder);
		} else {
			// Position 0 is taken by the header
			bindPost((PostViewHolder) holder, position - 1);
		}
	}

	/**
	 * Replaces the user and rebinds everything, since privacy changes both the header and the row
	 * count.
	 */
	public void setUser(ParseUser user) {
		this.user = user;
		notifyDataSetChanged();
	}

	public void setPosts(List<Post> posts) {
		this.posts = posts;
		notifyDataSetChanged();
	}

	public List<Post> getPosts() {
		return this.posts;
	}

	public void removePost(int position) {
		// Takes a post index, not an adapter position. Null or too-large indexes are ignored.
		// Removing post 0 notifies adapter position 1, so the header stays in place.
		if (posts == null || (position >= posts.size())) return;

		posts.remove(position);
		notifyItemRemoved(position + 1);
	}

	/**
	 * Looks up the header views once per inflation. The measure and follower rows are instead
	 * found with findViewById on each bind.
	 */
	private static class ProfileHeaderHolder extends RecyclerView.ViewHolder {
		final ImageView blurredPhoto;
		final ImageView photo;

		final TextView firstName;
		final TextView lastName;

		final TextView weightView;
		final TextView heightView;
		final TextView weightUnitsView;
		final TextView heightUnitsView;
		final TextView followersCount;
		final TextView followingCount;
		final ImageView privacyIcon;

		ProfileHeaderHolder(View root) {
			super(root);
			blurredPhoto = (ImageView) root.findViewById(R.id.photoBlur);
			photo = (ImageView) root.findViewById(R.id.photo);
			firstName = (TextView) root.findViewById(R.id.firstName);
			lastName = (TextView) root.findViewById(R.id.lastName);
			privacyIcon = (ImageView) root.findViewById(R.id.privacy);

			weightView = (TextView) root.findViewById(R.id.weight);
			heightView = (TextView) root.findViewById(R.id.height);
			weightUnitsView = (TextView) root.findViewById(R.id.weightUnits);
			heightUnitsView = (TextView) root.findViewById(R.id.heightUnits);
			followingCount = (TextView) root.findViewById(R.id.following);
			followersCount = (TextView) root.findViewById(R.id.followers);
		}
	}
}
