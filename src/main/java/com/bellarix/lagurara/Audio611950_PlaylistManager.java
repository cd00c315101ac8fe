/*
 * IntentService that loads, expands and saves one playlist on its worker thread and reports each
 * outcome through local broadcasts. LOAD reads a stored playlist, checks its age and keeps the
 * result in the static lastPlaylist. EXPAND rebuilds lastPlaylist with tracks from four
 * string-array resources and may then save it. SAVE writes lastPlaylist to a file. Each step
 * records a status both in a field and in shared preferences, so the static query helpers work
 * even when no instance is running. EXPAND and SAVE act on lastPlaylist, so they need an earlier
 * LOAD or setLastPlaylist.
 */
package com.bellarix.lagurara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio611950_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;

	/**
	 * The worker thread reassigns these, while onStartCommand and onDestroy read them on the main
	 * thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker thread after loading,
	 * and before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so that the loaded playlist outlives each service instance and is shared by LOAD,
	 * EXPAND, SAVE and the static accessors.
	 */
	private static Playlist lastPlaylist;

	public static String getActionPrefix() { return "com.example.lagurara.Audio611950.PlaylistManager."; }

	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.example.lagurara.Audio611950.PlaylistManager.action.LOAD", null, context,
				Audio611950_PlaylistManager.class);
		loadIntent.putExtra("com.example.lagurara.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
		// maxAgeMillisecs > 0. An intent without this extra defaults to one day instead.
		loadIntent.putExtra("com.example.lagurara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than the instance field, so any context can call this.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio611950_PlaylistManager() {
		super("Audio611950_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the store being written, so it is left alone. Otherwise a
		// running or pending load is marked STOPPED rather than cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isPending())) {

			loader.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.example.lagurara.Audio611950.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.example.lagurara.PlaylistManager.extra.FILENAME");
				//playlists older than this are treated as stale
				final long maxAgeMillisecs = intent.getLongExtra("com.example.lagurara.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && (!"".equals(filename))) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					//if this has been cancelled, then ignore the results
					if ((cancelled)
							|| ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						// Any loaded playlist is discarded here. CANCELLED_LOADING overwrites the
						// FRESH status that loadPlaylist may already have set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						//now broadcast the loaded playlist

						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.example.lagurara.Audio611950.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so that receivers calling getLastPlaylist
							// see the new playlist.
							lastPlaylist = loadedPlaylist;
							loadedIntent.putExtra("com.example.lagurara.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.example.lagurara.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else { //the playlist could not be loaded; report the status
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.example.lagurara.Audio611950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left behind. For example, STALE for
						// an old file, NOT_FOUND, ERROR_LOADING, or still LOADING if the header
						// read reported failure without an exception.
						notLoadedIntent.putExtra("com.example.lagurara.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.example.lagurara.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					//not much to do if the filename was null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			else if ("com.example.lagurara.Audio611950.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so that a concurrent setLastPlaylist cannot change
				// the playlist partway through expanding.
				final Playlist currentPlaylist = lastPlaylist;

				if (currentPlaylist != null) {
					Playlist expandedPlaylist = null;
					final String playlistId = currentPlaylist.id;

					// The caller must supply all four resource IDs. A missing extra leaves 0, and
					// getStringArray throws Resources.NotFoundException for that ID.
					final int filesResId = intent.getIntExtra("com.example.lagurara.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.lagurara.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.example.lagurara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.example.lagurara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.example.lagurara.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. With the flag set,
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra("com.example.lagurara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					//if this has already been cancelled, then jump right to "cancelled"
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before tracks are added, so that a CANCEL
							// arriving on the main thread can reach the builder while it works.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The builder is created with id and name only, so the remaining
								// metadata is copied from the loaded playlist.
								Playlist.PlaylistBuilder builder = expander;
								builder.title = currentPlaylist.title;
								builder.subtitle = currentPlaylist.subtitle;
								builder.description = currentPlaylist.description;
								builder.category = currentPlaylist.category;
								expandedPlaylist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancelled builder takes precedence even if build returned a playlist.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the expanded playlist before any broadcast
						// goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.example.lagurara.Audio611950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.example.lagurara.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						//save only after broadcasting that the playlist has been expanded
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ("com.example.lagurara.Audio611950.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null lastPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(lastPlaylist, intent.getStringExtra("com.example.lagurara.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. Because IntentService handles one
	 * intent at a time, this is the only place a CANCEL can take effect during a running job. The
	 * CANCEL intent is still passed to super, and onHandleIntent later ignores it because no
	 * branch matches it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//handle cancel here
		if ((intent != null)
				&& ("com.example.lagurara.Audio611950.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stopping the service triggers onDestroy, which cancels the builder and marks the
			// loader again.
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = contextWrapper.getSharedPreferences("com.example.lagurara.Audio611950.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((statusPrefs != null) && (statusPrefs.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException for a string that is not a constant name.
			// setStatus only ever stores name() values.
			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		//save the status in-memory as well as on disk
		this.status = status;

		SharedPreferences statusPrefs = getSharedPreferences("com.example.lagurara.Audio611950.PlaylistManager",
				Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor statusPrefsEdit = statusPrefs.edit();
			if (statusPrefsEdit != null) {
				statusPrefsEdit.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so the status is persisted
				// before the next step or broadcast.
				statusPrefsEdit.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.readHeader(Audio611950_PlaylistManager.this, filename);
				if ((loader.isCancelled()) || (loader.hasFailed())) {
					return null;
				} else {
					// For example, a file stored 25 hours ago gives 90,000,000 ms, which exceeds
					// the one-day default of 86,400,000 ms, so the file is STALE and its playlist
					// is never read. A negative age, from a timestamp in the future, also counts
					// as stale.
					long playlistAge = now - loader.timeStored;

					if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = loader.readPlaylist(Audio611950_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						//put this into the service
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null when the load was cancelled or failed, when the file was stale, or when an
		// exception was caught. The caller uses the status to tell these cases apart.
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader with a store that wraps the playlist. This is why onDestroy
			// skips the loader while the status is SAVING.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.write(Audio611950_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.lagurara.Audio611950.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.lagurara.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);

					return;
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					return;
				}
			}
		}
		//returns here only in the case of an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.lagurara.Audio611950.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field at call time, so every caller sets the final status before
		// calling this.
		errorIntent.putExtra("com.example.lagurara.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.example.lagurara.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.example.lagurara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
