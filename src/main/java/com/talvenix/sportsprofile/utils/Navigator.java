/*
 * Each open method builds a Bundle of string parameters and hands it, with a fragment class, to
 * startScreen. startScreen asks running.utils.Navigator for an intent to MainActivity and starts
 * it from the current activity. The user screens all get the same parameters: the user's object id
 * and a display name. openSettings instead passes the fragment class straight to the running app's
 * navigator.
 */
package com.talvenix.sportsprofile.utils;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.parse.ParseUser;
import com.talvenix.running.Program;
import com.talvenix.running.activities.MainActivity;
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
	public static void openSettings(Class<? extends Fragment> fragmentClass) {
		com.talvenix.running.utils.Navigator.openSettingsFragment(fragmentClass);
	}

	private static Bundle userParams(ParseUser user) {
		Bundle params = new Bundle();
		// A null user throws here, because its object id is read first.
		params.putString("id", user.getObjectId());
		String first = ParseManager.getStringSafe(user, "first_name");
		String last = ParseManager.getStringSafe(user, "last_name");
		// Missing name parts become empty and the result is trimmed, so a user with only a first
		// name gets no trailing space, and a user with neither name gets an empty name.
		params.putString("user_name", ((first != null ? first : "") + " " + (last != null ? last : "")).trim());
		return params;
	}

	private static void startScreen(Class<? extends Fragment> fragmentClass, Bundle params) {
		Activity activity = Program.getCurrentActivity();
		if (activity != null)
			activity.startActivity(com.talvenix.running.utils.Navigator.createIntent(activity, MainActivity.class, fragmentClass, params, false));
	}
}
