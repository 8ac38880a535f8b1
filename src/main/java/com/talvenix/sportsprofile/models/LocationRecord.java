/*
 * Maps the Parse class "SV2", a record linking a user and an app string to a geographic point and
 * a JSON payload.
 */
package com.talvenix.sportsprofile.models;

import android.location.Location;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;

@ParseClassName("SV2")
public class LocationRecord extends ParseObject {
	public ParseUser getUser() {
		return getParseUser("user");
	}

	public void setLocation(Location location) {
		// A null location leaves any stored "location" unchanged. Only latitude and longitude are
		// kept, so altitude, accuracy and time are dropped.
		if (location == null)
			return;
		put("location", new ParseGeoPoint(location.getLatitude(), location.getLongitude()));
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

	public JSONObject getData() {
		return getJSONObject("data");
	}
}
