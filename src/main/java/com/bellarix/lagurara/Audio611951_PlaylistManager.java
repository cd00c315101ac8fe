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
 * Playlist management operations handled by an {@link IntentService}.
 */
public class Audio611951_PlaylistManager extends IntentService {
  // Action prefixes
  private static final String ACTION_PREFIX =
      "com.example.lagurara.Audio611951.PlaylistManager.";

  // Broadcast action prefix
  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

  // Actions that can be sent to this service
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Broadcast actions constructed from the broadcast prefix
  private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  // Prefix of intent extras
  private static final String EXTRA_PREFIX = "com.example.lagurara.PlaylistManager.extra.";

  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  // Max age of saved playlist
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  // Playlist ID
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  // Playlist status
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  // Resource IDs of arrays for playlist expansion
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  // Whether to save a playlist after expanding
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  // Max age of saved playlist in milliseconds
  private static final long MAX_PLAYLIST_AGE = 1000*60*60*24; // 1 day

  /**
   * Last status passed to setStatus(). broadcastError() reads it, so set the status before
   * broadcasting. It is also stored in shared preferences for getStatus().
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Broadcast manager
  private LocalBroadcastManager broadcastManager;

  // Loader object
  private volatile Playlist.PlaylistStore playlistLoader;

  // Expander object
  private volatile Playlist.PlaylistBuilder playlistExpander;

  /**
   * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile.
   */
  private volatile boolean cancelled;

  // Playlist currently loaded, expanded or saved
  private static Playlist currentPlaylist;

  public Audio611951_PlaylistManager() {
    super("Audio611951_PlaylistManager");
  }

