/*
 * Maps the Parse class "Post": a user's entry with a numeric "date", an "app" string and a JSON
 * payload. ParseManager likes and unlikes these through cloud functions.
 */
package com.talvenix.sportsprofile.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;

@ParseClassName("Post")
public class Post extends ParseObject {
	public ParseUser getUser() {
		return getParseUser("user");
	}

	public void setDate(long date) {
		put("date", date);
	}

	public void setUser(ParseUser user) {
		put("user", user);
	}

	public void setApp(String app) {
		put("app", app);
	}

	public void setData(JSONObject data) {
		put("data", data);
	}

	public long getDate() {
		// getLong gives 0 when "date" was never set.
		return getLong("date");
	}

	public String getApp() {
		return getString("app");
	}

	public JSONObject getData() {
		return getJSONObject("data");
	}
}
