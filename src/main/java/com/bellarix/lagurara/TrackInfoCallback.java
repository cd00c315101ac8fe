/*
 * Single callback through which a lookup hands back the tags it read.
 */
package com.bellarix.lagurara;

/**
 * Receives the tags of a track on the main thread; null when none could be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackMetadata metadata);
}
