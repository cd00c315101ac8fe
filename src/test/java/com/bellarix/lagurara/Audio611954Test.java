/*
 * Checks the Audio611954 activity under Robolectric: its track list, playing a tapped row, and the
 * Track info dialog for a packaged asset and for an HTTP track that answers with a web page. Every
 * test builds the screen through open(), which also runs the Services helper once. After each
 * action the tests run it again, or poll it with runUntil until the screen's showingTrackInfo flag
 * turns true, and only then assert. The media and descriptor stubs set in setUp are static
 * Robolectric state, which is why tearDown resets the descriptor transform.
 */
package com.bellarix.lagurara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The Audio611954 screen as the launcher starts it, with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio611954Test {

	/**
	 * A new Services helper per test, so no bound or started service carries over between tests.
	 */
	private Services services;

	@Before
	public void setUp() {
		// Every source is a one-second track; an asset's fd is known by its offset in the package.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		// Set before any screen is built, so the key the screen's data source gets for an asset
		// matches the key a test registers metadata under.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		services = new Services();
	}

	@After
	public void tearDown() {
		// The transform is static, so it is reset here to keep it from reaching later test
		// classes.
		DataSource.reset();
	}

	/**
	 * setup() takes the activity through create, start, resume and visible; the following run lets
	 * the work the screen started be processed before any row is looked up.
	 */
	private Audio611954 open() {
		Audio611954 screen = Robolectric.buildActivity(Audio611954.class).setup().get();
		services.run();
		return screen;
	}

	private static View row(Audio611954 screen, int index) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition gives null for a position with no laid-out holder, so
		// index must be a row that is on screen.
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long press on the row, then the menu's first entry, Track info, as the framework offers it. */
	private static void trackInfo(Audio611954 screen, int index) {
		// showContextMenu returns true only when a menu was shown; Robolectric shows it as an
		// alert dialog, whose first item is then clicked.
		assertTrue(row(screen, index).showContextMenu());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	@Test
	public void showsItsTracksAndPlaysATappedRow() {
		Audio611954 screen = open();
		String[] titles = screen.getResources().getStringArray(R.array.Audio611954_track_titles);
		// One adapter item per title in the resource array, in the same order as the loop below
		// checks.
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(screen, i), R.id.row_title));
		}

		// Tapping the second row must start playback of that track; the run lets the service take
		// the command before its title is read.
		row(screen, 1).performClick();
		services.run();
		AudioService service = services.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(titles[1], service.getTrackTitle());
		assertEquals(titles[1], text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio611954_track_files);
		try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio611954/" + files[1])) {
			// The metadata key is built from the asset's fd, start offset and length, so with the
			// transform it is "asset@" plus the offset, the same key the screen's retriever uses
			// for that asset. The descriptor may be closed afterwards; the key stays registered.
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_YEAR, "1987");
		}
		Audio611954 screen = open();

		trackInfo(screen, 1);
		// runUntil keeps running the services until the condition holds.
		services.runUntil(() -> screen.showingTrackInfo);

		// For an asset the test expects dialog 3 never to be present, only dialog 2 with the info.
		assertNull(shadowOf(screen).getDialogById(3));
		assertTrue(shadowOf(screen).getDialogById(2).isShowing());
		String title = screen.getResources().getStringArray(R.array.Audio611954_track_titles)[1];
		assertEquals(title, text(screen.trackInfoView, R.id.title_text));
		assertEquals("1987", text(screen.trackInfoView, R.id.year_text));
		// No artist tag was registered, so the artist line is expected to be hidden rather than
		// shown empty.
		assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void aLiveTrackWithoutAStatsPageIsRememberedAsBad() throws Exception {
		// Port 0 lets the system pick a free port; every path gets the same 200 reply with an HTML
		// body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<html>just a web site</html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
			Audio611954 screen = open();
			// The playlist field is private, so reflection swaps in a one-track list pointing at
			// the local server; refreshPlaylistAdapter then rebuilds the rows from it.
			Field playlist = Audio611954.class.getDeclaredField("playlist");
			playlist.setAccessible(true);
			playlist.set(screen, new Playlist.PlaylistBuilder("Audio611954/live", "live").addTracks(new String[] {stream},
					new String[] {"Radio"}, new String[] {""}, new String[] {"live"}).build());
			screen.refreshPlaylistAdapter();
			services.run();

			trackInfo(screen, 0);
			// Right after the menu pick, before the services run, dialog 3 is expected to be
			// showing while the info is fetched.
			assertTrue(shadowOf(screen).getDialogById(3).isShowing());
			services.runUntil(() -> screen.showingTrackInfo);

			// The HTML reply must make the screen record this URL as its last bad one, yet the
			// info dialog still opens with the title given in the playlist.
			assertEquals(stream, screen.lastBadHtml);
			// removeDialog(3): Robolectric's shadow forgets the dialog (Android also dismisses it).
			assertNull(shadowOf(screen).getDialogById(3));
			assertTrue(shadowOf(screen).getDialogById(2).isShowing());
			assertEquals("Radio", text(screen.trackInfoView, R.id.title_text));
		} finally {
			// Stopped in finally with no delay, so a failed assert does not leave the server
			// bound.
			server.stop(0);
		}
	}
}
