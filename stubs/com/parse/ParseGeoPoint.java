// Stand-in for the Parse Android SDK's ParseGeoPoint (com.parse, not served by any registry):
// a latitude/longitude pair, sent as {"__type":"GeoPoint",...} in the Parse REST API.
package com.parse;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseGeoPoint {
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

	/** Great-circle distance in kilometres (mean earth radius 6371 km). */
	double distanceInKilometersTo(ParseGeoPoint other) {
		double la1 = Math.toRadians(latitude), la2 = Math.toRadians(other.latitude);
		double dLa = la2 - la1, dLo = Math.toRadians(other.longitude - longitude);
		double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
