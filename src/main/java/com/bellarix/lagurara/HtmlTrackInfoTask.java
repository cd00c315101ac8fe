/*
 * Fetches 7.html on the stream's own host and port, cuts out the text between the body tags, and
 * parses its seven comma-separated figures into a ShoutcastStats. Each failing stage stores a code
 * in errorCode and returns ShoutcastStats.empty(); onPostExecute checks that field to decide
 * whether to call onError.
 */
package com.bellarix.lagurara;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's SHOUTcast statistics from {@code http://host:port/7.html}. On failure the
 * listener gets onError and then the empty stats, so it always hears back once.
 */
public class HtmlTrackInfoTask extends TrackInfoTask<String, ShoutcastStats> {

	public interface PickerListener {
		void onStatsLoaded(ShoutcastStats stats);

		void onError(String uri, int errorCode);
	}

	/** The server gave no SHOUTcast page. */
	static final int ERROR_NOT_A_SERVER = -1;
	/** The page could not be fetched. */
	static final int ERROR_NETWORK = -2;
	/** The page did not hold the SHOUTcast figures. */
	static final int ERROR_UNPARSEABLE = -3;

	private static final int TIMEOUT_MS = 15000;

	private final PickerListener listener;
	private String streamUri;
	/**
	 * Zero means success; it is set in doInBackground and read only in onPostExecute.
	 */
	private int errorCode;

	public HtmlTrackInfoTask(PickerListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastStats doInBackground(String... params) {
		streamUri = params[0];
		String page;
		try {
			URL stream = new URL(streamUri);
			URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// SHOUTcast answers browsers with the page and other clients with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			try {
				// Any status other than 200 counts as no SHOUTcast page, not as a network error.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_NOT_A_SERVER;
					return ShoutcastStats.empty();
				}
				page = read(connection.getInputStream());
			} finally {
				// Runs in finally, so it also follows the early return for a non-200 status.
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_NETWORK;
			return ShoutcastStats.empty();
		}
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.lastIndexOf("</body>");
		// Indexes found in the lowercased copy are used to cut the original page, so the song
		// title keeps its case.
		if (start < 0 || end < start) {
			errorCode = ERROR_NOT_A_SERVER;
			return ShoutcastStats.empty();
		}
		// currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			errorCode = ERROR_UNPARSEABLE;
			return ShoutcastStats.empty();
		}
		try {
			// The title is HTML-decoded, so entities such as &amp; become plain characters.
			ShoutcastStats stats = new ShoutcastStats(Html.fromHtml(fields[6]).toString().trim());
			stats.currentListeners = Integer.parseInt(fields[0].trim());
			stats.online = Integer.parseInt(fields[1].trim());
			stats.peakListeners = Integer.parseInt(fields[2].trim());
			stats.maxListeners = Integer.parseInt(fields[3].trim());
			stats.uniqueListeners = Integer.parseInt(fields[4].trim());
			stats.bitrate = Integer.parseInt(fields[5].trim());
			return stats;
		} catch (NumberFormatException e) {
			errorCode = ERROR_UNPARSEABLE;
			return ShoutcastStats.empty();
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(ShoutcastStats stats) {
		if (errorCode != 0) {
			listener.onError(streamUri, errorCode);
		}
		listener.onStatsLoaded(stats);
	}
}
