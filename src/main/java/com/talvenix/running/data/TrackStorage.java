/*
 * Converts Location points to and from compact JSON objects and stores a whole track in Tracks
 * under its timestamp. saveTrack serializes each point with locationToJson, wraps the array with
 * the timestamp as id and hands it to Tracks.add. loadTrack fetches the stored text by timestamp,
 * parses the array and rebuilds each point with locationFromJson, and hasTrack only checks that
 * the stored text is non-empty. The exercise type of a point travels in the Location extras under
 * the key exercise and in JSON under ex.
 */
package com.talvenix.running.data;

import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import unnamed.Tracks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackStorage {

	public static Location locationFromJson(JSONObject jsonObject) {
		if (jsonObject == null) return null;

		// The provider name is the empty string; only coordinates and optional fields are
		// restored.
		Location result = new Location("");
		// locationToJson writes la and lo as strings; optDouble converts them back to doubles.
		result.setLatitude(jsonObject.optDouble("la"));
		result.setLongitude(jsonObject.optDouble("lo"));
		// Optional fields are set only when their key is present, so the has flags of the rebuilt
		// Location match what was saved.
		if (jsonObject.has("t"))
			result.setTime(jsonObject.optLong("t"));
		if (jsonObject.has("ac"))
			result.setAccuracy((float) jsonObject.optDouble("ac"));
		if (jsonObject.has("sp"))
			result.setSpeed((float) jsonObject.optDouble("sp"));
		if (jsonObject.has("al"))
			result.setAltitude(jsonObject.optDouble("al"));

		if (jsonObject.has("ex")) {
			String exercise = jsonObject.optString("ex");
			// An empty exercise leaves the extras unset.
			if (!TextUtils.isEmpty(exercise)) {
				Bundle bundle = new Bundle();
				bundle.putString("exercise", exercise);
				result.setExtras(bundle);
			}
		}

		return result;
	}

	public static List<Location> loadTrack(long timeStamp) {
		try {
			// Each track is kept in Tracks with its timestamp as id, the same key that
			// saveTrack and hasTrack use.
			String json = Tracks.get(timeStamp);
			if (TextUtils.isEmpty(json)) return null;
			JSONArray jsonArray = new JSONArray(json);
			List<Location> list = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				// Array entries that are not JSON objects are skipped.
				if (jsonObject != null)
					list.add(TrackStorage.locationFromJson(jsonObject));
			}
			return list;
		} catch (Exception e) {
			// Any parse or storage error is reported as null, the same result as a missing track.
			e.printStackTrace();
		}

		return null;
	}

	public static JSONObject locationToJson(Location networkLocation) throws JSONException {
		if (networkLocation == null) return null;
		JSONObject jsonObject = new JSONObject();
		// Locale.ENGLISH keeps a dot as decimal separator so the text parses back; five decimals
		// round 55.7558261 to 55.75583.
		jsonObject.put("la", String.format(Locale.ENGLISH, "%.5f", networkLocation.getLatitude()));
		jsonObject.put("lo", String.format(Locale.ENGLISH, "%.5f", networkLocation.getLongitude()));
		// Time is always written, as a number, while accuracy, speed and altitude are written with
		// one decimal only when present, for example 4.56 becomes 4.6.
		jsonObject.put("t", networkLocation.getTime());
		if (networkLocation.hasAccuracy())
			jsonObject.put("ac", String.format(Locale.ENGLISH, "%.1f", networkLocation.getAccuracy()));
		if (networkLocation.hasSpeed())
			jsonObject.put("sp", String.format(Locale.ENGLISH, "%.1f", networkLocation.getSpeed()));
		if (networkLocation.hasAltitude())
			jsonObject.put("al", String.format(Locale.ENGLISH, "%.1f", networkLocation.getAltitude()));

		Bundle bundle = networkLocation.getExtras();
		if (bundle != null) {
			String exercise = bundle.getString("exercise");
			if (!TextUtils.isEmpty(exercise))
				jsonObject.put("ex", exercise);
		}

		return jsonObject;
	}

	public static void saveTrack(long timeStamp, List<Location> list) {
		// A null or empty list stores nothing, so hasTrack stays false for that timestamp.
		if (list == null || list.isEmpty()) return;

		try {
			JSONArray json = new JSONArray();
			for (Location item : list) {
				json.put(locationToJson(item));
			}

			// The stored record has the shape id set to the timestamp and data holding the point
			// array.
			Tracks.add(new JSONObject().put("id", timeStamp).put("data", json));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean hasTrack(long timeStamp) {
		try {
			String json = Tracks.get(timeStamp);
			// Any exception while reading counts as no track.
			return !TextUtils.isEmpty(json);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

}
