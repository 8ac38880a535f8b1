/*
 * Static gateway to a Parse backend: init configures the SDK once, and every other helper then
 * works through that global Parse state and the current user. Google sign-in logs in a Parse user
 * through Google auth data and fills its profile from the account. refreshCurrentUser re-fetches
 * that user and, on an invalid session, signs in again with the last account. loadFollowing and
 * loadLikes fill in-memory id sets that back isFollowing and isLiked; follow, unfollow, likePost
 * and unlikePost keep those sets in step.
 */
package com.talvenix.sportsprofile.models;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.parse.GetCallback;
import com.parse.LogOutCallback;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ParseManager {
	private static Context appContext;
	private static String appKey;
	/**
	 * Last account given to logInWithGoogle, reused by refreshCurrentUser after an invalid
	 * session.
	 */
	private static GoogleSignInAccount googleAccount;
	/**
	 * Both sets stay null until their load succeeds. While a set is null, isFollowing and isLiked
	 * return false and the follow and like callbacks skip their update. Each load replaces its set
	 * wholesale.
	 */
	private static HashSet<String> followingIds;
	private static HashSet<String> likedPostIds;

	public static Task<ParseUser> logInWithGoogle(GoogleSignInAccount account) {
		googleAccount = account;

		// Returns at once without a network call when the current user is linked and already has a
		// first name.
		if (isGoogleLinked() && !TextUtils.isEmpty(ParseUser.getCurrentUser().getString("first_name"))) {
			return Task.forResult(ParseUser.getCurrentUser());
		}

		// The continuation runs only on success, so a failed login reaches the caller as a faulted
		// task and no profile is filled.
		return ParseUser.logInWithInBackground("google", buildGoogleParams(googleAccount)).onSuccess(new Continuation<ParseUser, ParseUser>() {
			@Override
			public ParseUser then(Task<ParseUser> task) throws Exception {
				ParseUser user = task.getResult();
				// A new user always gets its profile filled; an existing one only while
				// "first_name" is still empty on the current user.
				if (user.isNew()) {
					fillUserFromGoogle(user, googleAccount);
					return user;
				}
				if (TextUtils.isEmpty(ParseUser.getCurrentUser().getString("first_name"))) {
					fillUserFromGoogle(ParseUser.getCurrentUser(), googleAccount);
					return ParseUser.getCurrentUser();
				}
				return user;
			}
		});
	}

	public static String getAppKey() {
		return appKey;
	}

	/**
	 * Returns null both when the field's data is not available locally and when getString throws,
	 * after printing the trace.
	 */
	public static String getStringSafe(ParseObject object, String key) {
		String value = null;
		try {
			if (!object.isDataAvailable(key)) {
				return null;
			} else {
				value = object.getString(key);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	public static void init(Context context, String appKey) {
		String serverUrl = "http://parse.server.example:1337/parse";

		appContext = context.getApplicationContext();
		ParseManager.appKey = appKey;

		Parse.enableLocalDatastore(context);
		ParseObject.registerSubclass(Workout.class);
		ParseObject.registerSubclass(LocationRecord.class);
		ParseObject.registerSubclass(Post.class);
		ParseObject.registerSubclass(PostLike.class);
		ParseObject.registerSubclass(Comment.class);
		ParseObject.registerSubclass(UserPrefs.class);
		ParseObject.registerSubclass(AppGlobals.class);

		Parse.initialize(new Parse.Configuration.Builder(context).applicationId("YOUR_PARSE_APP_ID").server(serverUrl).enableLocalDataStore().build());

		// With automatic users on, getCurrentUser returns an anonymous user before any sign-in, so
		// the helpers here can call methods on it.
		ParseUser.enableAutomaticUser();

		// Objects saved without their own ACL get public read access and, through the true flag,
		// read and write for the user current at save time.
		ParseACL defaultACL = new ParseACL();
		defaultACL.setPublicReadAccess(true);
		ParseACL.setDefaultACL(defaultACL, true);
	}

	/** Program makes the one Parse setup; this gives ParseManager the app's key and context. */
	public static void setApp(Context context, String appKey) {
		appContext = context.getApplicationContext();
		ParseManager.appKey = appKey;
	}

	public static boolean isLiked(Post post) {
		if (likedPostIds == null)
			return false;
		return likedPostIds.contains(post.getObjectId());
	}

	public static boolean isCurrentUser(ParseUser user) {
		if (user == null)
			return false;
		return user.hasSameId(ParseUser.getCurrentUser());
	}

	/**
	 * Calls the "likePost" cloud function with the post id and casts its result to Post. That
	 * post's id joins the liked set if the set has been loaded.
	 */
	public static Task<Post> likePost(Post post) {
		String postId = post.getObjectId();
		androidx.collection.ArrayMap<String, Object> params = new androidx.collection.ArrayMap<>();
		params.put("postId", postId);

		return ParseCloud.callFunctionInBackground("likePost", params).onSuccess(new Continuation<Object, Post>() {
			@Override
			public Post then(Task<Object> task) throws Exception {
				Post likedPost = (Post) task.getResult();
				if (likedPostIds != null) {
					likedPostIds.add(likedPost.getObjectId());
				}
				return likedPost;
			}
		});
	}

	public static boolean isPrivate(ParseUser user) {
		if (user == null)
			return false;
		// A user whose "private" field is not fetched counts as public, since getBooleanSafe falls
		// back to false.
		return ParseManager.getBooleanSafe(user, "private");
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static int getIntSafe(ParseObject object, String key) {
		int value = 0;
		try {
			if (!object.isDataAvailable(key)) {
				return value;
			} else {
				value = object.getInt(key);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	private static Map<String, String> buildGoogleParams(GoogleSignInAccount account) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", account.getId());
		params.put("id_token", account.getIdToken());
		return params;
	}

	/**
	 * Empties the whole "PARSE" shared preferences file. It needs appContext, so init or setApp
	 * must have run.
	 */
	private static void clearParseSession() {
		SharedPreferences sp = ParseManager.getAppContext().getSharedPreferences("PARSE", Context.MODE_PRIVATE);
		sp.edit().clear().apply();
	}
	
	public static boolean getBooleanSafe(ParseObject object, final String key) {
		boolean value = false;
		try {
			if (!object.isDataAvailable(key)) {
				return value;
			} else {
				value = object.getBoolean(key);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	/**
	 * Mirror of likePost: calls "unlikePost" and removes the returned post's id from the liked
	 * set, if loaded.
	 */
	public static Task<Post> unlikePost(Post post) {
		String postId = post.getObjectId();
		androidx.collection.ArrayMap<String, Object> params = new androidx.collection.ArrayMap<>();
		params.put("postId", postId);

		return ParseCloud.callFunctionInBackground("unlikePost", params).onSuccess(new Continuation<Object, Post>() {
			@Override
			public Post then(Task<Object> task) throws Exception {
				Post unlikedPost = (Post) task.getResult();
				if (likedPostIds != null) {
					likedPostIds.remove(unlikedPost.getObjectId());
				}
				return unlikedPost;
			}
		});
	}

	/**
	 * Copies the given and family names, lower-cased copies of them under the "_l" keys, the photo
	 * URL and the email, which also becomes the username. It then saves in the background without
	 * waiting.
	 */
	private static void fillUserFromGoogle(ParseUser user, GoogleSignInAccount account) {
		user.put("first_name", account.getGivenName());
		user.put("first_name_l", account.getGivenName().toLowerCase());
		user.put("last_name", account.getFamilyName());
		user.put("last_name_l", account.getFamilyName().toLowerCase());
		user.put("photo", account.getPhotoUrl().toString());
		user.setUsername(account.getEmail());
		user.setEmail(account.getEmail());
		user.saveInBackground();
	}

	/**
	 * Any exception, including one from CloudManager.isLoggedIn, counts as not linked.
	 */
	public static boolean isGoogleLinked() {
		try {
			ParseUser user = ParseUser.getCurrentUser();
			if (user == null)
				return false;
			return unnamed.CloudManager.isLoggedIn();
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isFollowing(ParseUser user) {
		if (followingIds == null)
			return false;
		return followingIds.contains(user.getObjectId());
	}

	/**
	 * The id is captured before the call, so the continuation adds it to the following set
	 * whatever the cloud function returns.
	 */
	public static Task<Void> follow(ParseUser user) {
		final String userId = user.getObjectId();
		androidx.collection.ArrayMap<String, Object> params = new androidx.collection.ArrayMap<>();
		params.put("userId", userId);

		return ParseCloud.callFunctionInBackground("follow", params).onSuccess(new Continuation<Object, Void>() {
			@Override
			public Void then(Task<Object> task) throws Exception {
				if (followingIds != null) {
					followingIds.add(userId);
				}
				return null;
			}
		});
	}

	/**
	 * Fire-and-forget: queries up to 1000 users in the current user's "following" relation and
	 * replaces followingIds on success. A failure leaves the previous set, or null, in place.
	 */
	public static void loadFollowing() {
		ParseRelation<ParseUser> followingRelation = ParseUser.getCurrentUser().getRelation("following");
		ParseQuery<ParseUser> followingQuery = followingRelation.getQuery();
		followingQuery.setLimit(1000);
		followingQuery.findInBackground().onSuccess(new Continuation<List<ParseUser>, Void>() {
			@Override
			public Void then(Task<List<ParseUser>> task) throws Exception {
				List<ParseUser> list = task.getResult();
				followingIds = new HashSet<String>();

				for (ParseUser u : list) {
					followingIds.add(u.getObjectId());
				}
				return null;
			}
		});
	}

	public static Task<Void> unfollow(ParseUser user) {
		final String userId = user.getObjectId();
		androidx.collection.ArrayMap<String, Object> params = new androidx.collection.ArrayMap<>();
		params.put("userId", userId);

		return ParseCloud.callFunctionInBackground("unfollow", params).onSuccess(new Continuation<Object, Void>() {
			@Override
			public Void then(Task<Object> task) throws Exception {
				if (followingIds != null) {
					followingIds.remove(userId);
				}
				return null;
			}
		});
	}

	/**
	 * Works like loadFollowing but reads up to 1000 Like rows of the current user, newest first,
	 * keeping only their post ids.
	 */
	public static void loadLikes() {
		ParseQuery<PostLike> likesQuery = ParseQuery.getQuery(PostLike.class);
		likesQuery.setLimit(1000);
		likesQuery.whereEqualTo("user", ParseUser.getCurrentUser());
		likesQuery.orderByDescending("_created_at");
		likesQuery.findInBackground().onSuccess(new Continuation<List<PostLike>, Void>() {
			@Override
			public Void then(Task<List<PostLike>> task) throws Exception {
				List<PostLike> list = task.getResult();
				likedPostIds = new HashSet<String>();

				for (PostLike like : list) {
					likedPostIds.add(like.getPostId());
				}
				return null;
			}
		});
	}

	/**
	 * Fails at once when not linked. Otherwise it completes the returned task with the fetched
	 * user or the fetch error, bridged through the TaskCompletionSource.
	 */
	public static Task<ParseUser> refreshCurrentUser() {
		if (!isGoogleLinked()) {
			return Task.forError(new RuntimeException("User not logged id"));
		}

		final TaskCompletionSource<ParseUser> completion = new TaskCompletionSource<>();

		ParseUser.getCurrentUser().fetchInBackground(new GetCallback() {
			@Override
			public void done(Object o, Throwable throwable) {
				handleResult((ParseUser) o, (ParseException) throwable);
			}

			public void handleResult(ParseUser user, ParseException e) {
				if (e == null) {
					completion.setResult(user);
				} else {
					completion.setError(e);

					// An invalid session drops the stored session and logs out
					if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
						clearParseSession();
						ParseUser.logOutInBackground(new LogOutCallback() {
							@Override
							public void done(Throwable throwable) {
								handleLogOut((ParseException) throwable);
							}

							public void handleLogOut(ParseException e) {
								if (e != null) {
									return;
								}
								// This renewed sign-in is not joined to the returned task, which
								// has already failed with the session error.
								if (googleAccount != null) {
									logInWithGoogle(googleAccount);
								}
							}
						});
					}
				}
			}
		});

		return completion.getTask();
	}
}
