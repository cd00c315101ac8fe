/*
 * Runs playlist jobs on an IntentService worker thread: it loads a stored playlist from a file
 * with an optional age check, expands the current playlist from string-array resources, and saves
 * the current playlist to a file. Each job records its progress as a PlaylistStatus, both in a
 * volatile field and in a private SharedPreferences file, so other components can poll it through
 * the static isLoading, isSaving and isExpanding helpers. Each job reports its outcome as a local
 * broadcast. The static currentPlaylist carries a loaded or expanded playlist from one job to the
 * next, so expand and save need an earlier successful load, expand or setCurrentPlaylist. Cancel
 * requests are caught in onStartCommand before they are queued.
 */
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

// Warning: PlaylistManager will save and load up to one playlist at a time! //

/** Service that loads, expands, and saves playlists. */
public class Audio611959_PlaylistManager extends IntentService {

    // Attributes //
    // Actions
    static final String actionPrefix = "com.example.lagurara.Audio611959.PlaylistManager.";
    /**
     * onHandleIntent picks the job by exact equals on these strings, so intents must carry them
     * unchanged.
     */
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for every failure and cancel path, with the status name in EXTRA_STATUS so receivers
     * can tell the cause apart.
     */
    private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

    // Extras (these use a prefix without the "Audio611959." part)
    private static final String extraPrefix = "com.example.lagurara.PlaylistManager.";
    private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
    /**
     * Milliseconds; a load intent lacking this extra falls back to the one-day default in
     * onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
    /**
     * Read only by the expand job, and ignored when the filename extra is empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";

    // Extras: for broadcasts
    private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
    /**
     * Carries Playlist.id in the loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";

    // SharedPreferences keys //
    private static final String SP_STATUS = "STATUS";

    // Other
    private volatile boolean cancelled;
    /**
     * Mirrors the value updateStatus last wrote to SharedPreferences; onDestroy reads it on the
     * main thread while jobs write it on the worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate; every broadcast goes through it, so jobs rely on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    // Instances of embedded classes //
    private volatile Playlist.PlaylistStore playlistLoader;
    /**
     * Both fields are replaced by each job on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, which is how a cancel reaches the running loader or builder.
     */
    private volatile Playlist.PlaylistBuilder PlaylistExpander;

    // Remember the current playlist
    private static Playlist currentPlaylist;


