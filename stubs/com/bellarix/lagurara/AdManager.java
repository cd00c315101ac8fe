/*
 * Both static methods have empty bodies and ignore their arguments; the private constructor allows
 * only static use.
 */
package com.bellarix.lagurara;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ads and leaves the banner layout empty.
 */
public final class AdManager {

	private AdManager() {
	}

	public static void load(Activity activity, LinearLayout layout) {
	}

	public static void resume() {
	}
}
