/*
 * Maps the Parse class "Globals" to a typed object whose "data" field holds a JSON object and
 * whose "user" field points to a user.
 */
package com.talvenix.sportsprofile.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;

@ParseClassName("Globals")
public class AppGlobals extends ParseObject{
	public JSONObject getData() {
		return getJSONObject("data");
	}

	public void setUser(ParseUser user) {
		put("user", user);
	}

	public void setData(JSONObject data) {
		put("data", data);
	}
}
