/*
 * Runs the Audio611951 activity under Robolectric with one-second media. It checks the list, the
 * player bar, the repeat cycle, track info, restoring a track info still in progress and setting
 * an alarm sound. The context menu is reached as a user does, with a long press and a click in the
 * dialog's list. setUp opens the screen, runs the services and reads the titles the assertions
 * compare against.
 */
package com.bellarix.lagurara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Audio611951Test {

	private Services services;
	private Audio611951 screen;
	/**
	 * Track titles from the app's resources, in row order.
	 */
	private String[] titles;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		services = new Services();
		screen = Robolectric.buildActivity(Audio611951.class).setup().get();
		services.run();
		titles = screen.getResources().getStringArray(R.array.Audio611951_track_titles);
	}

	private View row(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// findViewByPosition returns null for a position that is not laid out.
		return list.getLayoutManager().findViewByPosition(position);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and picks the entry of its context menu, as the user does. */
	private void choose(int position, int entry) {
		// The long press must be handled and must leave the menu as the latest dialog, an
		// AlertDialog with a list.
		assertTrue(row(position).performLongClick());
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			// Entries are matched by their text in the current locale, and the first match is
			// clicked.
			if (screen.getString(entry).equals(entries.getItemAtPosition(i).toString())) {
				shadowOf(entries).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no entry " + screen.getString(entry));
	}

	@Test
	public void listsTheTracksAndATapPlaysOneWithThePlayerBarFollowing() {
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		assertEquals(titles[1], text(row(1), R.id.row_title));

		// Tapping row 1 must play its track, put its title on the bar and show pause.
		row(1).performClick();
		services.run();
		AudioService player = services.get(AudioService.class);
		assertTrue(player.isPlaying());
		assertEquals(titles[1], player.getTrackTitle());
		assertEquals(titles[1], text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// Pausing shows play and hides pause entirely, GONE rather than just invisible.
		screen.findViewById(R.id.pause).performClick();
		services.run();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void repeatIndicatorCyclesOffOneTrackAllTracksWithToasts() {
		View repeat = screen.findViewById(R.id.indicator_repeat);
		AudioService player = services.get(AudioService.class);
		// Parallel arrays: the i-th click must give toast i and mode i, so from OFF the cycle runs
		// ONE_TRACK, ALL_TRACKS and back to OFF.
		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
		for (int i = 0; i < modes.length; i++) {
			repeat.performClick();
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], player.getRepeatMode());
		}
	}

	@Test
	public void trackInfoShowsTheArtistOfAnAsset() throws Exception {
		// one name for the asset's data source, whichever descriptor reads it
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Row 1's asset is tone_e.wav, and only its artist is registered.
		try (AssetFileDescriptor tone = screen.getAssets().openFd("Audio611951/tone_e.wav")) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(),
					tone.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuning Forks");
		}
		choose(1, R.string.audio_context_menu_track_info);
		services.runUntil(() -> screen.showingTrackInfo);
		// The track info dialog must be the latest one shown; its texts are read through its
		// window's decor view.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(titles[1], text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("The Tuning Forks", text(info.getWindow().getDecorView(), R.id.artist_text));
	}

	@Test
	public void aTrackInfoProgressRestoredWhileTheListLoadsShowsTheItemsOwnInfo() throws Exception {
		// The services are not run after choosing, so the state is saved without waiting for the
		// lookup.
		choose(1, R.string.audio_context_menu_track_info);
		Bundle saved = new Bundle();
		screen.onSaveInstanceState(saved);
		// The new screen starts while the manager loads the list, so it has none yet.
		screen.getSharedPreferences(Audio611951_PlaylistManager.PREFS_NAME, 0).edit()
				.putString(Audio611951_PlaylistManager.STATUS, "LOADING").commit();
		// setup(saved) hands the bundle to the new activity's create and restore steps, as Android
		// does for a screen that is rebuilt.
		Audio611951 restored = Robolectric.buildActivity(Audio611951.class).setup(saved).get();
		// Android prepares the restored progress dialog again.
		restored.onPrepareDialog(3, restored.onCreateDialog(3));
		// The restored screen must finish the lookup for the saved item on its own and title it
		// titles[1], though it has no list yet.
		services.runUntil(() -> restored.showingTrackInfo);
		assertEquals(titles[1], restored.trackInfoTitle);
	}

	@Test
	public void setAsAlarmMakesACopyTheDefaultAlarm() throws Exception {
		// The permission and mounted storage let the request reach the service.
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Row 2's track is expected to be tone_g.wav, which is compared byte for byte below.
		choose(2, R.string.audio_context_menu_alarm_sound);
		services.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
		try (Cursor copy = screen.getContentResolver().query(alarm, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			assertTrue(copy.moveToFirst());
			File file = new File(copy.getString(0));
			// The copy must sit in the public Alarms folder that SetRingtoneService chooses for
			// TYPE_ALARM.
			assertEquals(Environment.DIRECTORY_ALARMS, file.getParentFile().getName());
			try (InputStream tone = screen.getAssets().open("Audio611951/tone_g.wav")) {
				// The copy must equal the asset byte for byte, so nothing was lost or changed
				// while copying.
				assertArrayEquals(tone.readAllBytes(), Files.readAllBytes(file.toPath()));
			}
		}
	}
}
