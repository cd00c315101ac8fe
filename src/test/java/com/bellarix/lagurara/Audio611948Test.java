/*
 * Drives the Audio611948 activity under Robolectric, with every media source reported as 65
 * seconds long. It compares the screen's views, toasts, dialogs and started intents with the state
 * of AudioService. Each user action is followed by services.run() or services.runUntil() before
 * anything is checked. The helpers find rows, texts and visibility on the current screen and pick
 * context menu entries by title. The tests cover playback controls, shuffle and repeat across a
 * new screen, sharing, track info for an asset and a live stream, a stale cache flag and setting a
 * notification sound.
 */
package com.bellarix.lagurara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The Audio611948 playlist screen as Android builds it, bound to the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio611948Test {

	/**
	 * Created once per test and used by every screen that test opens, so a second screen works
	 * with the same AudioService as the first.
	 */
	private Services services;
	/**
	 * Replaced when a test opens a new screen; the helpers always read the one held here.
	 */
	private Audio611948 screen;

	@Before
	public void setUp() {
		// Every data source reports 65000 ms, which the player bar is expected to show as 1:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(65000, 0));
		services = new Services();
		screen = open();
	}

	private Audio611948 open() {
		// setup() takes the activity through create, start, resume and visible, so its rows are
		// laid out by the time row() looks them up.
		Audio611948 activity = Robolectric.buildActivity(Audio611948.class).setup().get();
		services.run();
		return activity;
	}

	private View row(int index) {
		// findViewHolderForAdapterPosition finds only rows that are laid out; for any other index
		// this line throws a NullPointerException.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Opens the row's context menu and picks the entry titled by the string. */
	private void pick(int index, int title) {
		// Builds the menu the framework would show for a long press on the row and hands the
		// matching item straight to onContextItemSelected, without any menu UI.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Entries are matched by their visible text in the current locale; the first match
			// wins.
			if (item.getTitle().toString().equals(screen.getString(title))) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no entry " + screen.getString(title));
	}

	@Test
	public void aTappedRowPlaysThroughTheServiceAndTheBarFollows() {
		// The row count must equal the length of the titles resource, and row 1 must show the
		// second title.
		String[] titles = screen.getResources().getStringArray(R.array.Audio611948_track_titles);
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		AudioService service = services.get(AudioService.class);

		row(1).performClick();
		services.run();
		// A tap on row 1 must start that track and bring the bar to its title, the 1:05 duration
		// and a pause button in place of play.
		assertEquals(titles[1], service.getTrackTitle());
		assertTrue(service.isPlaying());
		assertEquals(titles[1], text(R.id.track_title));
		assertEquals("1:05", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));

		// Pausing swaps the buttons back: play shown, pause hidden.
		screen.findViewById(R.id.pause).performClick();
		services.run();
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));

		// From row 1, next is expected to play titles[0] and prev to come back to titles[1], this
		// time checked on the bar.
		screen.findViewById(R.id.next).performClick();
		services.run();
		assertEquals(titles[0], service.getTrackTitle());
		screen.findViewById(R.id.prev).performClick();
		services.run();
		assertEquals(titles[1], text(R.id.track_title));
	}

	private ColorFilter filter(int id) {
		return ((ImageView) screen.findViewById(id)).getColorFilter();
	}

	@Test
	public void theIndicatorsCycleTheModesWithToastsAndANewScreenKeepsThem() {
		// Before the click the shuffle indicator's filter differs from the play button's, which
		// marks shuffle as off.
		assertNotEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// One click on repeat goes from off to repeating the current song.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, services.get(AudioService.class).getRepeatMode());

		// A second screen is opened against the same services. It must show the repeat-one icon
		// and a shuffle filter equal to the play button's, so both modes come from the service
		// rather than from the first screen.
		screen = open();
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
		// From there shuffle toggles off, and repeat moves on to all songs and then to off, each
		// with its own toast.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		repeat.performClick();
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		repeat.performClick();
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheNowPlayingTextOrTheRowsTrack() {
		// Row 0 plays Tone C, so the options menu share sends the now-playing text with that
		// title.
		row(0).performClick();
		services.run();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Tone C"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// The context menu share on row 1 sends Tone E while Tone C is playing, so it uses the
		// row's own track.
		pick(1, R.string.audio_context_menu_share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Tone E"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private String dialogText(int id) {
		// Reads a text view from whichever dialog was shown last, which is the track info dialog
		// in the tests below.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/** Opens Track info of row 1 (Tone E) with the tags the retriever reports for its asset. */
	private void openTrackInfoWithTags() throws Exception {
		// Assets lie in the app's package file: their offset there names them.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The descriptor opened here is not the app's own, so the registered tags match only
		// because both descriptors become the same asset@offset name.
		try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio611948/tone_e.wav")) {
			DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// Only these three tags are registered; the retriever reports nothing else for this
			// source.
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		}
		pick(1, R.string.audio_context_menu_track_info);
		// The lookup runs in the background, so the test waits for showingTrackInfo instead of
		// checking at once.
		services.runUntil(() -> screen.showingTrackInfo);
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		openTrackInfoWithTags();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The title is not among the registered tags, so it comes from the row's track; the other
		// three come from the retriever.
		assertEquals("Tone E", dialogText(R.id.title_text));
		assertEquals("Ann", dialogText(R.id.artist_text));
		assertEquals("Tones", dialogText(R.id.album_text));
		assertEquals("2020", dialogText(R.id.year_text));
	}

	@Test
	public void rotationKeepsTheTrackInfoDialog() throws Exception {
		// A controller of its own is needed so that recreate() can rebuild this screen, as a
		// rotation does.
		ActivityController<Audio611948> controller = Robolectric.buildActivity(Audio611948.class).setup();
		screen = controller.get();
		services.run();
		openTrackInfoWithTags();
		// recreate() destroys the screen and builds a new one from its saved state; the new screen
		// must still flag and show the dialog with the same texts.
		screen = controller.recreate().get();
		services.run();
		assertTrue(screen.showingTrackInfo);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Tone E", dialogText(R.id.title_text));
		assertEquals("Ann", dialogText(R.id.artist_text));
	}

	@Test
	public void aCachedFlagWhoseFileIsGoneIsClearedWhenTheCacheConnects() throws Exception {
		// The cache map is fetched by its file name and changed before a new screen connects to
		// the cache.
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// gone.wav is never created, so the flag points at a file that does not exist.
		cache.setPath("tone_c.wav", new File(screen.getFilesDir(), "gone.wav").getPath());
		cache.setFlag("tone_c.wav", true);
		open();
		// Passes once the newly opened screen's cache connection has cleared the flag for
		// tone_c.wav.
		services.runUntil(() -> !cache.isCached("tone_c.wav"));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsShoutcastStats() throws Exception {
		// Port 0 lets the system pick a free port; the stream uri below is built from the port it
		// chose.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Read through the assertions below, the figures are current listeners 12, status 1,
			// peak 40, max 100, unique 9, bitrate 128 and then the title.
			byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// Only /7.html is served on this host, so the stats must be fetched from the stream's
			// own host and port.
			String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
			Audio611948_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio611948/live", "live")
					.addTracks(new String[] {uri}, new String[] {"Radio"}, new String[] {""}, new String[] {"live"}).build());
			// The loaded broadcast with the default category makes the screen take up the
			// one-track live playlist set just above, whose only row is then picked.
			LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
					"com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
			services.run();
			pick(0, R.string.audio_context_menu_track_info);
			services.runUntil(() -> screen.showingTrackInfo);
		} finally {
			// The server stops even if waiting fails; by then the dialog texts are already filled.
			server.stop(0);
		}
		String line = System.getProperty("line.separator");
		// The title line holds the track title, a blank line and the stream name from the page.
		assertEquals("Radio" + line + line + "Band - Song", dialogText(R.id.title_text));
		// Status 1 shows as online, and the current listeners string takes 12 together with the
		// unique 9.
		assertEquals(screen.getString(R.string.metadata_status_online) + line
				+ screen.getString(R.string.metadata_current_listeners, 12, 9) + line
				+ screen.getString(R.string.metadata_peak_listeners, 40) + line
				+ screen.getString(R.string.metadata_max_listeners, 100) + line
				+ screen.getString(R.string.metadata_bitrate, 128), dialogText(R.id.shoutcast_text));
	}

	@Test
	public void setAsNotificationSoundMakesTheTracksCopyTheDefault() throws Exception {
		// Maps wav to a MIME type so the service finds one for tone_c.wav.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
		// The permission and mounted storage let the request go ahead; the next test shows that
		// unmounted storage stops it.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pick(0, R.string.audio_context_menu_notification_sound);
		// Waits until the service has set the default notification sound, then reads the DATA path
		// of that media store entry.
		services.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
		try (Cursor row = screen.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			assertTrue(row.moveToFirst());
			File copy = new File(row.getString(0));
			// The copy must be a real file whose name starts with the asset's name, tone_c.
			assertTrue(copy.getName().startsWith("tone_c") && copy.isFile());
		}
	}

	@Test
	public void setAsNotificationSoundWithoutStorageSaysSo() {
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// The toast is checked straight after pick, without services.run(), so the screen refuses
		// before any service work starts.
		pick(0, R.string.audio_context_menu_notification_sound);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}
}
