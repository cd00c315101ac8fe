/*
 * Exercises the Audio611959 activity with Robolectric's stubbed media player: the track list and
 * play/pause buttons, the shuffle indicator, sharing, and the Track info flow, including a
 * track-info request saved into instance state and restored while the playlist is still loading.
 * setUp builds the screen and runs the Services helper once, so every test starts from a resumed
 * screen with its services in place. Track info is chosen by calling onContextItemSelected with
 * the menu item directly, and tests wait with runUntil on the screen's showingTrackInfo flag
 * before reading trackInfoTitle, trackInfoAlbum or the dialog views.
 */
package com.bellarix.lagurara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio611959Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private Services services;
	private Audio611959 screen;

	@Before
	public void setUp() {
		// Every source, the assets' fds included, is a one-second track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		services = new Services();
		// Built once per test after the services helper exists, so the screen's bindings go to
		// this test's services.
		screen = Robolectric.buildActivity(Audio611959.class).setup().get();
		services.run();
	}

	private View row(int index) {
		// getChildAt indexes laid-out children rather than adapter positions; this matches here
		// because the list test expects every title to have a child view.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void pickTrackInfoOfTheFirstRow() {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The row's own context menu is built into a ContextMenuBuilder, so no dialog is involved.
		row(0).createContextMenu(menu);
		MenuItem trackInfo = null;
		// Every item whose group id is 6 overwrites the previous one, so the last match wins; with
		// no match, null is passed on.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				trackInfo = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(trackInfo);
	}

	@Test
	public void listShowsTracksAndRowTapPlaysIt() {
		String[] titles = app.getResources().getStringArray(R.array.Audio611959_track_titles);
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(i), R.id.row_title));
		}

		row(1).performClick();
		services.run();
		assertEquals(titles[1], text(screen.getWindow().getDecorView(), R.id.track_title));
		// While playing only the pause button shows; clicking it must swap the two back.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		screen.findViewById(R.id.pause).performClick();
		services.run();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void shuffleIndicatorToggles() {
		AudioService service = services.get(AudioService.class);
		// Each click flips the service's playlist between SHUFFLE and SEQUENTIAL and shows the
		// matching toast, so two clicks return to sequential.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheAssetsAlbum() throws Exception {
		// An asset's fd is the resource apk's, so its offset tells the assets apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The key is built from the fd, offset and length, so under the transform it is "asset@"
		// plus this asset's offset, which is the key the screen's retriever looks up for the first
		// row.
		try (AssetFileDescriptor asset = app.getAssets().openFd("Audio611959/tone_a.wav")) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
					asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		}
		pickTrackInfoOfTheFirstRow();
		services.runUntil(() -> screen.showingTrackInfo);
		// Both the screen's field and the dialog's album view must carry the registered tag.
		assertEquals("Tones", screen.trackInfoAlbum);
		assertEquals("Tones", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.album_text));
	}

	@Test
	public void aTrackInfoProgressRestoredWhileTheListLoadsShowsTheItemsOwnInfo() throws Exception {
		pickTrackInfoOfTheFirstRow();
		Bundle saved = new Bundle();
		// The state is saved right after the pick, while the track-info work is still pending.
		screen.onSaveInstanceState(saved);
		// The new screen starts while the manager loads the list, so it has none yet.
		app.getSharedPreferences("com.example.lagurara.Audio611959.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
		// setup(saved) hands the bundle to the new activity, which must resume the pending
		// request.
		Audio611959 restored = Robolectric.buildActivity(Audio611959.class).setup(saved).get();
		// Android prepares the restored progress dialog again.
		restored.onPrepareDialog(3, restored.onCreateDialog(3));
		services.runUntil(() -> restored.showingTrackInfo);
		// Even with the list still loading, the restored request yields the picked first item's
		// title, "Tone A".
		assertEquals("Tone A", restored.trackInfoTitle);
	}

	@Test
	public void shareSendsNowPlayingText() {
		row(0).performClick();
		services.run();
		// The share item must start an ACTION_SEND whose text is the listening_to string filled
		// with the title now playing.
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(app.getString(R.string.listening_to, "Tone A"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
