/*
 * Sends SetRingtoneService the intent a screen sends for an asset tone, runs onHandleIntent
 * directly on the test thread and idles the main looper to collect the local broadcast reply. It
 * then checks the device state: the default notification sound must point to a media row flagged
 * as a notification and not a ringtone. The file in that row must be a copy of the asset, placed
 * in a folder named after DIRECTORY_NOTIFICATIONS and with the asset's exact length.
 */
package com.bellarix.lagurara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Actions and extra names all start with this prefix, which is also how the receiver tells the
	 * service's two replies apart.
	 */
	private static final String P = "com.example.lagurara.SetRingtoneService.";

	@Test
	public void setsAnAssetAsTheDefaultNotificationSound() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The shadow MimeTypeMap starts with no mappings, so "wav" is given a type for the service
		// to resolve the asset's file type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
		final List<String> replies = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				replies.add(intent.getAction());
			}
		}, filter);

		// as Audio611948 sends it
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(P + "AUDIO_ITEM", new AudioItem("tone_c.wav", "Tone C", null, AudioItem.Source.ASSET))
				.putExtra(P + "AUDIO_FOLDER", "Audio611948")
				.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		// create() gives the service its context before onHandleIntent is called synchronously,
		// with no worker thread.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one reply, RINGTONE_SET, with no ERROR before or after it.
		assertEquals(List.of(P + "RINGTONE_SET"), replies);
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		assertNotNull(sound);
		// The three columns are read in order: notification flag (must be 1), ringtone flag (must
		// be 0), and file path.
		try (Cursor row = context.getContentResolver().query(sound, new String[] { MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.DATA }, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(0));
			assertEquals(0, row.getInt(1));
			File copy = new File(row.getString(2));
			assertEquals(Environment.DIRECTORY_NOTIFICATIONS, copy.getParentFile().getName());
			// The asset path is the AUDIO_FOLDER extra followed by the item's file name; equal
			// lengths show the whole asset was copied.
			try (AssetFileDescriptor asset = context.getAssets().openFd("Audio611948/tone_c.wav")) {
				assertEquals(asset.getLength(), copy.length());
			}
		}
	}
}
