/*
 * Static helpers the screens call for the theme index and the display name; the private
 * constructor keeps the class from being instantiated.
 */
package com.bellarix.lagurara;

import android.content.Context;

/**
 * Facts about the app the screens show.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/** The app has one theme. */
	public static int getThemeIndex(Context context) {
		return 0;
	}

	/** The application label. */
	public static String getName(Context context, int themeIndex) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
