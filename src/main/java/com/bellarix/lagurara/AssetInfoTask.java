/*
 * Reads the tags of one asset by pointing MediaMetadataRetriever at the descriptor's byte range.
 * It then hands the callback, from onPostExecute, a TrackMetadata, or null when setDataSource
 * throws.
 */
package com.bellarix.lagurara;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track; closes the descriptor it is given.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

	private final TrackInfoCallback callback;

	public AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} catch (RuntimeException e) {
			// Only this failure path releases the retriever here; on success the retriever is
			// passed on to TrackMetadata.read.
			TrackMetadata.release(retriever);
			return null;
		} finally {
			try {
				afd.close();
			} catch (IOException e) {
				// already read
			}
		}
		return TrackMetadata.read(retriever);
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onTrackInfo(metadata);
	}
}
