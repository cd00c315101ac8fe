package com.bellarix.lagurara;

/**
 * Resource tables the library widgets read, taken from the app's R.
 */
public final class LibraryResources {

	public static final class Styleable {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
