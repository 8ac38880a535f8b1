/*
 * Maps the Parse class "Workout2", keyed by its own string "id" field, separate from Parse's
 * objectId, with user, app and JSON data.
 */
package com.talvenix.sportsprofile.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

import org.json.JSONObject;

@ParseClassName("Workout2")
public class Workout extends ParseObject {
	/**
	 * Linear scan returning the first workout whose "id" matches, or null. A null id throws
	 * NullPointerException.
	 */
	public static Workout findById(List<Workout> list, String id) {
		for (Workout workout : list) {
			if (id.equals(workout.getId())) {
				return workout;
			}
		}
		return null;
	}

	public String getId() {
		return getString("id");
	}

	public void setUser(ParseUser user) {
		put("user", user);
	}

	public void setId(String id) {
		put("id", id);
	}

	public void setData(JSONObject data) {
		put("data", data);
	}

	public JSONObject getData() {
		return getJSONObject("data");
	}

	public void setApp(String app) {
		put("app", app);
	}
}
