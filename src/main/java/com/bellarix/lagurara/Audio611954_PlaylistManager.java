package com.bellarix.lagurara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * requests (load, expand, save, cancel) on a separate handler thread.
 */
public class Audio611954_PlaylistManager extends IntentService {

    // Intent-related constants
    public static String getActionPrefix() {
	// Every action and broadcast name is built from this prefix, so senders and receivers must use
	// these same full strings.
	return "com.example.lagurara.Audio611954.PlaylistManager.";
    }

    // Intent-related constants for playlist management
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Intent-related constants for broadcasting
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Intent-related constants for extras of various intents
    private static final String EXTRA_FILENAME = "com.example.lagurara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagurara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.example.lagurara.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.lagurara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagurara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagurara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.example.lagurara.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagurara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.example.lagurara.PlaylistManager.extra.STATUS";

    // Preference-related constants for storing status of this service.
    private static final String SHARED_PREFERENCE_NAME = "com.example.lagurara.Audio611954.PlaylistManager";
    private static final String SHARED_PREFERENCE_STATUS = "STATUS";

    // Helper objects
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelRequested;

    // State variables
    private static Playlist lastPlaylist; // Global variable
    /**
     * Kept in step with the SharedPreferences copy by setStatus; the broadcasts report this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Broadcast-related objects (sending)
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name given to super names the IntentService worker thread. Intents are handled there one
     * at a time.
     */
    public Audio611954_PlaylistManager() {
	super("Audio611954_PlaylistManager");

    }