  /**
   * Create an intent to load a specific playlist
   * @param context the app context
   * @param filename the playlist filename
   * @return the load intent
   */
  static Intent createLoadIntent(Context context, String filename){
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio611951_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 disables the freshness check in loadPlaylist. Without this extra, onHandleIntent would
    // apply the one-day default.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Load a single playlist
   * @param filename the file to load
   * @param maxAgeMillisecs the max age of playlist in milliseconds. If older than this amount,
   *                        do not load; 0 disables the check.
   * @return the loaded playlist
   */
  private Playlist loadPlaylist(String filename,
      long maxAgeMillisecs){
    Playlist newPlaylist = null;

    playlistLoader = new Playlist.PlaylistStore();
    if (playlistLoader != null) {
      try {
        // Record the current time before loading the playlist
        long now = System.currentTimeMillis();
        playlistLoader.readHeader(this, filename);

        if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled()){
          // See if the saved playlist is fresh enough
          long age = now - playlistLoader.timeStored;
          // A max age of 0 or less skips this check. A negative age (timestamp in the future)
          // counts as stale. Example: with a max of 86,400,000 ms, a playlist saved 25 hours ago
          // has an age of 90,000,000 ms, so it is STALE.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){
            // The playlist is stale
            setStatus(PlaylistStatus.STALE);
          } else {
            // Read the playlist from the store
            newPlaylist = playlistLoader.readPlaylist(Audio611951_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service receives the playlist before the LOADED broadcast goes out.
            AudioService.onPlaylistLoaded(newPlaylist);
          }
        }

      } catch (FileNotFoundException e) {
        // The more specific FileNotFoundException is caught first, so a missing file reports
        // NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex){
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    // Null when the playlist is stale, not found or failed to load, or when the store reported an
    // error or cancellation.
    return newPlaylist;

  }

  /**
   * Return the current status of playlist loading, saving or expanding
   * @param context the app context
   * @return the current {@link PlaylistStatus}
   */
  static PlaylistStatus getStatus(ContextWrapper context){
    // UNKNOWN is returned when no status has been stored yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null && prefs.contains(STATUS)){
      String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
      status = PlaylistStatus.valueOf(statusString);
    }

    return status;
  }

  // Shared preferences
  public static final String PREFS_NAME = "com.example.lagurara.Audio611951.PlaylistManager";
  public static final String STATUS = "STATUS";

  /**
   * Get the playlist manager action prefix
   * @return prefix for playlist manager actions
   */
  public static String getActionPrefix(){
    return ACTION_PREFIX;
  }

  /**
   * Set the current playlist
   * @param newPlaylist the playlist
   */
  static void setCurrentPlaylist(Playlist newPlaylist){
    currentPlaylist = newPlaylist;
  }

  /**
   * Save the specified playlist
   * @param playlist the playlist to save
   * @param filename the relative path/name of playlist
   */
  private void savePlaylist(Playlist playlist, String filename){
    if (playlist == null || filename == null || "".equals(filename)){
      setStatus(PlaylistStatus.ERROR_SAVING);
      // The status is set first because broadcastError copies the current status into the
      // broadcast.
      broadcastError(filename, null);
      return;
    }

    // Transition to SAVING state
    setStatus(PlaylistStatus.SAVING);
    // The store is created from the playlist to save
    playlistLoader = new Playlist.PlaylistStore(playlist);

    try {
      // SAVED is set and broadcast only if write() returns without throwing.
      playlistLoader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);

      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcast);
    } catch (IOException ex){
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Set the status of playlist loading, expanding or saving
   * @param status the status to set
   */
  private void setStatus(PlaylistStatus status){
    this.status = status;

    // Store the status so it can be checked with getStatus()
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS, status.name());
        // commit() writes synchronously, so getStatus() sees the new value as soon as this
        // returns.
        editor.commit();
      }
    }

  }

  /**
   * Send a broadcast to alert clients to an error
   * @param filename (optional) the playlist file loading or saving
   * @param playlistId the playlist ID
   */
  private void broadcastError(String filename, String playlistId){
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the field, so callers must call setStatus() before this.
    broadcast.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcast);
  }

  // Get the current playlist
  static Playlist getCurrentPlaylist(){
    return currentPlaylist;
  }

  // Status checking methods
  static boolean isExpanding(ContextWrapper context){
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  /**
   * EXPANDING counts as loading here and as saving in isSaving().
   */
  static boolean isLoading(ContextWrapper context){
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  static boolean isSaving(ContextWrapper context){
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate(){
    super.onCreate();

    // Setup broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy(){
    // Leave the store alone while it is saving
    if (status != PlaylistStatus.SAVING) {
      // This only flags a load or save in progress. The store is not closed here.
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        // Handle abnormal shutdown
        playlistLoader.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
      }
    }

    // Cancels a builder that is still pending or running when the service is destroyed.
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onHandleIntent(Intent intent){
    // There is no action to act on without an intent.
    if (intent == null) return;
    Playlist newPlaylist;
    String filename, action = intent.getAction();

    if (ACTION_LOAD.equals(action)){
      setStatus(PlaylistStatus.LOADING);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      // Default max age is 1 day
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);

      // Can we actually do anything without a filename?
      if (filename == null || "".equals(filename)){
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      newPlaylist = loadPlaylist(filename, maxAgeMillis);

      // See if we were cancelled
      if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
          (playlistExpander != null && playlistExpander.isCancelled())){
        // A cancelled store or builder is reported the same way as a cancel request. This
        // replaces whatever status loadPlaylist set.
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (newPlaylist != null) {
        if (newPlaylist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);

          // Make the playlist available
          currentPlaylist = newPlaylist;
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

          broadcastManager.sendBroadcast(broadcast);
        }

      } else {
        // Notify that the playlist could not be loaded
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so clients can tell
        // why loading failed.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
      }
    } else if (ACTION_EXPAND.equals(action)){
      setStatus(PlaylistStatus.EXPANDING);
      newPlaylist = null;

      // Expand the current playlist
      Playlist playlist = currentPlaylist;
      if (playlist != null) {

        // Kept for the error broadcasts sent after expansion.
        String id = playlist.id;

        // All four IDs must be supplied. 0 is not a valid resource ID, and getStringArray(0)
        // throws Resources.NotFoundException.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(EXTRA_FILENAME);

        // An empty filename disables saving. A null filename passes this test, and savePlaylist
        // then reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled){
          // Cancelled before expanding
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          // Extract the various playlist arrays
          Resources res = getResources();
          if (res != null) {
            // Expand (load) the playlist
            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (playlistExpander != null) {
              // Read the resource arrays
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);

              // The builder starts with only the id and name, so title, subtitle, description and
              // category are copied from the current playlist.
              Playlist.PlaylistBuilder expander = playlistExpander;
              expander.title = playlist.title;
              expander.subtitle = playlist.subtitle;
              expander.description = playlist.description;
              expander.category = playlist.category;
              newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // See if we were cancelled while expanding
        if (playlistExpander != null && playlistExpander.isCancelled()){
          // Covers a cancel request from onStartCommand that arrived during addTracks() or
          // build().
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
          return;
        }

        if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // Pass the playlist to the audio service
          AudioService.onPlaylistExpanded(newPlaylist);

          // Make the playlist available
          if (newPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast so receivers read the expanded playlist.
            currentPlaylist = newPlaylist;

            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }

          // Saving happens after the EXPANDED broadcast. The status then moves to SAVING, then to
          // SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            // Save the expanded playlist
            savePlaylist(newPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }

      } else {
        // There is no current playlist to expand.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }

    } else if (ACTION_SAVE.equals(action)){
      setStatus(PlaylistStatus.SAVING);

      // With no current playlist, savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

    } else if (ACTION_CANCEL.equals(action)){
      // Cancelling is handled in onStartCommand()
    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a cancel reaches a load or
    // expansion already running on the worker thread.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
      // Set the flag that will cancel operation
      cancelled = true;
      // Cancel any load or save in progress
      if (playlistLoader != null) {
        playlistLoader.cancelReason = Playlist.PlaylistStore.CancelReason.STOPPED;
      }
      if (playlistExpander != null){
        playlistExpander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still passed on. onHandleIntent takes no action for it.
    return super.onStartCommand(intent, flags, startId);
  }

}
