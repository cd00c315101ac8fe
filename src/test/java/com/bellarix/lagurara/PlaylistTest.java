/*
 * Checks Playlist behaviour built through PlaylistBuilder: shuffled play order over fixed rows,
 * id-only against full comparison, expansion of a feed track into the audio enclosures of an RSS
 * feed served from a local HTTP server, and time formatting. files() builds a list in which every
 * track has type "file" and uses its URI as title and description too, so only the URIs and their
 * order tell the tracks apart.
 */
package com.bellarix.lagurara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist files(String id, String... uris) {
        // The four arrays passed to addTracks are parallel, so the type array must be as long as
        // the URI array.
        String[] types = new String[uris.length];
        Arrays.fill(types, "file");
        return new Playlist.PlaylistBuilder(id, "x").addTracks(uris, uris, uris, types).build();
    }

    @Test
    public void shuffleKeepsTheRowsAndChangesThePlayOrder() {
        String[] uris = new String[20];
        for (int i = 0; i < uris.length; i++)
            uris[i] = "/music/" + i + ".mp3";
        Playlist list = files("A/x", uris);
        // Shuffling changes only the order in which advance() visits rows; getUriAt(i) still
        // returns the i-th added track.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();

        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < uris.length; i++) {
            // Twenty manual advances visit the twenty rows in shuffled order, recording the row
            // index each time.
            list.advance(Playlist.AdvanceReason.MANUAL);
            played.add(list.currentIndex());
        }
        for (int i = 0; i < uris.length; i++)
            assertEquals(uris[i], list.getUriAt(i));
        // All 20 indices differ, so no row was played twice; the next line requires the order not
        // to be ascending, which a random order of 20 rows has a 1 in 20! chance of being.
        assertEquals(uris.length, new HashSet<>(played).size());
        assertNotEquals(new ArrayList<>(new TreeSet<>(played)), played);
        // The 21st advance wraps to the first row of the same shuffled order rather than to a new
        // one.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(played.get(0).intValue(), list.currentIndex());
    }

    @Test
    public void sameAsComparesTheIdAndMatchesAlsoTheTracks() {
        Playlist list = files("A/x", "/a.mp3", "/b.mp3");
        Playlist reordered = files("A/x", "/b.mp3", "/a.mp3");
        Playlist copy = files("A/x", "/a.mp3", "/b.mp3");
        Playlist other = files("B/x", "/a.mp3", "/b.mp3");
        // sameAs compares only the id, so a reordered list counts as the same; matches also needs
        // the tracks in the same order, and both give false for null.
        assertTrue(list.sameAs(reordered));
        assertFalse(list.matches(reordered));
        assertTrue(list.matches(copy));
        assertFalse(list.sameAs(other));
        assertFalse(list.matches(other));
        assertFalse(list.sameAs(null));
        assertFalse(list.matches(null));
    }

    @Test
    public void aFeedEntryBecomesTheFeedsEnclosures() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // The feed has three items: one with an enclosure and a description, one with no
            // enclosure, and one with an enclosure but no description.
            byte[] body = ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
                    + "<item><title>One</title><description>First</description>"
                    + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                    + "<item><title>No audio</title></item>"
                    + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist list = new Playlist.PlaylistBuilder("Audio611948/feed", "feed").addTracks(
                    new String[] {base + "/feed.xml", "/music/local.mp3"}, new String[] {"Show", "Local"},
                    new String[] {"", ""}, new String[] {"feed", "file"}).build();
            // The feed row becomes its two enclosures and the item without audio is dropped, so 2
            // + 1 local file gives 3 rows.
            assertEquals(3, list.size());
            assertEquals("http://127.0.0.1/1.mp3", list.getItem(0).uri);
            assertEquals("First", list.getItem(0).description);
            // Tracks taken from enclosures are REMOTE, with the item title as their title.
            assertEquals(AudioItem.Source.REMOTE, list.getItem(1).source);
            assertEquals("Two", list.getItem(1).title);
            assertEquals("Local", list.getItem(2).title);
            assertEquals("com.bellarix.lagurara.Audio611948", list.owner);

            // A feed URL the server has no context for cannot be read, and then build() returns
            // null instead of a list.
            assertNull(new Playlist.PlaylistBuilder("Audio611948/feed", "feed").addTracks(
                    new String[] {base + "/missing.xml"}, new String[] {"Gone"}, new String[] {""},
                    new String[] {"feed"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void timesReadAsMinutesOrHours() {
        // Negative times show as 0:00; 61_999 ms is 61 whole seconds, so 1:01; 3_723_000 ms is
        // 3723 s, so 1 h 2 min 3 s with hours added in front.
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("1:01", TimeFormatter.format(61_999));
        assertEquals("1:02:03", TimeFormatter.format(3_723_000));
    }
}
