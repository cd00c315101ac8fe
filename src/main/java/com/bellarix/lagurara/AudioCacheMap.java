/*
 * Keeps cache entries in insertion order, guarded by the object's own lock, and turns them into a
 * binary stream that read parses back. The setters create a missing entry, so the first setter
 * call on a new key starts tracking it with default values; the getters never create one. merge
 * and write work on a snapshot of deep copies, so no I/O and no other map's lock runs while this
 * lock is held. The download directory is static and shared by every map.
 */
package com.bellarix.lagurara;

import com.bellarix.lagurara.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by key (the address of the track): the flag saying the file is present, the path
 * of the file, the status and the saved playback position. All methods may be called from any
 * thread; the listeners are called outside the lock.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDelete(String key, String path, boolean ok);
    }

    /**
     * The defaults are flag false, an empty path, status NONE and progress 0. The fields hold
     * Strings, an enum and primitives, so a field-by-field copy shares nothing mutable with the
     * original.
     */
    private static final class Entry
    {
        boolean flag;
        String path = "";
        CacheStatus status = CacheStatus.NONE;
        int progress;

        Entry copy()
        {
            Entry e = new Entry();
            e.flag = flag;
            e.path = path;
            e.status = status;
            e.progress = progress;
            return e;
        }
    }

    /**
     * Stands for "no map". It is compared by identity and never changed.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * This field is volatile, so a directory set on one thread is seen by maps used on other
     * threads.
     */
    private static volatile File directory;

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the directory downloads go to, for every map.
     */
    public static void setDirectory(File dir)
    {
        directory = dir;
    }

    public String getDirectory()
    {
        return directory != null ? directory.getPath() : "";
    }

    /**
     * The same key always gets the same file name, and different keys get different ones.
     */
    public String createPath(String key)
    {
        // The name is the 36-character string of a name-based UUID made from the key's UTF-8
        // bytes, with no extension.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString()).getPath();
    }

    public synchronized boolean isTracked(String key)
    {
        // This is true even for an entry whose flag is false, for example after only setStatus was
        // called for a new key.
        return key != null && entries.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        Entry e = key != null ? entries.get(key) : null;
        return e != null && e.flag;
    }

    public void setStatus(String key, CacheStatus status)
    {
        synchronized (this) {
            Entry e = entry(key);
            // A null or empty key changes nothing and notifies no listener.
            if (e == null) {
                return;
            }
            e.status = status;
        }

        // The listener is read once and called after the lock is released, so its code never runs
        // while this map is locked.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean flag)
    {
        Entry e = entry(key);
        if (e != null) {
            e.flag = flag;
        }
    }

    public synchronized void setPath(String key, String path)
    {
        Entry e = entry(key);
        if (e != null) {
            e.path = path;
        }
    }

    public synchronized void setProgress(String key, int progress)
    {
        Entry e = entry(key);
        if (e != null) {
            e.progress = progress;
        }
    }

    public synchronized CacheStatus getStatus(String key)
    {
        Entry e = key != null ? entries.get(key) : null;
        return e != null ? e.status : CacheStatus.NONE;
    }

    public synchronized CacheItem getItem(String key)
    {
        Entry e = key != null ? entries.get(key) : null;
        if (e == null) {
            return CacheItem.empty();
        }
        // Only the last path segment is exposed; for example, a stored path "/d/abc" gives the
        // name "abc".
        return new CacheItem(e.flag, new File(e.path).getName(), e.status, e.progress);
    }

    /**
     * A tracked key gives its stored path. Anything else is taken as a file name inside the cache
     * directory.
     */
    public String getPath(String keyOrName)
    {
        if (keyOrName == null || keyOrName.length() == 0) {
            return "";
        }
        synchronized (this) {
            Entry e = entries.get(keyOrName);
            if (e != null) {
                return e.path;
            }
        }
        // An untracked name is joined to the directory; for example, directory "/d" and name "abc"
        // give "/d/abc".
        return new File(getDirectory(), keyOrName).getPath();
    }

    /**
     * Entries of other replace those with the same key here. This map keeps its listeners.
     */
    public void merge(AudioCacheMap other)
    {
        // The other map's snapshot is taken under its lock before this lock is taken. The two
        // locks are therefore never held together, and merges in both directions at once cannot
        // deadlock. A replaced key keeps its old position in the LinkedHashMap.
        Map<String, Entry> copy = other.snapshot();
        synchronized (this) {
            entries.putAll(copy);
        }
    }

    public void write(OutputStream out) throws IOException
    {
        // The format is an int count, then for each entry the key, flag, path, status name and
        // progress, in that order; read must follow the same order. writeUTF fails on a string
        // longer than 65535 encoded bytes. The stream is flushed but not closed, because the
        // caller owns it.
        Map<String, Entry> copy = snapshot();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(copy.size());
        for (Map.Entry<String, Entry> item : copy.entrySet()) {
            Entry e = item.getValue();
            data.writeUTF(item.getKey());
            data.writeBoolean(e.flag);
            data.writeUTF(e.path);
            data.writeUTF(e.status.name());
            data.writeInt(e.progress);
        }
        data.flush();
    }

    public static AudioCacheMap read(InputStream in) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less gives an empty map, and a repeated key keeps its last entry.
        // Entries are filled in without the lock because the new map is not yet visible to any
        // other thread.
        for (int count = data.readInt(); count > 0; count--) {
            String key = data.readUTF();
            Entry e = new Entry();
            e.flag = data.readBoolean();
            e.path = data.readUTF();
            e.status = CacheStatus.valueOf(data.readUTF());
            e.progress = data.readInt();
            map.entries.put(key, e);
        }
        return map;
    }

    private synchronized Map<String, Entry> snapshot()
    {
        // Each entry is copied, so callers can walk the result without the lock while setters keep
        // changing the originals.
        Map<String, Entry> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> item : entries.entrySet()) {
            copy.put(item.getKey(), item.getValue().copy());
        }
        return copy;
    }

    /**
     * Creates the entry when missing. Null for a null or empty key.
     */
    private Entry entry(String key)
    {
        // Callers must hold the lock, because this method may insert into the map.
        if (key == null || key.length() == 0) {
            return null;
        }
        Entry e = entries.get(key);
        if (e == null) {
            e = new Entry();
            entries.put(key, e);
        }
        return e;
    }
}
