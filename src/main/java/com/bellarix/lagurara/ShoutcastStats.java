/*
 * Value holder for one stream's figures: the counts are public fields filled in after
 * construction, while the name is fixed by the constructor.
 */
package com.bellarix.lagurara;

/**
 * Figures of a SHOUTcast stream, as its 7.html page gives them.
 */
public class ShoutcastStats {

	/**
	 * All its counts stay 0, so its online reads as a stream that is down.
	 */
	private static final ShoutcastStats EMPTY = new ShoutcastStats("");

	/** Stream status: 0 when the source is down. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String name;

	ShoutcastStats(String name) {
		this.name = name;
	}

	/** The shared "no stats" instance; compare by identity. */
	public static ShoutcastStats empty() {
		return EMPTY;
	}

	/** Song or stream title; never null. */
	public String getName() {
		return name;
	}
}
