/*
 * Loads a drawable once per resource id and keeps its constant state. Each call builds a fresh
 * mutated copy from that state, then applies the tint and bounds. Map access is synchronized,
 * while the loading itself happens outside the lock.
 */
package com.talvenix.sportsprofile.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.talvenix.running.Program;

import java.util.HashMap;
import java.util.Map;

/**
 * Drawables tinted with a colour. Each call returns its own drawable, with bounds set to its
 * intrinsic size; the loaded drawables are cached by resource until clearCaches.
 */
public class DrawableCache {
	private static final Map<Integer, Drawable.ConstantState> loaded = new HashMap<>();

	public static Drawable getTintedDrawable(int resId, int color) {
		Drawable.ConstantState state;
		synchronized (loaded) {
			state = loaded.get(resId);
		}
		Drawable drawable;
		if (state != null) {
			// mutate keeps this copy's tint from reaching other copies built from the same state.
			drawable = state.newDrawable(Program.getContext().getResources()).mutate();
		} else {
			drawable = ContextCompat.getDrawable(Program.getContext(), resId);
			if (drawable == null)
				return null;
			drawable = drawable.mutate();
			// Drawables without a constant state are not cached, so they are loaded again on every
			// call.
			state = drawable.getConstantState();
			if (state != null) {
				synchronized (loaded) {
					loaded.put(resId, state);
				}
			}
		}
		// Set on every copy: some drawables keep the colour filter outside their shared state.
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}

	public static void clearCaches() {
		synchronized (loaded) {
			loaded.clear();
		}
	}
}
