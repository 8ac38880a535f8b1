/*
 * Loads a stored track of Location fixes with the inherited loadTrack and either totals its
 * distance for one exercise or draws it on an osmdroid MapView. showRoute centres the map first,
 * converts the fixes to GeoPoints and then adds overlays in a fixed order: route polyline, start
 * marker, numbered distance markers, end marker. The distance markers come from getKmMarkers,
 * which adds up the metres between consecutive fixes and compares the total in kilometres, or in
 * miles when imperial units are set. No state is kept between calls, so every call reloads the
 * track by id.
 */
package com.talvenix.running.map;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewTreeObserver;

import com.talvenix.running.AppSettings;
import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.running.data.TrackStorage;
import com.talvenix.running.ui.MarkerOverlay;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ThemeColors;
import com.talvenix.sportsprofile.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

public class RouteMap extends TrackStorage {

	// A segment is counted when its starting point belongs to the given exercise.
	public static double sumDistance(long trackId, String exercise) {
		List<Location> track = loadTrack(trackId);
		if (track == null || track.isEmpty())
			return 0;

		Location prev = null;
		double totalDistance = 0;
		for (Location l : track) {
			// The exercise is read from prev, not from l, so a segment is credited to the exercise
			// of the fix it starts at. For fixes A("x"), B("y"), C, the segment A→B counts for "x"
			// and B→C counts for "y". TextUtils.equals treats two nulls as equal, so a null
			// exercise matches fixes that have no extras or no "exercise" key.
			if (prev != null && TextUtils.equals(exercise, getExerciseName(prev))) {
				// distanceTo returns metres, so the total is in metres.
				float distance = prev.distanceTo(l);
				totalDistance += distance;
			}
			prev = l;
		}

		return totalDistance;
	}

	/**
	 * Builds one GeoPoint per Location, keeping the track order.
	 */
	private static List<GeoPoint> toOsmPoints(List<Location> dataList) {
		List<GeoPoint> points = new ArrayList<>();
		for (Location item : dataList) {
			GeoPoint p = new GeoPoint(item);
			points.add(p);
		}
		return points;
	}

	public static void showRoute(final MapView view, long trackId) {
		if (view == null)
			return;

		List<Location> dataList = loadTrack(trackId);
		// An absent or empty track draws nothing; the marker code below needs at least one point
		// for get(0).
		if (dataList == null || dataList.isEmpty())
			return;

		// Centring runs before any overlay is added; the bounding box is built from its own
		// conversion of the same fixes.
		centerMap(view, dataList);

		List<GeoPoint> points = toOsmPoints(dataList);

		Polyline polyline = new Polyline();
		polyline.setPoints(points);
		polyline.setColor(ThemeColors.getAccentColor());
		polyline.setWidth(Program.dpToPx(3f));
		view.getOverlays().add(polyline);

		// The start marker is added after the polyline, so it is drawn above the route line; it
		// uses the same icon and tint as the end marker.
		view.getOverlays().add(new MarkerOverlay(points.get(0), DrawableCache.getTintedDrawable(R.drawable.place_36,
			ThemeColors.getAttrColor(R.attr.theme_color_700))));

		Drawable markerIcon = DrawableCache.getTintedDrawable(R.drawable.marker_36, ThemeColors.getAttrColor(R.attr.theme_color_300));
		List<GeoPoint> markers = getKmMarkers(dataList);
		for (int i = 0; i < markers.size(); i++) {
			// Labels count from 1, so the first whole-unit point shows "1".
			view.getOverlays().add(new MarkerOverlay(markers.get(i), markerIcon).setLabel(Integer.toString(i + 1)).setHighlighted(true));
		}

		// On a single-fix track this end marker sits on the same point as the start marker.
		view.getOverlays().add(new MarkerOverlay(points.get(points.size() - 1), DrawableCache.getTintedDrawable(R.drawable.place_36,
			ThemeColors.getAttrColor(R.attr.theme_color_700))));
	}

	private static void centerMap(final MapView view, List<Location> dataList) {
		final BoundingBox box = BoundingBox.fromGeoPoints(toOsmPoints(dataList));
		final org.osmdroid.api.IMapController controller = view.getController();
		// Centre and a fixed zoom of 16 are set right away so the map shows the route area before
		// layout. zoomToBoundingBox needs the view's measured size, so the exact fit is deferred
		// to the first global layout.
		controller.setCenter(box.getCenterWithDateLine());
		controller.setZoom(16);

		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				view.zoomToBoundingBox(box, false);
				ViewTreeObserver obs = view.getViewTreeObserver();
				// The listener removes itself after its first run, so the fit happens once;
				// removeGlobalOnLayoutListener is the only removal method available before API 16.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeGlobalOnLayoutListener(this);
				} else {
					obs.removeOnGlobalLayoutListener(this);
				}
			}
		});
	}

	/**
	 * Returns null when the fix carries no extras bundle, and also when the bundle has no
	 * "exercise" string.
	 */
	private static String getExerciseName(Location location) {
		Bundle bundle = location.getExtras();
		if (bundle == null)
			return null;
		return bundle.getString("exercise");
	}

	// Points at which each whole kilometre (or mile) is passed.
	private static List<GeoPoint> getKmMarkers(List<Location> dataList) {
		boolean imperial = AppSettings.isImperialUnits();
		double totalDistance = 0d;
		int marker = 1;
		Location prev = null;
		List<Location> kmDataList = new ArrayList<>();
		for (Location location : dataList) {
			if (prev != null) {
				float distance = location.distanceTo(prev);
				// Metres from distanceTo are divided by 1000, so totalDistance is in kilometres.
				totalDistance += distance / 1000f;
			}
			double km = totalDistance;
			if (imperial)
				km = UnitConverter.kmToMiles(km);

			// At most one marker is added per fix, and it goes at the first fix whose running
			// total reaches the next whole unit. Totals of 0.4, 0.9 and 1.2 give a marker at the
			// third fix, and the threshold becomes 2. If one segment crosses two thresholds, the
			// second is caught at the following fix. In imperial mode the threshold counts miles.
			if (km >= marker) {
				marker++;
				kmDataList.add(location);
			}
			prev = location;
		}
		return toOsmPoints(kmDataList);
	}
}
