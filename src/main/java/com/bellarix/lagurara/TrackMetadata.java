/*
 * Holds artist, album and year as plain strings; read fills them from a retriever that already has
 * its data source and always releases it, even on failure.
 */
package com.bellarix.lagurara;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Tags of a track file.
 */
public class TrackMetadata {

	public String artist;
	public String album;
	public String year;

	/**
	 * Reads the tags from a retriever whose data source is set, then releases it.
	 */
	static TrackMetadata read(MediaMetadataRetriever retriever) {
		try {
			TrackMetadata metadata = new TrackMetadata();
			// extractMetadata returns null for a tag the file lacks, so any field may be null.
			metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return metadata;
		} finally {
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// The catch is needed because release declares IOException; a failure there is
			// ignored.
			retriever.release();
		} catch (IOException e) {
			// nothing left to free
		}
	}
}
