/*
 * Drives each screen's playlist manager service without its worker thread. start() builds the
 * service, reads its static action prefix by reflection and registers a local broadcast receiver
 * like the screen's. request() then calls onHandleIntent directly on the test thread and idles the
 * main looper, so every reply is in heard before the asserts run. MANAGERS pairs each manager
 * class with the static setter and getter of the playlist it holds, because one manager names them
 * differently. The tests cover a save and load round trip, missing and stale files, expanding a
 * list from resource arrays, and handing the expanded list to the player.
 */
package com.bellarix.lagurara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each reply is stored as the last segment of its action, plus a space and the STATUS extra
     * when one is sent.
     */
    private final List<String> heard = new ArrayList<>();
    private IntentService manager;
    private String prefix, extra;

    /** Creates a manager and listens to its broadcasts as its screen does. */
    private void start(Class<? extends IntentService> type) throws Exception {
        manager = Robolectric.buildService(type).create().get();
        // getActionPrefix is static, so it is invoked with a null target.
        prefix = (String) type.getMethod("getActionPrefix").invoke(null);
        // Extra names are the prefix cut just before "Audio6119" plus "PlaylistManager.extra.", so
        // all managers share one set of extra keys; a prefix without "Audio6119" makes indexOf
        // return -1 and substring throw.
        extra = prefix.substring(0, prefix.indexOf("Audio6119")) + "PlaylistManager.extra.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(extra + "STATUS");
                // For example, action "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is
                // recorded as "PLAYLIST_NOT_LOADED STALE".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** Runs one request on the manager as its worker thread would. */
    private void request(String action, String file, Intent intent) throws Exception {
        intent.setAction(prefix + "action." + action).putExtra(extra + "FILENAME", file);
        // getDeclaredMethod only finds onHandleIntent if the manager class declares it itself;
        // invoking it here runs the request synchronously on the test thread.
        manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class).invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each track array has one entry per track; the first track is an asset and the second a
     * remote URL, so a reload must keep both sources.
     */
    private static Playlist twoTracks(String id) {
        return new Playlist.PlaylistBuilder(id, "list").addTracks(new String[] {"a.wav", "http://127.0.0.1/b.mp3"},
                new String[] {"A", "B"}, new String[] {"a", "b"}, new String[] {"asset", "remote"}).build();
    }

    /**
     * Each row is {manager class, static setter, static getter} for the playlist the manager saves
     * and loads.
     */
    private static final Object[][] MANAGERS = {
            {Audio611948_PlaylistManager.class, (Consumer<Playlist>) Audio611948_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio611948_PlaylistManager::getCurrentPlaylist},
            {Audio611950_PlaylistManager.class, (Consumer<Playlist>) Audio611950_PlaylistManager::setLastPlaylist, (Supplier<Playlist>) Audio611950_PlaylistManager::getLastPlaylist},
            {Audio611951_PlaylistManager.class, (Consumer<Playlist>) Audio611951_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio611951_PlaylistManager::getCurrentPlaylist},
            {Audio611954_PlaylistManager.class, (Consumer<Playlist>) Audio611954_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio611954_PlaylistManager::getCurrentPlaylist},
            {Audio611959_PlaylistManager.class, (Consumer<Playlist>) Audio611959_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio611959_PlaylistManager::getCurrentPlaylist},
    };

    @Test
    public void everyManagerSavesAListAndLoadsItBack() throws Exception {
        for (Object[] m : MANAGERS) {
            @SuppressWarnings("unchecked") Class<? extends IntentService> type = (Class<? extends IntentService>) m[0];
            start(type);
            // The first 11 characters of the simple name form the screen name, e.g.
            // "Audio611948_PlaylistManager" gives the id "Audio611948/list".
            Playlist list = twoTracks(type.getSimpleName().substring(0, 11) + "/list");
            // A current index other than 0 shows that the position is stored and restored with the
            // tracks.
            list.setCurrentIndex(1);
            ((Consumer<Playlist>) m[1]).accept(list);
            request("SAVE", "list.json", new Intent());
            request("LOAD", "list.json", new Intent());
            assertEquals(type.getSimpleName(), Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
            Playlist loaded = ((Supplier<Playlist>) m[2]).get();
            // LOAD must replace the held list with a new object that matches the saved one track
            // for track and keeps the index, the remote source and the owner.
            assertNotSame(list, loaded);
            assertTrue(loaded.matches(list));
            assertEquals(1, loaded.currentIndex());
            assertEquals(AudioItem.Source.REMOTE, loaded.getItem(1).source);
            assertEquals(list.owner, loaded.owner);
            // heard is shared by every pass of the loop, so it is emptied before the next manager
            // starts.
            heard.clear();
        }
    }

    @Test
    public void missingAndStaleFilesAreNotLoadedAndAnExpandedListIsSaved() throws Exception {
        start(Audio611948_PlaylistManager.class);
        request("LOAD", "missing.json", new Intent());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), heard);

        // The file is written directly and then given a timeStored 5 seconds in the past; with
        // MAX_AGE_MILLISECS at 1000, the 5000 ms age makes the manager report STALE.
        new Playlist.PlaylistStore(twoTracks("Audio611948/list")).write(app, "old.json");
        File file = app.getFileStreamPath("old.json");
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        stored.put("timeStored", System.currentTimeMillis() - 5000);
        Files.write(file.toPath(), stored.toString().getBytes(StandardCharsets.UTF_8));
        request("LOAD", "old.json", new Intent().putExtra(extra + "MAX_AGE_MILLISECS", 1000L));
        // Index 1 because the NOT_FOUND reply from the missing file is still at index 0.
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(1));

        // The screen hands over its (empty) list and the ids of its four arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The key names both the owner screen and the list that expansion fills from the four
        // arrays below.
        builder.key = "Audio611948/playlist_1054220_910703_611948";
        Audio611948_PlaylistManager.setCurrentPlaylist(builder.build());
        request("EXPAND", "expanded.json", new Intent()
                .putExtra(extra + "FILES_RES_ID", R.array.Audio611948_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio611948_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio611948_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio611948_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        // subList(2, 4) skips the two earlier not-loaded replies; SAVE_AFTER_EXPANDING makes a
        // save reply follow the expansion reply.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard.subList(2, 4));
        Playlist expanded = Audio611948_PlaylistManager.getCurrentPlaylist();
        assertEquals(app.getResources().getStringArray(R.array.Audio611948_track_files).length, expanded.size());
        // The owner is the package plus the part of the id before the slash: "Audio611948/..."
        // gives "com.bellarix.lagurara.Audio611948".
        assertEquals("com.bellarix.lagurara.Audio611948", expanded.owner);
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void everyManagerHandsTheExpandedListToThePlayerHoldingItsSource() throws Exception {
        // One player instance serves every manager in the loop, so each pass checks that its
        // manager's expansion replaced the player's current list.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        for (Object[] m : MANAGERS) {
            @SuppressWarnings("unchecked") Class<? extends IntentService> type = (Class<? extends IntentService>) m[0];
            String screen = type.getSimpleName().substring(0, 11);
            start(type);
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.key = screen + "/list";
            Playlist source = builder.build();
            ((Consumer<Playlist>) m[1]).accept(source);
            // The player holds the same source object as the manager, which is how the manager can
            // tell that this player must receive the expanded list.
            player.get().setPlaylist(source);
            Intent expand = new Intent();
            // The array resource names follow "<screen>_track_<array>", e.g.
            // "Audio611950_track_files"; only TYPES goes under the differently named
            // TRACK_TYPES_RES_ID key, and getIdentifier returns 0 for a name that does not exist.
            for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TYPES"})
                expand.putExtra(extra + (array.equals("TYPES") ? "TRACK_TYPES" : array) + "_RES_ID", app.getResources()
                        .getIdentifier(screen + "_track_" + array.toLowerCase(), "array", app.getPackageName()));
            request("EXPAND", "", expand);   // no file name: not saved
            Playlist expanded = ((Supplier<Playlist>) m[2]).get();
            assertNotSame(source, expanded);
            // The player must now hold the very object the manager holds, not a copy.
            assertSame(type.getSimpleName(), expanded, player.get().getPlaylist());
        }
        // Ends the player's lifecycle after all managers have been checked.
        player.destroy();
    }
}
