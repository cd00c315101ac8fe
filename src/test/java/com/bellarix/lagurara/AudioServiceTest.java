/*
 * Checks AudioService's playback with Robolectric's stubbed MediaPlayer: play, pause, next,
 * previous and stop, the repeat modes at the end of a track, errors while preparing, playing a
 * cached copy from disk, and playing for a screen whose list must first be loaded by its manager.
 * setUp binds the service only through onCreate and onBind, so commands go to onStartCommand
 * directly from send(), which then idles the main looper so the player's posted callbacks run. The
 * service's state, error and now-playing broadcasts are recorded in heard in arrival order, and
 * every created player is kept in players so its data source can be checked.
 */
package com.bellarix.lagurara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.example.lagurara.";

    /**
     * State broadcasts add their STATE extra, errors add "ERROR", and now-playing text is added in
     * single quotes, so an empty text shows as "''".
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Every player the service creates, oldest first; the last one is the current player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source (paths, URLs and the fd of an asset) is a one-second track unless registered.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                heard.add(action.endsWith("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
                        : action.endsWith("ERROR") ? "ERROR" : "'" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT") + "'");
            }
        }, filter);
        // Bound as the screens bind it.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        // buildService runs only create(), and the binder's serviceRef yields the instance;
        // onStartCommand is never run by the framework here.
        service = (AudioService) ((ServiceBinder<?>) Robolectric.buildService(AudioService.class, bind).create().get()
                .onBind(bind)).serviceRef.get();
    }

    @After
    public void tearDown() {
        // The cached-copy test registers a static map under this name; clearing it keeps the map
        // from reaching later tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** An asset of the screens' folder, then /music/1.mp3 and /music/2.mp3 titled T1, T2. */
    private Playlist threeTracks(String id) throws Exception {
        // The first name the asset folder lists; it becomes T0 with type "asset", followed by two
        // file tracks.
        String asset = app.getAssets().list("Audio611948")[0];
        return new Playlist.PlaylistBuilder(id, "test").addTracks(new String[] {asset, "/music/1.mp3", "/music/2.mp3"},
                new String[] {"T0", "T1", "T2"}, new String[] {"", "", ""}, new String[] {"asset", "file", "file"}).build();
    }

    private void send(String action, int index) {
        // TRACK_INDEX is always sent; tests pass -1 for commands that do not pick a track.
        service.onStartCommand(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endOfTrack() {
        // 1001 ms is one past the 1000 ms duration every source gets, so the completion callback
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
    }

    private DataSource lastSource() {
        return shadowOf(players.get(players.size() - 1)).getDataSource();
    }

    @Test
    public void playPauseNextPrevAndStop() throws Exception {
        Playlist list = threeTracks("Audio611948/core");
        service.setPlaylist(list);
        send("PLAY", 1);
        // Playing first sends the new now-playing text, then Preparing, then Playing once the
        // zero-delay preparation ends.
        assertEquals(Arrays.asList("'T1'", "Preparing", "Playing"), heard);
        assertEquals(1, list.currentIndex());
        assertEquals(1000, service.getDuration());
        assertEquals(DataSource.toDataSource("/music/1.mp3"), lastSource());

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        // Resuming after a pause reuses the same player rather than creating another.
        assertEquals(1, players.size());

        send("NEXT", -1);
        assertEquals("T2", service.getTrackTitle());
        send("PAUSE", -1);
        list.setCurrentIndex(0); // a screen's playTrack moves the shared cursor first
        send("PLAY", 0);
        assertEquals("T0", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        // PREV from the first track goes round to the last, T2.
        send("PREV", -1);
        assertEquals("T2", service.getTrackTitle());

        send("STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Stopped, list.playbackState);
        assertNull(service.getCurrentItem());
        // Stopping clears the now-playing text to empty before the Stopped state is sent.
        assertEquals(Arrays.asList("''", "Stopped"), heard.subList(heard.size() - 2, heard.size()));
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsATrack() throws Exception {
        Playlist list = threeTracks("Audio611948/core");
        service.setPlaylist(list);
        send("PLAY", 1);
        // With the default repeat mode, T1 ending moves on to T2, and T2 ending stops playback.
        endOfTrack();
        assertEquals("T2", service.getTrackTitle());
        endOfTrack();
        assertTrue(service.isStopped());

        // ONE_TRACK restarts T2 when it ends; ALL_TRACKS then wraps from index 2 to 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        endOfTrack();
        assertEquals("T2", service.getTrackTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        endOfTrack();
        assertEquals(0, list.currentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsToPrepareIsReported() throws Exception {
        // A negative preparation delay keeps this source preparing, so the error listener below
        // can be fired while the service still waits.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/2.mp3"), new MediaInfo(1000, -1));
        Playlist list = threeTracks("Audio611948/core");
        service.setPlaylist(list);
        send("PLAY", 2);
        assertTrue(service.isPreparing());
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("ERROR"));
        // With playback not set to go on, a failed preparation ends stopped after the ERROR
        // broadcast.
        assertTrue(service.isStopped());

        // Where the repeat mode lets playback go on, the next track plays.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        service.trackIndex = 0;
        send("PLAY", 2);
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Under ALL_TRACKS the failure at index 2 wraps to index 0, so T0 plays.
        assertEquals("T0", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aCachedCopyIsPlayedFromDiskAtItsSavedPosition() throws Exception {
        // The stubbed player opens no connection, so these URLs only serve as data-source keys.
        String cachedUri = "http://127.0.0.1:9/cached.mp3";
        String path = new File(app.getFilesDir(), "cached.mp3").getPath();
        // The map tells the service this URI has a copy at path with saved progress 400, and it is
        // registered under the name the service reads.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(cachedUri, path);
        map.setFlag(cachedUri, true);
        map.setProgress(cachedUri, 400);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        service.setPlaylist(new Playlist.PlaylistBuilder("Audio611948/podcast", "podcast").addTracks(
                new String[] {cachedUri, "http://127.0.0.1:9/new.mp3"}, new String[] {"Old", "New"},
                new String[] {"", ""}, new String[] {"remote", "remote"}).build());

        send("PLAY", 0);
        // The cached track plays from the local path, not streamed, and starts at 400 ms.
        assertEquals(DataSource.toDataSource(path), lastSource());
        assertFalse(service.isStreaming());
        assertEquals(400, service.getPosition());

        send("NEXT", -1);
        // The next track has no map entry, so its URL is streamed.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:9/new.mp3"), lastSource());
        assertTrue(service.isStreaming());
    }

    @Test
    public void playFromADownloadLoadsTheOwnersListFirst() throws Exception {
        // The owner's list is written to the file its load intent names, so the manager has
        // something to load.
        new Playlist.PlaylistStore(threeTracks("Audio611959/core")).write(app, "Audio611959_playlist.json");
        String owner = "com.bellarix.lagurara.Audio611959";
        PendingIntent load = PendingIntent.getService(app, IdGenerator.next(),
                Audio611959_PlaylistManager.createLoadIntent(app, "Audio611959_playlist.json"), 0);
        service.onStartCommand(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", owner)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio611959_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load), 0, 1);

        // The manager receives the load request and hands the list over before PLAYLIST_LOADED.
        Intent request = shadowOf(app).getNextStartedService();
        // The manager's load request is the next started service; running onHandleIntent directly
        // hands the list over, and idling delivers what it sent.
        Robolectric.buildService(Audio611959_PlaylistManager.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();

        // The service now holds the owner's list and plays index 1 from it, T1.
        assertEquals(owner, service.getPlaylist().owner);
        assertEquals("T1", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }
}