    // Constructor //
    public Audio611959_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Audio611959_PlaylistManager");
    }


    /**
     * Builds an explicit intent for startService; because the max age is set here, the one-day
     * default applies only to load intents without that extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio611959_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no expiry
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }


    /** Task to load a playlist from a file. */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Create new playlist loader and pass the file to it
        playlistLoader = new Playlist.PlaylistStore();

        // Stays null for stale, missing, failed and cancelled reads; onHandleIntent turns null
        // into a not-loaded broadcast unless a cancel was seen.
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // Taken before reading the header, so the age runs from the stored time to the
                // start of this load.
                long now = System.currentTimeMillis();
                playlistLoader.readHeader(this, filename);
                // When the store flags cancel or failure without throwing, no status is set here,
                // so the status stays LOADING and null is returned.
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    // Example: stored at 1,000 and now 5,000 gives an age of 4,000; with maxAge
                    // 3,000 the playlist is stale. A negative age means the stored time lies in
                    // the future.
                    long age = now - playlistLoader.timeStored;
                    // If a max age has been set, make sure that the playlist is not stale
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Too old, or the clock was changed; ignore the loaded playlist
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist body is read only after the header passes the age check.
                        playlist = playlistLoader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, separate from other I/O errors, so
                // not-loaded receivers can tell the two apart.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /** Reads the state of this service from the "SharedPreferences". */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Returned when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Obtain access to our preferences file
        SharedPreferences sp = cw.getSharedPreferences(actionPrefix.substring(0,actionPrefix.length()-1), Context.MODE_PRIVATE);
        // The file is named actionPrefix minus its trailing dot, the same name updateStatus writes
        // to. A stored string that is not a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        if ((sp != null) && sp.contains(SP_STATUS))
            result = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }


    /** Indicate a new playlist as the "current playlist".
     * @param playlist The new playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so it is shared by all callers and service instances; a later load or expand
        // overwrites it.
        currentPlaylist = playlist;
    }


    /** Task to save a playlist to a file. */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING, without
        // passing through SAVING.
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename))
            error = true;

        if (!error) {
            // On the save-after-expand path the status is EXPANDED until here; onDestroy relies on
            // SAVING to leave a write running.
            updateStatus(PlaylistStatus.SAVING);
            // Storing the new store in playlistLoader lets onStartCommand and onDestroy reach it.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    // SAVED is written before the broadcast, so a receiver that calls readStatus
                    // already sees it.
                    updateStatus(PlaylistStatus.SAVED);

                    // Broadcast the necessary data
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    // Any write failure ends in the shared error branch below, as ERROR_SAVING
                    // with an error broadcast.
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here; broadcastError then leaves out that extra.
            broadcastError(filename, null);
        }
    }


    /** Updates the state of this service, and writes the state to "SharedPreferences". */
    private void updateStatus(PlaylistStatus newstatus) {
        // The field is set first, then the preference; commit writes synchronously, so readStatus
        // from another component sees the new value once this returns.
        this.status = newstatus;
        // Obtain access to our preferences file
        SharedPreferences sp = this.getSharedPreferences(actionPrefix.substring(0,actionPrefix.length()-1), Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(SP_STATUS, newstatus.name());
                spe.commit();
            }
        }
    }


    /** Broadcasts an error together with the current status. */
    private void broadcastError(String filename, String playlistID) {
        // Broadcast the necessary data
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the latest status, so callers set the specific error or cancel status before
        // calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }


    public static String getActionPrefix() {
        return actionPrefix;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Reads the preference rather than the field, so any component with a ContextWrapper can ask
     * without binding.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }


    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        // The base onCreate starts the worker thread that runs onHandleIntent.
        super.onCreate();
        // Obtain broadcast manager for support library
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // If the service is asked to stop while reading or writing (but not saving), then stop the loader
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // A load in progress gets the STOPPED reason on destroy; while the status is SAVING
            // the write is left alone.
            playlistLoader.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
        }
        if (PlaylistExpander != null && (PlaylistExpander.isRunning() || PlaylistExpander.isPending())) {
            // A pending or running builder is cancelled whatever the status.
            PlaylistExpander.cancel();
        }

        super.onDestroy();
    }


    /** This method is invoked on the worker thread with a request to process. */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so an empty name replaces LOADING with
                // ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 = 86,400,000 ms, one day; it fits in int before widening to long.
                long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Load the playlist
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns, so a cancel that arrives mid-load is
                    // reported as CANCELLED_LOADING even when a playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (PlaylistExpander != null && PlaylistExpander.isCancelled())) {
                        // If cancel notification received for any job, bail
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Broadcast the necessary data
                            Intent pl_intent = new Intent();
                            pl_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            pl_intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Remember the new loaded playlist
                            currentPlaylist = loadedPlaylist;
                            pl_intent.putExtra(EXTRA_FILENAME, filename);
                            // The id lets receivers match later expanded or error broadcasts to
                            // this playlist.
                            pl_intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(pl_intent);
                        }
                    }
                    else {
                        // Broadcast the filename
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the store
                        // reported failure without throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Set up front, so the error branch below overwrites it with ERROR_EXPANDING.
                updateStatus(PlaylistStatus.EXPANDING);

                // Copied into a local so a setCurrentPlaylist call from another thread cannot swap
                // the playlist mid-job.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistID = playlist.id;
                    Playlist expandedPlaylist = null;
                    // The four IDs name string arrays passed to addTracks in the order files,
                    // titles, descriptions, track types.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Used only to save after expanding; an empty string turns saving off, and a
                    // null one reaches savePlaylist, which reports ERROR_SAVING.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Save the expanded playlist afterwards, if requested
                    boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag set by onStartCommand is checked before any resources are read, and
                    // the job returns at once.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Create new playlist expander and pass it the relevant data
                            PlaylistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (PlaylistExpander != null) {
                                String[] files_array = resources.getStringArray(filesResID);
                                String[] titles_array = resources.getStringArray(titlesResID);
                                String[] descriptions_array = resources.getStringArray(descriptionsResID);
                                String[] trackTypes_array = resources.getStringArray(trackTypesResID);
                                // Copy the playlist's settings into the expander, then build the
                                // expanded playlist from the track arrays.
                                PlaylistExpander.title = playlist.title;
                                // Title, subtitle, description and category are copied one by one,
                                // while id and name pass through the constructor.
                                PlaylistExpander.subtitle = playlist.subtitle;
                                PlaylistExpander.description = playlist.description;
                                PlaylistExpander.category = playlist.category;
                                // The expanded playlist keeps the original id, so broadcasts for
                                // the old and new playlists use the same id.
                                expandedPlaylist = PlaylistExpander.addTracks(files_array, titles_array, descriptions_array, trackTypes_array).build();
                            }
                        }
                    }

                    // A cancel seen on the builder outranks a playlist it has already built.
                    if (PlaylistExpander != null && PlaylistExpander.isCancelled()) {
                        // bail if cancel notification has been received
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist != null) {
                        // Written before AudioService and the broadcast, so pollers see EXPANDED
                        // as soon as receivers are told.
                        updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist. currentPlaylist is
                        // switched to it only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Broadcast the necessary data
                            Intent pl_intent = new Intent();
                            pl_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            pl_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the newly "loaded" playlist
                            currentPlaylist = expandedPlaylist;
                            pl_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(pl_intent);
                        }

                        // Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                        // before PLAYLIST_SAVED or the error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        // Reached when getResources returns null or the builder yields no
                        // playlist.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static currentPlaylist holds; a null one ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }


    // Use onStartCommand instead of onHandleIntent to receive also this cancel request (not queued)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Halt work and exit quietly
                cancelled = true;
                // Runs on the main thread while onHandleIntent may be mid-job; the volatile fields
                // make the change visible to the worker.
                if (playlistLoader != null) {
                    playlistLoader.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
                }
                if (PlaylistExpander != null) {
                    PlaylistExpander.cancel();
                }
                // Stopping the service makes the IntentService quit its worker looper, so jobs
                // still queued are dropped.
                stopSelf();
            }
        }

        // The base call still queues this cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
