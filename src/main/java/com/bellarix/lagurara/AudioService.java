/*
 * Plays the held Playlist one MediaPlayer at a time. onStartCommand turns the actions into moves
 * on the list, and startTrack prepares the current item asynchronously. onPrepared, onCompletion
 * and onError then carry playback on according to the repeat mode. Every state change goes through
 * setState, which mirrors the state into the playlist, switches foreground mode with the
 * notification and broadcasts it. Positions are saved in the cache map on pause, track change and
 * stop, so tracks resume where they left off. Managers hand lists over from their own threads
 * through static hooks that post to the main thread.
 */
package com.bellarix.lagurara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the current Playlist with a MediaPlayer. Screens bind to it (START) and
 * start it with PLAY (TRACK_INDEX), PAUSE, STOP, PREV and NEXT; it reports through local
 * broadcasts and stays in the foreground while a track plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix of every action, extra and broadcast name used here; senders and receivers must build
     * the same strings.
     */
    private static final String P = "com.example.lagurara.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREV = P + "audio.action.PREV";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL = "playback";

    /** The live instance, for the static hooks the playlist managers call from their workers. */
    private static volatile AudioService instance;
    /** The list a manager last handed to onPlaylistLoaded. */
    private static volatile Playlist handedOver;

    /**
     * Tracks that failed one after another; a failed track moves on to the next only while this
     * stays below the list size. Callers clear it when they hand a list over.
     */
    public int trackIndex;

    /**
     * Main-looper handler: adopt runs on the main thread, where onStartCommand and the players
     * created in startTrack deliver their callbacks too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcasts;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Saved position looked up in startTrack and applied in onPrepared; 0 starts from the
     * beginning.
     */
    private int resumeAt;
    /**
     * Used only while no playlist is held; otherwise the playlist's own repeatMode answers.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** A PLAY PendingIntent waits for its list (PLAYLIST_LOAD_INTENT) to play it. */
    private boolean autoPlay;
    private BroadcastReceiver loadReceiver;

    /** Called on a manager's worker before PLAYLIST_LOADED. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Stored before the post, so awaitPlaylist's receiver finds it when PLAYLIST_LOADED
        // arrives afterwards.
        handedOver = playlist;
        handOver(playlist);
    }

    /** Called on a manager's worker after EXPANDED with the expanded list. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist list) {
        final AudioService service = instance;
        // Without a live service or with a null list nothing is posted; handedOver is still kept.
        if ((service != null) && (list != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adopt(list);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
        // Set here and cleared in onDestroy, so the hooks only post to a created service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing and returns START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when no index is given, which play turns into the first track in play order.
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
            String owner = intent.getStringExtra(P + "extra.PLAYLIST_ID");
            // Example: held list owned by "A" and PLAY names "B", so the list is fetched first.
            // PLAY naming "A", or naming no owner, plays the held list at once.
            if ((owner != null) && ((playlist == null) || !owner.equals(playlist.owner))) {
                awaitPlaylist(owner, index, intent.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"),
                        (PendingIntent) intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT"));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Ignored while Preparing, Paused or Stopped.
            if (state == PlaybackState.Playing) {
                player.pause();
                // The position is saved before the state changes, while currentItem still names
                // the paused track.
                saveProgress(player.getCurrentPosition());
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if ((ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) && (playlist != null)) {
            if (ACTION_PREV.equals(action))
                playlist.previous();
            else
                playlist.advance(Playlist.AdvanceReason.MANUAL);
            // Always restarts through startTrack, which releases the current player first.
            startTrack();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (loadReceiver != null)
            broadcasts.unregisterReceiver(loadReceiver);
        // Only a prepared track has a position worth saving.
        if (hasTrack())
            saveProgress(player.getCurrentPosition());
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        // A missing current item counts as stopped whatever state says.
        return (state == PlaybackState.Stopped) || (currentItem == null);
    }

    /** Playing a remote address rather than a cached copy, an asset or a device file. */
    public boolean isStreaming() {
        // Set only when a http(s) uri is played directly; cached copies, assets and device files
        // leave it false.
        return (player != null) && streaming;
    }

    /** A track is prepared, so its duration and title are valid. */
    public boolean hasTrack() {
        return (player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused));
    }

    public int getPosition() {
        // -1 while Preparing or stopped, since position and duration mean nothing before prepare.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public String getTrackTitle() {
        if (currentItem == null)
            return "";
        // Falls back to the uri when the title is null or empty; "" with no current item.
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            player.seekTo(ms);
            // The broadcast carries the requested ms, not a position read back from the player.
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", ms));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    /**
     * Kept here as well so getRepeatMode still answers while no list is held.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    /**
     * The action constants are private; these getters let other classes build intents that
     * onStartCommand recognises.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only the current player counts; callbacks from a player that startTrack has since
        // replaced are dropped.
        if (mp != player)
            return;
        if (resumeAt > 0)
            mp.seekTo(resumeAt);
        mp.start();
        // A successful prepare ends a run of failures, so the count in trackFailed starts again
        // from zero.
        trackIndex = 0;
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // A finished track resumes from 0 next time.
        saveProgress(0);
        Playlist.RepeatMode mode = getRepeatMode();
        // Example: OFF on the last track stops. ONE_TRACK skips advance and replays the same item.
        // Every other case advances first.
        if ((mode == Playlist.RepeatMode.OFF) && playlist.isLast()) {
            stopPlayback();
            return;
        }
        if (mode != Playlist.RepeatMode.ONE_TRACK)
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        startTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            trackFailed();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // for it.
        return true;
    }

    /** index < 0 plays the first track in play order; the paused current track resumes. */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0))
            return;
        // Resumes only when paused on the same index with the same uri and title still there.
        // Example: paused on 2, PLAY 2 resumes in place, while PLAY 3 prepares a new track.
        if ((state == PlaybackState.Paused) && (index == playlist.currentIndex()) && currentItem.isSameItem(playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Any negative index becomes -1, so advance can then pick the first track in play order.
        playlist.setCurrentIndex(index < 0 ? -1 : index);
        if (index < 0)
            playlist.advance(Playlist.AdvanceReason.MANUAL);
        startTrack();
    }

    /** Prepares the playlist's current item: a cached copy, an asset, a device file or a URL. */
    private void startTrack() {
        // Saved before release and before currentItem changes, so the outgoing track keeps its
        // position.
        if (hasTrack())
            saveProgress(player.getCurrentPosition());
        releasePlayer();
        // A null current item, for example after the end of the list, stops playback instead.
        currentItem = playlist.getItem();
        if (currentItem == null) {
            stopPlayback();
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        resumeAt = (cache != null) ? cache.getItem(currentItem.uri).progress : 0;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running for playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Screens learn of the new track and its title before preparing finishes.
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getTrackTitle()));
        // Preparing already puts the service in the foreground.
        setState(PlaybackState.Preparing);
        try {
            // Source order: cached copy first, then an asset under playlist.folder, then the uri
            // as a path or URL. Example: asset "intro.mp3" in folder "songs" opens
            // "songs/intro.mp3".
            if ((cache != null) && cache.isCached(currentItem.uri)) {
                player.setDataSource(cache.getPath(currentItem.uri));
            } else if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player does not need the descriptor kept open once setDataSource has
                    // returned.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
                streaming = currentItem.isRemote();
            }
            player.prepareAsync();
        } catch (IOException e) {
            // IOException here covers a missing asset, file or cache path.
            trackFailed();
        }
    }

    /** Reports the failure, then moves on as at the end of a track unless every track failed. */
    private void trackFailed() {
        // Sent before release while currentItem still names the failed track, so the message shows
        // its title.
        broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getTrackTitle())));
        releasePlayer();
        Playlist.RepeatMode mode = getRepeatMode();
        // ++trackIndex counts this failure. Example: three tracks in ALL_TRACKS that all fail give
        // counts 1 and 2, each advancing; at 3, which is not < 3, playback stops. ONE_TRACK always
        // stops on failure.
        if ((++trackIndex < playlist.size()) && ((mode == Playlist.RepeatMode.ALL_TRACKS)
                || ((mode == Playlist.RepeatMode.OFF) && !playlist.isLast()))) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            startTrack();
        } else {
            stopPlayback();
        }
    }

    private void stopPlayback() {
        if (hasTrack())
            saveProgress(player.getCurrentPosition());
        releasePlayer();
        // Clears the title, and with it the now-playing text and isStopped.
        currentItem = null;
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", ""));
        setState(PlaybackState.Stopped);
        // Ends the started service; while clients stay bound the service itself stays.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling the field makes hasTrack and isStreaming false from here on.
            player = null;
        }
    }

    /** Keeps the position of a track the cache knows, so it resumes there next time. */
    private void saveProgress(int position) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Only uris the cache tracks keep a position; others are not saved.
        if ((cache != null) && (currentItem != null) && cache.isTracked(currentItem.uri))
            cache.setProgress(currentItem.uri, position);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        // Preparing and Playing run in the foreground. Paused leaves foreground but keeps the
        // notification; Stopped also removes it.
        if ((newState == PlaybackState.Preparing) || (newState == PlaybackState.Playing))
            startForeground(R.id.audio_playback_notification, buildNotification());
        else
            stopForeground(newState == PlaybackState.Stopped);
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private Notification buildNotification() {
        // Channels exist only from Android O on; creating an existing channel again changes
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.listening_to, getTrackTitle()))
                .setOngoing(true);
        // owner is used as an activity class name; tapping the notification opens it with
        // fromNotification set. Without an owner the notification opens nothing.
        if ((playlist != null) && (playlist.owner != null)) {
            Intent open = new Intent().setClassName(this, playlist.owner).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * PLAY from a PendingIntent names another screen's list: ask its manager to load it, take the
     * list handed to onPlaylistLoaded when the manager broadcasts PLAYLIST_LOADED, and play.
     */
    private void awaitPlaylist(final String owner, final int index, String managerPrefix, PendingIntent loadIntent) {
        // Only one load is awaited at a time; a newer PLAY replaces the earlier wait.
        if (loadReceiver != null)
            broadcasts.unregisterReceiver(loadReceiver);
        autoPlay = true;
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Whichever of the three broadcasts comes first ends the wait; NOT_LOADED and
                // ERROR end it without playing.
                broadcasts.unregisterReceiver(this);
                loadReceiver = null;
                Playlist loaded = handedOver;
                // setAutoPlay(false) in the meantime drops the play.
                if (autoPlay && intent.getAction().endsWith(".PLAYLIST_LOADED") && (loaded != null)) {
                    autoPlay = false;
                    // Stamping the owner lets a later PLAY for the same owner play this list
                    // directly.
                    loaded.owner = owner;
                    playlist = loaded;
                    trackIndex = 0;
                    play(index);
                }
            }
        };
        // Names are built from the manager's prefix. An intent that carries CATEGORY_DEFAULT
        // matches only because the category is listed here.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcasts.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /**
     * A list handed over by a manager replaces the held list with the same id, unless the track
     * playing is not in it.
     */
    private void adopt(Playlist list) {
        // The same object, or a list that is not sameAs the held one, is ignored.
        if ((list == playlist) || !list.sameAs(playlist))
            return;
        int index = (currentItem != null) ? list.indexOfUri(currentItem.uri) : -1;
        // If the playing item is missing from the new list, the old list stays. With no current
        // item the new list is taken with index -1.
        if ((currentItem != null) && (index == -1))
            return;
        // Current index and state move onto the new list so the adapter marks the right row.
        list.setCurrentIndex(index);
        list.playbackState = state;
        playlist = list;
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so filters that list that category match it.
        broadcasts.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
