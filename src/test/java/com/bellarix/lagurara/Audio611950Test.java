/*
 * Launches the Audio611950 activity under Robolectric and checks its track list, playback from a
 * tapped row, the track info dialog reached through a real long-press menu, and the repeat
 * indicator across a new screen. Every media source lasts one second, and asset descriptors are
 * named by their offset; setUp sets both and tearDown undoes the naming. Each action is followed
 * by services.run() or services.runUntil() before results are read.
 */
package com.bellarix.lagurara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio611950 screen as the launcher starts it, with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio611950Test {

	/**
	 * Created once per test and used by every screen that test opens, so a repeat mode set on one
	 * screen can be checked on the next.
	 */
	private Services services;

	@Before
	public void setUp() {
		// Every source is a one-second track; an asset's fd is known by its offset in the package.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		services = new Services();
	}

	@After
	public void tearDown() {
		// Clears the descriptor naming set in setUp so it does not carry over into later tests.
		DataSource.reset();
	}

	private Audio611950 open() {
		// Each call builds a new activity against the same services and returns it.
		Audio611950 screen = Robolectric.buildActivity(Audio611950.class).setup().get();
		services.run();
		return screen;
	}

	private static View row(Audio611950 screen, int index) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Only laid-out rows have a view holder, so the index must be on screen.
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void showsItsTracksAndPlaysATappedRow() {
		Audio611950 screen = open();
		String[] titles = screen.getResources().getStringArray(R.array.Audio611950_track_titles);
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// Every row must show the title at the same index in the titles resource.
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(screen, i), R.id.row_title));
		}

		row(screen, 1).performClick();
		services.run();
		AudioService service = services.get(AudioService.class);
		assertTrue(service.isPlaying());
		assertEquals(titles[1], service.getTrackTitle());
		// The bar's title is looked up through the decor view, which covers the whole window.
		assertEquals(titles[1], text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// The artist is registered before the screen opens, under the same asset@offset name the
		// app's own descriptor of files[0] will get.
		String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio611950_track_files);
		try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio611950/" + files[0])) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ada Tone");
		}
		Audio611950 screen = open();

		// Long press, then the menu's first entry, Track info, as the framework offers it.
		assertTrue(row(screen, 0).showContextMenu());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Waits for the background lookup to finish.
		services.runUntil(() -> screen.showingTrackInfo);

		// Expects no dialog under id 3 and dialog 2 showing the track info.
		assertNull(shadowOf(screen).getDialogById(3));
		assertTrue(shadowOf(screen).getDialogById(2).isShowing());
		String title = screen.getResources().getStringArray(R.array.Audio611950_track_titles)[0];
		assertEquals(title, text(screen.trackInfoView, R.id.title_text));
		assertEquals("Ada Tone", text(screen.trackInfoView, R.id.artist_text));
		// Only the artist was registered, so there is no year and its line is hidden.
		assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.year_text).getVisibility());
	}

	@Test
	public void theRepeatIndicatorCyclesAndIsKeptForANewScreen() {
		Audio611950 screen = open();
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		// The first click moves repeat from off to one track, with its toast and icon.
		repeat.performClick();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, services.get(AudioService.class).getRepeatMode());
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		// A new screen over the same services shows the repeat-one icon before any click.
		ImageView again = open().findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(again.getDrawable()).getCreatedFromResId());
		again.performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, services.get(AudioService.class).getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(again.getDrawable()).getCreatedFromResId());
		// Keeps the filter of the active state to compare with the one shown once repeat is off.
		ColorFilter on = again.getColorFilter();
		again.performClick();
		assertEquals(Playlist.RepeatMode.OFF, services.get(AudioService.class).getRepeatMode());
		// Turning repeat off must change the colour filter; the toast text is read through the
		// view's own context.
		assertNotEquals(on, again.getColorFilter());
		assertEquals(again.getContext().getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}
}
