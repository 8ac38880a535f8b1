/*
 * Checks whether a package is installed and starts another app. openApp tries the app's launch
 * intent, then the store app, then the store's web page, and stops at the first one that starts.
 */
package com.talvenix.sportsprofile.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens another app by package name: its launcher activity when installed, else its store page.
 */
public class AppLauncher {

	public static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void launchApp(Context context, String packageName) {
		openApp(context, packageName);
	}

	public static void openApp(Context context, String packageName) {
		if (context == null)
			return;
		// Null when the package is missing or has no launcher activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		// Starting an activity from a context that is not an activity requires a new task.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
			if (!(context instanceof Activity))
				web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				// When nothing handles the web page either, the call does nothing.
				context.startActivity(web);
			} catch (ActivityNotFoundException ignored) {
			}
		}
	}
}
