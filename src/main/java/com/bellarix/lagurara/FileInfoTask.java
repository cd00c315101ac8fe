/*
 * Opens a MediaMetadataRetriever on the path or URL passed as the first parameter in
 * doInBackground. It then passes the read tags to the callback from onPostExecute, or null when
 * the source cannot be opened.
 */
package com.bellarix.lagurara;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http(s) URL.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackMetadata> {

	private final TrackInfoCallback callback;

	public FileInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				// Remote sources use the header-map overload; the empty map adds no extra headers.
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
		} catch (RuntimeException e) {
			TrackMetadata.release(retriever);
			return null;
		}
		return TrackMetadata.read(retriever);
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onTrackInfo(metadata);
	}
}
