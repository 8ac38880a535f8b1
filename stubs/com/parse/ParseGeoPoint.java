// Stand-in for the Parse Android SDK's ParseGeoPoint (com.parse, not served by any registry):
// a latitude/longitude pair, sent as {"__type":"GeoPoint",...} in the Parse REST API.
package com.parse;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseGeoPoint {
	/** Mean earth radius in kilometres; a distance in radians times this is kilometres. */
	static final double EARTH_RADIUS_KM = 6371.0;

	private final double latitude;
	private final double longitude;

	public ParseGeoPoint(double latitude, double longitude) {
		if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180)
			throw new IllegalArgumentException("Latitude or longitude out of range");
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("__type", "GeoPoint").put("latitude", latitude).put("longitude", longitude);
	}

	/** Great-circle distance in kilometres. */
	double distanceInKilometersTo(ParseGeoPoint other) {
		double la1 = Math.toRadians(latitude), la2 = Math.toRadians(other.latitude);
		double dLa = la2 - la1, dLo = Math.toRadians(other.longitude - longitude);
		double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
