/*
 * Records a GPS track and its running distance, using Play services fused location when available
 * and the platform GPS provider otherwise. start picks the source, restores locations, distance,
 * last location and exercise from a JSON object in the shape toJson writes, then requestUpdates
 * registers this object. Fused results go through onLocationChanged, which filters each fix, adds
 * accepted ones to the track and tags them with the current exercise. restartIfStale registers
 * again when fixes stop arriving, and stop unregisters from whichever source was chosen.
 */
package com.talvenix.running.tracking;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.talvenix.running.data.TrackStorage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackRecorder extends LocationCallback implements LocationListener {
	private LocationManager locationManager;
	/**
	 * Accepted fixes in arrival order; getLocations hands out a copy.
	 */
	private List<Location> locations = new ArrayList<>();
	private FusedLocationProviderClient fusedClient;
	private double distance;
	private Location lastLocation;
	private String exercise;
	/**
	 * hasFix and lastFixTime are set by any fix with non-zero coordinates, even one later dropped
	 * for poor accuracy; restartIfStale reads them.
	 */
	private boolean hasFix;
	private long lastFixTime;

	/**
	 * Existing updates are removed before requesting again, so a restart replaces the earlier
	 * registration instead of adding to it. Without fine-location permission nothing is
	 * registered, and the platform manager is cleared so stop returns early.
	 */
	private void requestUpdates(Context context) {
		try {
			hasFix = false;
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				locationManager = null;
				return;
			}
			lastFixTime = 0;
			if (fusedClient != null) {
				fusedClient.removeLocationUpdates(this);
				// High accuracy, roughly one fix per second but none faster than 500 ms, and only
				// after 5 m of movement; the platform path uses the same 1 s and 5 m limits.
				LocationRequest locationRequest = LocationRequest.create()
						.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
						.setInterval(1000L)
						.setFastestInterval(500L)
						.setSmallestDisplacement(5f);
				fusedClient.requestLocationUpdates(locationRequest, this, Looper.myLooper());
			} else {
				locationManager.removeUpdates(this);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5f, this);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void start(Context context, JSONObject state) {
		try {
			if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
				fusedClient = LocationServices.getFusedLocationProviderClient(context);
			} else {
				locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				// With GPS off, start returns before restoring state or registering.
				if(locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
					return;
			}

			if (state != null) {
				JSONArray json = state.optJSONArray("locations");
				for (int i = 0; i < json.length(); i++) {
					JSONObject o = json.optJSONObject(i);
					if (o != null)
						locations.add(TrackStorage.locationFromJson(o));
				}
				distance = state.optDouble("distance", 0);
				// Restoring lastLocation lets the first new fix add its distance from the point
				// saved before.
				lastLocation = TrackStorage.locationFromJson(state.optJSONObject("lastLocation"));
				exercise = state.optString("exercise");
			}

			requestUpdates(context);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLocationResult(LocationResult locationResult) {
		if(locationResult == null)
			return;
		Log.i("### TrackRecorder", "Fusion Location received");
		// A result may carry several fixes; only the most recent is handed on.
		onLocationChanged(locationResult.getLastLocation());
	}

	public void setExercise(String exercise) {
		this.exercise = exercise;
	}

	public void stop() {
		try {
			if (fusedClient != null)
				fusedClient.removeLocationUpdates(this);
			else {
				if (locationManager == null)
					return;
				locationManager.removeUpdates(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public double getDistance() {
		return distance;
	}

	public List<Location> getLocations() {
		return new ArrayList<>(locations);
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location == null)
			return;

		try {
			// Coordinates of exactly zero are rejected before the fix time is updated, so they
			// never count as a fix.
			if(location.getLatitude() == 0.0 || location.getLongitude() == 0.0) {
				Log.w("### TrackRecorder", "Bad location, 0.0 latitude and 0.0 longitude");
				return;
			}

			hasFix = true;
			lastFixTime = location.getTime();

			// Fixes with no accuracy or worse than 30 m still reset the staleness clock but are
			// not recorded.
			if(!location.hasAccuracy() || location.getAccuracy() > 30.0f) {
				Log.w("### TrackRecorder", "Bad location. Too large accuracy " + location.getAccuracy());
				return;
			}

			if(lastLocation != null) {
				float deltaDistance = lastLocation.distanceTo(location);

				// Movement smaller than the accuracy radius counts as jitter: accuracy 8 m with a
				// 5 m move is dropped and lastLocation stays, so small moves add up against the
				// same anchor until they exceed the accuracy.
				if(location.getAccuracy() > deltaDistance) {
					Log.w("### TrackRecorder", "Bad location. Accuracy (" + location.getAccuracy() + ") is more then distance (" + deltaDistance + ")");
					return;
				}

				distance += deltaDistance;
			}

			if(!TextUtils.isEmpty(exercise)) {
				Bundle bundle = new Bundle();
				bundle.putString("exercise", exercise);
				location.setExtras(bundle);
			}

			lastLocation = location;
			locations.add(location);

			Log.i("### TrackRecorder", "Good location! Accuracy = " + location.getAccuracy());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fires only after a fix has arrived and 30 s have passed since its time, e.g. a fix at T and
	 * a check at T + 45000 ms. requestUpdates clears hasFix, so no further restart happens until a
	 * new fix arrives.
	 */
	public void restartIfStale(Context context) {
		if (!hasFix)
			return;

		long timeSinceLastFix = System.currentTimeMillis() - lastFixTime;
		if (timeSinceLastFix < 30000)
			return;

		Log.w("### TrackRecorder", "Restarting GPS");
		requestUpdates(context);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Keys match those read back by start.
	 */
	public JSONObject toJson() throws JSONException {
		JSONArray json1 = new JSONArray();
		for (Location l : locations)
			json1.put(TrackStorage.locationToJson(l));
		JSONObject json2 = new JSONObject();
		json2.put("locations", json1);
		json2.put("distance", distance);
		json2.put("lastLocation", TrackStorage.locationToJson(lastLocation));
		json2.put("exercise", exercise);
		return json2;
	}
}
