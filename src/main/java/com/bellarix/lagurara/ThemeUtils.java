/*
 * Static helpers that read theme attributes. resolveAttr and getColorAttr look up one attribute in
 * a context's theme, and loadThemeStyle builds a separate theme with a style laid over it.
 * getSwatchColor and getInactiveColor then give the foreground colour of such a theme and its
 * faded form.
 */
package com.bellarix.lagurara;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours taken from the themes: the toolbar theme overlay gives the play bar its colours.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** Resource id the theme attribute points to, 0 when it points nowhere. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// The true argument follows references, so an attribute that points at another attribute
		// ends at the final resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context's theme with the style applied on top. */
	public static Resources.Theme loadThemeStyle(Context context, int styleRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// Copying into a new theme leaves the context's own theme untouched; force true lets the
		// style override attributes already set.
		theme.setTo(context.getTheme());
		theme.applyStyle(styleRes, true);
		return theme;
	}

	/** Foreground colour for icons and text on the theme's bars. */
	public static int getSwatchColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			// White is used when the theme sets no textColorPrimary.
			return a.getColor(0, Color.WHITE);
		} finally {
			a.recycle();
		}
	}

	/** The active colour at half its opacity, for modes that are off. */
	public static int getInactiveColor(Resources.Theme theme, int activeColor) {
		// Keeps the RGB bits and halves alpha: 0xFF112233 has alpha 255 / 2 = 127, giving
		// 0x7F112233.
		return (activeColor & 0x00FFFFFF) | ((Color.alpha(activeColor) / 2) << 24);
	}

	/** The colour a theme attribute resolves to (0 when none). */
	public static int getColorAttr(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}
}
