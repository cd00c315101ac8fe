/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * track, asset folder and sound type from the extras. setSound then pulls the bytes through open
 * and copy, registers the copy in the media store and makes that entry the default sound of the
 * type. From Q on, the media store entry is created first and the copy is written through it;
 * before Q, the file is written into the public folder first and listed afterwards. A missing
 * item, a false result, an IOException or a SecurityException all answer ERROR.
 */
package com.bellarix.lagurara;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it to the public
 * Ringtones/Notifications/Alarms folder, lists it in the media store and sets it in the settings.
 * Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

	private static final String TAG = "SetRingtoneService";

	/**
	 * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE are extras read from the incoming intent;
	 * RINGTONE_SET and ERROR are the actions of the answer broadcast.
	 */
	static final String AUDIO_ITEM = "com.example.lagurara.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.example.lagurara.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.example.lagurara.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.example.lagurara.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.example.lagurara.SetRingtoneService.ERROR";

	/**
	 * Applies to the connect and to each read of a remote track, 15 seconds each; a timeout
	 * surfaces as an IOException and so ends as ERROR.
	 */
	private static final int TIMEOUT_MS = 15000;

	public SetRingtoneService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starts false, so a missing item and a caught exception both end as ERROR.
		boolean set = false;
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		if (item != null) {
			try {
				// Without a RINGTONE_TYPE extra the sound is set as the ringtone; a null or empty
				// folder opens the asset by its bare name.
				set = setSound(item, intent.getStringExtra(AUDIO_FOLDER),
						intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
			} catch (IOException | SecurityException e) {
				Log.w(TAG, "cannot set " + item.uri, e);
			}
		}
		// A local broadcast, so only receivers registered in this process hear the result.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String dirName = directoryFor(type);
		// The file and display name is the uri's last path segment, e.g. tone_c.wav for an asset
		// of that name; a uri without one falls back to sound.
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null) {
			name = "sound";
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		// The MIME type comes from the name's extension: tone_c.wav gives wav, and whatever
		// MimeTypeMap maps wav to is stored; with no mapping the column is left out.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		// Only the flag matching the type is true; a type that is none of the three leaves all
		// three false yet still lands in the ringtones folder through directoryFor.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The media store places the file in the folder; the copy is written through the new entry.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
			// insert returns null when the store refuses the row; nothing has been copied at that
			// point.
			uri = resolver.insert(table, values);
			if (uri == null) {
				return false;
			}
			try {
				// open runs before openOutputStream, so an unreadable track fails before any
				// output is opened; copy closes both streams either way.
				copy(open(item, folder), resolver.openOutputStream(uri));
			} catch (IOException e) {
				// Removes the entry inserted above so a failed copy leaves no empty sound listed,
				// then rethrows so onHandleIntent answers ERROR.
				resolver.delete(uri, null, null);
				throw e;
			}
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(dirName);
			// The folder must exist or be created; if creation fails the request ends as ERROR
			// without copying.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return false;
			}
			File file = new File(dir, name);
			// A file of the same name already in the folder is overwritten.
			copy(open(item, folder), new FileOutputStream(file));
			String path = file.getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			// The length is read after copy has closed the stream, so it counts every byte
			// written.
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			// A copy set earlier under the same path is replaced, not listed twice.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
			uri = resolver.insert(table, values);
			if (uri == null) {
				return false;
			}
		}
		// In both branches uri is the new media store entry, so the default points at the copy,
		// not at the source track.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/**
	 * TYPE_RINGTONE and any unknown type both fall to the ringtones folder.
	 */
	private static String directoryFor(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Tries three sources in order. An asset is prefixed by the folder when one is given, so
	 * folder Audio611951 and tone_g.wav open Audio611951/tone_g.wav. A remote uri is read over a
	 * URLConnection. Anything else is opened as a local file path.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		}
		if (item.isRemote()) {
			URLConnection connection = new URL(item.uri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			return connection.getInputStream();
		}
		return new FileInputStream(item.uri);
	}

	/**
	 * Copies in 8 KB chunks until read returns -1 and closes both streams on every path, so
	 * callers hand over ownership of both.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
