/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Each request moves through PlaylistStatus values that are held in
 * a field and also persisted to shared preferences, so the static helpers can report progress to
 * other components. A loaded or expanded playlist goes into the static currentPlaylist, which
 * EXPAND and SAVE take as their input, so those need a prior LOAD or setCurrentPlaylist. A CANCEL
 * arrives through onStartCommand on the main thread and flags or cancels the active loader or
 * expander; onHandleIntent checks these after the work returns.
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

public class Audio611948_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.bellarix.lagurara.Audio611948.PlaylistManager";
	/**
	 * Static, so it outlives each service instance and is shared with callers of the static
	 * accessors in the same process.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, it stays true for the rest of this service instance, so every later job in its
	 * queue is treated as cancelled.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix()
	{
		// Returns the prefix with a trailing dot appended.
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not an enum name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus current = readStatus(wrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus current = readStatus(wrapper);
		return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.bellarix.lagurara.Audio611948.PlaylistManager.action.LOAD", null, context, Audio611948_PlaylistManager.class);
		intent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a stored file of any
		// age is accepted.
		intent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio611948_PlaylistManager()
	{
		super("Audio611948_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader field holds the store that is writing, so it is not marked
		// stopped in that state. A pending or running expander is always cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
			this.loader.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
		if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
			this.expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService queues intents from onStartCommand, so handling CANCEL here takes effect
		// at once while an earlier job runs on the worker. The intent is still passed to super and
		// later reaches onHandleIntent, where it does nothing.
		if ((intent != null) && ("com.bellarix.lagurara.Audio611948.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelRequested = true;
			if (this.loader != null)
				this.loader.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
			if (this.expander != null)
				this.expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.bellarix.lagurara.Audio611948.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.bellarix.lagurara.PlaylistManager.extra.FILENAME");
				// Without the extra, the default is one day.
				long maxAgeMillis = intent.getLongExtra("com.bellarix.lagurara.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty name ends in ERROR_LOADING. A null name is left out of the error
				// broadcast.
				if ((fileName == null) || ("".equals(fileName)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation wins over the result: even a successfully read playlist is
					// reported as CANCELLED_LOADING.
					if ((this.cancelRequested) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored as current before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.FILENAME", fileName);
							loadedIntent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							this.broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or
						// LOADING when the header read failed without an exception.
						notLoadedIntent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.FILENAME", fileName);
						this.broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if ("com.bellarix.lagurara.Audio611948.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					String playlistId = sourcePlaylist.id;
					// Each id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra("com.bellarix.lagurara.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.bellarix.lagurara.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.bellarix.lagurara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.bellarix.lagurara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.bellarix.lagurara.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding;
					// A null name passes this test, but savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.bellarix.lagurara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
						saveAfterExpanding = true;
					else
						saveAfterExpanding = false;
					Playlist expandedPlaylist = null;
					// Cancellation is checked once before building and again afterwards, because
					// the expander can be cancelled mid-build.
					if (this.cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
							if (this.expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = this.expander;
								builder.title = sourcePlaylist.title;
								builder.subtitle = sourcePlaylist.subtitle;
								builder.description = sourcePlaylist.description;
								builder.category = sourcePlaylist.category;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the expanded playlist before any receiver
							// hears the broadcast.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null)
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(expandedIntent);
							}
							// Saving replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, fileName);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.bellarix.lagurara.Audio611948.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.bellarix.lagurara.PlaylistManager.extra.FILENAME");
				// With no current playlist this reports ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else
			{
				"com.bellarix.lagurara.Audio611948.PlaylistManager.action.CANCEL".equals(action);
			}
		}
	}

	/**
	 * Reads only the header first, so a stale file's body is never read. With a one-day max age, a
	 * file stored 25 hours ago yields STALE. A timestamp in the future gives a negative age and is
	 * also stale. Returns null for stale, missing, failed, cancelled or unreadable files.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		this.loader = new Playlist.PlaylistStore();
		Playlist result = null;
		if (this.loader != null)
		{
			try
			{
				// The time is taken before the header read, so a slow read does not add to the
				// age.
				long now = System.currentTimeMillis();
				this.loader.readHeader(this, fileName);
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
				{
					long age = now - this.loader.timeStored;
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else
					{
						Playlist playlist = this.loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
						result = playlist;
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets a CANCEL or onDestroy during the write see this store.
			this.loader = new Playlist.PlaylistStore(playlist);
			try
			{
				this.loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.FILENAME", fileName);
				this.broadcastManager.sendBroadcast(savedIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached both for rejected arguments and after a failed write, since a successful write
		// returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously on this worker thread, so the status is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.bellarix.lagurara.Audio611948.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; the file name and playlist id are added only when
		// non-null.
		errorIntent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
			errorIntent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			errorIntent.putExtra("com.bellarix.lagurara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(errorIntent);
	}
}
