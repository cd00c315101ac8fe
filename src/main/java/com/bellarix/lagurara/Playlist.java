/*
 * Holds an in-memory track list with a cursor and an optional shuffled play order. PlaylistBuilder
 * collects tracks from parallel string arrays, fetching RSS feeds when asked, and build() makes
 * the Playlist. PlaylistStore writes a Playlist as JSON through a temp file and a rename. It reads
 * one back in two steps: readHeader parses the file, then readPlaylist rebuilds the list. Builder
 * and store each publish a PENDING, RUNNING, DONE state and a cancel flag that stops their loops.
 */
package com.bellarix.lagurara;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor (the current index) and a play order. The rows keep their order;
 * shuffling only changes the order in which advance() and previous() visit them. The id is the
 * builder key, e.g. "Audio611948/playlist_1054220_910703_611948".
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistLoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The track-type word of an RSS feed entry, which a manager expands into remote tracks. */
    static final String FEED = "feed";

    /**
     * Job states for builder and store: PENDING until add, read or write starts, RUNNING during
     * it, and DONE once it returns or throws.
     */
    private static final int PENDING = 0, RUNNING = 1, DONE = 2;

    /**
     * Set by build() or readPlaylist; any of them may be null.
     */
    public String id, name, title, subtitle, description, category;
    /** Asset folder: the first segment of the id. */
    public String folder;
    /** Class name of the activity that shows this list. */
    public String owner;
    /**
     * Copied from the builder or from the stored JSON; SHUFFLE makes move() follow order instead
     * of row order.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Shuffled play order (row numbers), used while shuffleMode is SHUFFLE. */
    private int[] order;
    /**
     * Row number of the current track, or -1 for none. setCurrentIndex stores any value unchecked,
     * and getItem() then returns null for rows out of range.
     */
    private int current = -1;

    /**
     * Starts order as the identity 0..n-1, so shuffle() only permutes it in place and its length
     * equals the item count.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = rowOrder(items.size());
    }

    private static int[] rowOrder(int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++)
            rows[i] = i;
        return rows;
    }

    /** Called before comparing lists; nothing is pending in this implementation. */
    public static void prepare() {}

    /** True when the track types name a feed, which only a playlist manager can expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // An entry counts when it equals "feed" after trimming, so " feed " matches but "Feed"
        // does not.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (FEED.equals(type.trim()))
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getItem() {
        return getItem(current);
    }

    public int currentIndex() {
        return current;
    }

    public void setCurrentIndex(int index) {
        current = index;
    }

    /**
     * Matches by AudioItem.isSameItem and returns the first matching row, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    public String getUriAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isAvailable(int index) {
        return (index != -1) && (index == current);
    }

    public void previous() {
        move(-1);
    }

    public void advance(AdvanceReason reason) {
        move(1);
    }

    /** True when the current track is the last one in play order. */
    boolean isLast() {
        // Compares the cursor's position in play order, not its row, with the last position; with
        // shuffle on, row 2 may be last in a five-track list.
        return (current != -1) && (positionOf(current) == items.size() - 1);
    }

    /**
     * Collections.shuffle reorders a fresh list of row numbers, which is then copied into order.
     * The rows and current stay where they are, so the same track stays current.
     */
    public void shuffle() {
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            rows.add(i);
        Collections.shuffle(rows);
        for (int i = 0; i < order.length; i++)
            order[i] = rows.get(i);
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares effective play orders, so two sequential lists of equal size match whatever
        // their tracks, while shuffled lists match only on identical permutations.
        return (other == this) || ((other != null) && Arrays.equals(playOrder(), other.playOrder()));
    }

    /** Loose: the same list (same id), whatever its tracks. */
    public boolean sameAs(Playlist other) {
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /** Strict: the same list with the same tracks in the same rows. */
    public boolean matches(Playlist other) {
        // Size is checked first so the row-by-row loop can index other.items within bounds.
        if (!sameAs(other) || (other.size() != size()))
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri))
                return false;
        }
        return true;
    }

    private int[] playOrder() {
        // Sequential mode builds a fresh identity array on each call instead of reading order, so
        // a shuffled order survives switching modes back and forth.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order : rowOrder(items.size());
    }

    /**
     * Linear search giving the play position of a row, or -1 when the row is not in the order.
     */
    private int positionOf(int row) {
        int[] playOrder = playOrder();
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == row)
                return position;
        }
        return -1;
    }

    /** Moves the cursor by one step in play order, wrapping; from no track, to the first or last. */
    private void move(int step) {
        int count = items.size();
        if (count == 0)
            return;
        // With no track, a forward step starts from -1 and a backward step from 0, so they land on
        // position 0 and count-1. Adding count keeps the sum non-negative. Example with count 4
        // and step -1 from position 0: (0 - 1 + 4) % 4 = 3, the last play position; step 1 from 3
        // gives (3 + 1 + 4) % 4 = 0.
        int position = (current == -1) ? ((step > 0) ? -1 : 0) : positionOf(current);
        current = playOrder()[(position + step + count) % count];
    }

    /**
     * Builds a Playlist. Screens use the Context form with withResources; managers use the
     * (id, name) form with addTracks on their worker thread, which fetches feed entries.
     */
    public static class PlaylistBuilder {
        public String key;
        public PlaylistLoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String owner;
        public String title, subtitle, description, category;

        private String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so that a state or cancel change made on one thread is seen by add running on
         * another.
         */
        private volatile int state = PENDING;
        private volatile boolean cancelled;
        /**
         * Set when any feed fetch fails; build() then returns null even though other tracks were
         * added.
         */
        private boolean failed;

        /**
         * key must be assigned before build(), which reads it for the id, the folder and the
         * default name.
         */
        public PlaylistBuilder(Context context) {}

        public PlaylistBuilder(String id, String name) {
            this.key = id;
            this.name = name;
            // The folder becomes a class name: "Audio611948/playlist_1" gives
            // "com.bellarix.lagurara.Audio611948".
            this.owner = "com.bellarix.lagurara." + folderOf(id);
        }

        /** Adds the tracks of four parallel string arrays; feed entries are skipped (no network). */
        public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
            add(context.getResources().getStringArray(files), context.getResources().getStringArray(titles),
                    context.getResources().getStringArray(descriptions), context.getResources().getStringArray(types), false);
            return this;
        }

        /** Adds the tracks of four parallel arrays; a feed entry adds its items' enclosures as remote tracks. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            add(files, titles, descriptions, types, true);
            return this;
        }

        /** The list, or null when a feed could not be fetched. */
        public Playlist build() {
            if (failed)
                return null;
            // Copies the collected items so later add calls on this builder do not change the
            // built list.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = key;
            playlist.folder = folderOf(key);
            // Without a name, the text after the last slash of the key is used:
            // "Audio611948/playlist_1054220_910703_611948" gives "playlist_1054220_910703_611948".
            // A key with no slash is used whole.
            playlist.name = (name != null) ? name : key.substring(key.lastIndexOf('/') + 1);
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.category = category;
            playlist.owner = owner;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Only raises the flag; add and addFeed check it between entries and between parser
         * events, and keep what was already added.
         */
        public void cancel() {
            cancelled = true;
        }

        private static String folderOf(String key) {
            int slash = key.indexOf('/');
            // Text before the first slash: "A/b/c" gives "A", and a key with no slash is returned
            // whole.
            return (slash < 0) ? key : key.substring(0, slash);
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            // RUNNING on entry and DONE in finally, so the state never stays RUNNING after an
            // exception.
            state = RUNNING;
            try {
                // The arrays are indexed in step, so titles, descriptions and types need at least
                // files.length entries; a cancel stops before the next entry.
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    String type = types[i].trim();
                    if (!FEED.equals(type)) {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.of(type)));
                    } else if (expand) {
                        try {
                            addFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    }
                }
            } finally {
                state = DONE;
            }
        }

        /** Adds each RSS item with an enclosure as a remote track (its title and description kept). */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // Integer division accepts any 2xx status; 301 or 404 give 3 or 4 and throw.
                if (connection.getResponseCode() / 100 != 2)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                String itemTitle = null, itemDescription = null, enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Reset at each item start so the previous item's values do not carry
                            // over.
                            itemTitle = itemDescription = enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            // Only titles inside an item are taken; the channel's own title is
                            // skipped because inItem is false there.
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(parser.getName())) {
                        inItem = false;
                        // An item is added only when its end tag arrives and it had an enclosure
                        // URL; items without one are skipped.
                        if (enclosure != null)
                            items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.Source.REMOTE));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * A playlist file in getFilesDir(): one JSON object holding the header (the time stored) and
     * then the list. A store is made to read (no argument) or to write (the list).
     */
    public static class PlaylistStore {
        public enum CancelReason { STOPPED }

        /** Set from the main thread; stops a read or write. */
        public volatile CancelReason cancelReason;
        /** Epoch ms of the save, set by readHeader. */
        public long timeStored;

        private final Playlist playlist;
        /**
         * The file parsed by readHeader; readPlaylist reads from it, so readHeader must succeed
         * first.
         */
        private JSONObject stored;
        private volatile int state = PENDING;
        private boolean failed;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when it is missing, hasFailed() when it does not parse. */
        public void readHeader(Context context, String file) throws IOException {
            // Cancel is checked only before opening the file; once reading starts it runs to the
            // end.
            state = RUNNING;
            try {
                if (isCancelled())
                    return;
                stored = new JSONObject(readAll(context.openFileInput(file)));
                // getLong throws JSONException when timeStored is absent, so such a file counts as
                // failed.
                timeStored = stored.getLong("timeStored");
            } catch (JSONException e) {
                failed = true;
            } finally {
                state = DONE;
            }
        }

        /** The list of the file readHeader read. */
        public Playlist readPlaylist(Context context) {
            // optJSONObject and optJSONArray give null for missing keys, and a missing items array
            // yields an empty list.
            JSONObject json = stored.optJSONObject("playlist");
            JSONArray array = json.optJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; (array != null) && (i < array.length()); i++) {
                JSONObject entry = array.optJSONObject(i);
                // Source is restored by name, matching what write stores with source.name().
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.Source.valueOf(entry.optString("source")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.title = json.optString("title", null);
            playlist.subtitle = json.optString("subtitle", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.folder = json.optString("folder", null);
            playlist.owner = json.optString("owner", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // currentIndex is restored as saved, without checking it against the list's size.
            playlist.current = json.optInt("currentIndex", -1);
            // The play order itself is not stored, so a shuffled list gets a new random order on
            // every read.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        /** Writes the header with the current time and the list: a temp file, then renamed. */
        public void write(Context context, String file) throws IOException {
            state = RUNNING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value leaves the key out, and readPlaylist's
                    // optString(key, null) turns that back into null.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("source", item.source.name()));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("title", playlist.title).put("subtitle", playlist.subtitle)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("folder", playlist.folder).put("owner", playlist.owner)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.current).put("items", array);
                JSONObject root = new JSONObject().put("timeStored", System.currentTimeMillis()).put("playlist", json);
                File target = context.getFileStreamPath(file);
                // The data goes to a .tmp sibling first, and only a successful rename replaces the
                // target, so an interrupted write leaves the previous file in place.
                File temp = new File(target.getPath() + ".tmp");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(root.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // A cancel raised during serialising is honoured here: the temp file is deleted
                // and nothing replaces the target.
                if (isCancelled() || !temp.renameTo(target)) {
                    temp.delete();
                    throw new IOException(isCancelled() ? "cancelled" : "cannot rename " + temp);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                state = DONE;
            }
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isCancelled() {
            return cancelReason != null;
        }

        public boolean hasFailed() {
            return failed;
        }

        private static String readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
