/*
 * Looks up colour attributes of the current theme, caches each result by attribute id, and offers
 * shortcuts for the primary and accent colours. getAttrColor checks the cache, resolves the
 * attribute through the current activity or the application context, and stores the colour.
 * clearCache must run after a theme change, or the old colours keep being returned.
 */
package com.talvenix.sportsprofile.utils;

import android.app.Activity;
import android.content.Context;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.talvenix.running.Program;
import com.talvenix.sportsprofile.R;

/**
 * Colours of the current theme (attrs theme_color_100..900, colorPrimary, colorAccent), read
 * from the current activity, else from the application context, and cached by attr until the
 * theme changes (clearCache).
 */
public class ThemeColors {
	/**
	 * Shared by all threads; every access in this class locks on it.
	 */
	public static final SparseIntArray cache = new SparseIntArray();

	public static int getAttrColor(int attr) {
		// The lock covers only the cache lookup and the later store, not the theme lookup in
		// between.
		synchronized (cache) {
			int index = cache.indexOfKey(attr);
			if (index >= 0)
				return cache.valueAt(index);
		}
		Activity activity = Program.getCurrentActivity();
		Context context = activity != null ? activity : Program.getContext();
		TypedValue value = new TypedValue();
		// No context, or an unresolved attribute, gives 0 (transparent). 0 is not cached, so a
		// later call tries again.
		if (context == null || !context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		int color;
		// A literal colour is used directly, and a reference to a colour resource is read through
		// ContextCompat; any other data is taken as it is.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
			color = value.data;
		else if (value.resourceId != 0)
			color = ContextCompat.getColor(context, value.resourceId);
		else
			color = value.data;
		synchronized (cache) {
			cache.put(attr, color);
		}
		return color;
	}

	public static int resolve(int attr) {
		return getAttrColor(attr);
	}

	public static int getAccentColor() {
		return getAttrColor(R.attr.colorAccent);
	}

	public static int getPrimaryColor() {
		return getAttrColor(R.attr.colorPrimary);
	}

	public static int getColor() {
		return getPrimaryColor();
	}

	/** Background colour stored with a post ("cover"): the theme's primary colour. */
	public static int getCover() {
		return getPrimaryColor();
	}

	public static void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
	}
}
