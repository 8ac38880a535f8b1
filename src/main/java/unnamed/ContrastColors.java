/*
 * Picks black or white for content on the theme's accent colour, by the accent's luminance.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.graphics.ColorUtils;

import com.talvenix.running.R;

/**
 * Colours for content drawn on a themed background.
 */
public class ContrastColors {

	/** White on a dark accent colour, black on a light one. */
	public static int onAccent(Context context) {
		TypedValue value = new TypedValue();
		// An unresolved accent gives white.
		if (!context.getTheme().resolveAttribute(R.attr.colorAccent, value, true))
			return Color.WHITE;
		// A resource reference is read through the resources; otherwise data holds the colour
		// itself.
		int accent = value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
		// Luminance runs from 0 to 1: pure white (1.0) gets black, and pure red (about 0.21) gets
		// white.
		return ColorUtils.calculateLuminance(accent) > 0.5 ? Color.BLACK : Color.WHITE;
	}
}