    /*
     * Helpers to create Intent objects for the intended action.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
	// Load with playlist expiry disabled
	Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio611954_PlaylistManager.class);
	loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
	// A max age of 0 turns off the expiry check in loadPlaylist. Without this extra, the one-day
	// default in onHandleIntent applies.
	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	return loadIntent;
    }

    /**
     * Returns null if the store is cancelled or failed, without changing status. Otherwise it sets
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long playlistMaxAgeMilliSecs) {
	Playlist playlist = null;

	// Create appropriate playlist store
	playlistStore = new Playlist.PlaylistStore();

	// Try loading from the playlist store
	if (playlistStore != null) {
	    try {
		// Taken before readHeader(), so the time spent reading the file does not count toward the
		// playlist's age.
		long now = System.currentTimeMillis();
		playlistStore.readHeader(this, playlistFilename);
		if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
		    // Cancelled or failed
		    return playlist;
		}

		final long NO_MAX_AGE = 0L;
		long playlistAgeMilliSecs = now - playlistStore.timeStored;
		// Age is only checked when the max age is positive. A timestamp in the future (negative
		// age) also counts as stale. Example: max 86,400,000 ms with a playlist saved 90,000,000
		// ms ago gives STALE.
		if ((NO_MAX_AGE < playlistMaxAgeMilliSecs)
			&& ((playlistAgeMilliSecs < 0) || (playlistAgeMilliSecs > playlistMaxAgeMilliSecs))) {
		    playlist = null;
		    // Playlist too old
		    setStatus(PlaylistStatus.STALE);
		} else {
		    // AudioService is told about the playlist before the caller broadcasts
		    // PLAYLIST_LOADED.
		    playlist = playlistStore.readPlaylist(this);
		    // OK, got it
		    setStatus(PlaylistStatus.FRESH);
		    // Inform the audio service about the new playlist
		    AudioService.onPlaylistLoaded(playlist);
		}
	    } catch (FileNotFoundException fnfe) {
		// Playlist doesn't exist
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException ioe) {
		ioe.printStackTrace();
		// Error loading playlist
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}

	return playlist;
    }

    /**
     * Reads the persisted status, so it still holds after the service has stopped. Returns UNKNOWN
     * when no value was stored. valueOf throws IllegalArgumentException if the stored name matches
     * no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contx) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences sharedPrefs = contx.getSharedPreferences(SHARED_PREFERENCE_NAME, ContextWrapper.MODE_PRIVATE);
	if (sharedPrefs != null) {
	    if (sharedPrefs.contains(SHARED_PREFERENCE_STATUS)) {
		status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFERENCE_STATUS,
			PlaylistStatus.UNKNOWN.name()));
	    }
	}
	return status;
    }

    static Playlist getCurrentPlaylist() {
	return lastPlaylist;
    }

    static void setCurrentPlaylist(Playlist lastPlaylist) {
	Audio611954_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * EXPANDING counts as busy for both the loading and the saving checks.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contx) {
	PlaylistStatus status = getStatus(contx);
	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contx) {
	PlaylistStatus status = getStatus(contx);
	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contx) {
	return (getStatus(contx) == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
	// Called when the service is actually created (only once).
	super.onCreate();

	localBroadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
	// Called when service is no longer needed and being destroyed.
	// All started work must stop.

	// Interrupt
	if ((status != PlaylistStatus.SAVING) && (playlistStore != null)
		&& ((playlistStore.isPending()) || (playlistStore.isRunning()))) {
	    // A store that is saving is left running while status is SAVING, so the save on the worker
	    // thread can finish.
	    playlistStore.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
	}

	if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
	    expander.cancel();
	}

	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	// Called every time another component sends an Intent to use.
	if (intent != null) {
	    final String action = intent.getAction();

	    // ACTION_LOAD handler
	    if (ACTION_LOAD.equals(action)) {
		// Default maximum playlist age: one day
		long maxAge = 24 * 60 * 60 * 1000;
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The one-day default is 86,400,000 ms and applies only when the extra is absent.
		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		Playlist loadedPlaylist = null;

		if ((filename != null) && (!"".equals(filename))) {
		    // Try and load from persistent store
		    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

		    // Cancellation is checked only after the blocking load returns, so a cancelled load
		    // reports CANCELLED_LOADING rather than a result.
		    if ((cancelRequested)
			    || ((playlistStore != null) && (playlistStore.isCancelled()))
			    || ((expander != null) && (expander.isCancelled()))) {
			// Oops, some helper (like playlist store) has been
			// cancelled
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		    }

		    if (playlist != null) {
			// We're good
			loadedPlaylist = playlist;
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(filename, null);
		    return;
		}

		if (loadedPlaylist != null) {
		    // And broadcast
		    Intent newIntent = new Intent();
		    newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Set before the broadcast, so receivers that call getCurrentPlaylist see the new
		    // playlist.
		    lastPlaylist = loadedPlaylist;
		    newIntent.putExtra(EXTRA_FILENAME, filename);
		    newIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		    localBroadcastManager.sendBroadcast(newIntent);
		} else {
		    // And broadcast
		    Intent newIntent = new Intent();
		    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Carries the reason set during the load, e.g. STALE or NOT_FOUND.
		    newIntent.putExtra(EXTRA_STATUS, status.name());
		    newIntent.putExtra(EXTRA_FILENAME, filename);
		    localBroadcastManager.sendBroadcast(newIntent);
		}

		return;

		// ACTION_EXPAND handler
	    } else if (ACTION_EXPAND.equals(action)) {
		// Builds a new playlist from resource arrays, based on the
		// current playlist.
		setStatus(PlaylistStatus.EXPANDING);
		// Local copy, because lastPlaylist is static and may be replaced through
		// setCurrentPlaylist while the expansion runs.
		Playlist currentPlaylist = lastPlaylist;

		if (currentPlaylist == null) {
		    // Nothing to expand
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		    return;
		}

		String lastPlaylistId = currentPlaylist.id;

		// Template array parameters
		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		// Parameters for new (expanded) playlist
		String newFilename = intent.getStringExtra(EXTRA_FILENAME);
		// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING.
		boolean saveNewPlaylist = ((!"".equals(newFilename))
			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

		Playlist playlist = null;

		if (cancelRequested) {
		    // Oops, we've been cancelled
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, currentPlaylist.id);
		    return;
		} else {
		    Resources resources = getResources();
		    if (resources != null) {
			expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

			if (expander != null) {
			    // A missing extra yields id 0, and getStringArray throws
			    // Resources.NotFoundException for it.
			    String files[] = resources.getStringArray(filesResId);
			    String titles[] = resources.getStringArray(titlesResId);
			    String descriptions[] = resources.getStringArray(descriptionsResId);
			    String types[] = resources.getStringArray(typesResId);

			    // Clone playlist settings to maintain playlist
			    // consistency
			    expander.title = currentPlaylist.title;
			    expander.subtitle = currentPlaylist.subtitle;
			    expander.category = currentPlaylist.category;
			    expander.description = currentPlaylist.description;

			    playlist = expander.addTracks(files, titles, descriptions, types).build();
			}
		    }
		}

		// Cancellation during build() is only seen here, after build() returns. In that case any
		// built playlist is dropped.
		if ((expander != null) && (expander.isCancelled())) {
		    // Oops, we have been cancelled
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, lastPlaylistId);
		    return;
		}

		if (playlist != null) {
		    // And broadcast
		    setStatus(PlaylistStatus.EXPANDED);

		    // Inform the audio service about the expanded playlist
		    AudioService.onPlaylistExpanded(playlist);

		    if (playlist != null) {
			Intent newIntent = new Intent();
			newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before the save, so a later ACTION_SAVE writes the expanded playlist.
			lastPlaylist = playlist;
			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(newIntent);
		    }

		    // Save contents if requested
		    if (saveNewPlaylist) {
			savePlaylist(playlist, newFilename);
		    }
		} else {
		    // Error expanding playlist
		    setStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, lastPlaylistId);
		}

		return;

		// ACTION_SAVE handler
	    } else if (ACTION_SAVE.equals(action)) {
		// Save the current playlist to file.
		setStatus(PlaylistStatus.SAVING);

		// Read once, so the null check and the save both use the same playlist.
		final Playlist playlist = lastPlaylist;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(playlist, filename);

		return;

		// ACTION_CANCEL handler
	    } else if (ACTION_CANCEL.equals(action)) {
		// Cancellation already happened in onStartCommand. This queued copy only has to drain from
		// the queue.
		return;
	    }
	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	// Called for every start request; ACTION_CANCEL is handled here
	// right away instead of being queued.
	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
	    // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
	    // worker. These flags let the running step stop.
	    cancelRequested = true;

	    if (playlistStore != null) {
		playlistStore.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
	    }

	    if (expander != null) {
		expander.cancel();
	    }

	    // The cancel intent still goes to super below, so it is queued after any pending work.
	    stopSelf();
	}

	return super.onStartCommand(intent, flags, startId);

    }

    private void broadcastError(String filename, String playlistId) {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null) {
	    intent.putExtra(EXTRA_FILENAME, filename);
	}
	if (playlistId != null) {
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	}
	localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null or empty playlist or filename reports ERROR_SAVING with no store created. Otherwise the
     * result is SAVED plus PLAYLIST_SAVED, or ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	if ((playlist == null) || (filename == null) || ("".equals(filename))) {
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	    return;
	}

	// Needed when called from the expand path, where status is EXPANDED at this point.
	setStatus(PlaylistStatus.SAVING);
	playlistStore = new Playlist.PlaylistStore(playlist);

	try {
	    playlistStore.write(this, filename);

	    // Yup, saved
	    setStatus(PlaylistStatus.SAVED);
	    Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    localBroadcastManager.sendBroadcast(intent);
	    return;
	} catch (IOException ioe) {
	    ioe.printStackTrace();
	    // Error saving playlists
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}
    }

    /**
     * commit() writes synchronously, so getStatus in other components sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
	// Global status
	status = newStatus;

	// Persistent status
	SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCE_NAME,
		ContextWrapper.MODE_PRIVATE);
	if (sharedPrefs != null) {
	    SharedPreferences.Editor editor = sharedPrefs.edit();
	    if (editor != null) {
		editor.putString(SHARED_PREFERENCE_STATUS, newStatus.name());
		editor.commit();
	    }
	}

    }
}
