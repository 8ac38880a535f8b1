/*
 * Applies the theme the user chose in default shared preferences under "pref_key_theme", with
 * "Blue" as the default, and provides a few resource lookups. The style is found by the name
 * "AppTheme." plus the saved value; a missing style resolves to id 0, and activities and contexts
 * then keep their current theme. The Black style gets opaque black system bars and black text;
 * other styles get a palette colour and white text.
 */
package com.talvenix.running.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.talvenix.running.Program;
import com.talvenix.running.R;
import com.talvenix.sportsprofile.utils.DrawableCache;
import com.talvenix.sportsprofile.utils.ThemeColors;

public class Theme {

	public static int getActionBarHeight() {
		return Program.getContext().getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
	}

	public static int getThemeResId(Context context) {
		String themeName = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_theme", "Blue");
		// "Blue" resolves to the style AppTheme.Blue; getIdentifier returns 0 when no style has
		// that name.
		return context.getResources().getIdentifier("AppTheme." + themeName, "style", context.getPackageName());
	}

	public static int getDrawableOrDefault(String name) {
		if (TextUtils.isEmpty(name))
			return android.R.color.darker_gray;
		int pic = getResourceId(name, "drawable");
		// Both an empty name and an unknown name (id 0) fall back to the platform's darker_gray
		// resource.
		return (pic == 0) ? android.R.color.darker_gray : pic;
	}

	private static int getResourceId(String name, String resType) {
		Context context = Program.getContext();
		Resources resources = context.getResources();
		return resources.getIdentifier(name, resType, context.getPackageName());
	}

	public static Drawable applyBackground(androidx.appcompat.app.AppCompatActivity activity, int alpha) {
		Drawable drawable = DrawableCache.getTintedDrawable(R.drawable.actionbar_background, ThemeColors.getPrimaryColor());
		// Drawable alpha runs from 0 to 255. The drawable is returned so the caller can change its
		// alpha later; the activity must have a support action bar.
		drawable.setAlpha(alpha);
		activity.getSupportActionBar().setBackgroundDrawable(drawable);
		return drawable;
	}

	public static void applyTheme(Activity activity) {
		if (activity == null)
			return;

		int theme = getThemeResId(activity);
		if (theme != 0)
			activity.setTheme(theme);

		// Set StatusBar and NavigationBar color if SDK >= Lollipop
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for the status and navigation bar
			// colours to take effect.
			int color = (theme == R.style.AppTheme_Black) ? 0xFF000000 : ThemeColors.getAttrColor(R.attr.theme_color_900);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setStatusBarColor(color);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setNavigationBarColor(color);
		}
	}

	public static void applyContextTheme(Context c) {
		// The colour and drawable caches are cleared first, even when the theme id is 0, so later
		// lookups resolve again against the current theme.
		ThemeColors.clearCache();
		DrawableCache.clearCaches();
		int theme = getThemeResId(c);
		if (theme == 0)
			return;

		c.setTheme(theme);
	}

	public static int getTextColor(Context context) {
		// Compares against the Black style's id, so any other saved theme, or one that does not
		// resolve, gives white.
		return (getThemeResId(context) == R.style.AppTheme_Black) ? 0xFF000000 : 0xFFFFFFFF;
	}
}
