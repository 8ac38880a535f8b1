// Stand-in for the Parse Android SDK's ParseUser (com.parse, not served by any registry): a user of
// the "_User" class, logged in through the Parse REST API ("users" with authData, "login",
// "logout"). The current user and its session token are kept in the app's SharedPreferences
// "PARSE". With enableAutomaticUser, a new anonymous user stands in until one logs in; its first
// save signs it up with anonymous authData.
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import bolts.Task;

/**
 * Keeps the current user in static fields guarded by currentLock. The first getCurrentUser call
 * made while a context exists reads the user once from preferences. Every login, logout, and save
 * or fetch of the current user writes it back, and the stored entry is removed while the current
 * user has no object id.
 */
public class ParseUser extends ParseObject {
	private static final Object currentLock = new Object();
	private static ParseUser currentUser;
	private static boolean currentUserLoaded;
	private static boolean automaticUserEnabled;

	private String sessionToken;
	private boolean isNew;

	public ParseUser() {
		super();
	}

	// ---- the current user ----

	public static ParseUser getCurrentUser() {
		synchronized (currentLock) {
			if (!currentUserLoaded && Parse.getContext() != null) {
				currentUserLoaded = true;
				currentUser = loadCurrentUser();
			}
			if (currentUser == null && automaticUserEnabled)
				currentUser = new ParseUser();
			return currentUser;
		}
	}

	public static void enableAutomaticUser() {
		automaticUserEnabled = true;
	}

	static String getCurrentSessionToken() {
		synchronized (currentLock) {
			ParseUser user = getCurrentUser();
			return user != null ? user.getSessionToken() : null;
		}
	}

	private static boolean isCurrent(ParseUser user) {
		synchronized (currentLock) {
			return user == currentUser;
		}
	}

	private static void setCurrentUser(ParseUser user) {
		synchronized (currentLock) {
			currentUser = user;
			currentUserLoaded = true;
			storeCurrentUser();
		}
	}

	private static SharedPreferences prefs() {
		Context context = Parse.getContext();
		return context == null ? null : context.getSharedPreferences("PARSE", Context.MODE_PRIVATE);
	}

	private static ParseUser loadCurrentUser() {
		SharedPreferences prefs = prefs();
		String stored = prefs == null ? null : prefs.getString("currentUser", null);
		if (stored == null)
			return null;
		try {
			return (ParseUser) ParseObject.fromJson("_User", new JSONObject(stored));
		} catch (JSONException | ClassCastException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void storeCurrentUser() {
		SharedPreferences prefs = prefs();
		if (prefs == null)
			return;
		if (currentUser == null || currentUser.getObjectId() == null) {
			prefs.edit().remove("currentUser").apply();
			return;
		}
		try {
			JSONObject json = currentUser.toFullJson(newIdentitySet());
			if (currentUser.getSessionToken() != null)
				json.put("sessionToken", currentUser.getSessionToken());
			prefs.edit().putString("currentUser", json.toString()).apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// ---- fields ----

	public synchronized String getSessionToken() {
		return sessionToken;
	}

	/** True for a user that its log in has just signed up. */
	public synchronized boolean isNew() {
		return isNew;
	}

	/** True for the current user while it holds a session token. */
	public boolean isAuthenticated() {
		return isCurrent(this) && getSessionToken() != null;
	}

	public void setUsername(String username) {
		put("username", username);
	}

	public void setEmail(String email) {
		put("email", email);
	}

	@Override
	boolean mergeSpecialField(String key, Object value) {
		if ("sessionToken".equals(key)) {
			sessionToken = value instanceof String ? (String) value : null;
			return true;
		}
		return "password".equals(key);
	}

	@Override
	void prepareNewObject(JSONObject body) throws JSONException {
		if (!body.has("username") && !body.has("authData"))
			body.put("authData", new JSONObject().put("anonymous", new JSONObject().put("id", UUID.randomUUID().toString())));
	}

	@Override
	void afterSave(ParseRest.Response response) {
		if (isCurrent(this))
			synchronized (currentLock) {
				storeCurrentUser();
			}
	}

	@Override
	void afterFetch() {
		afterSave(null);
	}

	// ---- logging in and out ----

	/**
	 * Logs in with a third-party authData (signing up when the server knows no such user); the user
	 * becomes the current user.
	 */
	public static Task<ParseUser> logInWithInBackground(final String authType, final Map<String, String> authData) {
		return Task.callInBackground(() -> {
			JSONObject auth = new JSONObject().put(authType, new JSONObject(authData));
			ParseRest.Response response = ParseRest.call("POST", "users", null, new JSONObject().put("authData", auth));
			ParseUser user = new ParseUser();
			user.mergeFromServer(response.json, true);
			synchronized (user) {
				user.isNew = response.status == HttpURLConnection.HTTP_CREATED;
			}
			setCurrentUser(user);
			return user;
		});
	}

	/** Logs in with a user name and password; the user becomes the current user. */
	public static Task<ParseUser> logInInBackground(final String username, final String password) {
		return Task.callInBackground(() -> {
			JSONObject body = new JSONObject().put("username", username).put("password", password);
			ParseUser user = new ParseUser();
			user.mergeFromServer(ParseRest.request("POST", "login", null, body), true);
			setCurrentUser(user);
			return user;
		});
	}

	/**
	 * Ends the session on the server and forgets the current user here (even when the server
	 * refuses); the server's error, if any, is the task's error.
	 */
	public static Task<Void> logOutInBackground() {
		return Task.callInBackground(() -> {
			String token = getCurrentSessionToken();
			try {
				if (token != null)
					ParseRest.request("POST", "logout", null, new JSONObject());
			} finally {
				setCurrentUser(null);
			}
			return null;
		});
	}

	/** callback.done runs on the main thread, with null or the ParseException. */
	public static void logOutInBackground(final LogOutCallback callback) {
		logOutInBackground().continueWith(task -> {
			if (callback != null)
				callback.done(asParseException(task.getError()));
			return null;
		}, Task.UI_THREAD_EXECUTOR);
	}
}
