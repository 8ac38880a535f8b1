package com.talvenix.sportsprofile.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.parse.ParseUser;
import com.talvenix.running.Program;
import com.talvenix.running.activities.MainActivity;
import com.talvenix.running.activities.SettingsActivity;
import com.talvenix.sportsprofile.fragments.CommentsFragment;
import com.talvenix.sportsprofile.fragments.FollowersFragment;
import com.talvenix.sportsprofile.fragments.FollowingFragment;
import com.talvenix.sportsprofile.fragments.NewsFragment;
import com.talvenix.sportsprofile.fragments.ProfileFragment;
import com.talvenix.sportsprofile.models.ParseManager;
import com.talvenix.sportsprofile.models.Post;

/**
 * Opens the social screens in MainActivity (extras "fragment" and "params", as
 * running.utils.Navigator does). Every method does nothing when there is no current activity.
 */
public class Navigator {

	/** A user's profile: posts and counters. */
	public static void openUser(ParseUser user) {
		startScreen(ProfileFragment.class, userParams(user));
	}

	public static void showProfile(ParseUser user) {
		openUser(user);
	}

	/** The users a user follows, with the search for users to follow. */
	public static void openProfile(ParseUser user) {
		startScreen(FollowingFragment.class, userParams(user));
	}

	/** A user's followers. */
	public static void openFriends(ParseUser user) {
		startScreen(FollowersFragment.class, userParams(user));
	}

	/** The news feed: posts of the users this user follows. */
	public static void openChat(ParseUser user) {
		startScreen(NewsFragment.class, userParams(user));
	}

	/** A post with its comments. */
	public static void openPost(Post post) {
		Bundle params = new Bundle();
		params.putString("post_id", post.getObjectId());
		startScreen(CommentsFragment.class, params);
	}

	/** A settings fragment shown alone in the settings activity. */
	public static void openSettings(Class<?> fragmentClass) {
		Activity activity = Program.getCurrentActivity();
		if (activity == null)
			return;
		Intent intent = new Intent(activity, SettingsActivity.class);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragmentClass.getName());
		intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		activity.startActivity(intent);
	}

	private static Bundle userParams(ParseUser user) {
		Bundle params = new Bundle();
		params.putString("id", user.getObjectId());
		String first = ParseManager.getStringSafe(user, "first_name");
		String last = ParseManager.getStringSafe(user, "last_name");
		params.putString("user_name", ((first != null ? first : "") + " " + (last != null ? last : "")).trim());
		return params;
	}

	private static void startScreen(Class<?> fragmentClass, Bundle params) {
		Activity activity = Program.getCurrentActivity();
		if (activity == null)
			return;
		Intent intent = new Intent(activity, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("fragment", fragmentClass.getName());
		intent.putExtra("params", params);
		activity.startActivity(intent);
	}
}
